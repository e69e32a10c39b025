package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/**
 * Makes Enter, D-pad centre and gamepad A click the given button when it has
 * focus or when nothing in the dialog has focus.
 */
public final class DialogEnterKeyListener implements DialogInterface.OnKeyListener {

	public final AlertDialog dialog;
	public final Button button;

	public DialogEnterKeyListener(AlertDialog dialog, Button button) {
		this.dialog = dialog;
		this.button = button;
	}

	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_BUTTON_A;
		View focused = dialog.getCurrentFocus();
		// Both key down and key up are consumed, but only key up clicks, so one press gives one
		// click; keys aimed at another focused view pass through.
		if (select && (focused == null || focused == button)) {
			if (event.getAction() == KeyEvent.ACTION_UP) button.performClick();
			return true;
		}
		return false;
	}

}
