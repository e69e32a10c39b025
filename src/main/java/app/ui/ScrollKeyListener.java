package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

/** Scrolls the dialog's web page with the D-pad up and down keys. */
public final class ScrollKeyListener
        implements DialogInterface.OnKeyListener {
    public final WebView webView;

    public ScrollKeyListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Other keys return false so the dialog handles them itself.
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        // Only key-down events scroll, and auto-repeat delivers repeated key-downs while the key
        // is held. Key-up still returns true, so the matching release is consumed too.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Scroll by 40% of the page's viewport height.
            webView.evaluateJavascript("window.scrollBy({ top: "
                    + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? "-" : "")
                    + "innerHeight * 0.4, behavior: 'smooth' })", null);
        }
        return true;
    }
}
