/*
 * Wraps one PenPreset together with a numeric id, a selection flag and a 95 by 85 ARGB preview
 * bitmap. Every pen getter and setter forwards to the preset, so the entry holds no pen values of
 * its own. Equality is decided by the preset alone, which is how PenHistory detects entries it
 * already holds.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Color;

class PenHistoryEntry implements PenPresetItem {
	private PenPreset preset;
	private int number;
	private boolean selected;
	private Bitmap preview;

	public PenHistoryEntry() {
		this.preset = new PenPreset();
		this.selected = false;
		// Each entry allocates its own preview bitmap; recycle frees it.
		this.preview = Bitmap.createBitmap(
				95,
				85,
				Bitmap.Config.ARGB_8888);
	}
	
	public PenHistoryEntry(int index, PenPreset s) {
		this.selected = false;
		this.preview = Bitmap.createBitmap(
				95,
				85,
				Bitmap.Config.ARGB_8888);
		// The preset is held, not copied, so later changes to s show through this entry.
		this.preset = s;
		this.number = index;
	}
	
	@Override
	public String toString() {
		// Style params are printed in the order 0, 2, 3, 5, 4, 6, 7 under the labels shown.
		String s = String.format("Number:%d Type:%d Width:%d RGB(%2x,%2x,%2x) Alpha:%2x\n" +
				"BeautifyId:%d LineFillStyle:%d Cursive:%d Sustenance:%d Dummy:%d Modulation:%d %d %d %d",
				this.number, this.preset.getType(), this.preset.getWidth(), Color.red(this.preset.getColor()), 
				Color.green(this.preset.getColor()), Color.blue(this.preset.getColor()), this.preset.getAlpha(),
				this.preset.beautifyId, this.preset.getLineFillStyle(), this.preset.getBeautifyStyleParams()[0],
				this.preset.getBeautifyStyleParams()[2], this.preset.getBeautifyStyleParams()[3],
				this.preset.getBeautifyStyleParams()[5],
				this.preset.getBeautifyStyleParams()[4], this.preset.getBeautifyStyleParams()[6],
				this.preset.getBeautifyStyleParams()[7]);
		
		return s;
	}
	
	public void recycle() {
		// Afterwards getPreview returns null; PenHistory calls this when it removes an entry.
		BitmapUtils.recycleBitmap(this.preview);
		this.preview = null;
	}
	
	public Bitmap getPreview() {
		return this.preview;
	}

	public int getNumber() {
		return number;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}

	public int getPenWidth() {
		return this.preset.getWidth();
	}

	public void setPenWidth(int width) {
		this.preset.setWidth(width);
	}

	public int getPenAlpha() {
		return this.preset.getAlpha();
	}

	public void setPenAlpha(int alpha) {
		this.preset.setAlpha(alpha);
	}

	public int getPenType() {
		return this.preset.getType();
	}

	public void setPenType(int type) {
		this.preset.setType(type);
	}

	public int getPenColor() {
		return this.preset.getColor();
	}

	public void setPenColor(int color) {
		this.preset.setColor(color);
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	public PenPreset getPreset() {
		return this.preset;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only the presets are compared; number, selection and preview are ignored.
		if (o != null && o instanceof PenHistoryEntry) {
			PenPreset s = ((PenHistoryEntry)o).getPreset();
			
			return this.preset.equals(s);
		}
		return false;
	}
	
	public void setBeautifyStyleParams(int[] styleParams) {
		this.preset.setBeautifyStyleParams(styleParams);
	}
	
	public int[] getBeautifyStyleParams() {
		return this.preset.getBeautifyStyleParams();
	}
	
	public void setBeautifyId(int id) {
		this.preset.setBeautifyId(id);
	}

	public int getBeautifyId() {
		return this.preset.getBeautifyId();
	}
	
	public void setBeautifyLineFillStyleIndex(int index) {
		this.preset.setLineFillStyle(index);
	}
	
	public int getBeautifyLineFillStyleIndex() {
		return this.preset.getLineFillStyle();
	}
	
	public void setBeautifySlantIndex(int index) {
		this.preset.setSlantIndex(index);
	}
	
	public int getBeautifySlantIndex() {
		return this.preset.getSlantIndex();
	}
}
