// Stands in for the native calling SDK (com.rendator.sdk.pb.Genbandsopi), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Genbandsopi {
   public static class AddressBookEntry {
   }
   public static class GenbandSopiClientSettings {
   }
   public static class GenbandSopiEvents {
      public static class GetAuthorizedUsers {
      }
      public static class GetBannedUsers {
      }
      public static class GetPoliteBlockedUsers {
      }
      public static class GlobalAddressBookSearchResult {
      }
      public static class PersonalAddressBookGroupsUpdated {
      }
      public static class PersonalAddressBookUpdated {
      }
   }
}
