package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Animated picture of the phone and this device talking over the same Wi-Fi.
 * All drawing is done in dp; the canvas is scaled to pixels.
 */
public final class ConnectionView extends View {
    /** View height in dp. */
    private static final float LOGICAL_HEIGHT = 150f;

    /**
     * Animation phases are measured from construction, so a recreated view starts its animation
     * over.
     */
    public final long startTime = SystemClock.uptimeMillis();
    // Pixels per dp.
    public final float scale;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final RectF rect = new RectF();
    // Set during onDraw, read by this.drawRoundRect, which is only ever called
    // from within it.
    public Canvas canvas;

    public ConnectionView(Context context) {
        super(context);
        // Derived from 100 dp rounded to whole pixels. At density 2.625 that is 263 px, so scale
        // is 2.63.
        this.scale = Ui.dpToPx(context, 100f) / 100f;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTypeface(Ui.sansMediumTypeface);
        textPaint.setTextSize(12f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFECEAFF);
        setFocusable(false);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever width is offered, but the height is always 150 dp. At scale 2.63 that is
        // 394.5, which rounds to 395 px.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                Math.round(LOGICAL_HEIGHT * scale));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        this.canvas = canvas;
        double t = (SystemClock.uptimeMillis() - startTime) / 1000.0;
        float width = getWidth() / scale;
        canvas.save();
        canvas.scale(scale, scale);
        // The phone sits at 17% of the width but at least 50 dp in. The device sits at 83% but at
        // least 70 dp from the right. At 400 dp wide they land at 68 and 332; at 200 dp wide, at
        // 50 and 130.
        float phoneX = Math.max(50f, width * 0.17f);
        float deviceX = Math.min(width - 70f, width * 0.83f);
        float hubX = width / 2f;

        // Wi-Fi arcs above the router, pulsing one after another.
        strokePaint.setStrokeWidth(3.5f);
        strokePaint.setPathEffect(null);
        for (int arc = 0; arc < 3; arc++) {
            // Java's % keeps the sign of the dividend, so the extra "+ 1.0) % 1.0" folds negative
            // phases into 0..1. At t = 0, arc 2: -0.36 becomes 0.64.
            double p = ((t / 1.4 - arc * 0.18) % 1.0 + 1.0) % 1.0;
            // Triangle wave rising 0 to 1 and back over each 1.4 s cycle. Each arc lags the
            // previous one by 0.18 of a cycle.
            double fade = (p < 0.5) ? p * 2.0 : (2.0 - p * 2.0);
            strokePaint.setColor(blendColor(0xFF8F8CB3, 0xFF8F86FF, fade));
            float r = 14 + arc * 11;
            rect.set(hubX - r, 80 - r, hubX + r, 80 + r);
            // Canvas angles run clockwise from the x axis, so 225 to 315 degrees is a 90-degree
            // arc centred on straight up.
            canvas.drawArc(rect, 225, 90, false, strokePaint);
        }

        // Router: dot, body and three blinking lights.
        fillPaint.setColor(0xFF8F86FF);
        canvas.drawCircle(hubX, 80, 3.5f, fillPaint);
        drawRoundRect(hubX - 26, 89, hubX + 26, 103, 4, 0xFF8F8CB3);
        for (int i = 0; i < 3; i++) {
            // Each light blinks three times a second; neighbouring lights are 0.4 of a blink
            // apart.
            fillPaint.setColor(blendColor(0xFF59D3A8, 0xFF17152B, (t * 3 + i * 0.4) % 1.0));
            canvas.drawCircle(hubX - 12 + i * 9, 96, 2f, fillPaint);
        }
        canvas.drawText("Same Wi-Fi", hubX, 122, textPaint);

        // Dashed link from the phone through the router to this device.
        float lineX0 = phoneX + 32;
        float lineX1 = deviceX - 64;
        path.reset();
        path.moveTo(lineX0, 58);
        path.lineTo(hubX, 80);
        path.lineTo(lineX1, 58);
        strokePaint.setStrokeWidth(2f);
        strokePaint.setColor(0x668F8CB3);
        // Shifts the dash pattern by 18 dp per second of elapsed time. A new effect is built every
        // frame.
        strokePaint.setPathEffect(new DashPathEffect(new float[]{3f, 6f}, (float) -(t * 18)));
        canvas.drawPath(path, strokePaint);

        // Packets travelling along the link, fading in and out at its ends;
        // sendPulse grows as a packet nears this device.
        double sendPulse = 0;
        for (int i = 0; i < 3; i++) {
            // Three packets spaced a third of a 1.8 s cycle apart. The first half of a cycle runs
            // phone to router and the second half router to device; u rescales each half to 0..1.
            double p = ((i / 3.0) + t / 1.8) % 1.0;
            boolean up = p < 0.5;
            float sx = up ? lineX0 : hubX;
            float sy = up ? 58 : 80;
            float ex = up ? hubX : lineX1;
            float ey = up ? 80 : 58;
            double u = up ? p * 2 : (p * 2 - 1);
            fillPaint.setColor(0xFF8F86FF);
            // Alpha ramps over the first and last 10% of the cycle. At p = 0.05 it is 255 * 0.5,
            // which gives 127.
            fillPaint.setAlpha((int) (255 * Math.min(1, Math.min(p, 1 - p) * 10)));
            canvas.drawCircle((float) (sx + (ex - sx) * u), (float) (sy + (ey - sy) * u), 4.5f, fillPaint);
            // fillPaint is shared by every later fill, so full opacity is put back.
            fillPaint.setAlpha(255);
            // Rises from 0 to 1 over the last 15% of a packet's trip. At p = 0.925 it is 0.5.
            if (1 - p < 0.15) { sendPulse = Math.max(sendPulse, 1 - (1 - p) / 0.15); }
        }
        // The phone "sends" in periodic bursts.
        boolean sending = ((t / 1.8 * 3) % 1.0) < 0.25;

        // Your phone: body, screen, a D-pad cross and two buttons.
        drawRoundRect(phoneX - 23, 14, phoneX + 23, 102, 8, 0xFF8F8CB3);
        drawRoundRect(phoneX - 19, 22, phoneX + 19, 94, 3, 0xFF0C0B16);
        drawRoundRect(phoneX - 15, 56, phoneX - 3, 60, 0, 0xFFECEAFF);
        drawRoundRect(phoneX - 11, 52, phoneX - 7, 64, 0, 0xFFECEAFF);
        // The upper button darkens while sending.
        float dotX = phoneX + 9;
        fillPaint.setColor(sending ? 0xFF59D3A8 : 0xFF8F86FF);
        canvas.drawCircle(dotX, 54, 4f, fillPaint);
        fillPaint.setColor(0xFF8F86FF);
        canvas.drawCircle(dotX, 64, 4f, fillPaint);
        canvas.drawText("Your phone", phoneX, 120, textPaint);

        // This device: a screen that lights up as packets arrive, on a stand.
        drawRoundRect(deviceX - 56, 18, deviceX + 56, 88, 6, 0xFF8F8CB3);
        // The screen brightens at most 55% of the way toward the accent colour.
        drawRoundRect(deviceX - 51, 23, deviceX + 51, 83, 3,
                blendColor(0xFF0C0B16, 0xFF8F86FF, 0.55 * sendPulse));
        // Stand.
        drawRoundRect(deviceX - 16, 88, deviceX + 16, 94, 2, 0xFF8F8CB3);
        // Play triangle on the screen, nudged right while sending.
        path.reset();
        float ax = deviceX - 5 + (sending ? 5 : 0);
        path.moveTo(ax, 43);
        path.lineTo(ax + 12, 52);
        path.lineTo(ax, 61);
        path.close();
        fillPaint.setColor(0xFFECEAFF);
        canvas.drawPath(path, fillPaint);
        canvas.drawText("This device", deviceX, 120, textPaint);
        // Pairs with the save before scaling, so the caller's canvas is left unscaled.
        canvas.restore();

        // Asks for another frame, so the view keeps redrawing every frame for as long as it is
        // drawn.
        postInvalidateOnAnimation();
    }

    /** Fills a rounded rectangle on the canvas currently being drawn. */
    public final void drawRoundRect(float left, float top, float right, float bottom,
                                    float radius, int color) {
        fillPaint.setColor(color);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }

    /** Linear blend of the RGB channels of two colours, with the fraction clamped to 0..1;
     * the result is opaque. */
    public static int blendColor(int from, int to, double fraction) {
        // The cast truncates each channel. Halfway from black to white gives 127 per channel;
        // alpha is not blended.
        fraction = Math.max(0, Math.min(1, fraction));
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.rgb(r, g, b);
    }

}
