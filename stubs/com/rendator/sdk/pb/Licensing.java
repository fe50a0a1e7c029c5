// Stands in for the native calling SDK (com.rendator.sdk.pb.Licensing), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Licensing {
   public static class LicensingApi {
      public static class AccountInfo {
      }
      public static class LicensingClientSettings {
      }
   }
   public static class LicensingEvents {
      public static class ErrorEvent {
      }
      public static class ValidateLicensesFailureEvent {
      }
      public static class ValidateLicensesSuccessEvent {
      }
   }
}
