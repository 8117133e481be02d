package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The sprites of a canvas in drawing order (last on top), their selection, the undo and redo
 * stacks (newest command first) and the layers they are rendered into. Scene coordinates are the
 * layers' pixels; view coordinates are mapped through the context's view matrix.
 */
abstract class AbstractStage implements ResourceListener {
    /** Layer of the finished drawing, of the stroke being drawn and of objects (compatible mode). */
    static final int LAYER_DRAWING = 0;
    static final int LAYER_STROKE = 1;
    static final int LAYER_OBJECT = 2;

    final AbstractModeContext mModeContext;
    final LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
    /** The name CanvasView reads the sprite list by. */
    final LinkedList<AbstractSprite> objectList = spriteList;
    final LinkedList<SpriteCommand> undoCommands = new LinkedList<SpriteCommand>();
    final LinkedList<SpriteCommand> redoCommands = new LinkedList<SpriteCommand>();
    final ArrayList<Layer> layers = new ArrayList<Layer>();
    final ArrayList<Layer> mLayers = layers;
    /** The text sprites on the stage, as a live view of the sprite list. */
    final List<TextSprite> textSprites = new AbstractList<TextSprite>() {
        public TextSprite get(int index) {
            return (TextSprite) getSpritesOf(TextSprite.class).get(index);
        }

        public int size() {
            return getSpritesOf(TextSprite.class).size();
        }
    };
    /** Image drawn under the sprites of the drawing layer, as set by the application. */
    Bitmap baseBitmap;
    /** The background images: heading, tiled below and ending the background layer. */
    BitmapDrawable topBackground;
    BitmapDrawable middleBackground;
    BitmapDrawable bottomBackground;
    SystemResourceMonitor.MainResource resourcePolicy = SystemResourceMonitor.MainResource.Storage;
    SystemResourceMonitor resourceMonitor;

    AbstractStage(AbstractModeContext modeContext) {
        this.mModeContext = modeContext;
    }

    abstract void resize(int width, int height) throws OutOfMemoryError;

    abstract int getBackgroundId();

    abstract void setBackgroundImages(Bitmap top, Bitmap middle, Bitmap bottom);

    /** Draws the background colour and images into the background layer. */
    abstract void drawBackgroundTheme();

    abstract void dispose();

    ArrayList<Layer> getLayers() {
        return layers;
    }

    Bitmap getLayerBitmap(int index) {
        return index >= 0 && index < layers.size() ? layers.get(index).bitmap : null;
    }

    Canvas getLayerCanvas(int index) {
        return index >= 0 && index < layers.size() ? layers.get(index).canvas : null;
    }

    void clearLayer(int index) {
        if (getLayerBitmap(index) != null) {
            layers.get(index).clearAll();
        }
    }

    void clearLayer(int index, RectF rect) {
        if (getLayerBitmap(index) != null) {
            layers.get(index).clearRect(rect);
        }
    }

    /** The colour of the drawing layer at a scene point, 0 outside it. */
    int getColor(int x, int y) {
        Bitmap bitmap = getLayerBitmap(LAYER_DRAWING);
        return bitmap != null && x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight() ? bitmap.getPixel(x, y) : 0;
    }

    /** The layer a sprite is rendered into: objects go to their own layer in compatible mode. */
    int getLayerOf(AbstractSprite sprite) {
        return mModeContext.mSetting.isCompatibleMode() && (sprite instanceof BitmapSprite || sprite instanceof TextSprite)
                ? LAYER_OBJECT : LAYER_DRAWING;
    }

    void renderSprite(int layer, AbstractSprite sprite, RectF rect) {
        if (getLayerBitmap(layer) != null) {
            try {
                layers.get(layer).renderSprite(sprite, rect);
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
            }
        }
    }

    /**
     * Renders every visible sprite but the one given (may be null) and the selected ones, which
     * the select mode draws over the layers, into the drawing layers.
     */
    void renderAllSprites(AbstractSprite except) {
        renderAllSprites(except, null);
    }

