// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** XMPP account settings, states and events. */
public class Xmpp {
   public static final int Status_Connected = 1;
   public static final int Status_Failure = 2;
   public static final int Status_Disconnected = 3;
   public static final int Status_Connecting = 4;
   public static final int Status_Disconnecting = 5;
   public static final int Status_WaitingToConnect = 6;
   public static final int Status_Refreshing = 7;

   public static final int Error_None = 0;
   public static final int Error_Other = 1;
   public static final int Error_NoHandlerSet = 2;
   public static final int Error_IoError = 3;
   public static final int Error_DnsError = 4;
   public static final int Error_HostNotFound = 5;
   public static final int Error_AuthenticationFailed = 6;

   public static class XmppAccountSettings {
      private final com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings nano;

      public XmppAccountSettings() {
         this(new com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings());
      }

      public XmppAccountSettings(com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings nano) {
         this.nano = nano;
      }

      public com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings getNano() {
         return nano;
      }

      public String getUsername() { return nano.username; }
      public String getDomain() { return nano.domain; }
      public void setDomain(String value) { nano.domain = value; }
      public void setUsername(String value) { nano.username = value; }
      public void setPassword(String value) { nano.password = value; }
      public void setResource(String value) { nano.resource = value; }
      public void setProxy(String value) { nano.proxy = value; }
      public void setPort(int value) { nano.port = value; }
      public void setPriority(int value) { nano.priority = value; }
      public void setKeepAliveTime(int value) { nano.keepAliveTime = value; }
      public void setUsePingKeepAlive(boolean value) { nano.usePingKeepAlive = value; }
      public void setIgnoreCertVerification(boolean value) { nano.ignoreCertVerification = value; }
      public int getXmppIpVersion() { return nano.xmppIpVersion; }
      public void setXmppIpVersion(int value) { nano.xmppIpVersion = value; }
      public void setXmppSSLVersion(int value) { nano.xmppSSLVersion = value; }
      public void setAcceptedCertPublicKeys(String[] value) { nano.acceptedCertPublicKeys = value; }
      public void setRequiredCertPublicKeys(String[] value) { nano.requiredCertPublicKeys = value; }
      public void setEnableLocalSocks5Proxy(boolean value) { nano.enableLocalSocks5Proxy = value; }
      public void setLogXmppStanzas(boolean value) { nano.logXmppStanzas = value; }
   }

   public static class XmppAccountEvents {
      public static class XmppAccountStatusChangedEvent {
         public final int accountStatus;
         public final int errorStatusCode;
         public final String errorText;

         public XmppAccountStatusChangedEvent(int accountStatus, int errorStatusCode, String errorText) {
            this.accountStatus = accountStatus;
            this.errorStatusCode = errorStatusCode;
            this.errorText = errorText;
         }

         public int getAccountStatus() {
            return accountStatus;
         }
      }

      public static class XmppErrorEvent {
         public final String errorText;

         public XmppErrorEvent(String errorText) {
            this.errorText = errorText;
         }
      }

      public static class XmppLicensingErrorEvent {
      }
   }

   public static class XmppAccountJsonApiEvents {
      public static class XmppAccountState {
         public final int account;
         public final XmppAccountSettings accountSettings;
         public final int accountStatus;

         public XmppAccountState(int account, XmppAccountSettings accountSettings, int accountStatus) {
            this.account = account;
            this.accountSettings = accountSettings;
            this.accountStatus = accountStatus;
         }
      }

      public static class XmppAccountStateEvent {
         public final List<XmppAccountState> xmppAccountStateList;

         public XmppAccountStateEvent(List<XmppAccountState> xmppAccountStateList) {
            this.xmppAccountStateList = xmppAccountStateList;
         }
      }
   }
}
