// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** LDAP directory client settings, the attribute map, and the client's events. */
public class Ldap {
   public enum LdapState {
      Disconnected, Connecting, Connected
   }

   public enum LdapErrorType {
      NoError(0), LdapConnectionError(1), LdapSearchError(2), LdapNoResults(3);

      private final int value;

      LdapErrorType(int value) {
         this.value = value;
      }

      public int getValue() {
         return value;
      }
   }

   public enum LdapEncryption {
      None, Ldaps, Starttls
   }

   public enum LdapCertStrategy {
      Never, Allow, Demand, Hard
   }

   public enum LdapSearchScope {
      Base, OneLevel, SubTree, Children
   }

   public static class LdapClientSettings {
      public String userName = "";
      public String password = "";
      public String serverUrl = "";
      public LdapEncryption encryption = LdapEncryption.None;
      public LdapCertStrategy certStrategy = LdapCertStrategy.Hard;
      public int connectionTimeout;
   }

   /** For each contact field, the directory attribute it is read from. */
   public static class LdapDataMap {
      public String displayName = "";
      public String firstName = "";
      public String lastName = "";
      public String softphone = "";
      public String jobTitle = "";
      public String department = "";
      public String city = "";
      public String workPhone = "";
      public String officePhone = "";
      public String homePhone = "";
      public String mobilePhone = "";
      public String email = "";
      public String jabber = "";
   }

   /** One contact found, its fields read through the data map. */
   public static class LdapDataEntry {
      public String displayName = "";
      public String firstName = "";
      public String lastName = "";
      public String softphone = "";
      public String jobTitle = "";
      public String department = "";
      public String city = "";
      public String workPhone = "";
      public String officePhone = "";
      public String homePhone = "";
      public String mobilePhone = "";
      public String email = "";
      public String jabber = "";
   }

   public static class onLdapDataEvent {
      public final List<LdapDataEntry> dataEntry;

      public onLdapDataEvent(List<LdapDataEntry> dataEntry) {
         this.dataEntry = dataEntry;
      }
   }

   public static class onStateChangedEvent {
      public final LdapState ldapState;

      public onStateChangedEvent(LdapState ldapState) {
         this.ldapState = ldapState;
      }
   }

   public static class onErrorEvent {
      public final LdapErrorType errorType;

      public onErrorEvent(LdapErrorType errorType) {
         this.errorType = errorType;
      }
   }
}
