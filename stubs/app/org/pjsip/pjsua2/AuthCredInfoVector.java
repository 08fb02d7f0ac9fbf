// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a vector of credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector {
    final ArrayList<AuthCredInfo> items = new ArrayList<AuthCredInfo>();

    public void clear() {
        items.clear();
    }

    public void add(AuthCredInfo info) {
        items.add(info);
    }
}
