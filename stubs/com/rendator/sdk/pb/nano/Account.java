// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb.nano;

/** The account messages as the stack holds them. */
public class Account {
   public static class AccountSettings {
      public String username = "";
      public String domain = "";
      public String password = "";
      public String displayName = "";
      public String authUsername = "";
      public String authRealm = "";
      public String outboundProxy = "";
      public String sourceAddress = "";
      public String userAgent = "";
      public String userCertificatePEM = "";
      public String userPrivateKeyPEM = "";
      public String otherNonEscapedCharsInUri = "";
      public int registrationIntervalSeconds;
      public int sipTransportType;
      public int udpKeepAliveTime;
      public int tcpKeepAliveTime;
      public int sessionTimerMode;
      public int sessionTimeSeconds;
      public int SSLVersion;
      public int ipVersion;
      public int minSipPort;
      public int maxSipPort;
      public int sipQosSettings;
      public boolean useOutbound;
      public boolean useRport;
      public boolean ignoreCertVerification;
      public boolean useImsAuthHeader;
      public boolean useMethodParamInReferTo;
      public boolean enableNat64Support;
      public boolean alwaysRouteViaOutboundProxy;
      public boolean autoRetryOnTransportDisconnect;
      public boolean enableRegeventDeregistration;
      public boolean preferPAssertedIdentity;
      public boolean useInstanceId;
      public boolean useRegistrar;
      public String[] acceptedCertPublicKeys;
      public String[] requiredCertPublicKeys;
      public boolean useRinstance;
      public String[] nameServers = new String[0];
      public String[] additionalNameServers = new String[0];
      public SipParameterType[] capabilities = new SipParameterType[0];
      public SipParameterType[] additionalFromParameters = new SipParameterType[0];
      public SipResponseType[] reRegisterOnResponseTypes = new SipResponseType[0];
      public TunnelConfig tunnelConfig;
   }

   public static class TunnelConfig {
      public String server = "";
      public boolean useTunnel;
      public int transportType;
      public int tunnelType;
      public int redundancyFactor;
      public boolean disableNagleAlgorithm;
      public boolean doLoadBalancing;
      public int mediaTransportType;
      public boolean ignoreCertVerification;
      public String strettoTunnelSessionID = "";
   }

   public static class SipParameterType {
      public String name = "";
      public String value = "";
   }

   public static class SipResponseType {
      public String method = "";
      public int responseCode;
   }

   public static class SipHeader {
      public String header = "";
      public String value = "";
   }
}
