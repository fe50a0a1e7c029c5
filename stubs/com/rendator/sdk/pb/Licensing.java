// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/** The licensing settings and the answers of the licence server. */
public class Licensing {
   public static class LicensingApi {
      public static class LicensingClientSettings {
         private final List<String> licenseKeys = new ArrayList<>();
         private final List<AccountInfo> accounts = new ArrayList<>();
         private String clientVersion = "";
         private String licenseUrl = "";
         private String licenseDocumentLocation = "";
         private String brand = "";
         private String user = "";
         private String osVersion = "";

         public void addLicenseKeys(String key) { licenseKeys.add(key); }
         public void addAccounts(AccountInfo account) { accounts.add(account); }
         public void setClientVersion(String value) { clientVersion = value; }
         public void setLicenseUrl(String value) { licenseUrl = value; }
         public void setLicenseDocumentLocation(String value) { licenseDocumentLocation = value; }
         public void setBrand(String value) { brand = value; }
         public void setUser(String value) { user = value; }
         public void setOsVersion(String value) { osVersion = value; }
      }

      public static class AccountInfo {
         private boolean defaultAccount;
         private boolean enabled;
         private String type = "";
         private String user = "";

         public void setDefaultAccount(boolean value) { defaultAccount = value; }
         public void setEnabled(boolean value) { enabled = value; }
         public void setType(String value) { type = value; }
         public void setUser(String value) { user = value; }
      }
   }

   public static class LicensingEvents {
      public static class ValidateLicensesSuccessEvent {
      }

      public static class ValidateLicensesFailureEvent {
         private final int errorCode;
         private final int status;

         public ValidateLicensesFailureEvent(int errorCode, int status) {
            this.errorCode = errorCode;
            this.status = status;
         }

         public int getErrorCode() { return errorCode; }
         public int getStatus() { return status; }
      }

      public static class ErrorEvent {
         private final String errorText;

         public ErrorEvent(String errorText) {
            this.errorText = errorText;
         }

         public String getErrorText() { return errorText; }
      }
   }
}
