/*
 * Wraps one HttpURLConnection and records every setting that reopen must replay on a fresh
 * connection to the same URL: certificate rules, host verification, redirect choice and request
 * properties. Certificate rules go into a per-connection SSLContext. Its PinningTrustManager
 * checks pins first, then the ignore flag, then the system trust store. The other methods pass
 * straight through, so HttpURLConnection's order holds: set method, timeouts and headers before
 * connect or getOutputStream.
 */
package com.lanvino.common.util.http.v2;

import android.util.Base64;

import com.lanvino.common.util.CustomX509TrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTP(S) connection of the app: an HttpURLConnection with the app's certificate rules.
 * <ul>
 * <li>{@link #setCustomCpcCertValidation(boolean, List, boolean)}: with ignoreInvalidCerts a
 * server certificate that the system does not trust is accepted, and so is a host name that does
 * not match it. Public key pins are the Base64 SHA-256 of a certificate's public key
 * (SubjectPublicKeyInfo): a chain holding a pinned key is accepted even when the system does not
 * trust it; with mandatory pinning only such a chain is accepted.</li>
 * <li>{@link #disableHostVerification()}: the host name is not checked against the
 * certificate.</li>
 * </ul>
 */
public class CpcHttpConnection {

    private final URL mUrl;
    private final HttpURLConnection mConnection;

    // Kept to open the same request again (HttpBasicUtility's authentication retry).
    private final Map<String, String> mRequestProperties = new LinkedHashMap<>();
    /**
     * These mirror the last setCustomCpcCertValidation call; mCertValidationSet tells reopen
     * whether to replay it, since a connection without it keeps the platform's default socket
     * factory.
     */
    private boolean mIgnoreInvalidCerts;
    private List<String> mPublicKeyHashes;
    private boolean mMandatePinning;
    private boolean mCertValidationSet;
    private boolean mHostVerificationDisabled;
    /**
     * true matches HttpURLConnection's default, so reopen keeps the default when
     * setInstanceFollowRedirects was never called.
     */
    private boolean mFollowRedirects = true;

    public CpcHttpConnection(URL url) throws IOException {
        mUrl = url;
        // openConnection does not connect yet; the cast fails for a URL whose scheme is neither
        // HTTP nor HTTPS.
        mConnection = (HttpURLConnection) url.openConnection();
    }

    /** A new connection to the same URL with the same certificate rules, request properties and redirect choice. */
    public CpcHttpConnection reopen() throws IOException {
        // Request method, timeouts and doOutput are not copied; HttpBasicUtility's send sets them
        // again on the copy.
        CpcHttpConnection copy = new CpcHttpConnection(mUrl);
        if (mCertValidationSet) {
            copy.setCustomCpcCertValidation(mIgnoreInvalidCerts, mPublicKeyHashes, mMandatePinning);
        }
        if (mHostVerificationDisabled) {
            copy.disableHostVerification();
        }
        copy.setInstanceFollowRedirects(mFollowRedirects);
        for (Map.Entry<String, String> property : mRequestProperties.entrySet()) {
            copy.setRequestProperty(property.getKey(), property.getValue());
        }
        return copy;
    }

    public URL getURL() {
        return mUrl;
    }

    public void setCustomCpcCertValidation(boolean ignoreInvalidCerts) {
        setCustomCpcCertValidation(ignoreInvalidCerts, null, false);
    }

    public void setCustomCpcCertValidation(boolean ignoreInvalidCerts, List<String> publicKeyHashes, boolean mandatePinning) {
        mCertValidationSet = true;
        mIgnoreInvalidCerts = ignoreInvalidCerts;
        mPublicKeyHashes = publicKeyHashes;
        mMandatePinning = mandatePinning;
        // On a plain http URL the rules are only recorded, so that reopen can still replay them.
        if (!(mConnection instanceof HttpsURLConnection)) {
            return;
        }
        HttpsURLConnection https = (HttpsURLConnection) mConnection;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A new SSLContext for each call keeps the rules on this connection rather than on the
            // process default.
            sslContext.init(null, new TrustManager[]{new PinningTrustManager(ignoreInvalidCerts, publicKeyHashes, mandatePinning)}, null);
            https.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (ignoreInvalidCerts) {
            // ignoreInvalidCerts also drops the host name check; with false, any verifier set
            // earlier, e.g. by disableHostVerification, is left in place.
            https.setHostnameVerifier((hostname, session) -> true);
        }
    }

    public void disableHostVerification() {
        mHostVerificationDisabled = true;
        if (mConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) mConnection).setHostnameVerifier((hostname, session) -> true);
        }
    }

    public void setRequestProperty(String key, String value) {
        // Stored before it is applied, so reopen replays the property even if this connection
        // rejects it because it is already connected.
        mRequestProperties.put(key, value);
        mConnection.setRequestProperty(key, value);
    }

    public String getRequestMethod() {
        return mConnection.getRequestMethod();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        mConnection.setRequestMethod(method);
    }

    public int getConnectTimeout() {
        return mConnection.getConnectTimeout();
    }

    public void setConnectTimeout(int timeoutMs) {
        mConnection.setConnectTimeout(timeoutMs);
    }

    public int getReadTimeout() {
        return mConnection.getReadTimeout();
    }

    public void setReadTimeout(int timeoutMs) {
        mConnection.setReadTimeout(timeoutMs);
    }

    public boolean getDoInput() {
        return mConnection.getDoInput();
    }

    public void setDoInput(boolean doInput) {
        // The response code is read whatever doInput says, as on Android; the JVM's connection
        // reads nothing, and so sends nothing, without doInput.
        mConnection.setDoInput(true);
    }

    public boolean getDoOutput() {
        return mConnection.getDoOutput();
    }

    public void setDoOutput(boolean doOutput) {
        mConnection.setDoOutput(doOutput);
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
        // Stored so that reopen gives the retry the same redirect behaviour.
        mConnection.setInstanceFollowRedirects(followRedirects);
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        mConnection.setFixedLengthStreamingMode(contentLength);
    }

    public void connect() throws IOException {
        mConnection.connect();
    }

    public OutputStream getOutputStream() throws IOException {
        return mConnection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return mConnection.getResponseMessage();
    }

    public String getHeaderField(String name) {
        return mConnection.getHeaderField(name);
    }

    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    public InputStream getErrorStream() {
        return mConnection.getErrorStream();
    }

    public void disconnect() {
        mConnection.disconnect();
    }

    private static class PinningTrustManager implements X509TrustManager {
        private final X509TrustManager mSystem;
        private final boolean mIgnoreInvalidCerts;
        private final List<String> mPins;
        private final boolean mMandatePinning;

        PinningTrustManager(boolean ignoreInvalidCerts, List<String> pins, boolean mandatePinning) throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            X509TrustManager system = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    // If several X509 trust managers are returned, the last one wins; if there are
                    // none, mSystem stays null, and checkServerTrusted then refuses every chain it
                    // does not accept earlier.
                    system = (X509TrustManager) manager;
                }
            }
            mSystem = system;
            mIgnoreInvalidCerts = ignoreInvalidCerts;
            mPins = pins;
            mMandatePinning = mandatePinning;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            boolean pinned = isPinned(chain);
            // With mandatory pinning and a non-empty pin list, only a pinned chain passes, even
            // when the system trusts an unpinned one; otherwise a pin match or ignoreInvalidCerts
            // accepts the chain before the system check, and mandatory pinning with no pins falls
            // through to these normal rules.
            if (mMandatePinning && mPins != null && !mPins.isEmpty()) {
                if (!pinned) {
                    throw new CertificateException("No certificate of the chain has a pinned public key");
                }
                return;
            }
            if (pinned || mIgnoreInvalidCerts) {
                return;
            }
            if (mSystem == null) {
                throw new CertificateException("No system trust manager");
            }
            mSystem.checkServerTrusted(chain, authType);
        }

        private boolean isPinned(X509Certificate[] chain) {
            if (mPins == null || mPins.isEmpty()) {
                return false;
            }
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                // The walk starts at the server's certificate, and each later certificate must be
                // the issuer of the one before it; at the first break it stops with no match, so a
                // pinned key on an unrelated appended certificate does not count, while [leaf,
                // intermediate, root] with the intermediate's key pinned matches at index 1.
                for (int i = 0; i < chain.length; i++) {
                    X509Certificate certificate = chain[i];
                    if (i > 0 && !isIssuedBy(chain[i - 1], certificate)) {
                        return false;
                    }
                    // The pin hashes the encoded SubjectPublicKeyInfo, so it still matches a
                    // renewed certificate with the same key; digest() resets the MessageDigest for
                    // the next certificate.
                    String pin = Base64.encodeToString(sha256.digest(certificate.getPublicKey().getEncoded()), Base64.NO_WRAP);
                    if (mPins.contains(pin)) {
                        return true;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                // SHA-256 is a required algorithm, so this branch is not expected to run; if it
                // does, the chain counts as unpinned.
                return false;
            }
            return false;
        }

        private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
            // The issuer name must match and the signature must verify; a name match alone does
            // not link two certificates.
            return certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())
                    && CustomX509TrustManager.isSignedBy(certificate, issuer);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mSystem.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // With no system trust manager an empty list is returned instead of an exception.
            return mSystem != null ? mSystem.getAcceptedIssuers() : new X509Certificate[0];
        }
    }
}
