/*
 * Assembles a Smack XMPP-over-TCP connection for the configured domain and chat host, with
 * compression, mandatory TLS and presence sent on login. build() reads server values from
 * RenvetoManager and credentials from the shared ApplicationStateData login. It then hands a
 * TLS-only configuration with a custom SSLContext to a new XMPPTCPConnection. That context's trust
 * manager passes server certificate checks to the platform's default X509 trust manager, located
 * by defaultTrustManager().
 */
package com.synozo.android.connection;

import android.content.Context;

import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.LogUtility;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.TLSUtils;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Holds no state, so each build() call produces an independent connection configured from the
 * values current at that moment.
 */
class ConnectionBuilder {

    private static final String TAG = ConnectionBuilder.class.getSimpleName();

    @SuppressWarnings("deprecation")
    public static XMPPTCPConnection build() {

        XMPPTCPConnectionConfiguration.Builder connectionConfigurationBuilder = XMPPTCPConnectionConfiguration.builder();

        DomainBareJid xmppDomain = null;
        try {
            // The domain string goes through XMPP stringprep; a malformed value throws
            // XmppStringprepException, which is logged here and leaves xmppDomain null.
            xmppDomain = JidCreate.domainBareFrom(RenvetoManager.getXmppDomain());
        } catch (XmppStringprepException e) {
            LogUtility.error(TAG, e);
        }

        // SecurityMode.required makes Smack end the connection attempt if the server does not
        // offer TLS.
        connectionConfigurationBuilder.setXmppDomain(xmppDomain)
                .setHost(RenvetoManager.getChatHostServer())
                .setCompressionEnabled(true)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setSendPresence(true);
        // Host checks use the same default verifier as HttpsURLConnection, so the server
        // certificate must match the host being contacted.
        connectionConfigurationBuilder.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
        SSLContext sslContext = null;
        try {
            sslContext = ConnectionBuilder.createSSLContext(null);
        } catch (Exception e) {
        }
        // Limits the enabled protocols on the configuration to TLS versions.
        TLSUtils.setTLSOnly(connectionConfigurationBuilder);
        connectionConfigurationBuilder.setCustomSSLContext(sslContext);


        // With no stored login, no username, password or resource is set on the configuration.
        Login login = ApplicationStateData.getInstance().getLogin();
        if(login != null) {
            String userName = login.getUserName();
            String password = login.getXmppPassword();
            try {
                // Every session built here uses the same fixed resource string; setResource runs
                // stringprep on it and can throw.
                connectionConfigurationBuilder.setResource("iPhone");
            } catch (XmppStringprepException e) {
                LogUtility.error(TAG, e);
            }
            connectionConfigurationBuilder.setUsernameAndPassword(userName, password);
        }

        XMPPTCPConnection connection = new XMPPTCPConnection(connectionConfigurationBuilder.build());

        return connection;
    }

    /**
     * Creates a TLS context whose only trust manager is the anonymous one below, with no key
     * managers and the default random source.
     */
    private static SSLContext createSSLContext(Context context) throws KeyStoreException,
            NoSuchAlgorithmException,
            KeyManagementException,
            IOException,
            CertificateException {

        SSLContext sslContext = SSLContext.getInstance("TLS");


        TrustManager[] tm = { new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType)
                    throws CertificateException {
                // A fresh default trust manager is obtained on every check, so the server chain is
                // validated against the platform trust store; a rejected chain throws and aborts
                // the handshake.
                defaultTrustManager().checkServerTrusted(certs, authType);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType)
                    throws CertificateException {
            }
        } };
        try
        {
            sslContext.init(null, tm, null);
        }
        catch (Exception e)
        {
        }

        return sslContext;
    }

    /**
     * Returns the first X509TrustManager the platform's default TrustManagerFactory offers, or
     * throws CertificateException if there is none.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the system default trust anchors.
            tmf.init((KeyStore) null);
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    return (X509TrustManager) t;
                }
            }
        } catch (GeneralSecurityException e) {
            // Wrapped so the failure fits the CertificateException signature of
            // checkServerTrusted.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

}