    /** The same, within rect only (the whole layer when rect is null); not while updates are off. */
    void renderAllSprites(AbstractSprite except, RectF rect) {
        Bitmap drawing = getLayerBitmap(LAYER_DRAWING);
        if (drawing == null || !mModeContext.mSetting.isSpriteUpdateEnabled()) {
            return;
        }
        RectF area = rect != null ? new RectF(rect) : new RectF(0, 0, drawing.getWidth(), drawing.getHeight());
        clearLayer(LAYER_DRAWING, area);
        if (mModeContext.mSetting.isCompatibleMode()) {
            clearLayer(LAYER_OBJECT, area);
        }
        Canvas canvas = getLayerCanvas(LAYER_DRAWING);
        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            canvas.save();
            canvas.clipRect(area);
            canvas.drawBitmap(baseBitmap, 0, 0, null);
            canvas.restore();
        }
        for (AbstractSprite sprite : new ArrayList<AbstractSprite>(spriteList)) {
            if (sprite != except && !sprite.isSelected()) {
                renderSprite(getLayerOf(sprite), sprite, area);
            }
        }
    }

    /** Draws the sprites, but the one given, over what the layer holds. */
    void drawSprites(int layer, List<AbstractSprite> sprites) {
        drawSprites(layer, sprites, null);
    }

    void drawSprites(int layer, List<AbstractSprite> sprites, AbstractSprite except) {
        Bitmap bitmap = getLayerBitmap(layer);
        if (bitmap != null) {
            RectF all = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (AbstractSprite sprite : new ArrayList<AbstractSprite>(sprites)) {
                if (sprite != except) {
                    renderSprite(layer, sprite, all);
                }
            }
        }
    }

    PointF mapToScene(PointF point) {
        float[] p = {point.x, point.y};
        mModeContext.inverseMatrix.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    RectF mapToScene(RectF rect) {
        RectF r = new RectF(rect);
        mModeContext.inverseMatrix.mapRect(r);
        return r;
    }

    PointF mapFromScene(PointF point) {
        float[] p = {point.x, point.y};
        mModeContext.viewMatrix.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    RectF mapFromScene(RectF rect) {
        RectF r = new RectF(rect);
        mModeContext.viewMatrix.mapRect(r);
        return r;
    }

    Rect mapFromScene(Rect rect) {
        RectF r = mapFromScene(new RectF(rect));
        Rect out = new Rect();
        r.roundOut(out);
        return out;
    }

    /** The bounds rounded out to whole pixels and cut to the drawing layer. */
    Rect calculateSpriteBounds(AbstractModeContext context, RectF bounds) {
        Rect rect = new Rect();
        bounds.roundOut(rect);
        Bitmap bitmap = getLayerBitmap(LAYER_DRAWING);
        if (bitmap != null && !rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            rect.setEmpty();
        }
        return rect;
    }

    RectF createHitTestArea(float x, float y, int size) {
        return new RectF(x - size, y - size, x + size, y + size);
    }

    LinkedList<AbstractSprite> getSprites() {
        return spriteList;
    }

    /** The sprites of the type, hidden ones too. */
    LinkedList<AbstractSprite> getSpritesOf(Class<? extends AbstractSprite> type) {
        LinkedList<AbstractSprite> list = new LinkedList<AbstractSprite>();
        for (AbstractSprite sprite : spriteList) {
            if (type.isInstance(sprite)) {
                list.add(sprite);
            }
        }
        return list;
    }

    /** The visible sprites that the area touches. */
    LinkedList<AbstractSprite> getSpritesFromArea(RectF area) {
        LinkedList<AbstractSprite> list = new LinkedList<AbstractSprite>();
        for (AbstractSprite sprite : spriteList) {
            if (sprite.isVisible() && (sprite.isContained(area) || sprite.isHitted(area, 0))) {
                list.add(sprite);
            }
        }
        return list;
    }

    AbstractSprite findSprite(int id) {
        for (AbstractSprite sprite : spriteList) {
            if (sprite.mObjectID == id && sprite.isVisible()) {
                return sprite;
            }
        }
        return null;
    }

    /** Adds the sprite of every info to sprites; false when one of them is missing. */
    boolean findSprites(List<ObjectInfo> infos, List<AbstractSprite> sprites) {
        int before = sprites.size();
        collectSprites(infos, sprites);
        return sprites.size() - before == infos.size();
    }

    /** Adds the sprites found for the infos to sprites; false when none was found. */
    boolean collectSprites(List<ObjectInfo> infos, List<AbstractSprite> sprites) {
        boolean found = false;
        for (ObjectInfo info : infos) {
            AbstractSprite sprite = info == null ? null : findSprite(info.getID());
            if (sprite != null) {
                sprites.add(sprite);
                found = true;
            }
        }
        return found;
    }

    /** The topmost visible sprite at the scene point. */
    AbstractSprite getHittedSprite(PointF point) {
        return getHittedSprite(new Class[]{AbstractSprite.class}, point);
    }

    AbstractSprite getHittedSprite(Class<?>[] types, PointF point) {
        for (int i = spriteList.size() - 1; i >= 0; i--) {
            AbstractSprite sprite = spriteList.get(i);
            for (Class<?> type : types) {
                if (type.isInstance(sprite) && sprite.isVisible() && sprite.isHitted(point)) {
                    return sprite;
                }
            }
        }
        return null;
    }

    AbstractSprite getHittedSprite(RectF area) {
        for (int i = spriteList.size() - 1; i >= 0; i--) {
            AbstractSprite sprite = spriteList.get(i);
            if (sprite.isVisible() && sprite.isHitted(area, 0)) {
                return sprite;
            }
        }
        return null;
    }

    ArrayList<AbstractSprite> getSelectedSprites() {
        ArrayList<AbstractSprite> list = new ArrayList<AbstractSprite>();
        for (AbstractSprite sprite : spriteList) {
            if (sprite.isSelected()) {
                list.add(sprite);
            }
        }
        return list;
    }

    AbstractSprite selectedSprite() {
        for (AbstractSprite sprite : spriteList) {
            if (sprite.isSelected()) {
                return sprite;
            }
        }
        return null;
    }

    void selectSprite(AbstractSprite sprite) {
        List<AbstractSprite> list = new ArrayList<AbstractSprite>();
        list.add(sprite);
        selectSprites(list, false);
    }

    /** Selects the sprites, after deselecting the others unless add is set. */
    void selectSprites(List<AbstractSprite> sprites, boolean add) {
        if (!add) {
            for (AbstractSprite sprite : getSelectedSprites()) {
                if (!sprites.contains(sprite)) {
                    sprite.deselect();
                }
            }
        }
        for (AbstractSprite sprite : sprites) {
            if (!sprite.isSelected()) {
                sprite.select();
            }
        }
    }

    /** Selects the topmost sprite at the scene point alone; null (and nothing selected) on a miss. */
    AbstractSprite selectHittedSprite(PointF point) {
        AbstractSprite sprite = getHittedSprite(point);
        List<AbstractSprite> list = new ArrayList<AbstractSprite>();
        if (sprite != null) {
            list.add(sprite);
        }
        selectSprites(list, false);
        return sprite;
    }

    /** Whether changes are recorded for undo. */
    boolean getHistory() {
        return mModeContext.mSetting.mHistoricalOperationSupport;
    }

    void addSprite(AbstractSprite sprite, boolean history) {
        sprite.setVisible(true);
        spriteList.add(sprite);
        if (history) {
            pushCommand(new SpriteCreateCommand(sprite, this));
        }
    }

    /** Adds the sprites as one undo step. */
    void addSprites(List<AbstractSprite> sprites, boolean history) {
        SpriteCommandGroup command = new SpriteCommandGroup(this);
        for (AbstractSprite sprite : sprites) {
            sprite.setVisible(true);
            if (!spriteList.contains(sprite)) {
                spriteList.add(sprite);
            }
            command.addCommand(new SpriteCreateCommand(sprite, this));
        }
        if (history) {
            pushCommand(command);
        }
    }

    /** Removes a sprite with no undo step. */
    void removeSprite(AbstractSprite sprite) {
        if (spriteList.remove(sprite)) {
            sprite.dispose();
        }
    }

    /** With history the sprite is only hidden, so that undo can bring it back. Reported as deleted. */
    void deleteSprite(AbstractSprite sprite, boolean history) {
        if (sprite.isSelected()) {
            sprite.deselect();
        }
        mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectDeleted(sprite.getObjectInfo(false), false, false, false, false));
        if (history) {
            sprite.setVisible(false);
            pushCommand(new DeleteCommand(new SpriteCreateCommand(sprite, this)));
        } else {
            removeSprite(sprite);
        }
    }

    void deleteSprites(List<AbstractSprite> sprites, boolean history, boolean cut) {
        CompositeCommand command = new CompositeCommand(this);
        for (AbstractSprite sprite : new ArrayList<AbstractSprite>(sprites)) {
            if (sprite.isSelected()) {
                sprite.deselect();
            }
            mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectDeleted(sprite.getObjectInfo(false), false, false, false, cut));
            if (history) {
                sprite.setVisible(false);
                command.add(new DeleteCommand(new SpriteCreateCommand(sprite, this)));
            } else {
                removeSprite(sprite);
            }
        }
        if (history) {
            pushCommand(command);
        }
        renderAllSprites(null);
    }

    /** Moves a sprite to index of the list (clamped to it). */
    void moveSprite(AbstractSprite sprite, int index) {
        if (spriteList.remove(sprite)) {
            spriteList.add(Math.max(0, Math.min(index, spriteList.size())), sprite);
        }
    }

    /** Records a move of the sprites by target less reference that was already made, as one undo step. */
    void moveSprite(List<AbstractSprite> sprites, PointF target, PointF reference, boolean history) {
        MoveSpritesCommand command = new MoveSpritesCommand(sprites, this);
        for (int i = 0; i < sprites.size(); i++) {
            command.setOffset(i, target.x - reference.x, target.y - reference.y);
        }
        if (history) {
            pushCommand(command);
        }
        renderAllSprites(null);
    }

    /** Records a turn of the sprites from oldAngle to angle that was already made. */
    void rotateSprite(List<AbstractSprite> sprites, int angle, int oldAngle, boolean history) {
        SpriteListCommand command = new SpriteListCommand(sprites, this);
        for (int i = 0; i < sprites.size(); i++) {
            command.setAngles(i, angle, oldAngle);
        }
        if (history) {
            pushCommand(command);
        }
        renderAllSprites(null);
    }

    /** Gives the text sprite new text, place, size and alignment, as one undo step. */
    void modifyTextSprite(TextSprite sprite, PointF point, int width, int height, Layout.Alignment alignment,
                          Editable text, boolean history) {
        TextEditCommand command = new TextEditCommand(sprite, this, sprite.getText(), text, sprite.origin, point,
                (int) sprite.getWidth(), width, (int) sprite.getHeight(), height, sprite.getAlignment(), alignment);
        RectF dirty = new RectF(sprite.computeBounds());
        sprite.setStart(height, (int) sprite.getHeight());
        sprite.layoutAtPoint(text, point, width, height, alignment);
        sprite.moveTo(point.x, point.y);
        dirty.union(sprite.computeBounds());
        if (history) {
            pushCommand(command);
        }
        renderAllSprites(null, dirty);
    }

    /** Puts the image in the info's rectangle at its angle (and its bitmap), as one undo step. */
    void modifyImageSprite(BitmapSprite sprite, ImageInfo info, boolean bitmapChanged) {
        RectF oldBounds = sprite.computeCenteredRect();
        ObjectTransformCommand command = new ObjectTransformCommand(sprite, this, oldBounds, new RectF(info.rectf),
                (int) info.angle, sprite.angle);
        if (bitmapChanged && info.img != null) {
            sprite.setBitmap(info.img);
        }
        sprite.setAngle(0);
        sprite.resizeTo(new RectF(info.rectf));
        sprite.rotateTo(info.angle);
        if (getHistory()) {
            pushCommand(command);
        }
        renderAllSprites(null);
    }

    /** Puts the sprite in the info's rectangle at its angle; images and text take their data too. */
    void modifySprite(AbstractSprite sprite, ObjectInfo info) {
        if (sprite instanceof BitmapSprite && info instanceof ImageInfo) {
            modifyImageSprite((BitmapSprite) sprite, (ImageInfo) info, ((ImageInfo) info).img != null);
        } else if (sprite instanceof TextSprite && info instanceof TextInfo) {
            TextInfo text = (TextInfo) info;
            Editable editable = text.spannedText != null ? new SpannableStringBuilder(text.spannedText) : ((TextSprite) sprite).getText();
            modifyTextSprite((TextSprite) sprite, new PointF(text.rectf.left, text.rectf.top), (int) text.rectf.width(),
                    (int) text.rectf.height(), text.alignment, editable, getHistory());
        } else if (info instanceof StrokeInfo && ((StrokeInfo) info).rectf != null) {
            SpritePointState state = new SpritePointState(sprite);
            List<SpritePointState> states = new ArrayList<SpritePointState>();
            states.add(state);
            PointF[] previous = sprite.getCorners();
            sprite.setAngle(0);
            sprite.resizeTo(new RectF(((StrokeInfo) info).rectf));
            sprite.rotateTo(((StrokeInfo) info).angle);
            ResizeSpritesCommand command = new ResizeSpritesCommand(states, this);
            command.setResizePoints(0, sprite.getCorners(), previous);
            if (getHistory()) {
                pushCommand(command);
            }
            renderAllSprites(null);
        }
    }

    void modifySprites(List<AbstractSprite> sprites, List<ObjectInfo> infos) {
        for (int i = 0; i < sprites.size(); i++) {
            modifySprite(sprites.get(i), infos.get(i));
        }
    }

    void bringSpritesToFront(List<AbstractSprite> sprites, boolean history) {
        reorder(sprites, 1, false, history);
    }

    void bringSpritesToTop(List<AbstractSprite> sprites, boolean history) {
        reorder(sprites, Integer.MAX_VALUE / 2, false, history);
    }

    void bringSpritesToBack(List<AbstractSprite> sprites, boolean history) {
        reorder(sprites, -1, true, history);
    }

    void bringSpritesToBottom(List<AbstractSprite> sprites, boolean history) {
        reorder(sprites, Integer.MIN_VALUE / 2, true, history);
    }

    /**
     * Moves each sprite by step places; the front-most moves first going up, the back-most first
     * going down, so they keep their order. Each sprite that moved is reported with the one that
     * stood at its new place (OnObjectDepthChanged).
     */
    private void reorder(List<AbstractSprite> sprites, int step, boolean reversed, boolean history) {
        List<AbstractSprite> ordered = new ArrayList<AbstractSprite>();
        for (AbstractSprite sprite : spriteList) {
            if (sprites.contains(sprite)) {
                ordered.add(reversed ? ordered.size() : 0, sprite);
            }
        }
        SpriteGroupCommand command = new SpriteGroupCommand(ordered, this, reversed);
        int size = spriteList.size();
        List<AbstractSprite> displaced = new ArrayList<AbstractSprite>();
        for (int i = 0; i < ordered.size(); i++) {
            int index = spriteList.indexOf(ordered.get(i));
            int target = Math.abs(step) > size ? (step > 0 ? size - 1 - i : i) : index + step;
            command.moveEntry(i, index, Math.max(0, Math.min(size - 1, target)));
            displaced.add(spriteList.get(Math.max(0, Math.min(size - 1, target))));
        }
        command.redo();
        if (history) {
            pushCommand(command);
        }
        for (int i = 0; i < ordered.size(); i++) {
            if (displaced.get(i) != ordered.get(i)) {
                mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectDepthChanged(
                        ordered.get(i).getObjectInfo(false), displaced.get(i).getObjectInfo(false)));
            }
        }
    }

    /** After the order changed: pinned sprites go back on top and the layers are redrawn. */
    void onSpritesMoved(List<AbstractSprite> sprites, boolean reversed) {
        relocateFrontAndBackSprites();
        renderAllSprites(null);
    }

    /** Pinned sprites stay in front of all others, in their own order. */
    void relocateFrontAndBackSprites() {
        List<AbstractSprite> pinned = new ArrayList<AbstractSprite>();
        for (AbstractSprite sprite : spriteList) {
            if (sprite instanceof BaseObjectSprite && ((BaseObjectSprite) sprite).isPinned()) {
                pinned.add(sprite);
            }
        }
        spriteList.removeAll(pinned);
        spriteList.addAll(pinned);
    }

    /** Joins the sprites into a group where the topmost of them stood, and selects it. */
    GroupSprite groupSprites(List<AbstractSprite> sprites, boolean history) {
        if (sprites.size() < 2) {
            return null;
        }
        List<AbstractSprite> ordered = new ArrayList<AbstractSprite>();
        for (AbstractSprite sprite : spriteList) {
            if (sprites.contains(sprite)) {
                sprite.deselect();
                ordered.add(sprite);
            }
        }
        int top = spriteList.indexOf(ordered.get(ordered.size() - 1));
        GroupSprite group = mModeContext.mFactory.createGroupSprite(ordered, this);
        spriteList.add(Math.max(0, top - ordered.size() + 1), group);
        group.setVisible(true);
        selectSprite(group);
        if (history) {
            pushCommand(new SpriteGroupCommand2(group, this));
        }
        return group;
    }

    /** Puts the members back in the group's place, in their order; they are selected if select. */
    List<AbstractSprite> ungroupSprite(GroupSprite group, boolean history, boolean select) {
        group.deselect();
        UngroupCommand command = new UngroupCommand(group, this);
        command.setInsertIndex(spriteList.indexOf(group));
        command.redo();
        List<AbstractSprite> members = new ArrayList<AbstractSprite>();
        for (int i = 0; i < group.getChildCount(); i++) {
            members.add(group.getChild(i));
        }
        if (!select) {
            for (AbstractSprite sprite : members) {
                sprite.deselect();
            }
        }
        if (history) {
            pushCommand(command);
        }
        return members;
    }

    void ungroupSprites(List<AbstractSprite> sprites, boolean history) {
        for (AbstractSprite sprite : new ArrayList<AbstractSprite>(sprites)) {
            if (sprite instanceof GroupSprite) {
                ungroupSprite((GroupSprite) sprite, history, true);
            }
        }
    }

    /** Puts a done command on the undo stack; redo is lost and the oldest beyond the size goes. */
    void pushCommand(SpriteCommand command) {
        undoCommands.push(command);
        redoCommands.clear();
        while (undoCommands.size() > mModeContext.mSetting.getHistorySize()) {
            undoCommands.removeLast();
        }
        cleanUpOutOfHistorySprites();
    }

    LinkedList<SpriteCommand> getUndoList() {
        return undoCommands;
    }

    boolean isUndoable() {
        return !undoCommands.isEmpty();
    }

    boolean isRedoable() {
        return !redoCommands.isEmpty();
    }

    /** Undoes the newest command and returns the scene area it changed. */
    RectF undo() {
        if (undoCommands.isEmpty()) {
            return new RectF();
        }
        SpriteCommand command = undoCommands.pop();
        RectF dirty = command.undo();
        redoCommands.push(command);
        command.notifyUndoEvent();
        return dirty;
    }

    RectF redo() {
        if (redoCommands.isEmpty()) {
            return new RectF();
        }
        SpriteCommand command = redoCommands.pop();
        RectF dirty = command.redo();
        undoCommands.push(command);
        command.notifyRedoEvent();
        return dirty;
    }

    void clearHistory() {
        undoCommands.clear();
        redoCommands.clear();
        cleanUpOutOfHistorySprites();
    }

    /** Hidden sprites that no command can bring back any more are removed and disposed. */
    void cleanUpOutOfHistorySprites() {
        for (AbstractSprite sprite : new ArrayList<AbstractSprite>(spriteList)) {
            if (!sprite.isVisible() && !inHistory(sprite)
                    && !(sprite instanceof BaseObjectSprite && ((BaseObjectSprite) sprite).isHidden())) {
                removeSprite(sprite);
            }
        }
    }

    private boolean inHistory(AbstractSprite sprite) {
        for (List<SpriteCommand> list : new List[]{undoCommands, redoCommands}) {
            for (SpriteCommand command : list) {
                if (!(command instanceof ClearAllCommand) && command.contains(sprite)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Puts a clear-all step on the undo stack; it saves the sprites so that undo brings them back. */
    void prepareUndoableClear() {
        if (resourceMonitor != null) {
            resourceMonitor.updateUsage();
        }
        pushCommand(new ClearAllCommand(null, this, resourcePolicy, resourceMonitor));
    }

    /** Drops all sprites; the base image too unless keepBase. History is cleared. */
    void clearStage(boolean keepBase) {
        for (AbstractSprite sprite : new ArrayList<AbstractSprite>(spriteList)) {
            removeSprite(sprite);
        }
        undoCommands.clear();
        redoCommands.clear();
        if (!keepBase) {
            BitmapUtils.recycleBitmap(baseBitmap);
            baseBitmap = null;
        }
        clearLayer(LAYER_DRAWING);
        clearLayer(LAYER_STROKE);
        clearLayer(LAYER_OBJECT);
    }

    /** Objects leave the canvas when only pen strokes may be objects: images and text go. */
    void cleanUpObjectLayer() {
        for (AbstractSprite sprite : new ArrayList<AbstractSprite>(spriteList)) {
            if (sprite instanceof BitmapSprite || sprite instanceof TextSprite) {
                removeSprite(sprite);
            }
        }
        clearHistory();
        clearLayer(LAYER_OBJECT);
        renderAllSprites(null);
    }

    void handleOutOfMemory() {
        mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OutOfMemoryEvent());
    }

    @Override
    public void setResourcePolicy(SystemResourceMonitor.MainResource policy) {
        resourcePolicy = policy;
        for (SpriteCommand command : undoCommands) {
            if (command instanceof ResourceListener) {
                ((ResourceListener) command).setResourcePolicy(policy);
            }
        }
    }

    @Override
    public void setResourceMonitor(SystemResourceMonitor monitor) {
        resourceMonitor = monitor;
    }

    /** A delete as a command: the create command of the sprite run backwards. */
    private static class DeleteCommand implements SpriteCommand, ListAwareCommand {
        private final SpriteCreateCommand create;

        DeleteCommand(SpriteCreateCommand create) {
            this.create = create;
        }

        public RectF undo() {
            return create.redo();
        }

        public RectF redo() {
            return create.undo();
        }

        public boolean contains(AbstractSprite sprite) {
            return create.contains(sprite);
        }

        public void notifyRedoEvent() {
            create.notifyUndoEvent();
        }

        public void notifyUndoEvent() {
            create.notifyRedoEvent();
        }

        public void setIsList(boolean isList) {
            create.setIsList(isList);
        }
    }
}
