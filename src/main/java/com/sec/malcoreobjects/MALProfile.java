/*
 * A plain data tree that Gson maps a profile's JSON onto: a name, a schedule of timing values, and
 * a list of data points, each holding attributes with an integer track value. The no-arg
 * constructors fill in empty strings, zeros and empty lists, so keys absent from the JSON do not
 * leave those fields null. Profiles compare equal by name alone.
 */
package com.sec.malcoreobjects;

import java.util.ArrayList;

public class MALProfile {

	/**
	 * Properties
	 */
	public ProfileObject	profile;

	public MALProfile() {
		profile = new ProfileObject();
	}

	// Override Equals
	public boolean equals(Object o) {
		// The cast assumes the argument is a MALProfile. Schedule and data points are ignored, so
		// two profiles with the same name are equal.
		MALProfile m = (MALProfile) o;
		return profile.name.compareTo(m.profile.name) == 0;
	}

	public static class ProfileObject {

		public String							name;
		public ProfileObject.Schedule			schedule;
		public ArrayList<ProfileObject.DataPoint>	data_points;

		public ProfileObject() {
			name = "";
			schedule = new ProfileObject.Schedule();
			data_points = new ArrayList<ProfileObject.DataPoint>();
		}

		public static class DataPoint {
			/**
			 * Unlike the other fields, the data point name has no default and stays null unless
			 * the JSON supplies it.
			 */
			public String										name;
			public ArrayList<ProfileObject.DataPoint.Attribute>	attributes;

			public static class Attribute {
				public String	attribute;
				public int		track;

				public Attribute() {
					attribute = "";
					track = 0;
				}
			}

			public DataPoint() {
				attributes = new ArrayList<Attribute>();
			}
		}


		/**
		 * Holds raw schedule values exactly as they appear in JSON: times as strings and all other
		 * values as ints. An empty string or zero is the default left when a key is missing.
		 */
		public static class Schedule {

			// Member Variables
			public String	startTime;
			public String	endTime;
			public int		realTime;
			public int		collectionInterval;
			public int		collectionDuration;
			public int		collectionInstances;
			public int		reportingInterval;

			public Schedule() {
				startTime = "";
				endTime = "";
				realTime = 0;
				collectionInterval = 0;
				collectionDuration = 0;
				collectionInstances = 0;
				reportingInterval = 0;
			}

			@Override
			public String toString() {
			  	StringBuilder b = new StringBuilder();
			  	b.append("\n");
			  	b.append("Start: ");
			  	b.append(startTime);
			  	b.append("\n");
			  	b.append("End: ");
			  	b.append(endTime);
			  	b.append("\n");
			  	b.append("Real Time: ");
			  	b.append(realTime);
			  	b.append("\n");
			  	b.append("collectionInterval: ");
			  	b.append(collectionInterval);
			  	b.append("\n");
			  	b.append("collectionDuration: ");
			  	b.append(collectionDuration);
			  	b.append("\n");
			  	b.append("collectionInstances: ");
			  	b.append(collectionInstances);
			  	b.append("\n");
			  	b.append("reportingInterval: ");
			  	b.append(reportingInterval);

			  return b.toString();
			}
		}
	}
}
