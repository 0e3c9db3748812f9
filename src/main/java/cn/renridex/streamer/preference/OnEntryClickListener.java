package cn.renridex.streamer.preference;

/**
 * Told the key of a settings row that was long-pressed.
 */
@FunctionalInterface
interface OnEntryClickListener {
    /**
     * key is the preference key of the pressed row.
     */
    void onEntryLongClick(String key);
}
