// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.handler.XmppRosterJsonHandler;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The roster of one XMPP account; its events reach the handlers added here. */
public class XmppApiRoster extends ApiModule<XmppRosterHandler> {
   static final String MODULE = "xmppRoster";

   private final XmppAccount account;
   private final Map<Integer, XmppRoster> rosters = new HashMap<>();

   private XmppApiRoster(XmppAccount account) {
      super(account.getPhone(), MODULE, account.handle().get());
      this.account = account;
   }

   public static XmppApiRoster get(XmppAccount account) {
      return account.module(XmppApiRoster.class, XmppApiRoster::new);
   }

   public static List<XmppRosterJsonHandler> getJsonHandlers(SipPhone phone) {
      return XmppJsonApis.get(phone).rosterHandlers;
   }

   public static void addHandler(SipPhone phone, XmppRosterJsonHandler handler) {
      XmppJsonApis.get(phone).rosterHandlers.add(handler);
   }

   com.rendator.sdk.pb.Message.Result request(String op, int roster, Object... args) {
      return account.request(MODULE, op, roster, args);
   }

   public XmppRoster createRoster() {
      return getRoster(request("create", 0).handle);
   }

   public synchronized XmppRoster getRoster(int handle) {
      XmppRoster roster = rosters.get(handle);
      if (roster == null) {
         roster = new XmppRoster(this, handle);
         rosters.put(handle, roster);
      }
      return roster;
   }

   @Override
   protected void deliver(XmppRosterHandler handler, int handle, Object event) {
      XmppRoster roster = getRoster(handle);
      if (event instanceof XmppRosterEvents.XmppRosterUpdateEvent) {
         handler.onXmppRosterUpdateEvent(roster, (XmppRosterEvents.XmppRosterUpdateEvent) event);
      } else if (event instanceof XmppRosterEvents.XmppRosterPresenceEvent) {
         handler.onXmppRosterPresenceEvent(roster, (XmppRosterEvents.XmppRosterPresenceEvent) event);
      } else if (event instanceof XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
         handler.onXmppRosterSubscriptionRequestEvent(roster, (XmppRosterEvents.XmppRosterSubscriptionRequestEvent) event);
      } else if (event instanceof XmppRosterEvents.XmppRosterErrorEvent) {
         handler.onXmppRosterErrorEvent(roster, (XmppRosterEvents.XmppRosterErrorEvent) event);
      }
   }
}
