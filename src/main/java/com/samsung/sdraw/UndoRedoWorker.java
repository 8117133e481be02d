/*
 * Queues undo and redo requests and performs them one per process call on the mode context. A
 * request is queued only if the stage reports it can undo or redo at that moment. While a request
 * runs, the system thread gets maximum priority; while more remain, the motion event queue stays
 * disabled, and both go back to normal once the count reaches zero. With setRunning(false),
 * process skips the queue entirely, and a request that was running when it was disabled clears the
 * rest on completion.
 */
package com.samsung.sdraw;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class UndoRedoWorker implements SystemThreadUnit {


   private AbstractModeContext modeContext;

   /**
    * Counts requests not yet finished, separate from the queue, so isBusy stays true while the
    * polled item is still running.
    */
   private AtomicInteger pendingCount;

   private ConcurrentLinkedQueue<Boolean> pendingQueue;

   private AtomicBoolean enabled;
   
   public boolean isBusy() {
	   return pendingCount.get() > 0;
   }

   
   public UndoRedoWorker(AbstractModeContext modeContext)
   {
      this.modeContext = modeContext;
      this.pendingCount = new AtomicInteger();
      this.pendingQueue = new ConcurrentLinkedQueue<Boolean>();
      this.enabled = new AtomicBoolean(true);
   }

   protected void requestUndo() {
	   if(modeContext.mStage.isUndoable()) {
		   enqueue(true);
	   }
   }
   
   protected void requestRedo() {
	   if(modeContext.mStage.isRedoable()) {
		   enqueue(false);
	   }
   }

   private void enqueue(boolean isUndo) {
      // Counted before it is added, so the worker never finishes a request it has not counted.
      pendingCount.incrementAndGet();
      pendingQueue.add(isUndo);
   }
   
   @Override
   public void process() {
      // While disabled, queued requests stay put and pendingCount keeps isBusy true.
      if (enabled.get())
      {
         Boolean isUndo = false;
         // poll returns null when the queue is empty, so a call with nothing queued does nothing.
         isUndo = pendingQueue.poll();
         if (isUndo != null)
         {
        	 modeContext.mThreadGroup.systemThread.setPriority(Thread.MAX_PRIORITY);
        	 long st = System.currentTimeMillis(); 
        	 if (isUndo) {
        		 modeContext.undo();
	            
         	} else {
         		modeContext.redo();
         	}
            int npHistory = pendingCount.decrementAndGet();
            
            DebugLog.debug("History time: " + (System.currentTimeMillis() - st) + " History count: " + npHistory);
            // Touch input stays off between queued steps so it cannot interleave with the backlog.
            if(npHistory > 0) {
            	modeContext.mMotionEventQueue.setEnabled(false);
            } else {
            	// If cleanUp zeroed the count while this item ran, the decrement gives -1; this
            	// restores 0 unless a request was counted meanwhile.
            	pendingCount.compareAndSet(npHistory, 0);
            	modeContext.mThreadGroup.systemThread.setPriority(Thread.NORM_PRIORITY);
            	modeContext.mMotionEventQueue.setEnabled(true);
            }
           
	        
            // Drops the backlog if the worker was disabled while this request ran.
            if (!enabled.get())
            {
               cleanUp();
            }
         }
      }
   }

   @Override
   public void cleanUp()
   {
      pendingCount.set(0);
      pendingQueue.clear();
   }

   public void setRunning(boolean enabled)
   {
      this.enabled.set(enabled);
   }

   /** Whether a request is still waiting or running. */
   boolean isRunning() {
      return isBusy();
   }
}
