package com.evrinix.biz.silkup.ui.listener;

import android.app.Fragment;

/**
 * Interface used for handling onClick(Next) events from different fragments
 */

public interface OnNextButtonClickListener {
    /**
     * The fragment whose Next button was pressed, so one listener can serve several.
     */
    void onNextButtonClick(Fragment fragmentFrom);
}
