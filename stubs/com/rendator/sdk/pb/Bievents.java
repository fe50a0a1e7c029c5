// Stands in for the native calling SDK (com.rendator.sdk.pb.Bievents), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Bievents {
   public static class BIEventBody {
   }
   public static class BIEventHeader {
   }
   public static class BIEventsSettings {
   }
   public static class BIPair {
   }
   public static class BIValue {
   }
   public enum BIValueType {
      BIValueType_bool, BIValueType_int, BIValueType_string;
   }
}
