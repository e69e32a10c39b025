/*
 * Dialogs from the builder's show() are styled too, since show() builds through create(). Styling
 * runs before the dialog is shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

// AlertDialog.Builder whose create() passes the new dialog to UIHelper.styleDialog.
public final class StyledDialogBuilder extends AlertDialog.Builder {

    public StyledDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        UIHelper.styleDialog(dialog);
        return dialog;
    }
}
