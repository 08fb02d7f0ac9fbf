package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.fragments.RegisterBaseFragment;
import com.evrinix.biz.silkup.ui.listener.OnNextButtonClickListener;

/**
 * Frame of the step screens: a bar with back and next (an arrow or a text) above the shown step
 * in base_fragment_container. Back and next reach the shown RegisterBaseFragment first.
 */
public class BaseActivity extends Activity implements OnNextButtonClickListener {

    RelativeLayout progressLayout;
    ImageButton backImageButton;
    ImageButton nextImageButton;
    private TextView rightText;
    private InputMethodManager inputMethod;

    /**
     * Subclasses call this in onCreate instead of setContentView.
     */
    protected void init() {
        setContentView(R.layout.activity_base);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_bar_layout);
        backImageButton = (ImageButton) findViewById(R.id.back_img_button);
        nextImageButton = (ImageButton) findViewById(R.id.next_img_button);
        rightText = (TextView) findViewById(R.id.right_text);
        inputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterBaseFragment fragment = getShownFragment();
                if (fragment != null) {
                    fragment.OnRightStatusTextClick();
                }
            }
        };
        nextImageButton.setOnClickListener(nextListener);
        rightText.setOnClickListener(nextListener);
    }

    private RegisterBaseFragment getShownFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.base_fragment_container);
        return (fragment instanceof RegisterBaseFragment) ? (RegisterBaseFragment) fragment : null;
    }

    /**
     * null hides the next action, "" shows the next arrow, any other text is shown as the next
     * action instead of the arrow.
     */
    public void setupRightStatusText(String text) {
        nextImageButton.setVisibility(text != null && text.length() == 0 ? View.VISIBLE : View.GONE);
        rightText.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        rightText.setText(text);
    }

    public InputMethodManager getInputMethod() {
        return inputMethod;
    }

    public void setProgress(boolean progress) {
        progressLayout.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNextButtonClick(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.base_fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Goes back one step, or leaves the screen from the first step.
     */
    @Override
    public void onBackPressed() {
        RegisterBaseFragment fragment = getShownFragment();
        if (fragment != null) {
            fragment.OnBackPressed();
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
            overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
        }
    }
}
