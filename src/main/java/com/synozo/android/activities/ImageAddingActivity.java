/*
 * Previews one or more media items chosen for a message and lets the user browse them, write
 * captions, delete items, open an image editor and then send them on. The launch intent supplies
 * either a single item or a list, and it may also supply a forward-to contact. The selection state
 * is held in selectedMediaList, selectedMediaPosition, selectedMediaCount and selectedMedia, and
 * these must stay in step with the gallery adapter that drives the thumbnail strip. Before any
 * action switches, deletes, edits or leaves, it saves the current caption, so the text typed for
 * the item being left is written to the database first. Results from the gallery and the editor
 * return through onActivityResult, and the final list goes back to the caller or on to
 * ChatActivity.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.synozo.android.R;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.adpaters.ImageAddingGalleryAdapter;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.MasterActivity;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.Clip;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.FfmpegController;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.ImageViewerBottomBar;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.checkableimageview.CheckableImageView;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Acts as both the bottom-bar callback target (delete, edit, send, cancel and others) and the
 * custom action bar handler for its left and right buttons.
 */
public class ImageAddingActivity extends MasterActivity implements
		ImageViewerBottomBar, CustomActionBar {

	/**
	 * Working selection that delete() removes from by selectedMediaPosition before handing it to
	 * the adapter; results from the gallery replace it wholesale.
	 */
	private ArrayList<Media> selectedMediaList = new ArrayList<Media>();

	private ImageAddingGalleryAdapter adapter;

	private LayoutInflater inflater;
	private HorizontalListView galleryListHorizontal;

	/**
	 * Extra that carries the final adapter list, both in the RESULT_OK intent and in the intent
	 * that launches ChatActivity.
	 */
	public static final String MEDIA_SENT_BACK_KEY = "sendBackMedia";
	public static final String EDITED_MEDIA_RECEIVED_KEY = "editedMediaItem";
	/**
	 * A launch extra with this key holds a single Media item, and the screen then shows only that
	 * item.
	 */
	public static final String MEDIA_RECEIVED_KEY = "returnedMedia";
	/**
	 * A launch extra, or a gallery result extra, with this key holds a whole list of Media items.
	 */
	public static final String SELECTED_MEDIA_RECEIVED_KEY = "returnedMediaList";
	/**
	 * Request codes for starting other screens; edit() and onActivityResult use
	 * ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT, a separate code.
	 */
	public static final int REQUEST_CODE_ADD_FROM_GALLERY = 36000;
	public static final int REQUEST_CODE_RECEIVE_FROM_GALLERY = 37000;
	public static final int REQUEST_CODE_FORWARDTO_CONTACT = 38000;
	private ImageView imageViewer;
	/**
	 * Holds a MediaStore.Files.FileColumns media type constant, either the image or the video
	 * type, and is passed to the adapter.
	 */
	private int mediaType;
	/**
	 * Index into selectedMediaList of the item now on screen; delete() removes at this index.
	 */
	private int selectedMediaPosition;

	private Media selectedMedia;
	/**
	 * Mirrors the size of selectedMediaList; enableEffects and disableEffects decide whether to
	 * act by testing this value against zero.
	 */
	private int selectedMediaCount = 0;

	private ImageButton bottomDeleteButton;

	private ImageButton bottomEditButton;
	private ImageView playButton;
	private ImageButton bottomRightButton;

	/**
	 * Holds the delete, edit and right buttons in that order, so enableEffects and disableEffects
	 * can switch them all in one loop.
	 */
	private ImageButton[] bottomOptions;
	private EmojiconEditText captionText;
	public static final String ACTION_VIEW_IMAGE = "actionViewImage";

	public static final String ACTION_WALLPAPER = "actionWallPaper";
	public static final String ACTION_POSTER = "ACTION_POSTER";
	/**
	 * Taken from the contact passed under FORWARD_TO_JID and passed on to ChatActivity in the
	 * forward path.
	 */
	private String toJid;
	/**
	 * Filled by FfmpegController.getInfo for a single video item; updateDuration reads its
	 * duration and videoBitrate.
	 */
	private Clip clipInfo;
	private View horizGalleryParent;
	private TextView fileSizeText;
	private TextView durationText;

	public ImageAddingActivity() {
		super(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			// The gallery returns the complete new selection, so the list, count and adapter are
			// all replaced, and the first item is shown.
			case REQUEST_CODE_ADD_FROM_GALLERY:
				ArrayList<Media> mediaList = (ArrayList<Media>) data
						.getSerializableExtra(SELECTED_MEDIA_RECEIVED_KEY);
				selectedMediaList = mediaList;
				// MEDIA_TYPE is optional; when it is absent, mediaType keeps its earlier value.
				if ((data.getExtras().containsKey("MEDIA_TYPE"))) {
					mediaType = ((Integer) data.getExtras().get("MEDIA_TYPE"))
							.intValue();
				}

				selectedMediaCount = mediaList.size();
				if (selectedMediaCount <= 0)
					OnBackNavigation();

				adapter.setItemList(selectedMediaList);
				selectedMediaPosition = 0;
				setImage(adapter.getItem(0), 0);
				notifyDataSetChanged();
				break;
			// The editor sends back a new Media object, so the current caption is copied onto it
			// before it takes the old item's position in the adapter and is shown.
			case ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT:
				LogUtility.error(TAG, "media to send");
				Media editedMediaItem = (Media) data
						.getSerializableExtra(EDITED_MEDIA_RECEIVED_KEY);
				editedMediaItem.setCaption(selectedMedia.getCaption());

				adapter.replace(adapter.getPosition(selectedMedia),
						editedMediaItem, selectedMedia);
				setImage(editedMediaItem, adapter.getPosition(editedMediaItem));
				LogUtility.debug(TAG, editedMediaItem.getRelativePath());
				notifyDataSetChanged();
				break;

			default:
				break;
			}
		} else if (resultCode == Activity.RESULT_FIRST_USER) {
			OnBackNavigation();

		} else if (resultCode == Activity.RESULT_CANCELED) {

			adapter.setItemList(adapter.getItemList());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setActionBarTitle() {

	}

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		// The layout must be set before initViews, because initViews looks up every view by id.
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.activity_image_adding);

		initViews();
		setActionBarTitle();

	}

	/**
	 * Builds the adapter and wires the listeners; setImage() runs last because it fills the
	 * adapter and needs the views found above.
	 */
	private void initViews() {
		AnimationUtils.makeInAnimation(this, false);
		adapter = new ImageAddingGalleryAdapter(this,
				ImageLoaderUtils.getImageLoader(this));
		imageViewer = (ImageView) findViewById(R.id.imageViewer);
		playButton = (ImageView) findViewById(R.id.ivPlay);
		fileSizeText = (TextView) findViewById(R.id.tvFileSize);
		durationText = (TextView) findViewById(R.id.tvDuration);
		horizGalleryParent = findViewById(R.id.horizGalleryParent);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the item now on screen, using its relative path.
				ApplicationStateManagementUtility.openVideoPlay(
						ImageAddingActivity.this,
						selectedMedia.getRelativePath());
			}
		});
		galleryListHorizontal = (HorizontalListView) findViewById(R.id.effectsGallery);
		galleryListHorizontal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Saves the caption of the item being left before selectedMedia changes to the
				// tapped one.
				saveMediaCaption(captionText.getText().toString().trim());

				selectedMediaPosition = position;

				setImage(adapter.getItem(position), position);

				captionText.setText(selectedMedia.getCaption());
				// Loops up to the adapter count, but getChildAt gives null for items that are not
				// laid out, so only the visible thumbnails are unchecked before the tapped one is
				// checked.
				for (int i = 0; i < galleryListHorizontal.getAdapter()
						.getCount(); i++) {
					View child = galleryListHorizontal.getChildAt(i);
					if (child != null) {

						CheckableImageView img = (CheckableImageView) child
								.findViewById(R.id.image_view);
						img.setChecked(false);

					}
				}
				CheckableImageView img = (CheckableImageView) view
						.findViewById(R.id.image_view);
				img.setChecked(true);

			}
		});
		galleryListHorizontal.setAdapter(adapter);

		bottomDeleteButton = (ImageButton) findViewById(R.id.bottomDeleteButton);
		bottomEditButton = (ImageButton) findViewById(R.id.bottomEditButton);
		bottomRightButton = (ImageButton) findViewById(R.id.bottomRightButton);
		bottomOptions = new ImageButton[3];
		bottomOptions[0] = bottomDeleteButton;
		bottomOptions[1] = bottomEditButton;
		bottomOptions[2] = bottomRightButton;

		captionText = (EmojiconEditText) findViewById(R.id.captionText);

		captionText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Saves the caption when the field loses focus, so the text is stored even without
				// a tap on another item.
				if (!hasFocus) {
					saveMediaCaption(captionText.getText().toString().trim());
				}

			}
		});

		captionText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

					return true;
				}
				return false;
			}

		});

		setImage();
	}

	/**
	 * Needs a non-null selectedMedia. When the name is missing, it uses the file's base name, for
	 * example "/x/IMG_1.jpg" gives "IMG_1", and then it persists the item through DBAdapter.
	 */
	private void saveMediaCaption(String caption) {
		selectedMedia.setCaption(caption);
		if (selectedMedia.getName() == null) {
			selectedMedia.setName(FilenameUtils.getBaseName(selectedMedia
					.getRelativePath()));
		}
		DBAdapter.getInstance().update(selectedMedia);
	}

	/**
	 * Reads the launch intent. For a single item it shows that item, and for a list it shows the
	 * list starting at index 0. If neither key is present, nothing is shown.
	 */
	private void setImage() {
		Intent intent = this.getIntent();
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().containsKey("FORWARD_TO_JID")) {
				ContactBean contact = (ContactBean) getIntent().getSerializableExtra("FORWARD_TO_JID");
				toJid = contact.getChatWindow().getSourceJid();
			}
			if (intent.getExtras().containsKey(MEDIA_RECEIVED_KEY)) {
				Media media = (Media) getIntent().getSerializableExtra(
						MEDIA_RECEIVED_KEY);

				adapter.setBucket(media.getBucket());
				adapter.add(media);
				// Defaults to the image type; a video item switches it to video, hides the strip,
				// disables edit and probes the clip for its size and duration.
				mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
				if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
					horizGalleryParent.setVisibility(View.GONE);
					mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
					bottomEditButton.setEnabled(false);
					clipInfo = new Clip(media.getRelativePath());
					try
					{
					FfmpegController mediaController = new FfmpegController();
					mediaController.getInfo(ImageAddingActivity.this, clipInfo);
					updateDuration();
					}
					catch (Exception e) {
					}

				}
				adapter.setMediaType(mediaType);

				setImage(media, adapter.getPosition(media));

				// The item is also added to selectedMediaList so that delete and the count see the
				// same single entry as the adapter.
				selectedMediaList.add(media);
				selectedMediaPosition = selectedMediaList.indexOf(media);
				selectedMediaCount = selectedMediaList.size();

			} else if (intent.getExtras().containsKey(
					SELECTED_MEDIA_RECEIVED_KEY)) {
				selectedMediaList = (ArrayList<Media>) intent
						.getSerializableExtra(SELECTED_MEDIA_RECEIVED_KEY);
				selectedMediaCount = selectedMediaList.size();
				// The bucket is taken from the first element, so this path needs a non-empty list.
				adapter.setBucket(selectedMediaList.get(0).getBucket());
				adapter.setItemList(selectedMediaList);

				setImage(adapter.getItem(0), 0);

				notifyDataSetChanged();

			}

		}

	}

	private void setImage(final Media media, int position) {
		if (media != null) {

			adapter.setCheckedItemPosition(position);
			media.setSelected(true);
			selectedMedia = media;
			captionText.setText(selectedMedia.getCaption());
			LogUtility.error("ImageLoader", Uri.decode("file://"+ media.getRelativePath()));
			media.setThumbnailPath(media.getFileType().equals(Media.FileTypes.VIDEO)? 
					ContactsManagerUtil.getThumbnailPathForLocalFile(this, Uri.parse(media.getRelativePath())):media.getRelativePath());
			ImageLoaderUtils
					.getImageLoader(ImageAddingActivity.this)
					.displayImage(Uri.decode("file://" + media.getThumbnailPath()),
							imageViewer, new SimpleImageLoadingListener()

							{
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Shows the frame background colour while loading, and shows the play
							// overlay only for video items.
							imageViewer.setImageResource(R.color.media_frame_background);
							if(media.getFileType().equals(Media.FileTypes.VIDEO))
								playButton.setVisibility(View.VISIBLE);
							else
								playButton.setVisibility(View.GONE);
										super.onLoadingStarted(imageUri, view);
									}

									@Override
									public void onLoadingFailed(
											String imageUri,
											View view,
											FailReason failReason) {
										// Logs the cause of the failure when there is one, and
										// otherwise logs the type of the failure reason.
										String message = failReason.getType().toString();
										if (failReason.getCause() != null) {
											message = failReason.getCause().toString();
										}
										LogUtility.debug("ImageLoader", message);
										LogUtility.debug("ImageLoader", "Retrying");
										if(media.getFileType().equals(Media.FileTypes.VIDEO))
										{
										}
									}

							});

			// Runs after each display, so the buttons are enabled again once at least one item
			// exists.
			enableEffects();
		}

	}


	@Override
	public void delete(View v) {
		saveMediaCaption(captionText.getText().toString().trim());
		if (selectedMedia != null && selectedMediaCount > 0) {
			selectedMediaList.remove(selectedMediaPosition);

			selectedMediaCount--;
			if (selectedMediaCount > 0) {

				if (selectedMediaPosition >= selectedMediaCount)
					selectedMediaPosition--;

				if (selectedMediaPosition >= 0) {
					selectedMedia = adapter.getItem(selectedMediaPosition);
				}
				setImage(selectedMedia, adapter.getPosition(selectedMedia));
			} else {
				ApplicationStateManagementUtility.finishActivity(this);

			}
			adapter.setItemList(selectedMediaList);
			notifyDataSetChanged();
			disableEffects();
		}

	}

	@Override
	public void edit(View v) {
		saveMediaCaption(captionText.getText().toString().trim());
		ApplicationStateManagementUtility.launchActivityForResult(this, ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT,
				ImageEditingActivityNew.class, selectedMedia);

	}

	@Override
	public void forward(View v) {

	}

	@Override
	public void leftButtonEvent(View v) {
		OnBackNavigation();

	}

	/**
	 * Finishes without setting a result, so the caller receives the default canceled result.
	 */
	public void OnBackNavigation() {
		ApplicationStateManagementUtility.finishActivity(this);

	}

	@Override
	public void rightButtonEvent(View v) {
		// With the forward action, it launches ChatActivity with the list and toJid and then
		// finishes; otherwise it returns the list with RESULT_OK. It does the same as send() but
		// does not save the caption first.
		if (getIntent().getAction().equalsIgnoreCase("actionforwardToContact") ) {
			ArrayList<Media> mediaItems = adapter.getItemList();

			Intent intent = new Intent();
			intent.setAction("actionforwardImage");

			intent.putExtra(MEDIA_SENT_BACK_KEY, mediaItems);

			intent.putExtra("FORWARD_TO_JID", toJid);

			ApplicationStateManagementUtility.launchActivity(this,
					ChatActivity.class, intent);

			ImageAddingActivity.this.finish();
		} else {
		
			ArrayList<Media> mediaItems = adapter.getItemList();
			Intent intent = new Intent();
			intent.putExtra(MEDIA_SENT_BACK_KEY, mediaItems);
			setResult(RESULT_OK, intent);
			ApplicationStateManagementUtility.finishActivity(this);
			}
	}

	@Override
	public void download(View v) {
		AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, "download ...");

	}

	@Override
	public void more(View v) {
		AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, "more ...");
	}

	@Override
	public void cancel(View v) {
		// The caption is still written to the database before RESULT_CANCELED is set.
		saveMediaCaption(captionText.getText().toString().trim());
		setResult(RESULT_CANCELED);
		ApplicationStateManagementUtility.finishActivity(this);
	}

	@Override
	public void send(View v) {
		saveMediaCaption(captionText.getText().toString().trim());
		// Sends the list either to ChatActivity, on the forward action, or back to the caller.
		// getAction must be non-null here.
		if (getIntent().getAction().equalsIgnoreCase("actionforwardToContact")) {
			ArrayList<Media> mediaItems = adapter.getItemList();

			Intent intent = new Intent();
			intent.setAction("actionforwardImage");

			intent.putExtra(MEDIA_SENT_BACK_KEY, mediaItems);

			intent.putExtra("FORWARD_TO_JID", toJid);

			ApplicationStateManagementUtility.launchActivity(this,
					ChatActivity.class, intent);

			ImageAddingActivity.this.finish();
		} else {
		
			ArrayList<Media> mediaItems = adapter.getItemList();
			Intent intent = new Intent();
			intent.putExtra(MEDIA_SENT_BACK_KEY, mediaItems);
			setResult(RESULT_OK, intent);
			ApplicationStateManagementUtility.finishActivity(this);
		}
	}

	public void disableEffects() {
		// Acts only when no items remain: it greys out every bottom button, clears the caption and
		// blanks the viewer.
		if (selectedMediaCount == 0) {
			for (int i = 0; i < bottomOptions.length; i++) {
				bottomOptions[i].setEnabled(false);
				bottomOptions[i].setAlpha(0.5f);
			}
			captionText.setText("");
			imageViewer.setImageResource(R.color.media_frame_background);
		}

	}

	public void enableEffects() {

		if (selectedMediaCount > 0) {
			for (int i = 0; i < bottomOptions.length; i++) {
				bottomOptions[i].setEnabled(true);
				bottomOptions[i].setAlpha(1.0f);
			}
		}
		// Edit is disabled whenever the adapter's first item is a video, whichever item is
		// selected; this needs the adapter to be non-empty.
		if (adapter.getItem(0).getFileType().equals(Media.FileTypes.VIDEO))
		{
			bottomEditButton.setEnabled(false);
		}
	}

	@Override
	protected void onConnectionEvent(boolean isConnected, boolean isExplicit) {
		// nothing to do
	}

	@Override
	protected void onCallStateEvent(Boolean offHook) {
		// nothing to do
	}

	public void notifyDataSetChanged() {
		// Posts the adapter refresh to the UI thread, so callers off that thread can use it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();

			}
		});

	}

	private void updateDuration() {
		// Estimates the output size from the clip's duration and bitrate and rounds it half-up to
		// one decimal, so 3.14159 becomes "3.1" before it is inserted into the file_size_text
		// string.
		double fileSize = ImageUtility.getEstimatedVideoSize(clipInfo.duration,
				clipInfo.videoBitrate);
		
		
		BigDecimal bd = new BigDecimal(fileSize);
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		String sizeText = String.valueOf(bd.doubleValue()) ;
		sizeText = String.format(getString(R.string.file_size_text), sizeText) ;
		
		// Above 10.00 it disables the right button and shows an error dialog; below 1.00 it shows
		// the value times 1000 with a "KB" label instead.
		if(fileSize > 10.00)
		{
			bottomRightButton.setEnabled(false);
			AlertDialogAndNotificationUtility.showCloseDialog(ImageAddingActivity.this, getString(R.string.video_size_error_message));
		}
		else if (fileSize < 1.00) {
			
			// For example, 0.4567 becomes 456.7, which rounds to 457, and the label reads "457
			// KB".
			double d = fileSize * 1000;
			String s =""+Math.round(d);
			long l = Long.parseLong(s);
			sizeText = l +" KB";
		}

		fileSizeText.setVisibility(View.VISIBLE);
		fileSizeText.setText(sizeText);
		durationText.setVisibility(View.VISIBLE);
		// The duration is multiplied by 1000 before formatting, so 12.5 becomes 12500.0.
		durationText.setText(DateTimeUtility.formatDurationTime((clipInfo.duration*1000.0))) ;
		
		
		LogUtility.error(TAG, "clipInfo duration: "+clipInfo.duration);
		LogUtility.error(TAG, "clipInfo fileSize: "+ImageUtility.getEstimatedVideoSize(clipInfo.duration,
				clipInfo.videoBitrate));
 	}

	/**
	 * This receiver and every handler below it are empty, so this screen ignores the message,
	 * chat, presence, network, update, backup and call events it is given.
	 */
	@Override
	protected void onReceiptReciever(RenvetoMessage message) {

	}

	@Override
	protected void onNewReceiver(Context context, Intent intent) {

	}

	@Override
	protected void onNewChatReciever(Context context, Intent intent) {

	}

	@Override
	protected void onChatStateReciever(Context context, Intent intent) {

	}

	@Override
	protected void onGroupUpdateReciever(Context context, Intent intent) {


	}

	@Override
	protected void onPresenceChangedReciever(Context context, Intent intent) {

	}

	@Override
	protected void onNetworkReciever(boolean connectionAvailable) {

	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent) {

	}

	@Override
	protected void onUpgradeReceiver(Context context, Intent intent) {

	}

	@Override
	protected void onBackupReciever(Context context, Intent intent) {

	}

	@Override
	protected void onMsgCountReciever(Context context, Intent intent) {

	}

	@Override
	protected void onCallCountReciever(Context context, Intent intent) {

	}

	@Override
	protected void onCallReciever(Context context, Intent intent) {

	}

}
