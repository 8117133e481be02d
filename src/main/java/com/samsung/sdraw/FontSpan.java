package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The font family of a run of text in the text box. The family's typeface is made once and kept
 * in typefaceCache: from its file when fontPaths names one, else the system family.
 */
class FontSpan extends FontFamilySpan {
    /** The families a text box knows; any other name falls back to the default font. */
    static final List<String> fontNames = Arrays.asList("sans-serif", "serif", "monospace");
    /** Font files by family name. */
    static final Map<String, String> fontPaths = new HashMap<String, String>();
    static final Map<String, Typeface> typefaceCache = new ConcurrentHashMap<String, Typeface>();

    FontSpan(Context context, String family) {
        super(family);
        if (family != null && !typefaceCache.containsKey(family)) {
            String path = fontPaths.get(family);
            typefaceCache.put(family, path != null ? Typeface.createFromFile(path) : Typeface.create(family, Typeface.NORMAL));
        }
    }
}
