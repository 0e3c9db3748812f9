/*
 * Checks that one row of each stored entity type survives an ObjectBox round trip under
 * Robolectric. Each object gets a non-default value in every public field, is put, is read back by
 * the id put returned, and is compared field by field through reflection. The test first calls
 * ObjectBoxAssume, which skips it off x86_64 when the native library cannot load.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.objectbox.Box;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ObjectBoxTest {

    @Test
    public void everyEntityRoundTrips() throws Exception {
        // Must run before any ObjectBox.get(), so that where the library cannot load off x86_64
        // the test is skipped rather than failed.
        ObjectBoxAssume.nativeLibraryLoads();

        Connection connection = new Connection();
        fillConnection(connection);
        // A nonzero id set before put; the next assertion checks that put keeps it, so the row is
        // read back at 5.
        connection.id = 5; // assignable: kept as given
        Box<Connection> connections = ObjectBox.get().boxFor(Connection.class);
        assertEquals(5, connections.put(connection));
        assertSameFields(connection, connections.get(5));

        IncomingConnection incoming = new IncomingConnection();
        fillConnection(incoming);
        // IncomingConnection is accepted by fillConnection, so it is a Connection subtype;
        // buffering is the one field it adds and is filled here.
        incoming.buffering = 1500;
        Box<IncomingConnection> incomings = ObjectBox.get().boxFor(IncomingConnection.class);
        long incomingId = incomings.put(incoming);
        // ObjectBox treats id 0 as not yet stored, so a nonzero result shows that put assigned an
        // id.
        assertNotEquals(0, incomingId);
        assertSameFields(incoming, incomings.get(incomingId));

        ImageLayerConfig layer = new ImageLayerConfig();
        layer.name = "Logo";
        layer.url = "https://media.streamer.example/logo.png";
        layer.cacheUrl = "/cache/logo.png";
        layer.active = true;
        layer.zIndex = 3;
        // 0.25, 0.5 and 0.75 are exact in binary, so the boxed Float equality in assertSameFields
        // cannot fail through rounding.
        layer.displaySize = 0.25f;
        layer.displayPosX = 0.5f;
        layer.displayPosY = 0.75f;
        Box<ImageLayerConfig> layers = ObjectBox.get().boxFor(ImageLayerConfig.class);
        long layerId = layers.put(layer);
        assertNotEquals(0, layerId);
        assertSameFields(layer, layers.get(layerId));
    }

    /** A distinct, non-default value in every Connection field. */
    private static void fillConnection(Connection c) {
        c.name = "Camera 1";
        c.url = "srt://127.0.0.1:9000";
        c.mode = 2;
        c.active = true;
        c.username = "user";
        c.password = "secret";
        c.auth = 3;
        c.passphrase = "passphrase12";
        c.pbkeylen = 16;
        c.latency = 2000;
        c.maxbw = 5000000;
        c.streamid = "stream-1";
        c.srtMode = 1;
        c.retransmitalgo = 4;
        c.ristProfile = 6;
    }

    /** Compares every public field, inherited ones included. */
    private static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
        // get returns null for an id with no row, and field.get(null) on an instance field would
        // throw instead of reporting the missing row.
        assertNotNull(actual);
        // getFields lists only public fields, inherited ones included; the field name is the
        // failure message, and field.get boxes primitives so equals compares them.
        for (Field field : expected.getClass().getFields()) {
            assertEquals(field.getName(), field.get(expected), field.get(actual));
        }
    }
}
