/*
 * Shows every stored image layer ordered by z-index, followed by an add button and a
 * delete-multiple entry. The list is rebuilt in each onResume, so changes made in the editor
 * appear on return. Clicking a layer or the add button puts the layer into
 * DataHolder.EDITED_LAYER, or clears it for a new layer, and then replaces this fragment with
 * PreferenceFragmentImageLayerEditor on the back stack.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.ImageLayerConfig;
import cn.renridex.streamer.ImageLayerConfig_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows a list of image layers for the user to
 * create or edit.
 */
public class PreferenceFragmentImageLayerManager extends PreferenceFragmentBase {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PreferenceFragment overrides
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // The XML only supplies a preference screen; loadLayers fills in all entries at runtime.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
    }

    @Override
    public void onResume() {
        // Reloading here rather than once in onCreatePreferences picks up records that the editor
        // saved or deleted.
        super.onResume();
        loadLayers();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Preference click listener
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String KEY_ADD = "add_layer";

    /**
     * Layer entries use the record id as their key, so any key other than KEY_ADD is parsed as a
     * long id.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        String key = preference.getKey();
        if (KEY_ADD.equals(key)) {
            addLayer();
        } else {
            FragmentActivity activity = getActivity();
            if (activity == null)
                return false;

            Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
            ImageLayerConfig layer = box.get(Long.parseLong(key));
            // The editor reads the layer from DataHolder in loadRecord, so it must be stored
            // before the transaction commits.
            DataHolder.getInstance().put(DataHolder.EDITED_LAYER, layer);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.settings, new PreferenceFragmentImageLayerEditor(),
                    PreferenceFragmentImageLayerEditor.fragmentTag)
                    .addToBackStack(null)
                    .commit();
        }
        // Returns false for both branches, letting the preference framework continue its own click
        // handling.
        return false;
    };

    private void addLayer() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Clearing the handoff entry makes the editor open in "new layer" mode, with the new
            // panel visible and a fresh z-order.
            DataHolder.getInstance().remove(DataHolder.EDITED_LAYER);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.settings, new PreferenceFragmentImageLayerEditor(),
                    PreferenceFragmentImageLayerEditor.fragmentTag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void loadLayers() {
        Context ctx = getCtx();
        if (ctx == null)
            return;

        PreferenceScreen screen = getPreferenceScreen();
        // Clears all entries first so that repeated onResume calls do not duplicate them.
        screen.removeAll();

        List<ImageLayerConfig> list = getList();
        for (ImageLayerConfig record : list) {
            String key = Long.toString(record.id);
            // The summary is the decoded URL after its last slash, for example "a/b/c.png" becomes
            // "c.png"; a slash only at index 0 keeps the whole text.
            String text = Uri.decode(record.url);
            int slash = text.lastIndexOf('/');
            if (slash > 0)
                text = text.substring(slash + 1);

            PreferenceScreen preference = getPreferenceManager().createPreferenceScreen(ctx);
            preference.setTitle(record.name);
            preference.setKey(key);
            preference.setSummary(text);
            // Entries are not persisted, since they only mirror database records.
            preference.setPersistent(false);
            preference.setOnPreferenceClickListener(mClickListener);
            screen.addPreference(preference);
        }

        Preference preference = buttonPreference(ctx, KEY_ADD, R.string.pref_add_layer_title, mClickListener);
        screen.addPreference(preference);

        // The delete-multiple entry opens PreferenceFragmentImageLayerDeleteMultiple and is
        // disabled when there are no layers to delete.
        preference = getPreferenceManager().createPreferenceScreen(ctx);
        ((PreferenceScreen) preference).setFragment(PreferenceFragmentImageLayerDeleteMultiple.class.getName());
        preference.setTitle(getString(R.string.delete_multiple));
        preference.setPersistent(false);
        preference.setEnabled(list.size() > 0);
        screen.addPreference(preference);
    }

    protected List<ImageLayerConfig> getList() {
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        // Sorted by ascending zIndex and copied into a new ArrayList, so the caller gets its own
        // list.
        return new ArrayList<>(box.query().order(ImageLayerConfig_.zIndex).build().find());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // metadata
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_layer_manager;
    }
}
