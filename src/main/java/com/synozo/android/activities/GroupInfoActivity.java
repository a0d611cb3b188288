/*
 * Shows and edits one group chat's details: subject, avatar, participants, the favourite and mute
 * switches, and the exit or delete action. onCreateSub builds the views through initViews and
 * reads the group jid from the "id" extra. resetGroupInfo then fills participantsList, which the
 * adapter, the participant count text and the contact-picker extras all share, and it runs again
 * on each group update broadcast. Local edits (subject, avatar, adding, removing or promoting
 * participants, leaving) change participantsList and the shared ChatWindow, then hand the new
 * state to GroupManager and post an inline event into the chat. Results from the picture chooser,
 * cropper, camera, subject editor and contact picker each come back through onActivityResult,
 * keyed by request code.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.adpaters.EventItems;
import com.synozo.android.adpaters.GroupParticipantListAdapter;
import com.synozo.android.adpaters.MediaGalleryAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.beans.Media;
import com.synozo.android.constants.GroupNotificationType;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.CroppingUtils;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.ListUtil;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.swipelistview.BaseSwipeListViewListener;
import com.synozo.android.widget.swipelistview.SwipeListView;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.jxmpp.jid.Jid;

/**
 * Serves as the participant adapter's callback for delete and more actions, as the receiver of
 * GroupManager responses, and as the change listener of both footer switches. The header view
 * added to the list makes each list position one more than the adapter index, so the swipe and
 * context-menu paths subtract one.
 */
