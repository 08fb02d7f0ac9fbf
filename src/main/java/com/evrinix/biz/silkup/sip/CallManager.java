/*
 * Runs the app's SIP calls as one shared object that turns SIP callbacks into call records,
 * notifications, screens and observer events. Callbacks for registration, incoming calls and call
 * state arrive through the SipObserver methods and are posted as messages to a Handler, so the
 * bookkeeping for a call state runs on the handler's looper. Calls are held as RecentCall records
 * in two places: a list of first calls and a single second call, and removing a call promotes the
 * second call into the list once the list is empty. Dialing, answering, hanging up, hold, merge
 * and DTMF all act on those two places, and a new second call puts every first call on hold until
 * it is merged or dropped. A failed registration refreshes the token and the SIP parameters from
 * the server and then registers again.
 */
package com.evrinix.biz.silkup.sip;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.services.SipService;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.ActiveCallActivity;
import com.evrinix.biz.silkup.ui.activities.SecondCallActivity;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.ui.listener.SipObserver;
import com.evrinix.biz.silkup.utils.Constants;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;
import com.evrinix.biz.silkup.utils.ToneGenerator;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Observers are sent a Bundle with the keys role, state and sip_uri for each handled call state;
 * the SIP layer reaches this class through the SipObserver callbacks.
 */
public class CallManager extends Observable implements SipObserver {

