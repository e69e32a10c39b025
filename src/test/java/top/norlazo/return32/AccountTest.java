/*
 * Drives the account screen under Robolectric against the test server. Fields are filled and
 * buttons clicked by their label, and each test waits until the background request ends. It then
 * checks the status line, the screen's texts, the server's users and requests, and the profile
 * AuthHelper keeps. register signs in straight through AuthHelper, so a test can begin with an
 * account and a session, and open then builds the screen on that state. The last tests cover token
 * renewal and the catalog's account button.
 */
package top.norlazo.return32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.texts;
import static top.norlazo.return32.TestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.ui.ApiClient;
import app.ui.AuthHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends ServerTest {
    /**
     * The application context, through which AuthHelper reads and writes the same stored profile
     * the activities use.
     */
    Context app = RuntimeEnvironment.getApplication();

    void register(String name) throws Exception {
        // Every account in these tests has this email and password; only the name changes, which
        // the catalog label tests read.
        AuthHelper.post(app, "auth/register", "name", name, "email", "ana@x.org", "password", "password1");
    }

    AccountActivity open() {
        return Robolectric.buildActivity(AccountActivity.class, TestSupport.intent(AccountActivity.class, server)).setup().get();
    }

    // Clicks the button with this exact label (the search ignores case and takes parts).
    static void click(AccountActivity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.contentLayout.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The search would also match longer texts, such as SIGN IN TO RETURN32 for Sign in, so
        // only views whose whole label is equal get clicked; every exact match is clicked, and
        // each found view is cast to TextView.
        for (View v : found) if (((TextView) v).getText().toString().equals(label)) v.performClick();
    }

    // Submits the form, then waits for the status, or for the signed-in screen when it is null.
    static void submit(AccountActivity a, String button, String email, String password, String status) {
        a.emailField.setText(email);
        a.passwordField.setText(password);
        click(a, button);
        // The signed-in screen is recognised by emailField being null, as it has no form; busy
        // must also be false, so an old status left on screen does not end the wait early.
        waitFor(() -> !a.busy && (status == null ? a.emailField == null : a.statusText.getText().toString().equals(status)));
    }

    @Test
    public void createAccountKeepsTheEmailAndSignsIn() {
        AccountActivity a = open();
        a.emailField.setText("ana@x.org");
        // The first click only switches the form to registering and keeps the typed email; the
        // name is filled after it, and the second click sends the form.
        click(a, "Create account");
        assertEquals("ana@x.org", a.emailField.getText().toString());
        a.nameField.setText("Ana Lima");
        submit(a, "Create account", "ana@x.org", "password1", null);
        assertTrue(texts(a.contentLayout).containsAll(List.of("SIGNED IN AS", "Ana Lima", "ana@x.org")));
        assertTrue(server.hasUser("ana@x.org"));
    }

    @Test
    public void signInShowsTheRefusalThenSignsIn() throws Exception {
        register("Ana");
        AuthHelper.signOut(app);
        AccountActivity a = open();
        // The refusal is the server's message in the status line, and no profile is stored.
        submit(a, "Sign in", "ana@x.org", "wrong pass", "wrong email or password");
        assertNull(AuthHelper.loadProfile(app));
        submit(a, "Sign in", "ana@x.org", "password1", null);
        assertEquals("Ana", AuthHelper.loadProfile(app).optString("name"));
    }

    @Test
    public void forgotPasswordSendsAResetForTheTypedEmail() {
        AccountActivity a = open();
        a.emailField.setText("ana@x.org");
        click(a, "Forgot password");
        // Forgot password sends only the typed email, which the server records in resets.
        waitFor(() -> !a.busy);
        assertEquals(List.of("ana@x.org"), server.resets);
        assertTrue(a.statusText.getText().toString().startsWith("If ana@x.org has an account"));
    }

    @Test
    public void signOutShowsTheForm() throws Exception {
        register("Ana");
        AccountActivity a = open();
        // Checked without waiting, so signing out takes effect within the click.
        click(a, "Sign out");
        assertNull(AuthHelper.loadProfile(app));
        assertTrue(texts(a.contentLayout).contains("SIGN IN TO RETURN32"));
    }

    @Test
    public void deleteAccountAfterConfirmation() throws Exception {
        register("Ana");
        AccountActivity a = open();
        click(a, "Delete account");
        // Deleting asks first; the positive button of the latest dialog confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.statusText.getText().toString().equals("Your account is deleted."));
        assertTrue(!server.hasUser("ana@x.org") && AuthHelper.loadProfile(app) == null);
    }

    @Test
    public void submitFormRefusesWrongInputWithoutAsking() {
        AccountActivity a = open();
        // Each refusal comes from the screen's own checks: the status line names the problem, and
        // the last assertion shows the server got no request. The 7-character password is tried in
        // create mode.
        submit(a, "Sign in", "ana@x", "password1", "Type the email of your account.");
        submit(a, "Sign in", "ana@x.org", "", "Type your password.");
        click(a, "Create account");
        submit(a, "Create account", "ana@x.org", "seven77", "The password must have at least 8 characters.");
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aRunOutTokenIsRenewedAndARefusedRenewalSignsOut() throws Exception {
        // Tokens last one second here, so after the 1100 ms sleep the next call must renew and
        // return a different token.
        server.tokenLifetimeMillis = 1000;
        register("Ana");
        String first = AuthHelper.getValidAccessToken(app);
        Thread.sleep(1100);
        assertNotEquals(first, AuthHelper.getValidAccessToken(app));
        // The account is deleted on the server, so later renewals are refused.
        new ApiClient(app, null).request("DELETE", "account", null, true);
        // Unreachable, the session is kept; refused, it ends.
        Thread.sleep(1100);
        // Only constructed, not kept: the next renewal goes to port 1 on this host, where nothing
        // answers, so no token comes back but the profile stays.
        new ApiClient(app, "http://127.0.0.1:1/");
        assertNull(AuthHelper.getValidAccessToken(app));
        assertNotNull(AuthHelper.loadProfile(app));
        // Pointed back at the server, the renewal is refused because the account is gone, and that
        // clears the profile.
        new ApiClient(app, server.baseUrl() + "api/");
        assertNull(AuthHelper.getValidAccessToken(app));
        assertNull(AuthHelper.loadProfile(app));
    }

    @Test
    public void catalogLabelShowsTheFirstNameCutAndSignsOut() throws Exception {
        register("Bartholomewsworth Smith");
        CatalogActivity c = launch();
        // The first word has 17 letters; the label keeps the first 13 and adds an ellipsis.
        assertEquals("Bartholomewsw…", c.accountButton.getText().toString());
        c.accountButton.performClick();
        // Signed in, the button opens a dialog whose negative button signs out; once the label
        // reads Sign in, a click starts the account screen instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> c.accountButton.getText().toString().equals("Sign in"));
        assertNull(AuthHelper.loadProfile(app));
        c.accountButton.performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFirstWordOfOnlyTheAtSignShowsAccount() throws Exception {
        register("@ Ana");
        // The first word is only the @ sign, so the label shows Account instead.
        assertEquals("Account", launch().accountButton.getText().toString());
    }
}
