// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import java.util.HashMap;
import java.util.Map;

/** Call recordings of one phone. */
public class CpRecordingApi {
   static final String MODULE = "recording";

   private final SipPhone phone;
   private final Map<Integer, CpRecording> recordings = new HashMap<>();

   private CpRecordingApi(SipPhone phone) {
      this.phone = phone;
   }

   public static CpRecordingApi get(SipPhone phone) {
      return phone.module(CpRecordingApi.class, CpRecordingApi::new);
   }

   com.rendator.sdk.pb.Message.Result send(String op, int handle, Object... args) {
      com.rendator.sdk.pb.Message.Api api = new com.rendator.sdk.pb.Message.Api();
      api.phoneHandle = phone.handle();
      api.module = MODULE;
      api.op = op;
      api.handle = handle;
      api.args = args;
      return SipSdk.send(api);
   }

   public synchronized CpRecording newRecording(String fileName) {
      CpRecording recording = new CpRecording(this, send("create", 0, fileName).handle);
      recordings.put(recording.handle(), recording);
      return recording;
   }

   public synchronized CpRecording getRecording(int handle) {
      return recordings.get(handle);
   }
}
