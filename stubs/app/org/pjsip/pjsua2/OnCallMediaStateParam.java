// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): the parameter of
// Call.onCallMediaState (the call itself tells the details).
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
