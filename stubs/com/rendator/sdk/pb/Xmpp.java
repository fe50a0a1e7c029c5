// Stands in for the native calling SDK (com.rendator.sdk.pb.Xmpp), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Xmpp {
   public static class XmppAccountEvents {
      public static class XmppAccountStatusChangedEvent {
      }
      public static class XmppErrorEvent {
      }
      public static class XmppLicensingErrorEvent {
      }
   }
   public static class XmppAccountJsonApiEvents {
      public static class XmppAccountStateEvent {
      }
   }
   public static class XmppAccountSettings {
   }
}
