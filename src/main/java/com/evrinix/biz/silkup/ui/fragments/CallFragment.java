/*
 * Runs a phone keypad screen that builds a dial string in a text field and hands it to CallManager
 * to place a call. Keypad buttons are found by tag, and that tag text is what gets written at the
 * cursor. A long press on 0, * or # enters +, comma or semicolon instead. The delete icon works as
 * backspace and, on long press, clears everything; it is hidden whenever the field is empty. On
 * resume the field can be prefilled from a tel: URI on the launching intent.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.activities.MainActivity;

public class CallFragment extends Fragment {

    EditText numberEditText;
    ImageView deleteImageView;
    MainActivity mActivity;
    AudioManager audio;
    LinearLayout rootView;

    /**
     * Each keypad button's tag holds the exact text to insert, so the tags in the layout decide
     * what each key types.
     */
    View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String character = (String) view.getTag();
            clickedCharacter(character);
        }
    };

    /**
     * Returning true keeps the normal click from also inserting the digit after the alternate
     * character. Only 0, * and # have this listener, so the false branch matters only if it is
     * attached to another key.
     */
    View.OnLongClickListener keypadLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            boolean consumed = true;
            String character = (String) view.getTag();
            if (character.equals("0")) {
                clickedCharacter("+");
            } else if (character.equals("*")) {
                clickedCharacter(",");
            } else if (character.equals("#")) {
                clickedCharacter(";");
            } else {
                consumed = false;
            }
            return consumed;
        }
    };

    /**
     * Inserts at the cursor or replaces the current selection. Selection offsets can be -1 when
     * there is no cursor, so they are clamped to 0. They can also be reversed when a selection is
     * dragged backwards, hence min/max. Example: "123" with 1..3 selected and "9" pressed gives
     * "19".
     */
    private void clickedCharacter(String character) {

        int start = Math.max(numberEditText.getSelectionStart(), 0);
        int end = Math.max(numberEditText.getSelectionEnd(), 0);
        numberEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                character, 0, character.length());
        // The field now has text, so the delete icon is shown again.
        deleteImageView.setVisibility(View.VISIBLE);
        audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 10);
    }

    public static CallFragment newInstance() {
        return new CallFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept as a field because onActivityCreated looks up the call button through it.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_call_tab, container, false);

        numberEditText = (EditText) rootView.findViewById(R.id.call_tab_number_text_view);
        // Returning false leaves the field's own long-press selection handling running after the
        // cursor is made visible.
        numberEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberEditText.setCursorVisible(true);
                return false;
            }
        });

        // Sets the phone input class, and makes the text selectable so the user can place the
        // cursor and select digits.
        numberEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        numberEditText.setTextIsSelectable(true);

        deleteImageView = (ImageView) rootView.findViewById(R.id.call_tab_delete_img);
        deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Works as backspace. With a collapsed cursor it removes the character before it:
                // "123" with the cursor at 3 sets start to 2 and removes "3". With a range
                // selected it removes the range. With the cursor at 0 nothing is removed.
                String numberText = numberEditText.getText().toString().trim();
                audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 10);
                if (!TextUtils.isEmpty(numberText)) {
                    int start = Math.max(numberEditText.getSelectionStart(), 0);
                    int end = Math.max(numberEditText.getSelectionEnd(), 0);
                    if (start == end && start > 0) {
                        start = start - 1;
                    }

                    numberEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                            "", 0, 0);
                }
                // Checked after the edit so that removing the last character also hides the cursor
                // and the icon.
                if (TextUtils.isEmpty(numberEditText.getText().toString().trim())) {
                    numberEditText.setCursorVisible(false);
                    deleteImageView.setVisibility(View.GONE);
                }
            }
        });

        // A long press clears the whole field and resets it to its empty look.
        deleteImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                numberEditText.setText("");
                deleteImageView.setVisibility(View.GONE);
                audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 10);
                numberEditText.setCursorVisible(false);
                return true;
            }
        });

        // Every tag must exist in fragment_call_tab; a missing one makes findViewWithTag return
        // null and this call throws.
        rootView.findViewWithTag("1").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("2").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("3").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("4").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("5").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("6").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("7").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("8").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("9").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("0").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("*").setOnClickListener(keypadClickListener);
        rootView.findViewWithTag("#").setOnClickListener(keypadClickListener);

        rootView.findViewWithTag("0").setOnLongClickListener(keypadLongClickListener);
        rootView.findViewWithTag("*").setOnLongClickListener(keypadLongClickListener);
        rootView.findViewWithTag("#").setOnLongClickListener(keypadLongClickListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prefills the number from a launching tel: URI, but only when something follows the
        // scheme, e.g. "tel:123" becomes "123". Read on resume, as the keypad is made after
        // MainActivity's first onResume and is kept for later intents; removed once used.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            intent.setData(null);
            if (data != null && data.toString().length() > "tel:".length()) {
                if (data.toString().startsWith("tel:")) {
                    numberEditText.setText(data.toString().substring("tel:".length()));
                }
            }
        }
        // Runs even without a tel: URI, so an empty field never shows the delete icon.
        if (TextUtils.isEmpty(numberEditText.getText().toString().trim())) {
            deleteImageView.setVisibility(View.GONE);
        }
    }

    public void setNumber(String number) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        mActivity = (MainActivity) getActivity();

        // The click sounds in the listeners above use this field, so it has to be set before any
        // key can be pressed.
        audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        // Sends the trimmed text to CallManager; surrounding spaces are dropped and a blank field
        // only shows a toast.
        rootView.findViewById(R.id.call_tab_call_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(numberEditText.getText().toString().trim())) {
                    Toast.makeText(mActivity, "Enter number", Toast.LENGTH_SHORT).show();
                } else {
                    CallManager.getInstance().makeCall(numberEditText.getText().toString().trim());
                }
            }
        });
    }
}
