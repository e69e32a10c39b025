package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a loaded image, unless the view has since been asked for another URL (its tag).
 */
public final class UiUpdateTask implements Runnable {
    public final String url;
    public final ImageView imageView;
    public final Bitmap bitmap;

    public UiUpdateTask(String url, ImageView imageView, Bitmap bitmap) {
        this.url = url;
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // A failed load leaves whatever the view shows.
        if (bitmap != null && url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
    }
}
