package app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.view.Window;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Phones as joysticks over the same Wi-Fi.
 *
 * A small server on PORT: a plain request gets the pad page (assets/pad.html); the page then keeps
 * a WebSocket open, says its name once and sends its button bits (NativeBridge codes, 0x8000
 * closes the game) as one text line per change.
 */
public abstract class PhonePad {
    public static final int PORT = 8032;
    // How long a phone that dropped keeps its slot for coming back.
    public static final long RECONNECT_MILLIS = 15000;
    public static String padHost;
    public static final Set<Window> immersiveWindows = new HashSet<>();
    public static ServerSocket server;
    public static byte[] page;
    // Where the phones' buttons go: the emulator while it is in front, else nowhere.
    public static GamepadListener listener;
    // Each slot's buttons as its phone last sent them.
    public static final int[] pads = new int[4];

    // Starts the server, once per process.
    public static synchronized void start(Context context) {
        if (server != null) return;
        try {
            page = EmulatorState.readStream(context.getAssets().open("pad.html"));
            ServerSocket socket = new ServerSocket();
            // A restarted app takes the port again at once.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            server = socket;
            new Thread(new PadServer(null)).start();
        } catch (IOException e) {
            // The port is taken: no phones for now; the next call tries again.
        }
    }

    // The pad page's address: padHost, or else this device's own Wi-Fi address.
    public static String address(Context context) {
        start(context);
        String host = padHost;
        if (host == null) {
            int ip = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getIpAddress();
            // The address comes low byte first.
            host = (ip & 255) + "." + (ip >> 8 & 255) + "." + (ip >> 16 & 255) + "." + (ip >>> 24);
        }
        return "http://" + host + ":" + PORT + "/";
    }

    public static void attach(Activity activity, GamepadListener listener) {
        start(activity);
        PhonePad.listener = listener;
        // The phones already connected count at once.
        changed(-1, 0);
    }

    // On pause: the phones' buttons are released and go nowhere until the next attach.
    public static synchronized void reset() {
        listener = null;
        Arrays.fill(pads, 0);
    }

    public static void applyImmersive(Window window) {
        immersiveWindows.add(window);
    }

    // Records a slot's buttons (slot -1: none) and hands every pad and the connected slots on.
    public static synchronized void changed(int slot, int bits) {
        if (slot >= 0) pads[slot] = bits;
        if (listener == null) return;
        int flags = 0;
        synchronized (UIHelper.sessionLock) {
            for (int i = 0; i < 4; i++) {
                if (UIHelper.sessions[i] != null && UIHelper.sessions[i].client != null) flags |= 1 << i;
            }
        }
        listener.onButtonsChanged(pads.clone(), flags);
    }

    // Gives a phone a slot: its own again when it comes back in time, else the first free one;
    // -1 when all four are taken.
    public static int join(String name, Socket client) {
        synchronized (UIHelper.sessionLock) {
            int slot = -1;
            for (int i = 0; i < 4; i++) {
                ClientSession s = UIHelper.sessions[i];
                if (!UIHelper.isSlotActive(i)) {
                    if (slot < 0) slot = i;
                } else if (s.client == null && s.name.equals(name)) {
                    slot = i;
                    break;
                }
            }
            if (slot >= 0) {
                ClientSession session = new ClientSession();
                session.client = client;
                session.name = name;
                UIHelper.sessions[slot] = session;
            }
            return slot;
        }
    }

    // One connection: a WebSocket request is a phone, any other request gets the pad page.
    public static void serve(Socket socket) {
        int slot = -1;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String key = null;
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            }
            if (key == null) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + page.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(page);
                return;
            }
            // The handshake's answer is the key with the protocol's fixed GUID, hashed.
            byte[] accept = MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + Base64.encodeToString(accept, Base64.NO_WRAP) + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The phone's first line is its name.
            slot = join(readFrame(in), socket);
            if (slot < 0) {
                bye(socket, "All four players are taken");
                return;
            }
            send(out, "P" + (slot + 1));
            changed(slot, 0);
            // Then one line per change, until the phone goes; a line that is no number ends it too.
            while (true) changed(slot, Integer.parseInt(readFrame(in).trim()));
        } catch (Exception e) {
            // The phone went away or was disconnected.
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (slot >= 0) {
                synchronized (UIHelper.sessionLock) {
                    ClientSession s = UIHelper.sessions[slot];
                    // Still this phone's slot (not freed from the dialog): it waits for the phone.
                    if (s != null && s.client == socket) {
                        s.client = null;
                        s.leftAt = System.currentTimeMillis();
                    }
                }
                changed(slot, 0);
            }
        }
    }

    // Tells the phone why, then closes cleanly, so its page does not reconnect.
    public static void bye(Socket socket, String why) {
        try {
            OutputStream out = socket.getOutputStream();
            send(out, why);
            out.write(new byte[]{(byte) 0x88, 0});
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // One short text frame to the phone (under 126 bytes; a server's frames are not masked).
    public static void send(OutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        out.write(new byte[]{(byte) 0x81, (byte) data.length});
        out.write(data);
    }

    // One line of the request, without its CR LF.
    public static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.readUnsignedByte()) != '\n'; ) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    // The phone's next text frame (browsers mask theirs); other frames are skipped and a close
    // frame ends the connection.
    public static String readFrame(DataInputStream in) throws IOException {
        while (true) {
            int op = in.readUnsignedByte() & 15;
            int length = in.readUnsignedByte() & 127;
            if (length == 126) length = in.readUnsignedShort();
            byte[] mask = new byte[4];
            byte[] data = new byte[length];
            in.readFully(mask);
            in.readFully(data);
            for (int i = 0; i < length; i++) data[i] ^= mask[i & 3];
            if (op == 8) throw new EOFException();
            if (op == 1) return new String(data, StandardCharsets.UTF_8);
        }
    }
}
