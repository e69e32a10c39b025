/*
 * Shows the account screen, built entirely in code: either the signed-in profile with sign-out and
 * delete buttons, or a sign-in or create-account form with email and password fields. buildScreen
 * throws away every child of contentLayout and rebuilds them from the stored profile and the
 * creatingAccount flag. The input fields are kept in public members that submitForm reads; it
 * checks them, marks the screen busy and hands the work to a SignInTask on a new thread.
 * statusText is one view that survives each rebuild and is moved to the end of the new layout.
 */
package top.norlazo.return32;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.AccountClickHandler;
import app.ui.AccountTask;
import app.ui.AuthHelper;
import app.ui.ClickDelegate;
import app.ui.EditorActionHandler;
import app.ui.PhonePad;
import app.ui.SignInTask;
import app.ui.Ui;

import org.json.JSONObject;

public class AccountActivity extends Activity {

    /**
     * Holds every view of the screen; buildScreen clears and refills it, so anything added here
     * lives only until the next rebuild.
     */
    public LinearLayout contentLayout;
    public TextView statusText;
    /**
     * Null whenever the matching field is not on screen: all three while a profile is shown, and
     * nameField also in sign-in mode; submitForm and buildScreen test for this.
     */
    public EditText nameField, emailField, passwordField;
    /**
     * Set by submitForm just before the background task starts; while true, further submits are
     * ignored.
     */
    public boolean busy;
    /**
     * Chooses the create-account form over the sign-in form; read by buildScreen and submitForm.
     */
    public boolean creatingAccount;


