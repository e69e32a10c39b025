package top.norlazo.return32;

import static top.norlazo.return32.TestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/**
 * The start, not a test: the host's part. It starts the stub server on the sample catalog,
 * launches the catalog under Robolectric pointed at it, prints the screen's texts and saves
 * target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File("stubs/catalog"), 0);
        server.start();
        System.out.println("Stub server: " + server.baseUrl());
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class,
                TestSupport.intent(CatalogActivity.class, server)).setup().get();
        waitFor(() -> activity.selectedGame != null && server.count("/images/" + activity.selectedGame.id + ".png") > 0);
        // The thumbnails are posted back by the background threads.
        Thread.sleep(500);
        waitFor(() -> true);
        View decor = activity.getWindow().getDecorView();
        for (String text : TestSupport.texts(decor)) System.out.println("| " + text.replace("\n", "\n| "));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }
}
