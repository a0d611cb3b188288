/*
 * Reads the device address book through ContentResolver queries on ContactsContract, reads video
 * ids and thumbnail paths through MediaStore, and merges device contacts with the app's stored
 * contacts and in-memory chat windows. Phone numbers read from the device pass through
 * getPhoneNumber, then refineNumber (libphonenumber E.164 formatting using the locale's country),
 * then cleanLocally and removeChr. The per-contact detail readers first find one phone data row by
 * its _ID, then use that row's CONTACT_ID to query the other data kinds of the same contact.
 * getAllContactsLocally joins device rows to the map built by getAllRenvetoContactsMapLocally from
 * DBAdapter rows and ApplicationStateData chat windows, and getAllContactsRenvetoLocally writes
 * nicknames back onto those shared chat window objects.
 */
package com.synozo.android.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Thumbnails;
import android.provider.MediaStore.Video.VideoColumns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.ContactData;
import com.synozo.android.beans.RenvetoContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instance state; fetchNumbersList is the only public method that needs an instance, and
 * it delegates to the private readContacts.
 */
public class ContactsManagerUtil {

	private static final String TAG = "ContactsManagerUtil";

	/**
	 * Queried against StructuredName rows, where the generic DATA2, DATA3 and DATA5 columns hold
	 * the given, family and middle names that readContactInfoNames reads.
	 */
	private static final String[] PROJECTION_NAMES = new String[] { Phone.DATA2, Phone.DATA5, Phone.DATA3, Phone.DATA1, Phone.NUMBER};
	/**
	 * Email.DATA2 and DATA3 are the same columns as Email.TYPE and Email.LABEL, which is how
	 * readContactInfoEmails can look those names up in a cursor built from this projection.
	 */
	private static final String[] PROJECTION_EMAIL = new String[]{ Email._ID, Email.DATA, Email.DATA2, Email.DATA3 };
	private static final String[] PROJECTION_ADDRESS = new String[]{ StructuredPostal._ID, StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.TYPE, StructuredPostal.LABEL };

	/**
	 * Holds a single column, so fetchThumbnail reads the blob at index 0.
	 */
	private static final String[] PHOTO_BITMAP_PROJECTION =
			new String[] {
					Photo.PHOTO
			};

	/**
	 * Returns a fresh list on every call, built by a full scan of the device's phone rows.
	 */
	public List<RenvetoContactBean> fetchNumbersList(Context context) {
		return readContacts(context);
	}

