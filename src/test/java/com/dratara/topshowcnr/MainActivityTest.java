/*
 * Robolectric tests of MainActivity, driven through the ShadowGpsReceiver shadow of the
 * application's LocationManager. Each test builds the activity and feeds it GPS status events,
 * locations or provider toggles. Where the activity relies on posted work, the test advances the
 * main looper. It then reads back view texts, toasts, logs, started or stopped services and stored
 * preferences. The activity and the test share one shadow instance, so report() and
 * simulateLocation() reach the listeners the activity registered, and a nested shadow swaps in a
 * location service that throws on every update request.
 */
package com.dratara.topshowcnr;

import static android.location.GpsStatus.GPS_EVENT_FIRST_FIX;
import static android.location.GpsStatus.GPS_EVENT_SATELLITE_STATUS;
import static android.location.GpsStatus.GPS_EVENT_STARTED;
import static android.location.GpsStatus.GPS_EVENT_STOPPED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.widget.TextView;

import com.dratara.topshowcnr.stubs.ShadowGpsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Extracted from the same LocationManager the activity obtains, which is why events reported
	 * here arrive at the activity's listeners.
	 */
	private final ShadowGpsReceiver gps = Shadow.extract(locationManager);

	/**
	 * setup() runs the activity through create, start, resume and visible, so its listeners are
	 * registered by the time it is returned.
	 */
	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Moves the looper clock forward, running tasks posted with delays up to that point; the TTFF
	 * field's updates depend on it.
	 */
	private void idle(long millis) {
		shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void opensFromLauncher() {
		// Stored before opening so the button starts out reading "hide".
		app.getSharedPreferences("Top_gps_Cn", 0).edit().putBoolean("topview_show", true).commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Confirms the manifest's launcher entry resolves to MainActivity before opening it with
		// that same intent.
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				launcher.setClassName(app, info.activityInfo.name)).setup().get();
		for (int id : new int[] { R.id.tv_provider, R.id.tv_gps_status, R.id.tv_ttff, R.id.tv_accuracy,
				R.id.tv_latitude, R.id.tv_longitude }) {
			assertEquals("unknown", text(activity, id));
		}
		assertEquals("hide", text(activity, R.id.bt_show_top_sign));
		assertTrue(gps.getGpsStatusListeners().contains(activity.mGpsListener));
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity.mLocListener));

		// The TTFF field goes from an empty text at 500 ms to "Counting" at 1000 ms, so it changes
		// through posted looper tasks rather than through GPS events.
		idle(500);
		assertEquals("", text(activity, R.id.tv_ttff));
		idle(500);
		assertEquals("Counting", text(activity, R.id.tv_ttff));
	}

	@Test
	public void closingBeforeFirstFixStopsListenerAndCounting() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		idle(1000);
		// After destroy the status listener is gone, and 500 ms later the field has not flipped
		// back to the empty text, so no posted update runs on the ended activity.
		controller.pause().stop().destroy();
		assertFalse(gps.getGpsStatusListeners().contains(activity.mGpsListener));
		idle(500);
		assertEquals("Counting", text(activity, R.id.tv_ttff));
	}

	/** Location service that refuses every request with the exception a test sets. */
	@Implements(LocationManager.class)
	public static class ShadowRefusingLocationManager extends ShadowGpsReceiver {
		/**
		 * Static so a test can set it before the activity is built; every requestLocationUpdates
		 * call throws whatever it holds.
		 */
		static RuntimeException refusal;

		@Implementation
		@Override
		protected void requestLocationUpdates(String provider, long minTime, float minDistance,
				LocationListener listener) {
			throw refusal;
		}
	}

	@Test
	@Config(shadows = ShadowRefusingLocationManager.class)
	public void opensWhenLocationServiceRefuses() {
		// A SecurityException still lets the activity open, with its signal view in place, and
		// shows a "security exception" toast.
		ShadowRefusingLocationManager.refusal = new SecurityException("no permission");
		assertNotNull(open().findViewById(R.id.signal_view));
		assertEquals("security exception", ShadowToast.getTextOfLatestToast());

		// An IllegalArgumentException shows no toast: the activity logs its message under the
		// ShowGpsMain tag and the status stays "unknown".
		ShadowRefusingLocationManager.refusal = new IllegalArgumentException("no provider");
		ShadowToast.reset();
		assertEquals("unknown", text(open(), R.id.tv_gps_status));
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(ShadowLog.getLogsForTag("ShowGpsMain").stream()
				.anyMatch(log -> log.msg.equals("Exception: no provider")));
	}

	@Test
	public void showsPositionAndProvider() {
		MainActivity activity = open();
		// The first-fix event with a 1234 ms TTFF comes before the location, and the TTFF field
		// shows it afterwards.
		gps.report(GPS_EVENT_FIRST_FIX, 1234, new int[0], new float[0], new boolean[0]);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(25.0330);
		location.setLongitude(121.5654);
		location.setSpeed(3.5f);
		location.setAccuracy(8.0f);
		location.setTime(new GregorianCalendar(2026, 11, 16, 9, 5, 7).getTimeInMillis());
		gps.simulateLocation(location);
		idle(0);

		// The latitude is written as the double prints, so 25.0330 appears as "25.033".
		assertEquals("25.033", text(activity, R.id.tv_latitude));
		assertEquals("121.5654", text(activity, R.id.tv_longitude));
		assertEquals("3.5", text(activity, R.id.tv_speed));
		assertEquals("8.0", text(activity, R.id.tv_accuracy));
		assertEquals("09:05:07", text(activity, R.id.tv_time));
		assertEquals("1234ms", text(activity, R.id.tv_ttff));

		// After the provider is switched off and on, the field shows the provider name. The next
		// location then shows "0ms" while getGpsTTFF returns "locating".
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle(0);
		assertEquals(LocationManager.GPS_PROVIDER, text(activity, R.id.tv_provider));
		gps.simulateLocation(location);
		idle(0);
		assertEquals("0ms", text(activity, R.id.tv_ttff));
		assertEquals("locating", activity.getGpsTTFF());
	}

	@Test
	public void followsGpsStatus() {
		MainActivity activity = open();
		gps.report(GPS_EVENT_STARTED, 0, new int[0], new float[0], new boolean[0]);
		assertEquals("started", text(activity, R.id.tv_gps_status));

		// Satellites are in view but none is used in the fix, which the status field reports as
		// "unavailable".
		gps.report(GPS_EVENT_SATELLITE_STATUS, 0, new int[] { 3, 9, 17 }, new float[] { 20, 30, 25 },
				new boolean[] { false, false, false });
		assertEquals("unavailable", text(activity, R.id.tv_gps_status));
		assertEquals("3", text(activity, R.id.tv_in_view));
		assertEquals("0", text(activity, R.id.tv_in_use));

		gps.report(GPS_EVENT_FIRST_FIX, 4321, new int[] { 3, 9, 17 }, new float[] { 20, 30, 25 },
				new boolean[] { true, true, false });
		assertEquals("first fix", text(activity, R.id.tv_gps_status));
		assertEquals("4321ms", text(activity, R.id.tv_ttff));
		assertEquals("First fix in 4321 ms", ShadowToast.getTextOfLatestToast());
		// Two seconds of looper time leave the TTFF untouched once a fix has been reported.
		idle(2000);
		assertEquals("4321ms", text(activity, R.id.tv_ttff));

		// With two satellites in the fix the status becomes "available", and the toast count stays
		// at 1, so the first-fix toast is not shown a second time.
		gps.report(GPS_EVENT_SATELLITE_STATUS, 4321, new int[] { 3, 9, 17 }, new float[] { 20, 30, 25 },
				new boolean[] { true, true, false });
		assertEquals("available", text(activity, R.id.tv_gps_status));
		assertEquals("2", text(activity, R.id.tv_in_use));
		assertEquals(1, ShadowToast.shownToastCount());

		gps.report(GPS_EVENT_STOPPED, 4321, new int[0], new float[0], new boolean[0]);
		assertEquals("stopped", text(activity, R.id.tv_gps_status));
	}

	@Test
	public void satelliteStatusInFixGivesFirstFix() {
		MainActivity activity = open();
		// A status event in which any satellite is used in the fix counts as the first fix on its
		// own, with no GPS_EVENT_FIRST_FIX, and takes its TTFF of 2500 from the status.
		gps.report(GPS_EVENT_SATELLITE_STATUS, 2500, new int[] { 5, 12 }, new float[] { 33, 41 },
				new boolean[] { false, true });
		assertEquals("available", text(activity, R.id.tv_gps_status));
		assertEquals("2500ms", text(activity, R.id.tv_ttff));
		assertEquals("First fix in 2500 ms", ShadowToast.getTextOfLatestToast());
		assertEquals("TTFF: 2500 ms", activity.getGpsTTFF());
	}

	@Test
	public void signalViewDrawsBarPerSatellite() {
		MainActivity activity = open();
		SatelliteSignalView view = activity.findViewById(R.id.signal_view);
		// Cleared first, so the later check only sees an invalidation caused by the status event.
		shadowOf(view).clearWasInvalidated();
		gps.report(GPS_EVENT_SATELLITE_STATUS, 0, new int[] { 4, 8, 15 }, new float[] { 22, 45, 30 },
				new boolean[] { false, true, true });
		idle(0);
		assertTrue(shadowOf(view).wasInvalidated());

		// A 600x300 layout gives three 200 px slots, each holding a 150 px bar.
		view.layout(0, 0, 600, 300);
		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);
		int used = app.getColor(R.color.bar_used);
		int unused = app.getColor(R.color.bar_unused);
		// Highest SNR first: PRN 8, 15, 4.
		assertEquals(Arrays.asList(used, used, unused), canvas.barColors);
		// Heights fall along the bars and neighbours do not overlap, matching the order of SNRs
		// 45, 30 and 22.
		assertTrue(canvas.bars.get(0).height() > canvas.bars.get(1).height());
		assertTrue(canvas.bars.get(1).height() > canvas.bars.get(2).height());
		assertTrue(canvas.bars.get(0).right <= canvas.bars.get(1).left);
		assertTrue(canvas.texts.containsAll(Arrays.asList("locating", "08", "15", "04")));
	}

	@Test
	public void buttonTogglesOverlayService() {
		MainActivity activity = open();
		assertEquals("show", text(activity, R.id.bt_show_top_sign));

		activity.findViewById(R.id.bt_show_top_sign).performClick();
		assertEquals(SatelliteSignalTopService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("hide", text(activity, R.id.bt_show_top_sign));
		// A freshly opened activity also reads "hide", so the choice outlives the activity it was
		// made in.
		assertEquals("hide", text(open(), R.id.bt_show_top_sign));

		activity.findViewById(R.id.bt_show_top_sign).performClick();
		assertEquals(SatelliteSignalTopService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("show", text(activity, R.id.bt_show_top_sign));
		// The default is true, so this passes only if the key is stored as false.
		assertFalse(app.getSharedPreferences("Top_gps_Cn", 0).getBoolean("topview_show", true));
	}

	@Test
	public void satellitesSortAndMask() {
		MainActivity activity = open();
		int[] prns = new int[SatelliteDataProvider.MAX_SATELLITES_NUMBER];
		float[] snrs = new float[SatelliteDataProvider.MAX_SATELLITES_NUMBER];
		int[] mask = new int[SatelliteDataProvider.SATELLITES_MASK_SIZE];

		// Reported lowest SNR first, with a tie and a PRN past 32 in the fix.
		gps.report(GPS_EVENT_SATELLITE_STATUS, 0, new int[] { 2, 7, 40, 11 }, new float[] { 10, 20, 20, 35 },
				new boolean[] { false, true, true, false });
		assertEquals(4, activity.getSatelliteStatus(prns, snrs, 0, 0, mask));
		assertArrayEquals(new int[] { 11, 7, 40, 2 }, Arrays.copyOf(prns, 4));
		assertArrayEquals(new float[] { 35, 20, 20, 10 }, Arrays.copyOf(snrs, 4), 0);
		// PRN 7 is bit 6 of word 0, and PRN 40 is bit 7 of word 1; PRNs 2 and 11 are not in the
		// fix and set nothing.
		assertEquals(1 << 6, mask[0]);
		assertEquals(1 << 7, mask[1]);

		// An empty report returns 0, clears both mask words and sets both counts to "0".
		gps.report(GPS_EVENT_SATELLITE_STATUS, 0, new int[0], new float[0], new boolean[0]);
		assertEquals(0, activity.getSatelliteStatus(prns, snrs, 0, 0, mask));
		assertEquals(0, mask[0] | mask[1]);
		assertEquals("0", text(activity, R.id.tv_in_view));
		assertEquals("0", text(activity, R.id.tv_in_use));
	}
}
