package GlobalObjects;

import android.os.FileObserver;

import com.sec.android.mal.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Watches /proc/meminfo and fans each file event out to every registered callback; watching runs
 * only while at least one callback is registered.
 */
public class MemoryWatcher extends FileObserver{
	
	private static final String MEMORY_FILE = "/proc/meminfo";
	public static MemoryWatcher sMemoryWatcher = null; // To make this watcher unique
	private int mRefCount = 0; // To know the number of registered callbacks

	ArrayList<MemoryWatcher.Results> mCallBacks = new ArrayList<MemoryWatcher.Results>(); // CallBack
	
	/**
	 * This is a private constructor
	 *
	 * @param mask of the changes to be watched
	 */
	private MemoryWatcher(int mask) {
		super(MEMORY_FILE, mask);
	}
	/**
	 * This method gets a global instance of MemoryWatcher
	 *
	 * @return MemoryWatcher Object
	 */
	public static MemoryWatcher getMemoryWatcher(){
		// The null check is not synchronized, so two threads calling this at once could each build
		// their own instance.
		if (sMemoryWatcher == null) {
			sMemoryWatcher = new MemoryWatcher(FileObserver.ALL_EVENTS);
		}
		return sMemoryWatcher;
	}

	@Override
	public void onEvent(int event, String path) {
		// Callbacks run while the list lock is held, so a callback that registers or unregisters
		// on another thread will wait until the whole loop finishes.
		synchronized (mCallBacks) {
			Iterator<MemoryWatcher.Results> itr = mCallBacks.iterator();
			MemoryWatcher.Results result;
			
			while (itr.hasNext()) {
				result = itr.next();
				result.onMemoryChanged();
			}
		}

	}
	
	/**
	 * This method registers an observer to the MemoryWatcher instance.
	 *
	 * @param callback the observer who implements the memory watcher Interface
	 * @return void
	 */
	public void registerWatcher(MemoryWatcher.Results callback) {
		synchronized (mCallBacks) {
			mCallBacks.add(callback);
			// The first registration starts the observer, and later ones only raise the count.
			if (mRefCount == 0) {
				startWatching();
				Logger.d("Starting memory watcher");
				
			}
			mRefCount++;
		}
	}

	/**
	 * This method unregisters an observer from the MemoryWatcher instance.
	 *
	 * @param callback the observer who implements the memory watcher Interface
	 * @return void. 
	 */
	public void unregisterWatcher(MemoryWatcher.Results callback) {
		synchronized (mCallBacks) {
			mCallBacks.remove(callback);
			// The count drops even when the callback was never in the list. The clamp below keeps
			// it from going negative, and watching stops once it reaches zero.
			mRefCount--;
			if (mRefCount <= 0) {
				stopWatching();
				mRefCount=0;
				Logger.d("Stopping memory watcher");
				
			}
		}
	}
	

	
	/**
	 * Callback for memory state changes
	 */
	public interface Results {
		
		/**
		 * 
		 * This method is called everytime there is a change in system memory
		 *
		 * @return void
		 */
		public void onMemoryChanged();
	}
}
