// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): user agent settings.
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent = "";

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    String getUserAgent() {
        return userAgent;
    }
}
