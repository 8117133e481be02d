package com.sec.android.mal.access_points;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.util.JsonWriter;

import com.sec.malcoreobjects.dap.SMS;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Reports the direction and time of the messages in the SMS provider: received ones under the
 * "received" filter, sent ones under "sent". The first serialization reports all messages, each
 * later one only those dated after the newest already read.
 */
public class DAPSms extends DataAccessPoint {
    private SMS mSmsObject = new SMS();
    /**
     * Date of the newest message already read.
     */
    private long mLastSmsDate = 0;

    public DAPSms() {
        mFilters.put(SMS.FILTER_RECEIVED, false);
        mFilters.put(SMS.FILTER_SENT, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        mContext.getContentResolver().registerContentObserver(Sms.CONTENT_URI, true, mSmsObserver);
        return true;
    }

    @Override
    public void reset() {
        mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
        mSmsObject.sms_data.clear();
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mSmsObject) {
            mSmsObject.timeStamp = getTimeStamp();
            try {
                updateState();
                if (writer != null) {
                    writer.beginObject().name("dap").value(mSmsObject.dap).name("timeStamp").value(mSmsObject.timeStamp);
                    writer.name(SMS.SMSData.NAME).beginArray();
                    for (SMS.SMSData data : mSmsObject.sms_data) {
                        writer.beginObject().name(SMS.SMSData.STATUS).value(data.type)
                                .name(SMS.SMSData.TIMESTAMP).value(data.timeStamp).endObject();
                    }
                    writer.endArray();
                    writer.endObject();
                }
                return mSmsObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each message is reported once.
                mSmsObject.sms_data.clear();
                countInstance();
            }
            return null;
        }
    }

    private void updateState() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Sms.CONTENT_URI, new String[]{Sms.TYPE, Sms.DATE},
                    Sms.DATE + " > ?", new String[]{String.valueOf(mLastSmsDate)}, Sms.DATE + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(0);
                    long date = cursor.getLong(1);
                    mLastSmsDate = Math.max(mLastSmsDate, date);
                    SMS.SMSData data = new SMS.SMSData();
                    // Drafts, outbox and failed messages are neither received nor sent.
                    if (type == Sms.MESSAGE_TYPE_INBOX && mFilters.get(SMS.FILTER_RECEIVED))
                        data.type = SMS.SMSData.STATUS_INCOMING;
                    else if (type == Sms.MESSAGE_TYPE_SENT && mFilters.get(SMS.FILTER_SENT))
                        data.type = SMS.SMSData.STATUS_OUTGOING;
                    else
                        continue;
                    data.timeStamp = DateFormat.getDateTimeInstance().format(new Date(date));
                    mSmsObject.sms_data.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private ContentObserver mSmsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (mListener != null)
                mListener.onDataAvailable(DAPSms.this);
        }
    };
}
