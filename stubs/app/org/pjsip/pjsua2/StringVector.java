// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a vector of strings.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector {
    private final ArrayList<String> items = new ArrayList<String>();

    public void clear() {
        items.clear();
    }

    public void delete() {
        items.clear();
    }
}
