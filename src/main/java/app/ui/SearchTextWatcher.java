/*
 * Keeps CatalogActivity's search query in step with an edit field. After each edit, it copies the
 * field's whole text into searchQuery and refreshes the list.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import top.norlazo.return32.CatalogActivity;

public final class SearchTextWatcher implements TextWatcher {

    public final CatalogActivity activity;

    public SearchTextWatcher(CatalogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Must be set before refreshList so the refresh filters on the new text.
        activity.searchQuery = s.toString();
        activity.refreshList();
    }
}
