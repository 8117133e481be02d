package com.sec.malcoreobjects.dap;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

/**
 * Base of every data object. "dap" names the concrete type and is the only key DAPFactory reads to
 * choose the class to deserialise into.
 */
public abstract class DAP {

    public DAP(String dapName) {
        dap = dapName;
    }

    public String dap = "";
    public String timeStamp = "";

    /**
     * Returns the date in long
     * 
     * @return epoch of string
     */
    public long getDate() {
        // Returns 0 for an empty or unparsable timeStamp. Callers cannot tell that case from the
        // epoch itself.
        long result = 0;
        // Parsing uses the default locale's date-time format. A timeStamp written under another
        // locale or pattern fails and yields 0.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        try {
            result = dateFormat.parse(timeStamp).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Serialise to JSON
     * 
     * @return the JSON representation of this object
     */
    public abstract String toJSON();

    /**
     * Initialize the context.
     * 
     * @param filters  Map of (String key, boolean value) filter names to boolean values.
     *                 This list is used by the various DAPs to know what information needs to
     *                 be captured
     */
    public void init(Set<Map.Entry<String, Boolean>> filters) {

    }
}
