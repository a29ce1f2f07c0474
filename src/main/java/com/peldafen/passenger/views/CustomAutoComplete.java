/*
 * Extends AutoCompleteTextView in two ways. A back key press drops focus before the input method
 * handles it. Filtering is also debounced: each text change cancels the pending filter run and
 * schedules a new one on the main thread, so only the last change within the delay reaches the
 * base class's filtering.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.peldafen.passenger.base.BackgroundExecutor;

public class CustomAutoComplete extends AutoCompleteTextView {

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && hasFocus()) {
            clearFocus();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    private Runnable mRunnable;
    @Override
    protected void performFiltering(final CharSequence text, final int keyCode) {
        // Cancelling the previously scheduled runnable is what turns the delay into a debounce;
        // without it, every keystroke would filter after its own delay.
        if (mRunnable != null) {
            BackgroundExecutor.cancel(mRunnable);
        }

        // The lambda captures this call's text and keyCode, so the run that survives filters with
        // the latest input.
        mRunnable = () -> realPerformFiltering(text, keyCode);
        BackgroundExecutor.executeOnMainThread(mRunnable, 1000);
    }

    public void realPerformFiltering(final CharSequence text, final int keyCode) {
        super.performFiltering(text, keyCode);
    }

    public CustomAutoComplete(Context context) {
        super(context);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
