/*
 * On click, passes a SlotCloser for the stored slot index to UIHelper.submit; the clicked view is
 * ignored.
 */
package app.ui;

import android.view.View;

public final class PhoneSlotClickListener implements View.OnClickListener {
    public final int index;

    public PhoneSlotClickListener(int index) {
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        UIHelper.submit(new SlotCloser(index));
    }
}
