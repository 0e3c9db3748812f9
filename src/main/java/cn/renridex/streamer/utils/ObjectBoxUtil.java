/*
 * Offers a static deepCopy helper over a box of Connection entities that returns null for any box.
 */
package cn.renridex.streamer.utils;

import cn.renridex.streamer.Connection;

import io.objectbox.Box;

public class ObjectBoxUtil {

    public static Box<Connection> deepCopy(Box<Connection> connectionBox) {
        return null;
    }
}
