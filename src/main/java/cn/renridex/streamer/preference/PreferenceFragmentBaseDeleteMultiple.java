/*
 * A base screen that lists checkbox items with two buttons at the end, "mark all" and "delete". It
 * keeps a running count of checked items and the total item count, and these drive the mark
 * button's title and whether delete asks for confirmation. On confirmed delete, the keys of the
 * checked boxes are parsed as numeric ids and passed to the subclass's delete. The screen is then
 * rebuilt through loadItems, which resets both counters.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.R;

import java.util.ArrayList;
import java.util.List;

abstract class PreferenceFragmentBaseDeleteMultiple extends PreferenceFragmentBase {
    private static final String KEY_MARK = "mark_connections";
    private static final String KEY_DELETE = "delete_connections";
    /**
     * Total number of item checkboxes. loadItems sets it from the screen's child count before the
     * two buttons are added.
     */
    protected long mConnNum = 0;
    /**
     * Count of checked items, kept in step by mChangeListener and the mark-all handler rather than
     * recounted from the screen.
     */
    protected long mCheckedNum = 0;
    protected final Preference.OnPreferenceChangeListener mChangeListener = (preference, checked) -> {
        // Returning false rejects the toggle, so preferences without a key never change the count.
        if (preference.getKey() == null)
            return false;

        // The listener runs before the checkbox stores its new value, so the count is adjusted by
        // the incoming value: +1 when checking, -1 when unchecking.
        mCheckedNum += (boolean) checked ? 1 : -1;

        setMarkTitle();
        return true;
    };
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        String key = preference.getKey();

        if (KEY_DELETE.equals(key)) {
            Context context = getCtx();

            // With nothing checked, no confirmation dialog is shown.
            if (context == null || mCheckedNum <= 0)
                return false;

            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                    .setTitle(getCnfTitle())
                    .setMessage(getCnfBody())
                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                        List<Long> ids = new ArrayList<>();

                        for (int it = 0; it < getPreferenceScreen().getPreferenceCount(); it++) {
                            Preference preference1 = getPreferenceScreen().getPreference(it);

                            if (
                                    preference1 instanceof CheckBoxPreference &&
                                    ((CheckBoxPreference) preference1).isChecked()
                            ) {
                                // Checked keys must be decimal ids, since each is parsed with
                                // Long.parseLong.
                                ids.add(
                                        Long.parseLong(
                                                preference1.getKey()
                                        )
                                );
                            }
                        }

                        delete(ids);
                        // Rebuilding resets mConnNum and mCheckedNum to match what remains after
                        // the delete.
                        loadItems();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setCancelable(true);

            showDialog(dialog);
        } else if (KEY_MARK.equals(key)) {
            // Marks every item unless all are already checked. For example, with 3 items and 1
            // checked, all becomes true and every box is checked; with 3 of 3 checked, every box
            // is cleared.
            boolean all = mCheckedNum != mConnNum;

            for (int it = 0; it < getPreferenceScreen().getPreferenceCount(); it++) {
                Preference preference1 = getPreferenceScreen().getPreference(it);

                if (preference1 instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) preference1).setChecked(all);
                }
            }

            // setChecked called from code does not invoke the change listener, so the count is set
            // directly here.
            mCheckedNum = all ? mConnNum : 0;
            setMarkTitle();
        }

        // Returning false leaves the click unhandled by this listener.
        return false;
    };

    protected void loadItems() {
        Context context = getCtx();

        if (context == null)
            return;

        PreferenceScreen screen = getPreferenceScreen();

        // Counted before the buttons are added below, so only existing items are included.
        mConnNum = screen.getPreferenceCount();
        mCheckedNum = 0;

        screen.addPreference(buttonPreference(context,
                KEY_MARK,
                R.string.mark_all,
                mClickListener));

        screen.addPreference(buttonPreference(context,
                KEY_DELETE,
                R.string.delete,
                mClickListener));
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle bundle, @Nullable String s) {
        addPreferencesFromResource(R.xml.pref_dummy);

        loadItems();
    }

    /**
     * The title becomes "unmark all" only when every item is checked; with zero items both counts
     * are 0, so it also reads "unmark all".
     */
    private void setMarkTitle() {
        Preference preference = getPreferenceScreen().findPreference(KEY_MARK);

        if (preference != null) {
            preference.setTitle(
                    mCheckedNum == mConnNum ?
                            R.string.unmark_all :
                            R.string.mark_all
            );
        }
    }

    abstract int getCnfTitle();

    abstract int getCnfBody();

    abstract void delete(List<Long> ids);
}
