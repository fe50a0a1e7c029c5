// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/** vCards and the vCard events. */
public class Xmppvcard {
   public static class XmppVCardDetail {
      public String formattedname = "";
      public Name name = new Name();
      public Photo photo;
      public Organization organization = new Organization();
      public List<Telephone> telephoneListList = new ArrayList<>();
      public List<Email> emailListList = new ArrayList<>();
      public String url = "";
      public String cpCollab = "";
      public Nano nano = new Nano();

      public static class Name {
         public String given = "";
         public String family = "";
         public String middle = "";
      }

      public static class Photo {
         public byte[] binval = new byte[0];
      }

      public static class Organization {
         public String name = "";
      }

      public static class Nano {
         public String cpsoftphone = "";
      }

      public static class Telephone {
         public String number = "";
         public boolean pref;
         public boolean home;
         public boolean work;
         public boolean voice;
         public boolean fax;
         public boolean pager;
         public boolean cell;
         public boolean video;
         public boolean bbs;
         public boolean modem;
         public boolean isdn;
         public boolean pcs;
      }

      public static class Email {
         public String userid = "";
         public boolean pref;
         public boolean home;
         public boolean work;
         public boolean internet;
         public boolean x400;
      }
   }

   public static class XmppVCardEvents {
      public static class VCardFetchedEvent {
         public final String jid;
         public final XmppVCardDetail detail;

         public VCardFetchedEvent(String jid, XmppVCardDetail detail) {
            this.jid = jid;
            this.detail = detail;
         }
      }

      public static class VCardOperationResultEvent {
      }

      public static class ErrorEvent {
         public final String errorText;

         public ErrorEvent(String errorText) {
            this.errorText = errorText;
         }
      }
   }

   public static class XmppVCardJsonEvents {
      public static class XmppVCardStateInfo {
         public final int xmppAccountHandle;
         public final int xmppVCardHandle;

         public XmppVCardStateInfo(int xmppAccountHandle, int xmppVCardHandle) {
            this.xmppAccountHandle = xmppAccountHandle;
            this.xmppVCardHandle = xmppVCardHandle;
         }
      }

      public static class XmppVCardStateEvent {
         public final List<XmppVCardStateInfo> xmppVCardStateInfos;

         public XmppVCardStateEvent(List<XmppVCardStateInfo> xmppVCardStateInfos) {
            this.xmppVCardStateInfos = xmppVCardStateInfos;
         }
      }
   }
}
