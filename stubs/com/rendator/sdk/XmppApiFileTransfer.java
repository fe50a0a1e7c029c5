// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import java.util.List;

/** File transfers of one XMPP account. No transfer is offered in-process, so no event reaches the handlers. */
public class XmppApiFileTransfer extends ApiModule<Object> {
   static final String MODULE = "xmppFileTransfer";

   private XmppApiFileTransfer(XmppAccount account) {
      super(account.getPhone(), MODULE, account.handle().get());
   }

   public static XmppApiFileTransfer get(XmppAccount account) {
      return account.module(XmppApiFileTransfer.class, XmppApiFileTransfer::new);
   }

   public List<Object> getHandlers() {
      return handlers;
   }

   @Override
   protected void deliver(Object handler, int handle, Object event) {
   }
}
