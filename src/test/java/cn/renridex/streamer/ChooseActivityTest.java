/*
 * Checks the camera choice against the store. Three connections get ids 1 to 3 and the stream ids
 * "c_1", "A,c_1" and "c_2", and only the first two start active. The screen is then built and its
 * spinner is read and changed: it lists two entries, so the "A," row is not listed separately, and
 * picking the second entry leaves id 3 as the only active row.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

import io.objectbox.Box;

/**
 * The camera choice: a spinner entry for each stored camera, whose pair of connections (ids 2p+1
 * and 2p+2, the second an "A," one) a pick makes the active one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseActivityTest {

    @Test
    public void everyCameraIsListedAndAPickActivatesItsPairOnly() {
        ObjectBoxAssume.nativeLibraryLoads();
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        String[] streamIds = {"c_1", "A,c_1", "c_2"};
        for (int i = 0; i < streamIds.length; i++) {
            Connection c = SettingsUtils.newConnection("Cam " + (i + 1), "srt://127.0.0.1:900" + i);
            // Ids are set by hand so the expected string can name them; i = 0, 1, 2 gives ids 1 to
            // 3 and ports 9000 to 9002.
            c.id = i + 1;
            c.streamid = streamIds[i];
            c.active = i < 2;
            box.put(c);
        }
        ChooseActivity screen = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        // Idling the main looper runs the work the screen posted, such as filling the spinner and
        // its selection listener, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = screen.findViewById(R.id.connections_spinner);
        assertEquals(2, spinner.getCount());

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1:false 2:false 3:true", box.getAll().stream().map(c -> c.id + ":" + c.active)
                .collect(Collectors.joining(" ")));
    }
}
