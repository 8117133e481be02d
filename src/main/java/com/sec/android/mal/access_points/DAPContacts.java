package com.sec.android.mal.access_points;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.JsonWriter;

import com.sec.malcoreobjects.dap.Contacts;

import java.io.IOException;

/**
 * Reports the number of contacts in the contacts provider.
 */
public class DAPContacts extends DataAccessPoint {
    private Contacts mContactsObject = new Contacts();

    public DAPContacts() {
        mFilters.put(Contacts.FILTER_NUMBER, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
        return true;
    }

    @Override
    public void reset() {
        mContext.getContentResolver().unregisterContentObserver(mContactsObserver);
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mContactsObject) {
            mContactsObject.timeStamp = getTimeStamp();
            try {
                if (mFilters.get(Contacts.FILTER_NUMBER))
                    updateState();
                if (writer != null) {
                    writer.beginObject().name("dap").value(mContactsObject.dap).name("timeStamp").value(mContactsObject.timeStamp);
                    if (mFilters.get(Contacts.FILTER_NUMBER))
                        writer.name(Contacts.FILTER_NUMBER).value(mContactsObject.number);
                    writer.endObject();
                }
                return mContactsObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                countInstance();
            }
            return null;
        }
    }

    private void updateState() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);
            // Without the provider the count stays at its last value.
            if (cursor != null)
                mContactsObject.number = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private ContentObserver mContactsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (mListener != null)
                mListener.onDataAvailable(DAPContacts.this);
        }
    };
}
