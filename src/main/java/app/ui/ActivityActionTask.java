package app.ui;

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
                top.norlazo.return32.CatalogActivity activity = (top.norlazo.return32.CatalogActivity) owner;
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
                return;
        }
    }
}
