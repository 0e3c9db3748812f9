/*
 * A checkbox preference row that also reports long presses: each time its row view is bound, a
 * long-click handler is installed that passes the preference key to the listener given at
 * construction.
 */
package cn.renridex.streamer.preference;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

class ConnectionPreference extends CheckBoxPreference {
    private final OnEntryClickListener mOnEntryClickListener;

    public ConnectionPreference(Context context, OnEntryClickListener onEntryClickListener) {
        super(context);
        mOnEntryClickListener = onEntryClickListener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setOnLongClickListener(v -> {
            String key = getKey();
            if (key != null && mOnEntryClickListener != null) {
                mOnEntryClickListener.onEntryLongClick(key);
            }
            // Returning true consumes the long press even when no key or listener was available to
            // report it.
            return true;
        });
    }
}
