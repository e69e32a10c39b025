package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import top.norlazo.return32.AccountActivity;
import top.norlazo.return32.CatalogActivity;

/**
 * One listener for several dialogs; kind picks the action, and the clicked button does not matter.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

	/**
	 * What this listener does.
	 *
	 * LOG_OUT_CONFIRMATION: start the confirmed task in the background.
	 * CLEAR_SEARCH_RESULT: clear the search and show the full list.
	 * Any other kind: open the account screen.
	 */
	static final int LOG_OUT_CONFIRMATION = 0;
	static final int CLEAR_SEARCH_RESULT = 1;

	public final int kind;

	public final CatalogActivity activity;

	// Builds a listener of the given kind.
	public DialogClickListener(CatalogActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case LOG_OUT_CONFIRMATION:
				// The confirmed work runs in the background, off the UI thread.
				activity.runInBackground(new ActivityTask(activity, 10));
				break;

			case CLEAR_SEARCH_RESULT:
				// An empty query makes the refresh show the whole list.
				activity.searchQuery = "";
				activity.refreshList();
				break;

			default:
				activity.startActivity(new Intent(activity, AccountActivity.class));
				break;
		}
	}

}
