/*
 * Process-wide singleton for handing values between screens: a string-keyed map that callers put
 * objects into, read and remove, plus a postWizardNotice string the wizard sets when the saved
 * buffering lies outside the usual range.
 */
package cn.renridex.streamer.preference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class DataHolder {
    public static final String EDITED_CONNECTION = "edited_connection";
    public static final String EDITED_LAYER = "edited_layer";
    private static final DataHolder holder = new DataHolder();

    @NonNull
    public static DataHolder getInstance() {
        return holder;
    }

    private final Map<String, Object> data = new HashMap<>();

    public void put(@NonNull final String key, @NonNull final Object value) {
        data.put(key, value);
    }

    @Nullable
    public Object get(@NonNull final String key) {
        return data.get(key);
    }

    public Object remove(@NonNull final String key) {
        return data.remove(key);
    }

    public String postWizardNotice;
}
