package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest
{
    @Test
    public void initializedStartShowsTheMapOfTheDemoTown()
    {
        TourMap tourMap = Behind.startMap();
        android.view.ViewGroup content = tourMap.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof NavMapView);
        assertEquals(MapDataManager.getDemoMapName(), AppState.routeSegments.get(0).fileName);
        assertTrue(AppState.routeSegments.get(0).enabled);
    }
}
