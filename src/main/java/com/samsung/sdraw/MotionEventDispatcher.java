/*
 * Worker loop that drains queued touch events and hands each to the current mode on the thread
 * running run(). running starts false, so start() must come before run() or the loop exits at
 * once. stopDispatch() clears it, empties the queue and waits for run() to leave. isBusy() tells
 * whether events are still arriving.
 */
package com.samsung.sdraw;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

class MotionEventDispatcher implements Runnable {
	private AbstractModeContext modeContext;
	private MotionEventQueue eventQueue;
	private ModeContext context;
	private SelectMode selectMode;
	private AtomicBoolean running;
	private AtomicBoolean dispatching;
	private AtomicBoolean eventPending;

	public MotionEventDispatcher(AbstractModeContext modeContext) {
		this.running = new AtomicBoolean();
		this.dispatching = new AtomicBoolean();
		this.eventPending = new AtomicBoolean();
		
		this.modeContext = modeContext;
		this.eventQueue = modeContext.mMotionEventQueue;
        this.context = (ModeContext)this.modeContext;
        this.selectMode = this.context.getSelectMode();
        
	}

	public void start() {
		running.set(true);
	}

	public void stopDispatch() {
		running.set(false);
		eventQueue.clearEvents();

		int count = 0;
		// Waits for at most about 1000 one-millisecond sleeps for run() to clear dispatching, then
		// returns whether or not the loop has ended.
		while (count < 1000) {
			if (!dispatching.get()) {
				break;
			}

			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				DebugLog.log("MotionEventDispatcher stopDispatchJobs() InterruptedException");
			}
			++count;
		}

	}

	@Override
	public void run() {
		dispatching.set(true);

		while (running.get()) {
			MotionEvent event = eventQueue.pollEvent();

			if (event != null) {
				
				if (!eventPending.get()) {
					eventPending.set(true);
				}
				
				if (this.modeContext.mMode != null) {
					this.modeContext.mMode.onTouchEvent(this.modeContext, event);
				}

				if (this.modeContext.mView instanceof CanvasView) {
					final CanvasView canvasView = (CanvasView) this.modeContext.mView;
					// A touch lift in select mode, with nothing selected and select mode inactive,
					// sends the view back to its previous mode; the switch is posted to the view
					// through the event bus, not called on this thread.
					if (((ModeContext) this.modeContext).getMode() == CanvasView.SELECT_MODE &&
							(event.getAction() == MotionEvent.ACTION_UP) &&
        	            	this.modeContext.mStage.selectedSprite() == null && !selectMode.isActive()) {
						this.modeContext.mEventBusManager.postTo(canvasView, new Runnable() {
		                    public void run() {
		                        canvasView.changeModeTo(canvasView.previousMode);
		                    }
		                });
						
					}	
				}
					
				// Queued events are copies made by MotionEventQueue, so each one is recycled here
				// after use.
				event.recycle();
				
			} else {
				if (eventPending.get()) {
					eventPending.set(false);
				}
			
				
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					DebugLog.log("MotionEventDispatcher run() InterruptedException");
				}
				
			}

		}

		dispatching.set(false);
	}

	public boolean isBusy() {
		return this.eventPending.get();
	}

	/** While off, touch events are not taken. */
	void setRunning(boolean running) {
		// This only gates what the queue accepts; the loop's running flag is left as it is.
		eventQueue.setEnabled(running);
	}

	/** Drops the touch events not handled yet. */
	void reset() {
		eventQueue.clearEvents();
	}

}
