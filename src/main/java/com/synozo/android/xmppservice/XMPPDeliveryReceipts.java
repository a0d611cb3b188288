/*
 * Turns incoming XMPP delivery receipts into local delivered marks: one ReceiptReceivedListener,
 * built in the constructor, passes each receipt id to IncomingMessage.setMessageDelivered.
 * newConnection and connected both fetch that connection's DeliveryReceiptManager, switch it to
 * always answer receipt requests and register the same listener instance. Nothing in this class
 * removes the listener again.
 */
package com.synozo.android.xmppservice;

import android.content.Context;

import com.synozo.android.activities.IncomingMessage;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.utils.LogUtility;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.Jid;

public class XMPPDeliveryReceipts extends StateChangeListener {

    private ReceiptReceivedListener mReceiptReceivedListener;
    private Context mContext;
    private final XmppClient mXmppClient;

    public XMPPDeliveryReceipts(XmppClient xmppClient) {
        mXmppClient = xmppClient;
        // The context is captured once so that the listener can reach it on every receipt.
        mContext = mXmppClient.getContext();
        mReceiptReceivedListener = new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {
                LogUtility.debug("app", fromJid + ", " + toJid+ ", " + receiptId);
                IncomingMessage.setMessageDelivered(mContext, receiptId);
            }
        };
    }

    public void newConnection(AbstractXMPPConnection connection) {
        DeliveryReceiptManager deliveryReceiptManager =
                DeliveryReceiptManager.getInstanceFor(connection);
        // AutoReceiptMode.always makes Smack reply with a receipt to every incoming message that
        // requests one.
        deliveryReceiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        deliveryReceiptManager.addReceiptReceivedListener(mReceiptReceivedListener);
    }

    public void connected(AbstractXMPPConnection connection) {
        DeliveryReceiptManager deliveryReceiptManager =
                DeliveryReceiptManager.getInstanceFor(connection);
        deliveryReceiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        deliveryReceiptManager.addReceiptReceivedListener(mReceiptReceivedListener);
    }
}