    /**
     * One id serves every call notification, so showing a new call state replaces the previous
     * notification instead of stacking a new one.
     */
    public static final int FIRST_CALL_NOTIFICATION_ID = 1562;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CallManager instance;
    /**
     * Messages (SipManager.MSG_TYPE): a first incoming call opens the call screen, a second one
     * the second-call screen; call states and registration results are carried in obj. The
     * handler runs on the looper of the thread that first calls getInstance.
     */
    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Intent intent;
            // Each branch falls to a return of false; obj is a CallInfo for the two incoming-call
            // cases and CALL_STATE, and a pjsip_status_code for REG_STATE.
            switch (msg.what) {
                case SipManager.MSG_TYPE.FIRST_INCOMING_CALL:
                    intent = new Intent(MyApplication.getInstance(), ActiveCallActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getInstance().startActivity(intent);
                    break;
                case SipManager.MSG_TYPE.SECOND_INCOMING_CALL:
                    intent = new Intent(MyApplication.getInstance(), SecondCallActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getInstance().startActivity(intent);
                    break;
                case SipManager.MSG_TYPE.CALL_STATE:
                    try {
                        CallInfo ci = (CallInfo) msg.obj;
                        // Observable only delivers notifyObservers after setChanged, so the flag
                        // is set before any branch can reach the notify at the end.
                        CallManager.this.setChanged();
                        Bundle bundle = new Bundle();
                        bundle.putInt("role", ci.getRole().swigValue());
                        bundle.putInt("state", ci.getState().swigValue());
                        bundle.putString("sip_uri", ci.getRemoteUri());
                        // Looked up by the pjsua call id in the first calls and then the second
                        // call; null once removeRecentCall has already dropped it.
                        RecentCall currentRecentCall = CallManager.this.getRecentCall(ci.getId());
                        // States below CONFIRMED are the setup states. The call type marks the
                        // call as not yet answered (missed incoming, canceled outgoing) and is
                        // replaced by incoming or outgoing once confirmed, so a call that ends
                        // before confirmation stays missed or canceled.
                        if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                            // The break leaves the switch, so observers get no bundle for a setup
                            // state of a call that has no record.
                            if (currentRecentCall == null)
                                break;
                            // UAS is the answering side, so this branch handles incoming calls and
                            // the UAC branch below handles calls this app dialed.
                            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                                currentRecentCall.setCallType(Constants.CALL_MISSED_TYPE);
                                // While a second call exists, its setup states leave the existing
                                // notification untouched.
                                if (CallManager.this.secondCall == null) {
                                    CallManager.this.showNotification(MyApplication.getInstance().getString(R.string.incoming_call), CallManager.this.getRecentCall(ci.getId()).getDisplayName());
                                }
                            }
                            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                                currentRecentCall.setCallType(Constants.CALL_CANCELED_TYPE);
                                if (CallManager.this.secondCall == null) {
                                    CallManager.this.showNotification(MyApplication.getInstance().getString(R.string.outgoing_call), currentRecentCall.getDisplayName());
                                }
                            }
                        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                            if (currentRecentCall == null)
                                break;
                            // The answer moment is taken from a monotonic clock, so changes to the
                            // wall clock during the call don't shift it.
                            currentRecentCall.setStartCallingTimestamp(System.nanoTime());
                            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                                currentRecentCall.setCallType(Constants.CALL_INCOMING_TYPE);
                            }
                            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                                currentRecentCall.setCallType(Constants.CALL_OUTGOING_TYPE);
                            }
                        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                            // The final duration is written to the stored record before
                            // removeRecentCall deletes the native call and clears the record's
                            // call reference.
                            if (currentRecentCall != null) {
                                currentRecentCall.setDuration();
                                currentRecentCall.update(MyApplication.getInstance());
                                CallManager.getInstance().removeRecentCall(ci.getId());
                            }
                            // The notification is only updated once no first call is left; a call
                            // that ends while another is still listed leaves it as it is.
                            if (CallManager.this.firstCalls.size() == 0) {
                                MyApplication.getInstance().updateNotification(FIRST_CALL_NOTIFICATION_ID);
                            }
                            // Mute and speaker are reset on every disconnect so the next call
                            // starts with the default audio routing.
                            MyApplication.getInstance().getAudiomanager().setMicrophoneMute(false);
                            MyApplication.getInstance().getAudiomanager().setSpeakerphoneOn(false);
                            stopRingtone();
                        }
                        CallManager.this.notifyObservers(bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SipManager.MSG_TYPE.REG_STATE:
                    pjsip_status_code code = (pjsip_status_code) msg.obj;
                    // Any code other than 200 sets status 2, which makes makeCall refuse to dial;
                    // a 200 sets status 1.
                    if (code != pjsip_status_code.PJSIP_SC_OK) {
                        MyApplication.getInstance().setSipConnectedStatus(2);
                        // With an expired token the token is renewed first and the SIP parameters
                        // are fetched only after that succeeds; otherwise the parameters are
                        // fetched straight away.
                        if (Credentials.getInstance().getTokenExpiredDate().before(new Date())) {
                            MyApplication.getInstance().getResponseFromServer(new ResponseFromServerInterface() {

                                @Override
                                public boolean sendToServer() throws JSONException, ParseException, CustomException {
                                    StringBuilder params = new StringBuilder("");
                                    // The request is the literal ExpiredToken, the separator ||
                                    // and the current token, for example ExpiredToken||abc for the
                                    // token abc.
                                    params.append("ExpiredToken").append("||").append(Credentials.getInstance().getToken());
                                    JSONParser.getInstance().getToken(params.toString());
                                    return true;
                                }

                                @Override
                                public void responseInUiThread(boolean responseByServer, CustomException e) {
                                    if (responseByServer) {
                                        getSipParams();
                                    } else {
                                        // Only EXCEPTION_3 signs the user out and shows the
                                        // message; any other failure leaves the status at 2 with
                                        // no retry from here.
                                        if (e != null && e.getExceptionType() == CustomException.EXCEPTION_3) {
                                            MyApplication.getInstance().signOut(true);
                                            Toast.makeText(MyApplication.getInstance(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        } else {
                            getSipParams();
                        }
                    } else {
                        MyApplication.getInstance().setSipConnectedStatus(1);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Usually holds one call; after mergeCalls it holds every call in the conference, and index 0
     * is the call that makeCall and dialDtmf work with.
     */
    private List<RecentCall> firstCalls;
    /**
     * At most one extra call, set when a call is dialed or arrives while a first call exists;
     * volatile because the SIP callbacks and the UI both read and replace it.
     */
    private volatile RecentCall secondCall;
    /**
     * Plays for every incoming call and is stopped by stopRingtone when the call is answered, hung
     * up or disconnected.
     */
    private Ringtone mRingtone;
    private AudioManager mAudioManager;
    /**
     * Plays the local ringback for outgoing calls while the far end reports ringing.
     */
    private ToneGenerator toneGenerator;
    private SipManager sipManager = new SipManager();

    /**
     * Loads the ringtone from the app's raw resource and starts the audio in normal mode; it needs
     * MyApplication to exist already.
     */
    private CallManager() {
        Uri notification = Uri.parse("android.resource://"
                + MyApplication.getInstance().getPackageName() + "/raw/silk_default_ringtone");
        mRingtone = RingtoneManager.getRingtone(MyApplication.getInstance(), notification);

        mAudioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        // The SIP thread adds incoming calls while the main thread dials and removes them.
        firstCalls = new CopyOnWriteArrayList<>();

        toneGenerator = new ToneGenerator();
    }

    /**
     * Does nothing while the SIP parameters are still valid. When they have expired, it tears down
     * the SIP stack and fetches new parameters off the UI thread, then registers again on success
     * or sets status 2 on failure.
     */
    private void getSipParams() {
        if (Credentials.getInstance().getSipExpiredDate().before(new Date())) {
            MyApplication.getInstance().getResponseFromServer(new ResponseFromServerInterface() {

                @Override
                public boolean sendToServer() throws JSONException, ParseException, CustomException {
                    sipManager.deinit();
                    JSONParser.getInstance().getSIPParams();
                    return true;
                }

                @Override
                public void responseInUiThread(boolean responseByServer, CustomException e) {
                    if (responseByServer) {
                        registerSIP();
                    } else {
                        if (e != null && e.getExceptionType() == CustomException.EXCEPTION_3) {
                            MyApplication.getInstance().signOut(true);
                            Toast.makeText(MyApplication.getInstance(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        MyApplication.getInstance().setSipConnectedStatus(2);
                    }
                }
            });
        }
    }

    public SipManager getSipManager() {
        return sipManager;
    }

    /**
     * Every listed record must still hold its call, since the id is read from getCurrentCall();
     * removeRecentCall keeps that true by dropping the record in the same step as it clears the
     * call.
     */
    public RecentCall getRecentCall(int id) {
        for (int i = 0; i < firstCalls.size(); i++) {
            if (firstCalls.get(i).getCurrentCall().getId() == id) {
                return firstCalls.get(i);
            }
        }
        if (secondCall != null && secondCall.getCurrentCall().getId() == id) {
            return secondCall;
        }
        return null;
    }

    /**
     * Deletes the native call of the matching record and unlinks it from that record. If the first
     * calls are then empty, the second call moves into the list. For example, with first call A
     * and second call B, ending A leaves the list as [B] and no second call.
     */
    public void removeRecentCall(int id) {
        for (int i = 0; i < firstCalls.size(); i++) {
            if (firstCalls.get(i).getCurrentCall().getId() == id) {
                firstCalls.get(i).getCurrentCall().delete();
                firstCalls.get(i).setCurrentCall(null);
                firstCalls.remove(i);
                break;
            }
        }
        if (secondCall != null && secondCall.getCurrentCall().getId() == id) {
            secondCall.getCurrentCall().delete();
            secondCall.setCurrentCall(null);
            secondCall = null;
        }
        if (firstCalls.size() == 0 && secondCall != null) {
            firstCalls.add(secondCall);
            secondCall = null;
        }
    }

    /**
     * Returns the live list, so callers see later changes and can change it themselves.
     */
    public List<RecentCall> getFirstCalls() {
        return firstCalls;
    }


    public RecentCall getSecondCall() {
        return secondCall;
    }


    /**
     * The first caller creates the instance, and with it the Handler bound to that thread's
     * looper, so the first call must come from a thread that has a looper.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * The audio mode is reset only if the ringtone was playing, which undoes the in-call mode set
     * for a ringing second call.
     */
    private void stopRingtone() {
        if (mRingtone.isPlaying()) {
            mRingtone.stop();
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Builds an ongoing, non-cancelable notification whose tap opens ActiveCallActivity with its
     * parent stack; tickerText is used both as the ticker and as the content text.
     */
    private void showNotification(String tickerText, String titleText) {
        Intent intent = new Intent(MyApplication.getInstance(), ActiveCallActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getInstance());
        stackBuilder.addParentStack(ActiveCallActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(MyApplication.getInstance().getBaseContext())
                        .setTicker(tickerText)
                        .setSmallIcon(R.drawable.active_call_icon)
                        .setAutoCancel(false)
                        .setContentTitle("Active Call")
                        .setContentText(tickerText)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent);


        Notification notification = notificationBuilder.build();
        MyApplication.getInstance().showNotification(FIRST_CALL_NOTIFICATION_ID, notification);
    }

    /**
     * Refuses to dial when registration failed, when a second call exists, or when the first call
     * isn't confirmed yet; an error reading the first call's state is logged and dialing goes
     * ahead anyway.
     */
    public void makeCall(String number) {
        if (MyApplication.getInstance().getSipConnectedStatus() == 2) {
            Toast.makeText(MyApplication.getInstance(), R.string.network_error_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (secondCall != null) {
            Toast.makeText(MyApplication.getInstance(), "Can not call", Toast.LENGTH_SHORT).show();
            return;
        }
        if (getInstance().getFirstCalls().size() > 0) {
            try {
                CallInfo callInfo = getInstance().getFirstCalls().get(0).getCurrentCall().getInfo();
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    Toast.makeText(MyApplication.getInstance(), "Can not call", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        String phoneNumber = MyApplication.getInstance().parsePhoneNumber(number);
        RecentCall rc = new RecentCall();
        rc.setNumber(number);
        rc.setDate(new Date());

        // The number is percent-encoded for the URI; for example a parsed number +4912 gives
        // sip:%2B4912@ followed by the server.
        phoneNumber = Uri.encode(phoneNumber);
        String buddy_uri = "sip:" + phoneNumber + "@" + Credentials.getInstance().getServer();
        // Dialed through account 0; the id -1 asks for a new call rather than an existing one.
        SipCall call = new SipCall(this.sipManager.getAccount(0), -1);
        CallOpParam prm = new CallOpParam(true);
        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);

        // With a call already listed, every first call is held and the new record becomes the
        // second call; otherwise it becomes the first call.
        if (firstCalls.size() > 0) {
            setHold(0, true);
            secondCall = rc;
        } else {
            firstCalls.add(rc);
        }

        try {
            call.makeCall(buddy_uri, prm);
        } catch (Exception e) {
            // If the dial fails, every step is undone: the native call is deleted, the record is
            // unlisted, and any held first calls are resumed.
            call.delete();
            Runtime.getRuntime().gc();
            Toast.makeText(MyApplication.getInstance(), R.string.network_error_text, Toast.LENGTH_SHORT).show();
            if (secondCall != null) {
                secondCall.setCurrentCall(null);
                secondCall = null;
                setHold(0, false);
            } else {
                firstCalls.remove(rc);
            }
            return;
        }
        // The call is attached and the record stored only after makeCall succeeds, so a failed
        // dial leaves no stored entry.
        rc.setCurrentCall(call);
        rc.save(MyApplication.getInstance());


        Intent intent = new Intent(MyApplication.getInstance(), ActiveCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(intent);
    }

    /**
     * Tones go to the second call while it exists and is not held, and otherwise to first call 0;
     * with no call at all the error is only logged.
     */
    public void dialDtmf(String digits) {
        try {
            if (secondCall != null && secondCall.getCurrentCall().isHold() == false) {
                secondCall.getCurrentCall().dialDtmf(digits);
            } else {
                firstCalls.get(0).getCurrentCall().dialDtmf(digits);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ringtone stops before answering with 200; a missing record or a failed answer has no
     * effect beyond that.
     */
    public void acceptCall(int id) {
        stopRingtone();
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try {
            this.getRecentCall(id).getCurrentCall().answer(prm);
        } catch (Exception e) {
        }
    }

    /**
     * Flag 0 ends every active first call, flag 1 the second call, and any other value ends all
     * calls through the endpoint. All of them are declined with 603.
     */
    public void hangupCall(int flag) {
        stopRingtone();
        try {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            switch (flag) {
                case 0:
                    for (int i = 0; i < firstCalls.size(); i++) {
                        if (firstCalls.get(i).getCurrentCall().isActive()) {
                            firstCalls.get(i).getCurrentCall().hangup(prm);
                        }
                    }
                    break;
                case 1:
                    if (secondCall.getCurrentCall().isActive()) {
                        secondCall.getCurrentCall().hangup(prm);
                    }
                    break;
                default:
                    sipManager.getEndpoint().hangupAllCalls();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the second call's audio with each first call in both directions, then moves it into
     * the first calls and resumes them all. For example, A first and B second gives first calls
     * [A, B] and no second call.
     */
    public void mergeCalls() {
        if (secondCall != null) {
            for (int i = 0; i < firstCalls.size(); i++) {

                try {
                    firstCalls.get(i).getCurrentCall().getAudioMedia().startTransmit(secondCall.getCurrentCall().getAudioMedia());
                    secondCall.getCurrentCall().getAudioMedia().startTransmit(firstCalls.get(i).getCurrentCall().getAudioMedia());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            firstCalls.add(secondCall);
            secondCall = null;
            setHold(0, false);
        }
    }

    /**
     * Target 0 is every first call and any other value is the second call. Hold uses setHold and
     * resume sends a reinvite with option flag 1; the first exception stops the loop for the
     * remaining calls.
     */
    public void setHold(int call, boolean isHold) {
        CallOpParam prm = new CallOpParam(true);
        try {
            switch (call) {
                case 0:
                    if (isHold) {
                        for (int i = 0; i < firstCalls.size(); i++) {
                            firstCalls.get(i).getCurrentCall().setHold(prm);
                        }
                    } else {
                        prm.getOpt().setFlag(1);
                        for (int i = 0; i < firstCalls.size(); i++) {
                            firstCalls.get(i).getCurrentCall().reinvite(prm);
                        }
                    }
                    break;
                default:
                    if (isHold) {
                        secondCall.getCurrentCall().setHold(prm);
                    } else {
                        prm.getOpt().setFlag(1);
                        secondCall.getCurrentCall().reinvite(prm);
                    }
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * For first calls the result is true only when every call is held, and it is also true for an
     * empty list; for the second call it is true when there is none.
     */
    public boolean isHold(boolean isFirstCall) {
        if (isFirstCall) {
            for (int i = 0; i < firstCalls.size(); i++) {
                if (firstCalls.get(i).getCurrentCall().isHold() == false) {
                    return false;
                }
            }
            return true;
        } else {
            boolean isHold = true;
            if (secondCall != null)
                isHold = secondCall.getCurrentCall().isHold();
            return isHold;
        }
    }

    /**
     * The same sip:user@server URI serves as both the identity and the registrar; one digest
     * credential with realm * is used and ICE is turned off.
     */
    private AccountConfig createAccountConfig() {
        AccountConfig accCfg = new AccountConfig();
        String userString = "sip:" + Credentials.getInstance().getSipUserName() + "@" + Credentials.getInstance().getServer();
        accCfg.setIdUri(userString);
        accCfg.getRegConfig().setRegistrarUri(userString);

        AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
        creds.clear();

        creds.add(new AuthCredInfo("Digest", "*", Credentials.getInstance().getSipUserName(), 0,
                Credentials.getInstance().getSipPassword()));

        accCfg.getNatConfig().setIceEnabled(false);
        return accCfg;
    }

    /**
     * The stack is initialised on every call, but an account is added only when none exists, so
     * calling again doesn't register twice; the result is false only when adding the account
     * throws.
     */
    public boolean registerSIP() {
        getInstance().getSipManager().init(getInstance());
        if (getInstance().getSipManager().accList.size() == 0) {
            AccountConfig accCfg = createAccountConfig();
            try {
                getInstance().getSipManager().addAcc(accCfg);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the SIP service before tearing down the SIP stack.
     */
    public void deinit() {
        MyApplication.getInstance().stopService(new Intent(MyApplication.getInstance(), SipService.class));
        getInstance().getSipManager().deinit();
        Runtime.getRuntime().gc();
    }

    /**
     * Only the status code goes on to the handler; REG_STATE reads it there.
     */
    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        Message m = Message.obtain(handler, SipManager.MSG_TYPE.REG_STATE, code);
        m.sendToTarget();
    }

    /**
     * A call whose number is already listed is deleted without an answer. One that arrives while a
     * second call exists, or while the first call is still being set up, is rejected with 486. Any
     * other call is listed, answered with 180 and rung, and then the screen for its slot is
     * opened.
     */
    @Override
    public void notifyIncomingCall(SipCall call) {
        RecentCall recentCall = new RecentCall();
        CallInfo callInfo;
        try {
            callInfo = call.getInfo();
            // The number is read between the first character and the character before the first
            // space. For example, "1234" <sip:1234@host> has its space at index 6, giving
            // substring(1, 5) = 1234. A URI with no space throws and the call is dropped below.
            String number = callInfo.getRemoteUri().substring(1, callInfo.getRemoteUri().indexOf(" ") - 1);

            for (int i = 0; i < firstCalls.size(); i++) {
                if (firstCalls.get(i).getNumber().equals(number)) {
                    call.delete();
                    return;
                }
            }
            if (secondCall != null && secondCall.getNumber().equals(number)) {
                call.delete();
                return;
            }

            if ((secondCall != null) || (firstCalls.size() > 0
                    && firstCalls.get(0).getCurrentCall().getInfo().getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {

                CallOpParam prm = new CallOpParam(true);
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                call.hangup(prm);
                return;
            }

            recentCall.setDate(new Date());
            recentCall.setNumber(number);
            recentCall.setCurrentCall(call);
        } catch (Exception e) {
            // A call whose info or number can't be read is dropped, as a duplicate is.
            e.printStackTrace();
            call.delete();
            return;
        }

        Message m;
        // The message is chosen from the slot the call takes: an empty list makes it the first
        // call and opens the call screen, otherwise it becomes the second call.
        if (firstCalls.size() == 0) {
            m = Message.obtain(handler, SipManager.MSG_TYPE.FIRST_INCOMING_CALL, callInfo);
            firstCalls.add(recentCall);
        } else {
            // A second incoming call rings with the audio mode set to in-call; stopRingtone sets it
            // back to normal.
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            secondCall = recentCall;
            m = Message.obtain(handler, SipManager.MSG_TYPE.SECOND_INCOMING_CALL, callInfo);
        }
        // The call is listed before it rings (180), so the ringing state's message finds it.
        try {
            CallOpParam prm = new CallOpParam(true);
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            call.answer(prm);
            recentCall.save(MyApplication.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The ringtone starts before the UI message is sent, for both first and second calls.
        mRingtone.play();
        m.sendToTarget();
    }

    /**
     * Ringback plays only while a call this app dialed is early and its last reason is Ringing;
     * any other state or role stops it. If the call info can't be read, a null CallInfo is still
     * posted.
     */
    @Override
    public void notifyCallState(SipCall call) {
        CallInfo ci;
        try {
            ci = call.getInfo();
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                    if (ci.getLastReason().equals("Ringing")) {
                        toneGenerator.startRingBack();
                    } else {
                        toneGenerator.stopRingBack();
                    }
                } else {
                    toneGenerator.stopRingBack();
                }
            } else {
                toneGenerator.stopRingBack();
            }
        } catch (Exception e) {
            ci = null;
            e.printStackTrace();
        }
        Message m = Message.obtain(handler, SipManager.MSG_TYPE.CALL_STATE, ci);
        m.sendToTarget();
    }

    /**
     * Buddy presence changes are received and ignored.
     */
    @Override
    public void notifyBuddyState(SipBuddy buddy) {
    }

}
