package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import java.io.File;

/**
 * Canvas and stroke settings.
 */
class Setting {
    /** Colour and font family of text that carries no span of its own. */
    static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    static final String DEFAULT_TEXT_FONT = "sans-serif";
    static final Layout.Alignment DEFAULT_TEXT_ALIGNMENT = Layout.Alignment.ALIGN_NORMAL;
    /** The names CanvasView reads the text defaults by. */
    static final int defaultTextColor = DEFAULT_TEXT_COLOR;
    static final String defaultFont = DEFAULT_TEXT_FONT;

    /** Whether undo and redo are kept at all. */
    boolean mHistoricalOperationSupport = true;
    /** The area (canvas coordinates) that drawing and filling are limited to. */
    Rect drawingRect = new Rect();
    /** 1 x 1 until the view is laid out: background colours and images set before that keep their own size. */
    private final Rect canvasRect = new Rect(0, 0, 1, 1);
    private final Rect screenRect = new Rect(0, 0, 1, 1);
    private final String cacheDirectory;
    private int canvasId;

    private StrokeSprite.Type strokeType = StrokeSprite.Type.Solid;
    private StrokeSprite.ThicknessParameter strokeParameter = StrokeSprite.ThicknessParameter.SpeedAndPressure;
    private StrokeSprite.InputMethod strokeInput = StrokeSprite.InputMethod.Hand;
    private float strokeWidth = 10;
    private int strokeColor = Color.BLACK;
    /** Raw pressure (0..255) and speed bounds for finger and for pen input. */
    private final float[] handPressureBounds = {0.0F, 64.0F, 128.0F, 255.0F};
    private final float[] tabletPressureBounds = {0.0F, 32.0F, 96.0F, 255.0F};
    private final float[] handSpeedBounds = {0.0F, 8.0F, 24.0F, 80.0F};
    private final float[] tabletSpeedBounds = {0.0F, 4.0F, 16.0F, 60.0F};
    private final android.graphics.PointF correctionPoint = new android.graphics.PointF();
    private int drawingOption = 1;
    private int renderingOption;

    private int beautifyId;
    /** Cursive, sustenance, dummy, (unused), thickness, modulation, scratch, slant to the right. */
    private int[] styleParams = {6, 8, 0, 0, 10, 10, 0, 0};
    private int lineFillStyle;
    private int slantValue;

    private int textColor = DEFAULT_TEXT_COLOR;
    private String textFont = DEFAULT_TEXT_FONT;
    private int textSize = 10;
    private int maxTextSize = 200;
    private int textType;
    private Layout.Alignment textAlignment = DEFAULT_TEXT_ALIGNMENT;
    private boolean textEditable = true;
    private boolean textSelected;
    private boolean textZoomRotateMode = true;
    private int fillingColor = Color.BLACK;

    private boolean compatibleMode;
    private boolean blockingMode;
    private boolean ready = true;
    private boolean editable = true;
    private boolean inputEnabled = true;
    private boolean renderingEnabled = true;
    private boolean spriteUpdateEnabled = true;
    private boolean loading;
    private boolean strokeInserting;
    private boolean scaleGestureEnabled = true;
    private boolean useHistoricalEvents = true;
    private boolean usingBackgroundImage;
    private boolean objectSupportPenOnly;
    private boolean kidsPopup;
    private boolean patentMode;
    private boolean strokeLongClickSelect;
    private boolean textLongClickSelect = true;
    private boolean strokeAnimationMode;
    private int strokeAnimationAngle;
    private RectF strokeAnimationRect;
    private RectF strokeAnimationOriginalRect;

    private int historySize = 50;
    private int layerLimit = 8;
    private int maxObjectCount = 1000;
    private int textSpriteLimit = 100;
    private int maxStrokeVectorSize = 2000;
    private int imageObjectMinimumEditableSize = 20;
    private int selectBoxTolerance = 10;
    /** Strokes drawn within this many milliseconds are cached without their pixels. */
    private int renderTimeLimit = 50;
    private long storageMonitorThreshold = 16L << 20;
    private int storageMonitorInterval = 1000;

    Setting(Context context) {
        cacheDirectory = new File(context.getCacheDir(), "sdraw").getAbsolutePath();
    }

    String getCacheDirectory() {
        return cacheDirectory + File.separator + canvasId;
    }

