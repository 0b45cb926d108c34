package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that remembers a back press made while the soft keyboard is up. The keyboard has
 * then already closed itself, so GraphTableController.commitCellEdit does not toggle it again.
 * The flag is cleared when the editor gains focus (EditTextFocusListener).
 */
public class SmartEditText extends EditText {
    public boolean backPressed;

    public SmartEditText(Context context) {
        super(context);
    }

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPressed = true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
