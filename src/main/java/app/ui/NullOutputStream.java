/*
 * A stream sink: writes return at once, and flush and close keep OutputStream's no-op defaults.
 */
package app.ui;

import java.io.OutputStream;

// Discards everything written to it.
public final class NullOutputStream extends OutputStream {
    @Override public void write(byte[] b, int off, int len)    { }
    @Override public void write(int b)                         { }
}
