package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the library's images (text box, dropper and popup art, preset bitmaps) by file name such
 * as "/textbox1.9.png": first as an asset under the root directory the application names, then as
 * a class path resource under /resource/drawable-xhdpi. Missing images give null.
 */
class TextBoxDrawableLoader {
    private final Context context;
    private final String rootDirectory;

    TextBoxDrawableLoader(Context context, String rootDirectory) {
        this.context = context;
        this.rootDirectory = rootDirectory == null ? "" : rootDirectory;
    }

    Bitmap loadBitmap(String fileName) {
        try {
            return decode(context.getAssets().open(rootDirectory + fileName));
        } catch (IOException notAnAsset) {
            return loadResourceBitmap(fileName);
        }
    }

    static Bitmap loadResourceBitmap(String fileName) {
        return decode(TextBoxDrawableLoader.class.getResourceAsStream("/resource/drawable-xhdpi" + fileName));
    }

    private static Bitmap decode(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A nine-patch drawable where the image carries its chunk, else a plain bitmap drawable. */
    Drawable loadDrawable(String fileName) {
        Bitmap bitmap = loadBitmap(fileName);
        if (bitmap == null) {
            return null;
        }
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    Drawable getDrawable(String fileName) {
        return loadDrawable(fileName);
    }

    StateListDrawable createStateDrawable(String normal, String pressed, String focused) {
        return createSelectorDrawable(normal, pressed, focused, null);
    }

    /**
     * States in the order pressed, focused, selected, then the normal image for any other state;
     * null when the normal image is missing.
     */
    StateListDrawable createSelectorDrawable(String normal, String pressed, String focused, String selected) {
        Drawable normalImage = loadDrawable(normal);
        if (normalImage == null) {
            return null;
        }
        StateListDrawable drawable = new StateListDrawable();
        addState(drawable, new int[] {android.R.attr.state_pressed}, pressed);
        addState(drawable, new int[] {android.R.attr.state_focused}, focused);
        addState(drawable, new int[] {android.R.attr.state_selected}, selected);
        drawable.addState(new int[0], normalImage);
        return drawable;
    }

    private void addState(StateListDrawable drawable, int[] state, String fileName) {
        Drawable image = fileName == null ? null : loadDrawable(fileName);
        if (image != null) {
            drawable.addState(state, image);
        }
    }

    int dpToPixel(float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    int dipToPixel(float dp) {
        return dpToPixel(dp);
    }

    int dpToPx(int dp) {
        return dpToPixel(dp);
    }
}
