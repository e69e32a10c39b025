/*
 * Tests star ratings and reports against the stub server's account and rating API. signIn
 * registers a user on the application context and can rate Café Quest. The catalog then acts as
 * the last user signed in. open waits for all three rating summaries before ratingText is read.
 * send drives the Rate or Report list dialog and waits for messageText, which carries success and
 * failure texts alike.
 */
package top.norlazo.return32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.ui.ApiClient;
import app.ui.AuthHelper;
import app.ui.Rating;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class RatingTest extends ServerTest {
    /**
     * The application context, whose stored sign-in the launched catalog picks up.
     */
    Context app = RuntimeEnvironment.getApplication();

    // Signs up (so in); stars > 0 rates Café Quest.
    void signIn(String email, int stars) throws Exception {
        AuthHelper.post(app, "auth/register", "name", "Ana", "email", email, "password", "password1");
        if (stars > 0) new ApiClient(app, null).request("PUT", "games/cafe-quest/rating", new JSONObject().put("stars", stars), true);
    }

    // The catalog with its first game selected and the summaries loaded.
    CatalogActivity open() {
        CatalogActivity c = launch();
        // One summary per game, three in the sample catalog.
        waitFor(() -> c.selectedGame != null && c.ratings.size() == 3);
        return c;
    }

    // Rate or Report, pick the row, Send, then wait for the message line.
    static void send(CatalogActivity c, boolean rate, int row, String message) {
        (rate ? c.rateButton : c.reportButton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(row);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> c.messageText.getText().toString().equals(message));
    }

    @Test
    public void summariesLoadAndRatingUpdatesThem() throws Exception {
        // One user rates 5 stars and a second signs in without rating, so the catalog opens as a
        // user who has not rated.
        signIn("bo@x.org", 5);
        signIn("ana@x.org", 0);
        CatalogActivity c = open();
        assertEquals("★★★★★  5.0  (1)", c.ratingText.getText().toString());
        assertEquals("★ Rate", c.rateButton.getText().toString());
        send(c, true, 1, "Thanks! You gave Café Quest 2 stars.");
        // (5 + 2) / 2 = 3.5 from two ratings.
        assertEquals("★★★★★  3.5  (2)", c.ratingText.getText().toString());
        // The button shows the signed-in user's own stars.
        assertEquals("Yours ★2", c.rateButton.getText().toString());
        // Next time the dialog checks the user's own rating.
        c.rateButton.performClick();
        // Position 1 is two stars, the user's own rating.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        // Signed out from the header, the summary stays without the user's own stars.
        c.accountButton.performClick();
        // The account dialog's negative button signs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> c.accountButton.getText().toString().equals("Sign in"));
        assertEquals("★ Rate", c.rateButton.getText().toString());
        assertEquals("★★★★★  3.5  (2)", c.ratingText.getText().toString());
    }

    @Test
    public void reportSendsTheChosenReason() throws Exception {
        signIn("ana@x.org", 0);
        send(open(), false, 2, "Thanks, we will review Café Quest.");
        // The server records the reporter, the game id and the chosen reason.
        assertEquals(List.of("ana@x.org cafe-quest copyright"), server.reports);
    }

    @Test
    public void theStarsRowGildsTheRoundedAverage() throws Exception {
        CatalogActivity c = open();
        // 2.4 rounds to 2, so only the first two stars are gilded.
        c.ratings.put(c.selectedGame.id, Rating.fromJson(new JSONObject("{\"rating\":2.4,\"ratings\":12}")));
        c.refreshDetails();
        Spanned text = (Spanned) c.ratingText.getText();
        assertEquals("★★★★★  2.4  (12)", text.toString());
        ForegroundColorSpan gold = text.getSpans(0, 1, ForegroundColorSpan.class)[0];
        // The gold span runs from the first character and ends after the second star.
        assertEquals(2, text.getSpanEnd(gold));
        // A summary with no ratings replaces the stars with a plain line.
        c.ratings.put(c.selectedGame.id, new Rating());
        c.refreshDetails();
        assertEquals("No ratings yet", c.ratingText.getText().toString());
    }

    @Test
    public void failuresShowTheirMessage() throws Exception {
        signIn("ana@x.org", 0);
        CatalogActivity c = open();
        // A zero lifetime makes the session token expire before the request.
        server.tokenLifetimeMillis = 0;
        send(c, true, 0, "your session expired, please sign in again");
        server.tokenLifetimeMillis = 3600_000;
        // An empty catalog makes the server reject the game.
        Files.writeString(new File(server.folder, "catalog.json").toPath(), "{\"games\":[]}");
        send(c, true, 0, "this game is not in the catalog any more");
        // With the server stopped, even a report fails with the connection message.
        server.stop();
        send(c, false, 0, "no connection to the server");
    }

    @Test
    public void signedOutRateOffersTheSignIn() {
        CatalogActivity c = open();
        c.rateButton.performClick();
        // Signed out, Rate opens a sign-in prompt instead of the star list.
        assertEquals("Sign in to rate games", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
