// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): an account's
// configuration: identity, registrar and credentials (the nested parts stand in for AccountRegConfig,
// AccountSipConfig and AccountNatConfig).
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    String getIdUri() {
        return idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public static class AccountRegConfig {
        String registrarUri = "";
        int timeoutSec = 300;

        public void setRegistrarUri(String registrarUri) {
            this.registrarUri = registrarUri;
        }
    }

    public static class AccountSipConfig {
        final AuthCredInfoVector authCreds = new AuthCredInfoVector();

        public AuthCredInfoVector getAuthCreds() {
            return authCreds;
        }
    }

    public static class AccountNatConfig {
        boolean iceEnabled;

        public void setIceEnabled(boolean iceEnabled) {
            this.iceEnabled = iceEnabled;
        }
    }
}
