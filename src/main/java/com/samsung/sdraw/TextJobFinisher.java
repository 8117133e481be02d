package com.samsung.sdraw;

import android.graphics.Point;
import android.text.Editable;
import android.view.MotionEvent;

/**
 * Mode 4, text: a tap opens a text box in the view (a TextBoxHost); finishing the job turns what
 * was typed into a text sprite, or into the new text of the sprite being edited, as an undo step.
 */
class TextJobFinisher extends DefaultModeState {
    /** The text sprite the box edits, null when it makes a new one. */
    TextSprite currentSprite;
    /** The text sprite made or changed last. */
    TextSprite activeText;

    @Override
    public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) {
        if (!(context.mView instanceof TextBoxHost) || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        TextBoxHost host = (TextBoxHost) context.mView;
        if (host.isShowTextBox()) {
            onFinishJob(context);
        } else {
            host.createTextBox(new Point((int) event.getX(), (int) event.getY()));
        }
        return true;
    }

    @Override
    public void onFinishJob(AbstractModeContext context) {
        if (!(context.mView instanceof TextBoxHost) || !((TextBoxHost) context.mView).isShowTextBox()) {
            return;
        }
        TextBoxHost host = (TextBoxHost) context.mView;
        Editable text = host.getTextBoxText();
        Point position = host.getTextBoxPosition();
        PointF origin = context.mStage.mapToScene(new PointF(position.x - context.mSetting.getReadOnlyCanvasRect().left,
                position.y - context.mSetting.getReadOnlyCanvasRect().top));
        // The box is laid out at canvas size and only shown scaled with the zoom, so its size is
        // the text's size on the canvas.
        int width = host.getTextBoxWidth();
        int height = host.getTextBoxHeight();
        host.showTextBox(false);
        AbstractStage stage = context.mStage;
        TextSprite sprite = currentSprite;
        currentSprite = null;
        if (sprite != null) {
            if (text.length() == 0) {
                stage.deleteSprite(sprite, stage.getHistory());
            } else {
                stage.modifyTextSprite(sprite, origin, width, height, host.getTextBoxAlignment(), text, stage.getHistory());
            }
        } else if (text.length() > 0) {
            sprite = context.mFactory.createTextSprite(origin.x, origin.y, width, height, host.getTextBoxAlignment(), text,
                    context.mSetting.getTextFont());
            // No id yet: the event bus gives it the next one when it is reported.
            sprite.mObjectID = -1;
            stage.addSprite(sprite, stage.getHistory());
            ObjectInfo info = sprite.getObjectInfo(true);
            context.mEventBusManager.onObjectInserted(info, false, false, false);
            sprite.mObjectID = info.getID();
        }
        activeText = sprite;
        stage.renderAllSprites(null);
        context.invalidate();
        context.mEventBusManager.post(context.mEventBusManager.new HistoryChangeEvent(stage.isUndoable(), stage.isRedoable()));
    }
}
