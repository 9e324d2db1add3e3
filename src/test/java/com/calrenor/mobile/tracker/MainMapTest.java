/*
 * Tests the main screen as opened from the launcher's intent after a stored login. It covers the
 * map's starting position, the device lists fetched into preferences, and the own-position marker
 * driven by the location permission. It also covers the my-location button, GPS updates, and the
 * first-run hints. startMain builds Activity_Start_logo first, so Activity_Main gets the same
 * intent the launcher sends; ReportsTest reuses it. Location is faked through Robolectric's shadow
 * LocationManager. Markers are found by walking the MapView overlays, and hints by looking for a
 * ShowcaseView among the content view's children.
 */
package com.calrenor.mobile.tracker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calrenor.osmdroid.R;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the main screen as the launcher opens it after a stored login. */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {
    Context app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("prefs", 0);
        TestSupport.freshLogin(app);
    }

    /** The launcher with a stored login, then the main screen from the intent it started. */
    static ActivityController<Activity_Main> startMain() {
        // This depends on a stored login. Without one the launcher shows its form, and next is
        // null instead of the main screen's intent.
        Activity_Start_logo logo = Robolectric.buildActivity(Activity_Start_logo.class).setup().get();
        Intent next = shadowOf(logo).getNextStartedActivity();
        return Robolectric.buildActivity(Activity_Main.class, next).setup();
    }

    static Activity_Main openMain() {
        return startMain().get();
    }

    /** Own-position markers ("موقعیت شما") on the map. */
    static List<Marker> ownMarkers(Activity_Main main) {
        // Markers are told apart by title alone: any marker whose title contains that word counts,
        // wherever the word appears.
        List<Marker> found = new ArrayList<>();
        for (Overlay o : ((MapView) main.findViewById(R.id.mapview)).getOverlays())
            if (o instanceof Marker && ((Marker) o).getTitle().contains("شما"))
                found.add((Marker) o);
        return found;
    }

    /**
     * A GPS-provider fix at the given position, stamped with the current wall-clock time; every
     * other field keeps its default.
     */
    static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The map opens at the last saved position and the device list is fetched from the server. */
    @Test
    public void mapAtLastPositionAndDevicesRefreshed() throws Exception {
        // devices is seeded with "old" so that the wait below can tell when the server's answer
        // has replaced it.
        prefs.edit().putString("lastLat", "35.7").putString("lastLng", "51.4").putString("devices", "old").commit();
        Activity_Main main = openMain();
        // Half a second of main-looper time lets work the screen posted run before the centre is
        // read.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(500));
        MapView map = (MapView) main.findViewById(R.id.mapview);
        IGeoPoint centre = map.getMapCenter();
        assertEquals(35.7, centre.getLatitude(), 0.01); // to the map's pixel
        assertEquals(51.4, centre.getLongitude(), 0.01);
        assertEquals(12, map.getZoomLevelDouble(), 0.01);

        // The device list arrives asynchronously, so the test polls until the stored value
        // changes.
        assertNotNull(TestSupport.waitFor(() -> !prefs.getString("devices", "").equals("old")));
        // Each key holds a comma-separated list in the same device order, so the second entry of
        // every list belongs to 100702.
        assertEquals("100701,100702", prefs.getString("devices", null));
        assertEquals("خودرو سفید,وانت شرکت", prefs.getString("devicesname", null));
        assertEquals("09150000701,09150000702", prefs.getString("devicesnum", null));
        assertEquals("0,2", prefs.getString(Device.DEV_TYPE, null));
        assertEquals("GT-100,GT-200", prefs.getString("TypeName", null));
        assertEquals("1,2", prefs.getString("TypeId", null));
    }

    /** First run: location asked, once allowed the own-position marker shows; later starts: my-location moves it to the new fix. */
    @Test
    public void ownPositionMarkerAndMyLocationButton() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(36.30, 59.60));
        ActivityController<Activity_Main> firstRun = startMain();
        Activity_Main first = firstRun.get();
        // No marker appears before the permission is granted, even though a last-known fix exists.
        assertTrue(ownMarkers(first).isEmpty());
        // The screen asks for several permissions in one request, and fine location is the second
        // entry.
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[1]);
        // The grant is made on the shadow application first so that later permission checks pass.
        // The callback is then fed by hand with the same request code, and 0 is
        // PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode, asked, new int[]{0, 0});
        assertEquals(1, ownMarkers(first).size());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(36.32, 59.62));
        first.findViewById(R.id.btMylocation).performClick(); // works right after the grant too
        // Unlike the later start, this first move shows without idling the looper.
        assertEquals(36.32, ownMarkers(first).get(0).getPosition().getLatitude(), 1e-6);
        // Taking the first controller through pause, stop and destroy shows whether the screen
        // removes its location listener.
        firstRun.pause().stop().destroy(); // the closed screen takes no more GPS updates
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // The original fix is put back, so the second start must place the marker there.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(36.30, 59.60));

        // On a second start the permission is already held, so the marker is placed at the
        // last-known fix with no request.
        Activity_Main main = openMain();
        List<Marker> own = ownMarkers(main);
        assertEquals(1, own.size());
        assertEquals(36.30, own.get(0).getPosition().getLatitude(), 1e-6);
        assertEquals(59.60, own.get(0).getPosition().getLongitude(), 1e-6);

        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(36.35, 59.65));
        main.findViewById(R.id.btMylocation).performClick();
        // Both the marker and the map centre follow only after the main looper is idled. The
        // centre is checked to two decimals because it comes back through the map's pixels.
        ShadowLooper.idleMainLooper();
        assertEquals(36.35, ownMarkers(main).get(0).getPosition().getLatitude(), 1e-6);
        IGeoPoint centre = ((MapView) main.findViewById(R.id.mapview)).getMapCenter();
        assertEquals(36.35, centre.getLatitude(), 0.01);
        assertEquals(59.65, centre.getLongitude(), 0.01);

        // simulateLocation delivers the fix to the listeners the screen still has registered.
        shadowOf(lm).simulateLocation(location(36.40, 59.70)); // a GPS update moves the marker too
        ShadowLooper.idleMainLooper();
        own = ownMarkers(main);
        assertEquals(1, own.size()); // replaced, not added
        assertEquals(36.40, own.get(0).getPosition().getLatitude(), 1e-6);
    }

    /** The showcase found over the activity's content, or null. */
    static ShowcaseView showcase(Activity_Main main) {
        // Only direct children of the content view are searched, and the first ShowcaseView found
        // is returned.
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ShowcaseView)
                return (ShowcaseView) content.getChildAt(i);
        return null;
    }

    /**
     * The framework's text search matches on contained text, checking v and all its descendants.
     */
    static boolean shows(View v, String text) {
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** First run (hints armed by the launcher): home hint, then its button leads to the menu hint; never again later. */
    @Test
    public void firstRunHintsShowOnce() {
        Activity_Main main = openMain();
        ShowcaseView home = showcase(main);
        assertNotNull("home hint shown", home);
        assertTrue(shows(home, main.getString(R.string.hint_home_title)));
        // Pressing every Button among the hint's touchables dismisses the home hint, and the menu
        // hint must then replace it.
        for (View v : home.getTouchables()) // its OK button
            if (v instanceof Button)
                v.performClick();
        ShowcaseView menu = showcase(main);
        assertNotNull("menu hint follows", menu);
        assertTrue(shows(menu, main.getString(R.string.hint_menu_title)));

        // A new launcher and main screen are built, and the hints shown above are not shown again.
        assertNull("no hint on a later start", showcase(openMain()));
    }
}
