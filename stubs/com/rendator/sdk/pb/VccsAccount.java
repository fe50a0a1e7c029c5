// Stands in for the native calling SDK (com.rendator.sdk.pb.VccsAccount), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class VccsAccount {
   public static class VccsAccountSettings {
   }
   public static class VccsAccountStateChangedEvent {
   }
}
