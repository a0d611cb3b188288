/*
 * Runs connect-and-login for one shared XMPPTCPConnection on a low-priority daemon thread and
 * reports progress to XmppClient through updateState. start() reuses the current thread if it has
 * not run yet, replaces it once it has terminated, and refuses while it is still alive.
 * connectAndLogin() skips any step already done, so a rerun after a partial success only finishes
 * what is left. Authentication failures are broadcast and posted as a sticky AccountErrorEvent;
 * other failures just mark the client Disconnected.
 */
package com.synozo.android.connection;

import android.content.Intent;

import com.synozo.android.utils.ConnectivityUtility;
import com.synozo.android.utils.LogUtility;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

class ConnectionThread {

    private static final String TAG = ConnectionThread.class.getSimpleName();
    /**
     * Compared for exact equality with the server's SASL descriptive text; any other wording is
     * not treated as a logout.
     */
    private static final String SASL_FAILURE_TEXT_INVALID_CREDENTIAL = "Invalid username or password";

    private final XMPPTCPConnection connection;
    private final XmppClient xmppClient;

    private Thread thread;
    /**
     * Set only when a connect() call is actually made, so it keeps the earlier value when the
     * connection was already up.
     */
    private long lastConnectionRequestTime;

    public ConnectionThread(final XMPPTCPConnection connection, final XmppClient xmppClient) {
        this.xmppClient = xmppClient;
        this.connection = connection;
        createNewThread();
    }

    /**
     * A Java Thread can be started only once, so a finished thread is replaced by a new one built
     * here rather than restarted.
     */
    private void createNewThread() {
        LogUtility.info(TAG,"XMPPTCPCONNECTION:: Creating new connection thread");
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a network the attempt is not made and the client goes straight to
                // Disconnected.
                if (ConnectivityUtility.isNetworkAvailable()) {
                    connectAndLogin();
                } else {
                    xmppClient.updateState(XmppClient.State.Disconnected);
                    LogUtility.info(TAG,"XMPPTCPCONNECTION:: No network connection");
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        // As a daemon, this thread does not keep the process alive on its own.
        thread.setDaemon(true);
    }

    /**
     * Returns true only when a thread was actually started; any live state, such as RUNNABLE or
     * WAITING, returns false so two attempts never overlap. For example, a second call while
     * connect() is blocking returns false.
     */
    boolean start() {
        if (thread.getState() == Thread.State.TERMINATED) {
            LogUtility.info(TAG, "XMPPTCPCONNECTION:: Connection thread is finished, creating new one...");
            createNewThread();
        }
        if (thread.getState() == Thread.State.NEW) {
            LogUtility.info(TAG,"XMPPTCPCONNECTION:: Connection thread is new, starting...");
            thread.start();
        } else {
            LogUtility.info(TAG,"XMPPTCPCONNECTION:: Connection thread is running already");
            return false;
        }

        return true;
    }


    @SuppressWarnings("deprecation")
    void connectAndLogin() {
        try {
            // connecting
            LogUtility.info(TAG, "XMPPTCPCONNECTION:: Trying to connect and login...");
            if (!connection.isConnected()) {
                xmppClient.updateState(XmppClient.State.Connecting);
                lastConnectionRequestTime = System.currentTimeMillis();
                LogUtility.info(TAG, "messenger.example connection start time:" + lastConnectionRequestTime);
                connection.connect();
            } else {
                LogUtility.info(TAG, "XMPPTCPCONNECTION:: Already connected");
            }

            // authentication
            if (!connection.isAuthenticated()) {
                LogUtility.info(TAG,"XMPPTCPCONNECTION:: connectAndLogin :: LoggedOut:: connection.isConnected:: " + connection.isConnected());
                // Reached also when the socket was already connected but not logged in, so a rerun
                // only repeats the login step.
                connection.login();
            } else {
                LogUtility.info(TAG, "XMPPTCPCONNECTION:: Already authenticated");
            }
            LogUtility.info(TAG, "XMPPTCPCONNECTION::  connection end time:" + System.currentTimeMillis());
            // When no connect() was made in this run, the delta is measured from the earlier
            // request time.
            LogUtility.info(TAG, "XMPPTCPCONNECTION::  connection time delta:" + (System.currentTimeMillis() - lastConnectionRequestTime));
        } catch (SASLErrorException e) {
            xmppClient.updateState(XmppClient.State.Disconnected);
            LogUtility.error(TAG, e);
            // Only not_authorized with the invalid-credential text sends the logged-out broadcast;
            // every SASL error still posts the AccountErrorEvent below.
            if (e.getSASLFailure().getSASLError() == SASLError.not_authorized){
                if(SASL_FAILURE_TEXT_INVALID_CREDENTIAL.equals(e.getSASLFailure().getDescriptiveText())) {
                    LogUtility.info(TAG, SASLError.not_authorized.toString() + " assumes LoggedOut");
                    Intent intent = new Intent("com.synozo.logged.out");
                    intent.putExtra("LOGGED_IN_OTHER_DEVICE", false);
                    if (xmppClient.getContext() != null)
                        xmppClient.getContext().sendBroadcast(intent);
                }
            }

            AccountErrorEvent accountErrorEvent = new AccountErrorEvent(AccountErrorEvent.Type.AUTHORIZATION, e.getMessage());
            // Posted sticky so subscribers that register later still receive the latest
            // authorization error.
            EventBus.getDefault().postSticky(accountErrorEvent);
        } catch (XMPPException | SmackException | IOException | RuntimeException e) {
            LogUtility.error(TAG, "XMPPTCPCONNECTION:: " + e);
            xmppClient.updateState(XmppClient.State.Disconnected);
        } catch (InterruptedException e) {
            LogUtility.error(TAG, "XMPPTCPCONNECTION:: " + e);
        }

        LogUtility.info(TAG,"XMPPTCPCONNECTION:: Connection thread finished");
    }

    public long getLastConnectionRequestTime() {
        return lastConnectionRequestTime;
    }

    public void setLastConnectionRequestTime(long lastConnectionRequestTime) {
        this.lastConnectionRequestTime = lastConnectionRequestTime;
    }
}