    /** Deletes the files every sprite cache left in the cache directory. */
    void removeCacheFiles() {
        FileUtils.clearDirectory(getCacheDirectory(), false);
    }

    void setCanvasId(int id) {
        canvasId = id;
    }

    int getCanvasId() {
        return canvasId;
    }

    String getStorageMonitorTarget() {
        return cacheDirectory;
    }

    long getStorageMonitorThreshold() {
        return storageMonitorThreshold;
    }

    int getStorageMonitorInterval() {
        return storageMonitorInterval;
    }

    void setCanvasRect(Rect rect) {
        canvasRect.set(rect);
        drawingRect.set(0, 0, rect.width(), rect.height());
    }

    Rect getCanvasRect() {
        return new Rect(canvasRect);
    }

    /** The canvas rectangle itself; callers must not change it. */
    Rect getReadOnlyCanvasRect() {
        return canvasRect;
    }

    int getCanvasWidth() {
        return canvasRect.width();
    }

    int getCanvasHeight() {
        return canvasRect.height();
    }

    void setScreenRect(Rect rect) {
        screenRect.set(rect);
    }

    Rect getReadOnlyScreenRect() {
        return screenRect;
    }

    int getScreenWidth() {
        return screenRect.width();
    }

    int getScreenHeight() {
        return screenRect.height();
    }

    void setStrokeType(StrokeSprite.Type type) {
        strokeType = type;
    }

    StrokeSprite.Type getStrokeType() {
        return strokeType;
    }

    void setStrokeParameter(StrokeSprite.ThicknessParameter parameter) {
        strokeParameter = parameter;
    }

    StrokeSprite.ThicknessParameter getStrokeParameter() {
        return strokeParameter;
    }

    void setStrokeInput(StrokeSprite.InputMethod input) {
        strokeInput = input;
    }

    StrokeSprite.InputMethod getStrokeInput() {
        return strokeInput;
    }

    void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    float getStrokeWidth() {
        return strokeWidth;
    }

    void setStrokeColor(int color) {
        strokeColor = color;
    }

    int getStrokeColor() {
        return strokeColor;
    }

    float[] getHandPressureBounds() {
        return handPressureBounds;
    }

    float[] getTabletPressureBounds() {
        return tabletPressureBounds;
    }

    float[] getHandSpeedBounds() {
        return handSpeedBounds;
    }

    float[] getTabletSpeedBounds() {
        return tabletSpeedBounds;
    }

    /** Offset added to pen input points before they are mapped to the canvas. */
    android.graphics.PointF getCorrectionPoint() {
        return correctionPoint;
    }

    int getDrawingOption() {
        return drawingOption;
    }

    int getRenderingOption() {
        return renderingOption;
    }

    void setBeautifyId(int id) {
        beautifyId = id;
    }

    int getBeautifyId() {
        return beautifyId;
    }

    void setStyleParams(int[] params) {
        styleParams = params.clone();
    }

    void setStyleParams(int index, int value) {
        styleParams[index] = value;
    }

    /** A copy, which the beautify pen may change. */
    int[] getStyleParams() {
        return styleParams.clone();
    }

    void setLineFillStyle(int index) {
        lineFillStyle = index;
    }

    int getLineFillStyle() {
        return lineFillStyle;
    }

    void setSlantValue(int value) {
        slantValue = value;
    }

    void setTextColor(int color) {
        textColor = color;
    }

    int getTextColor() {
        return textColor;
    }

    void setTextFont(String font) {
        textFont = font;
    }

    String getTextFont() {
        return textFont;
    }

    void setTextSize(int size) {
        textSize = size;
    }

    int getTextSize() {
        return textSize;
    }

    void setMaxTextSize(int size) {
        maxTextSize = size;
        textSize = Math.min(textSize, size);
    }

    void setTextType(int type) {
        textType = type;
    }

    void setTextAlignment(Layout.Alignment alignment) {
        textAlignment = alignment;
    }

    void setTextEditable(boolean editable) {
        textEditable = editable;
    }

    boolean isTextEditable() {
        return textEditable;
    }

    void setIsTextSelected(boolean selected) {
        textSelected = selected;
    }

    void setTextZoomRotateMode(boolean mode) {
        textZoomRotateMode = mode;
    }

    void setFillingColor(int color) {
        fillingColor = color;
    }

    int getFillingColor() {
        return fillingColor;
    }

