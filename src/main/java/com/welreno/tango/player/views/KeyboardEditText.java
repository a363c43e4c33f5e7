package com.welreno.tango.player.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * EditText that tells its listener when its soft keyboard opens (requestFocusAndKeyboard) and
 * closes (back key, the keyboard's done action, or loss of focus). With a listener set, the
 * listener shows and hides the keyboard itself (the hologram text field resizes before it does);
 * without one, this view does it.
 */
public class KeyboardEditText extends AppCompatEditText {

    public interface KeyboardListener {
        void onStateChanged(KeyboardEditText keyboardEditText, boolean isOpen);
    }

    private KeyboardListener mKeyboardListener;
    private boolean mKeyboardOpen;

    public KeyboardEditText(Context context) {
        super(context);
    }

    public KeyboardEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardListener(KeyboardListener keyboardListener) {
        mKeyboardListener = keyboardListener;
    }

    /**
     * Puts the focus on this field and opens the keyboard for it.
     */
    public void requestFocusAndKeyboard() {
        requestFocus();
        setKeyboardOpen(true);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mKeyboardOpen) {
            // Both the down and the up are kept from the activity, so back closes only the
            // keyboard.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setKeyboardOpen(false);
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            setKeyboardOpen(false);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            setKeyboardOpen(false);
        }
    }

    private void setKeyboardOpen(boolean open) {
        if (mKeyboardOpen == open) {
            return;
        }
        mKeyboardOpen = open;

        if (mKeyboardListener != null) {
            mKeyboardListener.onStateChanged(this, open);
        } else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (open) {
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        }
    }
}
