/*
 * Runs a one-time data migration when the broadcast arrives. If the stored bot chat window still
 * has its old nickname and no done-marker is stored, it flags the update view, renames old media
 * directories on external storage, renames the bot and rewrites an old default bot message, and
 * then stores the marker. The marker keeps the migration from repeating. The version-code entry is
 * written on every receipt where a DBAdapter exists.
 */
package com.synozo.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.LogUtility;

import java.io.File;

public class UpdateReceiver extends BroadcastReceiver{

    public static final String TAG = UpdateReceiver.class.getCanonicalName();

    private static final String LOCALILY_UPDATE = "LOCALILY_UPDATE";

    /**
     * Assigned in onReceive and read by updateBotMessages, so that helper must only run after
     * onReceive has set it.
     */
    private DBAdapter dbAdapter;

    public UpdateReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtility.error(TAG, "Application Updated");
        dbAdapter = DBAdapter.getInstance();
        // Nothing is read or written when no DBAdapter instance exists.
        if(dbAdapter != null){
            ChatWindow botChatWindow = dbAdapter.getChatWindow(ApplicationConstants.WIVA_BOT);
            LogUtility.error(TAG, "botChatWindow: " + botChatWindow);
            // No bot window, or a bot window that already has the new nickname, means there is
            // nothing to migrate.
            if(botChatWindow != null && !botChatWindow.getNickname().equalsIgnoreCase("Localily Bot")){
                LogUtility.error(TAG, "OLD botChatWindow: ");
                LogUtility.error(TAG, "botChatWindow getNickname: " + botChatWindow.getNickname());
                KeyValuePair keyValuePair = dbAdapter.getKeyValuePair(UpdateReceiver.LOCALILY_UPDATE);
                // The marker stops a second run even while the nickname check still matches.
                if(keyValuePair != null && keyValuePair.getValue().equalsIgnoreCase("true")){
                    LogUtility.error(TAG, "Application Updated Already");
                }else {
                    dbAdapter.setKeyValuePair("SHOW_UPDATE_VIEW", "true");
                    renameDirectories();
                    updateBotMessages(context);
                    // The marker is written last, so if an earlier step throws, the next receipt
                    // tries the migration again.
                    dbAdapter.setKeyValuePair(UpdateReceiver.LOCALILY_UPDATE, "true");
                }
            }else {
                LogUtility.error(TAG, "Application Updated Already botChatWindow: " + botChatWindow);
                LogUtility.error(TAG, "Application Updated Already");
            }
            // Written whether or not the migration ran.
            dbAdapter.setKeyValuePair("VERSION_CODE",
                    String.valueOf(46));
        }
    }

    private void updateBotMessages(Context context) {
        ChatWindow botChatWindow = dbAdapter.getChatWindow(ApplicationConstants.WIVA_BOT);
        if (botChatWindow != null) {
            LogUtility.error(TAG, "OLD BOT FOUND");
            // Finds the earliest message, by time ascending, in the bot window whose text equals
            // the old default string.
            RenvetoMessage message = (RenvetoMessage) dbAdapter.findOne("chat", RenvetoMessage.getSelectList(),
                    "chat_window_id= ? AND message =?",
                    new String[]{String.valueOf(botChatWindow.getId()),
                            context.getString(R.string.renveto_bot_default_message_2_old)}, "time ASC ",
                    RenvetoMessage.class, true);

            // The nickname is changed on the in-memory window and passed to ApplicationStateData;
            // only the message is written back through update.
            botChatWindow.setNickname("Localily Bot");
            ApplicationStateData.getInstance().setChatWindow(botChatWindow);

            if (message != null) {
                LogUtility.error(TAG, "OLD BOT MESSAGE FOUND :: ");
                message.setBody(context.getString(R.string.renveto_bot_default_message_2));
                message.setChatWindow(botChatWindow);
                dbAdapter.update(message);
                LogUtility.error(TAG, "OLD BOT MESSAGE UPDATED ");
            }
        }
    }

    private void renameDirectories() {
        // These paths are relative, because renameDirectory prefixes each one with the external
        // storage root.
        String DIR_PATH = File.separator +"Localily" + File.separator + "Media";
        String allImages = DIR_PATH + File.separator + "Wiva Image";
        String newAllImages = DIR_PATH + File.separator + "Localily Image";

        String allAudio = DIR_PATH + File.separator +"Wiva Audio";
        String newAllAudio = DIR_PATH + File.separator + "Localily Audio";
        String allVideo = DIR_PATH + File.separator + "Wiva Video";
        String newAllVideo = DIR_PATH + File.separator + "Localily Video";
        // The top-level directory is renamed first, so the media paths below already use the new
        // parent name.
        renameDirectory("Wiva", "Localily");
        renameDirectory(allImages, newAllImages);
        renameDirectory(allAudio, newAllAudio);
        renameDirectory(allVideo, newAllVideo);
    }

    /**
     * Resolves both names under external storage. It does nothing if the old directory is missing,
     * and when renameTo returns false the rename is skipped without logging.
     */
    private void renameDirectory(String old, String newDir) {
        String DIR_PATH = File.separator + old;
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DIR_PATH);
        String DIR_PATH_NEW = File.separator + newDir;
        File dirNew = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DIR_PATH_NEW);
        if (dir.exists()) {
            boolean isRenameSuccessful = dir.renameTo(dirNew);
            if(isRenameSuccessful)
                LogUtility.error(TAG,"DIR_PATH rename to:: " + dir);
        }
    }
}
