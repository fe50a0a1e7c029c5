// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** One recording: the conversations it takes audio from, written to its file while it runs. */
public class CpRecording {
   private final CpRecordingApi api;
   private final int handle;

   CpRecording(CpRecordingApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public int handle() {
      return handle;
   }

   public void recorderAddConversation(int conversationHandle) {
      api.send("addConversation", handle, conversationHandle, true);
   }

   public void recorderRemoveConversation(int conversationHandle) {
      api.send("addConversation", handle, conversationHandle, false);
   }

   public void recorderStart() {
      api.send("run", handle, true);
   }

   public void recorderPause() {
      api.send("run", handle, false);
   }

   public void recorderDestroy() {
      api.send("destroy", handle);
   }
}
