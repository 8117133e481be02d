package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The stage of a canvas view: the drawing, stroke and object layers at the canvas size (the object
 * layer only in compatible mode) and a background layer with the background images.
 */
class Stage extends AbstractStage {
    static final int LAYER_BACKGROUND = 3;

    Stage(AbstractModeContext modeContext) {
        super(modeContext);
    }

    @Override
    void resize(int width, int height) throws OutOfMemoryError {
        for (int i = 0; i <= LAYER_BACKGROUND; i++) {
            boolean small = i == LAYER_OBJECT && !mModeContext.mSetting.isCompatibleMode();
            int w = small ? 1 : Math.max(1, width);
            int h = small ? 1 : Math.max(1, height);
            if (i < layers.size()) {
                layers.get(i).resize(w, h);
            } else {
                layers.add(new Layer(w, h));
            }
        }
        drawBackgroundTheme();
        renderAllSprites(null);
    }

    @Override
    int getBackgroundId() {
        return LAYER_BACKGROUND;
    }

    /** Copies of the images are kept; a null image leaves that place empty. */
    @Override
    void setBackgroundImages(Bitmap top, Bitmap middle, Bitmap bottom) {
        topBackground = drawable(top);
        middleBackground = drawable(middle);
        bottomBackground = drawable(bottom);
    }

    private BitmapDrawable drawable(Bitmap bitmap) {
        return bitmap == null ? null
                : new BitmapDrawable(mModeContext.mView.getResources(), bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /**
     * The top image heads the background and the bottom image ends it, each scaled to the width;
     * the middle image is tiled between them.
     */
    @Override
    void drawBackgroundTheme() {
        Bitmap bitmap = getLayerBitmap(LAYER_BACKGROUND);
        if (bitmap == null) {
            return;
        }
        clearLayer(LAYER_BACKGROUND);
        Canvas canvas = getLayerCanvas(LAYER_BACKGROUND);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int header = topBackground == null ? 0 : draw(canvas, topBackground, 0, width);
        if (middleBackground != null) {
            for (int y = header; y <= height && draw(canvas, middleBackground, y, width) > 0; y += scaledHeight(middleBackground, width)) {
            }
        }
        if (bottomBackground != null) {
            draw(canvas, bottomBackground, height - scaledHeight(bottomBackground, width), width);
        }
    }

    private static int scaledHeight(Drawable image, int width) {
        return image.getIntrinsicWidth() <= 0 ? 0 : image.getIntrinsicHeight() * width / image.getIntrinsicWidth();
    }

    private static int draw(Canvas canvas, Drawable image, int y, int width) {
        int h = scaledHeight(image, width);
        image.setBounds(0, y, width, y + h);
        image.draw(canvas);
        return h;
    }

    @Override
    void dispose() {
        for (AbstractSprite sprite : spriteList) {
            sprite.dispose();
        }
        spriteList.clear();
        undoCommands.clear();
        redoCommands.clear();
        for (Layer layer : layers) {
            layer.recycle();
        }
        layers.clear();
        BitmapUtils.recycleBitmap(baseBitmap);
        baseBitmap = null;
    }
}
