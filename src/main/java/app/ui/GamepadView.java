package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen gamepad: a stick on the left, the A, B, X and Y buttons at the
 * bottom right, and L, R and START along the top. Everything is drawn from
 * coordinates computed in onSizeChanged, and the pressed buttons are pushed
 * into EmulatorState as a bit mask.
 */
public final class GamepadView extends View {
	// Pad bit numbers, used as 1 << id.
	private static final int J_B = 0, J_Y = 1, J_START = 3;
	private static final int J_UP = 4, J_DOWN = 5, J_LEFT = 6, J_RIGHT = 7;
	private static final int J_A = 8, J_X = 9, J_L = 10, J_R = 11;

	/** Button array index → pad bit. Order is fixed: drawing/hit-testing index by it. */
	public static final int[] BUTTON_BITS = { J_A, J_B, J_X, J_Y, J_L, J_R, J_START };
	/**
	 * Labels and colours share BUTTON_BITS indexing: 0 to 3 are round face buttons, 4 to 6 are L,
	 * R and START; buttonAt and onDraw hard-code this split.
	 */
	public static final String[] BUTTON_LABELS = { "A", "B", "X", "Y", "L", "R", "START" };

	// A,B,X,Y tinted; L/R/Start neutral.
	public static final int[] BUTTON_COLORS = {
		0xFFFF7020, // A orange
		0xFFFFC030, // B yellow
		0xFF40A0FF, // X blue
		0xFF40D080, // Y green
		0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF
	};

	public static final int BUTTON_COUNT = BUTTON_BITS.length;

	private static final float ALPHA_ACTIVE = 1.0f;

	// Layout (recomputed on size change).
	public float stickX, stickY, stickRadius;
	// Where the stick returns when its finger is lifted.
	public float stickHomeX, stickHomeY;
	public float knobX, knobY;
	public final float[] buttonX = new float[BUTTON_BITS.length];
	public final float[] buttonY = new float[BUTTON_BITS.length];
	public float buttonRadius;
	// Size of the L and R buttons, then of the START button.
	public float shoulderWidth, shoulderHeight, startWidth, startHeight;

	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF rect = new RectF();

	// Touch state: which pointer owns the stick, which buttons are pressed, and
	// the bitmask currently pushed into EmulatorState so it is only set on change.
	public int stickPointer = -1;
	public final boolean[] pressed = new boolean[BUTTON_BITS.length];
	public int pushedButtons = 0;
	public float alpha = ALPHA_ACTIVE;

	public GamepadView(Context context) {
		super(context);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// All sizes scale with the shorter side; for 1080 by 600: size 600, margin 24, stick
		// radius 90, stick centre x 136.5, button radius 48, spread 72.
		int size = Math.min(width, height);
		float margin = size * 0.04f;
		stickRadius = size * 0.15f;
		// Stick bottom-left, face buttons bottom-right, L, R and START along the top.
		stickX = margin + stickRadius * 1.25f;
		stickHomeX = stickX;
		knobX = stickX;
		stickY = height - margin - stickRadius * 1.25f;
		stickHomeY = stickY;
		knobY = stickY;

		buttonRadius = size * 0.08f;
		float spread = buttonRadius * 1.5f;
		// Inset so A's right edge and B's bottom edge sit exactly on the margin.
		float right = width - margin - spread - buttonRadius;
		float bottom = height - margin - spread - buttonRadius;
		// Diamond: A right, B below, X above, Y left.
		buttonX[0] = right + spread; buttonY[0] = bottom;
		buttonX[1] = right; buttonY[1] = bottom + spread;
		buttonX[2] = right; buttonY[2] = bottom - spread;
		buttonX[3] = right - spread; buttonY[3] = bottom;

		shoulderWidth = size * 0.22f;
		shoulderHeight = size * 0.11f;

		startWidth = size * 0.20f;
		startHeight = buttonRadius;
		// L top-left, R top-right, START top-centre.
		buttonX[4] = margin + shoulderWidth / 2f;
		buttonY[4] = margin + shoulderHeight / 2f;
		buttonX[5] = width - margin - shoulderWidth / 2f;
		buttonY[5] = margin + shoulderHeight / 2f;
		buttonX[6] = width / 2f;
		// START is buttonRadius tall, so centring it half that below the margin puts its top edge
		// on the margin.
		buttonY[6] = margin + buttonRadius / 2f;

		// At least 2 pixels, so the outline stays visible on small views.
		strokePaint.setStrokeWidth(Math.max(2f, size * 0.006f));
	}

	/** Hit-tests (x, y) against the buttons; returns the button index or -1. */
	public int buttonAt(float x, float y) {
		// Rectangular buttons are tested first, so they win any overlap; their hit box is 1.3
		// times the drawn width and 1.8 times the drawn height.
		for (int i = 4; i < BUTTON_BITS.length; i++) {
			float hw = (i == 6 ? startWidth : shoulderWidth) * 0.65f;
			float hh = (i == 6 ? startHeight : shoulderHeight) * 0.9f;
			if (Math.abs(x - buttonX[i]) < hw && Math.abs(y - buttonY[i]) < hh) return i;
		}
		// The nearest face button within 1.6 radii wins; with radius 48 that is 76.8 pixels, wider
		// than the 72-pixel spread, so zones overlap and distance decides.
		double best = buttonRadius * 1.6f;
		int bestIndex = -1;
		for (int i = 0; i < 4; i++) {
			double d = Math.hypot(x - buttonX[i], y - buttonY[i]);
			if (d < best) { best = d; bestIndex = i; }
		}
		return bestIndex;
	}

