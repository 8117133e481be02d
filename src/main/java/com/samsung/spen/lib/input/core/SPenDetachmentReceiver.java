package com.samsung.spen.lib.input.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.spensdk.applistener.SPenDetachmentListener;

/**
 * Receives the pen slot broadcast (com.samsung.pen.INSERT, whose boolean extra penInsert tells
 * whether the pen went in) and tells the listener whether the pen is now detached.
 */
public class SPenDetachmentReceiver extends BroadcastReceiver {
    private SPenDetachmentListener listener = null;

    public void setListener(SPenDetachmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onSPenDetached(!intent.getBooleanExtra("penInsert", true));
        }
    }
}
