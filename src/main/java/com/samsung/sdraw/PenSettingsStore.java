package com.samsung.sdraw;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Helper class that provides access to the pen settings (<code>PenPreset</code>)
 * store. <br>
 * The pen settings are stored in pen presets. Previous settings can be retrieved
 * from the preset buffer.
 * 
 */
class PenSettingsStore {

	private String		   packageName;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Bundle			   bundle;

	/**
	 * Creates a view to pen history store.
	 * @param context the application context.
	 */
	PenSettingsStore(Context context) {
		// The preferences file is named after the package, so every instance in the same app reads
		// and writes the same store.
		packageName = context.getPackageName();
		prefs = context.getSharedPreferences(packageName,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		// One editor is kept for the whole lifetime; every write path commits through it, so
		// pending puts from one method are committed by the next commit call.
		editor = prefs.edit();
		bundle = new Bundle();
	}

	/**
	 * Stores the last selected pen presets for each pen type.
	 * 
	 * @param pens the list of pen presets to store.
	 * @param commitToBundle if true, then the last selected pens will be stored
	 *            in the <code>Bundle</code> object returned by
	 *            <code>getBundle</code>. If false, the pens will be stored
	 *            in the shared preferences store.
	 */
	void savePens(final PenPreset pens[], boolean commitToBundle) {
		for (int i = 0; i < pens.length; i++) {
			// Keys are prefixed with the pen type, not the array index, so two presets of the same
			// type overwrite each other's slot.
			savePen(pens[i], pens[i].getType() + "CURRENT_", commitToBundle);
		}
	}

	/**
	 * Stores the current pen type.
	 * 
	 * @param penType the pen type id
	 * @param commitToBundle if true, then the current pen type will be stored
	 *            in the <code>Bundle</code> object returned by
	 *            <code>getBundle</code>. If false, the pen type will be stored
	 *            in the shared preferences store.
	 */
	void savePenType(int penType, boolean commitToBundle) {
		if (commitToBundle) {
			bundle.putInt("CURRENT_PENTYPE", penType);
		} else {
			editor.putInt("CURRENT_PENTYPE", penType);
			editor.commit();
		}
	}

	/**
	 * Loads the last selected pens for each pen type.
	 * @return the pen presets.
	 */
	PenPreset[] loadPens() {
		// Eight slots are read by index; loadPen treats the index as the pen type, so this matches
		// savePens only for types 0 to 7.
		final PenPreset pens[] = new PenPreset[8];
		for (int i = 0; i < pens.length; i++) {
			// A slot is null when no "<i>CURRENT_PEN_TYPE" key exists, so callers must handle null
			// entries.
			pens[i] = loadPen(i);
		}
		return pens;
	}

	/**
	 * Loads the lastly selected pen type
	 * @return the pen type id, or 0 if none is stored.
	 */
	int getPenType() {
		// The contains check keeps an absent key distinct from a stored value, although both
		// return 0 here.
		if (prefs.contains("CURRENT_PENTYPE")) {
			return prefs.getInt("CURRENT_PENTYPE", 0);
		}
		return 0;
	}
	
	/**
	 * Stores the pen presets history buffer. Nothing is stored if the list is
	 * null or empty.
	 * @param presets the list of existing presets to store
	 * @param presetString a comma separated list of preset ids.
	 * @param commitToBundle boolean - see commitToBundle param of <code>savePens</code> for reference.
	 * @see #savePens(PenPreset[], boolean)
	 * 
	 */
	void savePresets(ArrayList<PenHistoryEntry> presets, String presetString, boolean commitToBundle) {
		// A null or empty list leaves both the slots and the "PRESET" id list untouched, so old
		// history entries stay in the store.
		if (presets != null && !presets.isEmpty()) {
			for (int i = 0; i < presets.size(); i++) {
				PenHistoryEntry entry = presets.get(i);
				savePen(entry.getPreset(), entry.getNumber() + "PRESET_", commitToBundle);
			}
			// The id list is written after the slots so that loadPresets never sees an id before
			// its attributes exist.
			savePresetName(presetString, commitToBundle);
		}
	}
	
    /**
	 * Stores the list of preset ids as a comma separated string so that it can be
	 * stored in the shared preferences store.
	 * @param presetIdList the list of preset ids
	 * @param commitToBundle boolean - see commitToBundle param of <code>savePens</code> for reference.
	 * @see #savePens(PenPreset[], boolean)
	 */
    void savePresetName(String presetIdList, boolean commitToBundle) {
    	if (commitToBundle) {
			// In bundle mode an empty list writes nothing and leaves any earlier bundle value in
			// place, while the preferences branch below removes the key.
			if (presetIdList != null && !presetIdList.isEmpty()) {
				bundle.putString("PRESET", presetIdList);
			}
        } else {
        	if (presetIdList != null && !presetIdList.isEmpty()) {
        		editor.putString("PRESET", presetIdList);
        	} else {
        		editor.remove("PRESET");
        	}
        	editor.commit();
        }

    }

    /**
     * Stores a pen preset in a predefined slot.
     * @param preset the pen preset
     * @param number the slot number
     * @param presetIdList the list of preset ids that will be committed to 
     * the store after this slot is saved.
     */
    void savePresetSlot(PenPreset preset, int number, String presetIdList) {
    	// The slot attributes are committed before the id list, so the new number only becomes
    	// visible once its data is stored.
    	savePen(preset, number + "PRESET_", false);
    	savePresetName(presetIdList, false);
    }

    /**
	 * Loads pen presets from the store. 
	 * @return the list of <code>PenHistoryEntry</code> objects currently stored
	 * in the history store, or null if no preset ids are stored.
	 */
	PenHistoryEntry[] loadPresets() {
		// The list is returned as null, not empty, when no ids are stored, so callers must
		// null-check.
		String presetIdList = prefs.getString("PRESET", null);
		if (presetIdList != null && !presetIdList.isEmpty()) {
			String[] penNumbers = presetIdList.split(",");
			if (penNumbers != null) {
				PenHistoryEntry[] result = new PenHistoryEntry[penNumbers.length];
				for (int i = 0; i < penNumbers.length; i++) {
					// Each element must be a plain integer; "3,5" gives slots 3 and 5, while "3,
					// 5" or a trailing comma value such as "3,,5" makes parseInt throw
					// NumberFormatException.
					result[i] = loadPreset(Integer.parseInt(penNumbers[i]));
				}
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Removes a stored pen preset.
	 * 
	 * @param number the preset number to delete from the store.     
	 */
	void removePreset(int number) {
		// Only preferences keys are removed; this neither touches the bundle nor updates the
		// "PRESET" id list, which callers must rewrite with savePresetName.
		String id = number + "PRESET_";
		if (prefs.contains(id + "PEN_TYPE"))
			editor.remove(id + "PEN_TYPE");
		if (prefs.contains(id + "PEN_SIZE"))
			editor.remove(id + "PEN_SIZE");
		if (prefs.contains(id + "COLOR"))
			editor.remove(id + "COLOR");
		if (prefs.contains(id + "PEN_ALPHA"))
			editor.remove(id + "PEN_ALPHA");
		if (prefs.contains(id + "BEAUTIFY_ID"))
			editor.remove(id + "BEAUTIFY_ID");
		if (prefs.contains(id + "BEAUTIFY_SLANTVALUE_ID"))
			editor.remove(id + "BEAUTIFY_SLANTVALUE_ID");
		if (prefs.contains(id + "BEAUTIFY_LINEFILLSTYLE"))
			editor.remove(id + "BEAUTIFY_LINEFILLSTYLE");
		if (prefs.contains(id + "BEAUTIFY_CURSIVE"))
			editor.remove(id + "BEAUTIFY_CURSIVE");
		if (prefs.contains(id + "BEAUTIFY_SUSTENANCE"))
			editor.remove(id + "BEAUTIFY_SUSTENANCE");
		if (prefs.contains(id + "BEAUTIFY_DUMMY"))
			editor.remove(id + "BEAUTIFY_DUMMY");
		if (prefs.contains(id + "BEAUTIFY_MODULATION"))
			editor.remove(id + "BEAUTIFY_MODULATION");
		if (prefs.contains(id + "BEAUTIFY_THICKNESS"))
			editor.remove(id + "BEAUTIFY_THICKNESS");
		if (prefs.contains(id + "BEAUTIFY_SCRATCH"))
			editor.remove(id + "BEAUTIFY_SCRATCH");
		if (prefs.contains(id + "BEAUTIFY_SLANTTORIGHT"))
			editor.remove(id + "BEAUTIFY_SLANTTORIGHT");
		// The contains checks avoid queuing removals of keys that were never written, such as
		// beautify keys for pens of other types.
		editor.commit();
	}


	/**
	 * Keys are built as id + attribute name, for example "2CURRENT_COLOR" or "4PRESET_COLOR"; the
	 * load and remove methods depend on this exact format.
	 */
	private void savePen(final PenPreset preset, String id, boolean commitToBundle) {
		if (commitToBundle) {
			bundle.putInt(id + "PEN_TYPE", preset.getType());
			bundle.putInt(id + "PEN_SIZE", preset.getWidth());
			bundle.putInt(id + "COLOR", preset.getColor());
			bundle.putInt(id + "PEN_ALPHA", preset.getAlpha());
		} else {
			editor.putInt(id + "PEN_TYPE", preset.getType());
			editor.putInt(id + "PEN_SIZE", preset.getWidth());
			editor.putInt(id + "COLOR", preset.getColor());
			editor.putInt(id + "PEN_ALPHA", preset.getAlpha());
			editor.commit();
		}
		// pen type 7 carries additional beautify settings
		if (preset.getType() == PenSettingInfo.PEN_TYPE_BEAUTIFY)
			saveBeautify(preset, id, commitToBundle);
	}
	
	/**
	 * Only pens of type 7 reach here. Style params 3 are never saved, and getBeautifyStyleParams
	 * must return at least eight elements or indexing throws.
	 */
	private void saveBeautify(final PenPreset preset, String penID, boolean commitToBundle) {
		if (commitToBundle) {
			bundle.putInt(penID + "BEAUTIFY_ID", preset.getBeautifyId());
			bundle.putInt(penID + "BEAUTIFY_LINEFILLSTYLE", preset.getLineFillStyle());
			bundle.putInt(penID + "BEAUTIFY_SLANTVALUE_ID", preset.getSlantIndex());
			// Index order is not the key order: thickness is index 4 and modulation index 5, and
			// readPenAttributes must use the same mapping.
			bundle.putInt(penID + "BEAUTIFY_CURSIVE", preset.getBeautifyStyleParams()[0]); // BEAUTIFY_STYLEPARAM_CURSIVE
			bundle.putInt(penID + "BEAUTIFY_SUSTENANCE", preset.getBeautifyStyleParams()[1]); // BEAUTIFY_STYLEPARAM_SUSTENANCE
			bundle.putInt(penID + "BEAUTIFY_DUMMY", preset.getBeautifyStyleParams()[2]); // BEAUTIFY_STYLEPARAM_DUMMY
			bundle.putInt(penID + "BEAUTIFY_MODULATION", preset.getBeautifyStyleParams()[5]); // BEAUTIFY_STYLEPARAM_MODULATION
			bundle.putInt(penID + "BEAUTIFY_THICKNESS", preset.getBeautifyStyleParams()[4]); // BEAUTIFY_STYLEPARAM_THICKNESS
			bundle.putInt(penID + "BEAUTIFY_SCRATCH", preset.getBeautifyStyleParams()[6]); // BEAUTIFY_STYLEPARAM_SCRATCH
			bundle.putInt(penID + "BEAUTIFY_SLANTTORIGHT", preset.getBeautifyStyleParams()[7]);
		} else {
			editor.putInt(penID + "BEAUTIFY_ID", preset.getBeautifyId());
			editor.putInt(penID + "BEAUTIFY_LINEFILLSTYLE", preset.getLineFillStyle());
			editor.putInt(penID + "BEAUTIFY_SLANTVALUE_ID", preset.getSlantIndex());
			editor.putInt(penID + "BEAUTIFY_CURSIVE", preset.getBeautifyStyleParams()[0]); // BEAUTIFY_STYLEPARAM_CURSIVE
			editor.putInt(penID + "BEAUTIFY_SUSTENANCE", preset.getBeautifyStyleParams()[1]); // BEAUTIFY_STYLEPARAM_SUSTENANCE
			editor.putInt(penID + "BEAUTIFY_DUMMY", preset.getBeautifyStyleParams()[2]); // BEAUTIFY_STYLEPARAM_DUMMY
			editor.putInt(penID + "BEAUTIFY_MODULATION", preset.getBeautifyStyleParams()[5]); // BEAUTIFY_STYLEPARAM_MODULATION
			editor.putInt(penID + "BEAUTIFY_THICKNESS", preset.getBeautifyStyleParams()[4]); // BEAUTIFY_STYLEPARAM_THICKNESS
			editor.putInt(penID + "BEAUTIFY_SCRATCH", preset.getBeautifyStyleParams()[6]); // BEAUTIFY_STYLEPARAM_SCRATCH
			editor.putInt(penID + "BEAUTIFY_SLANTTORIGHT", preset.getBeautifyStyleParams()[7]);
			editor.commit();
		}
	}

	private PenPreset loadPen(int id) {
		PenPreset preset = null;
		String penID = id + "CURRENT_";
		if (prefs.contains(penID + "PEN_TYPE")) {
			preset = new PenPreset();
			// The type comes from the slot index, not from the stored PEN_TYPE value.
			preset.setType(id);
			readPenAttributes(preset, penID);
		}
		return preset;
	}
	
	private PenHistoryEntry loadPreset(int number) {
		String presetID = number + "PRESET_";
			// Unlike loadPen, a missing slot still yields a preset with every attribute 0 instead
			// of null.
			PenPreset preset = new PenPreset();
			preset.setType(prefs.getInt(presetID + "PEN_TYPE", 0));
			readPenAttributes(preset, presetID);
		return new PenHistoryEntry(number, preset);
	}
	
	private void readPenAttributes(PenPreset preset, String penID) {
		// Index 3 is never read, so it stays 0 after a load whatever it held when saved.
		int styleParams[] = new int[8];
		preset.setWidth(prefs.getInt(penID + "PEN_SIZE", 0));
		preset.setAlpha(prefs.getInt(penID + "PEN_ALPHA", 0));
		preset.setColor(prefs.getInt(penID + "COLOR", 0));
		// Beautify values are read for every pen; for pens other than type 7 the keys are absent
		// and default to 0.
		preset.setBeautifyId(prefs.getInt(penID + "BEAUTIFY_ID", 0));
		preset.setSlantIndex(prefs.getInt(penID + "BEAUTIFY_SLANTVALUE_ID", 0));
		preset.setLineFillStyle(prefs.getInt(penID + "BEAUTIFY_LINEFILLSTYLE", 0));
		styleParams[0] = prefs.getInt(penID + "BEAUTIFY_CURSIVE", 0); // BEAUTIFY_STYLEPARAM_CURSIVE
		styleParams[1] = prefs.getInt(penID + "BEAUTIFY_SUSTENANCE", 0); // BEAUTIFY_STYLEPARAM_SUSTENANCE
		styleParams[2] = prefs.getInt(penID + "BEAUTIFY_DUMMY", 0); // BEAUTIFY_STYLEPARAM_DUMMY
		styleParams[5] = prefs.getInt(penID + "BEAUTIFY_MODULATION", 0); // BEAUTIFY_STYLEPARAM_MODULATION
		styleParams[4] = prefs.getInt(penID + "BEAUTIFY_THICKNESS", 0); // BEAUTIFY_STYLEPARAM_THICKNESS
		styleParams[6] = prefs.getInt(penID + "BEAUTIFY_SCRATCH", 0); // BEAUTIFY_STYLEPARAM_SCRATCH
		styleParams[7] = prefs.getInt(penID + "BEAUTIFY_SLANTTORIGHT", 0);
		preset.setBeautifyStyleParams(styleParams);
	}

	void saveFillingColor(FillingSettings fillingSettings, boolean commitToBundle) {
		if (commitToBundle) {
			bundle.putInt("FILLING_COLOR", fillingSettings.getFillingColor());
		} else {
			editor.putInt("FILLING_COLOR", fillingSettings.getFillingColor());
			editor.commit();
		}
	}

	/**
	 * Returns null rather than a default when no filling color was ever stored.
	 */
	FillingSettings loadFillingColor() {
		FillingSettings fSet = null;
		if (prefs.contains("FILLING_COLOR")) {
			fSet = new FillingSettings();
			fSet.setFillingColor(prefs.getInt("FILLING_COLOR", 0));
		}
		return fSet;
	}

	void saveTextSettings(TextSettings textSettings, boolean commitToBundle) {
		if (commitToBundle) {
			bundle.putString("TEXT_FONT", textSettings.getFont());
			bundle.putString("TEXT_ALIGNMENT", textSettings.getAlignment());
			bundle.putInt("TEXT_COLOR", textSettings.getColor());
			bundle.putInt("TEXT_TYPE", textSettings.getType());
			bundle.putInt("TEXT_SIZE", textSettings.getSize());
		} else {
			editor.putString("TEXT_FONT", textSettings.getFont());
			editor.putString("TEXT_ALIGNMENT", textSettings.getAlignment());
			editor.putInt("TEXT_COLOR", textSettings.getColor());
			editor.putInt("TEXT_TYPE", textSettings.getType());
			editor.putInt("TEXT_SIZE", textSettings.getSize());
			editor.commit();
		}
	}

	TextSettings loadTextSettings() {
		TextSettings tSet = null;
		// Only "TEXT_FONT" is checked; the other text values fall back to "" or 0 if missing.
		if (prefs.contains("TEXT_FONT")) {
			tSet = new TextSettings();
			tSet.setTextFont(prefs.getString("TEXT_FONT", ""));
			tSet.setAlignment(prefs.getString("TEXT_ALIGNMENT", ""));
			tSet.setTextColor(prefs.getInt("TEXT_COLOR", 0));
			tSet.setTextType(prefs.getInt("TEXT_TYPE", 0));
			tSet.setTextSize(prefs.getInt("TEXT_SIZE", 0));
		}
		return tSet;
	}

	/**
	 * The same bundle instance is returned each time, so values put into it later are visible to
	 * earlier holders.
	 */
	Bundle getBundle() {
		return this.bundle;
	}
	
	void savePenSizeOption(int activePens, boolean commitToBundle) {
		if (commitToBundle) {
			bundle.putInt("PEN_SETTINGVIEW_SIZE_OPTION", activePens);
		} else {
			editor.putInt("PEN_SETTINGVIEW_SIZE_OPTION", activePens);
			editor.commit();
		}
	}
	/**
	 * Loads the stored pen size option.
	 * @param remove if true, the stored value is removed after it is read.
	 * @return the last active pen option, or 0 if none is stored.
	 */
	int loadPenSizeOption(boolean remove) {
		int result = 0;
		if (prefs.contains("PEN_SETTINGVIEW_SIZE_OPTION")) {
			result = prefs.getInt("PEN_SETTINGVIEW_SIZE_OPTION", 0);
			if (remove) {
				// Remove makes the value read-once from preferences; the bundle copy, if any, is
				// not affected.
				editor.remove("PEN_SETTINGVIEW_SIZE_OPTION");
				editor.commit();
			}
		}
		return result;
	}

	void savePenExpand(boolean isExpanded, boolean commitToBundle) {
		if (commitToBundle) {
			bundle.putBoolean("PEN_SETTINGVIEW_EXPAND", isExpanded);
		} else {
			editor.putBoolean("PEN_SETTINGVIEW_EXPAND", isExpanded);
			editor.commit();
		}
	}

	boolean loadPenExpand(boolean remove) {
		boolean result = false;
		if (prefs.contains("PEN_SETTINGVIEW_EXPAND")) {
			result = prefs.getBoolean("PEN_SETTINGVIEW_EXPAND", false);
			if (remove) {
				editor.remove("PEN_SETTINGVIEW_EXPAND");
				editor.commit();
			}
		}
		return result;
	}
	
	void saveTextTabIndex(int index, boolean commitToBundle) {
		if (commitToBundle) {
			bundle.putInt("TEXT_SETTINGVIEW_TAB_INDEX", index);
		} else {
			editor.putInt("TEXT_SETTINGVIEW_TAB_INDEX", index);
			editor.commit();
		}
	}
	/**
	 * Loads the stored text setting tab index.
	 * @param remove if true, the stored value is removed after it is read.
	 * @return the last active tab index, or 0 if none is stored.
	 */
	int loadTextTabIndex(boolean remove) {
		int result = 0;
		if (prefs.contains("TEXT_SETTINGVIEW_TAB_INDEX")) {
			result = prefs.getInt("TEXT_SETTINGVIEW_TAB_INDEX", 0);
			if (remove) {
				editor.remove("TEXT_SETTINGVIEW_TAB_INDEX");
				editor.commit();
			}
		}
		return result;
	}
	
	void saveReturnEraserType(boolean eraserType, boolean commitToBundle){
		if (commitToBundle) {
			bundle.putBoolean("RETURN_ERASER_TYPE", eraserType);
		} else {
			editor.putBoolean("RETURN_ERASER_TYPE", eraserType);
			editor.commit();
		}
	}
	
	boolean loadReturnEraserType(boolean remove) {
		boolean result = false;
		if(prefs.contains("RETURN_ERASER_TYPE")){
			result = prefs.getBoolean("RETURN_ERASER_TYPE", false);
			if (remove) {
				editor.remove("RETURN_ERASER_TYPE");
				editor.commit();
			}
		}
		return result;
	}
}
