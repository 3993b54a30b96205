package ru.ralvivio.tourmap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives geo: links from other apps and hands them to TourMap as the "geo" extra (the part after
 * "geo:"), which TourMap passes to openGeoLink once the engine is ready.
 */
public class StartActivity extends Activity {

	/**
	 * Shows the place of a geo link on the map: "lat,lon", "lat,lon?z=zoom" (the zoom is not used) or
	 * "0,0?q=lat,lon(label)". Places that no installed map covers, and search text, are ignored.
	 */
	static void openGeoLink(Activity activity, String geoParams) {
		try {
			String[] parts = geoParams.split("\\?", 2);
			String query = null;
			if (parts.length > 1) {
				for (String param : parts[1].split("&")) {
					if (param.startsWith("q=")) {
						query = param.substring(2);
					}
				}
			}
			double[] point = new double[2];
			MapEntry map = null;
			String label = null;
			// The query's coordinates win over the link's own, which are often 0,0
			for (String place : new String[]{query, parts[0]}) {
				if ((place == null) || (map != null)) {
					continue;
				}
				int labelStart = place.indexOf('(');
				label = (labelStart > 0 && place.endsWith(")")) ? place.substring(labelStart + 1, place.length() - 1).trim() : null;
				// A geo link always separates the coordinates with a comma
				map = SearchActivity.parseLocation(place.replace(',', ' '), point);
			}
			if (map == null) {
				return;
			}
			// As SearchActivity does for typed coordinates
			MapsActivity.loadMap(map);
			SearchActivity.showLocation((label != null && label.length() > 0) ? label : activity.getString(R.string.search_geocoords),
					String.format(AppState.systemLocale, "%1.5f %1.5f", (float) point[0], (float) point[1]),
					point[0], point[1]);
		} catch (Exception error) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent intent = new Intent(getApplicationContext(), TourMap.class);
			Uri uri = getIntent().getData();
			if (uri != null) {
				String geoParams = uri.getSchemeSpecificPart();
				intent.putExtra("geo", geoParams);
				// A TourMap that has already started reads no extra: show the place now
				if (AppState.initialized) {
					openGeoLink(this, geoParams);
				}
			}
			// Brings a running TourMap to the front instead of starting a second one
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (Exception error) {
		}
		finish();
	}
}
