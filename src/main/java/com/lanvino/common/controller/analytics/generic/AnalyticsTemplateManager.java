/*
 * Builds an analytics report as an XML string from a raw-resource template, filled with data from
 * settings, accounts, the analytics database and device services. A SAX handler first turns the
 * template into an AnalyticsTreeNode tree. populateAccounts and populateCalls then copy or remove
 * the marker nodes so there is one per account or call record. gatherReportData walks the tree and
 * resolves every "#n:key" template value, and writeElement streams the tree back out through a SAX
 * TransformerHandler. The account lists, call list and current account or record fields are shared
 * state: the populate steps fill them, and getCustomValue takes entries from their heads in walk
 * order.
 */
package com.lanvino.common.controller.analytics.generic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsAttributeData;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsTreeNode;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsXmlHandler;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Single instance that keeps the working state of one report at a time; parseTemplate is
 * synchronized so two reports cannot consume the same lists at once.
 */
public class AnalyticsTemplateManager {
    private static final String LOG_TAG = "AnalyticsManager";

    /**
     * The number after '#' in a template value picks the source: "#1" reads device or build
     * utilities, "#2" reads app settings, "#3" reads the current account, "#4" runs a database
     * query, "#5" reads the current record, and "#6" resolves a custom key.
     */
    private static final int GET_METHOD_FROM_UTILS = 1;
    private static final int GET_METHOD_APP_SETTINGS = 2;
    private static final int GET_METHOD_ACC_SETTINGS = 3;
    private static final int GET_METHOD_DB_VALUE = 4;
    private static final int GET_METHOD_HM_VALUE = 5;
    private static final int GET_METHOD_CUSTOM = 6;

    /**
     * Created on the first getInstance call. Arguments passed to later calls are ignored.
     */
    private static AnalyticsTemplateManager mInstance;
    /**
     * get() returns null once the Context has been collected, and that null is what "#1" lookups
     * receive.
     */
    private WeakReference<Context> mContextRef;
    private final ISettingsReader<ESetting> mSettingsCtrl;
    private final IAccounts mAccSettingsCtrl;
    private final AnalyticsDatabaseHelper mDbHelper;
    /**
     * Set by the SIP and XMPP account markers in getCustomValue, and read by every "#3:" value
     * resolved after the marker during the tree walk. It is null when the list ran out.
     */
    private Account mCurrAccount;
    /**
     * Set by the account-activity and call-activity markers, and read by "#5:" values that follow
     * in walk order.
     */
    private AnalyticsDO mCurrDO;
    /**
     * When true, parseTemplate runs a second transform pass that re-indents the output.
     */
    private boolean mPrettyXmlPrint = true;

    /**
     * These three lists are filled in populateAccounts and then consumed from the front, one entry
     * per marker node visited. By the end of a report they are empty or shortened.
     */
    private List<Account> mSipAccountsList;
    private List<Account> mXmppAccountsList;
    private List<Account> mSmsApiAccountsList;
    /**
     * Nicknames of accounts that get an activity block, after checkAccountsNicks has reconciled
     * them with the app's account lists.
     */
    private List<String> mAllAccountsNicksList;
    /**
     * Basic call records. populateCalls uses them by position to trim optional elements, and
     * getCustomValue later removes them from the head one by one.
     */
    private ArrayList<AnalyticsDO> mCallsBasicDOList;

    private AnalyticsTemplateManager(@NonNull Context context, ISettingsReader<ESetting> settingsCtrl, IAccounts accSettingsCtrl, AnalyticsDatabaseHelper dbHelper) {
        mContextRef = new WeakReference<Context>(context);
        mSettingsCtrl = settingsCtrl;
        mAccSettingsCtrl = accSettingsCtrl;
        mDbHelper = dbHelper;
    }

    /**
     * Not synchronized, so two first calls on different threads could each construct an instance.
     */
    public static AnalyticsTemplateManager getInstance(@NonNull Context context, ISettingsReader<ESetting> settingsCtrl, IAccounts accSettingsCtrl, AnalyticsDatabaseHelper dbHelper) {
        if (mInstance == null) {
            mInstance = new AnalyticsTemplateManager(context, settingsCtrl, accSettingsCtrl, dbHelper);
        }
        return mInstance;
    }

