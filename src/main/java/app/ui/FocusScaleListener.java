/*
 * Scales a view to 105% when it gains focus and back to 100% when it loses it, over 120 ms.
 */
package app.ui;

import android.view.View;

public final class FocusScaleListener implements View.OnFocusChangeListener {

	@Override
	public void onFocusChange(View view, boolean focused) {
		view.animate()
				.scaleX(focused ? 1.05f : 1.0f)
				.scaleY(focused ? 1.05f : 1.0f)
				.setDuration(120)
				.start();
	}

}
