// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Message;

import java.util.HashMap;
import java.util.Map;

/** Creates the remote-sync sessions of one phone; SipRemoteSyncDispatcher routes their events. */
public class SipRemoteSyncApi {
   static final String MODULE = "remoteSync";
   private static final SipRemoteSyncDispatcher dispatcher = new SipRemoteSyncDispatcher();

   private final SipPhone phone;
   private final Map<Integer, SipRemoteSync> sessions = new HashMap<>();
   private final Map<Integer, SipRemoteSyncHandler> handlers = new HashMap<>();

   private SipRemoteSyncApi(SipPhone phone) {
      this.phone = phone;
      HandlerDispatcher.register(dispatcher);
   }

   public static SipRemoteSyncApi get(SipPhone phone) {
      return phone.module(SipRemoteSyncApi.class, SipRemoteSyncApi::new);
   }

   Message.Result send(String op, int handle, Object... args) {
      Message.Api api = new Message.Api();
      api.phoneHandle = phone.handle();
      api.module = MODULE;
      api.op = op;
      api.handle = handle;
      api.args = args;
      return SipSdk.send(api);
   }

   public synchronized SipRemoteSync Create(SipRemoteSyncHandler handler) {
      SipRemoteSync session = new SipRemoteSync(this, send("create", 0).handle);
      sessions.put(session.handle(), session);
      handlers.put(session.handle(), handler);
      return session;
   }

   public synchronized SipRemoteSync getRemoteSync(int sessionHandle) {
      return sessions.get(sessionHandle);
   }

   /** The handler of a session; a session without one gets a handler that ignores its events. */
   public synchronized SipRemoteSyncHandler getHandler(int sessionHandle) {
      SipRemoteSyncHandler handler = handlers.get(sessionHandle);
      return handler != null ? handler : new SipRemoteSyncHandler.SipRemoteSyncAdapter();
   }

   public synchronized void addHandler(int sessionHandle, SipRemoteSyncHandler handler) {
      handlers.put(sessionHandle, handler);
   }

   public synchronized void removeHandler(SipRemoteSyncHandler handler) {
      handlers.values().remove(handler);
   }
}
