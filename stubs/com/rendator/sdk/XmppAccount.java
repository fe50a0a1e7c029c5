// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.handler.XmppAccountJsonApiHandler;
import com.rendator.sdk.pb.Xmpp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One XMPP account: its settings and connection live in the stack under its handle. */
public class XmppAccount extends ApiModule<XmppAccountHandler> {
   static final String MODULE = "xmppAccount";

   /** The handle of an account. */
   public static final class Handle {
      private final int value;

      Handle(int value) {
         this.value = value;
      }

      public int get() {
         return value;
      }

      @Override
      public String toString() {
         return String.valueOf(value);
      }
   }

   private final Handle handle;
   private final Map<Class<?>, Object> modules = new HashMap<>();

   XmppAccount(SipPhone phone, int handle) {
      super(phone, MODULE, handle);
      this.handle = new Handle(handle);
   }

   public static XmppAccount create(SipPhone phone, Xmpp.XmppAccountSettings settings) {
      return new XmppAccount(phone, SipSdk.request(phone, MODULE, "create", 0, settings.getNano()).handle);
   }

   public static void removeAccount(XmppAccount account) {
      account.send("destroy", account.handle.get());
   }

   public static List<XmppAccountJsonApiHandler> getXmppAccountJsonApiHandlers(SipPhone phone) {
      return XmppJsonApis.get(phone).accountHandlers;
   }

   public static void addXmppAccountJsonApiHandler(SipPhone phone, XmppAccountJsonApiHandler handler) {
      XmppJsonApis.get(phone).accountHandlers.add(handler);
   }

   /** Releases this object: its handlers get no more events. The account itself stays in the stack. */
   public void destroy() {
      handlers.clear();
      HandlerDispatcher.unregister(this);
   }

   public Handle handle() {
      return handle;
   }

   SipPhone getPhone() {
      return phone();
   }

   synchronized <T> T module(Class<T> type, java.util.function.Function<XmppAccount, T> factory) {
      Object module = modules.get(type);
      if (module == null) {
         module = factory.apply(this);
         modules.put(type, module);
      }
      return type.cast(module);
   }

   /** A request of one of the account's modules; the account handle goes first among the arguments. */
   com.rendator.sdk.pb.Message.Result request(String module, String op, int objectHandle, Object... args) {
      Object[] all = new Object[args.length + 1];
      all[0] = handle.get();
      System.arraycopy(args, 0, all, 1, args.length);
      return SipSdk.request(phone(), module, op, objectHandle, all);
   }

   public Xmpp.XmppAccountSettings getSettings() {
      return new Xmpp.XmppAccountSettings((com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings) send("getSettings", handle.get()).value);
   }

   public String getUserAtDomain() {
      Xmpp.XmppAccountSettings settings = getSettings();
      return settings.getUsername() + "@" + settings.getDomain();
   }

   public void ApplySettings() {
      send("applySettings", handle.get());
   }

   public void enable() {
      send("enable", handle.get());
   }

   public void disable() {
      send("disable", handle.get());
   }

   public void setNetworkRestriction(int transport, boolean restricted) {
      send("restrictNetwork", handle.get(), transport, restricted);
   }

   public void publishCannedPresence(int status, String note) {
      send("publishPresence", handle.get(), status, note);
   }

   /** Keeps an XML element in the account's private storage on the server (XEP-0049). */
   public void storePrivateData(String xml) {
      send("storePrivateData", handle.get(), xml);
   }

   /** The element last kept in the account's private storage; empty when none is kept or the account is not connected. */
   public String getPrivateData() {
      Object value = send("getPrivateData", handle.get()).value;
      return value == null ? "" : (String) value;
   }

   @Override
   protected void deliver(XmppAccountHandler handler, int handle, Object event) {
      if (event instanceof Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) {
         handler.onAccountStatusChangedEvent(this, (Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) event);
      } else if (event instanceof Xmpp.XmppAccountEvents.XmppErrorEvent) {
         handler.onError(this, (Xmpp.XmppAccountEvents.XmppErrorEvent) event);
      } else if (event instanceof Xmpp.XmppAccountEvents.XmppLicensingErrorEvent) {
         handler.onLicensingError(this, (Xmpp.XmppAccountEvents.XmppLicensingErrorEvent) event);
      }
   }
}
