// Stands in for the native calling SDK (com.rendator.sdk.pb.Xmpproster), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Xmpproster {
   public static class ResourceItem {
   }
   public static class RosterItem {
   }
   public static class XmppRosterEvents {
      public static class XmppRosterErrorEvent {
      }
      public static class XmppRosterPresenceEvent {
      }
      public static class XmppRosterSubscriptionRequestEvent {
      }
      public static class XmppRosterUnsubscriptionRequestEvent {
      }
      public static class XmppRosterUpdateEvent {
      }
      public static class XmppRosterUpdateFailedEvent {
      }
   }
   public static class XmppRosterJsonEvents {
      public static class XmppRosterItemsEvent {
      }
      public static class XmppRosterStateEvent {
      }
   }
}
