/*
 * A sticky, unbound service that watches the device contacts provider and starts a contacts sync
 * on every change. onCreate records the current contact count and registers the observer. Each
 * onChange compares a fresh count with the stored one only to log an add, delete or edit, then
 * marks contacts unsynced, starts AsyncContactsSyncTask and saves the new count. onDestroy
 * unregisters the observer.
 */
package com.synozo.android.services;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.synozo.android.asynctask.impl.AsyncContactsSyncTask;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.LogUtility;

public class ContactObserverService extends Service {
    private static final String TAG = "ContactObserverService";

    private int mContactCount;
    /**
     * The Handler is bound to the thread that creates the service, so onChange, including its
     * count query, runs on that thread.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int newCount = getContactCount();
            // Equal counts are logged as an update, for example 50 before and 50 after, though an
            // add plus a delete between two notifications gives the same result.
            if (newCount < mContactCount) {
                LogUtility.debug(ContactObserverService.class.getName(), "Some contact deleted");
            } else if (newCount == mContactCount) {
                LogUtility.debug(ContactObserverService.class.getName(), "Some contact updated");
            } else {
                LogUtility.debug(ContactObserverService.class.getName(), "Some contact Added");
            }
            ApplicationStateData.getInstance().setContactsSynced(false);
            new AsyncContactsSyncTask<>(getApplicationContext(), null).execute();
            // Saved last so the next change is compared against this count.
            mContactCount = newCount;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // True lets onChange also fire for changes marked as self-changes.
            return true;
        }
    };

    public ContactObserverService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after its process is killed, and
        // onCreate then registers the observer again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContactCount = getContactCount();
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
    }

    /**
     * Returns the row count of ContactsContract.Contacts, or 0 when the query returns null or
     * throws, for example a SecurityException without contacts permission.
     */
    private int getContactCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
        }
        } catch (Exception ignore) {
            // count stays as far as it got
        } finally {
            if (cursor != null) {
        	cursor.close();
            }
        }
        return count;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
    }
}
