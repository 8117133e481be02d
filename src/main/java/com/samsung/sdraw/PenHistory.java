/*
 * Keeps pen presets as an ordered history, newest first and at most twelve, and mirrors every add
 * and remove into a PenSettingsStore together with a comma-joined list of entry ids. Entries and
 * ids live in two parallel lists that insertEntry and removeEntry update together, while
 * currentIndex is a cursor moved by next, moveToNext, setCurrentIndex and findEntry. When a mode
 * context is set, each add or remove posts a NotifyDataChanged event carrying the new size.
 * setStorage must be called before load, addEntry or removeEntry, since those use the store
 * without a null check.
 */
package com.samsung.sdraw;

import java.util.ArrayList;

class PenHistory implements PenPresetList {
	private ArrayList<PenHistoryEntry> entries;
	/**
	 * Ids in the same newest-first order as entries, so the first element is the largest id handed
	 * out so far.
	 */
	private ArrayList<Integer> entryIds;
	
	private boolean loaded;
	private PenSettingsStore storage;
	/**
	 * -1 means no entry is picked yet; getCurrent then reads entry 0.
	 */
	private int currentIndex;
	private AbstractModeContext modeContext;
	
	public PenHistory() {
		this.entries = new ArrayList<PenHistoryEntry>();
		this.entryIds = new ArrayList<Integer>();
		this.loaded = false;
		this.currentIndex = -1;
	}
	
	public void setStorage(PenSettingsStore storage) {
		this.storage = storage;
	}

