// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a transport's settings
// (the local port; 0 lets the system pick one).
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;

    public void setPort(long port) {
        this.port = port;
    }

    long getPort() {
        return port;
    }

    public void delete() {
    }
}
