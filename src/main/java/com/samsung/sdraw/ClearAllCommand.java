/*
 * Clears every sprite from the stage as one undoable step. The constructor rewrites the stage's
 * history at once: it drops older clear-all commands from the undo list, prunes sprites that only
 * redo could bring back, empties the redo list and serializes the current context so undo can
 * restore it. redo serializes again and clears the layers, while undo clears them and deserializes
 * with the mode chosen earlier. Under the NotEnoughResources policy both do nothing; otherwise
 * they report the drawing layer's full size as the dirty area.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.LinkedList;

class ClearAllCommand implements SpriteCommand, ResourceListener {
    public AbstractSprite sprite;
    public AbstractStage stage;
    private SystemResourceMonitor.MainResource resourcePolicy;
    /**
     * True when the context was serialized in memory. It is set in the constructor and again on
     * each redo, and undo deserializes with whatever value it holds.
     */
    private boolean memoryMode;
    private SystemResourceMonitor resourceMonitor;

    public ClearAllCommand(AbstractSprite spriteToRemove, AbstractStage stage, SystemResourceMonitor.MainResource currentPolicy, SystemResourceMonitor monitor) {
        this.sprite = spriteToRemove;
        this.stage = stage;
        this.resourcePolicy = currentPolicy;
        this.resourceMonitor = monitor;

        // Sprites still owned by some create command in the undo list; these survive the pruning
        // below.
        LinkedList<AbstractSprite> memCreatedSprite = new LinkedList<AbstractSprite>();
        int i = 0;

        // Earlier clear-all commands are removed from the undo history. Removing an item shifts
        // the next one into index i, so i steps back to check it.
        for (i = 0; i < this.stage.undoCommands.size(); i++) {
            SpriteCommand cmd = this.stage.undoCommands
                    .get(i);

            if (cmd instanceof SpriteCreateCommand) {
                memCreatedSprite.add(((SpriteCreateCommand) cmd).sprite);
            } else if (cmd instanceof ClearAllCommand) {
                this.stage.undoCommands.remove(i--);
            }
        }

        int createCounter = 0;

        // Each create command waiting in the redo list counts as one sprite at the end of
        // spriteList.
        for (SpriteCommand iCmd : this.stage.redoCommands) {
            if (iCmd instanceof SpriteCreateCommand) {
                ++createCounter;
            }
        }

        if (createCounter > 0) {
            // Example: 5 sprites and 2 redo-only creates give firstToClear 3, so indices 4 and 3
            // are checked. A negative value skips pruning.
            int firstToClear = this.stage.spriteList
                    .size() - createCounter;

            if (firstToClear >= 0) {
                // Walking down from the end keeps each removal from shifting indices that are
                // still to be visited.
                for (i = this.stage.spriteList.size() - 1; i >= firstToClear; --i) {
                    AbstractSprite tmpSprite = this.stage.spriteList.get(
                            i);

                    if (memCreatedSprite.indexOf(tmpSprite) == -1) {
                        this.stage.spriteList.remove(i);
                    }
                }
            }
        }

        this.stage.cleanUpOutOfHistorySprites();

        // The redo list is emptied only after pruning, because the count above reads it.
        this.stage.redoCommands.clear();
        this.stage.mModeContext.initializeSerializeData();

        // The policy at construction decides whether the snapshot is kept in memory. The old
        // serialized file is deleted before the new snapshot is written.
        this.memoryMode = this.resourcePolicy == SystemResourceMonitor.MainResource.Memory;
        this.stage.mModeContext.deleteSerializedFile();
        this.stage.mModeContext.serializeContext(memoryMode);

        if(this.resourceMonitor != null) {
            this.resourceMonitor.updateUsage();
        }
    }

    @Override
    public void    notifyRedoEvent() {
        this.stage.mModeContext.mEventBusManager
                .post(this.stage.mModeContext.mEventBusManager.new OnObjectClearAll(
                        false));
    }

    @Override
    public void    notifyUndoEvent() {
        // Once undo has restored the sprites, each visible one is reported as inserted; hidden
        // sprites are not reported.
        for (AbstractSprite s : this.stage.getSprites()) {
            if (s.isVisible()) {
                this.stage.mModeContext.mEventBusManager
                        .onObjectInserted(s
                                .getObjectInfo(false), true, false,
                                false);
            }
        }
    }

    @Override
    public RectF   redo() {
        RectF bounds;

        // Under NotEnoughResources nothing is cleared and an empty rectangle is returned.
        if (this.resourcePolicy == SystemResourceMonitor.MainResource.NotEnoughResources) {
            bounds = new RectF();
        } else {
            this.memoryMode = this.resourcePolicy == SystemResourceMonitor.MainResource.Memory;
            // The context is serialized before clearAll, so a later undo has a state to restore.
            this.stage.mModeContext.serializeContext(this.memoryMode);
            this.stage.mModeContext.clearAll();

            if(this.resourceMonitor != null) {
                this.resourceMonitor.updateUsage();
            }

            // Rendering is paused while layers are cleared. Compatible mode also clears the object
            // layer.
            this.stage.mModeContext.mThreadGroup.renderThread.setEnabled(false);

            if (this.stage.mModeContext.mSetting.isCompatibleMode()) {
                this.stage.clearLayer(AbstractStage.LAYER_OBJECT);
                this.stage.clearLayer(AbstractStage.LAYER_DRAWING);
            } else {
                this.stage.clearLayer(AbstractStage.LAYER_DRAWING);
            }

            this.stage.mModeContext.mThreadGroup.renderThread.setEnabled(true);

            // The dirty area is the whole drawing layer, or empty if that layer has no bitmap.
            Bitmap backLayer = this.stage.getLayerBitmap(AbstractStage.LAYER_DRAWING);

            if(backLayer != null) {
                bounds = new RectF(0, 0, backLayer.getWidth(), backLayer
                        .getHeight());
            } else {
                bounds = new RectF();
            }
        }

        return bounds;
    }

    @Override
    public RectF   undo() {
        RectF bounds;

        if (this.resourcePolicy == SystemResourceMonitor.MainResource.NotEnoughResources) {
            bounds = new RectF();
        } else {
            this.stage.mModeContext.mThreadGroup.renderThread.setEnabled(false);

            if (this.stage.mModeContext.mSetting.isCompatibleMode()) {
                this.stage.clearLayer(AbstractStage.LAYER_OBJECT);
                this.stage.clearLayer(AbstractStage.LAYER_DRAWING);
            } else {
                this.stage.clearLayer(AbstractStage.LAYER_DRAWING);
            }

            this.stage.mModeContext.mThreadGroup.renderThread.setEnabled(true);

            // Deserialization happens after the layers are emptied and uses the memory mode
            // recorded when the context was saved.
            this.stage.mModeContext.deserializeContext(this.memoryMode);
            Bitmap backLayer = this.stage.getLayerBitmap(AbstractStage.LAYER_DRAWING);

            if(backLayer != null) {
                bounds = new RectF(0, 0, backLayer.getWidth(), backLayer
                        .getHeight());
            } else {
                bounds = new RectF();
            }
        }

        return bounds;
    }

    @Override
    public void    setResourcePolicy(SystemResourceMonitor.MainResource policy) {
        // A new policy takes effect on the next redo or undo, including the memory mode that redo
        // serializes with.
        this.resourcePolicy = policy;
    }

    @Override
    public void    setResourceMonitor(SystemResourceMonitor monitor) {
        // Do nothing.
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        // Matches only the sprite given to the constructor, which must not be null here.
        return this.sprite.equals(sprite);
    }

}
