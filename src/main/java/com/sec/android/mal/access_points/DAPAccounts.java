package com.sec.android.mal.access_points;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.util.JsonWriter;

import com.sec.malcoreobjects.dap.Accounts;

import java.io.IOException;

/**
 * Reports the accounts AccountManager holds: their number, names and types.
 */
public class DAPAccounts extends DataAccessPoint {
    private Accounts mAccountsObject = new Accounts();

    public DAPAccounts() {
        mFilters.put(Accounts.FILTER_TOTAL, false);
        mFilters.put(Accounts.FILTER_ACCOUNT_NAME, false);
        mFilters.put(Accounts.FILTER_ACCOUNT_TYPE, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        AccountManager.get(mContext).addOnAccountsUpdatedListener(mAccountsObserver, null, false);
        return true;
    }

    @Override
    public void reset() {
        AccountManager.get(mContext).removeOnAccountsUpdatedListener(mAccountsObserver);
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mAccountsObject) {
            mAccountsObject.timeStamp = getTimeStamp();
            try {
                updateState();
                if (writer != null) {
                    writer.beginObject().name("dap").value(mAccountsObject.dap).name("timeStamp").value(mAccountsObject.timeStamp);
                    if (mFilters.get(Accounts.FILTER_TOTAL))
                        writer.name(Accounts.FILTER_TOTAL).value(mAccountsObject.total);
                    if (mAccountsObject.accounts.size() > 0) {
                        writer.name(Accounts.AccountDetails.NAME).beginArray();
                        for (Accounts.AccountDetails details : mAccountsObject.accounts) {
                            writer.beginObject();
                            if (mFilters.get(Accounts.FILTER_ACCOUNT_NAME))
                                writer.name(Accounts.FILTER_ACCOUNT_NAME).value(details.name);
                            if (mFilters.get(Accounts.FILTER_ACCOUNT_TYPE))
                                writer.name(Accounts.FILTER_ACCOUNT_TYPE).value(details.type);
                            writer.endObject();
                        }
                        writer.endArray();
                    }
                    writer.endObject();
                }
                return mAccountsObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                countInstance();
            }
            return null;
        }
    }

    /**
     * The list holds an entry per account only when its name or type is tracked, and the total is
     * 0 unless tracked, as in the calendar access point.
     */
    private void updateState() {
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        mAccountsObject.total = mFilters.get(Accounts.FILTER_TOTAL) ? accounts.length : 0;
        mAccountsObject.accounts.clear();
        if (mFilters.get(Accounts.FILTER_ACCOUNT_NAME) || mFilters.get(Accounts.FILTER_ACCOUNT_TYPE)) {
            for (Account account : accounts) {
                Accounts.AccountDetails details = new Accounts.AccountDetails();
                if (mFilters.get(Accounts.FILTER_ACCOUNT_NAME))
                    details.name = account.name;
                if (mFilters.get(Accounts.FILTER_ACCOUNT_TYPE))
                    details.type = account.type;
                mAccountsObject.accounts.add(details);
            }
        }
    }

    private OnAccountsUpdateListener mAccountsObserver = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            if (mListener != null)
                mListener.onDataAvailable(DAPAccounts.this);
        }
    };
}
