/*
 * Declares how each kind of sprite or fill tool is created, plus short-named default methods that
 * pass their arguments straight to the matching create method.
 */
package com.samsung.sdraw;

import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

import com.bst.HwBeautify.BeautifyManager;

import java.util.List;

interface SpriteFactory {

    StrokeSprite createStrokeSprite(StrokeSprite.Type type,
                                    StrokeSprite.ThicknessParameter thickness, StrokeSprite.InputMethod method, float width,
                                    int color);

    GroupSprite createGroupSprite(List<AbstractSprite> list,
                                  AbstractStage stage);

    TextSprite createTextSprite(float x, float y, int width, int height,
                                Layout.Alignment alignment, Editable text, String font);

    BeautifySprite createBeautifySprite(AbstractModeContext modeContext,
                                        int width, int color, int alpha,
                                        int lineFillStyle, BeautifyManager manager, int beautifyId,
                                        int[] styleParams, int slant);

    FillColorTool createImageSprite(AbstractModeContext modeContext, int x,
                                    int y, int color, RectF bounds, String path);

    BitmapSprite createShapeSprite(float x, float y, int width,
                                   int height, int style);

    /** The names CanvasView makes sprites by. */
    default BitmapSprite createBitmap(int x, int y, int width, int height, int style) {
        // The int position is widened to the float parameters of createShapeSprite.
        return createShapeSprite(x, y, width, height, style);
    }

    /**
     * Arguments pass through unchanged, so an implementation that overrides only createImageSprite
     * changes what both names return.
     */
    default FillColorTool createFill(AbstractModeContext modeContext, int x, int y, int color, RectF bounds, String path) {
        return createImageSprite(modeContext, x, y, color, bounds, path);
    }

    default GroupSprite createGroup(List<AbstractSprite> sprites, AbstractStage stage) {
        return createGroupSprite(sprites, stage);
    }

    default TextSprite createText(float x, float y, int width, int height, Layout.Alignment alignment, Editable text, String font) {
        return createTextSprite(x, y, width, height, alignment, text, font);
    }
}
