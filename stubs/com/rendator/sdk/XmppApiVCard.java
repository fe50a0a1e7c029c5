// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppVCardHandler;
import com.rendator.sdk.handler.XmppVCardJsonHandler;
import com.rendator.sdk.pb.Xmppvcard.XmppVCardEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** vCards of one XMPP account; fetched vCards reach the handlers added here. */
public class XmppApiVCard extends ApiModule<XmppVCardHandler> {
   static final String MODULE = "xmppVCard";

   private final XmppAccount account;
   private final Map<Integer, XmppVCard> vCards = new HashMap<>();

   private XmppApiVCard(XmppAccount account) {
      super(account.getPhone(), MODULE, account.handle().get());
      this.account = account;
   }

   public static XmppApiVCard get(XmppAccount account) {
      return account.module(XmppApiVCard.class, XmppApiVCard::new);
   }

   public static List<XmppVCardJsonHandler> getJsonHandlers(SipPhone phone) {
      return XmppJsonApis.get(phone).vCardHandlers;
   }

   public static void addJsonHandler(SipPhone phone, XmppVCardJsonHandler handler) {
      XmppJsonApis.get(phone).vCardHandlers.add(handler);
   }

   com.rendator.sdk.pb.Message.Result request(String op, int vCard, Object... args) {
      return account.request(MODULE, op, vCard, args);
   }

   public XmppVCard newVCard() {
      return getVCard(request("create", 0).handle);
   }

   public synchronized XmppVCard getVCard(int handle) {
      XmppVCard vCard = vCards.get(handle);
      if (vCard == null) {
         vCard = new XmppVCard(this, handle);
         vCards.put(handle, vCard);
      }
      return vCard;
   }

   @Override
   protected void deliver(XmppVCardHandler handler, int handle, Object event) {
      XmppVCard vCard = getVCard(handle);
      if (event instanceof XmppVCardEvents.VCardFetchedEvent) {
         handler.onVCardFetched(vCard, (XmppVCardEvents.VCardFetchedEvent) event);
      } else if (event instanceof XmppVCardEvents.VCardOperationResultEvent) {
         handler.onVCardOperationResult(vCard, (XmppVCardEvents.VCardOperationResultEvent) event);
      } else if (event instanceof XmppVCardEvents.ErrorEvent) {
         handler.onError(vCard, (XmppVCardEvents.ErrorEvent) event);
      }
   }
}
