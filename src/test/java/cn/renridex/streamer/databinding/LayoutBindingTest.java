/*
 * Inflates every generated view-binding class found in the compiled classes directory through its
 * static inflate(LayoutInflater) and checks that each one yields a root view. The inflater carries
 * the app theme so that theme attributes in the layouts resolve.
 */
package cn.renridex.streamer.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.renridex.streamer.R;

@RunWith(RobolectricTestRunner.class)
public class LayoutBindingTest {

    /** Each binding's bind() throws when its layout lacks an id or holds another view class there. */
    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // A path relative to the working directory, so the test must run from the module root;
        // list() returns null when the directory is missing.
        String[] names = new File("target/classes/cn/renridex/streamer/databinding").list();
        assertNotNull(names);
        int inflated = 0;
        for (String name : names) {
            // Only classes whose names end in Binding.class are taken; any other class file in the
            // directory is skipped.
            if (!name.endsWith("Binding.class")) continue;
            Class<?> binding = Class.forName("cn.renridex.streamer.databinding." + name.replace(".class", ""));
            ViewBinding b = (ViewBinding) binding.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
            assertNotNull(name, b.getRoot());
            inflated++;
        }
        // Keeps an empty directory from passing with nothing checked.
        assertTrue(inflated > 0);
    }
}
