package app.ui;

import java.net.Socket;

/**
 * One phone in a slot: its connection (null while it is away) and the name it gave.
 */
public final class ClientSession {
    public Socket client;
    public String name;
    // When its connection dropped.
    public long leftAt;
}
