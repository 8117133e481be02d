/*
 * Entry point for touch events. Depending on the calling thread and on blocking mode, an event is
 * either copied into a thread-safe queue for MotionEventDispatcher to poll, or handled at once by
 * the current mode.
 */
package com.samsung.sdraw;

import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class MotionEventQueue
{
	private AbstractModeContext modeContext;
	private ConcurrentLinkedQueue<MotionEvent> pendingEvents;
    private AtomicBoolean enabled;

    public MotionEventQueue(AbstractModeContext modeContext)
    {
    	this.modeContext = modeContext;
    	this.pendingEvents = new ConcurrentLinkedQueue<MotionEvent>();
        this.enabled = new AtomicBoolean(true);
    }

    public boolean dispatchEvent(MotionEvent event)
    {
        if (enabled.get())
        {
            // A queued event is a copy from MotionEvent.obtain, so the caller may recycle the
            // original; true is returned before any mode sees it.
            if(this.modeContext.mThreadGroup.isCurrentThread() &&
               (this.modeContext.mSetting.isBlockingMode() == false))
            {
                pendingEvents.add(MotionEvent.obtain(event));
                return true;
            }
            else
            {
            	if (this.modeContext.mMode != null) {
            		
            		boolean returnValue;
            		returnValue = this.modeContext.mMode.onTouchEvent(this.modeContext, event);
					
            		if (modeContext.mView instanceof CanvasView) {
    					CanvasView mView = (CanvasView) this.modeContext.mView;
            	    	// The return to the previous mode is called directly here, on
            	    	// ACTION_CANCEL as well as ACTION_UP.
            	    	if (((ModeContext) this.modeContext).getMode() == CanvasView.SELECT_MODE &&
            	    			(event.getAction() == MotionEvent.ACTION_UP || 
            	    			event.getAction() == MotionEvent.ACTION_CANCEL) &&
            	    			this.modeContext.mStage.selectedSprite() == null && !((ModeContext) this.modeContext).getSelectMode().isActive()) {
            	    		
            	    		mView.changeModeTo(mView.previousMode);
            	    	}
            		}
            	
            		return returnValue;
            	}
            	
            }
        }
        
		// Returns false when the queue is disabled or no mode is set, so the event counts as not
		// consumed.
		return false;
    }

    public void setEnabled(boolean value)
    {
        enabled.set(value);
    }

    public MotionEvent pollEvent()
    {
        return pendingEvents.poll();
    }

    public void clearEvents()
    {
        pendingEvents.clear();
    }
}
