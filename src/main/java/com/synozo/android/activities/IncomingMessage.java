package com.synozo.android.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.ShareContactBean;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.events.MessageUpdateEvent;
import com.synozo.android.extensions.ContactMessageExtension;
import com.synozo.android.extensions.DeviceMessageExtension;
import com.synozo.android.extensions.FileMessageExtension;
import com.synozo.android.extensions.GeoLocationExtension;
import com.synozo.android.extensions.GroupMessageExtension;
import com.synozo.android.extensions.PostMessageExtension;
import com.synozo.android.extensions.ServerPostExtension;
import com.synozo.android.extensions.UserNameExtension;
import com.synozo.android.services.NotificationBroadcastReceiver;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.webrtc.meet.Participant;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

public class IncomingMessage {

    public static final String REPLY_ACTION = "REPLY_ACTION";
    private static final int NOTIFICATION_ID_CHAT = 1;
    private static final String NEW_LINE = "\n";
    public static final int ON_MS = 600;
    public static final int OFF_MS = 50;
    private static final String GROUP_KEY_CHAT = "group_key_chat";
    private static String TAG = IncomingMessage.class.getSimpleName();
    private static int msgCount = 0;
    private static boolean newFriend;
    private static Map<String, List<String>> messageStack = Collections.synchronizedMap(new HashMap<String, List<String>>());
    private static List<String> notificationMessageList = Collections.synchronizedList(new ArrayList<String>());
    private static String notificationSummaryText = "";
    private static ApplicationStateData applicationStateData = ApplicationStateData.getInstance();

