/*
 * Applies the app's list style to a ListView found in an activity. It sets a half-transparent grey
 * divider whose height in pixels is AppState.scaleFactor times density (scale 1 at density 2 gives
 * 2 px). On large screens it adds outside scrollbars and 32 dp side padding on a separate
 * container. Returns null if the list is missing or styling throws.
 */
package ru.ralvivio.tourmap;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

class ListViewStyler 
{

	public static ListView setupListView(Activity activity, int paddingViewId, int listViewId)
	{
		try
		{
			ListView listView = activity.findViewById(listViewId);
			if (listView != null)
			{
				listView.setDivider(new ColorDrawable(0x80808080));
				listView.setDividerHeight((int)(AppState.scaleFactor * activity.getResources().getDisplayMetrics().density));
				if (SettingsActivity.isLargeScreen())
				{
					listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					View v = activity.findViewById(paddingViewId);
					if (v != null)
					{
						int padding = (int)(32 * activity.getResources().getDisplayMetrics().density);
						v.setPadding(padding, 0, padding, 0);
					}
				}
			}
			return listView;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
}
