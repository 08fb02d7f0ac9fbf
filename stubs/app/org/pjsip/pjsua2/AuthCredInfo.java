// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a credential answering
// digest challenges (realm "*" answers any realm; data type 0 is a plain password).
package org.pjsip.pjsua2;

public class AuthCredInfo {
    final String scheme;
    final String realm;
    final String username;
    final int dataType;
    final String data;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }
}
