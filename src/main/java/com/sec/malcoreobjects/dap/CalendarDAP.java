/*
 * Counts the calendars on the device and lists each one's type and account name. The object is
 * tagged "calendar" and serialised with Gson for DAPFactory to rebuild.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

public class CalendarDAP extends DAP {
 	
 	/**
     * String for Filter name
     */
    public final static String NAME = "calendar";	

	public final static String  FILTER_TOTAL = "total";	
	public final static String  FILTER_TYPE = "type";	
	public final static String  FILTER_ACCOUNT_NAME = "account_name";
	
	public static class CalendarDetails {
		
	    /**
	     * String for Filter calendars
	     */
	    public final static String NAME = "calendars";
		
		public String type = "";
		public String account_name = "";
	}
	
	/**
	 * total is stored separately from the list, so nothing forces it to equal calendars.size().
	 */
	public int total = 0;
	public ArrayList<CalendarDetails> calendars = new ArrayList<CalendarDetails>();
	
	public CalendarDAP() {
        super(NAME);
    }

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