    /**
     * Appends a button to a row, 14 dp before the next one, wraps its listener in a ClickDelegate
     * and returns it so the caller can pick it as the first focus.
     */
    public final TextView addButton(LinearLayout parent, String label, boolean primary,
                                    View.OnClickListener listener) {
        TextView b = Ui.createButton(this, label, primary);
        b.setMinWidth(0);
        // Los botones del teléfono solo toman foco como OBJETIVO del mando; desde
        // un toque táctil no deben aparecer seleccionados.
        boolean tv = getPackageManager()
                .hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
        b.setFocusableInTouchMode(tv);
        b.setOnClickListener(new ClickDelegate(this, listener, 0));
        Ui.applyFocusHighlight(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.rightMargin = Ui.dpToPx(this, 14);
        parent.addView(b, lp);
        return b;
    }

    /**
     * Needs contentLayout and statusText set first, as onCreate does. First focus differs per
     * mode: the primary button when signed in, the name field when creating, and in sign-in the
     * password field if an email is already typed, else the email field.
     */
    public final void buildScreen() {
        // Guardamos el email ya escrito y lo volvemos a poner en la misma caja al
        // reconstruir la vista.
        String draftEmail = emailField != null ? emailField.getText().toString() : "";

        // Every child goes, the old fields and statusText included, which is why the email text
        // was read before this.
        contentLayout.removeAllViews();
        contentLayout.addView(Ui.createLogo(this));

        TextView section = Ui.createTextView(this, 13, 0xFF8F8CB3, Ui.sansTypeface);
        section.setText("Account");
        LinearLayout.LayoutParams secLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        secLp.topMargin = Ui.dpToPx(this, 6);
        contentLayout.addView(section, secLp);

        JSONObject profile = AuthHelper.loadProfile(this);

        // Título de la pantalla; lleva espaciado entre letras porque es EN MAYÚSCULAS.
        TextView title = Ui.createTextView(this, 13, 0xFF8F86FF, Ui.monoTypeface);
        title.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        titleLp.topMargin = Ui.dpToPx(this, 40);
        contentLayout.addView(title, titleLp);

        LinearLayout.LayoutParams takeLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        takeLp.topMargin = Ui.dpToPx(this, 8);

        // The branches below set only the fields they show, and submitForm takes a null emailField
        // to mean no form is on screen.
        nameField = emailField = passwordField = null;

        if (profile != null) {
            // Cerramos el teclado antes de mostrar el perfil.
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
            title.setText("SIGNED IN AS");
            // optString falls back to the nickname only when the name key is missing; a name that
            // is present but empty stays empty.
            String name = profile.optString("name",
                    profile.optString("nickname", ""));
            String email = profile.optString("email", "");
            TextView who = Ui.createTextView(this, 26, 0xFFECEAFF, Ui.sansMediumTypeface);
            who.setText(name);
            contentLayout.addView(who, takeLp);
            // The email gets its own line only if it adds something: when the name is the email
            // address itself, it is shown once, as the name.
            if (!email.isEmpty() && !email.equals(name)) {
                TextView em = Ui.createTextView(this, 16, 0xFF8F8CB3, Ui.sansTypeface);
                em.setText(email);
                contentLayout.addView(em);
            }
        } else {
            title.setText(creatingAccount ? "CREATE YOUR RETURN32 ACCOUNT"
                    : "SIGN IN TO RETURN32");
            TextView explain = Ui.createTextView(this, 15, 0xFF8F8CB3, Ui.sansTypeface);
            explain.setText(creatingAccount
                    ? "An account is optional: every game plays without one. It lets you rate games and send reports."
                    : "An account is optional: every game plays without one.");
            explain.setLineSpacing(0, 1.25f);
            explain.setMaxWidth(Ui.dpToPx(this, 640));
            contentLayout.addView(explain, takeLp);
            if (creatingAccount) {
                nameField = createField("Name (shown with your ratings)",
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                | android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            }
            // Fields are appended in call order, so the name field, when present, sits above email
            // and password.
            emailField = createField("Email",
                    android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // Puts back the text kept from the previous build, so switching between sign-in and
            // create-account keeps the email.
            emailField.setText(draftEmail);
            passwordField = createField(
                    creatingAccount ? "Password (at least 8 characters)" : "Password",
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The last field ends with Done instead of Next, and its editor actions go to an
            // EditorActionHandler.
            passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            passwordField.setOnEditorActionListener(new EditorActionHandler(this, 0));
        }

        LinearLayout row = new LinearLayout(this);
        row.setClipChildren(false);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rowLp.topMargin = Ui.dpToPx(this, 28);
        contentLayout.addView(row, rowLp);
        View focus;
        if (profile != null) {
            focus = addButton(row, "Sign out", true, new AccountClickHandler(this, 0));
            addButton(row, "Delete account", false, new AccountClickHandler(this, 1));
        } else if (creatingAccount) {
            addButton(row, "Create account", true,
                    new AccountClickHandler(this, 2));
            addButton(row, "I have an account", false,
                    new AccountClickHandler(this, 3));
            focus = nameField;
        } else {
            addButton(row, "Sign in", true, new AccountClickHandler(this, 4));
            addButton(row, "Create account", false,
                    new AccountClickHandler(this, 5));
            addButton(row, "Forgot password", false,
                    new AccountClickHandler(this, 6));
            focus = emailField.getText().length() > 0 ? passwordField : emailField;
        }
        // Every mode ends with Back; each AccountClickHandler gets its own index, 0 to 7.
        addButton(row, "Back", false, new AccountClickHandler(this, 7));

        // A view can have only one parent and addView throws if statusText is still attached, so
        // it is detached first.
        if (statusText.getParent() != null) {
            ((LinearLayout) statusText.getParent()).removeView(statusText);
        }
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        stLp.topMargin = Ui.dpToPx(this, 20);
        // A rebuild hides any earlier message until showStatus is called again.
        statusText.setVisibility(View.GONE);
        contentLayout.addView(statusText, stLp);

        TextView hint = Ui.createTextView(this, 12, 0xFF8F8CB3, Ui.sansTypeface);
        hint.setText("▲ ▼ ◀ ▶  choose     A  select or type     BACK  return");
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        hintLp.topMargin = Ui.dpToPx(this, 32);
        contentLayout.addView(hint, hintLp);

        // Posted rather than run now, so it runs on the UI thread after this build returns, with
        // the new views attached.
        focus.post(new AccountTask(focus, 1));
    }

    /**
     * Builds one styled single-line field 460 dp wide, appends it to contentLayout and returns it;
     * Next is the default action, which the password field overrides.
     */
    public final EditText createField(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setHintTextColor(0xFF8F8CB3);
        field.setTextColor(0xFFECEAFF);
        field.setTextSize(17);
        field.setSingleLine(true);
        // The variation flags passed in take effect only together with the text class, so it is
        // always added here.
        field.setInputType(inputType | android.text.InputType.TYPE_CLASS_TEXT);
        field.setTypeface(Ui.sansTypeface);
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        field.setBackground(Ui.createSelector(this, 0xFF17152B, 0xFF2D2A52, 12));
        field.setPadding(Ui.dpToPx(this, 18), Ui.dpToPx(this, 12),
                Ui.dpToPx(this, 18), Ui.dpToPx(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dpToPx(this, 460), WRAP_CONTENT);
        lp.topMargin = Ui.dpToPx(this, 14);
        contentLayout.addView(field, lp);
        return field;
    }

    public final void showStatus(String text, int color) {
        statusText.setText(text);
        statusText.setTextColor(color);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while busy or when no form is shown.
     */
    public final void submitForm() {
        if (busy || emailField == null) return;
        String name = nameField != null ? nameField.getText().toString() : "";
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (!email.contains("@") || email.indexOf('.', email.indexOf('@')) < 0) {
            showStatus("Type the email of your account.", 0xFFFF7A7A);
            emailField.requestFocus();
            return;
        }
        // Sign-in only needs a non-empty password; creating an account needs at least 8
        // characters, so a 7-character one stops here.
        if (password.isEmpty() || (creatingAccount && password.length() < 8)) {
            showStatus(creatingAccount ? "The password must have at least 8 characters."
                    : "Type your password.", 0xFFFF7A7A);
            passwordField.requestFocus();
            return;
        }
        // busy is set before the thread starts, so a second tap cannot start a second request.
        busy = true;
        showStatus(creatingAccount ? "Creating your account…" : "Signing in…", 0xFF8F8CB3);
        new Thread(new SignInTask(this, creatingAccount, name, email, password)).start();
    }

    /**
     * While the screen is in front its window goes to PhonePad.applyImmersive; onPause removes it
     * from PhonePad.immersiveWindows.
     */
    @Override
    public final void onResume() {
        super.onResume();
        PhonePad.applyImmersive(getWindow());
    }

    @Override
    public final void onPause() {
        super.onPause();
        PhonePad.immersiveWindows.remove(getWindow());
    }

    /**
     * statusText must exist before buildScreen, which moves it into the layout.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF171433, 0xFF0C0B16, 0xFF0C0B16}));

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(Ui.dpToPx(this, 72), Ui.dpToPx(this, 40),
                Ui.dpToPx(this, 72), Ui.dpToPx(this, 48));
        contentLayout.setClipChildren(false);
        scroll.addView(contentLayout);
        setContentView(scroll);

        statusText = Ui.createTextView(this, 14, 0xFF8F8CB3, Ui.sansTypeface);
        statusText.setMaxWidth(Ui.dpToPx(this, 640));
        buildScreen();
    }
}
