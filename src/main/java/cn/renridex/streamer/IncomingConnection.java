package cn.renridex.streamer;

/**
 * Connection plus buffering, stored as a separate entity (id 2) from Connection.
 */
public class IncomingConnection extends Connection {
    public int buffering;
}
