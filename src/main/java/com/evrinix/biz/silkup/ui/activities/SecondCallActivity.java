/*
 * Shows an incoming second call while another call is in progress, and lets the user hold or end
 * the first call to answer it. The second call's data comes from the CallManager singleton. Its
 * remote URI is stored at creation so later disconnect notifications can be matched against it.
 * The activity observes CallManager from onCreate until it finishes or is recreated. It closes
 * itself on a null bundle, or on a disconnected state for its own URI or an empty URI. Each button
 * accepts the second call, changes call 0, opens the active call screen and finishes.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.sip.CallManager;

import java.util.Observable;
import java.util.Observer;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;

public class SecondCallActivity extends Activity implements Observer {

    TextView displayNameTextView;

    TextView silkUpLabel;

    ImageView thumbnailPhoto;

    String secondCallUri = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_call);
        displayNameTextView = (TextView) findViewById(R.id.second_call_display_name);
        silkUpLabel = (TextView) findViewById(R.id.second_call_silkup_label);
        thumbnailPhoto = (ImageView) findViewById(R.id.second_call_thumbnail_photo);
        if(CallManager.getInstance().getSecondCall() != null) {
            displayNameTextView.setText(CallManager.getInstance().getSecondCall().getDisplayName());
        }
        // Any failure reading the call info ends the screen before the observer is added, so no
        // half-filled screen waits for updates. A missing second call also throws here and is
        // caught.
        try {
            CallInfo callInfo = CallManager.getInstance().getSecondCall().getCurrentCall().getInfo();
            secondCallUri = callInfo.getRemoteUri();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        if(CallManager.getInstance().getSecondCall().isSilkup()) {
            silkUpLabel.setVisibility(View.VISIBLE);
        } else {
            silkUpLabel.setVisibility(View.GONE);
        }
        // TextUtils.isEmpty covers both null and empty, and either case hides the photo view.
        if (!TextUtils.isEmpty(CallManager.getInstance().getSecondCall().getThumbnailPhotoUri()))
            thumbnailPhoto.setImageURI(Uri.parse(CallManager.getInstance().getSecondCall().getThumbnailPhotoUri()));
        else
            thumbnailPhoto.setVisibility(View.GONE);
        CallManager.getInstance().addObserver(this);
    }

    @Override
    public void onBackPressed() {
        CallManager.getInstance().hangupCall(1);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is removed only when leaving for good or being recreated. A plain pause
        // keeps it, so a disconnect while the screen is covered still finishes it. A recreated
        // instance adds itself again in onCreate.
        if (isFinishing() || isChangingConfigurations()) {
            CallManager.getInstance().deleteObserver(this);
        }
    }

    /**
     * Call 0 is put on hold before the second call is accepted by its id, so call 0 stays
     * connected but held.
     */
    public void holdAndAccept(View view) {
        CallManager.getInstance().setHold(0, true);
        CallManager.getInstance().acceptCall(CallManager.getInstance().getSecondCall().getCurrentCall().getId());
        Intent intent = new Intent(SecondCallActivity.this, ActiveCallActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Answers the second call and then hangs up call 0, leaving one call for the active call
     * screen.
     */
    public void endAndAccept(View view) {
        CallManager.getInstance().acceptCall(CallManager.getInstance().getSecondCall().getCurrentCall().getId());
        CallManager.getInstance().hangupCall(0);
        Intent intent = new Intent(SecondCallActivity.this, ActiveCallActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications that arrive once finishing has started are ignored.
        if (!isFinishing()) {
            Bundle bundle = (Bundle) data;
            if(bundle == null) {
                finish();
            } else {
                // A bundle without "state" counts as disconnected. For example, a bundle holding
                // only a sip_uri equal to secondCallUri closes the screen, while a disconnected
                // state for a different URI leaves it open.
                int stateSwigvalue = bundle.getInt("state", pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue());
                String uri = bundle.getString("sip_uri", "");
                if (stateSwigvalue == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
                    // second call ended
                    if (uri.equals(secondCallUri) || uri.equals("")) {
                        // closing second call activity
                        finish();
                    }
                }
            }
        }
    }
}
