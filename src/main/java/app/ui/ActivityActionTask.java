package app.ui;

import java.io.File;
import java.io.IOException;

import top.norlazo.return32.CatalogActivity;
import top.norlazo.return32.EmulatorActivity;
import top.norlazo.return32.NativeBridge;

/**
 * Kind 3: runs an ActionFactory off the UI thread. Kind 7: starts the emulator.
 */
public final class ActivityActionTask implements Runnable {
    public final Object owner;
    public final Object payload;
    public final int kind;

    public ActivityActionTask(Object owner, Object payload, int kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                CatalogActivity activity = (CatalogActivity) owner;
                try {
                    // The request runs here, off the UI thread; its follow-up runs on it.
                    activity.mainHandler.post(((ActionFactory) payload).run());
                } catch (ApiException e) {
                    // No connection, session expired, the game left the catalog...
                    activity.mainHandler.post(new ActivityTask(activity, 12, e.getMessage()));
                }
                return;
            }
            default:
                // Kind 7, on its own thread: the BIOS, the core's paths and the memory card come
                // first, then the GL view is built on the UI thread.
                final EmulatorActivity emulator = (EmulatorActivity) owner;
                File bios = new File(emulator.getFilesDir(), "Vircon32Bios.v32");
                try {
                    emulator.copyBios(bios);
                } catch (IOException e) {
                    // Without a BIOS the core cannot start, so the screen closes.
                    emulator.runOnUiThread(new ActivityAction(emulator, 3));
                    return;
                }
                // Play passes the game's id and whether it is zipped; the card's name comes from them.
                GameInfo game = new GameInfo();
                game.id = emulator.getIntent().getStringExtra("id");
                game.zipped = emulator.getIntent().getBooleanExtra("zipped", false);
                NativeBridge.setPaths(bios.getPath(), (String) payload,
                        EmulatorState.getSaveFile(emulator, game).getParent());
                // Signed in, the server's card replaces the local one before the game starts.
                if (AuthHelper.loadProfile(emulator) != null) {
                    emulator.runOnUiThread(new ActivityAction(emulator, 1));
                    EmulatorState.syncCardFromServer(emulator, game);
                }
                emulator.runOnUiThread(new ActivityAction(emulator, 2));
                return;
        }
    }
}
