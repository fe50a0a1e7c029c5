// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** Personal address-book entries, the client settings and the service's events. */
public class Genbandsopi {
   public static class AddressBookEntry {
      private String nickName = "";
      private String firstName = "";
      private String lastName = "";
      private boolean buddy;
      private String primaryContact = "";
      private String email = "";
      private String home = "";
      private String business = "";
      private String mobile = "";
      private String pager = "";
      private String fax = "";
      private String photoURL = "";
      private String group = "";

      public String getNickName() { return nickName; }
      public void setNickName(String value) { nickName = value; }
      public String getFirstName() { return firstName; }
      public void setFirstName(String value) { firstName = value; }
      public String getLastName() { return lastName; }
      public void setLastName(String value) { lastName = value; }
      public boolean getBuddy() { return buddy; }
      public void setBuddy(boolean value) { buddy = value; }
      public String getPrimaryContact() { return primaryContact; }
      public void setPrimaryContact(String value) { primaryContact = value; }
      public String getEmail() { return email; }
      public void setEmail(String value) { email = value; }
      public String getHome() { return home; }
      public void setHome(String value) { home = value; }
      public String getBusiness() { return business; }
      public void setBusiness(String value) { business = value; }
      public String getMobile() { return mobile; }
      public void setMobile(String value) { mobile = value; }
      public String getPager() { return pager; }
      public void setPager(String value) { pager = value; }
      public String getFax() { return fax; }
      public void setFax(String value) { fax = value; }
      public String getPhotoURL() { return photoURL; }
      public void setPhotoURL(String value) { photoURL = value; }
      public String getGroup() { return group; }
      public void setGroup(String value) { group = value; }
   }

   public static class GenbandSopiClientSettings {
      private String username = "";
      private String password = "";
      private String userAgent = "";
      private String serverUrl = "";
      private boolean ignoreCertValidation;

      public void setUsername(String value) { username = value; }
      public void setPassword(String value) { password = value; }
      public void setUserAgent(String value) { userAgent = value; }
      public void setServerUrl(String value) { serverUrl = value; }
      public void ignoreCertValidation(boolean value) { ignoreCertValidation = value; }
   }

   public static class GenbandSopiEvents {
      public static class AddressBookUpdatedEvent {
         public final List<AddressBookEntry> addressEntriesList;

         public AddressBookUpdatedEvent(List<AddressBookEntry> addressEntriesList) {
            this.addressEntriesList = addressEntriesList;
         }
      }

      public static class PersonalAddressBookUpdated {
         public final AddressBookUpdatedEvent addressBookUpdatedEvent;

         public PersonalAddressBookUpdated(List<AddressBookEntry> entries) {
            addressBookUpdatedEvent = new AddressBookUpdatedEvent(entries);
         }
      }

      public static class SearchGlobalAddressBookResultEvent {
         public final List<AddressBookEntry> addressBookEntryList;

         public SearchGlobalAddressBookResultEvent(List<AddressBookEntry> addressBookEntryList) {
            this.addressBookEntryList = addressBookEntryList;
         }
      }

      public static class GlobalAddressBookSearchResult {
         public final SearchGlobalAddressBookResultEvent searchGlobalAddressBookResultEvent;

         public GlobalAddressBookSearchResult(List<AddressBookEntry> entries) {
            searchGlobalAddressBookResultEvent = new SearchGlobalAddressBookResultEvent(entries);
         }
      }

      public static class PersonalAddressBookGroupsUpdated {
      }

      public static class GetAuthorizedUsers {
      }

      public static class GetBannedUsers {
      }

      public static class GetPoliteBlockedUsers {
      }

      public static class onErrorEvent {
         public final String errorText;

         public onErrorEvent(String errorText) {
            this.errorText = errorText;
         }
      }
   }
}
