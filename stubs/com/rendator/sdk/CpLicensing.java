// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Licensing;

/** One licence check: its settings, then a validation the licence server answers. */
public class CpLicensing {
   private final CpLicensingApi api;
   private final int handle;

   CpLicensing(CpLicensingApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   int handle() {
      return handle;
   }

   public void ApplySettings(Licensing.LicensingApi.LicensingClientSettings settings) {
      api.request("applySettings", handle, settings);
   }

   public void ValidateLicenses() {
      api.request("validate", handle);
   }
}
