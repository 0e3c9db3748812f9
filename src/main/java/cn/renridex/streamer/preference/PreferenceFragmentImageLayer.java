/*
 * Builds the image-layer settings screen from the layer records stored in ObjectBox, and rebuilds
 * it on each resume so changes made in the editor or manager fragments appear. Each layer becomes
 * a checkbox whose toggle writes the active flag straight back to its record. Tapping a layer row
 * stores the record in DataHolder and swaps in the editor fragment. The same layer list feeds the
 * standby and pause multi-select lists, whose stored ids are pruned to layers that still exist.
 * The check button starts an OverlayLoader whose per-layer callbacks append to a shared
 * StringBuilder, and its completion callback posts a dialog with the collected text to the main
 * thread.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.ImageLayerConfig;
import cn.renridex.streamer.ImageLayerConfig_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.overlay.OverlayLoader;
import cn.renridex.streamer.overlay.OverlayLoaderListener;
import cn.renridex.streamer.overlay.OverlayPreviewActivity;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreferenceFragmentImageLayer extends PreferenceFragmentBase implements OverlayLoaderListener {
    private static final String KEY_ADD = "add_layer";

    /**
     * Maps a layer id string to its name. loadLayers refills it and getLayersListString reads it,
     * so summaries only name layers present at the last load.
     */
    private final Map<String, String> layerIdMap = new HashMap<>();
    /**
     * Shared by the standby and pause lists. It refreshes the summary from the new selection
     * before the value is stored, and a preference with no key has its change rejected.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (final Preference preference, final Object newValue) -> {
        if (preference.getKey() == null) return false;
        if (preference instanceof MultiSelectListPreference) {
            preference.setSummary(getLayersListString((Set<String>) newValue));
        }
        return true;
    };
    /**
     * Returns false, so the click is not marked as handled and default handling still runs.
     */
    private final Preference.OnPreferenceClickListener mClickListener = (final Preference preference) -> {
        final String key = preference.getKey();
        if (KEY_ADD.equals(key)) {
            addLayer();
        }
        return false;
    };

    private ActivityResultLauncher<Intent> mOverlayPreviewResultLauncher;
    /**
     * This field and mLoadResult exist only during a test run: testLayers sets them, the loader
     * callbacks read them, and showLoadResult clears them.
     */
    OverlayLoader mTestOverlay;
    StringBuilder mLoadResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because the Activity Result API needs
        // registration before the fragment starts. The preview's result is ignored.
        mOverlayPreviewResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // do nothing
            });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_image_layers);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the list reflects edits made in fragments
        // opened from this screen.
        loadLayers();
        OverlayLoader.clearCache();
    }

    @Override
    public void onPause() {
        // Cancels an unfinished layer test when the screen leaves the foreground.
        if (mTestOverlay != null) mTestOverlay.cancel(true);
        super.onPause();
    }


    /* ******************************************************************
     * Display and select
     * ***************************************************************** */

    private void loadLayers() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        Preference pref = findPreference(ctx.getString(R.string.layers_list_category_key));
        if (pref == null) return;

        PreferenceCategory layersCategory = (PreferenceCategory) pref;
        // Clears the old rows first, otherwise each resume would add a second copy of every layer.
        layersCategory.removeAll();

        final List<ImageLayerConfig> configs = getList();
        final List<String> layerNames = new ArrayList<>();
        final List<String> layerIds = new ArrayList<>();
        final Set<String> setIds = new HashSet<>();
        layerIdMap.clear();
        for (final ImageLayerConfig layer : configs) {
            // The record id as a string is used as the checkbox key, as the entry value in both
            // lists and as the layerIdMap key. setEdited and setActive parse it back with
            // Long.parseLong.
            final String layerId = Long.toString(layer.id);
            layerNames.add(layer.name);
            layerIds.add(layerId);
            layerIdMap.put(layerId, layer.name);
            setIds.add(layerId);
            // The callback gets the row's key, which is the layer id. It loads that record into
            // DataHolder, then replaces the settings container with the editor and adds the
            // transaction to the back stack, so Back returns here.
            CheckBoxPreference preference = new ConnectionPreference(ctx,(final String key) -> {
                final FragmentActivity context = getActivity();
                if (context == null) return;

                // set edited element in DataHolder
                setEdited(key);

                context.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.settings, new PreferenceFragmentImageLayerEditor(), PreferenceFragmentImageLayerEditor.fragmentTag)
                        .addToBackStack(null)
                        .commit();
            });

            // layer->url format, find file name (after last slash)
            String desc = Uri.decode(layer.url);
            // Shows only the decoded file name. For example "a/b/my%20logo.png" decodes to "a/b/my
            // logo.png", the last slash is at index 3, and the summary becomes "my logo.png". A
            // slash only at index 0 fails the > 0 test, so "/x.png" is shown whole.
            int slash = desc.lastIndexOf('/');
            if (slash > 0) {
                desc = desc.substring(slash + 1);
            }

            preference.setTitle(layer.name);
            preference.setKey(layerId);
            preference.setSummary(desc);

            preference.setChecked(layer.active);
            // Not persisted to SharedPreferences, because the active flag lives in the ObjectBox
            // record.
            preference.setPersistent(false);

            preference.setOnPreferenceChangeListener((final Preference pref1, final Object newPreviewValue) -> {
                final String key1 = pref1.getKey();
                if (key1 == null) return false;
                // Saves the new checked state to the record at once. Returning true lets the
                // checkbox show the change.
                setActive(key1, (Boolean) newPreviewValue);
                return true;
            });
            layersCategory.addPreference(preference);
        }

        // add layer button
        Preference addLayerPref = buttonPreference(ctx, KEY_ADD, R.string.pref_add_layer_title, mClickListener);
        layersCategory.addPreference(addLayerPref);

        // add layer manager
        PreferenceScreen addLayerManagerPref = getPreferenceManager().createPreferenceScreen(ctx);
        // Tapping this entry opens the layer manager fragment by class name.
        addLayerManagerPref.setFragment(PreferenceFragmentImageLayerManager.class.getName());
        addLayerManagerPref.setTitle(getString(R.string.pref_layer_manager_title));
        addLayerManagerPref.setPersistent(false);
        layersCategory.addPreference(addLayerManagerPref);

        // update standby list
        int listSize = configs.size();
        // Both arrays follow the configs order (zIndex), so entries[i] is the name for the id in
        // entryValues[i].
        CharSequence[] layerNamesArray = layerNames.toArray(new CharSequence[listSize]);
        CharSequence[] layerIdsArray = layerIds.toArray(new CharSequence[listSize]);

        MultiSelectListPreference standbyLayersList = findPreference(ctx.getString(R.string.layers_standby_list_key));
        if (standbyLayersList != null) {
            // Drops ids of layers that no longer exist. For example, stored {"1","5"} with only
            // layer 1 left becomes {"1"}; the sizes differ (2 vs 1), so the pruned set is saved.
            // When nothing is removed, nothing is written.
            Set<String> standbySet = new HashSet<>(standbyLayersList.getValues());
            final int oldSize = standbySet.size();
            standbySet.retainAll(setIds);
            final int newSize = standbySet.size();

            if (newSize != oldSize) standbyLayersList.setValues(standbySet);
            standbyLayersList.setOnPreferenceChangeListener(mChangeListener);
            standbyLayersList.setEntries(layerNamesArray);
            standbyLayersList.setEntryValues(layerIdsArray);

            // Reads the values again after the possible setValues, so the summary matches the
            // pruned set.
            standbyLayersList.setSummary(getLayersListString(standbyLayersList.getValues()));
        }

        // update pause list
        MultiSelectListPreference pauseLayersList = findPreference(ctx.getString(R.string.layers_pause_list_key));
        if (pauseLayersList != null) {
            // Same pruning as the standby list, so a deleted layer cannot stay selected for pause.
            Set<String> pauseSet = new HashSet<>(pauseLayersList.getValues());
            final int oldSize = pauseSet.size();
            pauseSet.retainAll(setIds);
            final int newSize = pauseSet.size();

            if (newSize != oldSize) pauseLayersList.setValues(pauseSet);
            pauseLayersList.setOnPreferenceChangeListener(mChangeListener);
            pauseLayersList.setEntries(layerNamesArray);
            pauseLayersList.setEntryValues(layerIdsArray);

            pauseLayersList.setSummary(getLayersListString(pauseLayersList.getValues()));
        }

        // check layers button
        Preference checkLayersButton = findPreference(ctx.getString(R.string.layers_check_key));
        if (checkLayersButton != null) {
            // testLayers returns whether the click was handled; it returns false when there is no
            // context.
            checkLayersButton.setOnPreferenceClickListener((final Preference pref1) -> testLayers());
        }

        // preview layers button
        Preference previewLayersButton = findPreference(ctx.getString(R.string.layers_preview_key));
        if (previewLayersButton != null) {
            previewLayersButton.setOnPreferenceClickListener((final Preference pref1) -> openPreview());
        }
    }

    /**
     * Joins the names of the given ids with ", " in the set's iteration order and skips ids
     * missing from layerIdMap. For example, {"3","9"} where only 3 maps to "Logo" gives "Logo"; an
     * empty set gives "".
     */
    private String getLayersListString(final Set<String> values) {
        final StringBuilder layersString = new StringBuilder();
        for (final String id : values) {
            final String name = layerIdMap.get(id);
            if (name == null) continue;

            if (layersString.length() != 0) {
                layersString.append(", ");
            }
            layersString.append(name);
        }
        return layersString.toString();
    }

    private void addLayer() {
        final FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }

        // remove edited element from DataHolder
        // Clears any earlier edit target, so the editor opens for a new layer instead of the last
        // one edited.
        DataHolder.getInstance().remove(DataHolder.EDITED_LAYER);

        context.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new PreferenceFragmentImageLayerEditor(), PreferenceFragmentImageLayerEditor.fragmentTag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Returns all layer records sorted by ascending zIndex. The same order is used for the rows
     * and both list arrays.
     */
    protected List<ImageLayerConfig> getList() {
        final Box<ImageLayerConfig> layersBox = ObjectBox.get().boxFor(ImageLayerConfig.class);

        return new ArrayList<>(layersBox.query().order(ImageLayerConfig_.zIndex).build().find());
    }

    /**
     * Set edited layer in DataHolder
     */
    protected void setEdited(String id) {
        final Box<ImageLayerConfig> layersBox = ObjectBox.get().boxFor(ImageLayerConfig.class);
        // The id must be a numeric string, as produced by Long.toString in loadLayers. The editor
        // reads the stored record from DataHolder.
        final ImageLayerConfig layer = layersBox.get(Long.parseLong(id));
        DataHolder.getInstance().put(DataHolder.EDITED_LAYER, layer);
    }

    protected void setActive(final String id, final boolean active) {
        final Box<ImageLayerConfig> layersBox = ObjectBox.get().boxFor(ImageLayerConfig.class);
        final ImageLayerConfig layer = layersBox.get(Long.parseLong(id));
        layer.active = active;
        layersBox.put(layer);
    }

    /* ******************************************************************
     * Open overlay preview
     * ***************************************************************** */

    protected boolean openPreview() {
        Context ctx = getCtx();
        // Returns false so the click is not handled when there is no context or the launcher is
        // not yet registered.
        if (ctx == null || mOverlayPreviewResultLauncher == null) return false;
        mOverlayPreviewResultLauncher.launch(new Intent(ctx, OverlayPreviewActivity.class));
        return true;
    }

    /* ******************************************************************
     * Overlay test
     * ***************************************************************** */

    private boolean testLayers() {
        Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }

        // A fresh buffer for each run, and this fragment is the listener, so onImageLoaded and
        // onLoadError append to this run's result.
        mLoadResult = new StringBuilder();
        mTestOverlay = new OverlayLoader(ctx);
        mTestOverlay.setListener(this);
        mTestOverlay.loadAll();
        return true;
    }

    @Override
    public void onImageLoadComplete(OverlayLoader overlayLoader) {
        // Posts to the main looper so the dialog is built on the UI thread, whichever thread the
        // loader calls back on.
        new Handler(Looper.getMainLooper()).post(this::showLoadResult);
    }

    public void showLoadResult() {
        Context ctx = getCtx();
        if (ctx != null && mLoadResult != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                    .setMessage(mLoadResult.toString())
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true);
            showDialog(builder);
        }
        // Cleared even when no dialog could be shown. Any later callbacks are then dropped by the
        // mLoadResult null checks.
        mTestOverlay = null;
        mLoadResult = null;
    }


    @Override
    public void onImageLoaded(String layerName) {
        Context ctx = getCtx();
        if (ctx != null && mLoadResult != null) {
            // Appends one line per layer using the layer_test_success format with the layer name.
            mLoadResult.append(String.format(ctx.getString(R.string.layer_test_success), layerName));
        }
    }

    @Override
    public void onLoadError(String layerName, String error) {
        Context ctx = getCtx();
        if (ctx != null && mLoadResult != null) {
            // The layer_test_error format takes the layer name first and then the error text.
            mLoadResult.append(String.format(ctx.getString(R.string.layer_test_error), layerName, error));
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_overlays;
    }
}