	/** Shows or hides the pad and redraws when that changes. */
	public void setHighlighted(boolean active) {
		float target = active ? ALPHA_ACTIVE : 0f;
		if (target != alpha) {
			alpha = target;
			invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// A hidden pad draws nothing, but touches still work and show it again.
		if (alpha <= 0f) return;
		// Stick base ring and knob.
		strokePaint.setAlpha(90);
		canvas.drawCircle(stickX, stickY, stickRadius, strokePaint);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setAlpha(stickPointer >= 0 ? 110 : 60);
		canvas.drawCircle(knobX, knobY, stickRadius * 0.42f, fillPaint);

		textPaint.setTextSize(buttonRadius * 0.8f);
		for (int i = 0; i < 4; i++) {
			fillPaint.setColor(BUTTON_COLORS[i]);
			fillPaint.setAlpha(pressed[i] ? 160 : 70);
			canvas.drawCircle(buttonX[i], buttonY[i], buttonRadius, fillPaint);
			strokePaint.setAlpha(120);
			canvas.drawCircle(buttonX[i], buttonY[i], buttonRadius, strokePaint);
			textPaint.setAlpha(220);
			canvas.drawText(BUTTON_LABELS[i], buttonX[i], buttonY[i] + textPaint.getTextSize() * 0.36f, textPaint);
		}
		for (int i = 4; i < BUTTON_BITS.length; i++) {
			float width = (i == 6 ? startWidth : shoulderWidth) / 2f;
			float height = (i == 6 ? startHeight : shoulderHeight) / 2f;
			rect.set(buttonX[i] - width, buttonY[i] - height, buttonX[i] + width, buttonY[i] + height);
			fillPaint.setColor(Color.WHITE);
			fillPaint.setAlpha(pressed[i] ? 120 : 40);
			// A corner radius of half the height gives rounded pill ends.
			canvas.drawRoundRect(rect, height, height, fillPaint);
			strokePaint.setAlpha(100);
			canvas.drawRoundRect(rect, height, height, strokePaint);
			textPaint.setTextSize(height * (i == 6 ? 0.85f : 1.1f));
			textPaint.setAlpha(200);
			canvas.drawText(BUTTON_LABELS[i], buttonX[i], buttonY[i] + textPaint.getTextSize() * 0.36f, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch shows the pad.
		setHighlighted(true);

		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();

		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			float px = event.getX(actionIndex);
			float py = event.getY(actionIndex);
			// Touches in the left 40% that don't land on a button grab the stick; the
			// stick then moves to the finger when it lands far from the home spot.
			if (stickPointer < 0 && px < getWidth() * 0.4f && buttonAt(px, py) < 0) {
				stickPointer = event.getPointerId(actionIndex);
				if (Math.hypot(px - stickHomeX, py - stickHomeY) > stickRadius * 1.2f) {
					// The moved stick stays within the left 40%, below the L and R row, and above
					// the bottom edge.
					stickX = Math.max(stickRadius, Math.min(px, getWidth() * 0.4f - stickRadius));
					stickY = Math.max(stickRadius + shoulderHeight, Math.min(py, getHeight() - stickRadius));
				}
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			// Cancel releases the stick whichever pointer owned it.
			if (action == MotionEvent.ACTION_CANCEL || event.getPointerId(actionIndex) == stickPointer) {
				stickPointer = -1;
				stickX = stickHomeX;
				stickY = stickHomeY;
			}
		}

		// State is rebuilt from every pointer on each event, so sliding a finger from one button
		// to another switches them.
		boolean[] newPressed = new boolean[BUTTON_BITS.length];
		int buttons = 0;
		knobX = stickX;
		knobY = stickY;
		for (int i = 0; i < event.getPointerCount(); i++) {
			// The lifting pointer is still reported in this event, so it is skipped.
			boolean releasing = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
					&& i == actionIndex;
			if (releasing || action == MotionEvent.ACTION_CANCEL) continue;
			float px = event.getX(i);
			float py = event.getY(i);
			if (event.getPointerId(i) == stickPointer) {
				float vx = px - stickX;
				float vy = py - stickY;
				double distance = Math.hypot(vx, vy);
				double clamped = Math.min(distance, stickRadius);
				// A finger exactly on the centre would divide by zero; the knob then stays
				// centred.
				if (distance > 0) {
					knobX = (float) (stickX + vx / distance * clamped);
					knobY = (float) (stickY + vy / distance * clamped);
				}
				// Overlapping 135° sectors give eight directions, diagonals included.
				if (distance > stickRadius * 0.25f) {
					double angle = Math.toDegrees(Math.atan2(-vy, vx));
					if (angle < 0) angle += 360;
					if (angle > 292.5 || angle < 67.5) buttons |= 1 << J_RIGHT;
					if (angle > 112.5 && angle < 247.5) buttons |= 1 << J_LEFT;
					if (angle > 22.5 && angle < 157.5) buttons |= 1 << J_UP;
					if (angle > 202.5 && angle < 337.5) buttons |= 1 << J_DOWN;
				}
			} else {
				int button = buttonAt(px, py);
				if (button >= 0) {
					newPressed[button] = true;
					buttons |= 1 << BUTTON_BITS[button];
				}
			}
		}
		System.arraycopy(newPressed, 0, pressed, 0, pressed.length);
		// The mask is pushed only when it changes, not on every move.
		if (buttons != pushedButtons) {
			pushedButtons = buttons;
			// Both writes happen while holding the EmulatorState class lock, so other code locking
			// that class sees the mask and its application together.
			synchronized (EmulatorState.class) {
				EmulatorState.extraButtons = buttons;
				EmulatorState.applyButtons();
			}
		}
		invalidate();
		// Every touch is consumed, including those that hit nothing.
		return true;
	}

}
