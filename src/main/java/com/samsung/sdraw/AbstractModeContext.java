package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.bst.HwBeautify.BeautifyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What every mode works with: settings, stage, threads, event bus, sprite factory, touch queue,
 * the view and its matrix (scene to view). It runs undo and redo, and saves the sprites, in memory
 * or in the serialized file (with the background and base image), so that a clear can be undone or
 * a new context can take them over.
 */
abstract class AbstractModeContext {
    static final Matrix IDENTITY_MATRIX = new Matrix();

    Setting mSetting;
    AbstractStage mStage;
    JobThreadManager mThreadGroup;
    EventBusManager mEventBusManager;
    SpriteFactory mFactory;
    MotionEventQueue mMotionEventQueue;
    View mView;
    ModeState mMode;
    BeautifyManager beautifyManager;
    /** Maps scene (layer) points to view points; inverseMatrix maps back. */
    final Matrix viewMatrix = new Matrix();
    final Matrix matrix = viewMatrix;
    final Matrix inverseMatrix = new Matrix();
    private volatile boolean updateScreen = true;
    private List<AbstractSprite> savedSprites;

    abstract void changeModeTo(int mode);

    void invalidate() {
        mThreadGroup.screenUpdater.invalidateScreen();
    }

    /** Redraws the view area (view coordinates). */
    void invalidate(RectF rect) {
        mThreadGroup.screenUpdater.invalidateRect(rect);
    }

    boolean isUpdateScreen() {
        return updateScreen;
    }

    void setUpdateScreen(boolean update) {
        updateScreen = update;
    }

    void setMatrix(Matrix m) {
        viewMatrix.set(m);
        viewMatrix.invert(inverseMatrix);
    }

    void applyMatrix(Matrix m) {
        setMatrix(m);
    }

    boolean isUndoable() {
        return mStage.isUndoable();
    }

    boolean isRedoable() {
        return mStage.isRedoable();
    }

    void undo() {
        mStage.undo();
        afterHistoryStep();
    }

    void redo() {
        mStage.redo();
        afterHistoryStep();
    }

    private void afterHistoryStep() {
        mStage.renderAllSprites(null);
        invalidate();
        mEventBusManager.post(mEventBusManager.new HistoryChangeEvent(mStage.isUndoable(), mStage.isRedoable()));
    }

    /** Takes every sprite off the canvas, keeping the history (a clear-all step saved them). */
    void clearAll() {
        for (AbstractSprite sprite : mStage.getSelectedSprites()) {
            sprite.deselect();
        }
        mStage.spriteList.clear();
        mStage.clearLayer(AbstractStage.LAYER_STROKE);
        mStage.renderAllSprites(null);
        invalidate();
    }

    /** Removes every sprite for good, history included; the base image stays. */
    void clear() {
        mStage.clearStage(true);
        mStage.renderAllSprites(null);
        invalidate();
    }

    void initializeSerializeData() {
        savedSprites = null;
    }

    File getSerializedFile() {
        return new File(mSetting.getStorageMonitorTarget(), "context" + mSetting.getCanvasId() + ".dat");
    }

    void deleteSerializedFile() {
        getSerializedFile().delete();
    }

