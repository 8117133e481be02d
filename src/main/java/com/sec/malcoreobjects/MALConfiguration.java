/*
 * Holds a list of profiles that Gson parses from a JSON reader, with lookup by position or by
 * profile name. A missing list counts as zero profiles, and both lookups then return null.
 */
package com.sec.malcoreobjects;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;

public class MALConfiguration {

	// Member Variables
	private ArrayList<MALProfile>	malConfig = null;

	/**
	 * Gson fills the private malConfig field by reflection, so the JSON key must be named exactly
	 * malConfig.
	 */
	public static MALConfiguration init(Reader reader) {
	  Gson gson = new Gson();
	  return gson.fromJson(reader, MALConfiguration.class);
	}

	/**
	 * Get the profile count
	 */
	public int getProfileCount() {
		int count = 0;
		if (malConfig != null) {
			count = malConfig.size();
		}
		return count;
	}

	/**
	 * Get the profile by index
	 */
	public MALProfile getProfile(int profileID) {
		MALProfile data = null;
		if (malConfig != null) {
			// An index outside 0 to count-1 throws IndexOutOfBoundsException; null comes back only
			// when the list itself is missing.
			data = malConfig.get(profileID);
		}
		return data;
	}

	/**
	 * Get the profile by name
	 */
	public MALProfile getProfile(String name) {
		MALProfile data = null;
		if (malConfig != null) {
			for (MALProfile p : malConfig) {
				// The first exact, case-sensitive name match wins, so later duplicates are never
				// returned.
				if (p.profile.name.compareTo(name) == 0) {
					data = p;
					break;
				}
			}
		}
		return data;
	}
}
