/*
 * Checks the app's phone-number parser against a table of raw inputs and their expected normalised
 * forms, run under the host test runner.
 */
package com.evrinix.biz.silkup.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

@RunWith(HostRunner.class)
public class MyApplicationTest {

    @Test
    public void parsePhoneNumberStripsAndNormalises() {
        String[][] cases = {
            {"(599) 12-34-56", "599123456"},
            {"790123456", "0790123456"},
            {"2123456", "0322123456"},
            {"812345678", "512345678"},
            {"912345678", "0912345678"},
            {"0512345678", "512345678"},
            {"0790 12 34 56", "0790123456"},
            {"+995 32 2 123456", "+995322123456"},
        };
        for (String[] c : cases) {
            // The raw input doubles as the assertion message, so a failing row names its own
            // input.
            assertEquals(c[0], c[1], MyApplication.getInstance().parsePhoneNumber(c[0]));
        }
    }
}
