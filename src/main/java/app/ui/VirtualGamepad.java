package app.ui;

/**
 * The catalog's phone-pad session state; the catalog only holds it.
 */
public final class VirtualGamepad {
}
