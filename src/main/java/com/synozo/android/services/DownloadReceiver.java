/*
 * Handles DownloadManager completion broadcasts for media the app queued, matching each download
 * id to a Media entry through the map in ApplicationStateData. On success it opens the downloaded
 * file and, by media type, hands it to ImageUtility to save it. It then updates the Media and its
 * chat row in the database and posts a sticky MessageUpdateEvent. Avatar and post downloads leave
 * early, and avatars send an ACTION_PIC_DOWNLOADED broadcast instead. Successful and failed
 * downloads remove the id from the map, except when saving throws.
 */
package com.synozo.android.services;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.events.MessageUpdateEvent;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

public class DownloadReceiver extends BroadcastReceiver {
	private static String TAG = DownloadReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Reuses the DownloadManager held by WivaMessageService when it is set, and otherwise
		// looks it up from the context.
		DownloadManager mDm = WivaMessageService.mDm;
		ApplicationStateData applicationStateData = ApplicationStateData.getInstance();
		if(mDm == null){
			mDm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		}
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// Falls back to 0 when the broadcast carries no download id extra.
			long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Null for ids the app did not record; on success the file is then not saved, but the
			// map entry is still removed.
			Media media = applicationStateData.getDownloadMediaMap().get(extraDownloadId);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(extraDownloadId);
			Cursor cursor = mDm.query(query);
			// An empty cursor means DownloadManager does not know this id, so only the cursor is
			// closed.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(columnIndex);
				int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
				int reason = cursor.getInt(columnReason);
				LogUtility.debug("DM Sample", "Status Check: " + status + " Reason: " + reason);
				InputStream inputStream=null;
				ParcelFileDescriptor parcelFileDescriptor = null;
				switch (status) {
				// The download is still in progress, so the map entry is kept for a later
				// broadcast.
				case DownloadManager.STATUS_PAUSED:
				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_RUNNING:
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					try {
						// Opens two handles on the same file: audio, avatar and post saving use
						// the descriptor, and photo and video saving use the stream; finally
						// closes both.
						parcelFileDescriptor = mDm.openDownloadedFile(extraDownloadId);
						Uri downloadedUri = mDm.getUriForDownloadedFile(extraDownloadId);
						inputStream = context.getContentResolver().openInputStream(downloadedUri);
						if (media != null) {
							// If this check fails, nothing is saved and the Media status is left
							// as it is, but the chat row is still updated and the event is still
							// posted.
							if (ImageUtility.checkSelfPermission(context)) {
								if(media.getFileType().equals(Media.FileTypes.AUDIO)){
									ImageUtility.saveEncryptedAudio(context, parcelFileDescriptor.getFileDescriptor(), media, downloadedUri);
								}else if (media.getFileType().equals(Media.FileTypes.PHOTO)) {
									String relativePath = ImageUtility.saveEncryptedImage(context, inputStream, media);
									if (relativePath != null) {
										// A photo uses its saved image as its own thumbnail.
										media.setRelativePath(relativePath);
										media.setThumbnailPath(relativePath);
									}
								}
								else if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
									String vidPath = ImageUtility.saveEncryptedVideo(context, inputStream, media);
									// The thumbnail path is set only when one was produced, while
									// the video path is set in every case.
									String thumbPath = ImageUtility.saveMediaThumb(vidPath, media.getName());
									if (thumbPath != null)
										media.setThumbnailPath(thumbPath);
									media.setRelativePath(vidPath);
								}
								else if (media.getFileType().equals(Media.FileTypes.AVATAR)) {
									ImageUtility.savefile(media, parcelFileDescriptor.getFileDescriptor(), media.getName());
									applicationStateData.getDownloadMediaMap().remove(extraDownloadId);
									parcelFileDescriptor.close();
									if (null != inputStream)
										inputStream.close();
									// The avatar-downloaded flag in the database is set only for
									// chat window id 1, while every avatar download broadcasts its
									// window id.
									if (media.getChatWindowId() == 1) 
										DBAdapter.getInstance().setAvatarDownloaded(true);
									broadcastPicDownloaded(context, media.getChatWindowId());
									// Avatars skip the status update, the chat change and the
									// event below; finally still runs after this return.
									return;
								}
								else if (media.getFileType().equals(Media.FileTypes.POST)) {
									ImageUtility.savePostFile(media, parcelFileDescriptor.getFileDescriptor(), media.getName());
									applicationStateData.getDownloadMediaMap().remove(extraDownloadId);
									// Posts are saved and dropped from the map, with no status
									// update, chat change or event.
									return;
								}
								// Reached for audio, photo, video and any other type once saving
								// has returned.
								media.setStatus(Media.FileStatus.DOWNLOADED.ordinal());
								DBAdapter.getInstance().update(media);
							}
							long chatId = media.getChatId();
							RenvetoMessage chat = DBAdapter.getInstance().getChat(chatId);
							if (chat != null) {
								// Prefixes the stored body; for example, body "hi" with media
								// "a.jpg" becomes "media downloaded: a.jpg : hi"; the media is
								// attached after the database update, for the event.
								chat.setBody("media downloaded: "+ media.getName() + " : "+ chat.getBody());
								DBAdapter.getInstance().update(chat);
								chat.setMedia(media);
							}
							// Posted even when chat is null; being sticky, it also reaches a
							// subscriber that registers later.
							EventBus.getDefault().postSticky(new MessageUpdateEvent(chat));
						}
						applicationStateData.getDownloadMediaMap().remove(extraDownloadId);
					}catch (IOException e) {
						LogUtility.error(TAG, e);
					}
					catch (Exception e) {
						LogUtility.error(TAG, e);
					}
					finally{
						try {
							if (inputStream != null)
								inputStream.close();
							if (parcelFileDescriptor != null)
								parcelFileDescriptor.close();
						}catch (IOException e) {
							LogUtility.error(TAG, e);
						}
					}
					break;
				case DownloadManager.STATUS_FAILED:
					// A failed download is dropped from the map without touching the chat or
					// posting an event.
					applicationStateData.getDownloadMediaMap().remove(extraDownloadId);
					break;
				}
			}
			cursor.close();
		}
	}
	/**
	 * Sends the window id as a long extra named CHAT_WINDOW_ID.
	 */
	private void broadcastPicDownloaded(Context context, long chatWindowId) {
		Intent broadcastedIntent = new Intent("ACTION_PIC_DOWNLOADED");
		broadcastedIntent.putExtra("CHAT_WINDOW_ID", chatWindowId);
		if (context != null) 
			context.sendBroadcast(broadcastedIntent);
	}
}
