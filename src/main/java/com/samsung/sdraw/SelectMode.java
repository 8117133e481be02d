package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Mode 3: selects sprites and moves, resizes (bottom-right handle) and rotates (handle above the
 * box) them, each gesture one undo step. A touch outside all sprites drags an area that selects
 * the sprites it touches. Selected sprites are left out of the layers and drawn here, over them.
 */
class SelectMode extends DefaultModeState {
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int RESIZE = 2;
    private static final int ROTATE = 3;
    private static final int AREA = 4;
    /** Half the size of a handle, and the distance of the rotation handle above the box. */
    private static final float HANDLE = 20;
    private static final float ROTATE_GAP = 40;

    private final AbstractModeContext context;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean multiSelect;
    private int gesture = NONE;
    private PointF down;
    private RectF startBox;
    private RectF area;
    private final List<PointF[]> startCorners = new ArrayList<PointF[]>();
    private final List<Integer> startAngles = new ArrayList<Integer>();

    /**
     * The popup over the selection, in the view's parent: remove, turn left and right (text) and
     * play (video images). Its clicks go to the canvas view's selectModeClickListener; removeItem
     * and removeIcon are other names of the remove button.
     */
    View removeButton;
    View removeItem;
    View removeIcon;
    View rotateLeftButton;
    View rotateRightButton;
    View playButton;
    private LinearLayout popup;
    private String label;