	/**
	 * Each Phone data row becomes at most one bean, so a contact with three numbers can yield
	 * three beans. The query asks for all columns so that getPhoneNumber finds both
	 * NORMALIZED_NUMBER and NUMBER.
	 */
	private List<RenvetoContactBean> readContacts(Context context) {
		List<RenvetoContactBean> contacts = new ArrayList<>();
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		// A null or empty cursor skips the loop and returns an empty list.
		if ((cursor != null ? cursor.getCount() : 0) > 0) {
			// The locale is read once and reused for every number in the loop.
			Locale currentLocale = DeviceInfoUtil.getCurrentLocale(context);
			while (cursor != null && cursor.moveToNext()) {
				// Contacts._ID is the same column name as the data row's _ID, so on these Phone
				// rows it yields the phone data row id rather than the contact id.
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
					String phoneNumber = getPhoneNumber(cursor, currentLocale);
					// Null only when both NORMALIZED_NUMBER and NUMBER are null on the row.
					if (phoneNumber == null) {
						LogUtility.debug(TAG, "Filtering  Phone Number :: " + phoneNumber);
						continue;
					}
					/*To filter out numbers smaller than 7 digits or greater than 15 digits*/
					if (phoneNumber.trim().length() >= 7 && phoneNumber.trim().length() <= 15) {
						// Reached for trimmed lengths 7 to 15: "+14155550123" (12 chars) passes,
						// while "12345" (5 chars) goes to the else branch and is only logged.
						RenvetoContactBean renvetoContact = new RenvetoContactBean();
						renvetoContact.setDeviceId(id);
						renvetoContact.setName(name);
						renvetoContact.setNumber(phoneNumber);
						// True when E.164 formatting succeeded or the stored number already began
						// with a plus; a number left unformatted after a parse failure or an empty
						// country stays false.
						renvetoContact.setNormalised(phoneNumber.startsWith("+"));
						// Every bean leaves here unsynced; marking them synced is left to the
						// caller.
						renvetoContact.setSynced(false);
						contacts.add(renvetoContact);
					} else {
						LogUtility.debug(TAG, "Filtering  Phone Number :: " + phoneNumber);
					}
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * The contactId argument is matched against the phone data row _ID, not the contact id.
	 * Returns null when no row matches; if several rows matched, the last one read would win,
	 * since each pass overwrites contact.
	 */
	public static ContactBean readContact(Context context, String contactId) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone._ID + " = ?",
				new String[]{contactId}, null);
		HashMap<String, List<String>> contactInfo = new HashMap<String, List<String>>();
		ContactBean contact = null;
		Locale currentLocale = DeviceInfoUtil.getCurrentLocale(context);

		if ((cursor != null ? cursor.getCount() : 0) > 0) {
			while (cursor.moveToNext()) {

				String name = cursor
						.getString(cursor
								.getColumnIndex(Contacts.DISPLAY_NAME));
				// No photo is resolved here; callers get an empty Uri.
				Uri imageUri = Uri.EMPTY;

				String phoneNumber = getPhoneNumber(cursor, currentLocale);
				contact = new ContactBean(contactId, name, phoneNumber, imageUri);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contact;
	}

	/**
	 * Collects every phone number, email and postal address of the contact that owns the given
	 * phone data row, in that order. Phone entries keep the provider's TYPE but always carry the
	 * label "Mobile"; emails use type 2 and addresses type 3 as fixed values.
	 */
	public static List<ContactBase> readContactsPhoneList(Context context, String contactId) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone._ID + " = ?",
				new String[]{contactId}, null);
		List<ContactBase> fullContactInfo = new ArrayList<>();

		if ((cursor != null ? cursor.getCount() : 0) > 0) {
			while (cursor.moveToNext()) {
				// The row found by _ID supplies the owning contact id, which keys the three inner
				// queries.
				String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));

				// Each inner cursor is closed before the next query, so at most two cursors are
				// open at once.
				Cursor phoneNoCursor = cr.query(
						Phone.CONTENT_URI,
						null,
						Phone.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (phoneNoCursor.moveToNext()) {
					final int phoneType = phoneNoCursor.getInt(
							phoneNoCursor.getColumnIndex(Phone.TYPE));
					final String phoneNo = phoneNoCursor.getString(
							phoneNoCursor.getColumnIndex(Phone.NUMBER));
					// The label stays "Mobile" even when phoneType is home, work or any other
					// type.
					ContactBase contactNumber = new ContactBase(phoneType, "Mobile", phoneNo, ContactData.CONTACT_DATA_PHONE);
					fullContactInfo.add(contactNumber);
				}
				phoneNoCursor.close();

				Cursor emailCursor = cr.query(
						Email.CONTENT_URI,
						new String[]{Email.DATA},
						Email.CONTACT_ID + " = ?",
						new String[]{id},
						null);
				while (emailCursor.moveToNext()) {
					final String eMail = emailCursor.getString(
							emailCursor.getColumnIndex(Email.DATA));
					ContactBase contactEmailId = new ContactBase(2, "Email", eMail, ContactData.CONTACT_DATA_EMAIL);
					fullContactInfo.add(contactEmailId);
				}
				emailCursor.close();

				Cursor addressCursor = cr.query(
						StructuredPostal.CONTENT_URI,
						null,
						StructuredPostal.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (addressCursor.moveToNext()) {
					// StructuredPostal.DATA is the formatted address column, so one string per
					// address is stored.
					final String address = addressCursor.getString(
							addressCursor.getColumnIndex(StructuredPostal.DATA));
					ContactBase contactAddress = new ContactBase(3, "Address", address, ContactData.CONTACT_DATA_ADDRESS);
					fullContactInfo.add(contactAddress);
				}
				addressCursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return fullContactInfo;
	}

	/**
	 * Returns every phone number of the contact owning the given phone data row. A row with no
	 * LABEL gets the localized mobile string whatever its TYPE is, so a home number without a
	 * label still shows as mobile.
	 */
	public static List<ContactBase> readContactInfoNumbers(Context context, String contactId) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone._ID + " = ?",
				new String[]{contactId}, null);
		List<ContactBase> contacts = new ArrayList<>();
		if ((cursor != null ? cursor.getCount() : 0) > 0) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
				Cursor phoneNoCursor = cr.query(
						Phone.CONTENT_URI,
						null,
						Phone.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (phoneNoCursor.moveToNext()) {
					final int phoneType = phoneNoCursor.getInt(
							phoneNoCursor.getColumnIndex(Phone.TYPE));
					String phoneLabel = phoneNoCursor.getString(
							phoneNoCursor.getColumnIndex(Phone.LABEL));
					if (phoneLabel == null) {
						phoneLabel = context.getString(R.string.mobile);
					}
					final String phoneNo = phoneNoCursor.getString(
							phoneNoCursor.getColumnIndex(Phone.NUMBER));
					ContactBase contactNumber = new ContactBase(phoneType, phoneLabel, phoneNo, ContactData.CONTACT_DATA_PHONE);
					contacts.add(contactNumber);
				}
				phoneNoCursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * Same two-step lookup as readContactInfoNumbers, but over postal addresses; rows without a
	 * LABEL fall back to the profile_address string.
	 */
	public static List<ContactData> readContactInfoAddresses(Context context, String contactId) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone._ID + " = ?",
				new String[]{contactId}, null);
		List<ContactData> contacts = new ArrayList<>();
		if ((cursor != null ? cursor.getCount() : 0) > 0) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
				Cursor addressCursor = cr.query(
						StructuredPostal.CONTENT_URI,
						null,
						StructuredPostal.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (addressCursor.moveToNext()) {
					final int type = addressCursor.getInt(
							addressCursor.getColumnIndex(StructuredPostal.TYPE));
					String label = addressCursor.getString(
							addressCursor.getColumnIndex(StructuredPostal.LABEL));
					if (label == null) {
						label = context.getString(R.string.profile_address);
					}
					final String address = addressCursor.getString(
							addressCursor.getColumnIndex(StructuredPostal.DATA));
					// The list is typed for ContactData while ContactBase objects are added, so
					// ContactBase has to be assignable to ContactData.
					ContactBase contactAddress = new ContactBase(type, label, address, ContactData.CONTACT_DATA_ADDRESS);
					contacts.add(contactAddress);
				}
				addressCursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * Same two-step lookup over email rows; PROJECTION_EMAIL keeps the inner cursor to four
	 * columns, and a missing LABEL falls back to the profile_email string.
	 */
	public static List<ContactBase> readContactInfoEmails(Context context, String contactId) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone._ID + " = ?",
				new String[]{contactId}, null);
		List<ContactBase> contacts = new ArrayList<>();
		if ((cursor != null ? cursor.getCount() : 0) > 0) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
				Cursor emailCursor = cr.query(
						Email.CONTENT_URI,
						PROJECTION_EMAIL,
						Email.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (emailCursor.moveToNext()) {
					final int type = emailCursor.getInt(
							emailCursor.getColumnIndex(Email.TYPE));
					String label = emailCursor.getString(
							emailCursor.getColumnIndex(Email.LABEL));
					if (label == null) {
						label = context.getString(R.string.profile_email);
					}
					final String email = emailCursor.getString(
							emailCursor.getColumnIndex(Email.DATA));
					ContactBase contactEmailId = new ContactBase(type, label, email, ContactData.CONTACT_DATA_EMAIL);
					contacts.add(contactEmailId);
				}
				emailCursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * Gathers name parts, nicknames and company names for the contact owning the given phone data
	 * row; every entry uses the fixed type 5 and the CONTACT_DATA_NAMES kind, and only the label
	 * tells them apart.
	 */
	public static List<ContactBase> readContactInfoNames(Context context, String contactId) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone._ID + " = ?",
				new String[]{contactId}, null);

		List<ContactBase> contacts = new ArrayList<>();
		if ((cursor != null ? cursor.getCount() : 0) > 0) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
				// The MIME type is inlined into the SQL as a constant literal, while the contact
				// id is bound through the ? placeholder.
				Cursor nameCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						PROJECTION_NAMES,
						ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " +
								Phone.CONTACT_ID + " = ?",
						new String[]{id}, null);
				// Each structured name row adds up to three entries in the order first, last,
				// middle; null parts are skipped, so a contact with only a given name adds one
				// entry.
				while (nameCursor.moveToNext()) {
					String firstName = nameCursor.getString(
							nameCursor.getColumnIndex(Phone.DATA2));
					if (firstName != null) {
						ContactBase contactNames = new ContactBase(5, "First Name", firstName, ContactData.CONTACT_DATA_NAMES);
						contacts.add(contactNames);
					}

					String lastName = nameCursor.getString(
							nameCursor.getColumnIndex(Phone.DATA3));
					if (lastName != null) {
						ContactBase contactNames = new ContactBase(5, "Last Name", lastName, ContactData.CONTACT_DATA_NAMES);
						contacts.add(contactNames);
					}
					String middleName = nameCursor.getString(
							nameCursor.getColumnIndex(Phone.DATA5));
					if (middleName != null) {
						ContactBase contactNames = new ContactBase(5, "Middle Name", middleName, ContactData.CONTACT_DATA_NAMES);
						contacts.add(contactNames);
					}
				}
				nameCursor.close();

				// Queried with all columns because the nickname is read by column name from the
				// generic Data table.
				Cursor nickNameCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Nickname.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "' AND " +
								Phone.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (nickNameCursor.moveToNext()) {
					String nickName = nickNameCursor.getString(
							nickNameCursor.getColumnIndex(Nickname.NAME));
					if (nickName != null) {
						ContactBase contactNames = new ContactBase(5, "Nick Name", nickName, ContactData.CONTACT_DATA_NAMES);
						contacts.add(contactNames);
					}
				}
				nickNameCursor.close();

				Cursor organizationCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' AND " +
								Phone.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (organizationCursor.moveToNext()) {
					String organization = organizationCursor.getString(
							organizationCursor.getColumnIndex(Organization.DATA));
					if (organization != null) {
						ContactBase contactOrganization = new ContactBase(5, "Company", organization, ContactData.CONTACT_DATA_NAMES);
						contacts.add(contactOrganization);
					}
				}
				organizationCursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * Resolves the photo data row id through fetchThumbnailId, then reads that row's photo blob.
	 * Returns null when the row has no blob or the cursor is empty.
	 */
	public static byte[] fetchThumbnail(Context context, String contactId) {
		ContentResolver cr = context.getContentResolver();
		// When no phone row matches, photoId is 0 and the query below looks up data row 0.
		int photoId = fetchThumbnailId(context, contactId);
		final Cursor cursor = cr.query(
				ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
				PHOTO_BITMAP_PROJECTION,
				null,
				null,
				null);
		try {
			if (cursor.moveToFirst()) {
				final byte[] thumbnailBytes = cursor.getBlob(0);
				if (thumbnailBytes != null) {
					return thumbnailBytes;
				}
			}
		} finally {
			// The finally block closes the cursor on the early return path as well.
			cursor.close();
		}
		return null;
	}

	/**
	 * Returns PHOTO_ID from the phone data row whose _ID equals contactId, or 0 when no row
	 * matches or the cursor is null.
	 */
	public static int fetchThumbnailId(Context context, String contactId) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone._ID + " = ?",
				new String[]{contactId}, null);
		int photoId = 0;
		if (cursor != null) {
			// If several rows came back, the last one read decides the result.
			while (cursor.moveToNext()) {
				photoId = cursor.getInt(
						cursor.getColumnIndex(Data.PHOTO_ID));
			}
			cursor.close();
		}
		return photoId;
	}

	/**
	 * Maps a file Uri to its MediaStore video id through getFileId, then resolves that id's
	 * thumbnail path.
	 */
	public static String getThumbnailPathForLocalFile(Context context, Uri fileUri) {
		return getThumbnailPathForLocalFile(context, getFileId(context, fileUri));
	}

	/**
	 * Used as the projections of the thumbnail path query and of getFileId's id lookup.
	 */
	public static String[] thumbColumns = { Thumbnails.DATA };
	public static String[] mediaColumns = { Video.Media._ID };

	/**
	 * Returns the stored path of the thumbnail for the given video id, or null when none is found
	 * or the query throws.
	 */
	public static String getThumbnailPathForLocalFile(Context context, long fileId) {
		ContentResolver contentResolver = context.getContentResolver();
		// A MINI_KIND thumbnail is requested first and MICRO_KIND only when that returns null.
		Bitmap bitmap = Thumbnails.getThumbnail(contentResolver, fileId, Thumbnails.MINI_KIND, null);
		if (bitmap == null) {
			bitmap = Thumbnails.getThumbnail(contentResolver, fileId, Thumbnails.MICRO_KIND, null);
		}

		Cursor thumbCursor = null;
		String thumbPath = null;
		try {

			// The numeric id is concatenated into the selection, so the query matches rows with
			// VIDEO_ID equal to fileId.
			thumbCursor = contentResolver.query(Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, Thumbnails.VIDEO_ID + " = " + fileId, null, null);
			// Only the first matching thumbnail row is read.
			if (thumbCursor.moveToFirst()) {
				thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(Thumbnails.DATA));
				LogUtility.error(TAG, "video thumbPath: " + thumbPath);
			}

		} catch (Exception e) {
			// Any exception, including a null cursor from the query, is logged and thumbPath stays
			// null.
			LogUtility.error(TAG, e);
		} finally {
			if (thumbCursor != null) {
				thumbCursor.close();
			}

			// The decoded bitmap is never returned; it is recycled here, so only the path from the
			// thumbnails table reaches the caller.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return thumbPath;
	}

	/**
	 * Scans every external video row without a selection and returns the _ID of the first row
	 * whose DATA path equals videoPath ignoring case, or 0 when none does. videoPath must be
	 * non-null, since equalsIgnoreCase is called on it.
	 */
	public static long getVideoThumbnailId(final String videoPath, final Context context) {
		final Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = { Video.VideoColumns.DATA, Video.VideoColumns.DURATION, Video.Media._ID };
		final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		int id = 0;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {

					final int videoIdColIx = cursor.getColumnIndex(Video.Media._ID);
					final String VideoCol_ = cursor.getString(cursor.getColumnIndex(VideoColumns.DATA));
					if (videoPath.equalsIgnoreCase(VideoCol_)) {
						id = cursor.getInt(videoIdColIx);
						// The cursor is closed before the early return because no finally block
						// covers it.
						cursor.close();
						return id;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * Returns a two-element array: index 0 holds the thumbnail file path and index 1 the video
	 * duration string, and either may be null.
	 */
	public static String[] getVideoThumbnail(final String videoPath, final Context context) {
		final String[] data = new String[2];
		final Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = { Video.VideoColumns.DATA, Video.VideoColumns.DURATION, Video.Media._ID };
		final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		String image = null;
		int id = 0;
		String duration = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {

					final int videoIdColIx = cursor.getColumnIndex(Video.Media._ID);
					final String VideoCol_ = cursor.getString(cursor.getColumnIndex(VideoColumns.DATA));
					// The first case-insensitive path match supplies both the id and the duration,
					// and the loop stops there.
					if (videoPath.equalsIgnoreCase(VideoCol_)) {
						id = cursor.getInt(videoIdColIx);
						duration = cursor.getString(cursor.getColumnIndex(VideoColumns.DURATION));
						cursor.close();
						break;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// look up the thumbnail path for the video id
		final String[] projection2 = { Thumbnails.DATA, Thumbnails.VIDEO_ID };
		// When no video matched, id is still 0 and the selection becomes VIDEO_ID=0.
		final String selection = Thumbnails.VIDEO_ID + "=" + id;

		final Cursor cursor2 = context.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI,
				projection2, selection, null, null);

		if (cursor2 != null) {
			// Only the first thumbnail row for the id is used.
			if (cursor2.moveToFirst()) {
				final int ImageIdColIx = cursor2.getColumnIndex(Thumbnails.DATA);
				image = cursor2.getString(ImageIdColIx);
			}
			cursor2.close();
		}

		data[0] = image;
		data[1] = duration;
		return data;
	}

	public static long getFileId(Context context, Uri uri) {
		long fileId = 0;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, MediaColumns.DATA + "=? ", new String[] { uri.getPath() }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// getInt reads the id as an int before it is widened to the long result.
					fileId = cursor.getInt(cursor.getColumnIndexOrThrow(Video.Media._ID));
					LogUtility.error(TAG, "video fileid: " + fileId);
					// The finally block still closes the cursor after this return.
					return fileId;
				}
			}
		} catch (Exception e) {
			LogUtility.error(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileId;
	}
	
	/**
	 * Prefers the provider's NORMALIZED_NUMBER and falls back to the raw NUMBER, so the cursor
	 * must expose both columns. A null stays null; any other value is reformatted by refineNumber.
	 */
	private static String getPhoneNumber(Cursor cursor, Locale currentLocale) {
		String phoneNumber = cursor.getString(cursor
				.getColumnIndex(CommonDataKinds.Phone.NORMALIZED_NUMBER));
		if (phoneNumber == null) {
			phoneNumber = cursor
					.getString(cursor
							.getColumnIndex(Phone.NUMBER));
		}
		if (phoneNumber != null) {
			phoneNumber = refineNumber(phoneNumber, currentLocale);
		}
		return phoneNumber;
	}

	/**
	 * Returns true as soon as one phone row has a non-null NUMBER; an empty or null cursor gives
	 * false.
	 */
	public static boolean phoneContactsExist(Context context, ContentResolver cr) {
		Cursor phones = cr.query(Phone.CONTENT_URI,
				new String[]{Phone._ID,
						Phone.DISPLAY_NAME,
						Phone.NUMBER},
				null,
				null,
				Phone.DISPLAY_NAME + " ASC");

		boolean hasNumber = false;

		if (phones != null) {
			while (phones.moveToNext()) {
				// Index 2 is NUMBER in this projection's order.
				String number = phones.getString(2);
				if (number != null) {
					hasNumber = true;
					break;
				}
			}
			phones.close();
		}
		return hasNumber;
	}


	/**
	 * The email methods read columns by position: 0 is _ID, 1 is DISPLAY_NAME, 3 is DATA and 4 is
	 * CONTACT_ID.
	 * Reordering this array changes what they read.
	 */
	private static final String[] EMAIL_PROJECTION = new String[]{
			Email._ID,
			Contacts.DISPLAY_NAME,
			Email.PHOTO_ID,
			Email.DATA,
			Email.CONTACT_ID
	};
	/**
	 * Uses the same selection and ordering as getAllEmailContactsLocally and returns true at the
	 * first row with a non-empty address. The ORDER BY puts display names without an @ before
	 * those that contain one, then sorts by name and by address ignoring case.
	 */
	public static boolean emailContactsExist(Context context, ContentResolver cr) {
		//Retrieve all the Emails in the address book.
		Cursor emails = cr.query(Email.CONTENT_URI, EMAIL_PROJECTION, Email.DATA + " NOT LIKE ''", null,
				"CASE WHEN " + Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + Email.DISPLAY_NAME + ", "
						+ Email.DATA + " COLLATE NOCASE");
		boolean hasEmail = false;

		if (emails != null) {
			if (emails.moveToFirst()) {
				do {
					//retrieve the ID
					String strId = emails.getString(0);
					String strName = emails.getString(1);
					String strEmail = emails.getString(3);
					if (strEmail != null && !strEmail.isEmpty()) {
						hasEmail = true;
						break;
					}
				} while (emails.moveToNext());
			}
			emails.close();
		}
		return hasEmail;
	}

	/**
	 * Builds one selected ContactBean per distinct name plus email, where the email address fills
	 * the bean's number slot. The "NOT LIKE ''" selection excludes empty addresses, and NULL
	 * addresses too, because the comparison yields NULL for them.
	 */
	public static List<ContactBean> getAllEmailContactsLocally(Context context, ContentResolver cr) {
		List<ContactBean> allContacts = new ArrayList<>();
		List<String> deliveredContacts = new ArrayList<>();

		Map<String, ContactBean> renvetoContacts = getAllRenvetoContactsMapLocally();
		final Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

		List<String> allContactNumbers = new ArrayList<String>();
		Cursor emails;

		emails = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				EMAIL_PROJECTION,
				Email.DATA + " NOT LIKE ''",
				null,
				"CASE WHEN " + Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + Email.DISPLAY_NAME + ", " + Email.DATA + " COLLATE NOCASE");

		if (emails != null) {
			if (emails.moveToFirst()) {

				do {
					//retrieve the ID
					String strId = emails.getString(0);
					String strName = emails.getString(1);
					String strEmail = emails.getString(3);
					if (strEmail != null && !strEmail.isEmpty()) {
						// The key is name and address concatenated, so the same address under two
						// different names gives two beans.
						if (!deliveredContacts.contains(strName+strEmail)) {
							// Column 4 is CONTACT_ID, which feeds the photo Uri; column 0 is the
							// email row id.
							ContactBean renvetoContact = new ContactBean(strId, strName, strEmail, getContactPhotoUri(emails.getLong(4)));
							renvetoContact.setDeviceId(strId);
							renvetoContact.setSelected(true);
							allContacts.add(renvetoContact);
							deliveredContacts.add(strName+strEmail);
						}
					}
				} while (emails.moveToNext());
			}
			emails.close();
		}
		cursor.close();
		LogUtility.debug(TAG, "contact done");
		return allContacts;
	}

	
	/**
	 * Lists phone rows sorted by display name, one selected bean per distinct name plus number.
	 * Unlike getAllContactsLocally, numbers are taken as stored, without E.164 formatting or
	 * cleaning.
	 */
	public static List<ContactBean> getAllPhoneContactsLocally(Context context, ContentResolver cr) {
		List<ContactBean> allContacts = new ArrayList<>();
		List<String> deliveredContacts = new ArrayList<>();

		Map<String, ContactBean> renvetoContacts = getAllRenvetoContactsMapLocally();
		final Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{
						ContactsContract.CommonDataKinds.Phone._ID,
						Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						Phone.CONTACT_ID
				},
				null,
				null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
		);
		Locale currentLocale = DeviceInfoUtil.getCurrentLocale(context);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

				String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				String phoneNumber = cursor.getString(cursor
								.getColumnIndex(Phone.NUMBER));
				if (phoneNumber != null) {
					ContactBean renvetoContact = new ContactBean(id, name, phoneNumber, getContactPhotoUri(cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID))));
					renvetoContact.setDeviceId(id);
					renvetoContact.setSelected(true);
					// The bean is built for every row with a number, but only the first with a
					// given name plus number is added.
					if (!deliveredContacts.contains(name+phoneNumber)) {
						allContacts.add(renvetoContact);
						deliveredContacts.add(name+phoneNumber);
					}
				}
			}
			cursor.close();
		}
		LogUtility.debug(TAG, "contact done");
		return allContacts;
	}

	/**
	 * Lists every device phone row, marking a row as app contact when its refined number is a key
	 * of the stored contacts map. Rows whose matched chat window has the logged-in user's own jid
	 * as source are dropped, and later rows repeating a name plus number are logged as DUPLICATE
	 * and left out.
	 */
	public static List<ContactBean> getAllContactsLocally(Context context, ContentResolver cr) {
		List<ContactBean> allContacts = new ArrayList<>();
		List<String> deliveredContacts = new ArrayList<>();
		LogUtility.debug(TAG, "contact loading ....");
		Map<String, ContactBean> allRenvetoContactsMapLocally = getAllRenvetoContactsMapLocally();
		final Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				null,
				null,
				null
		);
		// Requires a logged-in session, since the user's jid is read from the login held by
		// ApplicationStateData.
		String userJid = ApplicationStateData.getInstance().getLogin().getUserJid();
		Locale currentLocale = DeviceInfoUtil.getCurrentLocale(context);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				// The refined E.164 form is the lookup key, so a stored number only matches when
				// it was saved in that same format, e.g. "+14155550123".
				String phoneNumber = getPhoneNumber(cursor, currentLocale);
				boolean isRenvetoContact = false;
				ContactBean renvetoContact;
				if (allRenvetoContactsMapLocally.containsKey(phoneNumber)) {
					renvetoContact = new ContactBean(id, name, phoneNumber, getContactPhotoUri(cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID))));
					renvetoContact.setChatWindow(allRenvetoContactsMapLocally.get(phoneNumber).getChatWindow());
					// Flagged when the matched contact has no chat window, or when its window's
					// source jid differs from the user's own; otherwise the row is skipped.
					if (renvetoContact.getChatWindow() == null || !renvetoContact.getChatWindow().getSourceJid().equals(userJid)) {
						isRenvetoContact = true;
					} else {
						continue;
					}
				} else {
					renvetoContact = new ContactBean(id, name, phoneNumber, getContactPhotoUri(cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID))));
				}
				renvetoContact.setDeviceId(id);
				// Only the first occurrence keeps the isRenvetoContact flag, since later
				// duplicates are not added.
				if (!deliveredContacts.contains(name+phoneNumber)) {
					renvetoContact.setIsRenvetoContact(isRenvetoContact);
					allContacts.add(renvetoContact);
					deliveredContacts.add(name+phoneNumber);
				} else {
					LogUtility.debug(TAG, "DUPLICATE: "+name+phoneNumber);
				}
			}
			cursor.close();
		}
		LogUtility.debug(TAG, "contact done");
		return allContacts;
	}

	/**
	 * Builds the contact's photo Uri without querying it, e.g. personId 42 gives
	 * Contacts.CONTENT_URI followed by /42/photo.
	 */
	public static Uri getContactPhotoUri(long personId) {
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
		Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

		return photoUri;
	}

	/**
	 * Turns each stored contact with a jid into a ContactBean tied to its chat window, skipping
	 * the user's own jid. ApplicationStateData must hold a chat window for every stored jid,
	 * because chatWindow is dereferenced in the log line.
	 */
	public static List<ContactBean> getAllContactsRenvetoLocally() {
		List<ContactBean> allContacts = new ArrayList<ContactBean>();
		List<RenvetoContactBean> allRenvetoContacts = DBAdapter.getInstance().getAllRenvetoContactsList();
		String userJid = ApplicationStateData.getInstance().getLogin().getUserJid();
		ChatWindow chatWindow;
		Uri contactImageUri;
		for (RenvetoContactBean renvetoContact: allRenvetoContacts) {
			if (renvetoContact.getJid() != null) {
				chatWindow = ApplicationStateData.getInstance().getChatWindow(renvetoContact.getJid());
				contactImageUri = Uri.EMPTY;
				LogUtility.debug(TAG, "CONTACTS: " + renvetoContact.getJid() + " " + renvetoContact.getName() + " " + renvetoContact.getNumber() + " " + contactImageUri + " " + chatWindow.getNickname());
				if (!renvetoContact.getJid().equals(userJid)) {
					// Writes the stored name onto the shared chat window, so every holder of that
					// window sees the new nickname.
					chatWindow.setNickname(renvetoContact.getName());
					// The friend entry keyed by the same chat window id gets the same nickname
					// when it exists.
					ContactBean friend = ApplicationStateData.getInstance().getFriend(chatWindow.getChatWindowId());
					if (friend != null) {
						friend.getChatWindow().setNickname(renvetoContact.getName());
					}
					ContactBean renvetoContactBean = new ContactBean(renvetoContact.getJid(), renvetoContact.getName(), renvetoContact.getNumber(), contactImageUri, chatWindow.getNickname());
					renvetoContactBean.setChatWindow(chatWindow);
					renvetoContactBean.setIsRenvetoContact(true);
					allContacts.add(renvetoContactBean);
				}
			}
		}
		return allContacts;
	}

	/**
	 * Lists individual chat windows other than contactJid's and the user's own, kept only when
	 * their nickname is non-blank. A second pass copies the device id from the stored contact
	 * whose jid equals the bean's id.
	 */
	public static List<ContactBean> getAllRenvetoContactsLocally(String contactJid) {
		List<ContactBean> allContacts = new ArrayList<ContactBean>();
		List<RenvetoContactBean> allRenvetoContacts = DBAdapter.getInstance().getAllRenvetoContactsList();
		String userJid = ApplicationStateData.getInstance().getLogin().getUserJid();
		for (ChatWindow chatWindow: ApplicationStateData.getInstance().getAllChatWindows().values()) {
			String sourceJid = chatWindow.getSourceJid();
			if (chatWindow.getChatType().equals(ChatWindow.ChatType.INDIVIDUAL) && !sourceJid.equals(contactJid) && !sourceJid.equals(userJid)) {
				ContactBean contactBean = new ContactBean(chatWindow);
				contactBean.setIsRenvetoContact(true);
				contactBean.setId(sourceJid);
				contactBean.setIsRenvetoContact(true);
				if (chatWindow.getNickname() != null && !chatWindow.getNickname().trim().isEmpty() && sourceJid != null) {
					allContacts.add(contactBean);
				}
				LogUtility.debug(TAG, "CONTACTS: " + contactBean.getName());
			}
		}
		for (RenvetoContactBean renvetoContact: allRenvetoContacts) {
			for (ContactBean contact: allContacts) {
				// Each stored contact updates at most one bean, the first with a matching jid.
				if (renvetoContact.getJid() != null && renvetoContact.getJid().equals(contact.getId())) {
					contact.setDeviceId(renvetoContact.getDeviceId());
					break;
				}
			}
		}
		return allContacts;
	}

	public static ArrayList<ContactBean> getAllFavouriteContacts(String jid) {
		// The jid is passed through as the contact to exclude, so that contact never appears among
		// the favourites.
		List<ContactBean> allRenvetoContacts = getAllRenvetoContactsLocally(jid);
		ArrayList<ContactBean> favoutiteList = new ArrayList<>();
		for (ContactBean contactBean : allRenvetoContacts) {
			// Every bean from getAllRenvetoContactsLocally is built from a chat window, so
			// getChatWindow is expected to be non-null here.
			if (contactBean.getChatWindow().isFavourite()) {
				favoutiteList.add(contactBean);
			}
		}
		return favoutiteList;
	}

	/**
	 * Returns one bean per chat window of the given type, with no exclusion of the user's own jid
	 * and no nickname filter.
	 */
	public static List<ContactBean> getAllRenvetoContactsLocally(ChatWindow.ChatType chatType) {
		List<ContactBean> allContacts = new ArrayList<ContactBean>();
		for (ChatWindow chatWindow: ApplicationStateData.getInstance().getAllChatWindows().values()) {
			if (chatWindow.getChatType().equals(chatType)) {
				ContactBean contactBean = new ContactBean(chatWindow);
				contactBean.setId(chatWindow.getSourceJid());
				allContacts.add(contactBean);
				LogUtility.debug(TAG, "CONTACTS: " + contactBean.getName());
			}
		}
		return allContacts;
	}

	/**
	 * Keys each stored contact with a jid by its stored number. When two stored rows share a
	 * number, the later one replaces the earlier.
	 */
	public static Map<String,ContactBean> getAllRenvetoContactsMapLocally() {
		Map<String, ContactBean> allContacts = new HashMap<String, ContactBean>();
		List<RenvetoContactBean> allRenvetoContacts = DBAdapter.getInstance().getAllRenvetoContactsList();
		ChatWindow chatWindow;
		Uri contactImageUri;
		for (RenvetoContactBean renvetoContact: allRenvetoContacts) {
			if (renvetoContact.getJid() != null) {
				// A chat window must exist for every stored jid, because its nickname is read
				// right away.
				chatWindow = ApplicationStateData.getInstance().getChatWindow(renvetoContact.getJid());
				contactImageUri = Uri.EMPTY;
				LogUtility.debug(TAG, "CONTACTS: " + renvetoContact.getJid() + " " + chatWindow.getNickname()  + " " + renvetoContact.getNumber() + " " + contactImageUri + " " + chatWindow.getNickname());
				// The chat window nickname fills both the name and the last constructor argument;
				// the stored name is not used.
				ContactBean contactBean = new ContactBean(renvetoContact.getJid(), chatWindow.getNickname(), renvetoContact.getNumber(), contactImageUri, chatWindow.getNickname());
				contactBean.setChatWindow(chatWindow);
				allContacts.put(renvetoContact.getNumber(), contactBean);
			}
		}
		return allContacts;
	}

	/**
	 * Wraps every chat window, whatever its type, with the bean id set to the window's source jid.
	 */
	public static List<ContactBean> getAllConversationsLocally() {
		List<ContactBean> allContacts = new ArrayList<ContactBean>();
		for (ChatWindow chatWindow: ApplicationStateData.getInstance().getAllChatWindows().values()) {
			ContactBean contactBean = new ContactBean(chatWindow);
			contactBean.setId(chatWindow.getSourceJid());
			allContacts.add(contactBean);
			LogUtility.debug(TAG, "CONTACTS: " + contactBean.getName());
		}
		return allContacts;
	}

	/**
	 * Formats the number as E.164 when the locale has a country, e.g. "(415) 555-0123" with
	 * country US becomes "+14155550123". With an empty country, or when parsing throws, the
	 * original string goes on to cleanLocally.
	 */
	private static String refineNumber(String phoneNumber, Locale currentLocale) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			String countryCode = currentLocale.getCountry();
			// An empty country code skips parsing entirely, since parse needs a region for numbers
			// without a leading plus.
			if (!countryCode.isEmpty()) {
				PhoneNumber phone = phoneUtil.parse(phoneNumber, countryCode);
				phoneNumber = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
			}
		} catch (NumberParseException e) {
			LogUtility.error(TAG, e);
		}
		// Cleaning runs on every path, so spaces and hyphens are stripped from numbers that were
		// never parsed too.
		return cleanLocally(phoneNumber);
	}

	/**
	 * Removes spaces, hyphens and the two directional marks named below; parentheses and other
	 * characters stay, e.g. "(415) 555-0123" becomes "(415)5550123".
	 */
	private static String cleanLocally(String number) {
		String convertedNumber = number.replace(" ", "").replace("-", "");
		// Unicode directional formatting marks (LRE and PDF)
		int stripOutShift = 8234;
		int stripOutShiftEnd = 8236;

		// The check lets numbers without either mark skip the two extra copying passes.
		if (convertedNumber.indexOf(stripOutShift) > -1
				|| convertedNumber.indexOf(stripOutShiftEnd) > -1) {
			convertedNumber = removeChr(convertedNumber, (char) stripOutShift);
			convertedNumber = removeChr(convertedNumber,
					/* PDF */(char) stripOutShiftEnd);
		}
		return convertedNumber;
	}

	/**
	 * Returns a copy of str with every occurrence of chr removed, e.g. "a-b-c" with '-' gives
	 * "abc"; an empty string gives an empty string.
	 */
	public static String removeChr(String str, char chr) {
		StringBuilder newStr = new StringBuilder();
		char[] strChars = str.toCharArray();

		for (int i = 0; i < strChars.length; i++) {
			if (strChars[i] != chr) {
				newStr.append(strChars[i]);
			}
		}
		return newStr.toString();
	}
}
