package app.ui;

import java.io.IOException;
import java.net.Socket;

/**
 * The phone pad server's threads: without a socket it takes the connections, with one it serves it.
 */
public final class PadServer implements Runnable {
    public final Socket socket;

    public PadServer(Socket socket) {
        this.socket = socket;
    }

    @Override
    public final void run() {
        if (socket != null) {
            PhonePad.serve(socket);
            return;
        }
        try {
            // Each connection gets its own thread; the loop lasts as long as the process.
            while (true) new Thread(new PadServer(PhonePad.server.accept())).start();
        } catch (IOException ignored) {
        }
    }
}
