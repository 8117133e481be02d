/*
 * Reports total and available memory as longs under the dap name "memory", serialised with Gson.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

public class Memory extends DAP {
    /**
     * String for Filter name
     */
    public static String NAME = "memory";

    public static String FILTER_MEMORY_TOTAL = "total";
    public static String FILTER_MEMORY_AVAILABLE = "available";

    public long total = 0;
    public long available = 0;

    public Memory() {
        super(NAME);
    }

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
