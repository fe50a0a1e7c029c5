/*
 * Fetches an account's balance over HTTPS and parses the XML reply into AirTimeSharingData;
 * separately, it posts credentials to a points server and reads back a whole-number balance. The
 * balance path is an RxJava Single. triggerRequest opens the connection on the io scheduler, the
 * status check and parsedInputStream read the body, and parseResultToAirtimeSharingData turns it
 * into data or an error. Points live as a string in the account's data map under
 * EAccountSetting.Points. Feature checks combine the Settings passed in with the account's own
 * flags.
 */
package com.lanvino.common.airtimesharing

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.SAXException
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

class AccountBalanceModule(val context: Context, val setting: Settings) {

    private val TAG = "AccountBalanceModule"

    /**
     * Nothing is requested until subscription. A non-200 status, a read failure, a non-HTTPS URL
     * (the cast in triggerRequest fails) or a null parse result each end the Single with onError.
     * The map steps run on the io thread too.
     */
    fun getAirTimeSharingObservable(account: Account): Single<AirTimeSharingData?> {
        return Single.fromCallable{
             triggerRequest(account)
        }.subscribeOn(Schedulers.io())
                .map{
                    // The connection is already connected, so reading responseCode here blocks
                    // until the response headers arrive.
                    if(it.responseCode != HttpsURLConnection.HTTP_OK){
                        throw Exception("Error performing HTTP post request for get account balance data" + it)
                    }
                    it.inputStream
                }.map{
                    parsedInputStream(it)
                }.map {
                    parseResultToAirtimeSharingData(it)
                            ?: throw Exception("Error parsing account balance data")
                }
    }

    /**
     * Returns null on any exception, and the caller turns that null into an error.
     * AirTimeSharingDataHandler fills the data object as parse events arrive, so data is only
     * complete once parse returns.
     */
    private fun parseResultToAirtimeSharingData(xml: String): AirTimeSharingData? {
        return try {
         val data = AirTimeSharingData()
         val parser = SAXParserFactory.newInstance().newSAXParser()
         val xmlReader: XMLReader = parser.xmlReader
         // Do not resolve external entities; parsers that lack these features keep their defaults
         try {
             xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
             xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
         } catch (e: SAXException) {
         }
         val handler: DefaultHandler = AirTimeSharingDataHandler(data)
         xmlReader.contentHandler = handler
         // A parse failure anywhere here is caught below and yields null, so the Single errors
         // with a descriptive exception for malformed XML, since RxJava 2 cannot emit null.
         parser.parse(ByteArrayInputStream(xml.toByteArray()), handler)
         data
        }catch (e: Exception){
            Log.i(TAG, "Airtimesharing data is null ")
            e.printStackTrace()
            null
        }
    }


    /**
     * Reads the whole body as one UTF-8 string. The use block closes the reader and the underlying
     * stream even if reading throws.
     */
    private fun parsedInputStream(result: InputStream) =
            result.bufferedReader().use { it.readText() }


    private fun triggerRequest(account: Account): HttpsURLConnection {
        // trigger HTTP request
        var url = URL(generateUrlForRequest(account))
        var httpsConnection = url.openConnection() as HttpsURLConnection
        httpsConnection.allowUserInteraction = false
        httpsConnection.instanceFollowRedirects = true
        httpsConnection.requestMethod = "GET"
        httpsConnection.connect()

        return httpsConnection
    }


    private fun generateUrlForRequest(account: Account): String {
        val serverUrl = account.getStr(EAccountSetting.AccountBalanceUrl)
        val userName = account.getStr(EAccountSetting.UserName)
        var urlRewritable = serverUrl.replace("\${username}", userName)
        return LocalString.getBrandedString(context, urlRewritable)
    }

    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription")
    fun updateAccountPoints(account: Account) {
        // The callback runs on the main thread after the Single succeeds. The parsed result itself
        // is ignored.
        getAirTimeSharingObservable(account).observeOn(AndroidSchedulers.mainThread()).subscribe{ _ ->
            storeAccountPoints(account, "test","1")
        }
    }

