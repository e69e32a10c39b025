/*
 * A ScrollView subclass that adds only a context constructor.
 */
package app.ui;

import android.content.Context;
import android.widget.ScrollView;

public final class ScrollContainer extends ScrollView {

    public ScrollContainer(Context context) {
        super(context);
    }
}
