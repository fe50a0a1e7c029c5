// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Account settings and events; each settings object wraps the message the stack is given. */
public class Account {
   public static final int AccountStatus_Registered = 1;
   public static final int AccountStatus_Failure = 2;
   public static final int AccountStatus_Unregistered = 3;
   public static final int AccountStatus_Registering = 4;
   public static final int AccountStatus_Unregistering = 5;
   public static final int AccountStatus_WaitingToRegister = 6;
   public static final int AccountStatus_Refreshing = 7;

   public static class AccountSettings {
      private final com.rendator.sdk.pb.nano.Account.AccountSettings nano;

      public AccountSettings() {
         this(new com.rendator.sdk.pb.nano.Account.AccountSettings());
      }

      public AccountSettings(com.rendator.sdk.pb.nano.Account.AccountSettings nano) {
         this.nano = nano;
      }

      public com.rendator.sdk.pb.nano.Account.AccountSettings getNano() {
         return nano;
      }

      public String getUsername() { return nano.username; }
      public void setUsername(String value) { nano.username = value; }
      public String getDomain() { return nano.domain; }
      public void setDomain(String value) { nano.domain = value; }
      public String getPassword() { return nano.password; }
      public void setPassword(String value) { nano.password = value; }
      public String getDisplayName() { return nano.displayName; }
      public void setDisplayName(String value) { nano.displayName = value; }
      public String getAuthUsername() { return nano.authUsername; }
      public void setAuthUsername(String value) { nano.authUsername = value; }
      public void setAuthRealm(String value) { nano.authRealm = value; }
      public String getOutboundProxy() { return nano.outboundProxy; }
      public void setOutboundProxy(String value) { nano.outboundProxy = value; }
      public String getSourceAddress() { return nano.sourceAddress; }
      public void setSourceAddress(String value) { nano.sourceAddress = value; }
      public void setUserAgent(String value) { nano.userAgent = value; }
      public void setUserCertificatePEM(String value) { nano.userCertificatePEM = value; }
      public void setUserPrivateKeyPEM(String value) { nano.userPrivateKeyPEM = value; }
      public void setOtherNonEscapedCharsInUri(String value) { nano.otherNonEscapedCharsInUri = value; }
      public int getRegistrationIntervalSeconds() { return nano.registrationIntervalSeconds; }
      public void setRegistrationIntervalSeconds(int value) { nano.registrationIntervalSeconds = value; }
      public int getSipTransportType() { return nano.sipTransportType; }
      public String[] getRequiredCertPublicKeys() { return nano.requiredCertPublicKeys != null ? nano.requiredCertPublicKeys : new String[0]; }
      public void setSipTransportType(int value) { nano.sipTransportType = value; }
      public int getUdpKeepAliveTime() { return nano.udpKeepAliveTime; }
      public void setUdpKeepAliveTime(int value) { nano.udpKeepAliveTime = value; }
      public int getTcpKeepAliveTime() { return nano.tcpKeepAliveTime; }
      public void setTcpKeepAliveTime(int value) { nano.tcpKeepAliveTime = value; }
      public int getSessionTimerMode() { return nano.sessionTimerMode; }
      public void setSessionTimerMode(int value) { nano.sessionTimerMode = value; }
      public void setSessionTimeSeconds(int value) { nano.sessionTimeSeconds = value; }
      public int getSSLVersion() { return nano.SSLVersion; }
      public void setSSLVersion(int value) { nano.SSLVersion = value; }
      public int getIpVersion() { return nano.ipVersion; }
      public void setIpVersion(int value) { nano.ipVersion = value; }
      public void setMinSipPort(int value) { nano.minSipPort = value; }
      public void setMaxSipPort(int value) { nano.maxSipPort = value; }
      public void setSipQosSettings(int value) { nano.sipQosSettings = value; }
      public boolean getUseOutbound() { return nano.useOutbound; }
      public void setUseOutbound(boolean value) { nano.useOutbound = value; }
      public void setUseRport(boolean value) { nano.useRport = value; }
      public boolean getIgnoreCertVerification() { return nano.ignoreCertVerification; }
      public void setIgnoreCertVerification(boolean value) { nano.ignoreCertVerification = value; }
      public boolean getUseImsAuthHeader() { return nano.useImsAuthHeader; }
      public void setUseImsAuthHeader(boolean value) { nano.useImsAuthHeader = value; }
      public boolean getUseMethodParamInReferTo() { return nano.useMethodParamInReferTo; }
      public void setUseMethodParamInReferTo(boolean value) { nano.useMethodParamInReferTo = value; }
      public boolean getEnableNat64Support() { return nano.enableNat64Support; }
      public void setEnableNat64Support(boolean value) { nano.enableNat64Support = value; }
      public void setAlwaysRouteViaOutboundProxy(boolean value) { nano.alwaysRouteViaOutboundProxy = value; }
      public void setAutoRetryOnTransportDisconnect(boolean value) { nano.autoRetryOnTransportDisconnect = value; }
      public void setEnableRegeventDeregistration(boolean value) { nano.enableRegeventDeregistration = value; }
      public void setPreferPAssertedIdentity(boolean value) { nano.preferPAssertedIdentity = value; }
      public void setUseInstanceId(boolean value) { nano.useInstanceId = value; }
      public void setUseRegistrar(boolean value) { nano.useRegistrar = value; }
      public void setAcceptedCertPublicKeys(String[] value) { nano.acceptedCertPublicKeys = value; }
      public void setRequiredCertPublicKeys(String[] value) { nano.requiredCertPublicKeys = value; }

