/*
 * Builds the plain-text sections of a remote debug report: accounts, licensing, purchases,
 * connectivity, audio, memory, CPU, processes, call history and recordings. Each public method
 * gathers its data from Android system services, the BriaGraph singleton or a shell command, and
 * returns a self-contained string that usually starts with a newline and a heading, so a caller
 * can concatenate sections in any order. The class keeps no state between calls; private helpers
 * such as getSizeInString, intToInetAddress and callStatusToString format raw values for several
 * sections. readFile streams a file back through IRemoteDebugCtrlActions in bounded chunks instead
 * of returning a string, and checkBriaUpdate compares the installed version with one scraped from
 * the Play Store page. Shell commands, call log queries and the HTTP fetch all block the calling
 * thread.
 */
package com.lanvino.common.controller.remotedebug;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.CallLogExtensionsKt;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteDebugUtils {

    private static final String TAG = "RemoteDebugUtils";

    /**
     * Base for every size conversion: bytes to KB and MB in getSizeInString, and kilobytes to
     * megabytes in getMemoryString.
     */
    private static final int DIVISOR = 1024;

    // maximum size of a single response chunk sent by readFile
    private static final int MAX_MESSAGE_SIZE = 8000;

    /**
     * Runtime.exec with a single string splits it on whitespace and starts the program directly,
     * without a shell, so pipes or redirects in the command are not interpreted. Only standard
     * output is collected, one line at a time with a newline after each, and the call blocks until
     * the process closes that stream.
     */
    public static String executeShellCommand(String command) {
        Process process;
        StringBuilder log = new StringBuilder();
        try {
            process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n");
            }
        } catch (Exception e) {
            // On failure the exception's cause is appended after whatever output was already read;
            // StringBuilder prints a missing cause as "null".
            log.append(e.getCause());
        }
        return log.toString();
    }

    /**
     * Lists every item the billing controller reports as purchased, comma separated in
     * EBillingItem declaration order, for example "A, B" for two items; with no purchases the
     * empty string plus "Nothing" gives just "Nothing".
     */
    public static String getAppPurchasesString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nApp Purchases:\n");

        IBillingCtrlActions billingCtrl = BriaGraph.INSTANCE.getBillingCtrl();
        String licences = "";
        for (EBillingItem item : EBillingItem.values()) {
            if (billingCtrl.isPurchased(item)) {
                // The separator goes before every item except the first, so the list never starts
                // or ends with a comma.
                if (!TextUtils.isEmpty(licences)) {
                    licences += ", ";
                }
                licences += item.name();
            }
        }
        sb.append(TextUtils.isEmpty(licences) ? licences + "Nothing" : licences);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Builds a tab-separated table with one row per account: nickname, type, status and, for SIP
     * accounts only, the DTMF mode. The heading with the SIP count is put in front after the loop,
     * because the count is known only once every account has been visited.
     */
    public static String getAccountString(IAccounts accounts) {
        StringBuilder sb = new StringBuilder();
        List<Account> accountList = accounts.getAccounts();
        sb.append("").append("\n---------------------------------------");
        sb.append("\nName\tType\tStatus\tDtmf");
        sb.append("\n---------------------------------------");
        int sipAccountdCpunt = 0;
        for (Account account : accountList) {
            sb.append("\n");
            sb.append(account.getNickname());
            sb.append("\t");
            sb.append(account.getType().name());
            sb.append("\t");
            // Status column: "Off" for a disabled account whatever its error, otherwise the
            // error's code, or 200 when the account has no error object.
            if (account.isEnabled() == false) {
                sb.append("Off");
            } else {
                if (account.getError() != null) {
                    sb.append(account.getError().getCode());
                } else {
                    sb.append(200);
                }
            }

            // Only SIP rows get a fourth column, so rows of other account types end after the
            // status.
            if (account.getType() == EAccountType.Sip) {
                sipAccountdCpunt++;
                EDtmfType dtmfType = (EDtmfType) account.getEnum(EAccountSetting.DtmfType, EDtmfType.class);
                String dtmfTypeStr = getDtmfTypeString(dtmfType);
                sb.append("\t");
                sb.append(dtmfTypeStr);
            }

        }
        sb.append("\n---------------------------------------");

        return "\nAccounts info:"
                + "\nNumber of SIP accounts: " + sipAccountdCpunt
                + sb.toString() + "\n";
    }

    /**
     * Maps the three known DTMF modes to readable labels; any other constant falls back to its
     * enum name. The argument must be non-null, because name() is called before the switch.
     */
    @NonNull
    public static String getDtmfTypeString(EDtmfType dtmfTypeEnum) {
        String dtmfType = dtmfTypeEnum.name();
        switch (dtmfTypeEnum) {
            case RFC:
                dtmfType = "RFC 2833";
                break;
            case SIP:
                dtmfType = "SIP INFO";
                break;
            case INBAND:
                dtmfType = "INBAND";
                break;
            default:
                break;
        }
        return dtmfType;
    }

    /**
     * Returns an empty string when the provisioning feature flag is off, so the caller can append
     * the result without checking.
     */
    public static String getProvisioningString(ISettingsReader<ESetting> settings) {
        StringBuilder sb = new StringBuilder();
        //only if provisioning feature is enabled show its info in debug report
        if (settings.getBool(ESetting.FeatureProvisioning)) {
            sb.append("\nProvisioning user name: ")
                    .append(settings.getStr(ESetting.ProvisioningUsername))
                    .append("\n");
        }
        return sb.toString();
    }

    /**
     * Joins two parts with " - ": the base license type from LicenseUtil, then "Base" or "Invalid
     * type!" from the license controller. For example, a trial install that is licensed gives
     * "License info: Trial - Base".
     */
    public static String getLicenseInfoString(@NonNull Context context) {
        StringBuilder licenseStr = new StringBuilder();
        EBaseLicenseType appBaseLicenseType = LicenseUtil.getAppBaseLicenseType(context);
        switch (appBaseLicenseType) {
            case eFree:
                licenseStr.append("").append("Free");
                break;
            case eTrial:
                licenseStr.append("").append("Trial");
                break;
            case eAndroidMarket:
                licenseStr.append("").append("Android Market");
                break;
            default:
                licenseStr.append("").append("Invalid license!");
                break;
        }
        licenseStr.append(" - ");
        if (BriaGraph.INSTANCE.getLicenseController().isLicensed()) {
            licenseStr.append("Base");
        } else {
            licenseStr.append("Invalid type!");
        }

        return "\nLicense info: " + licenseStr.toString() + "\n";
    }

    public static String getConnectionTypeString(Context context) {
        NetworkInfo info = null;
        String connectionType = "";

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            // Any failure while reading the active network is logged and then treated as having no
            // network.
            Log.w(TAG, "Unexpected e5 = " + e);
        }

        // The value is empty when there is no active network or it is not connected; connected
        // types other than WiFi, mobile and Ethernet also leave it empty.
        if (info == null || !info.isConnected()) {
            connectionType = "";
        } else {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType += "WiFi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile also shows the radio subtype, for example "Mobile - LTE (~ 10+ Mbps)".
                connectionType += "Mobile" + " - " + getNetworkSubTypeReadable(info.getSubtype());
            } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                connectionType += "Ethernet";
            }
        }
        connectionType = "" + connectionType;
        return "Connection Type: " + connectionType + "\n";
    }

    /**
     * When QoS is on, prints "enabled" followed by the four DSCP values from settings, one per
     * line; when it is off, prints only "disabled".
     */
    public static String getQualityOfServiceString(ISettingsReader<ESetting> settings) {
        StringBuilder sb = new StringBuilder();
        if (settings.getBool(ESetting.Qos)) {
            sb.append("").append("enabled\n");
            sb.append("Sip value:")
                    .append(settings.getInt(ESetting.QosSipDscpValue))
                    .append("\n");
            sb.append("RTP value:")
                    .append(settings.getInt(ESetting.QosRtpDscpValue))
                    .append("\n");
            sb.append("Audio value:")
                    .append(settings.getInt(ESetting.QosAudioDscpValue))
                    .append("\n");
            sb.append("Video value:")
                    .append(settings.getInt(ESetting.QosVideoDscpValue))
                    .append("\n");
        } else {
            sb.append("").append("disabled");
        }
        return "Quality Of Service: " + sb.toString() + "\n";
    }

    /**
     * "Active" reports what AudioManager says is routed now, checked in a fixed priority: A2DP,
     * then SCO, speakerphone and wired headset, with the earpiece as the fallback when none of
     * them is on. "Selected" is the output chosen in the phone controller, which is read
     * separately.
     */
    public static String getAudioOutputString(Context context) {
        final AudioManager audioManager = BriaGraph.INSTANCE.getSystemServices().getAudioManager();
        StringBuilder sb = new StringBuilder();
        sb.append("");

        sb.append("\nActive: ");
        if (audioManager.isBluetoothA2dpOn()) {
            sb.append("Bluetooth A2DP\n");
        } else if (audioManager.isBluetoothScoOn()) {
            sb.append("Bluetooth SCO\n");
        } else if (audioManager.isSpeakerphoneOn()) {
            sb.append("Speakerphone\n");
        } else if (audioManager.isWiredHeadsetOn()) {
            sb.append("WiredHeadset\n");
        } else {
            sb.append("Handset Earpiece\n");
        }

        EPhoneAudioOutput phoneAudioOutput = BriaGraph.INSTANCE.getPhoneCtrl().getPhoneAudioOutput();

        sb.append("Selected: ");

        // Any EPhoneAudioOutput value not listed prints "None".
        switch (phoneAudioOutput) {
            case eBluetooth:
                sb.append("Bluetooth");
                break;
            case eHandsetEarpiece:
                sb.append("Handset Earpiece");
                break;
            case eSpeakerPhone:
                sb.append("Speakerphone");
                break;
            case eWiredHeadset:
                sb.append("Wired Headset");
                break;
            default:
                sb.append("None");
        }

        return "\nAudio Device: " + sb.toString() + "\n";
    }

    /**
     * The speakerphone state comes from the calls API output device and the mute state from the
     * phone controller. The volume levels are read from the passed MicrophoneAndSpeakerLevel and
     * printed as current of maximum, with the dB range note.
     */
    public static String getCallAudioPropertiesString(MicrophoneAndSpeakerLevel micAndSpeaker) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCall Audio Properties:\n");

        final IPhoneCtrlEvents phoneCtrl = BriaGraph.INSTANCE.getPhoneCtrl();
        boolean isSpeaker = phoneCtrl.getCallsApi().getOutputDevice() == EPhoneAudioOutput.eSpeakerPhone;
        sb.append("Speakerphone is ").append(isSpeaker ? "on" : "off").append("\n");

        sb.append("Microphone mute is ").append(phoneCtrl.isMicrophoneMuted() ? "on" : "off").append("\n");

        sb.append("Microphone volume is ").append(micAndSpeaker.getCurrentMicrophoneLevel())
                .append(" of ").append(micAndSpeaker.getMaxMicrophoneLevel())
                .append(" (-96..0 dB - maximum during the call)").append("\n");

        sb.append("Speaker volume is ").append(micAndSpeaker.getCurrentSpeakerLevel())
                .append(" of ").append(micAndSpeaker.getMaxSpeakerLevel())
                .append(" (-96..0 dB - maximum during the call)").append("\n");

        return sb.toString();
    }

    /**
     * Runs "ip addr" on API 23 and later and "netcfg" before that, both through
     * executeShellCommand, so if the command fails its error text stands in place of the listing.
     */
    public static String getNetworkInterfacesString() {
        StringBuilder sb = new StringBuilder();

        // netcfg is not available since Marshmallow, ip addr is used there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sb.append("\nnetcfg is not available since Android Marshmallow. " +
                    "Returning output from ip addr.\nNetwork interfaces:\n");
            sb.append(executeShellCommand("ip addr"));
        } else {
            sb.append("\nNetwork Interfaces:\n");
            sb.append(executeShellCommand("netcfg"));
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * Splits traffic counted since boot into mobile, non-mobile and total. Non-mobile is total
     * minus mobile: for example, 5 MB sent in total with 2 MB over mobile shows 3 MB under Network
     * data.
     */
    public static String getNetworkUsageString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nNetwork usage:\n");

        long mobileBytesTx = 0, mobileBytesRx = 0;
        // TrafficStats returns a non-positive value (UNSUPPORTED is -1) when a counter is
        // unavailable; such mobile readings stay at 0, so subtracting them below leaves the totals
        // unchanged.
        if (TrafficStats.getMobileTxBytes() > 0) {
            mobileBytesTx = TrafficStats.getMobileTxBytes();
        }
        if (TrafficStats.getMobileRxBytes() > 0) {
            mobileBytesRx = TrafficStats.getMobileRxBytes();
        }
        long totalTx = TrafficStats.getTotalTxBytes();
        long totalRx = TrafficStats.getTotalRxBytes();

        sb.append("Mobile data").append("\tTX:").append(getSizeInString(mobileBytesTx)).append("\tRX:").append(getSizeInString(mobileBytesRx)).append("\n");
        sb.append("Network data").append("\tTX:").append(getSizeInString(totalTx - mobileBytesTx)).append("\tRX:").append(getSizeInString(totalRx - mobileBytesRx)).append("\n");
        sb.append("Total data").append("\tTX:").append(getSizeInString(totalTx)).append("\tRX:").append(getSizeInString(totalRx)).append("\n");
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Picks B, KB or MB and rounds half up by adding half a unit before the integer division. For
     * example, 1536 bytes gives (1536 + 512) / 1024 = 2 KB, 1535 gives 1 KB, and 5,767,168 bytes
     * gives (5,767,168 + 524,288) / 1,048,576 = 6 MB. Negative input stays in the bytes branch.
     */
    private static String getSizeInString(long size) {
        if (size < DIVISOR) {
            return String.valueOf(size) + "B";
        } else if (size < DIVISOR * DIVISOR) {
            return String.valueOf((size + DIVISOR / 2) / DIVISOR) + "KB";
        } else {
            return String.valueOf((size + DIVISOR * DIVISOR / 2) / (DIVISOR * DIVISOR)) + "MB";
        }
    }

    /**
     * Reads DHCP data for the WiFi link. Each address is an int packed with the first octet in its
     * lowest byte, which toIpAddress unpacks. The subnet mask is derived from the interface's
     * prefix length through getNetMask instead of being taken from the DHCP record.
     */
    public static String getWifiNetworkParametersString(Context context) {
        StringBuilder sb = new StringBuilder();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                sb.append("Preferred DNS: ");
                toIpAddress(sb, dhcpInfo.dns1);

                sb.append("\nAlternate DNS: ");
                toIpAddress(sb, dhcpInfo.dns2);

                sb.append("\nDefault Gateway: ");
                toIpAddress(sb, dhcpInfo.gateway);

                sb.append("\nIP Address: ");
                toIpAddress(sb, dhcpInfo.ipAddress);

                sb.append("\nLease Time: ");
                // The lease duration is printed as the raw number, with no unit conversion.
                sb.append(dhcpInfo.leaseDuration);

                sb.append("\nSubnet Mask: ");
                toIpAddress(sb, getNetMask(dhcpInfo.ipAddress));

                sb.append("\nServer IP: ");
                toIpAddress(sb, dhcpInfo.serverAddress);
            } else {
                sb.append("None");
            }
        } else {
            sb.append("Wi-Fi is disabled");
        }
        return "\nWifi Network parameters:\n" + sb.toString() + "\n";
    }

    /**
     * Appends the dotted form of a packed address, or a fixed message when intToInetAddress
     * returns null.
     */
    private static void toIpAddress(StringBuilder sb, int ipAddr) {
        InetAddress ipAddress = intToInetAddress(ipAddr);
        if (ipAddress != null) {
            sb.append(ipAddress.getHostAddress());
        } else {
            sb.append("Invalid address or unable to convert!");
        }
    }

    private static int getNetMask(int ipAddr) {
        InetAddress ipAddress = intToInetAddress(ipAddr);
        NetworkInterface networkInterface;
        short networkPrefixLength = -1;
        try {

            networkInterface = NetworkInterface.getByInetAddress(ipAddress);

            if (networkInterface != null) {
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
                    // Prefix lengths above 32 can belong only to IPv6 addresses, which cannot
                    // become a four-byte mask, so they are skipped.
                    if (networkPrefixLength > 32) {
                        continue;
                    }

                    return netPrefixToMask(networkPrefixLength);
                }
            }
            // Reached only when no usable prefix was found. The logged value is the last prefix
            // seen, or -1 if the interface was not found or had no addresses.
            Log.e(TAG, "Unexpected network prefix length, value = " + networkPrefixLength);
        } catch (SocketException e) {
            Log.e(TAG, "Failed to get network mask, exception: ", e);
        }
        return 0;
    }

    private static int netPrefixToMask(int prefBits) {
        int mask = 0;
        // The guard matters because Java uses only the low five bits of a shift distance: for
        // prefix 0, -1 << 32 would stay -1 (all ones) instead of becoming 0.
        if (prefBits > 0) {
            int shiftBits = 32 - prefBits;
            int bitmask = -1 << shiftBits;
            mask = convertToNetworkByteOrder(bitmask);
        }
        return mask;
    }

    /**
     * ByteBuffer writes the int big-endian; switching the buffer to native order and reading it
     * back reverses the bytes on a little-endian device and leaves them unchanged on a big-endian
     * one.
     */
    private static int convertToNetworkByteOrder(int toInt) {
        return ByteBuffer.allocate(4).putInt(toInt).order(ByteOrder.nativeOrder()).getInt(0);
    }

    /**
     * Unpacks the lowest byte as the first octet. For example, 0x0100A8C0 gives the bytes C0, A8,
     * 00, 01, which is 192.168.0.1.
     */
    private static InetAddress intToInetAddress(int ip) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (ip & 0xff);
        bytes[1] = (byte) ((ip >> 8) & 0xff);
        bytes[2] = (byte) ((ip >> 16) & 0xff);
        bytes[3] = (byte) ((ip >> 24) & 0xff);

        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static String getProvisioningUpdateString() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    /**
     * Formats with the device's default locale and date-time style, so the text differs from one
     * device to another.
     */
    private static String convertTimeInMillis(long timeInMillis) {
        return DateFormat.getDateTimeInstance().format(new Date(timeInMillis));
    }

    /**
     * Blocks until the call log emits its first list, and uses an empty list if the stream
     * completes without emitting. Element 0 of that list is reported; when the list is empty, only
     * the heading and a blank line are returned.
     */
    public static String getLastCallString(CallLogApi callLogApi) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nLast Call info:\n");

        List<CallLogEntity> callHistoryList = callLogApi.getAll().blockingFirst(new ArrayList<>());

        if (!callHistoryList.isEmpty()) {
            // The entry's date is a millisecond timestamp, which convertTimeInMillis turns into
            // locale text.
            final CallLogEntity firstCall = callHistoryList.get(0);
            sb.append("Type: ").append(callStatusToString(firstCall.getCallType())).append("\n");
            sb.append("Time: ").append(convertTimeInMillis(firstCall.getDate())).append("\n");
            sb.append("Duration: ").append(callDurationToString(firstCall.getDurationSeconds())).append(" seconds\n");
        }

        return sb.append("\n").toString();
    }

    /**
     * The /proc/loadavg output already ends with the newline added by executeShellCommand, so no
     * separator is appended after it.
     */
    public static String getCpuLoadString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCPU load info:\n");
        sb.append("Load average: ").append(executeShellCommand("cat /proc/loadavg"));
        sb.append("CPU count: ").append(Utils.System.getCPUCount()).append("\n");
        sb.append("Active threads:   ").append(Thread.activeCount()).append("\n");
        return sb.toString();
    }

    /**
     * Each heap figure comes from its own Runtime call, so used heap (total minus free) is
     * computed from readings taken a moment apart. Every size goes through getSizeInString except
     * getMemoryClass, which is already in megabytes.
     */
    public static String getMemoryInfoString(@NonNull Context context) {
        StringBuilder sb = new StringBuilder();

        String VMHeapSize = getSizeInString(Runtime.getRuntime().totalMemory());
        String VMUsedHeap = getSizeInString(Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory());
        String VMFreeHeap = getSizeInString(Runtime.getRuntime().freeMemory());
        String VMMaxHeap  = getSizeInString(Runtime.getRuntime().maxMemory());

        String dataStorageTotalHeap = getSizeInString(Utils.System.getDataStorageTotal());
        String dataStorageFreeHeap = getSizeInString(Utils.System.getDataStorageFree());

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        sb.append("\nMemory info:\n");
        sb.append("VM heap size:  ").append(VMHeapSize).append("\n");
        sb.append("VM used heap:  ").append(VMUsedHeap).append("\n");
        sb.append("VM"+ "free heap:  ").append(VMFreeHeap).append("\n");
        sb.append("VM max heap:   ").append(VMMaxHeap).append("\n");
        sb.append("Data storage total: ").append(dataStorageTotalHeap).append("\n");
        sb.append("Data storage free:  ").append(dataStorageFreeHeap).append("\n");

        sb.append("MemoryInfo - Available Memory:   ").append(getSizeInString(memoryInfo.availMem)).append("\n");
        sb.append("MemoryInfo - Low Memory:   ").append(memoryInfo.lowMemory).append("\n");
        sb.append("MemoryInfo - Threshold:   ").append(getSizeInString(memoryInfo.threshold)).append("\n\n");
        sb.append("ActivityManager.getMemoryClass() :   ").append(activityManager.getMemoryClass()).append("MB\n");
        sb.append("ActivityManager.getNativeHeapAllocatedSize() :   ").append(getSizeInString(Debug.getNativeHeapAllocatedSize())).append("\n");
        sb.append("ActivityManager.getNativeHeapFreeSize() :   ").append(getSizeInString(Debug.getNativeHeapFreeSize())).append("\n");
        sb.append("android.os.Debug.getNativeHeapSize() :   ").append(getSizeInString(Debug.getNativeHeapSize())).append("\n");

        return sb.toString();
    }

    /**
     * Puts the running app processes into a TreeMap, so the report lists them by ascending PID
     * with one entry per PID, and then asks for memory details one PID at a time.
     */
    public static String getMemoryDetailsInfoString(Context context) {
        StringBuilder sb = new StringBuilder();

        sb.append("\nMemory Details Info:\n");

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        sb.append(" MemoryInfo - Available Memory: ").append(getSizeInString(memoryInfo.availMem)).append("\n");
        sb.append(" MemoryInfo - Low Memory: ").append(memoryInfo.lowMemory).append("\n");
        sb.append(" MemoryInfo - Threshold: ").append(getSizeInString(memoryInfo.threshold)).append("\n");

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        Map<Integer, String> pidMap = new TreeMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
            pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
        }

        Collection<Integer> keys = pidMap.keySet();

        for (int key : keys) {
            int pids[] = new int[1];
            pids[0] = key;

            // A one-element PID array is passed, so each result can be labelled with its own PID
            // and process name.
            android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            for (android.os.Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                sb.append(String.format("Meminfo for PID %d: %s\n", pids[0], pidMap.get(pids[0])));
                // The Debug.MemoryInfo totals are in kilobytes; getMemoryString turns them into an
                // MB string.
                sb.append("   Total private dirty: ").append(getMemoryString(pidMemoryInfo.getTotalPrivateDirty())).append("\n");
                sb.append("   Total PSS:           ").append(getMemoryString(pidMemoryInfo.getTotalPss())).append("\n");
                sb.append("   Total shared dirty:  ").append(getMemoryString(pidMemoryInfo.getTotalSharedDirty())).append("\n");
                sb.append("\n");
            }
        }

        return sb.append("\n").toString();
    }

    private static String getMemoryString(int memoryInKB) {
        return memoryInKB / DIVISOR + "." +  memoryInKB % (DIVISOR - 24) / 10 + "MB";
    }

    /**
     * Converts a GSM signal level to dBm as 2 * rssi - 113 for levels 0 to 31: for example, 15
     * gives -83 dBm and 31 gives -51 dBm. 99 is reported as unobtainable, and any other value is
     * reported as unknown, including the -1 used when no SignalStrength is available.
     */
    private static String convertRssiToDBm(int rssi) {
        if (rssi < 0 || rssi > 31) {
            if (rssi == 99) {
                return "Signal strength could not be obtained";
            }
            return "Unknown value: " + Integer.toString(rssi);
        }
        return String.valueOf(2 * rssi - 113) + " dBm";
    }

    /**
     * Uses the same low-byte-first order as intToInetAddress, but formats the four bytes directly
     * without building an InetAddress. DefaultLocale is suppressed because String.format is called
     * without a Locale.
     */
    @SuppressLint("DefaultLocale")
    public static String convertIpAddressToString(int ipAddress) {
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    /**
     * Writes two blocks: raw WifiInfo fields, then cell data from TelephonyManager. HardwareIds is
     * suppressed because the MAC address and BSSID are read.
     */
    @SuppressLint("HardwareIds")
    public static String getNetworksInfoString(@NonNull Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nNetworks info:\n");

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        NetworkModule networkModule = BriaGraph.INSTANCE.getNetworkModule();

        // The WifiInfo is always read and printed, whether or not WiFi is the connected network.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        final boolean isWifiConnected = isWifiConnected(context);

        sb.append("\nWifi Information")
                .append("\n\tIP Address: ").append(convertIpAddressToString(wifiInfo.getIpAddress()))
                .append("\n\tMAC Address: ").append(String.valueOf(wifiInfo.getMacAddress()))
                .append("\n\tNetwork ID: ").append(String.valueOf(wifiInfo.getNetworkId()))
                .append("\n\tRSSI: ").append(wifiInfo.getRssi())
                .append("\n\tLink Speed: ").append(String.valueOf(wifiInfo.getLinkSpeed())).append("Mbps")
                .append("\n\tSSID: ").append(String.valueOf(wifiInfo.getSSID()))
                .append("\n\tBSSID: ").append(String.valueOf(wifiInfo.getBSSID()))
                .append("\n\tHidden SSID: ").append(String.valueOf(wifiInfo.getHiddenSSID()))
                .append("\n");

        final TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        // TelephonyManager.getSignalStrength exists only from API 28; older devices get null, and
        // with it an RSSI of -1.
        final SignalStrength signalStrength = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
                telephonyManager.getSignalStrength() : null;

        // getGsmSignalStrength reports the 0 to 31 scale, or 99, that convertRssiToDBm expects.
        int rssi = signalStrength == null ? -1 : signalStrength.getGsmSignalStrength();

        final int networkType = telephonyManager.getNetworkType();

        // The cell IP address is shown only when a mobile network type is known and WiFi is not
        // the connected active network; otherwise "n/a" is printed.
        final boolean hasNetwork = networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN;
        sb.append("\nCell Information")
                .append("\n\tNetwork operator [MCC + MNC]: ").append(telephonyManager.getNetworkOperator())
                .append("\n\ttype: ").append(getNetworkSubTypeReadable(networkType))
                .append("\n\tRSSI: ").append(convertRssiToDBm(rssi))
                .append("\n\tIP Address: ").append(hasNetwork && !isWifiConnected ? networkModule.getLocalIpAddress(null) : "n/a")
                .append("\n");

        return sb.toString();
    }

    /**
     * True only when an active network exists, is WiFi and is connected; a WiFi link that is not
     * the active network counts as not connected.
     */
    private static boolean isWifiConnected(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null
                && info.getType() == ConnectivityManager.TYPE_WIFI
                && info.isConnected();
    }

    /**
     * Runs top for a single iteration, so the command ends after one snapshot instead of
     * refreshing until stopped.
     */
    public static String listOfRunningProcessesString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nList of running processes:");
        sb.append(executeShellCommand("top -n 1"));
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Writes one tab-separated row per call log entry, in the order of the first list the call log
     * emits; like getLastCallString, this blocks until that list arrives.
     */
    public static String callHistoryString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nHistory of calls:\n");
        sb.append("--------------------------------------------------------------------------------\n");
        sb.append("Number\tAccount\tType\t\tDur.(s)\tTime\t\t\t\tName\n");
        sb.append("--------------------------------------------------------------------------------\n");

        CallLogApi callLogApi = BriaGraph.INSTANCE.getCallLogApi();
        List<CallLogEntity> callHistoryList = callLogApi.getAll().blockingFirst(new ArrayList<>());

        for (CallLogEntity callLog : callHistoryList) {
            sb.append(CallLogExtensionsKt.getNumberForContacts(callLog)).append("\t")
                    .append(callLog.getAccountUsername()).append("\t")
                    .append(callStatusToString(callLog.getCallType())).append("\t")
                    .append(callDurationToString(callLog.getDurationSeconds())).append("\t")
                    .append(convertTimeInMillis(callLog.getDate())).append("\t\t")
                    .append(CallLogExtensionsKt.getContactDisplayName(callLog)).append("\n");
        }

        return sb.append("\n").toString();
    }

    /**
     * Labels are padded with trailing spaces to keep the Type column roughly aligned in the
     * tab-separated tables; any type not listed prints "Unknown".
     */
    @NonNull
    private static String callStatusToString(final CallType call) {
        switch (call) {
            case INCOMING:
                return "Incoming  ";
            case OUTGOING:
                return "Outgoing  ";
            case MISSED:
                return "Missed    ";
            case BLOCKED:
                return "Blocked    ";
            case VOICE_MAIL:
                return "VoiceMail ";
            case CONFERENCE:
                return "Conference";
            default:
                return "Unknown   ";
        }
    }

    /**
     * Negative durations print "n/a", so an entry without a valid duration can be told apart from
     * a zero-second call.
     */
    private static String callDurationToString(int duration) {
        return duration < 0 ? "n/a" : String.valueOf(duration);
    }

    /**
     * Lists only file names. A null array and an empty array from RecordingUtils both give the
     * placeholder line.
     */
    public static String listOfRecordedCallsString(@NonNull Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nList of recorded calls:\n");

        File[] recordFiles = RecordingUtils.getRecordingFiles(context);

        if (recordFiles != null && recordFiles.length > 0) {
            for (File recordFile : recordFiles) {
                sb.append(recordFile.getName());
                sb.append("\n");
            }
        } else {
            sb.append("  no recorded calls");
            sb.append("\n");
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * Takes the OS release from the device helper's firmware version, while the API level is read
     * from Build directly.
     */
    public static String getPlatformInfoString(@NonNull Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nPlatform Info:\n");

        String release = Utils.getDevice(context).getFirmwareVersion();
        int api = Build.VERSION.SDK_INT;
        sb.append(String.format(Locale.getDefault(), "Android OS version %s (API Level %d)", release, api)).append("\n");
        sb.append("Device id: ").append(Utils.System.getHashedDeviceId(context)).append("\n");
        sb.append("Device model: ").append(Utils.getDevice(context).getDeviceModelVerbose()).append("\n");

        return sb.toString();
    }

    /**
     * Lists only accounts that have an error object whose code is not 200; accounts with no error
     * object are left out. Unlike getAccountString, disabled accounts are not treated separately.
     */
    public static String getAccountsFailedRegistrationsString(IAccounts accounts) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nFailed Registrations:\n");
        List<Account> accountList = accounts.getAccounts();
        sb.append("-----------------------------").append("\n");
        sb.append("Name").append("\t");
        sb.append("Type").append("\t");
        sb.append("Code").append("\n");
        sb.append("-----------------------------").append("\n");

        for (Account account : accountList) {
            if ((account.getError() != null) && (account.getError().getCode() != 200)) {
                sb.append(account.getNickname()).append("\t");
                sb.append(account.getType().name()).append("\t");
                sb.append(account.getError().getCode()).append("\n");
            }
        }
        sb.append("-----------------------------").append("\n");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Streams a UTF-8 text file back through ctrl.sendResponse in chunks that stay below
     * MAX_MESSAGE_SIZE, rejoining lines with the platform line separator. Any failure, including
     * one thrown by sendResponse, is logged and rethrown as RemoteDebugException; chunks sent
     * before the failure stay sent.
     */
    public static void readFile(IRemoteDebugCtrlActions ctrl, String filePath) throws RemoteDebugException {
        BufferedReader reader = null;
        try {
            InputStream inputStream = Factories.getIOFactory().newFileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder(MAX_MESSAGE_SIZE);
            String newLineSeparator = System.getProperty("line.separator");
            int actualMessageLen = 0;

            String line;
            while ((line = reader.readLine()) != null) {
                // Splits whenever the line plus what is already buffered plus a separator would
                // reach the limit. With an empty buffer, a one-character separator and a
                // 20,000-character line, this sends 7,999 characters twice, then buffers the last
                // 4,002 characters plus the separator, counted as 4,003.
                while (line.length() + actualMessageLen + newLineSeparator.length() >= MAX_MESSAGE_SIZE) {
                    // partialLen is the room left before the limit once a separator is reserved.
                    // For example, with 5,000 characters buffered and a one-character separator,
                    // 2,999 characters of the line go into this chunk.
                    int partialLen = MAX_MESSAGE_SIZE - actualMessageLen - newLineSeparator.length();
                    sb.append(line.substring(0, partialLen));
                    ctrl.sendResponse(sb.toString());
                    sb = new StringBuilder(MAX_MESSAGE_SIZE);
                    line = line.substring(partialLen, line.length());
                    // The rest of the line starts a fresh chunk, so the counter resets together
                    // with the builder.
                    actualMessageLen = 0;
                }
                actualMessageLen += line.length() + newLineSeparator.length();
                sb.append(line);
                sb.append(newLineSeparator);
            }

            // Sends whatever is left after the last full chunk; an empty file sends nothing.
            if (sb.length() > 0) {
                ctrl.sendResponse(sb.toString());
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
            throw new RemoteDebugException(e);
        } finally {
            // reader is still null if opening the file failed, so only a reader that was actually
            // created is closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, "", e);
                }
            }
        }
    }


    /**
     * Compares the installed versionName with a version scraped from the Play Store details page
     * for this package, using a blocking network request. Any fetch failure leaves the page empty,
     * and the report then says market version information is not available.
     */
    public static String checkBriaUpdate(Context ctx) {
        String thisPackage = ctx.getPackageName();
        String versionActual;
        StringBuilder sb = new StringBuilder();
        try {
            versionActual = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
            Log.d(TAG, "VersionActual: " + versionActual);
            sb.append("You have ").append(thisPackage).append(" with ").append(versionActual).append(" version.\n");
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Existing version information is not available.\n");
            // Without the installed version there is nothing to compare, so the method returns
            // before making any network request.
            return "Existing version information is not available.\n";
        }

        String checkMarketUrl = "https://play.google.com/store/apps/details?id=" + thisPackage;
        String html = getHtml(checkMarketUrl);
        Log.d(TAG, "URL: " + checkMarketUrl);
        String versionavailable = "";
        // Matches text such as softwareVersion">1.2.3</dd; the value is cut between the first '>'
        // and the first '<' in the match, which gives "1.2.3" in that example.
        Pattern p = Pattern.compile("softwareVersion\">[^<]*</dd");
        Matcher m = p.matcher(html);
        if (m.find()) {
            versionavailable = m.group(0).substring(m.group(0).indexOf(">") + 1, m.group(0).indexOf("<"));
            Log.d(TAG, "VersionAvailable: " + versionavailable);
            // Plain string inequality is used, so any differing version text, older or newer, is
            // reported as available.
            if (!versionavailable.equals(versionActual)) {
                sb.append(versionavailable).append(" version is availble.\n");
            } else {
                sb.append("Bria is up to date.\n");

            }
        } else {
            Log.d(TAG, "Market version information is not available.\n");

            sb.append("Market version information is not available.\n");

        }
        return sb.toString();
    }

    /**
     * Returns the response body with its line breaks removed, because lines are concatenated
     * directly. On any exception it logs and returns what was read so far, which is empty if the
     * connection failed.
     */
    private static String getHtml(String url) {
        String result = "";
        // HTTP Get
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String t = "";

            while ((t = br.readLine()) != null) {
                result += t;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch HTML", e);
        }
        return result;
    }

    /**
     * Maps TelephonyManager network type constants to a label with a rough speed range; it serves
     * both ConnectivityManager subtypes and TelephonyManager.getNetworkType values. An explicit
     * NETWORK_TYPE_UNKNOWN gives "Unknown", while any constant not listed keeps the default
     * "UNKNOWN", so the two cases can be told apart.
     */
    private static String getNetworkSubTypeReadable(int networkType) {
        String networkSubtypeAsStr = "UNKNOWN";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkSubtypeAsStr = "Unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkSubtypeAsStr = "GPRS (~ 100 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkSubtypeAsStr = "EDGE (~ 50-100 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkSubtypeAsStr = "UMTS (~ 400-7000 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkSubtypeAsStr = "HSDPA (~ 2-14 Mbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkSubtypeAsStr = "HSPA (~ 700-1700 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkSubtypeAsStr = "HSPA+ (~ 10-20 Mbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkSubtypeAsStr = "HSUPA (~ 1-23 Mbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkSubtypeAsStr = "CDMA (~ 14-64 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkSubtypeAsStr = "EVDO rev. A (600-1400 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkSubtypeAsStr = "EVDO rev. 0 (~ 400-1000 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkSubtypeAsStr = "EVDO rev. B (~ 5 Mbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkSubtypeAsStr = "iDen (~25 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkSubtypeAsStr = "LTE (~ 10+ Mbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkSubtypeAsStr = "eHRPD (~ 1-2 Mbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkSubtypeAsStr = "1xRTT (~ 50-100 kbps)";
                break;
        }

        return networkSubtypeAsStr;
    }

}
