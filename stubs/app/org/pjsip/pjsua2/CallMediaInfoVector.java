// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a vector of call streams.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector {
    final ArrayList<CallMediaInfo> items = new ArrayList<CallMediaInfo>();

    public int size() {
        return items.size();
    }

    public CallMediaInfo get(int i) {
        return items.get(i);
    }
}
