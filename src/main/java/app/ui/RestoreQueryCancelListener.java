/*
 * Holds the query captured when the search dialog was built, and on cancel writes it back to
 * CatalogActivity and rebuilds the list so the visible results match it again.
 */
package app.ui;

import android.content.DialogInterface;

import top.norlazo.return32.CatalogActivity;

// Puts the previous search query back when the search dialog is cancelled.
public final class RestoreQueryCancelListener implements DialogInterface.OnCancelListener {
    public final CatalogActivity activity;
    public final String previousQuery;

    public RestoreQueryCancelListener(CatalogActivity activity, String previousQuery) {
        this.activity = activity;
        this.previousQuery = previousQuery;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.searchQuery = previousQuery;
        activity.refreshList();
    }
}
