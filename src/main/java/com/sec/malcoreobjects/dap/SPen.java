/*
 * Reports the pen's status as a nullable Integer under the dap name "spen".
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

public class SPen extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * String for Filter name
     */
    public final static String NAME = "spen";

    public final static String FILTER_STATUS = "status";

    /**
     * Left null until set; Gson skips null fields by default, so the status key is absent until a
     * value is stored.
     */
    public Integer status = null;

    public SPen() {
        super(NAME);
    }

}
