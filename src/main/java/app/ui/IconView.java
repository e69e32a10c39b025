/*
 * Draws one of four vector icons, chosen by the constructor's icon number, straight onto the
 * canvas on every onDraw, sized from the view's current width and height. Icon 0 is drawn in a
 * fixed 300×220 coordinate space that is scaled and centred. The others derive every coordinate as
 * a fraction of a body size computed from the bounds. All shapes share one Paint and one RectF.
 * setFillColor and setStroke switch only style, colour and width, so the other paint settings
 * persist across draws once set.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class IconView extends View {
    /**
     * Shared by every shape; stroke join, cap, text size, alignment and fake bold set in one
     * branch remain on it for later draws.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle, overwritten before each rounded rectangle is drawn.
     */
    public final RectF rect = new RectF();
    /**
     * 0, 1 and 2 select specific icons; any other value draws the default icon.
     */
    public final int icon;

    public IconView(Context context, int icon) {
        super(context);
        this.icon = icon;
    }

    public void setFillColor(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Leaves join and cap untouched, so those must be set separately where they matter.
     */
    public void setStroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Both are 0 before layout, which makes every size below 0, so nothing visible is drawn.
        float w = getWidth(), h = getHeight();
        switch (icon) {
            case 0: {
                // Scale the 300×220 artwork to fit the view bounds, then centre it.
                // All coordinates below are expressed in the original 300×220 space.
                float scale = Math.min(w / 300f, h / 220f);
                // The translate and scale apply only to icon 0; the restore at the end of this
                // case undoes them. For example, a 600×220 view gives scale min(2, 1) = 1 and
                // shifts x by (600 − 300) / 2 = 150.
                canvas.save();
                canvas.translate((w - 300f * scale) / 2f, (h - 220f * scale) / 2f);
                canvas.scale(scale, scale);

                // Controller body: two grips and the main deck
                setFillColor(0xFF46427A);
                canvas.drawOval(0f, 70f, 100f, 200f, paint);
                canvas.drawOval(200f, 70f, 300f, 200f, paint);
                rect.set(20f, 50f, 280f, 150f);
                canvas.drawRoundRect(rect, 50f, 50f, paint);

                // Inner outline on the deck
                setStroke(0xFF6E68AF, 3f);
                rect.set(26f, 56f, 274f, 140f);
                canvas.drawRoundRect(rect, 46f, 46f, paint);

                // D-pad
                setFillColor(0xFF1E1C34);
                rect.set(50f, 92f, 100f, 108f);
                canvas.drawRoundRect(rect, 4f, 4f, paint);
                rect.set(67f, 75f, 83f, 125f);
                canvas.drawRoundRect(rect, 4f, 4f, paint);

                // Face buttons
                int[] btnColor = {0xFF59D3A8, 0xFFFF7A7A, 0xFF78AAFF, 0xFFFFD65A};
                float[][] btnPos = {{230f, 80f}, {254f, 102f}, {206f, 102f}, {230f, 124f}};
                for (int i = 0; i < 4; i++) {
                    setFillColor(btnColor[i]);
                    canvas.drawCircle(btnPos[i][0], btnPos[i][1], 11f, paint);
                }

                // Analog sticks — dark ring with brighter cap
                for (float cx : new float[]{110f, 190f}) {
                    setFillColor(0xFF1E1C34); canvas.drawCircle(cx, 136f, 20f, paint);
                    setFillColor(0xFF3C3864); canvas.drawCircle(cx, 136f, 12f, paint);
                }

                // Two small centre pips
                setFillColor(0xFF1E1C34);
                rect.set(126f, 76f, 144f, 84f);
                canvas.drawRoundRect(rect, 4f, 4f, paint);
                rect.set(156f, 76f, 174f, 84f);
                canvas.drawRoundRect(rect, 4f, 4f, paint);

                // Bluetooth-style mark in the top-right corner
                setStroke(0xFF8F86FF, 5f);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // A new Path is allocated on every draw of this icon.
                Path antenna = new Path();
                antenna.moveTo(262f, 2f);  antenna.lineTo(262f, 42f); antenna.lineTo(276f, 30f);
                antenna.lineTo(250f, 12f);
                antenna.moveTo(262f, 2f);  antenna.lineTo(276f, 14f); antenna.lineTo(250f, 32f);
                canvas.drawPath(antenna, paint);

                canvas.restore();
                break;
            }
            case 1: {
                // k is 55% of the shorter side, and the body is 1.75k tall. For a 200×400 view, k
                // = 110, ph = 192.5, px = 45 and py = 103.75.
                float k = Math.min(w * 0.55f, h * 0.55f);
                float ph = k * 1.75f;
                float px = (w - k) / 2f;
                float py = (h - ph) / 2f;
                // Body + border
                setFillColor(0xFF282648);
                rect.set(px, py, px + k, py + ph);
                canvas.drawRoundRect(rect, k * 0.2f, k * 0.2f, paint);
                // Filling and then stroking the same rect with the same radii lays the border over
                // the body's edge. The width never drops below 2 px.
                setStroke(0xFF827CC8, Math.max(2f, k * 0.07f));
                canvas.drawRoundRect(rect, k * 0.2f, k * 0.2f, paint);
                // Inner screen
                setFillColor(0xFF0C0B16);
                rect.set(px + k * 0.14f, py + ph * 0.13f, px + k * 0.86f, py + ph * 0.87f);
                canvas.drawRoundRect(rect, k * 0.08f, k * 0.08f, paint);
                // Outlined circle beside a filled one
                setStroke(0xFF8F86FF, Math.max(1.5f, k * 0.05f));
                canvas.drawCircle(px + k * 0.36f, py + ph * 0.62f, k * 0.14f, paint);
                setFillColor(0xFF59D3A8);
                canvas.drawCircle(px + k * 0.68f, py + ph * 0.62f, k * 0.09f, paint);
                break;
            }
            case 2: {
                // The body is 2.6 times as tall as it is wide. For a 100×100 view, bodyW = min(42,
                // 38) = 38 and bodyH = 98.8, which leaves py = 0.6.
                float bodyW = Math.min(w * 0.42f, h * 0.38f);
                float bodyH = bodyW * 2.6f;
                float px = (w - bodyW) / 2f;
                float py = (h - bodyH) / 2f;
                // Body + border
                setFillColor(0xFF282648);
                rect.set(px, py, px + bodyW, py + bodyH);
                canvas.drawRoundRect(rect, bodyW * 0.45f, bodyW * 0.45f, paint);
                setStroke(0xFF827CC8, Math.max(2f, bodyW * 0.08f));
                canvas.drawRoundRect(rect, bodyW * 0.45f, bodyW * 0.45f, paint);
                // Ring with a centre dot
                setStroke(0xFFECEAFF, Math.max(1.5f, bodyW * 0.07f));
                canvas.drawCircle(px + bodyW * 0.5f, py + bodyH * 0.24f, bodyW * 0.32f, paint);
                setFillColor(0xFFECEAFF);
                canvas.drawCircle(px + bodyW * 0.5f, py + bodyH * 0.24f, bodyW * 0.12f, paint);
                // Three dots below
                setFillColor(0xFF8F8CB3);
                // Dot centres fall at 52%, 65% and 78% of the body height.
                for (int i = 0; i < 3; i++) {
                    canvas.drawCircle(px + bodyW * 0.5f, py + bodyH * (0.52f + i * 0.13f), bodyW * 0.12f, paint);
                }
                break;
            }
            default: {
                // The body keeps a 1.65:1 aspect ratio. For a 330×100 view, bw = min(303.6, 160) =
                // 160 and bh ≈ 97, so height is the limit.
                float bw = Math.min(w * 0.92f, h * 1.6f);
                float bh = bw / 1.65f;
                float bx = (w - bw) / 2f;
                float by = (h - bh) / 2f;
                // Body + border
                setFillColor(0xFF282648);
                rect.set(bx, by, bx + bw, by + bh);
                canvas.drawRoundRect(rect, bh * 0.13f, bh * 0.13f, paint);
                setStroke(0xFF827CC8, Math.max(2f, bh * 0.025f));
                canvas.drawRoundRect(rect, bh * 0.13f, bh * 0.13f, paint);
                // Inner panel
                setFillColor(0xFF143C28);
                rect.set(bx + bw * 0.05f, by + bh * 0.08f, bx + bw * 0.95f, by + bh * 0.92f);
                canvas.drawRoundRect(rect, bh * 0.06f, bh * 0.06f, paint);
                // Vertical stripes across the panel
                setStroke(0xFF1E5034, Math.max(1f, bw * 0.008f));
                // Starts at 10% of the width and steps 7% while below 92%, drawing 12 lines at
                // 10%, 17%, …, 87%.
                for (float gx = bx + bw * 0.1f; gx < bx + bw * 0.92f; gx += bw * 0.07f) {
                    canvas.drawLine(gx, by + bh * 0.14f, gx, by + bh * 0.86f, paint);
                }
                // One large and two small outlined circles
                setStroke(0xFFFFFFFF, Math.max(2f, bh * 0.025f));
                canvas.drawCircle(bx + bw * 0.2f, by + bh * 0.64f, bh * 0.17f, paint);
                // Kept in locals because the "A" label reuses the same centre.
                float abX = bx + bw * 0.85f, abY = by + bh * 0.56f, abR = bh * 0.10f;
                canvas.drawCircle(abX, abY, abR, paint);
                canvas.drawCircle(bx + bw * 0.73f, by + bh * 0.72f, abR, paint);
                // Filled dot in the large circle, "A" and "B" labels in the small ones
                setFillColor(0xFFFFFFFF);
                canvas.drawCircle(bx + bw * 0.2f, by + bh * 0.64f, bh * 0.07f, paint);
                paint.setTextSize(bh * 0.11f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setFakeBoldText(true);
                // drawText treats y as the baseline, so the 0.04·bh offset drops the glyph toward
                // the circle's centre. CENTER alignment centres it horizontally on x.
                canvas.drawText("A", abX, abY + bh * 0.04f, paint);
                canvas.drawText("B", bx + bw * 0.73f, by + bh * 0.72f + bh * 0.04f, paint);
                break;
            }
        }
    }
}
