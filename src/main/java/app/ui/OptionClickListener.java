/*
 * Each mode writes one filter field on CatalogActivity and then calls refreshList so the list is
 * rebuilt from it.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import top.norlazo.return32.CatalogActivity;

// Applies a genre choice or a search query to the catalog list.
public final class OptionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final CatalogActivity activity;
    public final Object data;

    public OptionClickListener(CatalogActivity activity, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                ArrayList<String> genres = (ArrayList<String>) data;
                // Position 0 is an extra entry ahead of the genres that clears the filter, so
                // which is shifted by one: position 3 picks genres.get(2).
                activity.genreFilter = which == 0 ? null : genres.get(which - 1);
                // Only this mode dismisses the dialog itself.
                dialog.dismiss();
                activity.refreshList();
                return;
            case 1:
                String query = ((EditText) data).getText().toString();
                activity.searchQuery = query;
                activity.refreshList();
                return;
            default:
                // Any other mode takes data as a ready query string and ignores which.
                activity.searchQuery = (String) data;
                activity.refreshList();
                return;
        }
    }
}