    public static void processPacket(Context context, Stanza packet) {
        LogUtility.info(TAG, "Message received in Service");
        WivaMessageService.updateBackgroundTimer();

        /**
         *  Check and pass it to Jingle packet to receiver
         */

        if(packet instanceof JingleIQ){
            LogUtility.error(TAG, "Message received is Jingle");
            Participant.processPacket(context, packet);
            return;
        }

        Message message = (Message) packet;

        if (message.getFrom() == null || message.getFrom().asBareJid().toString().equals(applicationStateData.getLogin().getUserJid())) {
            return;
        }

        if (message.getFrom().toString().equalsIgnoreCase(ApplicationConstants.ANNOUNCEMENT_JID)) {
            try {
                message.setFrom(JidCreate.bareFrom(ApplicationConstants.WIVA_BOT));
            } catch (XmppStringprepException e) {
            }
        }

        if (message.getFrom().toString().startsWith("system@")) {
            DeviceMessageExtension deviceMessageExtension = (DeviceMessageExtension) message.getExtension("device", "urn:xmpp:msg:server:logout");
            if (deviceMessageExtension != null) {
                String id = deviceMessageExtension.getId();
                String uuid = applicationStateData.getDeviceInfo().getDeviceId();
                if (id != null && id.equals(uuid)) {

                    LogUtility.error(TAG, "IncomingMessage :: LoggedOut");

                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("IncomingMessage :: deviceMessageExtension :: LoggedOut" + ":: id:: " + id);
                    crashlytics.recordException(new Exception("Upload Log exception"));

                    Intent intent = new Intent("com.synozo.logged.out");
                    intent.putExtra("LOGGED_IN_OTHER_DEVICE", true);
                    if (context != null) {
                        context.sendBroadcast(intent);
                    }
                }
                return;
            }
        }

        if (message.getSubject()!=null&& message.getSubject().equals("broadcast")){
            if (DBAdapter.getInstance().getFoomocontactByJid(message.getFrom().asBareJid().toString())==null){
                return;
            }
        }

        if (DBAdapter.getInstance().chatExists(packet.getStanzaId())) {
            return;
        }


        double time = RenvetoManager.getCurrentTime();
        StandardExtensionElement chatMsgTsExtension = (StandardExtensionElement) message.getExtension("time", "urn:xmpp:msg:time");
        if (chatMsgTsExtension != null && chatMsgTsExtension.getFirstElement("msgtime") != null) {
            String chatMsgTs = chatMsgTsExtension.getFirstElement("msgtime").getText();
            try {
                time = Double.parseDouble(chatMsgTs) / 1000;
            } catch (NumberFormatException | NullPointerException e) {
                LogUtility.error(TAG, "Invalid message time: " + chatMsgTs);
            }
        }

        ServerPostExtension sPostExtension = (ServerPostExtension) message.getExtension("post","urn:xmpp:msg:server:posts");

        if(sPostExtension != null){
            processServerPostAction(sPostExtension);
            return;
        }

        PostMessageExtension postExtension = (PostMessageExtension) message.getExtension("post", "urn:xmpp:msg:posts");

        String jid = message.getFrom().asBareJid().toString();

        UserNameExtension userNameExtension = (UserNameExtension) message.getExtension("username", "urn:renveto:ext:username");
        String userName = null;
        if(userNameExtension != null)
        {
            userName = userNameExtension.getUserName();
            ChatWindow chatWindow1 = applicationStateData.getAddChatWindow(jid);
            if (userName != null && !userName.equals(chatWindow1.getNickname())) {
                chatWindow1.setNickname(userName);
                applicationStateData.setChatWindow(chatWindow1);
            }
        }

        ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");
        if (message.getBody() == null && chatStateExtension != null) {
            chatStateBroadCastIntent(context, chatStateExtension.getChatState(), jid);
            LogUtility.info(TAG, "chatStateExtension: " + chatStateExtension);
            return;
        }
        LogUtility.debug(TAG, "INCOMMING:: message ::"+message);
        GroupMessageExtension groupMessageExtension = (GroupMessageExtension) message.getExtension("group_info", "urn:renveto:ext:group");
        LogUtility.info(TAG, "groupMessageExtension: " + groupMessageExtension);
        FileMessageExtension fileMessageExtension = (FileMessageExtension) message.getExtension("file", "urn:renveto:ext:file");

        LogUtility.info(TAG, "fileExtension: " + fileMessageExtension);
        long groupChatWindowId = 0;
        GeoLocationExtension geoLocationExtension = (GeoLocationExtension) message.getExtension("geoloc", "http://jabber.org/protocol/geoloc");
        LogUtility.info(TAG, "geoLocationExtension: " + geoLocationExtension);
        ContactMessageExtension contactMessageExtension = (ContactMessageExtension) message.getExtension("contact_info", "urn:renveto:ext:contact");
        newFriend = false;
        Media media = null;
        String imageTemp = null;
        //create media object
        if (fileMessageExtension != null) {
            String fileType = fileMessageExtension.getAttributeValue("file_type");
            String duration = fileMessageExtension.getAttributeValue("duration");
            String fileUrl = fileMessageExtension.getAttributeValue("fileurl");
            String width = fileMessageExtension.getAttributeValue("width");
            String height = fileMessageExtension.getAttributeValue("height");
            imageTemp = fileMessageExtension.getValue("data");
            String aesEncyptionKey = fileMessageExtension.getAttributeValue("media_key");
            String caption = fileMessageExtension.getAttributeValue("caption");
            Media.FileTypes[] fileTypes = Media.FileTypes.values();
            int fileTypeIndex;
            try {
                fileTypeIndex = Integer.parseInt(fileType);
            } catch (NumberFormatException e) {
                LogUtility.error(TAG, "Invalid file type: " + fileType);
                return;
            }
            if (fileTypeIndex < 0 || fileTypeIndex >= fileTypes.length) {
                LogUtility.error(TAG, "Invalid file type: " + fileType);
                return;
            }
            media = new Media();
            media.setName(ImageUtility.getFileName(fileUrl));
            media.setMedia_url(fileUrl);
            media.setEncyptionKey(aesEncyptionKey);
            media.setCaption(caption);
            media.setFileType(fileTypes[fileTypeIndex]);
            if (duration != null && !duration.isEmpty()) {
                media.setDuration(Double.valueOf(duration)*1000.0);
            }
            if (width != null) {
                media.setWidth(Double.valueOf(width));
            }
            if (height != null) {
                media.setHeight(Double.valueOf(height));
            }
        }
        if (groupMessageExtension != null) {
            if ((groupMessageExtension.getType().equals("left") || groupMessageExtension.getType().equals("delete"))){

               boolean exist = DBAdapter.getInstance().groupExists( groupMessageExtension.getGroupJid());
               if (!exist){
                   return;
               }

            }
            if (!groupMessageExtension.getType().equals("chat")) {
                GroupManager.getInstance().AddUpdateGroupChat(context, groupMessageExtension, message.getFrom().toString());
                newChatIntent(context, null);
                return;
            }else{
                jid = groupMessageExtension.getGroupJid();
                ChatWindow      chatWindow = applicationStateData.getAddChatWindow(jid, ChatWindow.ChatType.GROUP);
                groupChatWindowId= chatWindow.getChatWindowId();
            }
        }
        if (jid == null)
            jid = message.getFrom().asBareJid().toString();
        ShareContactBean shareContactBean = null;
        if (contactMessageExtension != null) {
            shareContactBean = RenvetoManager.getShareContact(context, contactMessageExtension);

        }
        RenvetoLocation receivedLocation = null;
        if (geoLocationExtension != null) {
            ChatWindow chatWindow = applicationStateData.getAddChatWindow(jid);
            String stopSending = geoLocationExtension.getStopSendingLocation();
            String stopReceiving = geoLocationExtension.getStopReceivingLocation();
            if (stopSending != null && !stopSending.isEmpty()) {
                chatWindow.setShouldSendLocation(false);
                applicationStateData.setChatWindow(chatWindow);
                applicationStateData.removeSharedLocation(chatWindow);
                return;
            } else if (stopReceiving != null && !stopReceiving.isEmpty()) {
                chatWindow.setRcvngDuration(0);
                chatWindow.setRcvngStartTime(0);
                applicationStateData.setChatWindow(chatWindow);
                return;
            } else {
                receivedLocation = new RenvetoLocation();
                receivedLocation.setLatitude(Double.valueOf(geoLocationExtension.getLat()));
                receivedLocation.setLongitude(Double.valueOf(geoLocationExtension.getLon()));

                receivedLocation.setLocationArea(geoLocationExtension.getLocationArea());
                receivedLocation.setLocationCity(geoLocationExtension.getLocationCity());
                receivedLocation.setZoomLevel(Integer.parseInt(geoLocationExtension.getZoomlevel()));
                receivedLocation.setPlace(geoLocationExtension.getPlace());
                receivedLocation.setAddress(geoLocationExtension.getAddress());
                receivedLocation.setAccuracy(Double.parseDouble(geoLocationExtension.getAccuracy()));
                receivedLocation.setLocationType(Integer.parseInt(geoLocationExtension.getType()));
                receivedLocation.setSequence(Integer.parseInt(geoLocationExtension.getSequence()));
                if (!geoLocationExtension.getStartTime().isEmpty()) {
                    receivedLocation.setStartTime(Double.parseDouble(geoLocationExtension.getStartTime()));
                }
                if(!geoLocationExtension.getDuration().isEmpty()){
                    receivedLocation.setDuration(Double.parseDouble(geoLocationExtension.getDuration()));
                }
                receivedLocation.setTime(time);
                // location type 3: live location sharing
                if (receivedLocation.getLocationType() == 3) {
                    double startTime = Double.parseDouble(geoLocationExtension.getStartTime());
                    chatWindow.setRcvngDuration(Double.parseDouble(geoLocationExtension.getDuration()));
                    chatWindow.setRcvngStartTime(startTime);
                    String body = context.getString(R.string.LOCATION);
                    chatWindow.setLastMessage(body);
                    applicationStateData.setChatWindow(chatWindow);
                    receivedLocation.setAutoShareInProgress(true);
                    if (receivedLocation.getSequence() > 0) {
                        RenvetoLocation location = DBAdapter.getInstance().getCurrentSharedLocation(chatWindow.getChatWindowId(), false);
                        if (location != null) {
                            receivedLocation.setParentId((Long)location.getId());
                            receivedLocation.setChatId(location.getChatId());
                            DBAdapter.getInstance().insert(receivedLocation);
                            location.setAutoShareInProgress(true);
                            RenvetoMessage oldMessage = DBAdapter.getInstance().getChat(receivedLocation.getChatId());
                            oldMessage.setTimeStamp(RenvetoManager.getCurrentTime());
                            oldMessage.setChatWindow(chatWindow);
                            oldMessage.setRenvetoLocation(location);
                            DBAdapter.getInstance().update(oldMessage);
                            broadcastNewLocation(context, oldMessage, receivedLocation);
                        }
                        return;
                    }
                }
            }
        }

        RenvetoMessage renvetoMessage = new RenvetoMessage();

        String msgLine = message.getBody();

        if(shareContactBean != null && shareContactBean.getContactDisplayName() != null){
            msgLine = shareContactBean.getContactDisplayName();

            if (msgLine == null || msgLine.isEmpty()){
                List<ContactBase> ll = shareContactBean.getContactInfoMap().get("numbers");
                if (ll != null && ll.size()>0)
                    msgLine = ll.get(0).getValue().replace("+","");
            }
        }

        renvetoMessage.setBody(msgLine);
        boolean notify = true;
        if (message.getBody() != null || fileMessageExtension != null) {
            renvetoMessage.setFrom(message.getFrom().toString());
            renvetoMessage.setTo(applicationStateData.getLogin().getUserJid());
            renvetoMessage.setTimeStamp(time);
            renvetoMessage.setContactId(0);

            ChatWindow chatWindow = applicationStateData.getAddChatWindow(jid);

            renvetoMessage.setChatWindow(chatWindow);
            LogUtility.info(TAG, " Text Recieved " + renvetoMessage.getBody() + " from " + renvetoMessage.getFrom());
            renvetoMessage.setSubject(message.getSubject());
            renvetoMessage.setType(message.getType());
            renvetoMessage.setOutGoing(false);
            renvetoMessage.setMessageType(1);
            renvetoMessage.setReceiptId(message.getStanzaId());


            if (postExtension != null) {
                String postId = postExtension.getPostId();
                String type = postExtension.getType();
                String amount = postExtension.getPrice();
                String posterId = postExtension.getPosterId();
                String description = postExtension.getDescription();
                String heading = postExtension.getTitle();
                String currency = postExtension.getCurrency();
                String image = postExtension.getImage();
                String categoryId = postExtension.getCategoryId();
                String parentCategoryId = postExtension.getParentCategoryId();
                String postDate = postExtension.getPostDate();

                MyPost post = new MyPost();
                post.setPostId(postId);
                post.setPosterId(posterId);
                if (amount != null)
                    post.setAmount(Double.parseDouble(amount));
                post.setHeading(heading);
                post.setDescription(description);
                post.setCurrency(currency);
                post.setIconPath(image);
                post.setCategoryId(categoryId);
                post.setParentCategoryId(parentCategoryId);
                if (postDate != null)
                    post.setPostDate(Long.parseLong(postDate));
                if (postExtension.getLatitude() != null)
                    post.setLatitude(Double.parseDouble(postExtension.getLatitude()));
                if (postExtension.getLongitude() != null)
                    post.setLongitude(Double.parseDouble(postExtension.getLongitude()));
                if (type.equalsIgnoreCase("header")) {
                    notify = false;
                    post.setHeader(true);
                    renvetoMessage = new RenvetoMessage();
                    renvetoMessage.setFrom(message.getFrom().toString());
                    renvetoMessage.setTo(applicationStateData.getLogin().getUserJid());
                    renvetoMessage.setContactId(0);
                    renvetoMessage.setChatWindow(chatWindow);
                    renvetoMessage.setMessageType(8);
                    renvetoMessage.setPostId(postId);
                    renvetoMessage.setPost(post);
                    renvetoMessage.setChatWindow(chatWindow);
                    renvetoMessage.setBody(post.getHeading());
                    renvetoMessage.setTimeStamp(time);
                    renvetoMessage.setReceiptId(message.getStanzaId());
                    renvetoMessage.setOutGoing(false);
                    renvetoMessage.setPostContent(MyPost.toJson(post));
                } else {
                    //Save an object;
                    if (type.equals("message")) {
                        DBAdapter.getInstance().replace(post);
                        renvetoMessage.setMessageType(16);
                        renvetoMessage.setPostContent(MyPost.toJson(post));
                        renvetoMessage.setPost(post);
                        renvetoMessage.setPostId(postId);
                    }
                }

            }
            chatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
            chatWindow.setStarted(true);
            chatWindow.setLastMessage(msgLine);
            applicationStateData.setChatWindow(chatWindow);
            if (applicationStateData.inFriendMap(chatWindow)) {
                newFriend = false;
            } else {
                newFriend = true;
                applicationStateData.addFriend(chatWindow);

            }
            String chatTitle = RenvetoManager.getContactDisplayName(chatWindow, userName);
            saveMessage(context, renvetoMessage, media, chatWindow.getChatWindowId(),groupChatWindowId, imageTemp, receivedLocation, shareContactBean);

            ChatWindow chatWindow2 = applicationStateData.getAddChatWindow(XmppStringUtils.parseBareJid(message.getFrom().asBareJid().toString()));

            chatWindow.setLastMessageSender(chatWindow2.getNickname());
            applicationStateData.setChatWindow(chatWindow);
            if (jid.equals(applicationStateData.getChatActivityJid().trim())) {
            } else if (notify) {
                String notificationMessage = "";
                incrementMessageCount(jid);
                synchronized (IncomingMessage.class) {
                    msgCount++;
                    countBroadcastIntent(context);
                }
                List<String> messageList = messageStack.containsKey(jid) ? messageStack.get(jid) : new ArrayList<>();
                if (receivedLocation != null) {
                    notificationMessage = context.getString(R.string.LOCATION);
                }else{
                    notificationMessage = msgLine;
                }

                if (shareContactBean !=null){
                     msgLine = shareContactBean.getContactDisplayName();
                     notificationMessage = String.format(context.getString(R.string.SHARE_CONTACT),
                            msgLine);
                }
                messageList.add(setNotificationMessage(notificationMessage, chatTitle, notificationMessageList));
                messageStack.put(jid, messageList);
                setNotificationStummary(context);


                if (!chatWindow.isMute()) {
                showNotification(context, new ArrayList<>(notificationMessageList),
                        notificationSummaryText, jid, chatWindow.getNickname(),
                        notificationMessage, chatWindow.isGroupChat());
                }
            }
        }

    }