	public void addEntry(PenHistoryEntry entry) {
		if (this.entries == null || entry == null) {
			return;
		}
		
		// Once twelve entries are held, a new entry is dropped with no store write and no event.
		if (this.entries.size() < 12) {
			// The id is taken before insertion, so it is one above the current newest id: ids
			// 3,2,1 give 4.
			entry.setNumber(nextId());
			insertEntry(0, entry);
			// Saves the preset under its id together with the updated id list, e.g. "4,3,2,1".
			this.storage.savePresetSlot(entry.getPreset(), entry.getNumber(), joinIds());
			if (this.modeContext != null) {
				this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new NotifyDataChanged(this.entries.size()));
			}
		}
	}
	
	public boolean containsEntry(PenHistoryEntry entry) {
		return this.entries.contains(entry);
	}
	
	/**
	 * Joins ids in list order with commas and no trailing separator; an empty list gives an empty
	 * string.
	 */
	protected String joinIds() {
		StringBuilder str = new StringBuilder();
		if (this.entryIds != null) {
			for (int i = 0; i < this.entryIds.size(); i++) {
				str.append(this.entryIds.get(i));
				if (i != this.entryIds.size() - 1) {
					str.append(",");
				}
			}
		}
		
		return str.toString();
	}
	
	private int nextId() {
		if (this.entryIds != null && !this.entryIds.isEmpty()) {
			return this.entryIds.get(0) + 1;
		}
		
		// The first id ever handed out is 0.
		return 0;
	}
	
	public PenHistoryEntry getEntry(int index) {
		if (index < 0 || index >= this.entries.size()) {
			return null;
		}
		return this.entries.get(index);
	}

	public void removeEntry(int index) {
		if (index >= 0 && index < this.entries.size()) {
			PenHistoryEntry entry = this.entries.remove(index);
			
			// The cursor moves back when an earlier entry is removed, or when it now points past
			// the end; with five entries and the cursor at 4, removing entry 4 leaves size 4 and
			// moves the cursor to 3.
			if (index < this.currentIndex || this.currentIndex >= size()) {
				this.currentIndex--;
			}
			if (this.entryIds.contains(entry.getNumber())) {
				this.entryIds.remove(Integer.valueOf(entry.getNumber()));
			}
			// The store is updated before the preview bitmap is released, and the removed entry is
			// not usable for drawing afterwards.
			deleteFromStorage(entry.getNumber());
			entry.recycle();
			if (this.modeContext != null) {
				this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new NotifyDataChanged(this.entries.size()));
			}
		}
	}
	
	private void deleteFromStorage(int index) {
		this.storage.removePreset(index);
		this.storage.savePresetName(joinIds(), false);
	}

	public ArrayList<PenHistoryEntry> getEntries() {
		return this.entries;
	}
	
	public void load() {
		PenHistoryEntry[] loads = this.storage.loadPresets();
		if (loads != null) {
			for (int i = 0; i < loads.length; i++) {
				// Inserting at i keeps the store's order; entries already present are skipped by
				// insertEntry.
				insertEntry(i, loads[i]);
			}
		}
	}
	
	private void insertEntry(int index, PenHistoryEntry entry) {
		if (entry == null || this.entries == null) {
			return;
		}
		
		// Duplicates by preset equality or by id are skipped separately, so the two lists can
		// differ in length; an index past a list's end appends to it.
		if (!this.entries.contains(entry)) {
			this.entries.add(Math.min(index, this.entries.size()), entry);
		}
		if (!this.entryIds.contains(entry.getNumber())) {
			this.entryIds.add(Math.min(index, this.entryIds.size()), entry.getNumber());
		}
	}
	
	public int size() {
		return this.entries.size();
	}
	
	public void setCurrentIndex(int index) {
		if (index < size() && index >= 0) {
			this.currentIndex = index;
		}
	}
	
	public void resetCurrentIndex() {
		this.currentIndex = -1;
	}
	
	public boolean hasNext() {
		if (this.currentIndex + 1 >= size()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Wraps to the first entry after the last; on an empty history this returns null.
	 */
	public PenHistoryEntry next() {
		this.currentIndex++;
		if (this.currentIndex >= size()) {
			this.currentIndex = 0;
		}
		
		return getEntry(this.currentIndex);
	}
	
	public boolean findEntry(PenSettingInfo entry, boolean apply) {
		int i = 0;
		// Matches on type, color, alpha and width; a beautify pen also needs equal beautify id,
		// line fill style and style params 0, 1, 2, 4 and 5, otherwise the scan continues.
		for (i = 0; i < this.entries.size(); i++) {
			PenHistoryEntry compare = this.entries.get(i);
			if (entry.getPenType() == compare.getPenType() &&
					entry.getPenColor() == compare.getPenColor() &&
					entry.getPenAlpha() == compare.getPenAlpha() &&
					entry.getPenWidth() == compare.getPenWidth()) {
				
				// beautify pen type
				if (compare.getPenType() == PenSettingInfo.PEN_TYPE_BEAUTIFY) {
					if (entry.getBeautifyId() == compare.getBeautifyId() &&
							entry.getBeautifyLineFillStyleIndex() == compare.getBeautifyLineFillStyleIndex()) {
						boolean same = true;
						
						int[] sourceParams = compare.getBeautifyStyleParams();
						int[] targetParams = entry.getBeautifyStyleParams();
						if (sourceParams[0] != targetParams[0]) {
							same = false;
						}
						if (sourceParams[1] != targetParams[1]) {
							same = false;
						}
						if (sourceParams[2] != targetParams[2]) {
							same = false;
						}
						if (sourceParams[5] != targetParams[5]) {
							same = false;
						}
						if (sourceParams[4] != targetParams[4]) {
							same = false;
						}

						if (same) {
							break;
						}
					}
				} else {
					break;
				}
			}
		}

		// With apply, a miss resets the cursor to 0 and a hit moves it to the matching index.
		if (i == this.entries.size()) {
			if (apply) {
				this.currentIndex = 0;
			}
			return false;
		}

		if (apply) {
			this.currentIndex = i;
		}
		return true;
	}
	
	public int getCount() {
		return size();
	}

	/** Keeps the first count entries (the newest), removing the others from the store. */
	public void setCount(int count) {
		// Removes from the end so each dropped entry is also deleted from the store and announced.
		while (size() > count) {
			removeEntry(size() - 1);
		}
	}

	public boolean contains(PenSettingInfo info, boolean apply) {
		return findEntry(info, apply);
	}

	public void resetIndex() {
		resetCurrentIndex();
	}

	public boolean moveToNext() {
		// Unlike next, this never wraps: it returns false once the cursor is on the last entry.
		if (!hasNext()) {
			return false;
		}
		next();
		return true;
	}

	public PenPresetItem getCurrent() {
		// A cursor of -1 reads the first entry; the result is null when the history is empty.
		return getEntry(Math.max(this.currentIndex, 0));
	}

	void setModeContext(AbstractModeContext context) {
		this.modeContext = context;
	}
}
