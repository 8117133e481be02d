/*
 * Holds the attributes of one pen preset: type, width, color and alpha, plus beautify settings
 * that only matter for the beautify pen type. equals compares the four base fields and, for
 * beautify pens, also the beautify id, line fill style and all eight style params; slant index
 * never takes part. The static helpers copy these fields to and from a PenSettingInfo, touching
 * beautify fields only for beautify pens, and restore and save simply call them.
 */
package com.samsung.sdraw;

import android.graphics.Color;

class PenPreset {
	protected int type;
	protected int width;
	protected int color;
	protected int alpha;
	protected int slantIndex;
	protected int beautifyId;
	protected int lineFillStyle;
	/**
	 * Always eight slots; setBeautifyStyleParams copies into this array rather than replacing it.
	 */
	protected int[] styleParams = new int[8];
	
	public PenPreset() {
	}
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getAlpha() {
		return alpha;
	}
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public int getColor() {
		return color;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj != null && obj instanceof PenPreset) {
			PenPreset pen = (PenPreset)obj;

			// Both presets are logged on every comparison.
			DebugLog.debug("preset", "a %s", pen.toString());
			DebugLog.debug("preset", "b %s", this.toString());
					
			if (pen.type == this.type && pen.width == this.width &&
					pen.alpha == this.alpha && pen.color == this.color) {
				ret = true;
				
				// beautify pen type
				if (pen.type == PenSettingInfo.PEN_TYPE_BEAUTIFY) {
					// A beautify preset counts as equal only once its beautify fields also match.
					ret = false;
					
					if (pen.beautifyId == this.beautifyId &&
							pen.lineFillStyle == this.lineFillStyle) {
						ret = compareStyleParams(pen.styleParams);
					}
				}
			}
		}
		return ret;
	}
	
	private boolean compareStyleParams(int[] styleParams) {
		boolean ret = false;
		// Loops over the argument's length; arrays taken from PenPreset instances hold eight
		// values each.
		int length = styleParams.length;
		for (int i = 0; i < length; i++) {
			if (styleParams[i] != this.styleParams[i]) {
				return ret;
			}
		}
		ret = true;
		
		return ret;
	}
	
	public void setBeautifyStyleParams(int[] styleParams) {
		// Copies exactly eight values, so the source must have at least eight elements.
		for (int i = 0; i < this.styleParams.length; i++) {
			this.styleParams[i] = styleParams[i];
		}
	}
	
	public int[] getBeautifyStyleParams() {
		// The live array is returned, so writes by a caller change this preset.
		return this.styleParams;
	}
	
	public void setBeautifyId(int id) {
		beautifyId = id;
	}
	
	public int getBeautifyId() {
		return beautifyId;
	}
	
	public void setLineFillStyle(int lineFillStyle) {
		this.lineFillStyle = lineFillStyle;
	}
	
	public int getLineFillStyle() {
		return lineFillStyle;
	}

	public int getBeautifyLineFillStyleIndex() {
		return getLineFillStyle();
	}

	@Override
	public String toString() {
		String s = String.format("Type:%d Width:%d " +
				" RGB(%2x,%2x,%2x)  Alpha:%2x\n" +
				"BeautifyId:%d  LineFillStyle:%d  Cursive:%d  Sustenance:%d  Dummy:%d  Modulation:%d",
				getType(), getWidth(), Color.red(getColor()), Color.green(getColor()), Color.blue(getColor()), getAlpha(),
				beautifyId, getLineFillStyle(), getBeautifyStyleParams()[0],
				getBeautifyStyleParams()[2], getBeautifyStyleParams()[3], getBeautifyStyleParams()[5]);
		
		return s;
	}
	
	public void setSlantIndex(int index) {
		this.slantIndex = index;
	}
	
	public int getSlantIndex() {
		return slantIndex;
	}

	public int getBeautifySlantIndex() {
		return getSlantIndex();
	}
	
	static void copyToInfo(PenPreset from, PenSettingInfo to) {
		int type = from.getType();
		to.setPenType(type);
		to.setPenColor(from.getColor());
		to.setPenAlpha(from.getAlpha());
		to.setPenWidth(from.getWidth());
		// Beautify fields are copied only for beautify pens; for other types the target's beautify
		// settings stay as they were.
		if (type == PenSettingInfo.PEN_TYPE_BEAUTIFY) {
			to.setBeautifyId(from.getBeautifyId());
			to.setBeautifyEffectParams(from.getLineFillStyle(), from.getSlantIndex());
			int[] styleParams = from.getBeautifyStyleParams();
			for (int i = 0; i < styleParams.length; i++) {
				to.setBeautifyStyleParams(i, styleParams[i]);
			}
		}
	}
	
	static void restore(PenPreset from, PenSettingInfo to) {
		copyToInfo(from, to);
	}

	static void save(PenSettingInfo from, PenPreset to) {
		copyFromInfo(from, to);
	}

	static void copyFromInfo(PenSettingInfo from, PenPreset to) {
		int type = from.getPenType();
		to.setType(type);
		// Width, color and alpha are read for the given type, as PenSettingInfo's getters take the
		// pen type.
		to.setWidth(from.getPenWidth(type));
		to.setColor(from.getPenColor(type));
		to.setAlpha(from.getPenAlpha(type));
		if (type == PenSettingInfo.PEN_TYPE_BEAUTIFY) {
			to.setBeautifyId(from.getBeautifyId());
			to.setSlantIndex(from.getBeautifySlantIndex());
			to.setLineFillStyle(from.getBeautifyLineFillStyleIndex());
			to.setBeautifyStyleParams(from.getBeautifyStyleParams());
		}
	}
}
