/*
 * Checks the buttons that show the site's pages in dialogs. Credits and Website load URLs under
 * baseUrl into a WebView. Share shows a QR code of the game page with the address beneath it. open
 * clicks a button and returns the first child of the latest dialog's custom frame.
 */
package top.norlazo.return32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.waitFor;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PagesTest extends ServerTest {

    // The view the button's dialog holds.
    static View open(View button) {
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Content set on an AlertDialog sits in the frame android.R.id.custom, and its first child
        // is the page or share view.
        return ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void creditsWebsiteAndShareShowTheSitesPages() throws Exception {
        CatalogActivity activity = launch();
        waitFor(() -> activity.selectedGame != null);
        WebView credits = (WebView) open(activity.creditsButton);
        assertEquals(activity.baseUrl + "credits.html", shadowOf(credits).getLastLoadedUrl());
        // The D-pad scrolls the page.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The D-pad key becomes a window.scrollBy script run in the page.
        assertTrue(shadowOf(credits).getLastEvaluatedJavascript().startsWith("window.scrollBy"));
        // Website and Share both point at the selected game's page, which the site serves.
        String page = activity.baseUrl + "games/cafe-quest.html";
        // After launch the selected game is Café Quest, so its page is the one expected.
        assertEquals(page, shadowOf((WebView) open(activity.websiteButton)).getLastLoadedUrl());
        // Fetching the page proves the stub server actually serves it.
        assertTrue(new String(CatalogActivity.downloadBytes(page), StandardCharsets.UTF_8).contains("Café Quest"));
        ViewGroup share = (ViewGroup) ((ViewGroup) open(activity.shareButton)).getChildAt(0);
        Bitmap code = ((BitmapDrawable) ((ImageView) share.getChildAt(0)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing's reader scans the drawn bitmap, so the code must decode to exactly the page URL.
        BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals(page, new QRCodeReader().decode(scanned).getText());
        assertTrue(TestSupport.texts(share).contains(page));
    }
}