    /** The selection is the stage's: the sprites flagged as selected. */
    SelectMode(AbstractModeContext context) {
        this.context = context;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2);
        boxPaint.setColor(Color.rgb(0x20, 0x80, 0xf0));
    }

    /** Whether a gesture (move, resize, rotate or area) is going on. */
    boolean isActive() {
        return gesture != NONE;
    }

    @Override
    public void onActivate(AbstractModeContext context, boolean on) {
        if (!on) {
            gesture = NONE;
            clearSelection(context);
            hidePopup();
        }
        super.onActivate(context, on);
    }

    @Override
    public void onDraw(AbstractModeContext context, Canvas canvas) {
        super.onDraw(context, canvas);
        for (AbstractSprite sprite : getSelectedSprites()) {
            sprite.draw(canvas, new RectF(sprite.computeBounds()));
            float[] c = sprite.cornersToFloats(sprite.getCorners());
            canvas.drawLine(c[0], c[1], c[2], c[3], boxPaint);
            canvas.drawLine(c[2], c[3], c[6], c[7], boxPaint);
            canvas.drawLine(c[6], c[7], c[4], c[5], boxPaint);
            canvas.drawLine(c[4], c[5], c[0], c[1], boxPaint);
        }
        RectF box = getBox();
        if (box != null) {
            canvas.drawRect(box, boxPaint);
            canvas.drawRect(box.right - HANDLE, box.bottom - HANDLE, box.right + HANDLE, box.bottom + HANDLE, boxPaint);
            canvas.drawLine(box.centerX(), box.top, box.centerX(), box.top - ROTATE_GAP, boxPaint);
            canvas.drawCircle(box.centerX(), box.top - ROTATE_GAP, HANDLE / 2, boxPaint);
        }
        if (area != null) {
            canvas.drawRect(area, boxPaint);
        }
    }

    @Override
    public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) {
        PointF p = context.mStage.mapToScene(new PointF(event.getX() - context.mSetting.getReadOnlyCanvasRect().left,
                event.getY() - context.mSetting.getReadOnlyCanvasRect().top));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(context, p);
                break;
            case MotionEvent.ACTION_MOVE:
                continueGesture(context, p);
                break;
            case MotionEvent.ACTION_UP:
                continueGesture(context, p);
                endGesture(context);
                break;
            case MotionEvent.ACTION_CANCEL:
                onFinishJob(context);
                break;
            default:
                break;
        }
        context.invalidate();
        return true;
    }

    private void startGesture(AbstractModeContext context, PointF p) {
        down = p;
        RectF box = getBox();
        if (box != null && Math.abs(p.x - box.centerX()) <= HANDLE && Math.abs(p.y - (box.top - ROTATE_GAP)) <= HANDLE) {
            gesture = ROTATE;
        } else if (box != null && Math.abs(p.x - box.right) <= HANDLE && Math.abs(p.y - box.bottom) <= HANDLE) {
            gesture = RESIZE;
        } else if (box != null && grown(box, context.mSetting.getSelectBoxTolerance()).contains(p.x, p.y)) {
            gesture = MOVE;
        } else {
            AbstractSprite hit = context.mStage.getHittedSprite(p);
            if (hit == null) {
                if (!multiSelect) {
                    clearSelection(context);
                }
                gesture = AREA;
                area = new RectF(p.x, p.y, p.x, p.y);
                return;
            }
            if (!multiSelect) {
                clearSelection(context);
            }
            addToSelection(context, hit);
            postSelected(context, hit);
            gesture = MOVE;
        }
        startBox = getBox();
        startCorners.clear();
        startAngles.clear();
        for (AbstractSprite sprite : getSelectedSprites()) {
            startCorners.add(sprite.getCorners());
            startAngles.add(sprite.angle);
        }
    }

    /** Applies the gesture so far to the sprites as they were at its start. */
    private void continueGesture(AbstractModeContext context, PointF p) {
        if (gesture == AREA) {
            area = new RectF(Math.min(down.x, p.x), Math.min(down.y, p.y), Math.max(down.x, p.x), Math.max(down.y, p.y));
            return;
        }
        List<AbstractSprite> selected = getSelectedSprites();
        for (int i = 0; i < selected.size() && i < startCorners.size() && gesture != NONE; i++) {
            AbstractSprite sprite = selected.get(i);
            PointF[] corners = startCorners.get(i);
            if (gesture == MOVE) {
                sprite.moveBy(new PointF(corners[0].x + p.x - down.x - sprite.getCorner(0).x, corners[0].y + p.y - down.y - sprite.getCorner(0).y));
            } else if (gesture == RESIZE) {
                float sx = Math.max(HANDLE, p.x - startBox.left) / Math.max(1, startBox.width());
                float sy = Math.max(HANDLE, p.y - startBox.top) / Math.max(1, startBox.height());
                Matrix m = new Matrix();
                m.setScale(sx, sy, startBox.left, startBox.top);
                float[] f = sprite.cornersToFloats(corners);
                m.mapPoints(f);
                sprite.resizeTo(new PointF[]{new PointF(f[0], f[1]), new PointF(f[2], f[3]), new PointF(f[4], f[5]), new PointF(f[6], f[7])});
            } else if (gesture == ROTATE) {
                double turn = Math.toDegrees(Math.atan2(p.y - startBox.centerY(), p.x - startBox.centerX())
                        - Math.atan2(down.y - startBox.centerY(), down.x - startBox.centerX()));
                sprite.rotateBy(startAngles.get(i) + (int) Math.round(turn) - sprite.angle);
            }
        }
    }

    /** Ends the gesture: a move, resize or turn becomes one undo step; an area selects. */
    private void endGesture(AbstractModeContext context) {
        AbstractStage stage = context.mStage;
        if (gesture == AREA) {
            for (AbstractSprite sprite : stage.getSpritesFromArea(area)) {
                addToSelection(context, sprite);
                postSelected(context, sprite);
            }
            area = null;
        } else if (gesture != NONE && !startCorners.isEmpty() && getSelectedSprites().size() == startCorners.size()) {
            List<AbstractSprite> sprites = getSelectedSprites();
            SpriteCommand command = null;
            if (gesture == MOVE) {
                MoveSpritesCommand move = new MoveSpritesCommand(sprites, stage);
                for (int i = 0; i < sprites.size(); i++) {
                    move.setOffset(i, sprites.get(i).getCorner(0).x - startCorners.get(i)[0].x,
                            sprites.get(i).getCorner(0).y - startCorners.get(i)[0].y);
                }
                command = sprites.get(0).getCorner(0).equals(startCorners.get(0)[0].x, startCorners.get(0)[0].y) ? null : move;
            } else if (gesture == RESIZE) {
                List<SpritePointState> states = new ArrayList<SpritePointState>();
                for (AbstractSprite sprite : sprites) {
                    states.add(new SpritePointState(sprite));
                }
                ResizeSpritesCommand resize = new ResizeSpritesCommand(states, stage);
                for (int i = 0; i < sprites.size(); i++) {
                    resize.setResizePoints(i, sprites.get(i).getCorners(), startCorners.get(i));
                }
                command = resize;
            } else if (gesture == ROTATE) {
                SpriteListCommand turn = new SpriteListCommand(sprites, stage);
                for (int i = 0; i < sprites.size(); i++) {
                    turn.setAngles(i, sprites.get(i).angle, startAngles.get(i));
                }
                command = sprites.get(0).angle == startAngles.get(0) ? null : turn;
            }
            if (command != null) {
                if (stage.getHistory()) {
                    stage.pushCommand(command);
                }
                for (AbstractSprite sprite : sprites) {
                    context.mEventBusManager.post(context.mEventBusManager.new OnObjectChanged(sprite.getObjectInfo(false), false, false));
                }
                context.mEventBusManager.post(context.mEventBusManager.new HistoryChangeEvent(stage.isUndoable(), stage.isRedoable()));
            }
        }
        gesture = NONE;
        startCorners.clear();
        showPopup(context);
    }

    /** The talkback text of the selection popup. */
    void setLabel(String label) {
        this.label = label;
        if (popup != null) {
            popup.setContentDescription(label);
        }
    }

    void setHint(String hint) {
        setLabel(hint);
    }

    void setDescription(String description) {
        setLabel(description);
    }

    /** Builds the popup once, when the view sits in a layout; shown at once when show is set. */
    void setup(AbstractModeContext context, boolean show) {
        View view = context.mView;
        if (popup == null && view.getParent() instanceof ViewGroup && view instanceof CanvasView) {
            popup = new LinearLayout(view.getContext());
            popup.setContentDescription(label);
            removeButton = addPopupButton("Delete", (CanvasView) view);
            removeItem = removeButton;
            removeIcon = removeButton;
            rotateLeftButton = addPopupButton("Left", (CanvasView) view);
            rotateRightButton = addPopupButton("Right", (CanvasView) view);
            playButton = addPopupButton("Play", (CanvasView) view);
            ((ViewGroup) view.getParent()).addView(popup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (popup != null) {
            popup.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private View addPopupButton(String text, CanvasView view) {
        Button button = new Button(view.getContext());
        button.setText(text);
        button.setOnClickListener(view.selectModeClickListener);
        popup.addView(button);
        return button;
    }

    /**
     * Shows the popup centred over the selection's top (scene coordinates), or under its bottom
     * where there is no room above; turning only for text, play only for video images (type 3).
     */
    void updateSelectBox(AbstractModeContext context, float top, float centerX, float bottom, int selectableType,
            boolean rotationEnable) {
        context.mEventBusManager.post(context.mEventBusManager.new OnSelectChanged());
        setup(context, true);
        if (popup == null) {
            return;
        }
        rotateLeftButton.setVisibility(rotationEnable ? View.VISIBLE : View.GONE);
        rotateRightButton.setVisibility(rotationEnable ? View.VISIBLE : View.GONE);
        playButton.setVisibility(selectableType == ImageInfo.VIDEO_STYLE ? View.VISIBLE : View.GONE);
        popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float[] points = {centerX, top, centerX, bottom};
        context.viewMatrix.mapPoints(points);
        View view = context.mView;
        float y = points[1] - popup.getMeasuredHeight() - ROTATE_GAP - HANDLE;
        if (y < 0) {
            y = points[3] + HANDLE;
        }
        popup.setX(view.getLeft() + context.mSetting.getReadOnlyCanvasRect().left + points[0] - popup.getMeasuredWidth() / 2f);
        popup.setY(view.getTop() + context.mSetting.getReadOnlyCanvasRect().top + y);
    }

    /**
     * Over the selection after a gesture (on the view's thread); hidden when nothing is selected.
     * Either way the selection area changed (OnSelectChanged, as updateSelectBox tells it too).
     */
    private void showPopup(final AbstractModeContext context) {
        context.mView.post(new Runnable() {
            public void run() {
                AbstractSprite sprite = getSelectedSprite();
                if (sprite == null) {
                    context.mEventBusManager.post(context.mEventBusManager.new OnSelectChanged());
                    hidePopup();
                    return;
                }
                RectF bounds = sprite.getBounds();
                boolean text = sprite instanceof TextSprite || sprite instanceof GroupSprite && ((GroupSprite) sprite).isTextGroup();
                updateSelectBox(context, bounds.top, bounds.centerX(), bounds.bottom,
                        sprite instanceof BitmapSprite ? ((BitmapSprite) sprite).getStyle() : ImageInfo.NORMAL_STYLE, text);
            }
        });
    }

    private void hidePopup() {
        final View view = popup;
        if (view != null) {
            view.post(new Runnable() {
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    private void postSelected(AbstractModeContext context, AbstractSprite sprite) {
        context.mEventBusManager.post(context.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
    }

    private static RectF grown(RectF box, float by) {
        RectF r = new RectF(box);
        r.inset(-by, -by);
        return r;
    }

    /** The box around all selected sprites, null when none is. */
    private RectF getBox() {
        RectF box = null;
        for (AbstractSprite sprite : getSelectedSprites()) {
            if (box == null) {
                box = new RectF(sprite.computeBounds());
            } else {
                box.union(sprite.computeBounds());
            }
        }
        return box;
    }

    @Override
    public void onFinishJob(AbstractModeContext context) {
        if (gesture != NONE) {
            endGesture(context);
        }
    }

    /** Selects the sprite alone (or adds it in multi-select); null clears the selection. */
    void selectSprite(AbstractModeContext context, AbstractSprite sprite) {
        if (sprite == null || !multiSelect) {
            clearSelection(context);
        }
        if (sprite != null) {
            addToSelection(context, sprite);
        }
    }

    void selectSprites(AbstractModeContext context, List<AbstractSprite> sprites) {
        if (!multiSelect) {
            clearSelection(context);
        }
        addAllToSelection(context, sprites);
    }

    void startSelection(AbstractModeContext context, AbstractSprite sprite) {
        selectSprite(context, sprite);
    }

    /** The sprite is selected and drawn here instead of in the layers. */
    void addToSelection(AbstractModeContext context, AbstractSprite sprite) {
        if (!sprite.isSelected()) {
            sprite.select();
            context.mStage.renderAllSprites(null);
            context.invalidate();
        }
    }

    void addSelection(AbstractModeContext context, AbstractSprite sprite) {
        addToSelection(context, sprite);
    }

    void addAllToSelection(AbstractModeContext context, List<AbstractSprite> sprites) {
        for (AbstractSprite sprite : sprites) {
            addToSelection(context, sprite);
        }
    }

    void unselectSprite(AbstractModeContext context, AbstractSprite sprite) {
        if (sprite.isSelected()) {
            sprite.deselect();
            context.mStage.renderAllSprites(null);
            context.invalidate();
        }
    }

    void deselectSprite(AbstractModeContext context, AbstractSprite sprite) {
        unselectSprite(context, sprite);
    }

    void clearSelection(AbstractModeContext context) {
        for (AbstractSprite sprite : getSelectedSprites()) {
            unselectSprite(context, sprite);
        }
    }

    void unselectAll(AbstractModeContext context) {
        clearSelection(context);
    }

    /** Redraws the layers and the selection after the selected sprites changed. */
    void refreshSelection(AbstractModeContext context) {
        context.mStage.renderAllSprites(null);
        context.invalidate();
    }

    void refresh(AbstractModeContext context) {
        refreshSelection(context);
    }

    void updateSelection(AbstractModeContext context, List<AbstractSprite> sprites) {
        refreshSelection(context);
    }

    AbstractSprite getSelectedSprite() {
        return context.mStage.selectedSprite();
    }

    AbstractSprite getSelectRect() {
        return getSelectedSprite();
    }

    LinkedList<AbstractSprite> getSelectedSprites() {
        return new LinkedList<AbstractSprite>(context.mStage.getSelectedSprites());
    }

    void setMultiSelectMode(AbstractModeContext context, boolean multi) {
        multiSelect = multi;
        if (!multi && getSelectedSprites().size() > 1) {
            clearSelection(context);
        }
    }

    boolean isMultiSelectMode() {
        return multiSelect;
    }

    boolean isMultiSelectEnabled() {
        return isMultiSelectMode();
    }
}
