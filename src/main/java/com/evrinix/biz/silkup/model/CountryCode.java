/*
 * Holds a fixed table of name and code pairs and turns it into CountryCode objects sorted by name
 * on each call of getCountryCodes. The fields are set once in the constructor and only read
 * through the getters, so an object never changes after it is built.
 */
package com.evrinix.biz.silkup.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A country and its calling code. The phone code is kept without the "+", which callers add
 * when they show it or use it as a number prefix.
 */
public class CountryCode {

    /**
     * Each row is {name, code}. A code is not unique: "1" is both Canada and United States, and
     * "7" both Kazakhstan and Russia, so one number prefix can match two rows.
     */
    private static final String[][] COUNTRIES = {
            {"Afghanistan", "93"}, {"Albania", "355"}, {"Armenia", "374"}, {"Austria", "43"},
            {"Azerbaijan", "994"}, {"Belarus", "375"}, {"Belgium", "32"}, {"Bulgaria", "359"},
            {"Canada", "1"}, {"China", "86"}, {"Croatia", "385"}, {"Cyprus", "357"},
            {"Czech Republic", "420"}, {"Denmark", "45"}, {"Egypt", "20"}, {"Estonia", "372"},
            {"Finland", "358"}, {"France", "33"}, {"Georgia", "995"}, {"Germany", "49"},
            {"Greece", "30"}, {"Hungary", "36"}, {"India", "91"}, {"Iran", "98"},
            {"Ireland", "353"}, {"Israel", "972"}, {"Italy", "39"}, {"Japan", "81"},
            {"Kazakhstan", "7"}, {"Latvia", "371"}, {"Lithuania", "370"}, {"Moldova", "373"},
            {"Netherlands", "31"}, {"Norway", "47"}, {"Poland", "48"}, {"Portugal", "351"},
            {"Romania", "40"}, {"Russia", "7"}, {"Spain", "34"}, {"Sweden", "46"},
            {"Switzerland", "41"}, {"Turkey", "90"}, {"Ukraine", "380"},
            {"United Arab Emirates", "971"}, {"United Kingdom", "44"}, {"United States", "1"},
            {"Uzbekistan", "998"}
    };

    private String name;
    private String phoneCode;

    public CountryCode(String name, String phoneCode) {
        this.name = name;
        this.phoneCode = phoneCode;
    }

    public String getName() {
        return name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /**
     * A new list, sorted by name, so that the country list shows one letter header per letter.
     */
    public static List<CountryCode> getCountryCodes() {
        // The list is built fresh on each call, so a caller that sorts or changes its list leaves
        // other callers' lists alone.
        List<CountryCode> countryCodes = new ArrayList<CountryCode>();
        for (int i = 0; i < COUNTRIES.length; i++) {
            countryCodes.add(new CountryCode(COUNTRIES[i][0], COUNTRIES[i][1]));
        }
        Collections.sort(countryCodes, new Comparator<CountryCode>() {
            @Override
            public int compare(CountryCode lhs, CountryCode rhs) {
                // Case-insensitive order: for example "Cyprus" comes before "Czech Republic"
                // because y sorts before z. Collections.sort is stable, so equal names keep their
                // table order.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        return countryCodes;
    }
}
