/*
 * Batches SpriteCreateCommand objects so they undo and redo as one step, and flags each one as a
 * list member when it is added. Redo re-renders every sprite. Undo repaints only through the first
 * command's sprite, either by a partial re-render or by drawing that sprite straight onto a layer
 * canvas.
 */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.List;

class SpriteCommandGroup implements SpriteCommand {
    List<SpriteCreateCommand> commands;
    private AbstractStage stage;
    
    
    SpriteCommandGroup(AbstractStage stage) {
        this.stage = stage;
        this.commands = new LinkedList<SpriteCreateCommand>();
    }
    
    void addCommand(SpriteCreateCommand command) {
        if (command != null)
        {
            this.commands.add(command);
            command.setIsList(true);
        }
    }

    @Override
    public RectF redo() {
        // RectF.union skips empty rects and adopts the first non-empty one, so starting empty
        // works; if every command returns an empty rect, dirty stays empty.
        RectF dirty = new RectF();
        
        for(SpriteCreateCommand command : this.commands)
        {
            dirty.union(command.redo());
        }
        
        this.stage.renderAllSprites(null);
        
        return dirty;
    }

    @Override
    public RectF undo() {
        Canvas canvas;
        
        RectF dirty = new RectF();
        
        for(SpriteCreateCommand command : this.commands)
        {
            dirty.union(command.undo());
        }
        
        // Needs at least one command, since get(0) on an empty list throws
        // IndexOutOfBoundsException; only this first sprite decides how the repaint is done.
        AbstractSprite sprite = this.commands.get(0).sprite;
        // A sprite without a temp file forces a full re-render of the dirty area; otherwise it is
        // painted directly.
        if (!sprite.hasTempFile())
        {
        	this.stage.renderAllSprites(sprite, dirty);
        }
        else
        {
            canvas = this.stage.getLayerCanvas(AbstractStage.LAYER_DRAWING);
            // In compatible mode, bitmap and text sprites are drawn on the object layer instead of
            // the drawing layer.
            if (this.stage.mModeContext.mSetting.isCompatibleMode()) {
            	if (sprite instanceof BitmapSprite || sprite instanceof TextSprite) {
	            	canvas = this.stage.getLayerCanvas(AbstractStage.LAYER_OBJECT);
            	}
            }
            	
            if (canvas != null)
            {
            	sprite.drawSprite(canvas, false);
            }
        }
        
        return dirty;
        
    }

    @Override
	public boolean contains(AbstractSprite sprite) {
		boolean value = false;
		for (SpriteCreateCommand command : this.commands) {
			if (command.sprite.equals(sprite)) {
				value = true;
				break;
			}
		}

		return value;
	}

    @Override
    public void notifyRedoEvent() {
    	for (SpriteCreateCommand command : this.commands) {
    		command.notifyRedoEvent();
    	}
        
    }

    @Override
    public void notifyUndoEvent() {
    	for (SpriteCreateCommand command : this.commands) {
    		command.notifyUndoEvent();
    	}
        
    }

}
