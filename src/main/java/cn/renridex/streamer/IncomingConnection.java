/*
 * Entity reusing all of Connection's fields and adding an int buffering value.
 */
package cn.renridex.streamer;

import io.objectbox.annotation.Entity;

@Entity
public class IncomingConnection extends Connection {
    public int buffering;
}