    /**
     * Saves the sprites on the canvas: the objects themselves in memory, or their data in the file,
     * with the background and base image.
     */
    void serializeContext(boolean memory) {
        List<AbstractSprite> sprites = new ArrayList<AbstractSprite>();
        for (AbstractSprite sprite : mStage.getSprites()) {
            if (sprite.isVisible()) {
                sprites.add(sprite);
            }
        }
        if (memory) {
            savedSprites = sprites;
            return;
        }
        File file = getSerializedFile();
        file.getParentFile().mkdirs();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                out.writeInt(sprites.size());
                for (AbstractSprite sprite : sprites) {
                    writeSprite(out, sprite);
                }
                for (BitmapDrawable image : new BitmapDrawable[] {mStage.topBackground, mStage.middleBackground, mStage.bottomBackground}) {
                    writeBitmap(out, image == null ? null : image.getBitmap());
                }
                writeBitmap(out, mStage.baseBitmap);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            DebugLog.error("ModeContext", "serializeContext: %s", e.getMessage());
            file.delete();
        }
    }

    /** Puts the saved sprites back on the canvas; false when nothing was saved. */
    boolean deserializeContext(boolean memory) {
        List<AbstractSprite> sprites = memory ? savedSprites : readSerializedFile();
        if (sprites == null) {
            return false;
        }
        for (AbstractSprite sprite : sprites) {
            if (!mStage.spriteList.contains(sprite)) {
                sprite.setVisible(true);
                mStage.spriteList.add(sprite);
            }
        }
        mStage.renderAllSprites(null);
        invalidate();
        return true;
    }

    private List<AbstractSprite> readSerializedFile() {
        File file = getSerializedFile();
        if (!file.exists()) {
            return null;
        }
        List<AbstractSprite> sprites = new ArrayList<AbstractSprite>();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                for (int n = in.readInt(); n > 0; n--) {
                    sprites.add(readSprite(in));
                }
                Bitmap top = readBitmap(in), middle = readBitmap(in), bottom = readBitmap(in), base = readBitmap(in);
                // A new context shows the background and base image again; a stage with its own keeps them.
                if (mStage.topBackground == null && mStage.middleBackground == null && mStage.bottomBackground == null && mStage.baseBitmap == null) {
                    mStage.setBackgroundImages(top, middle, bottom);
                    mStage.drawBackgroundTheme();
                    mStage.baseBitmap = base == null ? null : base.copy(Bitmap.Config.ARGB_8888, true);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            DebugLog.error("ModeContext", "deserializeContext: %s", e.getMessage());
            return null;
        }
        return sprites;
    }

    private static final int STROKE = 1;
    private static final int BEAUTIFY = 2;
    private static final int IMAGE = 3;
    private static final int TEXT = 4;
    private static final int FILL = 5;
    private static final int GROUP = 6;

    /** A kind tag, id, angle and the four corners, then the kind's data. */
    private void writeSprite(DataOutputStream out, AbstractSprite sprite) throws IOException {
        out.writeByte(sprite instanceof StrokeSprite ? STROKE : sprite instanceof BeautifySprite ? BEAUTIFY
                : sprite instanceof BitmapSprite ? IMAGE : sprite instanceof TextSprite ? TEXT
                : sprite instanceof FillColorTool ? FILL : GROUP);
        out.writeInt(sprite.mObjectID);
        out.writeInt(sprite.angle);
        for (PointF corner : sprite.getCorners()) {
            out.writeFloat(corner.x);
            out.writeFloat(corner.y);
        }
        if (sprite instanceof StrokeSprite) {
            StrokeSprite stroke = (StrokeSprite) sprite;
            out.writeInt(stroke.getType().ordinal());
            out.writeInt(stroke.getThicknessParameter().ordinal());
            out.writeInt(stroke.getInputMethod().ordinal());
            out.writeFloat(stroke.getPaint().getStrokeWidth());
            out.writeInt(stroke.getPaint().getColor());
            writePoints(out, stroke.getPathPoints());
        } else if (sprite instanceof BeautifySprite) {
            BeautifySprite shape = (BeautifySprite) sprite;
            BeautifyInfo info = shape.getStrokeInfo(false);
            out.writeFloat(info.width);
            out.writeInt(info.color);
            out.writeInt(info.alpha);
            out.writeInt(info.lineFillStyle);
            out.writeInt(info.styleId);
            for (int value : info.styleValues) {
                out.writeInt(value);
            }
            out.writeInt(info.slant);
            writePoints(out, shape.getPathPoints());
        } else if (sprite instanceof BitmapSprite) {
            BitmapSprite image = (BitmapSprite) sprite;
            writeBitmap(out, image.bitmap);
        } else if (sprite instanceof TextSprite) {
            TextInfo info = ((TextSprite) sprite).toTextInfo(false);
            out.writeUTF(info.text);
            out.writeInt(info.color);
            out.writeInt(info.size);
            out.writeInt(info.textStyle);
            out.writeUTF(info.textFont);
            out.writeInt(info.alignment.ordinal());
            out.writeFloat(sprite.getWidth());
            out.writeFloat(sprite.getHeight());
        } else if (sprite instanceof FillColorTool) {
            FillColorInfo info = (FillColorInfo) sprite.getObjectInfo(false);
            out.writeInt(info.color);
            out.writeInt(info.x);
            out.writeInt(info.y);
            out.writeFloat(info.fillingBound.left);
            out.writeFloat(info.fillingBound.top);
            out.writeFloat(info.fillingBound.right);
            out.writeFloat(info.fillingBound.bottom);
            writeBitmap(out, info.cachePath == null ? null : BitmapFactory.decodeFile(info.cachePath));
        } else {
            GroupSprite group = (GroupSprite) sprite;
            out.writeInt(group.getChildCount());
            for (int i = 0; i < group.getChildCount(); i++) {
                writeSprite(out, group.getChild(i));
            }
        }
    }

    private AbstractSprite readSprite(DataInputStream in) throws IOException {
        AbstractSprite sprite;
        int kind = in.readByte();
        int id = in.readInt();
        int angle = in.readInt();
        PointF[] corners = new PointF[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new PointF(in.readFloat(), in.readFloat());
        }
        if (kind == STROKE) {
            StrokeSprite stroke = mFactory.createStrokeSprite(StrokeSprite.Type.values()[in.readInt()],
                    StrokeSprite.ThicknessParameter.values()[in.readInt()], StrokeSprite.InputMethod.values()[in.readInt()],
                    in.readFloat(), in.readInt());
            for (PathPoint p : readPoints(in)) {
                if (stroke.addPoint(p.x, p.y, p.height * 255, p.time, true)) {
                    stroke.updatePath(false);
                }
            }
            stroke.finishPath();
            sprite = stroke;
        } else if (kind == BEAUTIFY) {
            float width = in.readFloat();
            int color = in.readInt();
            int alpha = in.readInt();
            int fill = in.readInt();
            int styleId = in.readInt();
            int[] style = new int[8];
            for (int i = 0; i < style.length; i++) {
                style[i] = in.readInt();
            }
            BeautifySprite shape = mFactory.createBeautifySprite(this, (int) width, color, alpha, fill, beautifyManager, styleId, style, in.readInt());
            for (PathPoint p : readPoints(in)) {
                shape.addPoint(p.x, p.y, p.height * 255, p.time);
            }
            shape.finishPath();
            shape.setFinished(true);
            sprite = shape;
        } else if (kind == IMAGE) {
            Bitmap bitmap = readBitmap(in);
            BitmapSprite image = mFactory.createShapeSprite(corners[0].x, corners[0].y, bitmap.getWidth(), bitmap.getHeight(), ImageInfo.NORMAL_STYLE);
            image.setBitmap(bitmap);
            sprite = image;
        } else if (kind == TEXT) {
            SpannableStringBuilder text = new SpannableStringBuilder(in.readUTF());
            int flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
            text.setSpan(new ForegroundColorSpan(in.readInt()), 0, text.length(), flags);
            text.setSpan(new AbsoluteSizeSpan(in.readInt() * 4), 0, text.length(), flags);
            int style = in.readInt();
            if ((style & 3) != 0) {
                text.setSpan(new StyleSpan(style & 3), 0, text.length(), flags);
            }
            if ((style & 4) != 0) {
                text.setSpan(new UnderlineSpan(), 0, text.length(), flags);
            }
            String font = in.readUTF();
            text.setSpan(new FontFamilySpan(font), 0, text.length(), flags);
            Layout.Alignment alignment = Layout.Alignment.values()[in.readInt()];
            sprite = mFactory.createTextSprite(corners[0].x, corners[0].y, (int) in.readFloat(), (int) in.readFloat(), alignment, text, font);
        } else if (kind == FILL) {
            int color = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            RectF bounds = new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
            Bitmap bitmap = readBitmap(in);
            String path = null;
            if (bitmap != null) {
                File file = File.createTempFile("fillColorCache", ".png", ensureCacheDirectory());
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                path = file.getAbsolutePath();
            }
            sprite = mFactory.createImageSprite(this, x, y, color, bounds, path);
        } else {
            List<AbstractSprite> members = new ArrayList<AbstractSprite>();
            for (int n = in.readInt(); n > 0; n--) {
                members.add(readSprite(in));
            }
            sprite = mFactory.createGroupSprite(members, mStage);
        }
        sprite.mObjectID = id;
        sprite.setAngle(angle);
        if (sprite.corners == null) {
            sprite.corners = corners;
        } else {
            sprite.setCorners(corners);
        }
        sprite.computeBounds();
        sprite.setVisible(true);
        return sprite;
    }

    private File ensureCacheDirectory() {
        File dir = new File(mSetting.getCacheDirectory());
        FileUtils.ensureDirectory(dir);
        return dir;
    }

    /** x, y, pen pressure (0..1) and time of each input point the stroke was drawn from. */
    private static void writePoints(DataOutputStream out, List<PathPoint> points) throws IOException {
        List<PathPoint> input = new ArrayList<PathPoint>();
        for (PathPoint p : points) {
            if (!p.extended) {
                input.add(p);
            }
        }
        out.writeInt(input.size());
        for (PathPoint p : input) {
            out.writeFloat(p.x);
            out.writeFloat(p.y);
            out.writeFloat(p.height);
            out.writeLong(p.time);
        }
    }

    private static List<PathPoint> readPoints(DataInputStream in) throws IOException {
        List<PathPoint> points = new ArrayList<PathPoint>();
        for (int n = in.readInt(); n > 0; n--) {
            points.add(new PathPoint(new PointF(in.readFloat(), in.readFloat()), in.readFloat(), 0, in.readLong(), false));
        }
        return points;
    }

    private static void writeBitmap(DataOutputStream out, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            out.writeInt(0);
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        out.writeInt(png.size());
        png.writeTo(out);
    }

    private static Bitmap readBitmap(DataInputStream in) throws IOException {
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
