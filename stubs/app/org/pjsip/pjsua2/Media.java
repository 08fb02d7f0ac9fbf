// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a media port.
package org.pjsip.pjsua2;

public class Media {
}
