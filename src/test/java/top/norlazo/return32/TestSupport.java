package top.norlazo.return32;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.StubServer;

/** What the tests share: the stub server on a copy of the sample catalog, waiting, screen texts. */
public final class TestSupport {
    private TestSupport() {}

    // A fresh copy of stubs/catalog, so a test may change it.
    public static File copyCatalog() throws IOException {
        Path from = new File("stubs/catalog").toPath();
        Path to = Files.createTempDirectory("catalog");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    public static StubServer startServer() throws IOException {
        StubServer server = new StubServer(copyCatalog(), 0);
        server.start();
        return server;
    }

    // The extras the app reads: catalog site, API and the phone pad's host, all on loopback.
    public static Intent intent(Class<?> activity, StubServer server) {
        // The first image decode in the JVM has the native graphics runtime look up its class
        // references. Left to the catalog's image threads, that ran beside the main thread's layout
        // and could fail, aborting the JVM ("JniConstants: Class not found: java/nio/DoubleBuffer");
        // done here, on the main thread before the launch, it never runs beside anything.
        BitmapFactory.decodeFile("stubs/catalog/images/block-drop.png");
        String base = "http://127.0.0.1:" + server.port() + "/";
        return new Intent(Intent.ACTION_MAIN).setClassName("top.norlazo.return32", activity.getName())
                .putExtra("base", base).putExtra("api", base + "api/").putExtra("padhost", "127.0.0.1");
    }

    // Runs the main looper until the condition holds; background work posts to it.
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The texts of the shown TextViews, in layout order.
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static StringBuffer log;

    // What the native core printed (it prints through System.out) since the first call.
    public static synchronized StringBuffer nativeLog() {
        if (log == null) {
            StringBuffer into = log = new StringBuffer();
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    into.append(line).append('\n');
                    super.println(line);
                }
            });
        }
        return log;
    }
}
