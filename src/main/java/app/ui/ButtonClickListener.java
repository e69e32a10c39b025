package app.ui;

import android.view.View;

import top.norlazo.return32.CatalogActivity;

/**
 * Every catalog button: 0 Rate, 1 Share, 2 Report, 3 genre, 4 Phone joystick, 5 account,
 * 6 Credits, 7 action, 8 Delete, 9 search, 10 Clear card, 11 Website.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final CatalogActivity activity;
    public final int kind;

    public ButtonClickListener(CatalogActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        final CatalogActivity activity = this.activity;
        final GameInfo game = activity.selectedGame;
        switch (kind) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                // The phone joystick dialog: the picture, the pad page's address as a QR code and as
                // text, and who plays in each slot with a button per phone that disconnects it.
                // Opening it turns the phone pad on for the emulator.
                activity.getSharedPreferences("phonepad", 0).edit().putBoolean("on", true).apply();
                GamepadRegistry.register(activity, false);
                String address = PhonePad.address(activity);
                android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
                box.setOrientation(android.widget.LinearLayout.VERTICAL);
                box.setPadding(Ui.dpToPx(activity, 24), 0, Ui.dpToPx(activity, 24), 0);
                box.addView(new ConnectionView(activity));
                android.widget.LinearLayout codeRow = new android.widget.LinearLayout(activity);
                codeRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
                android.widget.ImageView code = new android.widget.ImageView(activity);
                code.setImageBitmap(CatalogActivity.createQrCode(address));
                codeRow.addView(code, new android.widget.LinearLayout.LayoutParams(Ui.dpToPx(activity, 140), Ui.dpToPx(activity, 140)));
                android.widget.LinearLayout side = new android.widget.LinearLayout(activity);
                side.setOrientation(android.widget.LinearLayout.VERTICAL);
                android.widget.TextView how = Ui.createTextView(activity, 14, 0xFF8F8CB3, Ui.sansTypeface);
                how.setText("Scan the code with a phone on the same Wi-Fi, or open");
                side.addView(how);
                android.widget.TextView link = Ui.createTextView(activity, 18, 0xFFECEAFF, Ui.sansMediumTypeface);
                link.setText(address);
                side.addView(link);
                android.widget.TextView status = Ui.createTextView(activity, 14, 0xFF8F8CB3, Ui.sansTypeface);
                side.addView(status, activity.marginlp(0, 8));
                android.widget.LinearLayout.LayoutParams sideParams = new android.widget.LinearLayout.LayoutParams(0, -2, 1);
                sideParams.leftMargin = Ui.dpToPx(activity, 16);
                codeRow.addView(side, sideParams);
                box.addView(codeRow);
                android.widget.TextView[] rows = new android.widget.TextView[4];
                android.widget.TextView[] disconnect = new android.widget.TextView[4];
                for (int i = 0; i < 4; i++) {
                    android.widget.LinearLayout row = new android.widget.LinearLayout(activity);
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    rows[i] = Ui.createTextView(activity, 15, 0xFF8F8CB3, Ui.sansTypeface);
                    row.addView(rows[i], new android.widget.LinearLayout.LayoutParams(0, -2, 1));
                    disconnect[i] = Ui.createButton(activity, "Disconnect", false);
                    disconnect[i].setMinWidth(0);
                    disconnect[i].setOnClickListener(new PhoneSlotClickListener(i));
                    row.addView(disconnect[i]);
                    box.addView(row, new android.widget.LinearLayout.LayoutParams(-1, -2));
                }
                android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
                scroll.addView(box);
                android.app.AlertDialog dialog = activity.newDialog().setTitle("Phone joystick").setView(scroll)
                        .setPositiveButton("Done", null).show();
                // Fills the rows now and then follows the phones and gamepads until the dialog closes.
                new StatusUpdater(activity, dialog, status, rows, disconnect).run();
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                return;
            default:
                return;
        }
    }
}
