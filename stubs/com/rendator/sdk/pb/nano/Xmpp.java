// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb.nano;

/** XMPP account settings as the stack holds them, and data forms. */
public class Xmpp {
   public static class XmppAccountSettings {
      public String domain = "";
      public String username = "";
      public String password = "";
      public String resource = "";
      public String proxy = "";
      public int port;
      public int priority;
      public int keepAliveTime;
      public boolean usePingKeepAlive;
      public boolean ignoreCertVerification;
      public int xmppIpVersion;
      public int xmppSSLVersion;
      public String[] acceptedCertPublicKeys = new String[0];
      public String[] requiredCertPublicKeys = new String[0];
      public boolean enableLocalSocks5Proxy;
      public boolean logXmppStanzas;
   }

   public static class XmppDataForm {
      public String instructions = "";
      public XmppDataFormField[] fields = new XmppDataFormField[0];
   }

   public static class XmppDataFormField {
      public String name = "";
      public String label = "";
      public String type = "";
      public boolean required;
      public String[] values = new String[0];
   }
}
