/*
 * Builds a TLS SSLSocketFactory from two BKS stores on the classpath: the client store feeds the
 * key managers and the server store feeds the trust managers. Any exception along the way is
 * logged and null is returned. Both resource streams are closed in the finally block either way.
 */
package com.ai.ipu.client.mqtt.mqtt.security;

import com.ai.ipu.client.mqtt.util.DefaultIpuMobileLog;
import com.ai.ipu.client.mqtt.util.IOUtil;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

public class SslFactory {

    private static final String TAG = "SslFactory";

    private static final String CLIENT_PRI_KEY = "ipuDmpClient.bks";

    private static final String TRUSTSTORE_PUB_KEY = "ipuDmpServer.bks";

    private static final String CLIENT_BKS_PASSWORD = "CLIENT_KEYSTORE_PASSWORD";

    private static final String TRUSTSTORE_BKS_PASSWORD = "TRUSTSTORE_PASSWORD";

    private static final String KEYSTORE_TYPE = "BKS";

    private static final String PROTOCOL_TYPE = "TLS";

    private static final String CERTIFICATE_STANDARD = "X509";

    private static final String CERTIFICATE_FORMAT = "X509";

    public static SSLSocketFactory getSSLCertifcation(boolean isTwoWay) {
        SSLSocketFactory sslSocketFactory = null;
        InputStream ksIn = null;
        InputStream tsIn = null;
        try {
            // BKS stores come from BouncyCastle's provider and the X509 KeyManagerFactory from its
            // JSSE provider; addProvider leaves one already installed alone.
            Security.addProvider(new BouncyCastleProvider());
            Security.addProvider(new BouncyCastleJsseProvider());
            // 这里由于证书文件和密钥类型都是bks类型的所以在创建证书实例的的时候都是BKS类型，实际中不必要和证书文件必须一致
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            KeyStore trustStore = KeyStore.getInstance(KEYSTORE_TYPE);

            // A missing resource yields a null stream, and KeyStore.load with a null stream
            // creates an empty store rather than throwing.
            ksIn = SslFactory.class.getClassLoader().getResourceAsStream(CLIENT_PRI_KEY);
            tsIn = SslFactory.class.getClassLoader().getResourceAsStream(TRUSTSTORE_PUB_KEY);
            keyStore.load(ksIn, CLIENT_BKS_PASSWORD.toCharArray());
            trustStore.load(tsIn, TRUSTSTORE_BKS_PASSWORD.toCharArray());

            SSLContext sslContext = SSLContext.getInstance(PROTOCOL_TYPE);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(CERTIFICATE_STANDARD);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(CERTIFICATE_STANDARD);

            trustManagerFactory.init(trustStore);
            // Private keys in the client store are recovered with the same password that opened
            // it.
            keyManagerFactory.init(keyStore, CLIENT_BKS_PASSWORD.toCharArray());

            // A null SecureRandom lets the context use its default source.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            sslSocketFactory = sslContext.getSocketFactory();

        } catch (Exception e) {
            DefaultIpuMobileLog.LOG.e("获取证书失败", e);
        } finally {
            IOUtil.close(ksIn, tsIn);
        }
        // Null whenever any step above threw, so callers need to check before use.
        return sslSocketFactory;
    }
}
