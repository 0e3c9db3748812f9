/*
 * Lists every stored layer as an unchecked checkbox, sorted by zIndex, so the user can pick layers
 * to remove. The base class turns the checked keys into ids and passes them to delete, using the
 * confirmation title and body resources given here. When no layers exist, the fragment pops itself
 * off the back stack instead of showing an empty screen.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.ImageLayerConfig;
import cn.renridex.streamer.ImageLayerConfig_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;

import io.objectbox.Box;

import java.util.List;

public class PreferenceFragmentImageLayerDeleteMultiple extends PreferenceFragmentBaseDeleteMultiple {

    @Override
    protected void loadItems() {
        Context ctx = getCtx();
        if (ctx == null) return;

        final PreferenceScreen prefCat = getPreferenceScreen();
        // Clears earlier rows so reloading does not duplicate them.
        prefCat.removeAll();

        final List<ImageLayerConfig> configs = get();
        // With no layers left, for example after the last one is deleted, it returns to the
        // previous screen at once and skips the base step.
        if (configs.size() == 0) {
            final FragmentActivity context = getActivity();
            if (context != null) {
                context.getSupportFragmentManager().popBackStackImmediate();
            }
            return;
        }

        for (final ImageLayerConfig layer : configs) {
            CheckBoxPreference preference = new CheckBoxPreference(ctx);

            preference.setTitle(layer.name);
            // The key is the numeric layer id. The base class turns checked keys back into
            // the ids passed to delete.
            preference.setKey(Long.toString(layer.id));
            // layer->url format, find file name (after last slash)
            String desc = Uri.decode(layer.url);
            // Same file-name extraction as the layer list: "a/b/c.png" gives "c.png", and a slash
            // only at index 0 keeps the whole string.
            int slash = desc.lastIndexOf('/');
            if (slash > 0) {
                desc = desc.substring(slash + 1);
            }
            preference.setSummary(desc);

            preference.setChecked(false);
            preference.setPersistent(false);

            // Uses the base class's change listener, so checking or unchecking a row reaches the
            // shared delete-selection handling.
            preference.setOnPreferenceChangeListener(mChangeListener);
            prefCat.addPreference(preference);
        }

        // Called after the boxes are added, since the base step counts them.
        super.loadItems();
    }

    protected List<ImageLayerConfig> get() {
        final Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        return box.query().order(ImageLayerConfig_.zIndex).build().find();
    }

    @Override
    void delete(List<Long> ids) {
        final Box<ImageLayerConfig> configBox = ObjectBox.get()
                .boxFor(ImageLayerConfig.class);
        // Removes all chosen records in one call. ids are the record ids taken from the checkbox
        // keys.
        configBox.removeByIds(ids);
    }

    @Override
    int getCnfBody() {
        return R.string.delete_layers_cnf_text;
    }

    @Override
    int getCnfTitle() {
        return R.string.delete_layers_cnf_title;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_layer_manager;
    }
}
