// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

/** Collaboration (VCCS) account settings and state events. */
public class VccsAccount {
   public static class VccsAccountSettings {
      public String webSocketUrl = "";
      public String userName = "";
      public String password = "";
      public String displayName = "";
   }

   /** States: 0 unregistered, 1 registering, 2 registered, 3 unregistering, 4 failure. */
   public static class VccsAccountStateChangedEvent {
      private final int vccsAccountHandle;
      private final int newState;

      public VccsAccountStateChangedEvent(int vccsAccountHandle, int newState) {
         this.vccsAccountHandle = vccsAccountHandle;
         this.newState = newState;
      }

      public int getVccsAccountHandle() { return vccsAccountHandle; }
      public int getNewState() { return newState; }
   }
}
