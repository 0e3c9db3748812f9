/*
 * Builds the settings navigation panel as a vertical list with one clickable row for each entry in
 * SettingsActivity.HEADERS. Each row is labelled from HEADERS_MAP by its index and followed by a
 * separator view. Tapping a row passes that same index to SettingsActivity.goTo.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.renridex.streamer.R;

import java.util.Objects;

/**
 * Настройки и параметры.
 */
public class SettingNavPanelFragment extends Fragment
{
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.settings_nav_panel_view,
				container,
				false);
		LinearLayout navigationList = layout.findViewById(R.id.navigation_list);
		// The loop index serves both as the HEADERS_MAP key and as the value passed to goTo.
		// requireNonNull throws if the map has no label for an index.
		for (int i = 0; i < SettingsActivity.HEADERS.length; i++)
		{
			View navItem = inflater.inflate(
					R.layout.settings_nav_panel_item, navigationList, false);
			final int index = i;
			View.OnClickListener listenerItem = new View.OnClickListener()
			{
				// The listener keeps its own copy of the index, so each row reports the header it
				// was built for.
				private final int header = index;
				
				@Override
				public void onClick(View v)
				{
					onItemClick(header);
				}
			};
			navItem.setOnClickListener(listenerItem);
			
			TextView itemView = navItem.findViewById(R.id.navigation_item_text);
			itemView.setText(
					Objects.requireNonNull(SettingsActivity.HEADERS_MAP.get(i)));
			
			navigationList.addView(navItem);
			navigationList.addView(inflater.inflate(
					R.layout.settings_nav_panel_separator, navigationList, false));
		}
		return layout;
	}
	
	private void onItemClick(int header)
	{
		final FragmentActivity activity = getActivity();
		// When the panel is hosted by any other activity, or is detached, the tap is ignored.
		if (activity instanceof SettingsActivity)
			((SettingsActivity) activity).goTo(header);
	}
}
