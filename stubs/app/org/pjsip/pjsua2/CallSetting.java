// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a call's settings
// (flag 1 is the unhold flag of a re-INVITE).
package org.pjsip.pjsua2;

public class CallSetting {
    private long flag;
    private long audioCount = 1;
    private long videoCount;

    public void setFlag(long flag) {
        this.flag = flag;
    }

    long getFlag() {
        return flag;
    }

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }
}
