package com.pelsalio.oriontv.service.samsung;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds SSLContext instances for the TV websocket. The trust manager below accepts any
 * certificate chain, because its checks never throw.
 */
public class SamsungSSLContext {

    /**
     * Returns an {@link SSLContext} instance for the given protocol.
     * The context is also initialized.
     *
     * @param protocol "SSL" or "TLS"
     */
    public static SSLContext getSSLInstance(String protocol) {
        SSLContext instance = null;
        try {
            // An unknown protocol leaves instance null, and initSSLContext then fails with a
            // NullPointerException from context.init.
            instance = SSLContext.getInstance(protocol);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return initSSLContext(instance);
    }

    /**
     * Initializes the given {@link SSLContext} instance with the
     * trust manager below.
     *
     * @param context An {@link SSLContext} instance.
     * @return context parameter.
     */
    private static SSLContext initSSLContext(SSLContext context) {
        try {
            context.init(null,
                    new TrustManager[]{new TrustAllManager()}, null);
            return context;
        } catch (KeyManagementException e) {
            // Wrapped as an unchecked exception, so callers need no throws clause.
            throw new RuntimeException("Failed to initialize an SSLContext.", e);
        }
    }

    /**  
     * implementation of a custom trust manager which accepts all certificates
     */
    private static class TrustAllManager implements X509TrustManager {

        /** {@inheritDoc} */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // do nothing
        }

        /** {@inheritDoc} */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // do nothing
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }

}
