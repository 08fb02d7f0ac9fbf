/*
 * Implements a pjsua2 call that reports its state changes to the observer held by the
 * CallManager's SipManager, and wires its audio into the sound device and into other calls. When
 * the audio becomes active or remote-held, onCallMediaState connects the microphone to the call
 * and the call to the speaker. Unless this call is the manager's second call, it then links its
 * audio both ways with each other call in the first-calls list, so they hear one another.
 * getAudioMedia and isHold read fresh CallInfo on each call and treat a failure of getInfo as "no
 * media".
 */
package com.evrinix.biz.silkup.sip;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCall extends Call
{
    public SipCall(SipAccount acc, int call_id)
    {
        super(acc, call_id);
    }

    @Override
    public void onCallState(OnCallStateParam prm)
    {
        System.out.println("======== onCallState ======== ");

        // The observer is the one passed to SipManager.init or setObserver, so one must be set
        // before any call state arrives.
        CallManager.getInstance().getSipManager().getObserver().notifyCallState(this);

    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm)
    {

        CallInfo ci;

        try
        {
            ci = getInfo();
        } catch (Exception e)
        {
            // A failure here drops this media update, so no audio is connected for it.
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++)
        {
            CallMediaInfo cmi = cmiv.get(i);
            // Local hold is left out here, unlike getAudioMedia, so a call the user put on hold is
            // not reconnected to the microphone and speaker.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // unfortunately, on Java too, the returned Media cannot be
                // downcasted to AudioMedia
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);

                // connect ports
                try
                {
                    // The two calls make two one-way links: microphone into the call, then call
                    // audio into the speaker.
                    CallManager.getInstance().getSipManager().getEndpoint().audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(CallManager.getInstance().getSipManager().getEndpoint().audDevManager().getPlaybackDevMedia());
                    // Bridge this call with the other first calls unless it is the second call
                    if (CallManager.getInstance().getSecondCall() == null
                            || ci.getId() != CallManager.getInstance().getSecondCall().getCurrentCall().getId())
                    {
                        // Each other first call is linked in both directions and the entry with
                        // this call's id is skipped, so a call is never looped onto itself; with
                        // first calls A and B and new call C, C receives A and B, and both A and B
                        // receive C.
                        for (int j = 0; j < CallManager.getInstance().getFirstCalls().size(); j++)
                        {
                            if (CallManager.getInstance().getFirstCalls().get(j).getCurrentCall().getId() != ci.getId())
                            {
                                CallManager.getInstance().getFirstCalls().get(j).getCurrentCall().getAudioMedia().startTransmit(am);
                                am.startTransmit(CallManager.getInstance().getFirstCalls().get(j).getCurrentCall().getAudioMedia());
                            }

                        }
                    }
                } catch (Exception e)
                {
                    // Any failure ends the bridging for this media index only; the outer loop goes
                    // on to the next stream.
                    e.printStackTrace();
                }
            }
        }
    }


    public AudioMedia getAudioMedia()
    {

        CallInfo ci;
        try
        {
            ci = getInfo();
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        CallMediaInfoVector cmiv = ci.getMedia();
        // Stays null when getInfo fails or no audio stream is active or on hold; the loop keeps
        // the first matching stream.
        AudioMedia am = null;
        for (int i = 0; i < cmiv.size(); i++)
        {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD))
            {

                Media m = getMedia(i);
                am = AudioMedia.typecastFromMedia(m);

                if (am != null)
                {

                    break;
                }
            }
        }
        return am;
    }

    /**
     * True only when an audio stream is on local hold; remote hold alone, or a failed getInfo,
     * gives false.
     */
    public boolean isHold()
    {
        CallInfo ci;
        boolean isHold = false;

        try
        {
            ci = getInfo();
        } catch (Exception e)
        {
            return isHold;
        }
        CallMediaInfoVector cmiv = ci.getMedia();
        for (int i = 0; i < cmiv.size(); i++)
        {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
                    && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD)
            {
                isHold = true;
                break;
            }
        }
        return isHold;
    }
}
