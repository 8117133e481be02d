package com.sec.malcoreobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The schedule rules a session is started by.
 */
public class MALProfileScheduleTest {

    private static String utc(long offsetMillis) {
        SimpleDateFormat format = new SimpleDateFormat(MALProfileSchedule.DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone(MALProfileSchedule.TIMEZONE));
        return format.format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    private static MALProfileSchedule schedule(String start, String end, int realTime, int interval, int duration, int instances) {
        MALProfile.ProfileObject.Schedule s = new MALProfile.ProfileObject.Schedule();
        s.startTime = start;
        s.endTime = end;
        s.realTime = realTime;
        s.collectionInterval = interval;
        s.collectionDuration = duration;
        s.collectionInstances = instances;
        return new MALProfileSchedule(s);
    }

    @Test
    public void needsAnIntervalOrRealTime() {
        assertFalse(schedule("", "", 0, 0, 0, 0).buildRules());
        assertTrue(schedule("", "", 1, 0, 0, 0).buildRules());
        MALProfileSchedule interval = schedule("", "", 0, 5, 0, 0);
        assertTrue(interval.buildRules());
        assertEquals(5000, interval.getCollectionInterval());
        assertEquals(-1, interval.getCollectionInstances());
        assertNull(interval.getEndingTime());
    }

    @Test
    public void windowMustHoldNow() {
        assertTrue(schedule(utc(-60000), utc(60000), 0, 5, 0, 0).buildRules());
        assertFalse(schedule(utc(-7200000), utc(-3600000), 0, 5, 0, 0).buildRules());
        assertFalse(schedule("", utc(-3600000), 0, 5, 0, 0).buildRules());
        assertFalse(schedule(utc(3600000), utc(7200000), 0, 5, 0, 0).buildRules());
        assertFalse(schedule(utc(60000), utc(-60000), 0, 5, 0, 0).buildRules());
    }

    @Test
    public void durationSetsTheEndFromTheStart() {
        MALProfileSchedule s = schedule(utc(-10000), "", 0, 5, 60, 2);
        assertTrue(s.buildRules());
        assertNotNull(s.getEndingTime());
        long left = s.getEndingTime().getTime() - System.currentTimeMillis();
        assertTrue(left > 45000 && left <= 50000);
        assertEquals(2, s.getCollectionInstances());
        assertFalse(schedule(utc(-120000), "", 0, 5, 60, 0).buildRules());
    }

    @Test
    public void unparsableTimeLeavesItUninitialised() {
        MALProfileSchedule s = schedule("yesterday", "", 1, 5, 0, 0);
        assertFalse(s.buildRules());
        assertFalse(s.isRealTime());
        assertEquals(0, s.getCollectionInterval());
    }

    @Test
    public void configurationFindsProfilesByName() {
        MALConfiguration config = MALConfiguration.init(new StringReader("{\"malConfig\":[{\"profile\":{\"name\":\"a\",\"schedule\":{\"realTime\":1},"
                + "\"data_points\":[{\"name\":\"wifi\",\"attributes\":[{\"attribute\":\"state\",\"track\":1}]}]}},{\"profile\":{\"name\":\"b\"}}]}"));
        assertEquals(2, config.getProfileCount());
        MALProfile a = config.getProfile("a");
        assertEquals(1, a.profile.schedule.realTime);
        assertEquals("state", a.profile.data_points.get(0).attributes.get(0).attribute);
        assertEquals("b", config.getProfile("b").profile.name);
        assertNull(config.getProfile("c"));
    }
}
