// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): an audio port of the
// conference bridge. No sound flows: startTransmit records which port feeds which (Endpoint.transmits).
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    final int portId;

    AudioMedia(int portId) {
        this.portId = portId;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        if (sink == null) {
            throw new Exception("no sink port");
        }
        Endpoint.connect(portId, sink.portId);
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }
}
