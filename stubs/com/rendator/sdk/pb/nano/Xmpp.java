// Stands in for the native calling SDK (com.rendator.sdk.pb.nano.Xmpp), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb.nano;

public class Xmpp {
   public static class XmppDataFormField {
   }
}
