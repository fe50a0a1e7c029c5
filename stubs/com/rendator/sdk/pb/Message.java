// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import com.rendator.sdk.pb.nano.Conversation;
import com.rendator.sdk.pb.nano.Remotesync;

/** What goes to the stack (Api), what it answers at once (Result) and what it reports later (Events). */
public class Message {
   public static class Api {
      public int phoneHandle;
      /** A conversation request (see SipConversation). */
      public Conversation.ConversationApi conversation;
      /** Any other module's request: the module, the operation, the object it is about and its arguments. */
      public String module;
      public String op;
      public int handle;
      public Object[] args = new Object[0];
   }

   public static class Result {
      public Conversation.ConversationResult conversation;
      /** A handle or count the request asked for. */
      public int handle;
      /** Any other answer the request asked for. */
      public Object value;
   }

   public static class Events {
      public int phoneHandle;
      public Remotesync.RemoteSyncEvents remoteSync;
      /** Any other module's event: the module, the object it is about and the event. */
      public String module;
      public int handle;
      public Object event;
   }
}