public class GroupInfoActivity extends PhotoEditingActionBarActivity
    implements GroupParticipantListAdapter.ParticipantListAdapterCallback, HandleServerResponse, CompoundButton.OnCheckedChangeListener {
  private static final String TAG = GroupInfoActivity.class.getCanonicalName();
  private static final int CONTEXT_ITEM_MESSAGE = 1;
  private static final int CONTEXT_ITEM_CALL = 2;
  private static final int CONTEXT_ITEM_VIEW = 3;
  private static final int CONTEXT_ITEM_REMOVE = 4;
  /**
   * Id given to the "add participants" footer row. Rows are recognised by comparing their id to it
   * with equals, not by position alone.
   */
  public static final Object nonSwipeitemId  = "-1";

  private static final int AVATAR_BOTTOM_PADDING = 93;
  private Button addParticipants;
  private LinearLayout addMoreParent;
  private View addParticipantsParent;

  private SwipeListView list;
  private RelativeLayout avatarContainer;
  private ImageView avatarPic;
  private TextView participantsNames;
  private Handler handler;
  private GridView mediaGallery;
  private ImageButton newMessageBtn;
  private TextView textSendMessage, exitgroupText;
  private ImageView deleteBtn;
  private View muteBtnDivider, deleteBtnParent;
  private TextView groupCreateDate;
  private ImageView editPic;
  private TextView groupSubject;
  private ImageView muteImage;
  private GroupParticipantListAdapter adapter;
  private ViewGroup mainParent;
  private View activityRootView, soundsParent, newSubjectParent, clearConversationBtn, noParticipantParent;

  /**
   * The rows the adapter shows, in the order resetGroupInfo lays out: the user's own entry first
   * while still a member, then the members, then the footer for owners. Every count, removal and
   * server update here reads this list.
   */
  private List<ContactBean> participantsList = new ArrayList<>();
  /**
   * Selection returned by the contact picker. Only the contact-picker result case reads it.
   */
  private List<ContactBean> newParticipantsList;

  private String avatarPath;
  private String avatarName;
  private String subjectText;
  /**
   * Extras for the contact picker. The map holds the participantsList object itself under
   * "participantsToRemove", so entries added to the list later, such as the owner's footer, are
   * visible through it.
   */
  private Map<String, Serializable> renvetoContactsIntentPutExtra = new HashMap<>();
  private MediaGalleryAdapter galleryAdapter;
  private boolean isMediaTab = false;
  private TextView createdBy;

  private SwitchCompat switchCompatFavorite;
  private SwitchCompat switchCompatMute;
  private String groupJid;
  private String owner, admin, fromJid;
  private ImageView groupAvatar;
  /**
   * Shared state for this group. The switches and the leave and delete paths change it and store
   * it back with setChatWindow.
   */
  private ChatWindow groupChatWindow;
  /**
   * Flag handed to the picture chooser dialog. It starts false and becomes true once updateAvatar
   * has run on this screen.
   */
  private boolean removeItem;
  private SearchView searchView;
  private ContactBean contact;
  private int moreMenuItemPosition;

  @Override
  public void onCreateSub( Bundle savedInstanceState ) {

    super.onCreateSub( savedInstanceState );
    setContentView( R.layout.group_info_layout );
    initViews();
    // Registers the participant list so its rows get the menu built in onCreateContextMenu.
    registerForContextMenu( list );
    // The user's own jid. It keeps the user's own row through picker results, excludes it from
    // swiping, and skips it on click.
    fromJid = ApplicationStateData.getInstance().getLogin().getUserJid();
    removeItem = false;

    Intent intent = getIntent();
    if ( intent != null ) {
      intent.getAction();
      // Precondition: the launching intent carries a HashMap under "id". Only its "GROUP_JID"
      // entry is read.
      HashMap<String, String> renvetoBundle = ( HashMap<String, String> ) getIntent().getSerializableExtra( "id" );
      groupJid = renvetoBundle.get( "GROUP_JID" );

      // Every part of the screen depends on groupJid, so the fill runs only after groupJid has
      // been read.
      resetGroupInfo();
    }
  }

  /**
   * Rebuilds participantsList from RenvetoManager and then lays it out as follows. If the group is
   * not left, the user's own entry is at index 0. If the group is owned, the "add participants"
   * footer entry is last. Leaving, removing and case ADD_GROUP_CONTACTS_REQ_CODE all depend on this layout. It runs again
   * on every group update broadcast.
   */
  private void resetGroupInfo() {
    if ( groupJid != null ) {
      // Fetches this group's ChatWindow from application state. Everything below reads its owned
      // and left flags, nickname and dates.
      groupChatWindow = ApplicationStateData.getInstance()
          .getAddChatWindow( groupJid, ChatWindow.ChatType.GROUP );
      // Non-owners see a greyed subject and get no avatar edit or add-participant control, and
      // their owner jid comes from GroupManager. For owners, the user is the owner.
      if ( ! groupChatWindow.isOwned() ) {
        owner = GroupManager.getGroupOwner( groupChatWindow.getChatWindowId() );
        groupSubject.setTextColor( ContextCompat.getColor( this, R.color.profile_subject_disable_color ) );
        editPic.setVisibility( View.GONE );
        addParticipantsParent.setVisibility( View.GONE );
      } else {
        owner = fromJid;
        editPic.setVisibility( View.VISIBLE );
      }
      admin = GroupManager.getGroupAdmin( groupChatWindow.getChatWindowId() );
      // Fall back to the owner when no admin is known
      if ( admin == null ) {
        admin = owner;
      }

      // A group the user has left swaps exit for delete in the footer and shows the no-participant
      // panel in place of the subject panel.
      if ( groupChatWindow.isLeft() ) {
        newSubjectParent.setVisibility( View.GONE );
        noParticipantParent.setVisibility( View.VISIBLE );
        exitgroupText.setText( getString( R.string.delete_group ) );
        deleteBtn.setImageResource( R.drawable.groupinfo_delete_icon );
      } else {
        noParticipantParent.setVisibility( View.GONE );
      }

      // File name for the cropped avatar, e.g. "avatar-42" for chat window id 42. The gallery and
      // camera crop calls use it.
      avatarName = "avatar-" + groupChatWindow.getChatWindowId();
      subjectText = groupChatWindow.getNickname();
      groupSubject.setText( subjectText );
      setAvatar( groupChatWindow );
      participantsList = RenvetoManager.getGroupParticipants( groupChatWindow.getSourceJid() );

      ChatWindow fromChatWindow = ApplicationStateData.getInstance().getChatWindow( fromJid );

      // While the user is still a member, an entry for the user is inserted at index 0 and named
      // with the GROUP_YOU string. It starts as Participant/Member and is raised to
      // Moderator/Admin for owners, so isAdmin and the menu judge it like any other entry.
      if ( ! groupChatWindow.isLeft() ) {
        ContactBean fromContact = new ContactBean( fromChatWindow );
        GroupParticipants gp = new GroupParticipants( GroupParticipants.Roles.Participant, GroupParticipants.Affiliations.Member );
        if ( groupChatWindow.isOwned() ) {
          gp.setRole( GroupParticipants.Roles.Moderator );
          gp.setAffiliation( GroupParticipants.Affiliations.Admin );
        }

        fromContact.setGroupParticipant( gp );
        // setChecked fires onCheckedChanged when the value changes, and that handler stores the
        // same flag back on the chat window. The favourite switch is only set while the user is a
        // member.
        switchCompatFavorite.setChecked( groupChatWindow.isFavourite() );
        fromContact.setName( getString( R.string.GROUP_YOU ) );
        participantsList.add( 0, fromContact );
      }

      switchCompatMute.setChecked( groupChatWindow.isMute() );

      // The count is taken before the footer is appended, so it includes the user's own row but
      // not the footer. The second format argument is 50, the same cap that the add-participant
      // paths enforce.
      participantsNames.setText( String
          .format( getText( R.string.BROADCAST_PARTICIPANTS_NAME )
              .toString(), participantsList.size(), 50 ) );
      // Stores the list object itself, not a copy, so the footer appended below also appears in
      // these extras.
      renvetoContactsIntentPutExtra.put( "participantsToRemove", ( Serializable ) participantsList );
      adapter.setOwner( groupChatWindow.isOwned() );

      if ( groupChatWindow.isOwned() ) {
        // The footer row exists only for owners and must stay the last element. Case ADD_GROUP_CONTACTS_REQ_CODE and
        // leaving the group strip it by checking the last index.
        ContactBean footerContact = new ContactBean( new ChatWindow( nonSwipeitemId.toString() ) );
        footerContact.setName( getString( R.string.BROADCAST_ADD_PARTICIPANTS ) );
        footerContact.setId( nonSwipeitemId );
        participantsList.add( footerContact );
      }

      adapter.setItemList( participantsList );
      adapter.notifyDataSetChanged();
      ;
      String visibleDate;
      // The created-by line is filled only when the creator's chat window and its nickname are
      // known; otherwise the view keeps its earlier text. The date comes from the group's stored
      // create time, passed to Date as milliseconds.
      String createdBJID = groupChatWindow.getCreatedBy();
      ChatWindow createdUser = applicationStateData.getChatWindow( createdBJID );
      if ( createdUser != null && createdUser.getNickname() != null ) {
        String createdBy = createdUser.getNickname();

        visibleDate =
            DateTimeUtility.formatUserFriendlyDate( new Date( groupChatWindow.getCreateDate() ) );
        this.createdBy.setText( String.format( getString( R.string.created_by ), createdBy, visibleDate ) );
      }
    }

    // Also runs when groupJid is null. setActionBarTitle then shows the default title while
    // subjectText has not been set.
    setActionBarTitle( subjectText );
  }

  @Override
  protected void onUpdateReceiver( Context context, Intent intent ) {
  }

  @Override
  protected void onNewReceiver( Context context, Intent intent ) {
  }

  @Override
  protected void onGroupUpdateReciever( Context context, Intent intent ) {
    // Each group update broadcast rebuilds participantsList and the views from stored state.
    resetGroupInfo();
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    super.onActivityResult( requestCode, resultCode, data );

    switch ( requestCode ) {

      case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_STORAGE:
        if ( resultCode == RESULT_OK ) {
          // Resolves the picked image through MediaStore to a file path and sends it to the
          // cropper. The crop result comes back under REQUEST_CODE_CROP.
          Uri imageUri = data.getData();
          Cursor mediaCursor = ImageUtility.getMediaStoreCursor( this, imageUri );
          if ( mediaCursor != null && mediaCursor.moveToFirst() ) {
            int dataIndex = mediaCursor.getColumnIndex( android.provider.MediaStore.Images.Media.DATA );
            String picturePath = mediaCursor.getString( dataIndex );
            CroppingUtils.beginCrop( this, Uri.fromFile( new File( picturePath ) ), avatarName );
            mediaCursor.close();
          } else {
            if ( mediaCursor != null ) {
              mediaCursor.close();
            }
            Drawable d = new BitmapDrawable( getResources(), data.getData().getPath() );
            avatarPic.setImageDrawable( d );
            avatarPath = data.getData().getPath();
            updateAvatar( avatarPath, groupJid, groupChatWindow.getChatWindowId() );
          }
        }
        break;

      case CroppingUtils.REQUEST_CODE_CROP:
        // handleCrop draws the result into avatarPic. The upload starts only when
        // getUriOfOnActivityResult returns a URI.
        CroppingUtils.handleCrop( this, resultCode, data, avatarPic );
        if ( getUriOfOnActivityResult() != null ) {
          avatarPath = getUriOfOnActivityResult().getPath();
          updateAvatar( avatarPath, groupJid, groupChatWindow.getChatWindowId() );
        }
        break;

      case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
        // The flag is cleared before the result code is checked, so a cancelled capture also
        // resets it.
        WivaMessageService.setCameraOpen( false );
        if ( resultCode == RESULT_OK ) {
          // With no returned URI, the photo comes from the last photo the camera took and is
          // cropped like a gallery pick.
          if ( ( data == null ) || data != null && data.getData() == null ) {
            CroppingUtils.beginCrop( this, getUriOfLastPhotoTaken(), avatarName );
          } else if ( data.getExtras() == null ) {
            Toast.makeText( getApplicationContext(), "No extras to retrieve!", Toast.LENGTH_SHORT )
                .show();
            String filePath = null;
            if ( getUriOfLastPhotoTaken() != null ) {
              filePath = getUriOfLastPhotoTaken().getPath();
            }

            if ( filePath != null ) {
              BitmapDrawable thumbnail = new BitmapDrawable( getResources(), filePath );
              avatarPic.setImageDrawable( thumbnail );
              avatarPic.setImageDrawable( thumbnail );
              avatarPath = filePath;
              updateAvatar( avatarPath, groupJid, groupChatWindow.getChatWindowId() );
            }
          }
        }
        break;

      case 4200:
        // Any result other than cancel is read. A blank or whitespace-only subject is ignored.
        if ( resultCode != RESULT_CANCELED ) {
          String text = data.getStringExtra( InfoEditActivity.EDIT_FIELD_KEY );
          if ( ! text.trim().isEmpty() ) {
            // The subject is saved and sent first, then an outgoing subject-changed event is
            // logged in the chat.
            saveSubject( text );
            addInlineMessageSubjectUpdated( groupJid, false );
          }
        }
        break;
      case ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE:

        if ( resultCode == RESULT_OK ) {
          // Reconciles the picker selection with the current list, judging membership by
          // ContactBean.equals. Example: the list [You, A, B, footer] with selection [A, C] loses
          // its footer, drops B with a removed event, gains C as Participant/Member with an added
          // event, ends as [You, A, C], and gets the footer back for owners.
          newParticipantsList =
              ( List<ContactBean> ) data.getSerializableExtra( "GROUP_MEMBER_LIST" );
          if ( newParticipantsList.size() > 0 ) {

            // The footer must be stripped before the comparison. Otherwise it would count as a
            // member missing from the selection and be removed with an event.
            if ( participantsList.get( participantsList.size() - 1 )
                .getId().equals( nonSwipeitemId ) ) {
              participantsList.remove( participantsList.size() - 1 );
            }

            // Loops over a copy because participantsList is changed inside the loop. The copy also
            // holds the old membership for the add pass below.
            List<ContactBean> participantList4Removal = new ArrayList<ContactBean>();
            participantList4Removal.addAll( participantsList );
            for ( ContactBean item : participantList4Removal ) {
              if ( ! newParticipantsList.contains( item ) ) {
                // The user's own row is kept even when it is absent from the selection.
                if ( ! item.getId().equals( fromJid ) ) {
                  participantsList.remove( item );
                  addInlineMessageRemoveParticipant(
                      ApplicationStateData.getInstance().getChatWindow( groupJid ), item.getName() );
                }
              }
            }

            for ( ContactBean item : newParticipantsList ) {
              if ( ! participantList4Removal.contains( item ) ) {
                item.setGroupParticipant( new
                    GroupParticipants( GroupParticipants.Roles.Participant, GroupParticipants.Affiliations.Member ) );
                participantsList.add( item );
                addInlineMessageAddParticipant(
                    ApplicationStateData.getInstance().getChatWindow( groupJid ), item.getName() );
              }
            }

            // The footer is stripped at this point, so the count covers the members plus the user.
            participantsNames.setText( String.format( getText( R.string.BROADCAST_PARTICIPANTS_NAME )
                    .toString(), participantsList.size(),
                50 ) );
            renvetoContactsIntentPutExtra.put( "participantsToRemove", ( Serializable ) participantsList );

            Set<String> participantsJids = ListUtil.convertContactListIntoJidSet( participantsList );

            // The updated list goes out with owner and admin. The footer is re-added only after
            // this call, so it is not part of what is sent.
            GroupManager.getInstance()
                .sendUpdatedParticipants( groupSubject.getText().toString()
                        .trim(), groupJid, participantsJids,
                    groupChatWindow, participantsList, owner, admin, this );
            if ( groupChatWindow.isOwned() ) {
              ContactBean footerContact = new ContactBean( new ChatWindow( nonSwipeitemId.toString() ) );
              footerContact.setName( getString( R.string.BROADCAST_ADD_PARTICIPANTS ) );
              footerContact.setId( nonSwipeitemId );
              participantsList.add( footerContact );
            }
            adapter.setItemList( participantsList );
            adapter.notifyDataSetChanged();
          }
        }
        break;
      // Return from the storage permission screen, request code REQUEST_CODE_GALLERY. The camera
      // is retried without asking again.
      case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
        openCamera( false );
        break;
    }
  }

  /**
   * Stores the new avatar as a Media row in NOT_STARTED state, sends a base64 thumbnail of it to
   * the group, then starts the file upload. The file comes from the avatarPath field, which every
   * caller sets to the value it passes as path.
   */
  public void updateAvatar( String path, String jid, long groupid ) {
    // From here on, the picture chooser opens with removeItem set to true.
    removeItem = true;
    String fullPath = avatarPath;
    String filename = FilenameUtils.getBaseName( fullPath );
    String fileExtension = FilenameUtils.getExtension( fullPath );
    Media toBeUploaded = new Media();
    toBeUploaded.setChatWindowId( groupid );
    toBeUploaded.setMedia_url( "" );
    toBeUploaded.setRelativePath( fullPath );
    toBeUploaded.setName( filename );
    toBeUploaded.setFileExtension( fileExtension );
    toBeUploaded.setStatus( Media.FileStatus.NOT_STARTED.ordinal() );
    // The record is stored before the thumbnail is built from it.
    DBAdapter.getInstance().insert( toBeUploaded );
    String thumb = ImageUtility.getBase64EncodedThumb( toBeUploaded );
    GroupManager.getInstance().sendUpdatedGroupAvatar( thumb, groupJid, groupChatWindow,
        participantsList, owner, admin, this );
    ImageUtility.uploadGroupAvatar( avatarPath, groupJid, groupid, this, this, false );
  }

  /**
   * Updates the header and action bar locally first, then sends the subject to the jids of every
   * listed entry through GroupManager, along with owner and admin.
   */
  private void saveSubject( String text ) {
    groupSubject.setText( text );
    subjectText = text;
    setActionBarTitle( subjectText );
    Set<String> participantsJids = ListUtil.convertContactListIntoJidSet( participantsList );
    GroupManager.getInstance()
        .sendUpdatedSubject( text, groupJid, participantsJids, groupChatWindow, participantsList, owner, admin, this );
  }

  /**
   * Header and footer layouts are inflated unattached and added to the list below. Most controls
   * are looked up inside them rather than in the activity layout.
   */
  private void initViews() {
    noParticipantParent = findViewById( R.id.noParticipantParent );
    View footer = View.inflate( this, R.layout.group_info_footer_layout, null );
    View headerLayout = View.inflate( this, R.layout.group_info_header_layout, null );
    createdBy = ( TextView ) footer.findViewById( R.id.tvCreatedBy );

    // newMessageBtn
    newMessageBtn = ( ImageButton ) headerLayout.findViewById( R.id.newMessageBtn );
    newMessageBtn.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        DoMessage();
      }
    } );

    textSendMessage = ( TextView ) headerLayout.findViewById( R.id.textSendMessage );
    textSendMessage.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        DoMessage();
      }
    } );

    newSubjectParent = headerLayout.findViewById( R.id.newSubjectParent );

    switchCompatFavorite = ( SwitchCompat ) footer.findViewById( R.id.scFavorite );
    switchCompatFavorite.setOnCheckedChangeListener( this );

    switchCompatMute = ( SwitchCompat ) footer.findViewById( R.id.scMute );
    switchCompatMute.setOnCheckedChangeListener( this );

    soundsParent = footer.findViewById( R.id.soundsParent );
    soundsParent.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        openNotificationSettings();
      }
    } );

    mediaGallery = ( GridView ) findViewById( R.id.mediaGallery );
    galleryAdapter = new MediaGalleryAdapter( this, ImageLoaderUtils.getImageLoader( this ) );
    galleryAdapter.setFlag( "actionforwardImage" );
    mediaGallery.setAdapter( galleryAdapter );
    mainParent = ( ViewGroup ) findViewById( R.id.mainParent );

    participantsNames = ( TextView ) headerLayout.findViewById( R.id.participantsNames );
    avatarPic = ( ImageView ) headerLayout.findViewById( R.id.avatarPic );
    avatarPic.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // Opens the viewer only when a stored thumbnail exists for this group's chat window id.
        if ( UIUtility.isPhotoThumbnailExist( GroupInfoActivity.this, groupChatWindow.getChatWindowId() ) ) {
          viewImage();
        }
      }
    } );

    handler = new Handler();

    mediaGallery.setOnScrollListener( ImageLoaderUtils.getPauseOnScrollListener( this ) );
    groupSubject = ( TextView ) headerLayout.findViewById( R.id.groupsubject );
    groupSubject.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // Only owners can open the subject editor.
        if ( groupChatWindow.isOwned() ) {
          editSubject();
        }
      }
    } );
    editPic = ( ImageView ) headerLayout.findViewById( R.id.editPic );

    editPic.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( View v ) {
        openCamera();
      }
    } );

    avatarContainer = ( RelativeLayout ) headerLayout.findViewById( R.id.avatarParent );

    list = ( SwipeListView ) findViewById( R.id.groupContactsList );
    // Header and footer are attached before setAdapter. The header shifts each list position one
    // past its adapter index.
    list.addHeaderView( headerLayout );
    list.addFooterView( footer );

    adapter = new GroupParticipantListAdapter( this, R.layout.renveto_slideable_contact_list_item,
        new ArrayList<ContactBean>(), false );
    adapter.setCallback( this );

    list.setSwipeListViewListener( new BaseSwipeListViewListener() {

      @Override
      public void onClickFrontView( int position ) {
        // position - 1 turns the list position into an adapter index past the header.
        ContactBean item = adapter.getItem( position - 1 );

        if ( item == null ) {
          return;
        }
        // Nothing happens without a connection.
        if ( ! RenvetoManager.isConnectedNotification( GroupInfoActivity.this ) ) {
          return;
        }
        // The footer row opens the contact picker unless 50 or more entries are listed. The count
        // includes the user and the footer, so an owner with 48 members has 1 + 48 + 1 = 50 and is
        // refused.
        if ( item != null && item.getId().equals( nonSwipeitemId ) ) {
          if ( participantsList.size() >= 50 ) {
            AlertDialogAndNotificationUtility
                .showToastMessageShortCentre( GroupInfoActivity.this, String.format( GroupInfoActivity.this.getString(
                        R.string.BROADCAST_PARTICIPANTS_MAX ),
                    String.valueOf( 50 ) ) );
          } else {
            ApplicationStateManagementUtility.launchActivityForResult( GroupInfoActivity.this, ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE,
                AllContactsActivity.class, renvetoContactsIntentPutExtra, "MULTICAST" );
          }
        } else {
          // Tapping the user's own row does nothing.
          if ( ! item.getId().equals( fromJid ) ) {
            openContactInfo( item.getChatWindow() );
          }

        }
      }

      @Override
      public int onChangeSwipeMode( int position ) {
        int mode = - 1;
        if ( isNonSwipeRow( position - 1 ) ) {
          // no swiping on this row
          mode = 0;
        }
        return mode;
      }
    } );

    list.setAdapter( adapter );

    list.setOnItemClickListener( new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // getItemAtPosition accounts for the header itself, so no offset is applied here. Header
        // and footer views give null and are skipped.
        ContactBean contactBean = ( ContactBean ) parent.getItemAtPosition( position );
        if ( contactBean != null ) {
          openContactInfo( contactBean.getChatWindow() );
        }
      }
    } );

    searchView = ( SearchView ) headerLayout.findViewById( R.id.searchBox );
    searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextSubmit( String query ) {
        // The adapter's filter runs both on submit and on every text change. Returning false
        // leaves the SearchView's default handling in place.
        adapter.getFilter().filter( query );
        return false;
      }

      @Override
      public boolean onQueryTextChange( String newText ) {
        adapter.getFilter().filter( newText );
        return false;
      }
    } );

    addParticipantsParent = headerLayout.findViewById( R.id.addParticipantParent );
    addParticipants = ( Button ) headerLayout.findViewById( R.id.addParticipant );
    addParticipants.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        if ( ! RenvetoManager.isConnectedNotification( GroupInfoActivity.this ) ) {
          return;
        }
        // Same connection check and 50-entry cap as the footer row.
        if ( participantsList.size() >= 50 ) {
          AlertDialogAndNotificationUtility
              .showToastMessageShortCentre( GroupInfoActivity.this, String.format( getString( R.string.BROADCAST_PARTICIPANTS_MAX ),
                  String.valueOf( 50 ) ) );
        } else {
          ApplicationStateManagementUtility.launchActivityForResult( GroupInfoActivity.this, ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE,
              AllContactsActivity.class, renvetoContactsIntentPutExtra, "MULTICAST" );
        }
      }
    } );

    addMoreParent = ( LinearLayout ) findViewById( R.id.addMoreParent );
    addMoreParent.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        OnClickAddParticipants();
      }

    } );
    exitgroupText = ( TextView ) footer.findViewById( R.id.tvExitGroup );
    deleteBtnParent = footer.findViewById( R.id.exitParent );
    deleteBtn = ( ImageView ) footer.findViewById( R.id.btnExit );
    clearConversationBtn = footer.findViewById( R.id.clearParent );
    muteImage = ( ImageView ) footer.findViewById( R.id.imgMute );
    muteBtnDivider = footer.findViewById( R.id.muteDivider );
    // The exit, delete and clear listeners can be wired only after these footer views have been
    // found.
    setListeners();
  }

  private void openCamera() {
    openCamera( true );
  }

  /**
   * storagePermissionsRequested false is used when returning with REQUEST_CODE_GALLERY. If
   * permission is still missing, it then returns silently instead of showing the permission
   * prompt again.
   */
  private void openCamera( boolean storagePermissionsRequested ) {
    if ( ! RenvetoManager.isConnectedNotification( this ) ) {
      return;
    }
    // When permission is missing, the prompt is shown only on the first attempt. The return path,
    // called with false, stops here without prompting.
    boolean storagePermissionsGrantedAlready = ImageUtility.checkSelfPermission( this );
    if ( ! storagePermissionsGrantedAlready ) {

      if ( storagePermissionsRequested ) {
        // REQUEST_CODE_GALLERY is handled in onActivityResult, which retries via openCamera(false).
        RenvetoManager.showStoragePermissions( this, PermissionJustificationActivity.REQUEST_CODE_GALLERY, 114, settingsOnClickListener );
      }
      return;
    }

    // removeItem is passed to the chooser. It is true once an avatar has been set from this
    // screen.
    AlertDialogAndNotificationUtility.openChoosePictureDialog( this, removeItem );
  }

  @Override
  public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
    super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    // Request code 114: once storage is granted, the picture chooser opens.
    if ( requestCode == 114 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
      openCamera( false );
    }
  }

  private void openNotificationSettings() {
    ApplicationStateManagementUtility.launchActivity( this, UserNotificationActivity.class, groupJid );
  }

  /**
   * Takes an adapter index. Returns true for the footer and the user's own row, and false when the
   * adapter returns null.
   */
  private boolean isNonSwipeRow( int position ) {
    ContactBean item = adapter.getItem( position );
    return item != null && ( item.getId().equals( nonSwipeitemId ) || item.getId().equals( fromJid ) );
  }

  /**
   * Applies the same connection check and 50-entry cap as the header button and the footer row,
   * for taps on addMoreParent.
   */
  private void OnClickAddParticipants() {
    if ( ! RenvetoManager.isConnectedNotification( this ) ) {
      return;
    }
    if ( participantsList.size() >= 50 ) {
      AlertDialogAndNotificationUtility.showToastMessageShortCentre( this,
          String.format( getString( R.string.BROADCAST_PARTICIPANTS_MAX ), String.valueOf( 50 ) ) );
    } else {
      ApplicationStateManagementUtility.launchActivityForResult( this, ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE,
          AllContactsActivity.class, renvetoContactsIntentPutExtra, "MULTICAST" );
    }
  }

  private void setListeners() {

    // The confirmation text depends on whether the group was already left, and it is formatted
    // with the subject currently shown.
    deleteBtnParent.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        String alertMessage = getString( R.string.EXIT_GROUP_CONFIRMATION );
        if ( groupChatWindow.isLeft() ) {
          alertMessage = getString( R.string.DELETE_GROUP_CONFIRMATION );
        }
        alertMessage = String.format( alertMessage, groupSubject.getText() );
        AlertDialogAndNotificationUtility
            .showConfirmationDialog( GroupInfoActivity.this, alertMessage,
                new DeleteGroupOnClickListener() );
      }
    } );

    clearConversationBtn.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // The conversation is cleared only after the positive button.
        AlertDialogAndNotificationUtility
            .showConfirmationDialog( GroupInfoActivity.this, getString(
                    R.string.DELETE_CHAT_CONFIRMATION ),
                new ClearConversationOnClickListener() );
      }
    } );
  }

  private void ShowMoreMenu() {
  }

  // isChecked , mute or unmute boolean value
  private void setMuteSwitch( boolean isChecked ) {
  }

  /**
   * A group that was already left is deleted, and the user returns to GroupActivity. Otherwise
   * leaving needs RenvetoManager.allowExit; when it is refused, a toast asks to make someone admin.
   */
  private class DeleteGroupOnClickListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick( DialogInterface dialog, int which ) {
      if ( which == DialogInterface.BUTTON_POSITIVE ) {
        if ( groupChatWindow.isLeft() ) {
          GroupManager.getInstance().deleteGroup( GroupInfoActivity.this, groupChatWindow );
          // After deleting, everything above GroupActivity is closed.
          ApplicationStateManagementUtility.launchActivityAndCloseAllAbove( GroupInfoActivity.this, GroupActivity.class, ApplicationStateManagementUtility.FINISH_ANIMATION );
        } else {
          if ( RenvetoManager.allowExit( groupChatWindow ) ) {
            GroupManager.getInstance().leaveRoom( groupJid, GroupInfoActivity.this );
            // Index 0 holds the user's own row while still a member, as resetGroupInfo lays it
            // out.
            participantsList.remove( 0 );
            // isOwned is checked before setOwned(false) below, so an owner's footer is still taken
            // off the end.
            if ( groupChatWindow.isOwned() ) {
              participantsList.remove( participantsList.size() - 1 );
            }
            // Local state is marked left and not owned and then stored, matching what
            // resetGroupInfo shows for a left group.
            groupChatWindow.setLeft( true );
            groupChatWindow.setOwned( false );
            ApplicationStateData.getInstance().setChatWindow( groupChatWindow );
            exitgroupText.setText( getString( R.string.delete_group ) );
            deleteBtn.setImageResource( R.drawable.groupinfo_delete_icon );
            newSubjectParent.setVisibility( View.GONE );
            noParticipantParent.setVisibility( View.VISIBLE );
            editPic.setVisibility( View.GONE );
            groupSubject.setTextColor( ContextCompat.getColor( GroupInfoActivity.this, R.color.profile_subject_disable_color ) );
            addParticipantsParent.setVisibility( View.GONE );
            adapter.setItemList( participantsList );
            adapter.notifyDataSetChanged();
            addInlineMessageLeft( groupChatWindow );
          } else {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre( GroupInfoActivity.this, getText( R.string.group_make_admin_message ).toString() );
          }
        }
      }
    }
  }

  private class ClearConversationOnClickListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick( DialogInterface dialog, int which ) {
      if ( which == DialogInterface.BUTTON_POSITIVE ) {
        RenvetoManager.deleteConversation( GroupInfoActivity.this, groupChatWindow );
      }
    }
  }

  private class MuteOnClickListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick( DialogInterface dialog, int which ) {
      if ( which == DialogInterface.BUTTON_POSITIVE ) {
        RenvetoManager.muteConversation( groupChatWindow );
      }
    }
  }

  @Override
  public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
    // Each switch writes its flag into the shared ChatWindow and stores it through
    // ApplicationStateData.
    int id = buttonView.getId();
    switch ( id ) {
      case R.id.scFavorite:
        groupChatWindow.setFavourite( isChecked );
        ApplicationStateData.getInstance().setChatWindow( groupChatWindow );
        break;
      case R.id.scMute:
        setMuteSwitch( isChecked );
        groupChatWindow.setIsMute( isChecked );
        ApplicationStateData.getInstance().setChatWindow( groupChatWindow );
        break;
    }
  }

  @Override
  public void deleteParticipant( int position, ContactBean item ) {
    removeParticipant( position, item );
  }

  @Override
  public void doMore( View v, int position, ContactBean item ) {
    openContextMenu( v );
  }

  @Override
  public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {

    AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo ) menuInfo;
    // Offset by one for the header. Entries without group participant data get no menu, and
    // neither does the user's own entry.
    ContactBean contact = adapter.getItem( info.position - 1 );
    if ( contact != null && contact.getGroupParticipant() != null ) {

      if ( ! contact.getChatWindow().getSourceJid().equals( ApplicationStateData.getInstance().getLogin().getUserJid() ) ) {
        if ( v.getId() == R.id.groupContactsList ) {
          super.onCreateContextMenu( menu, v, menuInfo );
          MenuInflater inflater = getMenuInflater();
          inflater.inflate( R.menu.group_more_menu, menu );

          // Entries that are already Admin or Owner lose makeAdmin. For non-owners, both makeAdmin
          // and remove are dropped.
          if ( isAdmin( contact ) ) {
            menu.removeItem( R.id.makeAdmin );
          }
          if ( ! groupChatWindow.isOwned() ) {
            menu.removeItem( R.id.makeAdmin );
            menu.removeItem( R.id.remove );
          }
        }
      }
    }

  }

  private ContactBean sContact;

  @Override
  public boolean onContextItemSelected( MenuItem item ) {
    // Turns the list position into an adapter index past the header. removeParticipant also uses
    // it as the participantsList index.
    int _index = (( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo()).position - 1;
    sContact = adapter.getItem( _index );
    switch ( item.getItemId() ) {
      case R.id.message:
        messageParticipant( sContact );
        return true;
      case R.id.info:
        openContactInfo( sContact.getChatWindow() );
        return true;
      case R.id.makeAdmin:
        makeAdmin( sContact );
        return true;
      case R.id.remove:
        removeParticipant( _index, sContact );
        return true;
      default:
        return super.onContextItemSelected( item );
    }
  }

  /**
   * Promotes the entry in place to Moderator/Admin, sends the whole list with a null jid set, logs
   * a made-admin event and redraws.
   */
  private void makeAdmin( ContactBean bean ) {
    bean.getGroupParticipant().setRole( GroupParticipants.Roles.Moderator );
    bean.getGroupParticipant().setAffiliation( GroupParticipants.Affiliations.Admin );

    GroupManager.getInstance().sendUpdatedParticipants( groupSubject.getText().toString(), groupJid, null, groupChatWindow, participantsList, owner, admin, this );
    addInlineMessageMakeAdmin( ApplicationStateData.getInstance().getChatWindow( groupJid ), bean.getName() );
    notifyDataSetChanged();
  }

  private void openContactInfo( ChatWindow chatWindow ) {
    RenvetoManager.openContactInfo( GroupInfoActivity.this, chatWindow );
  }

  /**
   * The event text uses GROUP_YOU and the nickname stored on the chat window at the time of the
   * call. The incoming flag is passed through unchanged.
   */
  private void addInlineMessageSubjectUpdated( String subjectJid, boolean incoming ) {
    ChatWindow chatWindow = ApplicationStateData.getInstance().getChatWindow( subjectJid );
    String inLineText = String.format( ApplicationStateData.getInstance().getAppContext().getString( R.string.GROUP_SUBJECT_CHANGED ), getString( R.string.GROUP_YOU ), chatWindow.getNickname() );

    RenvetoManager.addInlineMessage( chatWindow, inLineText, GroupNotificationType.NO_ICON, incoming, EventItems.SubjectChanged );
  }

  /**
   * These helpers format a string resource with the given name and add an inline event with its
   * icon type. Each of them passes true for incoming.
   */
  private void addInlineMessageAddParticipant( ChatWindow chatWindow, String name ) {
    String inLineText = String.format( getString( R.string.GROUP_ADDED ), name );
    RenvetoManager.addInlineMessage( chatWindow, inLineText, GroupNotificationType.ADD_USER_ICON, true, EventItems.UserAdded );
  }

  private void addInlineMessageRemoveParticipant( ChatWindow chatWindow, String name ) {
    String inLineText = String.format( getString( R.string.GROUP_REMOVED ), name );
    RenvetoManager.addInlineMessage( chatWindow, inLineText, GroupNotificationType.DELETE_USER_ICON, true, EventItems.UserDeleted );
  }

  private void addInlineMessageLeft( ChatWindow chatWindow ) {
    String inLineText = String.format( getString( R.string.GROUP_LEFT ), getString( R.string.GROUP_YOU ) );
    RenvetoManager.addInlineMessage( chatWindow, inLineText, GroupNotificationType.EXIT_USER_ICON, true, EventItems.UserLeft );
  }

  private void addInlineMessageMakeAdmin( ChatWindow chatWindow, String name ) {
    String inLineText = String.format( getString( R.string.GROUP_ADMIN_YOU ), name );
    RenvetoManager.addInlineMessage( chatWindow, inLineText, GroupNotificationType.NO_ICON, true, EventItems.MadeAdmin );
  }

  private boolean isAdmin( ContactBean contact ) {
    // An Admin or Owner affiliation counts; the role is not checked. The entry must have a group
    // participant.
    return contact.getGroupParticipant().getAffiliation().equals( GroupParticipants.Affiliations.Admin ) ||
        contact.getGroupParticipant().getAffiliation().equals( GroupParticipants.Affiliations.Owner );
  }

  private void removeParticipant( int position, ContactBean contact ) {
    // The adapter row is removed and redrawn first. The jid list is built before
    // participantsList.remove, so it still holds the removed contact when it is sent to
    // DeleteParticipant together with the shortened list.
    adapter.removeItem( position );
    notifyDataSetChanged();
    List<Jid> participantsJids = new ArrayList<>();
    participantsJids.addAll( ListUtil.convertContactListIntoJidList( participantsList ) );
    participantsList.remove( position );
    // The footer is still in the list here, so owners subtract one. Example: You, A, B and footer,
    // minus B, leaves 3 entries, and 3 - 1 = 2 is shown.
    participantsNames.setText( String.format( getText( R.string.BROADCAST_PARTICIPANTS_NAME )
        .toString(), participantsList.size() - ( groupChatWindow.isOwned() ? 1 : 0 ), 50 ) );
    GroupManager.getInstance()
        .DeleteParticipant( groupSubject.getText().toString(), groupJid, participantsJids, groupChatWindow, participantsList, owner, admin, this );

    addInlineMessageRemoveParticipant( ApplicationStateData.getInstance().getChatWindow( groupJid ), contact.getName() );
  }

  /**
   * Opens the one-to-one chat under this participant's jid and closes this screen.
   */
  private void messageParticipant( ContactBean contact ) {
    String jid = contact.getChatWindow().getSourceJid();
    HashMap<String, String> params = new HashMap<>();
    params.put( "JITID_VALUE", jid );
    ApplicationStateManagementUtility.launchActivity( GroupInfoActivity.this, ChatActivity.class, params );
    finish();
  }

  /**
   * Loads the stored thumbnail by chat window id at the round profile size. It falls back to the
   * group_profile drawable and passes the chat window's colour.
   */
  private void setAvatar( ChatWindow chatWindow ) {
    int thumbnailSize = getResources().getDimensionPixelSize( R.dimen.profile_thumb_round_size );
    Drawable thumbnail = UIUtility.loadContactPhotoThumbnail( this, chatWindow.getChatWindowId(), R.drawable.group_profile, null, thumbnailSize, chatWindow.getColor() );
    avatarPic.setImageDrawable( thumbnail );
  }

  @Override
  protected void onPauseSub() {
    if ( searchView.hasFocus() ) {
      searchView.clearFocus();
    }

    super.onPauseSub();
  }

  /**
   * Posts the redraw to the UI thread, so callers on any thread can use it. runOnUiThread runs it
   * at once when already on the UI thread, and a null adapter is skipped.
   */
  public void notifyDataSetChanged() {

    runOnUiThread( new Runnable() {
      @Override
      public void run() {
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      }
    } );
  }

  @Override
  public void onSuccessResult( BaseResponse baseResponse, Object container ) {
  }

  /**
   * Opens the group's own chat under the same JITID_VALUE key and closes this screen.
   */
  public void DoMessage() {
    HashMap<String, String> params = new HashMap<>();
    params.put( "JITID_VALUE", groupJid );
    ApplicationStateManagementUtility.launchActivity( GroupInfoActivity.this, ChatActivity.class, params );
    finish();
  }

  @Override
  public void onFailureResult( ErrorCode error, Object container ) {
  }

  @Override
  public void setActionBarTitle( String title ) {

    // The base class receives the class name. The visible title is then written straight into the
    // titleText view.
    super.setActionBarTitle( this.getClass().getSimpleName() );
    // Checks the subjectText field rather than the argument, so the default group info title shows
    // while no subject has been loaded.
    if ( subjectText == null ) {
      title = getString( R.string.title_activity_group_info );
    }
    TextView txtView = ( TextView ) findViewById( R.id.titleText );
    txtView.setText( title );
    RoundedImageView iconView = ( RoundedImageView ) findViewById( R.id.ivIcon );
    iconView.setImageResource( R.drawable.nav_group_icon );
  }

  @Override
  public void leftButtonEvent( View view ) {
    ApplicationStateManagementUtility.finishActivity( this );
  }

  @Override
  public void onBackPressed() {
    // Back and the left action-bar button both close the screen through the same utility.
    ApplicationStateManagementUtility.finishActivity( this );
  }

  /**
   * Path is the thumbnail directory plus "avatar-<id>.jpg", e.g. ".../avatar-42.jpg" for id 42.
   * The request code is also sent as an extra; no case in onActivityResult handles it.
   */
  public void viewImage() {

    Media avatarImageMedia = new Media();
    // The file name matches the avatarName that resetGroupInfo builds.
    String filename = "avatar-" + groupChatWindow.getChatWindowId();
    avatarImageMedia.setRelativePath( ImageUtility.getThumbnailPath() + File.separator + filename + ".jpg" );
    avatarImageMedia.setFileType( Media.FileTypes.AVATAR );
    Intent i = new Intent( this, AvatarImageViewerActivity.class );
    i.putExtra( "returnedMedia", avatarImageMedia );
    i.putExtra( "FORWARD_TO_JID", groupJid );
    i.putExtra( "requestCode", AvatarImageViewerActivity.REQUEST_CODE_IMAGE_VIEW );
    startActivityForResult( i, AvatarImageViewerActivity.REQUEST_CODE_IMAGE_VIEW );
  }

  private void editSubject() {
    // Passes the current subject, the screen title and a count of 25 to InfoEditActivity. The
    // edited text returns under request code 4200, which onActivityResult handles.
    Intent i = new Intent( this, InfoEditActivity.class );
    i.putExtra( "EDIT_STATUS", subjectText );
    i.putExtra( "EDIT_TITILE", getString( R.string.title_activity_group_info ) );
    i.putExtra( "EDIT_TEXT_COUNT", 25 );
    startActivityForResult( i, 4200 );
  }

}
