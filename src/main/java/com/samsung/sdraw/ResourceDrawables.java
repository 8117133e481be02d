package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The library's own images, read from the class path under /resource/drawable-xhdpi (drawn for
 * density 2). A missing image gives null.
 */
final class ResourceDrawables {
    private ResourceDrawables() {
    }

    static Drawable getDrawable(String id) {
        Bitmap bitmap = TextBoxDrawableLoader.loadResourceBitmap(id);
        return bitmap == null ? null : new BitmapDrawable(null, bitmap);
    }
}