      public int getNameServersCount() { return nano.nameServers.length; }
      public void addNameServers(String value) { nano.nameServers = append(nano.nameServers, value, new String[0]); }
      public void addAdditionalNameServers(String value) { nano.additionalNameServers = append(nano.additionalNameServers, value, new String[0]); }
      public void addCapabilities(SipParameterType value) { nano.capabilities = append(nano.capabilities, value.nano, new com.rendator.sdk.pb.nano.Account.SipParameterType[0]); }
      public void addAdditionalFromParameters(SipParameterType value) { nano.additionalFromParameters = append(nano.additionalFromParameters, value.nano, new com.rendator.sdk.pb.nano.Account.SipParameterType[0]); }
      public void addReRegisterOnResponseTypes(SipResponseType value) { nano.reRegisterOnResponseTypes = append(nano.reRegisterOnResponseTypes, value.nano, new com.rendator.sdk.pb.nano.Account.SipResponseType[0]); }
      public void clearReRegisterOnResponseTypes() { nano.reRegisterOnResponseTypes = new com.rendator.sdk.pb.nano.Account.SipResponseType[0]; }

      public TunnelConfig getTunnelConfig() { return nano.tunnelConfig == null ? null : new TunnelConfig(nano.tunnelConfig); }
      public void setTunnelConfig(TunnelConfig value) { nano.tunnelConfig = value == null ? null : value.nano; }

      private static <T> T[] append(T[] array, T value, T[] type) {
         List<T> list = new ArrayList<>(Arrays.asList(array));
         list.add(value);
         return list.toArray(type);
      }
   }

   public static class TunnelConfig {
      private final com.rendator.sdk.pb.nano.Account.TunnelConfig nano;

      public TunnelConfig() {
         this(new com.rendator.sdk.pb.nano.Account.TunnelConfig());
      }

      TunnelConfig(com.rendator.sdk.pb.nano.Account.TunnelConfig nano) {
         this.nano = nano;
      }

      public TunnelConfig setServer(String value) { nano.server = value; return this; }
      public TunnelConfig setUseTunnel(boolean value) { nano.useTunnel = value; return this; }
      public int getTransportType() { return nano.transportType; }
      public TunnelConfig setTransportType(int value) { nano.transportType = value; return this; }
      public int getTunnelType() { return nano.tunnelType; }
      public TunnelConfig setTunnelType(int value) { nano.tunnelType = value; return this; }
      public int getRedundancyFactor() { return nano.redundancyFactor; }
      public TunnelConfig setRedundancyFactor(int value) { nano.redundancyFactor = value; return this; }
      public boolean getDisableNagleAlgorithm() { return nano.disableNagleAlgorithm; }
      public TunnelConfig setDisableNagleAlgorithm(boolean value) { nano.disableNagleAlgorithm = value; return this; }
      public boolean getDoLoadBalancing() { return nano.doLoadBalancing; }
      public TunnelConfig setDoLoadBalancing(boolean value) { nano.doLoadBalancing = value; return this; }
      public int getMediaTransportType() { return nano.mediaTransportType; }
      public TunnelConfig setMediaTransportType(int value) { nano.mediaTransportType = value; return this; }
      public boolean getIgnoreCertVerification() { return nano.ignoreCertVerification; }
      public TunnelConfig setIgnoreCertVerification(boolean value) { nano.ignoreCertVerification = value; return this; }
      public String getStrettoTunnelSessionID() { return nano.strettoTunnelSessionID; }
      public TunnelConfig setStrettoTunnelSessionID(String value) { nano.strettoTunnelSessionID = value; return this; }
   }

   public static class SipParameterType {
      final com.rendator.sdk.pb.nano.Account.SipParameterType nano = new com.rendator.sdk.pb.nano.Account.SipParameterType();

      public SipParameterType setName(String value) { nano.name = value; return this; }
      public SipParameterType setValue(String value) { nano.value = value; return this; }
   }

   public static class SipResponseType {
      final com.rendator.sdk.pb.nano.Account.SipResponseType nano = new com.rendator.sdk.pb.nano.Account.SipResponseType();

      public SipResponseType setMethod(String value) { nano.method = value; return this; }
      public SipResponseType setResponseCode(int value) { nano.responseCode = value; return this; }
   }

   public static class SipHeader {
      final com.rendator.sdk.pb.nano.Account.SipHeader nano = new com.rendator.sdk.pb.nano.Account.SipHeader();

      public String getHeader() { return nano.header; }
      public void setHeader(String value) { nano.header = value; }
      public String getValue() { return nano.value; }
      public void setValue(String value) { nano.value = value; }

      public static List<com.rendator.sdk.pb.nano.Account.SipHeader> toNano(Collection<SipHeader> headers) {
         List<com.rendator.sdk.pb.nano.Account.SipHeader> list = new ArrayList<>();
         for (SipHeader header : headers) {
            list.add(header.nano);
         }
         return list;
      }
   }

   public static class AccountEvents {
      public static class AccountStatusChangedEvent {
         private final int accountStatus;
         private final int accountReason;
         private final int transportType;
         private final int signalingStatusCode;

         public AccountStatusChangedEvent(int accountStatus, int accountReason, int transportType, int signalingStatusCode) {
            this.accountStatus = accountStatus;
            this.accountReason = accountReason;
            this.transportType = transportType;
            this.signalingStatusCode = signalingStatusCode;
         }

         public int getAccountStatus() { return accountStatus; }
         public int getAccountReason() { return accountReason; }
         public int getTransportType() { return transportType; }
         public int getSignalingStatusCode() { return signalingStatusCode; }
      }

      public static class AccountAdornmentEvent {
      }
   }
}
