package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands the engine's events to the canvas view's listeners on the main thread: at once when posted
 * there, else through the main looper. Objects get their ids here when they are first reported.
 */
class EventBusManager {
    private final ModeContext context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicInteger lastObjectId = new AtomicInteger();
    private volatile CanvasView canvasView;

    EventBusManager(ModeContext context) {
        this.context = context;
    }

    void setCanvasView(CanvasView canvasView) {
        this.canvasView = canvasView;
    }

    void post(final Event event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            event.deliver(canvasView);
        } else {
            handler.post(new Runnable() {
                public void run() {
                    event.deliver(canvasView);
                }
            });
        }
    }

    /** Runs the job on the view's thread. */
    void postTo(View view, Runnable job) {
        view.post(job);
    }

    /** Gives the object an id if it has none and reports it as inserted. */
    void onObjectInserted(final ObjectInfo info, final boolean undo, final boolean redo, final boolean bySystem) {
        if (info.getID() < 0) {
            info.setID(lastObjectId.incrementAndGet());
        } else {
            int id;
            while ((id = lastObjectId.get()) < info.getID() && !lastObjectId.compareAndSet(id, info.getID())) {
            }
        }
        post(new Event() {
            void deliver(CanvasView view) {
                if (view != null && view.objectListener != null) {
                    view.objectListener.onObjectInserted(info, undo, redo, bySystem);
                }
            }
        });
    }

    /** Returns true when the application refuses the stroke. */
    boolean onStrokeInserting(StrokeInfo info) {
        CanvasView view = canvasView;
        return view != null && view.objectListener != null && !view.objectListener.onStrokeInserting(info);
    }

    void initializeFinishEvent() {
        post(new Event() {
            void deliver(CanvasView view) {
                if (view != null && view.initializeFinishListener != null) {
                    view.initializeFinishListener.onFinish();
                }
                if (view != null && view.onInitializeFinishListener != null) {
                    view.onInitializeFinishListener.onFinish();
                }
            }
        });
    }

    /** An event; it reaches the view's listener when delivered (view is null before one is set). */
    abstract class Event {
        abstract void deliver(CanvasView view);
    }

    class HistoryChangeEvent extends Event {
        final boolean undoable;
        final boolean redoable;

        HistoryChangeEvent(boolean undoable, boolean redoable) {
            this.undoable = undoable;
            this.redoable = redoable;
        }

        void deliver(CanvasView view) {
            if (context.mHistoryChangeListener != null) {
                context.mHistoryChangeListener.onHistoryChanged(undoable, redoable);
            }
        }
    }

    class ModeChangedEvent extends Event {
        final int mode;

        ModeChangedEvent(int mode) {
            this.mode = mode;
        }

        void deliver(CanvasView view) {
            if (view != null && view.onModeChangedListener != null) {
                view.onModeChangedListener.onModeChanged(mode);
            }
        }
    }

    class OnObjectSelected extends Event {
        final ObjectInfo info;
        final boolean bySystem;

        OnObjectSelected(ObjectInfo info, boolean bySystem) {
            this.info = info;
            this.bySystem = bySystem;
        }

        void deliver(CanvasView view) {
            if (view != null && view.objectListener != null) {
                view.objectListener.onObjectSelected(info, bySystem);
            }
        }
    }

    class OnObjectChanged extends Event {
        final ObjectInfo info;
        final boolean undo;
        final boolean redo;

        OnObjectChanged(ObjectInfo info, boolean undo, boolean redo) {
            this.info = info;
            this.undo = undo;
            this.redo = redo;
        }

        void deliver(CanvasView view) {
            if (view != null && view.objectListener != null) {
                view.objectListener.onObjectChanged(info, undo, redo);
            }
        }
    }

    class OnObjectDeleted extends Event {
        final ObjectInfo info;
        final boolean undo;
        final boolean redo;
        final boolean bySystem;
        final boolean cut;

        OnObjectDeleted(ObjectInfo info, boolean undo, boolean redo, boolean bySystem, boolean cut) {
            this.info = info;
            this.undo = undo;
            this.redo = redo;
            this.bySystem = bySystem;
            this.cut = cut;
        }

        void deliver(CanvasView view) {
            if (view != null && view.objectListener != null) {
                view.objectListener.onObjectDeleted(info, undo, redo, bySystem, cut);
            }
        }
    }

    class OnObjectClearAll extends Event {
        final boolean bySystem;

        OnObjectClearAll(boolean bySystem) {
            this.bySystem = bySystem;
        }

        void deliver(CanvasView view) {
            if (view != null && view.objectListener != null) {
                view.objectListener.onObjectClearAll(bySystem);
            }
        }
    }

    /** The application hears of it, then the resource monitor marks memory as used up. */
    class OutOfMemoryEvent extends Event {
        void deliver(CanvasView view) {
            if (view != null && view.outOfMemoryListener != null) {
                view.outOfMemoryListener.onOutOfMemory();
            }
            if (context.mThreadGroup != null) {
                context.mThreadGroup.resourceMonitor.releaseMemory();
            }
        }
    }

    class LongPressEvent extends Event {
        final float x;
        final float y;

        LongPressEvent(float x, float y) {
            this.x = x;
            this.y = y;
        }

        void deliver(CanvasView view) {
            if (view != null && view.longPressListener != null) {
                view.longPressListener.onLongPress();
                view.longPressListener.onLongPress(x, y);
            }
        }
    }

    /** A new view matrix from the zoom controller: the view applies and announces it. */
    class OnChangeScale extends Event {
        final Matrix matrix;

        OnChangeScale(Matrix matrix) {
            this.matrix = new Matrix(matrix);
        }

        void deliver(CanvasView view) {
            if (view != null) {
                view.applyScaleMatrix(matrix);
            } else {
                context.setMatrix(matrix);
            }
        }
    }

    class OnMatrixChanged extends Event {
        final Matrix matrix;

        OnMatrixChanged(Matrix matrix) {
            this.matrix = matrix;
        }

        void deliver(CanvasView view) {
            if (view != null && view.matrixChangeListener != null) {
                view.matrixChangeListener.onMatrixChanged(matrix);
            }
        }
    }

    class OnMatrixChangedByScrollbar extends Event {
        final Matrix matrix;

        OnMatrixChangedByScrollbar(Matrix matrix) {
            this.matrix = matrix;
        }

        void deliver(CanvasView view) {
            if (view != null && view.matrixChangeListener != null) {
                view.matrixChangeListener.onMatrixChangedByScrollbar(matrix);
            }
        }
    }

    class OnMatrixChangeEnd extends Event {
        void deliver(CanvasView view) {
            if (view != null && view.matrixChangeListener != null) {
                view.matrixChangeListener.onMatrixChangeEnd();
            }
        }
    }

    /** The content reached an edge while panning (1 left, 2 top, 3 right, 4 bottom). */
    class OnScaleEdged extends Event {
        final int edge;
        final float offset;

        OnScaleEdged(int edge, float offset) {
            this.edge = edge;
            this.offset = offset;
        }

        void deliver(CanvasView view) {
            if (view != null) {
                view.setEdgeOffset(edge, offset);
            }
        }
    }

    /** The selection area was placed anew (selected, moved, resized, turned, scrolled or cleared). */
    class OnSelectChanged extends Event {
        void deliver(CanvasView view) {
            if (view != null && view.onSelectChangeListener != null) {
                view.onSelectChangeListener.onSelectChanged();
            }
        }
    }

    /** The stacking order changed: target took the place where newTarget stood. */
    class OnObjectDepthChanged extends Event {
        final ObjectInfo target;
        final ObjectInfo newTarget;

        OnObjectDepthChanged(ObjectInfo target, ObjectInfo newTarget) {
            this.target = target;
            this.newTarget = newTarget;
        }

        void deliver(CanvasView view) {
            if (view != null && view.depthChangeListener != null) {
                view.depthChangeListener.onObjectDepthChanged(target, newTarget);
            }
        }
    }

    class InvalidateCanvasView extends Event {
        void deliver(CanvasView view) {
            if (view != null) {
                view.invalidate();
            }
        }
    }

    class OnOrientationChanged extends Event {
        final boolean landscape;

        OnOrientationChanged(boolean landscape) {
            this.landscape = landscape;
        }

        void deliver(CanvasView view) {
            if (view != null && view.orientationListener != null) {
                view.orientationListener.onOrientationChanged(landscape);
            }
        }
    }

    class DropperColorChangeEvent extends Event {
        final int color;

        DropperColorChangeEvent(int color) {
            this.color = color;
        }

        void deliver(CanvasView view) {
            if (view != null && view.dropperColorChangeListener != null) {
                view.dropperColorChangeListener.onDropperColorChanged(color);
            }
        }
    }

    class onDropperModeEnabled extends Event {
        final boolean enabled;

        onDropperModeEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        void deliver(CanvasView view) {
            if (view != null && view.dropperModeListener != null) {
                view.dropperModeListener.onDropperModeEnabled(enabled);
            }
        }
    }

    class onVideoObjectPlay extends Event {
        final ObjectInfo info;

        onVideoObjectPlay(ObjectInfo info) {
            this.info = info;
        }

        void deliver(CanvasView view) {
            if (view != null && view.videoObjectListener != null) {
                view.videoObjectListener.onVideoObjectPlay(info);
            }
        }
    }

    /**
     * Events for the setting panel of the view (CanvasView.setSettingView): a value of the pen
     * settings changed, the preset list changed, a colour was picked. They carry the value.
     */
    class SettingEvent extends Event {
        final int value;

        SettingEvent(int value) {
            this.value = value;
        }

        void deliver(CanvasView view) {
            if (view != null && view.settingView != null) {
                view.settingView.onSettingEvent(this);
            }
        }
    }

    class OnPenTypeChanged extends SettingEvent {
        OnPenTypeChanged(int type) {
            super(type);
        }
    }

    class OnPenColorChanged extends SettingEvent {
        OnPenColorChanged(int color) {
            super(color);
        }
    }

    class OnPenWidthChanged extends SettingEvent {
        OnPenWidthChanged(int width) {
            super(width);
        }
    }

    class OnPenAlphaChanged extends SettingEvent {
        OnPenAlphaChanged(int alpha) {
            super(alpha);
        }
    }

    /** The canvas's filling settings took a colour: the fill mode fills with it from now on. */
    class OnFillingColorChangedByFSI extends SettingEvent {
        OnFillingColorChangedByFSI(int color) {
            super(color);
        }

        void deliver(CanvasView view) {
            if (view != null) {
                view.updateFillingColor(value);
            }
            super.deliver(view);
        }
    }

    class NotifyDataChanged extends SettingEvent {
        NotifyDataChanged(int count) {
            super(count);
        }
    }

    class PickerColorChangedEvent extends SettingEvent {
        final int pickerId;
        final Point point;
        final boolean apply;

        PickerColorChangedEvent(int pickerId, int color, Point point, boolean apply) {
            super(color);
            this.pickerId = pickerId;
            this.point = point;
            this.apply = apply;
        }
    }
}
