/*
 * Holds a snapshot of device accounts, a total plus one name and type entry per account. It is
 * tagged with the dap name "account" and serialised with Gson, so DAPFactory can rebuild it from
 * that key.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Accounts extends DAP {


    /**
     * String for Filter name
     */
    public static final String NAME = "account";

    public static final String FILTER_TOTAL = "total";
    public static final String FILTER_ACCOUNT_NAME = "name";
    public static final String FILTER_ACCOUNT_TYPE = "type";

    public int total = 0;
    public ArrayList<AccountDetails> accounts = new ArrayList<AccountDetails>();

    public static class AccountDetails {

        /**
         * String for Filter accounts
         */
        public static final String NAME = "accounts";

        public String name = "";
        public String type = "";
    }

    public Accounts() {
        super(NAME);
    }


    @Override
    public String toJSON() {
        Gson gson = new Gson();
        // Gson writes instance fields only, so the output carries dap, timeStamp, total and
        // accounts but none of the static key constants.
        return gson.toJson(this);
    }
}
