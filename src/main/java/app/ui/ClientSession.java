package app.ui;

import java.net.Socket;

/**
 * One phone in a slot: its connection (null while it is away) and the last thing it said.
 */
public final class ClientSession {
    public Socket client;
    public String lastMessage;
    // When its connection dropped.
    public long leftAt;
}
