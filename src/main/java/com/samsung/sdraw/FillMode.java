package com.samsung.sdraw;

import android.view.MotionEvent;

/**
 * Mode 5, fill colour: a tap fills the area of the drawing around the point that has the colour
 * of the point, up to its edges, with the filling colour (a FillColorTool sprite, one undo step).
 */
class FillMode extends DefaultModeState {
    @Override
    public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX() - context.mSetting.getReadOnlyCanvasRect().left;
            int y = (int) event.getY() - context.mSetting.getReadOnlyCanvasRect().top;
            FillColorTool fill = context.mFactory.createImageSprite(context, x, y, context.mSetting.getFillingColor(), null, null);
            // No id yet: the event bus gives it the next one when it is reported.
            fill.mObjectID = -1;
            // Nothing is filled where the point already has the filling colour.
            if (fill.hasMainFile()) {
                AbstractStage stage = context.mStage;
                stage.addSprite(fill, stage.getHistory());
                stage.renderSprite(stage.getLayerOf(fill), fill, fill.computeBounds());
                context.invalidate(stage.mapFromScene(fill.computeBounds()));
                ObjectInfo info = fill.getObjectInfo(true);
                context.mEventBusManager.onObjectInserted(info, false, false, false);
                fill.mObjectID = info.getID();
                context.mEventBusManager.post(context.mEventBusManager.new HistoryChangeEvent(stage.isUndoable(), stage.isRedoable()));
            }
        }
        return true;
    }
}