    void setCompatibleMode(boolean mode) {
        compatibleMode = mode;
    }

    boolean isCompatibleMode() {
        return compatibleMode;
    }

    void setBlockingMode(boolean mode) {
        blockingMode = mode;
    }

    boolean isBlockingMode() {
        return blockingMode;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    boolean isBusy() {
        return !ready;
    }

    void setEditable(boolean editable) {
        this.editable = editable;
    }

    boolean isEditLocked() {
        return !editable;
    }

    /** Off while a program draws into the canvas, so no touch or text input draws too. */
    void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    boolean isDrawingLocked() {
        return !inputEnabled;
    }

    boolean isTextInputDisabled() {
        return !inputEnabled;
    }

    void setRenderingEnabled(boolean enabled) {
        renderingEnabled = enabled;
    }

    boolean isInvalidateDeferred() {
        return !renderingEnabled;
    }

    void setSpriteUpdateEnabled(boolean enabled) {
        spriteUpdateEnabled = enabled;
    }

    boolean isSpriteUpdateEnabled() {
        return spriteUpdateEnabled;
    }

    /** While loading, the background stays as it is. */
    void setLoading(boolean loading) {
        this.loading = loading;
    }

    boolean isBackgroundLocked() {
        return loading;
    }

    /** Set while a program inserts a stroke; it then reports the insert itself. */
    void setStrokeInserting(boolean inserting) {
        strokeInserting = inserting;
    }

    boolean isStrokeInserting() {
        return strokeInserting;
    }

    boolean isScaleGestureEnabled() {
        return scaleGestureEnabled;
    }

    void setUseHistoricalEvents(boolean use) {
        useHistoricalEvents = use;
    }

    boolean isUseHistoricalEvents() {
        return useHistoricalEvents;
    }

    void setUsingBackgroundImage(boolean using) {
        usingBackgroundImage = using;
    }

    void setObjectSupportPenOnly(boolean penOnly) {
        objectSupportPenOnly = penOnly;
    }

    boolean isObjectSupportPenOnly() {
        return objectSupportPenOnly;
    }

    void useKidsPopup(boolean use) {
        kidsPopup = use;
    }

    boolean isKidsPopup() {
        return kidsPopup;
    }

    void setPatentMode(boolean mode) {
        patentMode = mode;
    }

    boolean isPatentMode() {
        return patentMode;
    }

    void setStrokeLongClickSelectOption(boolean select) {
        strokeLongClickSelect = select;
    }

    boolean getStrokeLongClickSelectOption() {
        return strokeLongClickSelect;
    }

    void setTextLongClickSelectOption(boolean select) {
        textLongClickSelect = select;
    }

    boolean getTextLongClickSelectOption() {
        return textLongClickSelect;
    }

    void setStrokeAnimationMode(boolean mode) {
        strokeAnimationMode = mode;
    }

    boolean isStrokeAnimationMode() {
        return strokeAnimationMode;
    }

    void setStrokeAnimationAngle(int angle) {
        strokeAnimationAngle = angle;
    }

    void setStrokeAnimationRect(RectF rect) {
        strokeAnimationRect = rect;
    }

    void setStrokeAnimationOriginalRect(RectF rect) {
        strokeAnimationOriginalRect = rect;
    }

    void setHistorySize(int size) {
        historySize = size;
    }

    int getHistorySize() {
        return historySize;
    }

    int getLayerLimit() {
        return layerLimit;
    }

    int getLayerCount() {
        return getLayerLimit();
    }

    int getMaxObjectCount() {
        return maxObjectCount;
    }

    int getSpriteLimit() {
        return getMaxObjectCount();
    }

    int getObjectLimit() {
        return getMaxObjectCount();
    }

    int getTextSpriteLimit() {
        return textSpriteLimit;
    }

    int getMaxStrokeVectorSize() {
        return maxStrokeVectorSize;
    }

    void setImageObjectMinimumEditableSize(int size) {
        imageObjectMinimumEditableSize = size;
    }

    int getImageObjectMinimumEditableSize() {
        return imageObjectMinimumEditableSize;
    }

    void setSelectBoxTolerance(int tolerance) {
        selectBoxTolerance = tolerance;
    }

    int getSelectBoxTolerance() {
        return selectBoxTolerance;
    }

    int getRenderTimeLimit() {
        return renderTimeLimit;
    }
}
