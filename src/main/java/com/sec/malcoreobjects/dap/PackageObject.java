package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Package install and remove events plus the total number of apps installed.
 */
public class PackageObject extends DAP {
	
	public static class Stats {
		
	    /**
	     * String for Filter stats
	     */
	    public final static String NAME = "stats";
	    
	    /**
	     * String for Filter uid
	     */
	    public final static String UID = "uid";
	    
	    /**
	     * String for Filter package_name
	     */
	    public final static String PACKAGE_NAME = "package_name";
	    
	    /**
	     * String for Filter action
	     */
	    public final static String ACTION = "action";
	    
	    /**
	     * String for Filter operation_time
	     */
	    public final static String OPERATION_TIME = "timestamp";
	    
	    /**
	     * A uid of -1 means none was set, since real uids are never negative.
	     */
	    public int uid = -1;
	    public String package_name = "";
	    // Type of operation i.e., Add or remove
	    public String action = "";
	    public String timestamp = "";
	}
	
	/**
     * String for Filter name
     */
    public final static String NAME = "package";
    
    /**
     * String for Filter added
     */
    public final static String FILTER_ADDED = "added";
    
    /**
     * String for Filter removed
     */
    public final static String FILTER_REMOVED = "removed";
    
    /**
     * String for Filter total_apps
     */
    public final static String FILTER_TOTAL_APPS = "total_apps";
	
	public ArrayList<Stats> stats = new ArrayList<Stats>();
	/**
	 * Holds the total at capture time, independent of how many entries stats lists.
	 */
	public int total_apps = 0;
	
	public PackageObject() {
		super(NAME);
	}
	
	@Override
	public String toJSON() {
		Gson gson = new Gson();
        return gson.toJson(this);
	}

}