    fun storeAccountPoints(account: Account, points: String, currency: String) {
        // For example, points "120" and currency "EUR" are stored as "120 EUR".
        account.data[EAccountSetting.Points] = "$points $currency"
    }

    fun getFormattedPoints(amount: String, currency: String): String  {
        // For example, amount "5" and currency "USD" give "  -  5 USD", with the leading spaces
        // and dash included.
        return "  -  $amount $currency"
    }

    fun clearAccountPoints(account: Account) {
        // Resets to a bare "0" with no currency, unlike the value written by storeAccountPoints.
        account.data[EAccountSetting.Points] = "0"
    }

    /**
     * True only when both global settings and the per-account flag are all on.
     */
    fun isFullEnabledAirtimesharing(account: Account): Boolean {
        return setting.getBool(ESetting.FeatureAccountBalance) && account.getBool(EAccountSetting.FeatureAccountBalanceAcc) &&
                setting.getBool(ESetting.AccountBalancePresentation)
    }

    fun isPhytterFeature(): Boolean {
        return setting.getBool(ESetting.FeatureAccountPoints)
    }

    fun getPhytterObservable(account: Account): Single<String> {
        // This Single does not fail on network or parse problems, because getPhytterPoints catches
        // them and emits "".
        return Single.fromCallable {
            return@fromCallable getPhytterPoints(account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Password))
        }.subscribeOn(Schedulers.io())
    }

    fun getPhytterPoints(username: String, password: String): String {
        // The URL comes from Settings.get(context), not from the setting field of this class.
        val pointsServerUrl = Settings.get(context).getStr(ESetting.PhytterBalanceUrl)
        AccountsLog.d(TAG, "getPhytterPoints() called, Phytter server URL = $pointsServerUrl")
        var connection: CpcHttpConnection? = null
        var points = ""
        try {
            val url = URL(pointsServerUrl)
            var query: String? = null
            // Credentials go in the form-encoded POST body only when a username is present.
            // Otherwise the POST is sent with no body.
            if (!TextUtils.isEmpty(username)) {
                val params: HashMap<String, String> = HashMap(2)
                params["username"] = username
                params["password"] = password
                query = HttpBasicUtility.getQuery(params)
            }
            connection = Factories.getHttpClientFactory().newHttpConnection(url)
                ?: throw NullPointerException()
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doInput = true
            if (query != null) {
                connection.doOutput = true
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded")
                // Getting outputStream already opens the connection, so the later connect() has no
                // extra effect once a body has been written.
                HttpBasicUtility.writeToOutputStream(connection.outputStream, query)
            }
            connection.connect()

            // Handle response
            val statusCode = connection.responseCode
            if (statusCode != HttpsURLConnection.HTTP_OK) {
                AccountsLog.e(TAG, "getPhytterPoints() - Unable to connect to server, status code = $statusCode")
            } else {
                points = readPhytterPoints(connection.inputStream)
            }
        } catch (e: Exception) {
            AccountsLog.e(TAG, "getPhytterPoints() - Error performing HTTP POST request", e)
        } finally {
            // Runs on every path. The null check covers failures that happen before a connection
            // exists.
            connection?.disconnect()
        }
        return points
    }

    /**
     * Only the first line is read. For example, "0042" yields "42". A line with spaces such as "
     * 42", or an empty body (a null line), makes parseInt throw NumberFormatException, so "" is
     * returned.
     */
    private fun readPhytterPoints(result: InputStream): String {
        var points = ""
        try {
            val rd = BufferedReader(InputStreamReader(result))
            val line: String? = rd.readLine()
            points = Integer.parseInt(line).toString()
        } catch (e: IOException) {
            AccountsLog.e(TAG, "readPhytterPoints - Error reading phytter points balance form server", e)
        } catch (e: NumberFormatException) {
            AccountsLog.e(TAG, "readPhytterPoints - Error parsing phytter points to integer", e)
        }
        AccountsLog.d(TAG, "readPhytterPoints() result = $points")
        return points
    }
}
