package com.samsung.sdraw;

import static com.samsung.sdraw.CanvasHarness.inkAround;
import static com.samsung.sdraw.CanvasHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest {

    @Test
    public void penStrokeDrawnByTouchIsOnTheCanvasAndUndoable() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        final List<Boolean> undoable = new ArrayList<Boolean>();
        canvas.setOnHistoryChangeListener(new CanvasView.OnHistoryChangeListener() {
            public void onHistoryChanged(boolean undo, boolean redo) {
                undoable.add(undo);
            }
        });
        CanvasHarness.idle();
        assertEquals(300, canvas.getWidth());

        h.stroke(30, 270, 100);
        waitFor(() -> canvas.isUndoable());

        Bitmap drawn = canvas.getBitmap(true);
        assertTrue(inkAround(drawn, 150, 100));
        assertFalse(inkAround(drawn, 150, 30));
        assertTrue(undoable.contains(true));

        canvas.undo();
        waitFor(() -> !canvas.isUndoable());
        assertFalse(inkAround(canvas.getBitmap(true), 150, 100));
        assertTrue(canvas.isRedoable());
        h.close();
    }
}
