// Stands in for the native calling SDK (com.rendator.sdk.pb.Ldap), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Ldap {
   public enum LdapCertStrategy {
      Allow, Demand, Hard, Never;
   }
   public static class LdapClientSettings {
   }
   public static class LdapDataMap {
   }
   public enum LdapEncryption {
      Ldaps, None, Starttls;
   }
   public enum LdapErrorType {
      LdapConnectionError, LdapNoResults, LdapSearchError, NoError;
   }
   public enum LdapSearchScope {
      Base, Children, OneLevel, SubTree;
   }
   public enum LdapState {
      Connected, Connecting, Disconnected;
   }
}
