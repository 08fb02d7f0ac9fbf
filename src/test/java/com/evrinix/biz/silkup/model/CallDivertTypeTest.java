/*
 * Checks that CallDivertType.fromString turns each type's text back into that type and ignores
 * letter case. Unknown text, a trailing space, an empty string and null all give null.
 */
package com.evrinix.biz.silkup.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

@RunWith(HostRunner.class)
public class CallDivertTypeTest {

    /** The server's and the stored divert type text back to its type; anything else is no type. */
    @Test
    public void fromStringMatchesTheTextInAnyCase() {
        for (CallDivertType type : CallDivertType.values()) {
            assertEquals(type, CallDivertType.fromString(type.toString()));
        }
        assertEquals(CallDivertType.BUSY, CallDivertType.fromString("busy"));
        assertEquals(CallDivertType.UNREACHABLE, CallDivertType.fromString("UNREACHABLE"));
        // toString gives the mixed-case text, "Unanswered" here, that fromString accepts back.
        assertEquals("Unanswered", CallDivertType.UNANSWERED.toString());
        assertNull(CallDivertType.fromString("Never"));
        // A trailing space is not trimmed, so "Always " matches nothing.
        assertNull(CallDivertType.fromString("Always "));
        assertNull(CallDivertType.fromString(""));
        assertNull(CallDivertType.fromString(null));
    }
}
