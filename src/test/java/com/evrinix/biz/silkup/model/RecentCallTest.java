/*
 * Checks two RecentCall rules: how update puts a saved call into the group of the call before it,
 * and how isSilkup decides, either from the contacts marked in MyApplication or from the number.
 */
package com.evrinix.biz.silkup.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrinix.biz.silkup.ui.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

@RunWith(HostRunner.class)
public class RecentCallTest {

    /** Each call joins the group of the newest call before it: same number or contact, both missed or both not. */
    @Test
    public void updateGroupsConsecutiveCallsOfOneNumberAndKind() {
        String a = "0790123456";
        String[] numbers = {a, a, a, a, "0599000001", a, "+995790555111", "599 11 22 33"};
        int[] types = {1, 2, 3, 3, 3, 3, 0, 1};
        // Each call starts in its own group "g"+i, so joins[i] == i means it started a group and a
        // smaller index means it joined one. Call 2 (type 3) does not join call 1 (type 2). Call 5
        // does not join call 3, because call 4, with another number, came between.
        int[] joins = {0, 0, 2, 2, 4, 5, 6, 6};
        long date = System.currentTimeMillis();
        for (int i = 0; i < numbers.length; i++) {
            RecentCall call = new RecentCall();
            call.setNumber(numbers[i]);
            call.setCallType(types[i]);
            // Calls are one second apart so their order is fixed.
            call.setDate(date + i * 1000);
            call.setGroupId("g" + i);
            call.save(MyApplication.getInstance());
            call.update(MyApplication.getInstance());
            assertEquals("call " + i, "g" + joins[i], call.getGroupId());
        }
    }

    @Test
    public void isSilkupByMarkedContactOrByNumberPrefix() {
        MyApplication.getInstance().getSilkupContacts().put("marked", true);
        MyApplication.getInstance().getSilkupContacts().put("unmarked", false);
        // The marked contact makes a 0599 number count, which on its own, with no lookup, does
        // not.
        assertTrue(call("0599112233", "marked").isSilkup());
        assertFalse(call("0790123456", "unmarked").isSilkup());
        assertFalse(call("0790123456", "unknown").isSilkup());
        // With an empty lookup the number decides: 790 and +995 790 numbers count, spaced or not,
        // while 0599 and a blank do not.
        assertTrue(call("790 12 34 56", "").isSilkup());
        assertTrue(call("+995 790 555 111", "").isSilkup());
        assertFalse(call("0599112233", "").isSilkup());
        assertFalse(call(" ", "").isSilkup());
    }

    private static RecentCall call(String number, String lookup) {
        RecentCall call = new RecentCall();
        call.setNumber(number);
        call.setContactLookup(lookup);
        return call;
    }
}
