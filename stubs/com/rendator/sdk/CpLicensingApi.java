// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.CpLicensingHandler;
import com.rendator.sdk.pb.Licensing.LicensingEvents;

import java.util.HashMap;
import java.util.Map;

/** Licence validation of one phone; the answers reach the handlers added here. */
public class CpLicensingApi extends ApiModule<CpLicensingHandler> {
   static final String MODULE = "licensing";

   private final Map<Integer, CpLicensing> licensings = new HashMap<>();

   private CpLicensingApi(SipPhone phone) {
      super(phone, MODULE);
   }

   public static CpLicensingApi get(SipPhone phone) {
      return phone.module(CpLicensingApi.class, CpLicensingApi::new);
   }

   public synchronized CpLicensing CreateLicensing() {
      CpLicensing licensing = new CpLicensing(this, send("create", 0).handle);
      licensings.put(licensing.handle(), licensing);
      return licensing;
   }

   com.rendator.sdk.pb.Message.Result request(String op, int handle, Object... args) {
      return send(op, handle, args);
   }

   @Override
   protected void deliver(CpLicensingHandler handler, int handle, Object event) {
      CpLicensing licensing;
      synchronized (this) {
         licensing = licensings.get(handle);
      }
      if (event instanceof LicensingEvents.ValidateLicensesSuccessEvent) {
         handler.onValidateLicensesSuccess(licensing, (LicensingEvents.ValidateLicensesSuccessEvent) event);
      } else if (event instanceof LicensingEvents.ValidateLicensesFailureEvent) {
         handler.onValidateLicensesFailure(licensing, (LicensingEvents.ValidateLicensesFailureEvent) event);
      } else if (event instanceof LicensingEvents.ErrorEvent) {
         handler.onError(licensing, (LicensingEvents.ErrorEvent) event);
      }
   }
}
