package com.samsung.spensdk.applistener;

/**
 * Told when the pen is pulled out of (true) or put back into (false) its slot.
 */
public interface SPenDetachmentListener {
    void onSPenDetached(boolean bDetached);
}