    private static void processServerPostAction(ServerPostExtension sPostExtension){
        String postId = sPostExtension.getPostId();
        String action = sPostExtension.getAction();
        if("delisted".equalsIgnoreCase(action)){
            MyPost myPost = DBAdapter.getInstance().getMyPost(postId);
            if(myPost != null){
                if(!myPost.isOffer()){
                    myPost.setDisabled(true);
                }
                myPost.setDelist(true);
                DBAdapter.getInstance().update(myPost);
            }
        }
    }


    private static void saveMessage(Context context, RenvetoMessage renvetoMessage, Media media, long chatwindowId, long groupChatWindowId, String imageTemp, RenvetoLocation receivedLocation, ShareContactBean shareContactBean ) {
        renvetoMessage.setReceiptId("");
        DBAdapter.getInstance().insert(renvetoMessage);
        if (media != null) {
            long id = (Long) renvetoMessage.getId();
            String ext = FilenameUtils.getExtension(media.getMediaUrl());
            media.setChatId(id);
            media.setChatWindowId(chatwindowId);
            media.setGroupChatWindowId(groupChatWindowId);
            media.setFileExtension(ext);
            media.setStatus(Media.FileStatus.NOT_STARTED.ordinal());
            if (media.getFileType().equals(Media.FileTypes.AUDIO)) {
                media.setRelativePath(ImageUtility.getAudioPath() + File.separator + FilenameUtils.getName(media.getMediaUrl()));
            } else {
                String fileName = ImageUtility.saveEncodedThumb(context, imageTemp, media);
                if (fileName != null) {
                    media.setRelativePath(fileName.replace("chat_thumb_", ""));
                    media.setThumbnailPath(fileName);
                }
            }
            Media m = DBAdapter.getInstance().getMessageMedia(id);
            if (m != null) {
                DBAdapter.getInstance().delete(m);
            }
            DBAdapter.getInstance().insert(media);
            renvetoMessage.setMedia(media);
            ImageUtility.saveMediaFromUrl(context, media.getMediaUrl(), media);

        } else if (receivedLocation != null) {
            receivedLocation.setChatId((Long) renvetoMessage.getId());
            receivedLocation.setChatWindowId(chatwindowId);
            receivedLocation.setGroupChatWindowId(groupChatWindowId);
            receivedLocation.setOutgoing(false);
            receivedLocation.setTime(renvetoMessage.getTimeStamp());
            DBAdapter.getInstance().insert(receivedLocation);
            renvetoMessage.setRenvetoLocation(receivedLocation);
        } else if (shareContactBean != null) {
            shareContactBean.setChatId((Long) renvetoMessage.getId());
            shareContactBean.setChatWindowId(chatwindowId);
            shareContactBean.setGroupChatWindowId(groupChatWindowId);
            shareContactBean.setOutgoing(false);
            shareContactBean.setTime(renvetoMessage.getTimeStamp());
            DBAdapter.getInstance().insert(shareContactBean);
            renvetoMessage.setSharedContact(shareContactBean);
        }
        broadcastIntent(context, renvetoMessage, false);
    }

