/*
 * Entry points into the native library neutronium, loaded by the static initializer the first time
 * the class is used, plus the button codes shared with it.
 */
package top.norlazo.return32;

public final class NativeBridge {
    static { System.loadLibrary("neutronium"); }
    /**
     * Only static members; it cannot be instantiated from outside.
     */
    private NativeBridge() {}
    public static native int glesVersion();
    public static native void setPaths(String rutaBios, String pathJuego, String saveDir);
    public static native void surfaceCreated();
    public static native void surfaceChanged(int w, int h);
    public static native void drawFrame();
    public static native void setSafeScale(float scale);
    public static native void setDisplayHz(float hz);
    public static native void setButton(int pad, int button, boolean press);
    public static native void setGamepads(int mask);
    public static native void pause();
    public static native void resume();
    // Códigos de los botones del mando; cada uno es también la posición de su bit
    // en los estados de botones.
    public static final int SELECT   = 2;
    public static final int START    = 3;
    public static final int UP       = 4;
    public static final int DOWN     = 5;
    public static final int LEFT     = 6;
    public static final int RIGHT    = 7;
    public static final int Y        = 1;
    public static final int A        = 8;
    public static final int B        = 0;
    public static final int X        = 9;
    public static final int L        = 10;
    public static final int R        = 11;
}
