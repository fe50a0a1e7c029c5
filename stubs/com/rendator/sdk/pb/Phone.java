// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

/** What the phone reports about itself: errors, log lines and licensing errors. */
public class Phone {
   public static class PhoneEvents {
      public static class PhoneErrorEvent {
         private final String sourceModule;
         private final String errorText;

         public PhoneErrorEvent(String sourceModule, String errorText) {
            this.sourceModule = sourceModule;
            this.errorText = errorText;
         }

         public String getSourceModule() { return sourceModule; }
         public String getErrorText() { return errorText; }
      }

      public static class PhoneLogEvent {
         private final int level;
         private final String subsystem;
         private final String file;
         private final int line;
         private final String logMessage;

         public PhoneLogEvent(int level, String subsystem, String file, int line, String logMessage) {
            this.level = level;
            this.subsystem = subsystem;
            this.file = file;
            this.line = line;
            this.logMessage = logMessage;
         }

         public int getLevel() { return level; }
         public String getSubsystem() { return subsystem; }
         public String getFile() { return file; }
         public int getLine() { return line; }
         public String getLogMessage() { return logMessage; }
      }

      public static class PhoneLicensingErrorEvent {
         private final String errorText;

         public PhoneLicensingErrorEvent(String errorText) {
            this.errorText = errorText;
         }

         public String getErrorText() { return errorText; }
      }
   }
}
