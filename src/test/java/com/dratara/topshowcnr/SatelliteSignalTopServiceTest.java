/*
 * Robolectric test of the overlay service, started the way the main screen's button starts it. The
 * test finds the service's window among the window manager's views by its system-overlay type and
 * pushes GPS events through the shared ShadowGpsReceiver. After each event it records the lines
 * the overlay draws. The run checks the overlay's top-right placement, its header line followed by
 * satellites in falling SNR, and that destroying the service removes both the window and the
 * status listener.
 */
package com.dratara.topshowcnr;

import static android.location.GpsStatus.GPS_EVENT_FIRST_FIX;
import static android.location.GpsStatus.GPS_EVENT_SATELLITE_STATUS;
import static android.location.GpsStatus.GPS_EVENT_STARTED;
import static android.location.GpsStatus.GPS_EVENT_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dratara.topshowcnr.stubs.ShadowGpsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SatelliteSignalTopServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowGpsReceiver gps = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
	private final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

	/**
	 * Keeps only windows whose layout type is TYPE_SYSTEM_OVERLAY; exactly one is expected while
	 * the service runs.
	 */
	private List<View> overlays() {
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
		return windows.stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
				== WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY).collect(Collectors.toList());
	}

	private List<String> drawnTexts(View overlay) {
		// Runs pending main-looper work first, so the overlay reflects the last reported event
		// when it is drawn.
		shadowOf(app.getMainLooper()).idle();
		RecordingCanvas canvas = new RecordingCanvas();
		overlay.draw(canvas);
		return canvas.texts;
	}

	@Test
	public void overlayListsSignalsUntilStopped() {
		// The service as the main screen's button starts it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.bt_show_top_sign).performClick();
		// The service is built from the very intent the button's click started.
		ServiceController<SatelliteSignalTopService> service = Robolectric.buildService(
				SatelliteSignalTopService.class, shadowOf(app).getNextStartedService()).create();

		List<View> overlays = overlays();
		assertEquals(1, overlays.size());
		View overlay = overlays.get(0);
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);
		assertTrue(gps.getGpsStatusListeners().contains(service.get().mGpsListener));

		gps.report(GPS_EVENT_SATELLITE_STATUS, 0, new int[] { 6, 21, 13 }, new float[] { 18.5f, 40, 27 },
				new boolean[] { false, false, false });
		// The header reads "locating" before a fix; SNRs print with six decimals and PRNs pad to
		// two digits, so 18.5 becomes "cnr : 18.500000".
		assertEquals(Arrays.asList("locating", "prn : 21, cnr : 40.000000", "prn : 13, cnr : 27.000000",
				"prn : 06, cnr : 18.500000"), drawnTexts(overlay));

		gps.report(GPS_EVENT_FIRST_FIX, 3100, new int[] { 6, 21 }, new float[] { 18.5f, 40 },
				new boolean[] { false, true });
		gps.report(GPS_EVENT_SATELLITE_STATUS, 3100, new int[] { 6, 21 }, new float[] { 18.5f, 40 },
				new boolean[] { false, true });
		// After the fix the header becomes the TTFF, and PRN 13 drops out because the status event
		// no longer reports it.
		assertEquals(Arrays.asList("TTFF: 3100 ms", "prn : 21, cnr : 40.000000", "prn : 06, cnr : 18.500000"),
				drawnTexts(overlay));

		gps.report(GPS_EVENT_STOPPED, 3100, new int[0], new float[0], new boolean[0]);
		assertEquals(Arrays.asList("stopped"), drawnTexts(overlay));
		// This report carries no satellites, yet the overlay brings back "locating" with the two
		// satellites from the last status event, so a STARTED event does not refresh the list.
		gps.report(GPS_EVENT_STARTED, 3100, new int[0], new float[0], new boolean[0]);
		assertEquals(Arrays.asList("locating", "prn : 21, cnr : 40.000000", "prn : 06, cnr : 18.500000"),
				drawnTexts(overlay));

		service.destroy();
		assertTrue(overlays().isEmpty());
		assertFalse(gps.getGpsStatusListeners().contains(service.get().mGpsListener));
	}
}
