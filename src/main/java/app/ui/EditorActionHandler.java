/*
 * Submits the account form when the keyboard's Done action fires on a text field; any other editor
 * action is left unconsumed.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import top.norlazo.return32.AccountActivity;

/**
 * Kind 0: Done on the password field submits the form.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final AccountActivity activity;
    public final int kind;

    public EditorActionHandler(AccountActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning false lets the field's default handling run for actions other than Done.
        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
        activity.submitForm();
        return true;
    }
}
