// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

/** Business-intelligence events: settings, the posted events and what the collector answers. */
public class Bievents {
   public enum BIValueType {
      BIValueType_string, BIValueType_int, BIValueType_bool
   }

   public static class BIValue {
      public BIValueType valueType;
      public String stringValue = "";
      public int intValue;
      public boolean boolValue;
   }

   public static class BIPair {
      public String name = "";
      public BIValue value;
   }

   public static class BIEventsSettings {
      private String serverLocationURL = "";
      private String authUser = "";
      private String authPass = "";
      private String httpAuthUser = "";
      private String httpAuthPasswd = "";
      private String strettoUserNameOrID = "";
      private String cacheDirectory = "";

      public void setServerLocationURL(String value) { serverLocationURL = value; }
      public void setAuthUser(String value) { authUser = value; }
      public void setAuthPass(String value) { authPass = value; }
      public void setHttpAuthUser(String value) { httpAuthUser = value; }
      public void setHttpAuthPasswd(String value) { httpAuthPasswd = value; }
      public void setStrettoUserNameOrID(String value) { strettoUserNameOrID = value; }
      public void setCacheDirectory(String value) { cacheDirectory = value; }
   }

   public static class BIEventHeader {
      private int context;
      private int group;
      private String source = "";
      private String type = "";
      private long millisSinceEpoch;
      private String summary = "";
      private String[] labels = new String[0];

      public void setContext(int value) { context = value; }
      public void setGroup(int value) { group = value; }
      public void setSource(String value) { source = value; }
      public void setType(String value) { type = value; }
      public void setMillisSinceEpoch(long value) { millisSinceEpoch = value; }
      public void setSummary(String value) { summary = value; }
      public void setLabels(String[] value) { labels = value; }
   }

   public static class BIEventBody {
      private BIPair[] body = new BIPair[0];

      public void setBody(BIPair[] value) { body = value; }
   }

   public static class onServerInfoEvent {
      private final String druId;

      public onServerInfoEvent(String druId) {
         this.druId = druId;
      }

      public String getDruId() { return druId; }
   }

   public static class onPostSuccessEvent {
      private final int id;

      public onPostSuccessEvent(int id) {
         this.id = id;
      }

      public int getId() { return id; }
   }

   public static class onPostFailureEvent {
      private final int id;

      public onPostFailureEvent(int id) {
         this.id = id;
      }

      public int getId() { return id; }
   }

   public static class onErrorEvent {
      private final int errorType;
      private final String errorMessage;

      public onErrorEvent(int errorType, String errorMessage) {
         this.errorType = errorType;
         this.errorMessage = errorMessage;
      }

      public int getErrorType() { return errorType; }
      public String getErrorMessage() { return errorMessage; }
   }
}
