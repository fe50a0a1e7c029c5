// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.android;

import android.content.Context;

import com.rendator.sdk.SipPhone;

import java.util.UUID;

/**
 * The phone on Android. There is no native library behind it, so backgrounding support and the
 * network change manager have nothing to notify and only remember that they are on.
 */
public class SipPhoneAndroid extends SipPhone {
   private static final String VERSION = "in-process stand-in 1.0";

   private final Context context;
   private final String instanceId;
   private boolean loggingEnabled;
   private int logLevel;
   private boolean backgroundingSupport;
   private boolean networkChangeManager;

   public SipPhoneAndroid(Context context, String licenseKey, boolean useAudioTrack) {
      super();
      this.context = context;
      instanceId = UUID.randomUUID().toString();
   }

   Context context() {
      return context;
   }

   public String getVersion() {
      return VERSION;
   }

   public String getInstanceId() {
      return instanceId;
   }

   public void setLoggingEnabled(boolean enabled) {
      loggingEnabled = enabled;
   }

   public void setLogLevel(int level) {
      logLevel = level;
   }

   public void enableBackgroundingSupport(int phoneHandle) {
      backgroundingSupport = true;
   }

   public void disableBackgroundingSupport(int phoneHandle) {
      backgroundingSupport = false;
   }

   public void enableNetworkChangeManager(int phoneHandle) {
      networkChangeManager = true;
   }

   public void disableNetworkChangeManager(int phoneHandle) {
      networkChangeManager = false;
   }

   /** No TLS connection is ever made, so there is no peer certificate to describe. */
   public String getCertificateDetails() {
      return "";
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
   }
}
