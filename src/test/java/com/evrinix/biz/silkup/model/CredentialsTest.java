/*
 * Checks how Credentials reads the token and SIP expiry texts: a well-formed value becomes that
 * local time, and any text that fails to parse becomes the epoch, Date(0).
 */
package com.evrinix.biz.silkup.model;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** Expiry dates as the server sends them ("yyyy-MM-dd HH:mm:ss"); nothing or anything else is long past. */
@RunWith(HostRunner.class)
public class CredentialsTest {

    @Test
    public void expiryDatesAreReadFromTheServersText() {
        Credentials credentials = Credentials.getInstance();
        // Before any setter is called, both dates read as the epoch.
        assertEquals(new Date(0), credentials.getTokenExpiredDate());
        assertEquals(new Date(0), credentials.getSipExpiredDate());
        credentials.setTokenExpiredDate("2031-03-04 15:06:07");
        credentials.setSipExpiredDate("2031-03-04 12:06:07");
        // Example: "2031-03-04 15:06:07" equals GregorianCalendar(2031, 2, 4, 15, 6, 7), since
        // calendar months count from 0 and both sides use the default time zone.
        assertEquals(new GregorianCalendar(2031, 2, 4, 15, 6, 7).getTime(), credentials.getTokenExpiredDate());
        assertEquals(new GregorianCalendar(2031, 2, 4, 12, 6, 7).getTime(), credentials.getSipExpiredDate());
        credentials.setTokenExpiredDate("04.03.2031");
        credentials.setSipExpiredDate("");
        // A text that fails to parse replaces the earlier valid date instead of keeping it.
        assertEquals(new Date(0), credentials.getTokenExpiredDate());
        assertEquals(new Date(0), credentials.getSipExpiredDate());
    }
}