    /**
     * Creates string with parsed analytics report template from file and real data filled from settings
     * and database
     * @param context - just for template file access
     * @param maxCallsNo - how many calls will be reported
     * @param tenantId
     * @return parsed files filled by real data
     */
    public synchronized String parseTemplate(Context context, Integer maxCallsNo, String tenantId) {
        // Stays null if any parse, I/O or transform exception is caught below. Callers get null
        // instead of a partial report.
        String result = null;
        AnalyticsTreeNode rootNode = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            XMLReader reader = factory.newSAXParser().getXMLReader();
            AnalyticsXmlHandler xmlHandler = new AnalyticsXmlHandler();
            reader.setContentHandler(xmlHandler);

            // The template comes from the app's raw resources, so its markers must match the
            // literal strings looked up by the populate methods and getCustomValue.
            InputStream rawInput = AndroidUtils.openRawResource(context, R.raw.analytics_report_template);
            InputSource templateInputSource = new InputSource(rawInput);

            // The SAX parse fills the handler, and getReportTree returns the root of the template
            // tree it built.
            reader.parse(templateInputSource);
            rootNode = xmlHandler.getReportTree();

            // Order matters here. Marker nodes must be duplicated before gatherReportData walks
            // the tree, so that each copy takes the next list entry. If the walk ran first, only
            // the original marker would consume an entry and the copies would stay unresolved.
            populateAccounts(rootNode, tenantId);
            populateCalls(rootNode, maxCallsNo, tenantId);
            gatherReportData(rootNode, tenantId);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // This RuntimeException is not among the caught types, so it propagates to the caller
            // rather than producing a null result.
            if (!transformerFactory.getFeature(SAXTransformerFactory.FEATURE)) {
                throw new RuntimeException("Did not find a SAX-compatible TransformerFactory.");
            }
            SAXTransformerFactory tf = (SAXTransformerFactory) transformerFactory;

            TransformerHandler handler = tf.newTransformerHandler();
            StringWriter stringWriter = new StringWriter();
            handler.setResult(new StreamResult(stringWriter));

            // writeElement emits the whole tree as SAX events between the document start and end.
            // The identity TransformerHandler serializes those events into stringWriter.
            handler.startDocument();
            writeElement(handler, rootNode);
            handler.endDocument();
            stringWriter.flush();
            stringWriter.close();
            // Pretty printing parses the compact string again and re-serializes it with
            // indentation. The output is the same XML with two-space nesting.
            if (mPrettyXmlPrint) {
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

                Source source = new StreamSource(new StringReader(stringWriter.toString()));
                StringWriter prettyStringWriter = new StringWriter();
                StreamResult outPut = new StreamResult(prettyStringWriter);
                transformer.transform(source, outPut);

                // getWriter returns prettyStringWriter, so this is the indented text.
                result = outPut.getWriter().toString();
            } else {
                result = stringWriter.toString();
            }
        } catch (ParserConfigurationException ex) {
            Log.e(LOG_TAG, "parseAnalyticsTemplate - ParserConfigurationException", ex);
        } catch (SAXException ex) {
            Log.e(LOG_TAG, "parseAnalyticsTemplate - SAXException", ex);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "parseAnalyticsTemplate - IOException", ex);
        } catch (TransformerConfigurationException ex) {
            Log.e(LOG_TAG, "parseAnalyticsTemplate - TransformerConfigurationException", ex);
        } catch (TransformerException ex) {
            Log.e(LOG_TAG, "parseAnalyticsTemplate - TransformerException", ex);
        }
        return result;
    }

    /**
     * Populates number of ACCOUNTS.template_date nodes according to real accounts number
     * and number of ACCOUNTS.INFO.wholeblock_data nodes according to real accounts number from DB
     * (from getting all accounts used by tenant - number of registered accounts)
     * @param node
     * @param tenantId
     */
    private void populateAccounts(AnalyticsTreeNode node, String tenantId) {
        // SMSAPI accounts have no settings block of their own in the template. They are fetched
        // only so checkAccountsNicks can compare counts.
        mSipAccountsList = mAccSettingsCtrl.getAccounts(AccountsFilter.SIP);
        mXmppAccountsList = mAccSettingsCtrl.getAccounts(AccountsFilter.XMPP);
        mSmsApiAccountsList = mAccSettingsCtrl.getAccounts(AccountsFilter.SMSAPI);
        mAllAccountsNicksList = mDbHelper.getAllAccountNicknamesForUser(tenantId);
        // Reconciles the nickname list before it decides how many activity blocks are created
        // below.
        checkAccountsNicks();

        AnalyticsTreeNode accountSipNode = node.findNodeByTemplateValue("#6:SipAccountInfo_SettingsData");
        AnalyticsTreeNode accountXmppNode = node.findNodeByTemplateValue("#6:XmppAccountInfo_SettingsData");
        AnalyticsTreeNode accountWholeblockNode = node.findNodeByTemplateValue("#6:AccountInfo_ActivityData");

        // A marker node with no matching accounts is removed. Otherwise it is duplicated size-1
        // times, so the total equals the list size; for example, 3 SIP accounts give the original
        // plus 2 copies.
        if (accountSipNode != null) {
            if (mSipAccountsList.isEmpty()) {
                accountSipNode.removeFromParent();
            } else {
                for (int i = 0; i < mSipAccountsList.size() - 1; i++) {
                    accountSipNode.duplicateInParent();
                }
            }
        } else {
            Log.w(LOG_TAG, "populateAccounts - no template for SIP account in analytics template");
        }

        if (accountXmppNode != null) {
            if (mXmppAccountsList.isEmpty()) {
                accountXmppNode.removeFromParent();
            } else {
                for (int i = 0; i < mXmppAccountsList.size() - 1; i++) {
                    accountXmppNode.duplicateInParent();
                }
            }
        } else {
            Log.w(LOG_TAG, "populateAccounts - no template for XMPP account in analytics template");
        }

        // Same rule as the SIP and XMPP blocks, applied to the reconciled nickname list, so each
        // remaining nickname gets exactly one activity block.
        if (accountWholeblockNode != null) {
            if (mAllAccountsNicksList.isEmpty()) {
                accountWholeblockNode.removeFromParent();
            } else {
                for (int i = 0; i < mAllAccountsNicksList.size() - 1; i++) {
                    accountWholeblockNode.duplicateInParent();
                }
            }
        } else {
            Log.w(LOG_TAG, "populateAccounts - no template for account activity data");
        }
    }

    /**
     * Makes the nickname list agree with the app's accounts when the counts differ. If the
     * database has more, nicknames whose account is missing or disabled are dropped; for example,
     * 4 in the DB and 3 in the app leaves those that resolve to enabled accounts. If the database
     * has fewer, the list is rebuilt from the SIP, XMPP and SMSAPI lists in that order. Equal
     * counts leave the list unchanged even if the names differ.
     */
    private void checkAccountsNicks() {
        int numberDbAccounts = mAllAccountsNicksList.size();
        int numberEnabledAccounts = mSipAccountsList.size() + mXmppAccountsList.size() + mSmsApiAccountsList.size();
        if (numberDbAccounts != numberEnabledAccounts) {
            Log.d(LOG_TAG, "checkAccountsNicks - number of enabled accounts does not match accounts from DB (some are disabled?)");
            Log.d(LOG_TAG, "No of accounts in DB: " + numberDbAccounts + "; No of enabled accounts in app: " + numberEnabledAccounts);
            if (numberDbAccounts > numberEnabledAccounts) {
                // Iterating from the end means that removing index i does not shift the entries
                // still to be checked.
                for (int i = mAllAccountsNicksList.size() - 1; i >= 0; i--) {
                    String nick = mAllAccountsNicksList.get(i);
                    Account acc = mAccSettingsCtrl.getAccountByNickname(nick);
                    if (acc == null || !acc.isEnabled()) {
                        mAllAccountsNicksList.remove(i);
                    }
                }
            } else {
                mAllAccountsNicksList.clear();
                for (Account account:mSipAccountsList) {
                    mAllAccountsNicksList.add(account.getNickname());
                }
                for (Account account:mXmppAccountsList) {
                    mAllAccountsNicksList.add(account.getNickname());
                }
                for (Account account:mSmsApiAccountsList) {
                    mAllAccountsNicksList.add(account.getNickname());
                }
            }
        }
    }

    /**
     * Populates number of CALL.template_date nodes according to real calls number
     * and number of CALL.INFO.wholeblock_data nodes according to real calls number from DB
     * @param node
     * @param tenantId
     */
    private void populateCalls(AnalyticsTreeNode node, Integer maxCallsNo, String tenantId) {
        // maxCallsNo is passed straight to the database helper as the limit on returned records.
        mCallsBasicDOList = mDbHelper.getCallsBasicForUser(tenantId, maxCallsNo);
        AnalyticsTreeNode callWholeblockNode = node.findNodeByTemplateValue("#6:CallInfo_ActivityData");

        if (callWholeblockNode != null) {
            AnalyticsTreeNode vqmNode = callWholeblockNode.getChildByName("vqm_report");
            if (vqmNode != null) {
                // Flags vqm_report so writeElement wraps its text in a CDATA section instead of
                // escaping it.
                vqmNode.setIsCDATA(true);
            }
            if (mCallsBasicDOList.isEmpty()) {
                callWholeblockNode.removeFromParent();
            } else {
                // adds new DB templates for call + 1
                for (int i = 0; i < mCallsBasicDOList.size() - 1; i++) {
                    callWholeblockNode.duplicateInParent();
                }

                // removes XML elements in templates for videoOutCodec, videoInCodec, vqm_report, bluetoothDevice if value is not in DB
                List<AnalyticsTreeNode> callNodeParentChildrenList = callWholeblockNode.getParent().getChildren();
                for (int i = 0; i < callNodeParentChildrenList.size(); i++) {
                    AnalyticsTreeNode callNodeIterated = callNodeParentChildrenList.get(i);
                    AnalyticsDO callDO = mCallsBasicDOList.get(i);
                    // Parallel arrays. An empty value for removeTemplateValues[j] in the record
                    // removes the child named removeElementNames[j]; for example, an empty
                    // "videoInCodec" removes "videoIn".
                    String[] removeTemplateValues = {"videoOutCodec",
                            "videoInCodec",
                            "vqmReport"};
                    String[] removeElementNames = {"videoOut",
                            "videoIn",
                            "vqm_report"};
                    for (int j = 0; j < removeTemplateValues.length; j++) {
                        if (TextUtils.isEmpty(callDO.getValue(removeTemplateValues[j]))) {
                            AnalyticsTreeNode removableNode = callNodeIterated.getChildByName(removeElementNames[j]);
                            if (removableNode != null) {
                                removableNode.removeFromParent();
                            } else {
                                Log.w(LOG_TAG, "populateCalls - no " + removeElementNames[j] + " element for calls activity data in template");
                            }
                        }
                    }
                    // Bluetooth data is located by its "#5:bluetoothDevice" template value instead
                    // of an element name, so whichever node carries that value is removed.
                    if (TextUtils.isEmpty(callDO.getValue("bluetoothDevice"))) {
                        AnalyticsTreeNode removableNode = callNodeIterated.findNodeByTemplateValue("#5:bluetoothDevice");
                        if (removableNode != null) {
                            removableNode.removeFromParent();
                        } else {
                            Log.w(LOG_TAG, "populateCalls - no bluetoothDevice data for calls activity data in template");
                        }
                    }
                }
            }
        } else {
            Log.w(LOG_TAG, "populateAccounts - no template for call activity data");
        }
    }

    /**
     * Walks through report tree, and for all its nodes fills real elements real data (real number or string)
     * either attributes or content
     * @param node - report template tree node
     * @param tenantId - current tenant
     */
    private void gatherReportData(AnalyticsTreeNode node, String tenantId) {
        // Pre-order walk: attributes first, then the node's own text, then children. Because of
        // this order, a marker held in a node's attribute or text sets the current account or
        // record before any of its children are resolved.
        for (AnalyticsAttributeData attr : node.getAtributesList()) {
            String realValue = getData(attr.getTemplateValue(), tenantId);
            attr.setRealValue(realValue);
        }
        // Nodes without template text keep empty real data, and writeElement writes no character
        // content for them.
        if (!TextUtils.isEmpty(node.getTemplateData())) {
            node.setRealData(getData(node.getTemplateData(), tenantId));
        }

        for (AnalyticsTreeNode childNode : node.getChildren()) {
            gatherReportData(childNode, tenantId);
        }
    }

    /**
     * Gets real value for template string based on its format - get method number, operator/setting string
     * @param templateValue - '#x:y' or 'y' where x is method number and y should be value, db operator
     *                      or setting string; 'y' alone is returned unchanged
     * @param tenantId - current tenant
     * @return real value for content or attribute of element
     */
    private String getData(String templateValue, String tenantId) {
        // Returns "" for an empty template value, and returns a value without '#' unchanged. A '#'
        // value with an unknown method number, or a "#1" key matching none of the utilities, is
        // also returned as is.
        String result = "";
        int getMethod;
        if (!TextUtils.isEmpty(templateValue)) {
            result = templateValue;
            if (templateValue.startsWith("#")) {
                if (!templateValue.contains(":")) {
                    Log.e(LOG_TAG, "getData: value " + templateValue + " is not formatted good");
                    result = templateValue + " (value_not_good_formatted:no ':' in " + templateValue + ")";

                } else {
                    // Example: "#3:EncryptAudio" becomes "3:EncryptAudio", which splits to ["3",
                    // "EncryptAudio"], so method 3 receives "EncryptAudio". Any text after a
                    // second ':' is not passed on.
                    String[] valueSplit = templateValue.substring(1).split(":");
                    try {
                        getMethod = Integer.parseInt(valueSplit[0]);
                    } catch (NumberFormatException ex) {
                        Log.e(LOG_TAG, "getData: error parsing integer: /'" + valueSplit[0] + "/' from " + templateValue);
                        result = templateValue + " (value_not_good_formatted:error parsing integer " + valueSplit[0] +")";
                        return result;
                    }

                    if (GET_METHOD_FROM_UTILS == getMethod) {
                        // Keys are matched with contains, so any key that includes one of these
                        // names selects it.
                        if (valueSplit[1].contains("getHashedDeviceId")){
                            result = Utils.System.getHashedDeviceId(mContextRef.get());
                        } else if (valueSplit[1].contains("getFullVersion")) {
                            result = Utils.Build.getFullVersion(mContextRef.get());
                        } else if (valueSplit[1].contains("getApiLevel")) {
                            result = String.valueOf(Build.VERSION.SDK_INT);
                        } else if (valueSplit[1].contains("getDeviceManufacturerAndModel")) {
                            result = Utils.System.getDeviceManufacturerAndModel();
                        }
                    } else if (GET_METHOD_APP_SETTINGS == getMethod) {
                        result = getSettingValue(templateValue, valueSplit[1]);
                    } else if (GET_METHOD_ACC_SETTINGS == getMethod) {
                        result = getAccSettingValue(templateValue, valueSplit[1]);
                    } else if (GET_METHOD_DB_VALUE == getMethod) {
                        result = getDatabaseValue(templateValue, valueSplit[1]);
                    } else if (GET_METHOD_HM_VALUE == getMethod) {
                        result = getDBObjectValue(templateValue, valueSplit[1]);
                    } else if (GET_METHOD_CUSTOM == getMethod) {
                        result = getCustomValue(tenantId, templateValue, valueSplit[1]);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gets value from SettingsController
     * @param templateValue - string from XML file
     * @param settingName - string from XML file to be used reflectively to get setting
     * @return real value for setting
     */
    private String getSettingValue(String templateValue, String settingName) {
        String result = null;
        // The key must be the exact constant name of an ESetting.
        ESetting setting = ESetting.valueOf(settingName);
        if (setting == null) {
            Log.e(LOG_TAG, "getSettingsValue: Unexpected case, no setting for " + settingName);
            result = templateValue + "(error: no setting '" + settingName + "')";
        } else if(setting.getType() == null) {
            Log.e(LOG_TAG, "getSettingsValue: Unexpected case, no type for setting " + settingName);
            result = templateValue + "(error: no type defined for setting '" + settingName + "')";
        } else {
            Object value = mSettingsCtrl.getSettingValue(setting);
            // Whatever object the settings reader returns is rendered through its toString.
            result = value.toString();
        }
        return result;
    }

    /**
     * Gets value from Account
     * @param templateValue - string from XML file
     * @param accSettingName - string from XML file to be used reflectively to get account setting
     * @return real value for account setting
     */
    @SuppressLint("DefaultLocale")
    private String getAccSettingValue(String templateValue, String accSettingName) {
        String result = null;
        // Every "#3:" value depends on an account selected earlier in the walk by a SIP or XMPP
        // marker.
        if (mCurrAccount == null) {
            Log.e(LOG_TAG, "getAccSettingValue: Unexpected case, no account to get " + accSettingName);
            result = templateValue + "(error: no account to get '" + accSettingName + "')";
            return result;
        } else if (TextUtils.equals(accSettingName, "EncryptAudio")) {
            EEncryptAudio encryptAudio = (EEncryptAudio)mCurrAccount.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);
            // Maps the enum to report labels: Optionally becomes "Option", and any value other
            // than Optionally, Always or BestEffort becomes "None".
            result = encryptAudio == EEncryptAudio.Optionally ? "Option" :
                    encryptAudio == EEncryptAudio.Always ? "Always" :
                            encryptAudio == EEncryptAudio.BestEffort ? "BestEffort" :
                                    "None";
            return result;
        } else if (TextUtils.equals(accSettingName, "SipTransport")) {
            ESipTransportType transport = (ESipTransportType)mCurrAccount.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
            // For AUTO, the transport actually negotiated on the SIP channel is reported: TLS,
            // TCP, or "UDP" for anything else. If that data is missing or not a transport value,
            // the code falls through to the generic lookup below, which reports the configured
            // SipTransport value.
            if (transport == ESipTransportType.AUTO) {
                Map<ERegistrationChannelData, Object> channelData = mCurrAccount.getChannelData(ERegistrationChannel.Sip);
                if (channelData != null) {
                    Object value = channelData.get(ERegistrationChannelData.ActualSipTransportType);
                    if (value instanceof ESipTransportType) {
                        ESipTransportType valueTransport = (ESipTransportType)value;
                        result = valueTransport == ESipTransportType.TLS ? "TLS" :
                                valueTransport == ESipTransportType.TCP ? "TCP" :
                                        "UDP";
                        // return here and not by break (this is in if, not in switch!)
                        return result;
                    }
                }
            }
        } else if (TextUtils.equals(accSettingName, "IsKeepAliveWifi")) {
            // Reported as "true" when the keep-alive interval is above zero, "false" otherwise.
            result = String.valueOf(mCurrAccount.getInt(EAccountSetting.KeepAliveWifi) > 0);
            // return here and not by break (this is in if, not in switch!)
            return result;
        } else if (TextUtils.equals(accSettingName, "IsKeepAlive3G")) {
            result = String.valueOf(mCurrAccount.getInt(EAccountSetting.KeepAlive3G) > 0);
            // return here and not by break (this is in if, not in switch!)
            return result;
        }

        // Generic path: the name must be an EAccountSetting constant. An unknown name is caught
        // and turned into error text instead of failing the report.
        EAccountSetting accSetting = null;
        try {
            accSetting = EAccountSetting.valueOf(accSettingName);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "getAccSettingValue: Unexpected case, no account setting for " + accSettingName);
            result = templateValue + "(error: no account setting '" + accSettingName + "')";
            return result;
        }

        if(accSetting.getType() == null) {
            Log.e(LOG_TAG, "getAccSettingValue: Unexpected case, no type for account setting " + accSettingName);
            result = templateValue + "(error: no type defined for account setting '" + accSettingName + "')";
        } else {
            // Whatever object the account returns for the setting is rendered through its
            // toString.
            Object value = mCurrAccount.getSettingValue(accSetting);
            result = value.toString();
        }

        return result;
    }

    /**
     * Gets value from DB (by using AnalyticsDatabaseManager)
     * @param templateValue - string from XML file
     * @param dbExpression - string from XML file to be used in whereclause formatted by group by expression
     * @return real value for whereclause
     */
    private String getDatabaseValue(String templateValue, String dbExpression) {
        // Turns "table.column where conditions" into a parameterized query. Example:
        // "calls.duration where accountId=5 and type=1" gives table "calls", column "duration",
        // clause "accountId=? and type=?" and arguments ["5", "1"].
        String result = null;
        if (!dbExpression.contains(" where ")) {
            Log.e(LOG_TAG, "getDatabaseValue: Unexpected case, expression has no where part: " + templateValue);
            result = templateValue + " (error, no where part)";
        } else {
            String[] whereParts = dbExpression.split(" where ");
            String dbPath = whereParts[0];
            String whereClause = whereParts[1];
            if (!dbPath.contains(".")) {
                Log.e(LOG_TAG, "getDatabaseValue: Unexpected case, path not well formated " + templateValue);
                result = templateValue + " (error, path not well formated)";
            } else {
                String[] tmpSplit = dbPath.split("\\.");
                String table = tmpSplit[0];
                String column = tmpSplit[1];
                // Conditions are separated by and/or, matched case-insensitively. Each piece must
                // then split on a comparison operator into a name and a value, or the whole lookup
                // returns error text.
                String[] whereParams = whereClause.split("(?i)and|or");
                String[] whereArguments = new String[whereParams.length];
                int i = 0;
                int searchFrom = 0;
                for (String whereParam : whereParams) {
                    tmpSplit = whereParam.trim().split("=|<>|<|>|!=");
                    if (tmpSplit.length < 2) {
                        Log.e(LOG_TAG, "getDatabaseValue: Unexpected case, where part not well formated " + templateValue);
                        result = templateValue + " (error, where part not well formated)";
                        return result;
                    } else {
                        whereArguments[i++] = tmpSplit[1];
                        // searchFrom starts past the previous replacement, so text already handled
                        // earlier in the clause is not matched again. In the example, the second
                        // condition is found at index 16 of "accountId=? and type=1", after the
                        // first value was replaced at index 10.
                        int paramStart = whereClause.indexOf(whereParam.trim(), searchFrom);
                        // The value is searched for after the name so that the same characters
                        // inside the name are skipped. For "id1=1" the search starts at index 3
                        // and replaces the '1' at index 4, not the one at index 2.
                        int valueStart = whereClause.indexOf(tmpSplit[1], paramStart + tmpSplit[0].length());
                        whereClause = whereClause.substring(0, valueStart) + "?"
                                + whereClause.substring(valueStart + tmpSplit[1].length());
                        searchFrom = valueStart + 1;
                    }
                }
                // Literal values from the template reach the helper only as separate arguments,
                // and the clause itself carries '?' placeholders.
                result = mDbHelper.getValueFromDB(table, column, whereClause, whereArguments);
            }
        }
        return result;
    }

    /**
     * Gets value from HM using template value as DO attribute key, only last fetched DO is set
     * @param templateValue - string from XML file
     * @param valueName - key of the value in the current DO attributes
     * @return real value for HM attribute
     */
    private String getDBObjectValue(String templateValue, String valueName) {
        String result = null;
        // Without a current record, every "#5:" value becomes error text. A key missing from an
        // existing record becomes an empty string instead.
        if (mCurrDO == null) {
            result = templateValue + "(error: no DB object to get '" + valueName + "')";
        } else {
            String value = mCurrDO.getValue(valueName);
            if (value == null) {
                result = "";
            } else {
                result = value;
            }
        }
        return result;
    }

    /**
     * Gets custom value from the local account and call lists, settings, database or app services
     * @param tenantId - current tenant
     * @param templateValue - string from XML file
     * @param customString - string from XML file to be used as key for value
     * @return custom value for key
     */
    private String getCustomValue(String tenantId, String templateValue, String customString) {
        String result = null;
        if (TextUtils.equals(customString, "endTime")) {
            // End time is the current moment in seconds since the epoch, formatted by
            // GenericAnalyticsController.
            result = GenericAnalyticsController.getSecondsFromEpochAsString(new Date());
        } else if (TextUtils.equals(customString, "deviceLanguage")) {
            result = "" + Locale.getDefault().getLanguage();
        } else if (TextUtils.equals(customString, "timezone")) {
            Date now = new Date();
            DateFormat formatter = new SimpleDateFormat("Z", Locale.getDefault());
            // The "Z" pattern yields an offset such as "+0530". Only its first three characters
            // are kept, so this becomes "UTC+05:00" and any minutes are reported as ":00".
            result = "UTC" + formatter.format(now).substring(0, 3) + ":00";
        } else if (TextUtils.equals(customString, "directoryConfiguration")) {
            // Reported as true only when both the LDAP setting and the LDAP feature flag are on.
            boolean ldapOn = mSettingsCtrl.getBool(ESetting.LdapEnabled) && mSettingsCtrl.getBool(ESetting.FeatureLdap);
            result = "" + ldapOn;
        } else if (TextUtils.equals(customString, "clientPublicIpAddress")) {
            result = getLocalIpAddress();
        } else if (TextUtils.equals(customString, "SipAccountInfo_SettingsData")) {
            // Each SIP settings marker takes the next SIP account and makes it current for the
            // "#3:" values that follow. When the list is exhausted, the current account is cleared
            // so those values turn into error text rather than repeating the previous account.
            if (mSipAccountsList.size() > 0) {
                mCurrAccount = mSipAccountsList.get(0);
                mSipAccountsList.remove(0);
                result = mCurrAccount.getNickname();
            } else {
                mCurrAccount = null;
                result = templateValue + " (error: no account)";
                Log.e(LOG_TAG, "getCustomValue: Unexpected case, no sip account for " + templateValue);
            }
        } else if (TextUtils.equals(customString, "XmppAccountInfo_SettingsData")) {
            if (mXmppAccountsList.size() > 0) {
                mCurrAccount = mXmppAccountsList.get(0);
                mXmppAccountsList.remove(0);
                result = mCurrAccount.getNickname();
            } else {
                mCurrAccount = null;
                result = templateValue + " (error: no account)";
                Log.e(LOG_TAG, "getCustomValue: Unexpected case, no xmpp account for " + templateValue);
            }
        } else if (TextUtils.equals(customString, "AccountInfo_ActivityData")) {
            // Takes the next reconciled nickname and loads that account's activity record as the
            // current record for the "#5:" values in its block.
            if (mAllAccountsNicksList.size() > 0) {
                result = mAllAccountsNicksList.get(0);
                mAllAccountsNicksList.remove(0);
                mCurrDO = mDbHelper.getAccountDO(result, tenantId);
            } else {
                mCurrDO = null;
                result = templateValue + " (error: no account)";
                Log.e(LOG_TAG, "getCustomValue: Unexpected case, no account for " + templateValue);
            }
        } else if (TextUtils.equals(customString, "CallInfo_ActivityData")) {
            // The basic record only supplies the call id. The full call record is then loaded and
            // replaces it as current. The result is "acc_" plus that record's account id; for
            // example, account id 7 gives "acc_7".
            if (mCallsBasicDOList.size() > 0) {
                mCurrDO = mCallsBasicDOList.get(0);
                mCallsBasicDOList.remove(0);
                mCurrDO = mDbHelper.getCallDO(mCurrDO.getValue("id"));
                if (mCurrDO != null) {
                    result = "acc_" +
                            mCurrDO.getValue("accountId");
                } else {
                    Log.e(LOG_TAG, "getCustomValue: Unexpected case, no accountId for " + templateValue);
                    result = "no accountId found";
                }
            } else {
                mCurrDO = null;
                result = templateValue + " (error: no call)";
                Log.e(LOG_TAG, "getCustomValue: Unexpected case, no call for " + templateValue);
            }
        } else if (TextUtils.equals(customString, "numContacts")) {
            // With RxJava, onErrorReturnItem makes a failed count emit 0, and blockingGet blocks
            // the calling thread until the count is available.
            if (BriaGraph.INSTANCE.getContactsApi().count().onErrorReturnItem(0) != null) {
                result = String.valueOf(BriaGraph.INSTANCE.getContactsApi().count().onErrorReturnItem(0).blockingGet());
            } else {
                result = "no contact found";
            }
        } else if (TextUtils.equals(customString, "numContactsWithPresence")) {
            // Counts every buddy returned by the buddies service.
            result = String.valueOf(BriaGraph.INSTANCE.getBuddies().getAllBuddies().size());
        } else {
            Log.w(LOG_TAG, "getCustomValue: custom value '" + customString + "' not implemented");
            result = templateValue + "(not implemented)";
        }
        return result;
    }


    /**
     * Walks through report tree and writes all its content to transformers handler
     * @param handler - to write xml to xml object tree
     * @param node - current node to be written to transformers content handler
     */
    private void writeElement(TransformerHandler handler, AnalyticsTreeNode node) {
        // Attributes are written with empty namespace, local name and type, so only the qualified
        // name and the resolved value reach the output. The AttributesImpl stays null for nodes
        // without attributes.
        AttributesImpl attributes = null;
        try {
            if (!node.getAtributesList().isEmpty()) {
                attributes = new AttributesImpl();
                for (AnalyticsAttributeData attribute : node.getAtributesList()) {
                    attributes.addAttribute("",
                            "", attribute.getName(),
                            "", attribute.getRealValue());
                }
            }
            handler.startElement("", "",
                    node.getElementName(), attributes);
            if (!TextUtils.isEmpty(node.getRealData())) {
                // startCDATA and endCDATA come from the LexicalHandler side of TransformerHandler.
                // Text between them is output as a CDATA section instead of being escaped.
                if (node.isCDATA()) {
                    handler.startCDATA();
                }
                char[] chars = node.getRealData().toCharArray();
                handler.characters(chars, 0, chars.length);
                if (node.isCDATA()) {
                    handler.endCDATA();
                }
            }
            // Children are written recursively between this element's start and end events, so the
            // output keeps the tree's nesting and child order.
            for (AnalyticsTreeNode childElement : node.getChildren()) {
                writeElement(handler, childElement);
            }
            handler.endElement("", "",node.getElementName());
        } catch (SAXException e) {
            Log.e(LOG_TAG, "writeElement error: ", e);
        }
    }

    /**
     * Get IPv4 address from first non-localhost interface
     * @return  address, "no IP" or error text
     */
    private String getLocalIpAddress() {
        // Returns the first non-loopback IPv4 address, in the order the platform enumerates
        // interfaces and their addresses. Returns "no IP" when none exists and "error: " plus the
        // message when the enumeration fails.
        String result = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) { // IPv4 only
                            return inetAddress.getHostAddress().toUpperCase(Locale.CANADA);
                        }
                    }
                }
            }
            result = "no IP";
        } catch (SocketException ex) {
            Log.e(LOG_TAG, "getLocalIpAddress error - " + ex.getMessage());
            result = "error: " + ex.getMessage();
        }
        return result;
    }
}
