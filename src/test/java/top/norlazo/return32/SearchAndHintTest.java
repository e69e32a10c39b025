/*
 * Tests the row's search and genre filters and the first-start hint overlay. The launch override
 * waits for all three cards, so each count compares with the full row, and later launch calls use
 * it too. hint finds the overlay as the second child of the scroll view's parent. search types
 * into the dialog's EditText, which filters at once. click idles the main looper so a button's
 * posted action has run before any check.
 */
package top.norlazo.return32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.texts;
import static top.norlazo.return32.TestSupport.waitFor;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchAndHintTest extends ServerTest {

    // The catalog with its row loaded.
    CatalogActivity launch() {
        CatalogActivity activity = super.launch();
        waitFor(() -> activity.gameRow.getChildCount() == 3);
        return activity;
    }

    // The overlay over the catalog, or null when none is shown.
    static View hint(CatalogActivity activity) {
        ViewGroup root = (ViewGroup) activity.scrollView.getParent();
        // With no overlay, the root holds only the scroll view.
        return root.getChildCount() > 1 ? root.getChildAt(1) : null;
    }

    AlertDialog search(CatalogActivity activity, String text) {
        activity.searchButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        return dialog;
    }

    // Dialog buttons act through a posted message.
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchAndGenreNarrowTheRow() {
        CatalogActivity activity = launch();
        // Typing filters at once; Search keeps the query and the header shows it.
        AlertDialog dialog = search(activity, "cafe");
        // Only Café Quest matches "cafe", before any button is pressed.
        assertEquals(1, activity.gameRow.getChildCount());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The header shows the kept query after a search symbol.
        assertEquals("\uD83D\uDD0D cafe", activity.searchButton.getText().toString());
        // An unknown word shows the empty line; Cancel and BACK put the old query back.
        dialog = search(activity, "zzz");
        assertTrue(texts(activity.getWindow().getDecorView()).contains("No games match \u201czzz\u201d."));
        // Cancel restores "cafe" even though "zzz" was typed.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cafe", activity.searchQuery);
        // BACK restores the old query as well, so one card shows and the empty line is hidden.
        search(activity, "star").onBackPressed();
        assertEquals(1, activity.gameRow.getChildCount());
        assertEquals(View.GONE, activity.emptyText.getVisibility());
        // Clear shows every game again.
        click(search(activity, "x"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(3, activity.gameRow.getChildCount());
        // The genre list starts on "All genres"; Arcade keeps two games.
        activity.genreButton.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Position 0 is "All genres".
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        assertEquals(2, activity.gameRow.getChildCount());
        assertEquals("Arcade \u25be", activity.genreButton.getText().toString());
        activity.genreButton.performClick();
        // Reopening the list keeps Arcade checked.
        assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void filterFoldsAccentsNeedsEveryWordAndDropsAGoneGenre() {
        CatalogActivity activity = launch();
        // Spaces are trimmed and case and accents folded, and word order does not matter.
        activity.searchQuery = " QUEST  Café ";
        activity.refreshList();
        assertEquals("cafe-quest", activity.visibleGames.size() == 1 ? ((app.ui.GameInfo) activity.visibleGames.get(0)).id : null);
        // Every word must match, and no game matches both.
        activity.searchQuery = "cafe hopper";
        activity.refreshList();
        assertEquals(0, activity.gameRow.getChildCount());
        activity.searchQuery = "";
        // No game has this genre, so refreshList drops the filter and shows all three cards.
        activity.genreFilter = "Puzzle";
        activity.refreshList();
        assertNull(activity.genreFilter);
        assertEquals(3, activity.gameRow.getChildCount());
    }

    @Test
    public void hintShowsOnAFreshStartUntilHiddenForGood() {
        CatalogActivity first = launch();
        assertTrue(texts(hint(first)).contains("Ways to play"));
        // BACK closes it for now and the cards can take the focus again.
        first.getWindow().getDecorView().findFocus().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.getWindow().getDecorView().findFocus().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(hint(first));
        // BACK closed only the hint, not the catalog.
        assertFalse(first.isFinishing());
        // A fresh launch shows the hint again, because BACK hid it only for now.
        CatalogActivity second = launch();
        TextView never = null;
        for (View v : second.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("Don't show again")) never = (TextView) v;
        }
        never.performClick();
        assertNull(hint(second));
        // A third launch gets no hint, so the choice outlives the activity.
        assertNull(hint(launch()));
    }
}
