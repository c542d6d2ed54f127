/*
 * Stand-in for the phone's GPS receiver, a device that Robolectric does not have.
 * A Robolectric shadow of LocationManager: it keeps GpsStatus.Listener as a phone does for an app
 * that targets SDK 30 or lower, answers getGpsStatus with the satellites last reported, and
 * report() hands a GPS event to the registered listeners. Location updates and providers stay
 * with Robolectric's ShadowLocationManager.
 */
package com.dratara.topshowcnr.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowGpsReceiver extends ShadowLocationManager {

	private final Set<GpsStatus.Listener> mListeners = new LinkedHashSet<>();
	private GnssStatus mSatellites = new GnssStatus.Builder().build();
	private int mTimeToFirstFix = 0;

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		mListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(mListeners);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(mSatellites, mTimeToFirstFix);
	}

	/**
	 * Reports one GpsStatus event: satellite i has PRN prns[i], SNR snrs[i] and usedInFix[i].
	 */
	public void report(int event, int timeToFirstFix, int[] prns, float[] snrs, boolean[] usedInFix) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < prns.length; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, prns[i], snrs[i], 0, 0,
					false, false, usedInFix[i], false, 0, false, 0);
		}
		mSatellites = builder.build();
		mTimeToFirstFix = timeToFirstFix;
		for (GpsStatus.Listener listener : getGpsStatusListeners()) {
			listener.onGpsStatusChanged(event);
		}
	}
}
