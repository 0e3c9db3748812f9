/*
 * Edits a single image overlay layer. If DataHolder holds an edited layer, loadRecord copies its
 * fields into the preference widgets; if not, the screen opens in "new" mode with a z-order one
 * above the current highest. While the user edits, mChangeListener sends each change to helpers
 * that refresh summaries and show or hide the X/Y sliders according to the position preset. onSave
 * validates the URL, writes the widget values into a new or existing ImageLayerConfig, puts it
 * into ObjectBox and pops the back stack. onDelete confirms before removing the record, and a
 * document picker fills the URL field.
 */
package cn.renridex.streamer.preference;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import cn.renridex.streamer.ImageLayerConfig;
import cn.renridex.streamer.ImageLayerConfig_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.io.File;
import java.util.Locale;

public class PreferenceFragmentImageLayerEditor extends PreferenceFragmentBase {
    /**
     * Used by PreferenceFragmentImageLayerManager as the tag when it replaces the settings
     * container with this editor.
     */
    static String fragmentTag = "overlay_edit";
    /**
     * Upper bound on the magnitude of a typed z-order; onSave ignores a value outside
     * -999999..999999 and leaves the record's zIndex as it was.
     */
    static final int MAX_Z_ORDER = 999999;
    /**
     * The record being edited, taken from DataHolder in loadRecord; null means a new layer is
     * being created, which also decides which panel is visible and whether delete does anything.
     */
    ImageLayerConfig mLayer;
    // preferences that get the change listener
    private static final int[] bundleKeys = new int[] {
            R.string.layer_name_key,
            R.string.layer_url_key,
            R.string.layer_active_key,
            R.string.layer_scale_key,
            R.string.layer_position_key,
            R.string.layer_position_x_key,
            R.string.layer_position_y_key,
            R.string.layer_zorder_key,
    };
    /**
     * Attached only to the keys in bundleKeys; it refreshes summaries for the new value before the
     * preference stores it.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        String key = preference.getKey();
        // Returning false rejects the change, so a preference without a key never persists a
        // value.
        if (key == null)
            return false;
        // The position preference is checked first because, as a DropDownPreference, it is also a
        // ListPreference and would otherwise fall into the generic summary branch.
        if (getString(R.string.layer_position_key).equals(key))
            updatePosValue(newValue);
        else if (getString(R.string.layer_position_x_key).equals(key) || getString(R.string.layer_position_y_key).equals(key))
            updatePosSlider(key, newValue);
        else if (getString(R.string.layer_scale_key).equals(key))
            updateSizeSlider(newValue);
        else if (preference instanceof EditTextPreference || preference instanceof ListPreference) {
            // Text and list preferences deliver their new value as a String, so the summary simply
            // shows the raw value.
            String value = (String) newValue;
            if (value != null)
                preference.setSummary(value);
        }

        // Accepting the change lets the preference persist the value the helpers just displayed.
        return true;
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PreferenceFragment overrides
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated first because every later findPreference call looks up keys
        // defined in it.
        addPreferencesFromResource(R.xml.prefs_image_layer_edit);

        Context ctx = getCtx();
        if (ctx == null)
            return;

        // Runs before the summary helpers so that they describe the loaded record's values and not
        // the XML defaults.
        loadRecord();
        
        // Passing null makes each helper read the preference's current value, since no change is
        // in progress.
        updatePosValue(null);
        updatePosSlider(ctx.getString(R.string.layer_position_x_key), null);
        updatePosSlider(ctx.getString(R.string.layer_position_y_key), null);
        updateSizeSlider(null);

        // Clicking the file button opens the system document picker; selectFile always returns
        // true, so the click counts as handled.
        Preference button = findPreference(ctx.getString(R.string.layer_select_file_key));
        if (button != null)
            button.setOnPreferenceClickListener(p -> selectFile());

        for (int bundleKey : bundleKeys) {
            Preference preference = findPreference(ctx.getString(bundleKey));
            if (preference != null)
                preference.setOnPreferenceChangeListener(mChangeListener);
        }

        // The "new" panel is shown only when no record was handed over, and the "edit" panel only
        // when one was; exactly one of them is visible.
        PreferenceCategory category = findPreference(ctx.getString(R.string.layer_new_panel_key));
        if (category != null)
            category.setVisible(mLayer == null);

        category = findPreference(ctx.getString(R.string.layer_edit_panel_key));
        if (category != null)
            category.setVisible(mLayer != null);
    }

    private void loadRecord() {
        Context ctx = getCtx();
        if (ctx == null)
            return;

        // get data record
        mLayer = null;

        // Limits the z-order field's keyboard to signed integers, which is what onSave parses back
        // with Integer.parseInt.
        EditTextPreference pref = findPreference(ctx.getString(R.string.layer_zorder_key));
        if (pref != null)
            pref.setOnBindEditTextListener(view -> view.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_SIGNED));

        // The manager fragment places the clicked layer under EDITED_LAYER, or removes it before
        // adding a new one; this handoff is the only way the editor learns which record to show.
        Object o = DataHolder.getInstance().get(DataHolder.EDITED_LAYER);
        if (o == null) {
            if (pref != null) {
                // A new layer is placed above all existing ones; with no layers stored
                // getMaxZOrder returns 0, so the default is 1.
                String order = Integer.toString(getMaxZOrder() + 1);
                pref.setText(order);
                pref.setSummary(order);
            }
            return;
        }

        mLayer = (ImageLayerConfig) o;

        // set up preferences
        if (mLayer.name != null) {
            pref = findPreference(ctx.getString(R.string.layer_name_key));
            if (pref != null) {
                pref.setText(mLayer.name);
                pref.setSummary(mLayer.name);
            }
        }
        if (mLayer.url != null) {
            pref = findPreference(ctx.getString(R.string.layer_url_key));
            if (pref != null) {
                pref.setText(mLayer.url);
                // The raw, encoded URL stays in the text so onSave parses it unchanged; only the
                // summary shows the decoded form.
                pref.setSummary(Uri.decode(mLayer.url));
            }
        }

        SwitchPreference spref = findPreference(ctx.getString(R.string.layer_active_key));
        if (spref != null)
            spref.setChecked(mLayer.active);

        SeekBarPreference sspref = findPreference(ctx.getString(R.string.layer_scale_key));
        if (sspref != null) {
            // Size is stored as a fraction and the slider works in percent, for example 0.75
            // becomes 75.
            sspref.setValue(Math.round(mLayer.displaySize * 100));
        }

        sspref = findPreference(ctx.getString(R.string.layer_position_x_key));
        if (sspref != null) {
            // Position fractions 0..1 map to slider values -100..100 with the centre at 0, for
            // example 0.25 gives round(50) - 100 = -50.
            sspref.setValue(Math.round(mLayer.displayPosX * 200) - 100);
        }

        sspref = findPreference(ctx.getString(R.string.layer_position_y_key));
        if (sspref != null) {
            sspref.setValue(Math.round(mLayer.displayPosY * 200) - 100);
        }

        ListPreference lpref = findPreference(ctx.getString(R.string.layer_position_key));
        if (lpref != null) {
            // Produces strings such as "0.5:0.5" that are compared with the preset values;
            // Locale.US keeps the decimal point from turning into a comma.
            String value = String.format(Locale.US, "%1.1f:%1.1f", mLayer.displayPosX, mLayer.displayPosY);
            String[] values = ctx.getResources().getStringArray(R.array.layer_position_values);
            for (int index = 0; index < values.length; index++) {
                String option = values[index];
                // The first option that either matches the position exactly or has an empty value
                // is selected, so an empty-valued option catches any position that no preset
                // matches.
                if (option.equals(value) || option.isEmpty()) {
                    lpref.setValueIndex(index);
                    break;
                }
            }
        }

        int order;
        pref = findPreference(ctx.getString(R.string.layer_zorder_key));
        if (pref != null) {
            order = mLayer.zIndex;
            String num = String.format(Locale.US, "%d", order);
            pref.setText(num);
            pref.setSummary(num);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updatePosValue(Object newValue) {
        Context ctx = getCtx();
        if (ctx == null)
            return;

        DropDownPreference pref = findPreference(ctx.getString(R.string.layer_position_key));
        if (pref == null)
            return;

        // During a change notification the preference still holds the old value, so the new value
        // has to come from newValue.
        String key = newValue == null ? pref.getValue() : (String) newValue;
        CharSequence text = pref.getEntry();
        // newValue is null on the initial call; in a change notification the entry still
        // belongs to the old value, so look up the text of the new one
        if (newValue != null) {
            String[] values = ctx.getResources().getStringArray(R.array.layer_position_values);
            String[] items = ctx.getResources().getStringArray(R.array.layer_positions);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(key)) {
                    text = items[i];
                    break;
                }
            }
        }
        pref.setSummary(text);

        // Any value without a colon, including an empty one, is treated as a custom position that
        // the user sets with the sliders.
        boolean customPosition = key != null && !key.contains(":");

        SeekBarPreference sliderX = findPreference(ctx.getString(R.string.layer_position_x_key));
        SeekBarPreference sliderY = findPreference(ctx.getString(R.string.layer_position_y_key));
        if (sliderX == null || sliderY == null)
            return;

        // Both sliders must exist before visibility is changed, so that they are never shown or
        // hidden independently.
        sliderX.setVisible(customPosition);
        sliderY.setVisible(customPosition);

        // From here on only a preset of the form "x:y" is handled; for a custom position the
        // sliders keep their current values.
        if (key == null || !key.contains(":"))
            return;

        // A value with extra colons, such as "1:2:3", splits into more than two parts and leaves
        // the sliders unchanged.
        String[] parts = key.split(":");
        if (parts.length != 2)
            return;
        // The preset is written into the hidden sliders because onSave reads the position only
        // from the sliders; for example "1.0:0.0" sets X to 100 and Y to -100.
        int value = Math.round(Float.parseFloat(parts[0]) * 200) - 100;
        sliderX.setValue(value);
        // setValue does not trigger the change listener, so the summaries are refreshed here
        // directly.
        updatePosSlider(ctx.getString(R.string.layer_position_x_key), value);

        value = Math.round(Float.parseFloat(parts[1]) * 200) - 100;
        sliderY.setValue(value);
        updatePosSlider(ctx.getString(R.string.layer_position_y_key), value);
    }

    private void updatePosSlider(String key, Object newValue) {
        Context ctx = getCtx();
        if (ctx == null)
            return;

        SeekBarPreference pref = findPreference(key);
        if (pref == null)
            return;

        // Any key other than the X slider's key is treated as the vertical axis.
        boolean x = ctx.getString(R.string.layer_position_x_key).equals(key);
        String negativeSide = ctx.getString(x ? R.string.layer_position_left : R.string.layer_position_top);
        String positiveSide = ctx.getString(x ? R.string.layer_position_right : R.string.layer_position_bottom);
        // A SeekBarPreference reports its new value as an Integer.
        int i = newValue == null ? pref.getValue() : (Integer) newValue;
        // Zero is the centre; otherwise the sign picks the side label and the magnitude is the
        // percentage, for example -30 on X shows the left label with "30 %".
        if (i == 0)
            pref.setSummary(R.string.layer_position_center);
        else
            pref.setSummary(String.format(Locale.US, "%s %d %%", i >= 0 ? positiveSide : negativeSide, Math.abs(i)));
    }

    private void updateSizeSlider(Object newValue) {
        Context ctx = getCtx();
        if (ctx == null)
            return;

        SeekBarPreference pref  = findPreference(ctx.getString(R.string.layer_scale_key));
        if (pref == null)
            return;

        // Zero is shown as "Off" instead of "0 %".
        int i = newValue == null ? pref.getValue() : (Integer) newValue;
        if (i == 0)
            pref.setSummary("Off");
        else
            pref.setSummary(String.format(Locale.US, "%d %%", i));
    }

    /**
     * Saving requires a URL whose scheme is content, http or https and which has a last path
     * segment; otherwise a toast is shown and nothing is stored.
     */
    public void onSave() {
        Context ctx = getCtx();
        if (ctx == null)
            return;

        EditTextPreference name = findPreference(ctx.getString(R.string.layer_name_key));
        EditTextPreference url = findPreference(ctx.getString(R.string.layer_url_key));
        if (name == null || url == null)
            return;

        String display;
        // check validity
        String urlString = url.getText();
        String scheme;
        // Surrounding whitespace is removed before parsing, and the trimmed string is what gets
        // stored.
        if (urlString != null) {
            urlString = urlString.trim();
            Uri uri = Uri.parse(urlString);
            display = uri.getLastPathSegment();
            scheme = uri.getScheme();
        } else {
            display = null;
            scheme = null;
        }

        // display holds the last path segment here and doubles as the fallback name further down.
        if (display == null || (!"content".equals(scheme) && !"http".equals(scheme) && !"https".equals(scheme))) {
            showToast(R.string.layer_invalid_url);
            return;
        }


        // Editing updates the same object taken from DataHolder, so ObjectBox overwrites the
        // existing row instead of adding one.
        ImageLayerConfig record = mLayer;
        if (record == null) {
            record = new ImageLayerConfig();
        } else {
            // url has changed, remove the cached file too
            if (!record.url.equals(urlString)) {
                // This must come before cacheUrl is cleared, because removeCachedFile reads the
                // path from mLayer, which is the same object as record.
                removeCachedFile();
                record.cacheUrl = null;
            }
        }

        record.url = urlString;

        String nameString = name.getText();
        // An empty name falls back to the file name from the URL; if that is also empty, a
        // numbered name one above the highest z-order is used, for example "Layer 4" when the top
        // layer has z-order 3.
        display = !nameString.isEmpty() ? nameString : display;
        if (display.isEmpty())
            display = String.format("Layer %d", getMaxZOrder() + 1);
        record.name = display;

        SwitchPreference spref = findPreference(ctx.getString(R.string.layer_active_key));
        if (spref != null)
            record.active = spref.isChecked();

        SeekBarPreference sspref = findPreference(ctx.getString(R.string.layer_scale_key));
        if (sspref != null) {
            // Converts percent back to a fraction, for example 75 becomes 0.75.
            record.displaySize = sspref.getValue() / 100f;
        }

        sspref = findPreference(ctx.getString(R.string.layer_position_x_key));
        if (sspref != null) {
            // Inverse of the mapping in loadRecord, for example -50 becomes -0.25 + 0.5 = 0.25.
            record.displayPosX = sspref.getValue() / 200f + 0.5f;
        }

        sspref = findPreference(ctx.getString(R.string.layer_position_y_key));
        if (sspref != null) {
            record.displayPosY = sspref.getValue() / 200f + 0.5f;
        }

        EditTextPreference pref = findPreference(ctx.getString(R.string.layer_zorder_key));
        try {
            if (pref != null) {
                // Text that is not a number, or lies outside the allowed range, leaves the
                // record's existing zIndex unchanged.
                int i = Integer.parseInt(pref.getText());
                if (-MAX_Z_ORDER <= i && i <= MAX_Z_ORDER)
                    record.zIndex = i;
            }
        } catch (NumberFormatException ignored) {
            // not a valid number, keep the current z-order
        }

        // put inserts a new record or updates the existing row, depending on the record's id.
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        box.put(record);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Returns to the layer list, whose onResume reloads the records and so shows this
            // change.
            fragmentManager.popBackStack();
        }
    }

    /**
     * Does nothing for a new layer, since there is no stored record to delete.
     */
    public void onDelete() {
        Context ctx = getCtx();
        if (ctx == null || mLayer == null)
            return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.delete_layer_cnf_title)
                .setMessage(ctx.getString(R.string.delete_layer_cnf_text, mLayer.name))
                .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                    // Delete first, then navigate back, so the list screen reloads without this
                    // record.
                    delete();
                    Activity activity = getActivity();
                    if (activity != null)
                        activity.onBackPressed();
                })
                .setNegativeButton(android.R.string.no, null)
                .setCancelable(true);

        showDialog(dialog);
    }

    private void delete() {
        // The handoff entry is cleared even when mLayer is null, so a later editor instance cannot
        // pick up this layer again.
        DataHolder.getInstance().remove(DataHolder.EDITED_LAYER);
        if (mLayer == null)
            return;

        Box<ImageLayerConfig> layers = ObjectBox.get().boxFor(ImageLayerConfig.class);
        layers.remove(mLayer);
    }

    /**
     * Returns the highest zIndex among the stored layers, or 0 when there are none; it is used
     * both for the default z-order and for generated names.
     */
    private int getMaxZOrder() {
        Query<ImageLayerConfig> query = ObjectBox.get().boxFor(ImageLayerConfig.class).query()
                .orderDesc(ImageLayerConfig_.zIndex).build();
        ImageLayerConfig record = query.findFirst();
        // The query is closed right after its single lookup so that its resources are not held.
        query.close();
        if (record == null)
            return 0;
        return record.zIndex;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Browse files
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean selectFile() {
        // The launcher is registered in onCreate; without it the click is still consumed and
        // nothing happens.
        if (mBrowseFileResultLauncher == null)
            return true;
        try {
            // Opens the document picker for local image files and requests read access that can be
            // made persistable, so the chosen content Uri can be kept in the record.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("image/*");

            mBrowseFileResultLauncher.launch(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // If no app can handle the picker intent, the click is still treated as handled.
            return true;
        }

        return true;
    }

    /**
     * Set in onCreate and used by selectFile; the result arrives in onBrowseFileResult.
     */
    private ActivityResultLauncher<Intent> mBrowseFileResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because activity-result launchers must be
        // registered before the fragment is started.
        mBrowseFileResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onBrowseFileResult);
    }

    /**
     * Only a successful result that carries a Uri updates the URL field; a cancelled picker or
     * empty data changes nothing.
     */
    private void onBrowseFileResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() == null)
                return;

            Uri uri = result.getData().getData();
            if (uri == null)
                return;

            // take persistable Uri Permission for future use
            Context ctx = getCtx();
            if (ctx == null)
                return;

            final ContentResolver resolver = ctx.getContentResolver();
            try {
                // A persistable grant keeps the Uri readable after the app restarts; if the grant
                // fails, the Uri is still stored and the failure is only logged.
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                Log.e("Settings", "Failed to get persis\u0435able permissions");
            }

            String uri_s = uri.toString();

            // Only the widget is updated here; the record is written when the user saves.
            EditTextPreference urlPreference = findPreference(getCtx().getString(R.string.layer_url_key));
            if (urlPreference != null) {
                urlPreference.setText(uri_s);
                urlPreference.setSummary(Uri.decode(uri_s));
            }
        }
    }

    private void removeCachedFile() {
        if (mLayer == null || mLayer.cacheUrl == null)
            return;
        // cacheUrl is used as a local file path, and the file is deleted only if it still exists.
        File cacheFile = new File(mLayer.cacheUrl);
        if (cacheFile.exists())
            cacheFile.delete();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // metadata
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getTitleRes() {
        return R.string.pref_layer_editor_title;
    }
}
