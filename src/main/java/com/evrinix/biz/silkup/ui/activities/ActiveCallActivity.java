/*
 * Drives the in-call screen for the calls held by the CallManager singleton: a list of first calls
 * (more than one entry after a merge) plus an optional second call. As an Observer it receives a
 * Bundle with the first call's role and state, and it switches between the incoming, single-call
 * and two-call layouts. Taps arrive in onCallingClick, which dispatches on each view's tag. The
 * tags that setupSingleCall and setupSecondCall put on two shared buttons therefore decide whether
 * those buttons act as add call and hold, or as merge and swap. A Handler-posted Runnable
 * refreshes the elapsed-time labels, the proximity sensor toggles a covering overlay, and the
 * keypad sends DTMF tones.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;

public class ActiveCallActivity extends Activity implements Observer, SensorEventListener {

    private RelativeLayout singleCallLayout;
    private RelativeLayout incomingCallLayout;
    private RelativeLayout activeCallLayout;
    private LinearLayout twoCallLayout;
    private ImageView userPhoto;
    private ImageView imageView1;
    private ImageView imageView3;
    private ImageView imageView4;
    private ImageView imageView5;
    private TextView textView1;
    private TextView textView3;
    private TextView textView4;
    private TextView textView5;
    private RelativeLayout rLayout1;
    private RelativeLayout rLayout3;
    private RelativeLayout rLayout4;
    private RelativeLayout rLayout5;
    LinearLayout inCallKeyPadLayout;
    EditText numberTextView;
    /**
     * Set up in onCreate with an "mm:ss" pattern in UTC, so a Date built from a duration in
     * milliseconds prints as minutes and seconds since zero.
     */
    SimpleDateFormat formatter;

    Animation slideDownAnimation, slideUpAnimation;
    private TextView firstCallTimer, secondCallTimer;
    private TextView singleCallTimerTextView;
    /**
     * Created with the activity on the main thread, so timerRunnable and every delayed repost run
     * on the UI thread and may touch views directly.
     */
    Handler timerHandler = new Handler();

    private SensorManager mSensorManager;
    private Sensor mSensor;

    /**
     * Full-screen overlay that onSensorChanged shows while the proximity reading is zero and hides
     * otherwise; onPause also hides it.
     */
    LinearLayout proximityLayout;

    /**
     * Runs every 500 ms only while at least one first call exists. When the call list empties,
     * neither branch reposts, so the chain stops by itself.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Single-call mode shows one timer. The first call's stored start timestamp is
            // subtracted from System.nanoTime and divided by 1,000,000 to get milliseconds. For
            // example, 65,000,000,000 ns elapsed becomes 65,000 ms, which formats as "01:05".
            if (CallManager.getInstance().getFirstCalls().size() > 0 && CallManager.getInstance().getSecondCall() == null) {
                Date resultdate = new Date((System.nanoTime() - CallManager.getInstance().getFirstCalls().get(0).getStartCallingTimestamp()) / 1000000);
                singleCallTimerTextView.setText(formatter.format(resultdate));
                timerHandler.postDelayed(timerRunnable, 500);
            }

            // Two-call mode updates both timers. A held call shows the hold label instead of its
            // time.
            if (CallManager.getInstance().getFirstCalls().size() > 0 &&CallManager.getInstance().getSecondCall() != null) {
                if (CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().isHold()) {
                    firstCallTimer.setText(R.string.hold);
                } else {
                    Date resultdate = new Date((System.nanoTime() - CallManager.getInstance().getFirstCalls().get(0).getStartCallingTimestamp()) / 1000000);
                    firstCallTimer.setText(formatter.format(resultdate));
                }
                if (CallManager.getInstance().getSecondCall().getCurrentCall().isHold()) {
                    secondCallTimer.setText(R.string.hold);
                } else {
                    // A start timestamp of zero or less means the second call has no start time
                    // yet, so it shows the outgoing-call label instead of a time.
                    if (CallManager.getInstance().getSecondCall().getStartCallingTimestamp() > 0) {
                        Date resultdate = new Date((System.nanoTime() - CallManager.getInstance().getSecondCall().getStartCallingTimestamp()) / 1000000);
                        secondCallTimer.setText(formatter.format(resultdate));
                    } else {
                        secondCallTimer.setText(R.string.outgoing_call);
                    }
                }
                timerHandler.postDelayed(timerRunnable, 500);
            }
        }
    };

    /**
     * Each tag is compared with a string resource. rLayout4 and rLayout5 change their tags between
     * modes, so one physical button reaches different branches: add call or merge, and hold or
     * swap.
     */
    public void onCallingClick(View view) {
        String tag = (String) view.getTag();
        // Speaker and mute flip the shared AudioManager state and repaint the icon and label to
        // match. setupCallActions later reads the same AudioManager flags, so both places stay in
        // agreement.
        if (tag.equals(getString(R.string.speaker))) {
            if (MyApplication.getInstance().getAudiomanager().isSpeakerphoneOn()) {
                MyApplication.getInstance().getAudiomanager().setSpeakerphoneOn(false);
                imageView3.setImageResource(R.drawable.icon_in_call_speaker);
                textView3.setTextColor(getResources().getColor(R.drawable.blue_3));
            } else {
                MyApplication.getInstance().getAudiomanager().setSpeakerphoneOn(true);
                imageView3.setImageResource(R.drawable.icon_in_call_speaker_pushed);
                textView3.setTextColor(getResources().getColor(R.drawable.white));
            }
        } else if (tag.equals(getString(R.string.mute))) {
            if (MyApplication.getInstance().getAudiomanager().isMicrophoneMute()) {
                MyApplication.getInstance().getAudiomanager().setMicrophoneMute(false);
                textView1.setTextColor(getResources().getColor(R.drawable.blue_3));
                imageView1.setImageResource(R.drawable.icon_in_call_mute);
            } else {
                MyApplication.getInstance().getAudiomanager().setMicrophoneMute(true);
                textView1.setTextColor(getResources().getColor(R.drawable.white));
                imageView1.setImageResource(R.drawable.icon_in_call_mute_pushed);
            }
        } else if (tag.equals(getString(R.string.hold))) {
            // Hold is allowed only on a first call in the CONFIRMED state. Any exception while
            // reading the call info, for example an empty call list, silently ignores the tap.
            try {
                CallInfo callInfo = CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().getInfo();
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Hold toggles on the first call's current state, using index 0 in CallManager, and
            // sets the button to the pushed look while held.
            if (CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().isHold()) {
                CallManager.getInstance().setHold(0, false);
                textView5.setTextColor(getResources().getColor(R.drawable.blue_3));
                imageView5.setImageResource(R.drawable.icon_in_call_hold);
            } else {
                CallManager.getInstance().setHold(0, true);
                textView5.setTextColor(getResources().getColor(R.drawable.white));
                imageView5.setImageResource(R.drawable.icon_in_call_hold_pushed);
            }
        } else if (tag.equals(getString(R.string.add_call))) {
            // Adding a call needs a confirmed first call and the conference option in Credentials.
            // If conference is off, a toast explains this and nothing opens.
            try {
                CallInfo callInfo = CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().getInfo();
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    return;
                }
                if (!Credentials.getInstance().isConferenceCall()) {
                    Toast.makeText(ActiveCallActivity.this, R.string.conference_call_is_not_enable, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Opens MainActivity with a "position" extra of 2 and request code 5. The contacts
            // branch below uses the same request code for its own screen.
            Intent intent = new Intent(ActiveCallActivity.this, MainActivity.class);
            intent.putExtra("position", 2);
            startActivityForResult(intent, 5);
        } else if (tag.equals(getString(R.string.contacts))) {
            try {
                CallInfo callInfo = CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().getInfo();
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    return;
                }
                if (!Credentials.getInstance().isConferenceCall()) {
                    Toast.makeText(ActiveCallActivity.this, R.string.conference_call_is_not_enable, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Intent intent = new Intent(ActiveCallActivity.this, AddContactToConferenceActivity.class);
            startActivityForResult(intent, 5);
        } else if (tag.equals(getString(R.string.swap))) {
            // Swap checks the second call, not the first, for the CONFIRMED state. It then flips
            // the hold state of index 0 and index 1 independently, so one held and one active call
            // trade places.
            try {
                CallInfo callInfo = CallManager.getInstance().getSecondCall().getCurrentCall().getInfo();
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().isHold()) {
                CallManager.getInstance().setHold(0, false);
            } else {
                CallManager.getInstance().setHold(0, true);
            }

            if (CallManager.getInstance().getSecondCall().getCurrentCall().isHold()) {
                CallManager.getInstance().setHold(1, false);
            } else {
                CallManager.getInstance().setHold(1, true);
            }
        } else if (tag.equals(getString(R.string.merge))) {
            try {
                CallInfo callInfo = CallManager.getInstance().getSecondCall().getCurrentCall().getInfo();
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // After merging, the screen falls back to the single-call layout. Passing -1 skips the
            // outgoing-call label, so the running timer text is kept.
            CallManager.getInstance().mergeCalls();
            setupSingleCall(-1);

        } else if (tag.equals(getString(R.string.keypad))) {
            // The keypad becomes visible only when the slide-up animation ends. The number field
            // is cleared each time it opens.
            inCallKeyPadLayout.startAnimation(slideUpAnimation);
            numberTextView.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_call);

        // The call screen keeps the display on, turns it on, and shows over or dismisses the lock
        // screen, so an incoming call can be answered without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The "mm:ss" pattern is used only to format elapsed call durations, never dates, so it
        // reads them in UTC.
        formatter = new SimpleDateFormat("mm:ss", getResources().getConfiguration().locale);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        userPhoto = (ImageView) findViewById(R.id.active_call_image);
        imageView1 = (ImageView) findViewById(R.id.active_call_image_1);
        imageView3 = (ImageView) findViewById(R.id.active_call_image_3);
        imageView4 = (ImageView) findViewById(R.id.active_call_image_4);
        imageView5 = (ImageView) findViewById(R.id.active_call_image_5);

        textView1 = (TextView) findViewById(R.id.active_call_text_1);
        textView3 = (TextView) findViewById(R.id.active_call_text_3);
        textView4 = (TextView) findViewById(R.id.active_call_text_4);
        textView5 = (TextView) findViewById(R.id.active_call_text_5);

        rLayout1 = (RelativeLayout) findViewById(R.id.active_call_lyout_1);
        rLayout3 = (RelativeLayout) findViewById(R.id.active_call_lyout_3);
        rLayout4 = (RelativeLayout) findViewById(R.id.active_call_lyout_4);
        rLayout5 = (RelativeLayout) findViewById(R.id.active_call_lyout_5);

        inCallKeyPadLayout = (LinearLayout) findViewById(R.id.active_call_in_in_call_keypad);
        numberTextView = (EditText) findViewById(R.id.active_call_number_text_view);
        // The keypad is hidden only at the end of the slide-down animation, so the slide plays
        // before the view disappears.
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                inCallKeyPadLayout.setVisibility(View.GONE);
            }
        });

        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                inCallKeyPadLayout.setVisibility(View.VISIBLE);
            }
        });

        // Asks for a 12-key numeric input type and makes the text selectable. clickedCharacter
        // relies on the selection to know where to insert digits.
        numberTextView.setRawInputType(Configuration.KEYBOARD_12KEY);
        numberTextView.setTextIsSelectable(true);

        singleCallLayout = (RelativeLayout) findViewById(R.id.active_call_single_call_layout);
        incomingCallLayout = (RelativeLayout) findViewById(R.id.active_call_incoming_layout);
        activeCallLayout = (RelativeLayout) findViewById(R.id.active_call_active_layout);
        twoCallLayout = (LinearLayout) findViewById(R.id.active_call_two_call_layout);
        singleCallTimerTextView = (TextView) findViewById(R.id.active_call_single_timer);
        firstCallTimer = (TextView) findViewById(R.id.active_call_two_call_first_timer);
        secondCallTimer = (TextView) findViewById(R.id.active_call_two_call_second_timer);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor is looked up once here. onResume registers this activity for its
        // events and onPause unregisters it.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        proximityLayout = (LinearLayout) findViewById(R.id.active_call_proximity_near);

        // The observer is registered once here and removed in onPause only when the activity is
        // finishing or recreated.
        CallManager.getInstance().addObserver(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            MyApplication.getInstance().getAudiomanager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    AudioManager.ADJUST_RAISE, 0);
            MyApplication.getInstance().getAudiomanager().adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_RAISE, 0);
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            MyApplication.getInstance().getAudiomanager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    AudioManager.ADJUST_LOWER, 0);
            MyApplication.getInstance().getAudiomanager().adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_LOWER, 0);
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back only closes an open keypad and never calls the default handling. While a call is
        // shown, the back key does not leave this screen.
        if (inCallKeyPadLayout.getVisibility() == View.VISIBLE) {
            inCallKeyPadLayout.startAnimation(slideDownAnimation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing() || isChangingConfigurations()) {
            // The timer and observer are kept across a plain pause so call updates keep arriving.
            // They are dropped only when the activity is finishing or recreated.
            timerHandler.removeCallbacks(timerRunnable);
            CallManager.getInstance().deleteObserver(this);
        }
        // The sensor listener is released on every pause, unlike the observer and timer. Clearing
        // the overlay ensures the screen is not left covered when the activity comes back.
        mSensorManager.unregisterListener(this);
        proximityLayout.setVisibility(LinearLayout.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setCurrentActivity(this);

        try {
            // With no calls left the screen leaves at once. Otherwise the first call's role and
            // state are packed in the same Bundle keys CallManager notifications use, and update
            // is run to rebuild the layout.
            if (CallManager.getInstance().getFirstCalls().size() == 0) {
                NavUtils.navigateUpFromSameTask(this);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("role", CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().getInfo().getRole().swigValue());
                bundle.putInt("state", CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().getInfo().getState().swigValue());
                update(null, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Answers the first call by its id. Any failure propagates to the caller, as the method
     * declares throws Exception.
     */
    public void acceptCall(View view) throws Exception {
        CallManager.getInstance().acceptCall(CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().getId());
    }

    /**
     * With a single call, the screen is left before the call is hung up. With two calls, the call
     * that is not on hold is ended after the other one is taken off hold.
     */
    public void rejectCall(View view) throws Exception {

        //for single call
        if (CallManager.getInstance().getFirstCalls().size() > 0 && CallManager.getInstance().getSecondCall() == null) {
            NavUtils.navigateUpFromSameTask(this);
            CallManager.getInstance().hangupCall(0);
        } else if (CallManager.getInstance().getFirstCalls().size() > 0 && CallManager.getInstance().getSecondCall() != null) {
            // In two-call mode the active call is ended. If the first call is active, the second
            // is taken off hold and the first hung up; if only the second is active, the roles
            // reverse. When both are held, nothing happens.
            if (!CallManager.getInstance().getFirstCalls().get(0).getCurrentCall().isHold()) {
                CallManager.getInstance().setHold(1, false);
                CallManager.getInstance().hangupCall(0);
            } else if (!CallManager.getInstance().getSecondCall().getCurrentCall().isHold()) {
                CallManager.getInstance().setHold(0, false);
                CallManager.getInstance().hangupCall(1);
            }
        }
    }

    private void setupIncomingCall() {
        incomingCallLayout.setVisibility(View.VISIBLE);
        singleCallLayout.setVisibility(View.GONE);
        activeCallLayout.setVisibility(View.GONE);
        twoCallLayout.setVisibility(View.GONE);

        // Without a photo URI, or if opening it fails with an IOException, the photo view is
        // hidden and the bottom area gets the plain in-call background.
        if (!TextUtils.isEmpty(CallManager.getInstance().getFirstCalls().get(0).getPhotoUri())) {
            try {
                InputStream inputStream = getContentResolver()
                        .openInputStream(Uri.parse(CallManager.getInstance().getFirstCalls().get(0).getPhotoUri()));
                Bitmap photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                // The bottom area takes two thirds of the display height, and the photo is scaled
                // to display width by one third of the height plus 400 px. On a 1920 px tall
                // display this gives a 1280 px bottom area and a 1040 px tall photo, so the two
                // overlap.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MyApplication.getInstance()
                        .getDisplayHeight() * 2 / 3);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.activite_call_incoming_bottom_layout);
                rl.setLayoutParams(lp);

                Bitmap scaledPhoto = Bitmap.createScaledBitmap(photo, MyApplication.getInstance().getDisplayWidth(), MyApplication
                        .getInstance().getDisplayHeight() / 3 + 400, false);
                userPhoto.setImageBitmap(scaledPhoto);
            } catch (IOException e) {
                userPhoto.setVisibility(View.GONE);
                findViewById(R.id.activite_call_incoming_bottom_layout)
                        .setBackgroundResource(R.drawable.in_call_background);
            }
        } else {
            userPhoto.setVisibility(View.GONE);
            findViewById(R.id.activite_call_incoming_bottom_layout)
                    .setBackgroundResource(R.drawable.in_call_background);
        }
        ((TextView) findViewById(R.id.active_call_display_name)).setText(CallManager.getInstance().getFirstCalls()
                .get(0).getDisplayName());
        // The label is only made visible here, never hidden again in this method.
        if (CallManager.getInstance().getFirstCalls().get(0).isSilkup()) {
            findViewById(R.id.active_call_display_silk_up_label).setVisibility(View.VISIBLE);
        }
    }

    private void setupSingleCall(int roleSwigvalue) {
        activeCallLayout.setVisibility(View.VISIBLE);
        incomingCallLayout.setVisibility(View.GONE);
        singleCallLayout.setVisibility(View.VISIBLE);
        twoCallLayout.setVisibility(View.GONE);
        ImageView ivThumbnailPhoto = (ImageView) singleCallLayout.findViewById(R.id.active_call_single_thumbnail_photo);
        // A thumbnail is shown only for exactly one first call with a thumbnail URI. After a
        // merge, with several first calls, it is hidden.
        if(CallManager.getInstance().getFirstCalls().size() == 1 &&
                !TextUtils.isEmpty(CallManager.getInstance().getFirstCalls().get(0).getThumbnailPhotoUri())){
            ivThumbnailPhoto.setImageURI(Uri.parse(CallManager.getInstance().getFirstCalls().get(0).getThumbnailPhotoUri()));
            ivThumbnailPhoto.setVisibility(View.VISIBLE);
        } else {
            ivThumbnailPhoto.setVisibility(View.GONE);
        }

        // Joins every first call's display name with " & " and cuts the trailing three characters.
        // Names A and B give "A & B & ", then "A & B". An empty list leaves the previous text
        // untouched.
        String name = "";
        for (int i = 0; i < CallManager.getInstance().getFirstCalls().size(); i++) {
            name = name + CallManager.getInstance().getFirstCalls().get(i).getDisplayName() + " & ";
        }
        if (!TextUtils.isEmpty(name)) {
            ((TextView) singleCallLayout.findViewById(R.id.active_call_single_display_name)).setText(name.substring(0,
                    name.length() - 3));
        }

        // Only the caller side (UAC) gets the outgoing-call label here. The timer later overwrites
        // it once the call is confirmed and timerRunnable runs.
        if (roleSwigvalue != -1) {
            if (roleSwigvalue == pjsip_role_e.PJSIP_ROLE_UAC.swigValue()) {
                singleCallTimerTextView.setText(R.string.outgoing_call);
            }
        }

        // These tags route the shared buttons to add call and hold in onCallingClick and in
        // setupCallActions.
        rLayout4.setTag(getString(R.string.add_call));
        rLayout5.setTag(getString(R.string.hold));

        // Preset so that the second timer reads "outgoing" when the two-call layout next appears,
        // until a start time exists.
        secondCallTimer.setText(R.string.outgoing_call);

        setupCallActions();
    }

    public void setupSecondCall() {
        activeCallLayout.setVisibility(View.VISIBLE);
        incomingCallLayout.setVisibility(View.GONE);
        singleCallLayout.setVisibility(View.GONE);
        twoCallLayout.setVisibility(View.VISIBLE);

        String name = "";
        for (int i = 0; i < CallManager.getInstance().getFirstCalls().size(); i++) {
            name = name + CallManager.getInstance().getFirstCalls().get(i).getDisplayName() + " & ";
        }
        if (!TextUtils.isEmpty(name)) {
            ((TextView) twoCallLayout.findViewById(R.id.active_call_two_call_first_display_name)).setText(
                    name.substring(0, name.length() - 3));
        }

        ((TextView) twoCallLayout.findViewById(R.id.active_call_two_call_second_display_name)).setText(CallManager
                .getInstance().getSecondCall().getDisplayName());

        // In two-call mode the same buttons are retagged to merge and swap.
        rLayout4.setTag(getString(R.string.merge));
        rLayout5.setTag(getString(R.string.swap));

        setupCallActions();
    }

    private void setupCallActions() {


        // Each block below repaints a button only when its current tag matches. Because of this,
        // setupCallActions can run after either setup method and after every update.
        if (getString(R.string.speaker).equals(rLayout3.getTag())) {
            if (MyApplication.getInstance().getAudiomanager().isSpeakerphoneOn()) {
                imageView3.setImageResource(R.drawable.icon_in_call_speaker_pushed);
            } else {
                imageView3.setImageResource(R.drawable.icon_in_call_speaker);
            }
        }

        if (getString(R.string.mute).equals(rLayout1.getTag())) {
            if (MyApplication.getInstance().getAudiomanager().isMicrophoneMute()) {
                imageView1.setImageResource(R.drawable.icon_in_call_mute_pushed);
            } else {
                imageView1.setImageResource(R.drawable.icon_in_call_mute);
            }
        }

        //set up hold state
        if (getString(R.string.hold).equals(rLayout5.getTag())) {
            textView5.setText(R.string.hold);
            // The hold button's look follows CallManager's hold state rather than the last tap, so
            // external hold changes also show up.
            if (CallManager.getInstance().isHold(true)) {
                imageView5.setImageResource(R.drawable.icon_in_call_hold_pushed);
                textView5.setTextColor(getResources().getColor(R.drawable.white));
            } else {
                imageView5.setImageResource(R.drawable.icon_in_call_hold);
                textView5.setTextColor(getResources().getColor(R.drawable.blue_3));
            }
        }

        // Swap and merge use selector drawables and a color selector, so their pressed look comes
        // from resources rather than from code.
        if (getString(R.string.swap).equals(rLayout5.getTag())) {
            imageView5.setImageResource(R.drawable.swap_selector);
            textView5.setText(R.string.swap);
            textView5.setTextColor(getResources().getColor(R.color.active_call_text_selector));
        }

        if (getString(R.string.merge).equals(rLayout4.getTag())) {
            textView4.setText(R.string.merge);
            imageView4.setImageResource(R.drawable.merge_selector);
        }

        //add call
        if (getString(R.string.add_call).equals(rLayout4.getTag())) {
            textView4.setText(R.string.add_call);
            imageView4.setImageResource(R.drawable.add_call_selector);
        }
    }

    private void clickedCharacter(String character) {
        // A missing selection reports -1, which is clamped to 0. Min and max order a backwards
        // selection. With "1234" selected from 2 to 4, typing "5" gives "125".
        int start = Math.max(numberTextView.getSelectionStart(), 0);
        int end = Math.max(numberTextView.getSelectionEnd(), 0);
        numberTextView.getText().replace(Math.min(start, end), Math.max(start, end),
                character, 0, character.length());
        // Each digit is also sent to the call as a DTMF tone, right after the field is updated.
        CallManager.getInstance().dialDtmf(character);
    }

    public void inCallKeypadPush(View view) {
        String character = (String) view.getTag();
        clickedCharacter(character);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications that arrive while finishing are ignored. An empty call list always leaves
        // the screen.
        if (!isFinishing()) {
            if (CallManager.getInstance().getFirstCalls().size() == 0) {
                NavUtils.navigateUpFromSameTask(this);
            } else {
                // A null payload defaults to role 0 and state DISCONNECTED, so a bare notification
                // still takes the disconnected path below.
                int role = 0;
                int state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue();
                Bundle bundle = (Bundle) data;
                if (bundle != null) {
                    role = bundle.getInt("role", 0);
                    state = bundle.getInt("state",
                            pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue());
                }

                // A disconnect means one call ended. If calls remain, the layout is rebuilt as a
                // single call from the first remaining call's own role, and any error is only
                // logged.
                if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
                    if (CallManager.getInstance().getFirstCalls().size() == 0) {
                        NavUtils.navigateUpFromSameTask(this);
                        return;
                    }
                    try {
                        setupSingleCall(CallManager.getInstance().getFirstCalls().get(0).getCurrentCall()
                                .getInfo().getRole().swigValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //in case first call
                if (CallManager.getInstance().getFirstCalls().size() > 0 && CallManager.getInstance().getSecondCall() == null) {
                    // States below CONFIRMED mean not yet answered. The callee role (UAS) shows
                    // the incoming screen with accept and reject, and the caller role (UAC) shows
                    // the single-call layout.
                    if (state < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                        //in case incoming call
                        if (role == pjsip_role_e.PJSIP_ROLE_UAS.swigValue()) {
                            setupIncomingCall();
                        } else if ((role == pjsip_role_e.PJSIP_ROLE_UAC.swigValue()) && CallManager.getInstance().getSecondCall() == null) {
                            setupSingleCall(role);
                        }
                    } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                        if (CallManager.getInstance().getSecondCall() == null) {
                            setupSingleCall(role);
                        }
                        // Starts the timer on each confirmed update. From then on the Runnable
                        // keeps rescheduling itself.
                        timerHandler.post(timerRunnable);
                    }
                } else if (CallManager.getInstance().getFirstCalls().size() > 0 && CallManager.getInstance().getSecondCall() != null) {
                    // With a second call present, the two-call layout is shown whatever role and
                    // state arrived.
                    setupSecondCall();
                }
                // Runs after every branch so the button icons match the tags and the audio and
                // hold states just set.
                setupCallActions();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading of zero is treated as near, which covers the screen with the overlay. Any
            // other value hides it.
            if (event.values[0] == 0) {
                proximityLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                proximityLayout.setVisibility(LinearLayout.GONE);
            }
        }
    }
}
