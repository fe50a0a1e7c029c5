// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppAccountJsonApiHandler;
import com.rendator.sdk.handler.XmppRosterJsonHandler;
import com.rendator.sdk.handler.XmppVCardJsonHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Xmpp.XmppAccountJsonApiEvents;
import com.rendator.sdk.pb.Xmpproster.XmppRosterJsonEvents;
import com.rendator.sdk.pb.Xmppvcard.XmppVCardJsonEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The state reports of the XMPP accounts, rosters and vCards a phone holds, and who receives them. */
final class XmppJsonApis implements HandlerDispatcher.ModuleDispatcher {
   static final String MODULE = "xmppJson";

   private final SipPhone phone;
   final List<XmppAccountJsonApiHandler> accountHandlers = new CopyOnWriteArrayList<>();
   final List<XmppRosterJsonHandler> rosterHandlers = new CopyOnWriteArrayList<>();
   final List<XmppVCardJsonHandler> vCardHandlers = new CopyOnWriteArrayList<>();

   private XmppJsonApis(SipPhone phone) {
      this.phone = phone;
      HandlerDispatcher.register(this);
   }

   static XmppJsonApis get(SipPhone phone) {
      return phone.module(XmppJsonApis.class, XmppJsonApis::new);
   }

   @Override
   public void dispatch(Message.Events events) {
      if (!MODULE.equals(events.module) || events.phoneHandle != phone.handle()) {
         return;
      }
      if (events.event instanceof XmppAccountJsonApiEvents.XmppAccountStateEvent) {
         for (XmppAccountJsonApiHandler handler : accountHandlers) {
            handler.onAccountStateEvent(phone.handle(), (XmppAccountJsonApiEvents.XmppAccountStateEvent) events.event);
         }
      } else if (events.event instanceof XmppRosterJsonEvents.XmppRosterStateEvent) {
         for (XmppRosterJsonHandler handler : rosterHandlers) {
            handler.onRosterState((XmppRosterJsonEvents.XmppRosterStateEvent) events.event);
         }
      } else if (events.event instanceof XmppVCardJsonEvents.XmppVCardStateEvent) {
         for (XmppVCardJsonHandler handler : vCardHandlers) {
            handler.onVCardState((XmppVCardJsonEvents.XmppVCardStateEvent) events.event);
         }
      }
   }
}