        private static void showNotification(Context context, List<String> messageList, String
                summaryContent, String jid, String chatTitle,String message,boolean isGroupChat){

        String contentText = "";
        String titleText = "";

        if (msgCount == 1) {
            contentText = messageList.get(0);
            titleText = chatTitle;
        } else if (msgCount > 1) {
            titleText = msgCount + context.getString(R.string.notification_new_messages);
            contentText = summaryContent;
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(titleText);
        inboxStyle.setSummaryText(summaryContent);

        for (String msg :
                messageList) {
            inboxStyle.addLine(msg);
        }

        SharedPreferences chatSharedPreferences = context.getSharedPreferences(jid, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String chatRingtone;
        String ringtone;
        String newMsgLight;
        String newMsgLightDefault = "none";
        boolean newMsgVibrate = false;
        boolean newMsgVibrateDefault = false;
        boolean customNotifications;
        Uri ringTone = null;

        // getting chat-specific preferences, if available
        customNotifications = chatSharedPreferences.contains(context.getString(R.string.user_notifications_custom_settings)) &&
                chatSharedPreferences.getBoolean(context.getString(R.string.user_notifications_custom_settings), false);

        if (customNotifications && chatSharedPreferences.contains(context.getString(R.string.user_notifications_new_message_ringtone))) {
            ringtone = chatSharedPreferences.getString(context.getString(R.string.user_notifications_new_message_ringtone), "");
        } else if (isGroupChat) {
            ringtone = sharedPreferences.getString(context.getString(R.string.group_notifications_new_message_ringtone), "");
        } else {
            ringtone = sharedPreferences.getString(context.getString(R.string.notifications_new_message_ringtone), "");
        }

        // use the default ringtone if nothing is set
        if (ringtone.isEmpty()) {
            ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            ringTone = Uri.parse(ringtone);
        }

        if (customNotifications && chatSharedPreferences.contains(context.getString(R.string.user_notifications_new_message_vibrate))) {
            newMsgVibrate = chatSharedPreferences.getBoolean(context.getString(R.string.user_notifications_new_message_vibrate), false);
        } else if (isGroupChat) {
            newMsgVibrate = sharedPreferences.getBoolean(context.getString(R.string.group_notifications_new_message_vibrate), newMsgVibrateDefault);
        } else {
            newMsgVibrate = sharedPreferences.getBoolean(context.getString(R.string.notifications_new_message_vibrate), newMsgVibrateDefault);
        }

        if (chatSharedPreferences.contains(context.getString(R.string.user_notifications_new_message_light))) {
            newMsgLight = chatSharedPreferences.getString(context.getString(R.string.user_notifications_new_message_light), newMsgLightDefault);
        } else if (isGroupChat) {
            newMsgLight = sharedPreferences.getString(context.getString(R.string.group_notifications_new_message_light), newMsgLightDefault);
        } else {
            newMsgLight = sharedPreferences.getString(context.getString(R.string.notifications_new_message_light), newMsgLightDefault);
        }

        int color;
        color = 0;
        if (!newMsgLight.equals("none")) color = Color.parseColor(newMsgLight);

        ChatWindow chatWindow = applicationStateData.getAddChatWindow(jid);
        // contact thumbnail as large icon when only one chat has unread messages
        Bitmap largeIcon = null;
        if (messageStack.size() == 1) {
            largeIcon = UIUtility.loadContactThumbnailBitmap(context, chatWindow.getChatWindowId(), XmppStringUtils.parseLocalpart(jid), 0);
        }
        final int accentColor = ContextCompat.getColor(context, R.color.notification_color);

        Notification notification;

        // Creating Notification Builder

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wiva_channel_id").
                setSmallIcon(R.drawable.android_status_notification).setColor(accentColor).setContentTitle(titleText).
                setContentText(contentText).
                setStyle(inboxStyle).setGroup(GROUP_KEY_CHAT).setLights(color, ON_MS, OFF_MS).
                setSound(ringTone).setTicker(String.format(context.getString(R.string.notification_new_message_ticker), chatTitle, message)).
                setGroupSummary(true).setPriority(NotificationCompat.PRIORITY_HIGH);

        Class<?> someClass = RenvetoMainActivity.class;
        if(messageStack.size() == 1){
            someClass	= ChatActivity.class;
            if(largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)	{
                // direct reply action
                String replyLabel = context.getResources().getString(R.string.reply_label);
                RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                        .setLabel(replyLabel)
                        .build();
                PendingIntent replyPendingIntent = getReplyPendingIntent(context, jid, message);
                NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                        R.drawable.notification_reply_icon, context.getString(R.string.reply_label),replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();


                builder.addAction(replyAction);
            }
        }
        Intent intent;
        intent = new Intent(context, someClass);
        intent.setAction("UNREAD_MSG_NOTIFICATION");
        intent.putExtra("JITID_VALUE", jid);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        notification = builder.build();
        if (newMsgVibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            AlertDialogAndNotificationUtility.createNotificationChannel(context, notificationManager);
            notificationManager.notify(NOTIFICATION_ID_CHAT, notification);
        }
        if(largeIcon!= null){
            largeIcon.recycle();
        }



    }

    private static PendingIntent getReplyPendingIntent(Context context, String jid, String
            chatMessage) {
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent broadcastIntent = new Intent(context, NotificationBroadcastReceiver.class);
            broadcastIntent.putExtra("JITID_VALUE", jid);
            broadcastIntent.putExtra("FORWARD_MESSAGE_TEXT",chatMessage);
            broadcastIntent.setAction(REPLY_ACTION);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    100, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else {

            Intent intent = new Intent(context, NotificationReplyActivity.class);
            intent.putExtra("JITID_VALUE", jid);
            intent.putExtra("FORWARD_MESSAGE_TEXT", chatMessage);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(NotificationReplyActivity.class);
            stackBuilder.addNextIntent(intent);
            String replyLabel = context.getResources().getString(R.string.reply_label);
            RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                    .setLabel(replyLabel)
                    .build();

            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    private static void resetNotificationMessage(List<String> list) {
        Iterator it = messageStack.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            List<String> messageList = (List<String>) pair.getValue();
            for (String message : messageList)
                list.add(message);
        }
    }

    private static String setNotificationMessage(String message, String chatTitle, List<String> list) {
        StringBuilder sb = new StringBuilder();
        sb.append(chatTitle).append(": ").append(message).append(NEW_LINE);
        String notificationMessage = sb.toString();
        list.add(notificationMessage);
        return notificationMessage;
    }

    private static void setNotificationStummary(Context context){
        notificationSummaryText = String.valueOf(String.format(context.getString(R.string.notification_summary_text), String.valueOf(msgCount), String.valueOf(messageStack.size())));
    }

    private static void resetCount(Context context, String jid, List<String> list) {
        List<String> messageList = messageStack.get(XmppStringUtils.parseBareJid(jid));
        if (messageList == null || messageList.size() <= 0) {
            return;
        }
        synchronized (IncomingMessage.class) {
            msgCount = msgCount - messageList.size();
        }
        messageStack.remove(XmppStringUtils.parseBareJid(jid));
        list.clear();
        resetNotificationMessage(list);
        removeChatNotification(context);
        countBroadcastIntent(context);
    }

    static int getUnreadMessageCount() {
        return msgCount;
    }

    private static void removeChatNotification(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(NOTIFICATION_ID_CHAT);
        AlertDialogAndNotificationUtility.cancelNotificationOnPush(context);
    }

    public static void removeMessage(Context context, String jid, int chatWindowId) {
        if (jid == null || jid == null || jid.trim().isEmpty()){
            return;
        }

        LogUtility.error(TAG, "to remove message from jid: " + jid);
        resetMessageCount(jid);
        resetCount(context, jid, notificationMessageList);
    }

    private static int calculateMessageCount(String jid, int offset) {
        ChatWindow chatWindow = applicationStateData.getAddChatWindow(jid);

        if(applicationStateData.getFriend(chatWindow.getChatWindowId()) == null)return 0;
        int count = 0;
        if (offset > 0) {
            List<String> messageList = messageStack.get(XmppStringUtils.parseBareJid(jid));
            count = messageList == null ? 0 : messageList.size();
            count = count + offset;
        }
        setMessageCount(count, jid);
        return 0;
    }

    private static int resetMessageCount(String jid) {
        return calculateMessageCount(jid, 0);
    }

    private static void incrementMessageCount(String jid) {
        calculateMessageCount(jid, 1);
    }

    private static void setMessageCount(int newCount, String jid) {
        ChatWindow chatWindow = applicationStateData.getAddChatWindow(jid);
        long chatWindowId = chatWindow.getChatWindowId();
        int refreshMainActivity = newFriend ? RenvetoMainActivity.SET_LIST : RenvetoMainActivity.REFRESH_LIST;
        applicationStateData.getFriend(chatWindowId).setMessageCount(newCount);
        if (applicationStateData.getCurrentActivity().equals(RenvetoMainActivity.class.getSimpleName())) {
            RenvetoMainActivity.sendMessage(refreshMainActivity);
        }
    }

    public static void setMessageSent(Context context, String id) {
        RenvetoMessage renvetoMessage = (RenvetoMessage) DBAdapter.getInstance().findOne("chat", RenvetoMessage.getSelectList(), "receipt_id = ? ",
                new String[]{id}, RenvetoMessage.class, true);
        if (renvetoMessage != null && renvetoMessage.getDeliveryStatus() != RenvetoMessage.DeliveryStatus.DELIVERED) {
            renvetoMessage.setDeliveryStatus(RenvetoMessage.DeliveryStatus.SENT);
            DBAdapter.getInstance().update(renvetoMessage);
        }
        EventBus.getDefault().postSticky(new MessageUpdateEvent(renvetoMessage));

    }

    public static void setMessageDelivered(Context context, String id) {
        RenvetoMessage renvetoMessage = (RenvetoMessage) DBAdapter.getInstance().findOne("chat", RenvetoMessage.getSelectList(), "receipt_id = ? ",
                new String[]{id}, RenvetoMessage.class, true);
        if (renvetoMessage != null) {
            renvetoMessage.setDeliveryStatus(RenvetoMessage.DeliveryStatus.DELIVERED);
            DBAdapter.getInstance().update(renvetoMessage);
        }
        EventBus.getDefault().postSticky(new MessageUpdateEvent(renvetoMessage));

    }

    private static void newChatIntent(Context context, String jid) {
        Intent intent = new Intent("com.synozo.message.new.chat");
        intent.putExtra("FORWARD_TO_JID", jid);
        context.sendBroadcast(intent);
    }

    private static void chatStateBroadCastIntent(Context context,ChatState chatState,String jid) {
        Intent intent = new Intent("com.synozo.chatstate");
        intent.putExtra("chatState",chatState);
        intent.putExtra("FORWARD_TO_JID", jid);
        context.sendBroadcast(intent);
    }

    private static void countBroadcastIntent(Context context) {
        Intent intent = new Intent("com.synozo.message.count");
        intent.putExtra("WIVA_MESSAGE_COUNT", msgCount);
        context.sendBroadcast(intent);
    }

    private static void broadcastNewLocation(Context context, RenvetoMessage renvetoMessage,RenvetoLocation location) {
        Intent intent = new Intent("ACTION_UPDATE_MESSAGE");
        intent.putExtra("wivaMessage", renvetoMessage);
        intent.putExtra("SHARED_LOCATION", location);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private static void broadcastPicDownloaded(Context context, long chatWindowId) {
        Intent intent = new Intent("ACTION_PIC_DOWNLOADED");
        intent.putExtra("CHAT_WINDOW_ID", chatWindowId);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private static void broadcastIntent(Context context, RenvetoMessage renvetoMessage, boolean update) {
        Intent intent;
        if (update) {
            intent = new Intent("ACTION_UPDATE_MESSAGE");
        } else {
            intent = new Intent("com.synozo.android.services");
        }
        intent.putExtra("wivaMessage", renvetoMessage);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }
}
