// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** Roster items, their resources, and the roster events. */
public class Xmpproster {
   public static class ResourceItem {
      public final String resource;
      public final int presenceType;
      public final String presenceStatusText;
      public final int userActivityGeneralType;
      public final int userActivitySpecificType;

      public ResourceItem(String resource, int presenceType, String presenceStatusText) {
         this.resource = resource;
         this.presenceType = presenceType;
         this.presenceStatusText = presenceStatusText;
         this.userActivityGeneralType = 0;
         this.userActivitySpecificType = 0;
      }
   }

   public static class RosterItem {
      public final String address;
      public final String displayName;
      public final int subscription;
      public final List<ResourceItem> resourceList;
      public final int resourceCount;

      public RosterItem(String address, String displayName, int subscription, List<ResourceItem> resourceList) {
         this.address = address;
         this.displayName = displayName;
         this.subscription = subscription;
         this.resourceList = resourceList;
         this.resourceCount = resourceList.size();
      }
   }

   public static class CannedPresence {
      public final int status;
      public final String note;

      public CannedPresence(int status, String note) {
         this.status = status;
         this.note = note;
      }
   }

   public static class XmppRosterEvents {
      public static class RosterItemChange {
         public final RosterItem item;

         public RosterItemChange(RosterItem item) {
            this.item = item;
         }
      }

      public static class RemovedRosterItem {
         public final String address;

         public RemovedRosterItem(String address) {
            this.address = address;
         }
      }

      public static class XmppRosterUpdateEvent {
         public final boolean fullUpdate;
         public final List<RosterItemChange> addedList;
         public final List<RosterItemChange> updatedList;
         public final List<RemovedRosterItem> removedList;
         public final int addedCount;
         public final int updatedCount;
         public final int removedCount;

         public XmppRosterUpdateEvent(boolean fullUpdate, List<RosterItemChange> addedList, List<RosterItemChange> updatedList, List<RemovedRosterItem> removedList) {
            this.fullUpdate = fullUpdate;
            this.addedList = addedList;
            this.updatedList = updatedList;
            this.removedList = removedList;
            this.addedCount = addedList.size();
            this.updatedCount = updatedList.size();
            this.removedCount = removedList.size();
         }

         public RosterItemChange getAdded(int index) {
            return addedList.get(index);
         }

         public RosterItemChange getUpdated(int index) {
            return updatedList.get(index);
         }

         public RemovedRosterItem getRemoved(int index) {
            return removedList.get(index);
         }
      }

      public static class XmppRosterPresenceEvent {
         public final RosterItem rosterItem;
         public final String resource;
         public final CannedPresence compositeCannedPresence;

         public XmppRosterPresenceEvent(RosterItem rosterItem, String resource, CannedPresence compositeCannedPresence) {
            this.rosterItem = rosterItem;
            this.resource = resource;
            this.compositeCannedPresence = compositeCannedPresence;
         }
      }

      public static class XmppRosterSubscriptionRequestEvent {
         public final String address;

         public XmppRosterSubscriptionRequestEvent(String address) {
            this.address = address;
         }
      }

      public static class XmppRosterUnsubscriptionRequestEvent {
      }

      public static class XmppRosterUpdateFailedEvent {
      }

      public static class XmppRosterErrorEvent {
         public final String errorText;

         public XmppRosterErrorEvent(String errorText) {
            this.errorText = errorText;
         }
      }
   }

   public static class XmppRosterJsonEvents {
      public static class XmppRosterState {
         public final int xmppAccountHandle;
         public final int xmppRosterHandle;
         public final List<RosterItem> rosterItems;

         public XmppRosterState(int xmppAccountHandle, int xmppRosterHandle, List<RosterItem> rosterItems) {
            this.xmppAccountHandle = xmppAccountHandle;
            this.xmppRosterHandle = xmppRosterHandle;
            this.rosterItems = rosterItems;
         }
      }

      public static class XmppRosterStateEvent {
         public final List<XmppRosterState> xmppRosterStates;

         public XmppRosterStateEvent(List<XmppRosterState> xmppRosterStates) {
            this.xmppRosterStates = xmppRosterStates;
         }
      }

      public static class XmppRosterItemsEvent {
      }
   }
}
