/*
 * Static helpers that build text views, buttons and rounded backgrounds in code, converting dp
 * sizes to pixels through dpToPx. createButton builds on createTextView and createSelector, and
 * createSelector builds each of its states from createRoundedRect. The three typefaces are created
 * once, when the class loads.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.norlazo.return32.R;

// Shared typefaces and factories for the views and drawables the screens build in code.
public abstract class Ui {
    public static final Typeface monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    public static final Typeface sansTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface sansMediumTypeface =
            Typeface.create("sans-serif-medium", Typeface.NORMAL);

    public static TextView createTextView(Context context, float sizeSp, int color, Typeface typeface) {
        TextView textView = new TextView(context);
        // The size is in sp, so it follows the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        return textView;
    }

    public static GradientDrawable createRoundedRect(Context context, int fillColor, int strokeColor,
                                                     float strokeDp, float radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(dpToPx(context, radiusDp));
        // A stroke width of 0 or less leaves the drawable with no outline.
        if (strokeDp > 0f) {
            background.setStroke(dpToPx(context, strokeDp), strokeColor);
        }
        return background;
    }

    public static StateListDrawable createSelector(Context context, int normalColor,
                                                   int focusedColor, float radiusDp) {
        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so focused wins over pressed.
        // The empty set at the end acts as the default, and moving it first would hide the other
        // two states.
        selector.addState(new int[]{android.R.attr.state_focused},
                createRoundedRect(context, focusedColor, Color.WHITE, 2f, radiusDp));
        selector.addState(new int[]{android.R.attr.state_pressed},
                createRoundedRect(context, focusedColor, Color.WHITE, 2f, radiusDp));
        selector.addState(new int[0],
                createRoundedRect(context, normalColor, Color.TRANSPARENT, 0f, radiusDp));
        return selector;
    }

    /** Logo scaled to 40 dp high, drawn without bitmap filtering. */
    public static ImageView createLogo(Activity activity) {
        ImageView icon = new ImageView(activity);
        BitmapDrawable drawable = (BitmapDrawable)
                activity.getResources().getDrawable(R.drawable.logo, null);
        // With filtering off, the logo's pixels stay hard-edged when scaled.
        drawable.setFilterBitmap(false);
        icon.setImageDrawable(drawable);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_START);
        icon.setContentDescription("Return32");
        int height = dpToPx(activity, 40);
        // The width keeps the aspect ratio, with integer division. For example, a 200x50 logo at
        // an 80 px height becomes 80 * 200 / 50 = 320 px wide.
        int width = height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        icon.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return icon;
    }

    public static void applyFocusHighlight(TextView button) {
        // This replaces any focus listener already set on the button.
        button.setOnFocusChangeListener(new FocusScaleListener());
    }

    public static TextView createButton(Context context, String label, boolean primary) {
        TextView button = createTextView(context, 16f, 0xFFECEAFF, sansMediumTypeface);
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setMinWidth(dpToPx(context, 150));
        int horizontal = dpToPx(context, 22);
        button.setPadding(horizontal, dpToPx(context, 11),
                horizontal, dpToPx(context, 11));
        // Primary buttons get the brighter purple fill and focus colour, and the others get the
        // dark ones.
        int fillColor = primary ? 0xFF4A42B8 : 0xFF17152B;
        int focusedColor = primary ? 0xFF8F86FF : 0xFF2D2A52;
        button.setBackground(createSelector(context, fillColor, focusedColor, 22f));
        return button;
    }

    public static int dpToPx(Context context, float value) {
        // The result is rounded to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 1 dp
        // at density 2.75 gives 3 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, context.getResources().getDisplayMetrics()));
    }

}
