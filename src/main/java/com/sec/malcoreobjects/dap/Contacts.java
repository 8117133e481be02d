/*
 * Carries a single contact count under the dap name "contacts", written to JSON with Gson;
 * FILTER_NUMBER matches the field's key.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

public class Contacts extends DAP {
	
	/**
     * String for Filter name
     */
    public final static String NAME = "contacts";
    
    /**
     * String for Filter number
     */
    public final static String FILTER_NUMBER = "number";
	
	public int number = 0;
	
	public Contacts() {
		super(NAME);
	}

	@Override
	public String toJSON() {
		Gson gson = new Gson();
        return gson.toJson(this);
	}
}
