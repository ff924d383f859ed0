package com.selbero.azimov.services;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its certificate chain is valid and its certificate carries the
 * pinned public key (hex encoding of the DER encoded key).
 */
public class PublicKeyPinningTrustManager implements X509TrustManager {

    private final String mPublicKey;

    public PublicKeyPinningTrustManager(String publicKey) {
        mPublicKey = publicKey;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("checkServerTrusted: empty certificate chain");
        }
        getDefaultTrustManager().checkServerTrusted(chain, authType);

        String encoded = new BigInteger(1, chain[0].getPublicKey().getEncoded()).toString(16);
        if (!mPublicKey.equalsIgnoreCase(encoded)) {
            throw new CertificateException("checkServerTrusted: public key does not match the pinned key");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("checkClientTrusted: client certificates are not trusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no default X509TrustManager");
    }
}
