package com.samsung.sdraw;

import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

import com.bst.HwBeautify.BeautifyManager;

import java.util.List;

/**
 * Creates the sprite and tool objects for each drawing kind. createImageSprite returns a
 * FillColorTool rather than a sprite type.
 */
interface SpriteFactory {

    StrokeSprite createStrokeSprite(StrokeSprite.Type type,
                                    StrokeSprite.ThicknessParameter t, StrokeSprite.InputMethod method, float transparency,
                                    int inputDeviceType);

    GroupSprite createGroupSprite(List<AbstractSprite> list,
                                  AbstractStage stage);

    TextSprite createTextSprite(float x, float y, int maxtw, int maxth,
                                Layout.Alignment alignment, Editable text, String style);

    BeautifySprite createBeautifySprite(AbstractModeContext modeContext,
                                        int bitmapWidth, int bitmapHeight, int layerIndex,
                                        int beautifyType, BeautifyManager manager, int transp,
                                        int[] param, int inputDeviceType);

    FillColorTool createImageSprite(AbstractModeContext modeContext, int filter,
                                    int brightness, int contrast, RectF rect, String uri);

    BitmapSprite createShapeSprite(float x, float y, int id,
                                   int layerIndex, int inputDeviceType);

    /** The names CanvasView makes sprites by. */
    default BitmapSprite createBitmap(int x, int y, int width, int height, int style) {
        return createShapeSprite(x, y, width, height, style);
    }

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
