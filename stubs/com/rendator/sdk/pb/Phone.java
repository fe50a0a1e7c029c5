// Stands in for the native calling SDK (com.rendator.sdk.pb.Phone), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Phone {
   public static class PhoneEvents {
      public static class PhoneErrorEvent {
      }
      public static class PhoneLicensingErrorEvent {
      }
      public static class PhoneLogEvent {
      }
   }
}
