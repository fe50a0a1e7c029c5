/*
 * The constructor takes the first X509TrustManager of a factory built from the key store and
 * normalizes the provisioned keys. checkServerTrusted walks the chain from the leaf looking for a
 * pinned key and combines that result with the default check according to the two flags. Without
 * useDefaultTrust only the pin decides, and strictPinning is not consulted.
 * serverCertMatchedLocalKeys applies the same key test to one certificate taken from a web view.
 * With no provisioned keys nothing is ever pinned, so only the non-strict default-trust mode can
 * accept a server.
 */
package com.lanvino.common.util;

import android.net.http.SslCertificate;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts servers by certificate pinning: a server is trusted when a certificate of its chain has
 * one of the provisioned public keys. A key is given in Base64, either as the key itself (its DER
 * SubjectPublicKeyInfo) or as the SHA-256 hash of that. With {@code useDefaultTrust} the chain must
 * also pass the key store's (or, for a null key store, the system's) trust check; with strict
 * pinning a chain that passes that check is still refused without a matching key.
 */
public class CustomX509TrustManager implements X509TrustManager {

    private static final String TAG = "CustomX509TrustManager";

    @Nullable
    private final X509TrustManager mDefaultTrustManager;
    private final List<String> mLocalKeys = new ArrayList<>();
    private final boolean mStrictPinning;
    private final boolean mUseDefaultTrust;

    public CustomX509TrustManager(@Nullable KeyStore keyStore, @NonNull List<String> localPublicKeys,
                                  boolean strictPinning, boolean useDefaultTrust) throws GeneralSecurityException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        X509TrustManager defaultTrustManager = null;
        // When the factory offers no X509TrustManager the field stays null. Client checks then
        // always fail, server checks fail in default-trust mode, and getAcceptedIssuers returns an
        // empty array.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) manager;
                break;
            }
        }
        mDefaultTrustManager = defaultTrustManager;
        // Null entries are skipped, and the armour lines and all white space are removed. For
        // example, "-----BEGIN PUBLIC KEY-----\nABC\nDEF\n-----END PUBLIC KEY-----" becomes
        // "ABCDEF", which can then equal the NO_WRAP Base64 built in matchesLocalKey.
        for (String key : localPublicKeys) {
            if (key != null) {
                // PEM armour and line breaks are not part of the key
                mLocalKeys.add(key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
            }
        }
        mStrictPinning = strictPinning;
        mUseDefaultTrust = useDefaultTrust;
    }

    /** The certificate that the web view got from the server has one of the local keys. */
    public boolean serverCertMatchedLocalKeys(@Nullable SslCertificate certificate) throws CertificateException {
        if (certificate == null) {
            return false;
        }
        // The DER bytes are read from the certificate's saved state under the key
        // "x509-certificate". When there is no state or no bytes, the result is no match.
        final Bundle state = SslCertificate.saveState(certificate);
        final byte[] der = state == null ? null : state.getByteArray("x509-certificate");
        if (der == null) {
            return false;
        }
        // Only this one certificate is tested: there is no chain walk and no default trust check.
        final X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        return matchesLocalKey(x509);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (mDefaultTrustManager == null) {
            throw new CertificateException("No trust manager for client certificates");
        }
        mDefaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        boolean pinned = false;
        // Walks from the leaf at index 0 towards the root and stops at the first certificate whose
        // key matches. It also stops where a certificate is not signed by the next one, so keys
        // above a break in the chain cannot pin it. For [leaf, intermediate, root] with the
        // intermediate's key provisioned, the pin holds only if the leaf verifies with the
        // intermediate's public key.
        for (int i = 0; i < chain.length; i++) {
            if (matchesLocalKey(chain[i])) {
                pinned = true;
                break;
            }
            if (i + 1 < chain.length && !isSignedBy(chain[i], chain[i + 1])) {
                break;
            }
        }
        // With default trust and no strict pinning, whatever the default check accepts is
        // accepted. With strict pinning, both the default check and the pin must pass. Without
        // default trust, only the pin counts. A failing default check throws before the pin is
        // looked at.
        if (mUseDefaultTrust) {
            if (mDefaultTrustManager == null) {
                throw new CertificateException("No default trust manager");
            }
            mDefaultTrustManager.checkServerTrusted(chain, authType);
            if (!mStrictPinning) {
                return;
            }
        }
        // With an empty chain or an empty key list, pinned is still false here.
        if (!pinned) {
            throw new CertificateException("No certificate of the chain has a provisioned key");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefaultTrustManager == null ? new X509Certificate[0] : mDefaultTrustManager.getAcceptedIssuers();
    }

    /** True when the issuer's public key verifies the certificate's signature. */
    public static boolean isSignedBy(X509Certificate certificate, X509Certificate issuer) {
        // Any GeneralSecurityException from verify, whether a bad signature or an unsupported
        // algorithm, gives false.
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private boolean matchesLocalKey(X509Certificate certificate) throws CertificateException {
        // getEncoded gives the SubjectPublicKeyInfo DER. Both its Base64 and the Base64 of its
        // SHA-256 hash are compared, so one key list can mix both forms.
        final byte[] key = certificate.getPublicKey().getEncoded();
        // NO_WRAP adds no line breaks, matching the local keys that the constructor stripped of
        // white space.
        final String keyBase64 = Base64.encodeToString(key, Base64.NO_WRAP);
        final String hashBase64;
        try {
            hashBase64 = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing digest becomes a CertificateException, so the trust check fails rather
            // than passes.
            throw new CertificateException(e);
        }
        for (String localKey : mLocalKeys) {
            if (localKey.equals(keyBase64) || localKey.equals(hashBase64)) {
                return true;
            }
        }
        // Logged once for each certificate tried, so one chain walk can log several lines.
        Log.d(TAG, "No local key matches " + certificate.getSubjectDN());
        return false;
    }
}
