// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.CpLicensing;
import com.rendator.sdk.pb.Licensing.LicensingEvents;

public interface CpLicensingHandler {
   void onValidateLicensesSuccess(CpLicensing licensing, LicensingEvents.ValidateLicensesSuccessEvent event);

   void onValidateLicensesFailure(CpLicensing licensing, LicensingEvents.ValidateLicensesFailureEvent event);

   void onError(CpLicensing licensing, LicensingEvents.ErrorEvent event);
}
