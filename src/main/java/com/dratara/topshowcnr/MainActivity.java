/*
 * Shows live GPS state by registering for GPS location and satellite-status callbacks, writing fix
 * details into text views, and keeping a per-satellite table (PRN, SNR, used-in-fix bitmask) that
 * SatelliteSignalView reads back through the SatelliteDataProvider methods. onCreate builds the
 * views, starts a half-second counter that blinks a placeholder until the first fix, and then
 * registers the listeners, which onDestroy removes. setSatelliteStatus rewrites the table and
 * getSatelliteStatus copies it out, both locking on the activity. A button starts or stops
 * SatelliteSignalTopService and stores that choice in shared preferences.
 */
package com.dratara.topshowcnr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class MainActivity extends Activity implements SatelliteDataProvider {
	private static String TAG = "ShowGpsMain";

	private static final int HANDLE_COUNTER = 1000;
	private static final int HANDLE_CLEAR = 1002;
	/**
	 * Counter tick in milliseconds; the TTFF placeholder changes on every tick.
	 */
	private static final int COUNT_PRECISION = 500;
	/**
	 * Preference key read on each resume and written on each button click.
	 */
	private static final String KEY_TOPVIEW_SHOW = "topview_show";

	private int mSatellites = 0;
	private int mSatellitesInUse = 0;
	/**
	 * Parallel arrays ordered by rank, so entry k holds the PRN and SNR of the satellite with the
	 * k-th highest SNR in the last status; only the first mSatellites entries count.
	 */
	private int[] mPrns = new int[MAX_SATELLITES_NUMBER];
	private float[] mSnrs = new float[MAX_SATELLITES_NUMBER];
	/**
	 * Used-in-fix bits: PRN p sets bit (p-1)%32 of word (p-1)/32, so PRN 33 sets bit 0 of word 1
	 * and 8 words cover PRNs 1 to 256.
	 */
	private int[] mUsedInFixMask = new int[SATELLITES_MASK_SIZE];

	private SatelliteSignalView mSignalView = null; // SatelliteSignalView View
													// used to display the
													// satellite signals.
	private LocationManager mLocationManager = null;
	private TextView mTvGpsProvider = null; // TextView used to display the
											// current provider.
	private TextView mTvGpsStatus = null; // TextView used to display the
											// current status.
	private TextView mTvGpsTtff = null; // TextView used to display the TTFF(time
										// to first fix).
	private TextView mTvGpsAccuracy = null; // TextView used to display the
											// current accuracy(m);
	private TextView mTvLatitude = null;
	private TextView mTvLongitude = null;
	private TextView mTvSatelliteInView = null; // TextView used to display the
												// satellites any in view.
	private TextView mTvSatelliteInUsed = null; // TextView used to display the
												// satellites in use.
	private TextView mTvGpsSpeed = null;
	private TextView mTvGpsTime = null;
	private Button mBtnShowSignalTop = null; // Button used to toggle the
												// top signal view.

	// Status.
	private String mGpsStatus = "";
	private boolean mFirstFix = false; // Have we first fixed?
	/**
	 * Set to -1 by initValues, 0 when the provider is enabled, and then the first-fix time in ms;
	 * getGpsTTFF treats any value not above 0 as still locating.
	 */
	private int mTtffValue = 0;
	/**
	 * Milliseconds counted while waiting for the first fix.
	 */
	private int mCountingValue = 0;
	/**
	 * Mirrors the stored preference and decides which way the button toggles.
	 */
	private boolean isShowTopView = false;

	/* Start: Layout of Top */

	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Makes StrictMode detect network access on this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
		StrictMode.setThreadPolicy(policy);

		// Views must exist before the counter and the listeners start, since both write to them.
		initLayout();

		initValues();

		initLocationManager();
	}

	public void onResume() {
		super.onResume();
		// Reloaded on each resume so the button label matches the stored choice; the service is
		// not started or stopped here.
		initSharedPreferencesTopgps();
	}

	private void initSharedPreferencesTopgps() {
		SharedPreferences mPrefs = getSharedPreferences("Top_gps_Cn", Context.MODE_PRIVATE);
		if (mPrefs != null) {
			isShowTopView = mPrefs.getBoolean(KEY_TOPVIEW_SHOW, false);
			if (isShowTopView) {
				mBtnShowSignalTop.setText(getString(R.string.unable_show_signal_top));
			} else {
				mBtnShowSignalTop.setText(getString(R.string.enable_show_signal_top));
			}
		} else {
			Log.d(TAG, "initSharedPreferencesTopgps() mPrefs == null");
		}
	}

	private void saveSharedPreferencesTopgps(boolean res) {
		Log.d(TAG, "saveSharedPreferencesTopgps() res = " + res);
		SharedPreferences mPrefs = getSharedPreferences("Top_gps_Cn", Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(KEY_TOPVIEW_SHOW, res);
			// commit writes synchronously before returning.
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes both listeners and any pending counter tick so no callback writes to views after
		// destruction.
		mLocationManager.removeUpdates(mLocListener);
		mLocationManager.removeGpsStatusListener(mGpsListener);
		mHandler.removeMessages(HANDLE_COUNTER);
	}

	private void initLayout() {
		setContentView(R.layout.activity_main);

		mTvGpsProvider = (TextView) findViewById(R.id.tv_provider);
		mTvGpsProvider.setText(getString(R.string.gps_status_unknown));

		mTvGpsStatus = (TextView) findViewById(R.id.tv_gps_status);
		mTvGpsStatus.setText(getString(R.string.gps_status_unknown));

		mTvGpsTtff = (TextView) findViewById(R.id.tv_ttff);
		mTvGpsTtff.setText(getString(R.string.gps_status_unknown));

		mTvGpsAccuracy = (TextView) findViewById(R.id.tv_accuracy);
		mTvGpsAccuracy.setText(getString(R.string.gps_status_unknown));

		mTvLatitude = (TextView) findViewById(R.id.tv_latitude);
		mTvLatitude.setText(getString(R.string.gps_status_unknown));
		mTvLongitude = (TextView) findViewById(R.id.tv_longitude);
		mTvLongitude.setText(getString(R.string.gps_status_unknown));

		mTvSatelliteInView = (TextView) findViewById(R.id.tv_in_view);
		mTvSatelliteInUsed = (TextView) findViewById(R.id.tv_in_use);

		mTvGpsSpeed = (TextView) findViewById(R.id.tv_speed);
		mTvGpsTime = (TextView) findViewById(R.id.tv_time);

		mSignalView = (SatelliteSignalView) findViewById(R.id.signal_view);
		// The signal view pulls its data from this activity through the provider interface.
		mSignalView.setDataProvider(this);
		
		mBtnShowSignalTop = (Button) findViewById(R.id.bt_show_top_sign);
		mBtnShowSignalTop.setOnClickListener(mBtnListener);
	}

	private void initValues() {
		mTtffValue = -1;
		mCountingValue = 0;
		// First tick of the self-rescheduling counter chain.
		mHandler.sendEmptyMessageDelayed(HANDLE_COUNTER, COUNT_PRECISION);
	}

	private void initLocationManager() {
		try {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (null != mLocationManager) {
				// A minimum time of 0 ms and distance of 0 m asks for every GPS update.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocListener);
				mLocationManager.addGpsStatusListener(mGpsListener);
			}
		} catch (SecurityException e) { // cannot get the signal list,maybe one
										// set to prohibit get signal clause in
										// the privilege for this app.
			Toast.makeText(this, "security exception", Toast.LENGTH_LONG).show();
			Log.w(TAG, "Exception: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Exception: " + e.getMessage());
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_COUNTER:
				// A tick reschedules itself only until the first fix, then the chain ends. For
				// example, the text is empty after 500 ms and reads Counting after 1000 ms, so it
				// blinks once per second.
				if (!mFirstFix) {
					mCountingValue += COUNT_PRECISION;
					mTvGpsTtff.setText(mCountingValue % 1000 == 0 ? "Counting" : "");
					sendEmptyMessageDelayed(HANDLE_COUNTER, COUNT_PRECISION);
				}
				break;
			case HANDLE_CLEAR:
				// Clears the satellite table and redraws the signal view.
				setSatelliteStatus(null);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles the flag, the label, the service and the stored preference together.
			if (!isShowTopView) {
				isShowTopView = true;
				mBtnShowSignalTop.setText(getString(R.string.unable_show_signal_top));
				enableSignalTop();
				saveSharedPreferencesTopgps(true);
			} else {
				isShowTopView = false;
				mBtnShowSignalTop.setText(getString(R.string.enable_show_signal_top));
				disableSignalTop();
				saveSharedPreferencesTopgps(false);
			}
		}
	};

	/* End: Layout of Top */

	// - Start: implement LocationListener
	public final LocationListener mLocListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.v(TAG, "Enter onLocationChanged function");
			// Only logs; the views below update whether or not a fix was reported.
			if (!mFirstFix) {
				Log.w(TAG, "mFirstFix is false, onLocationChanged");
			}

			mTvLatitude.setText(String.valueOf(location.getLatitude()));
			mTvLongitude.setText(String.valueOf(location.getLongitude()));
			mTvGpsSpeed.setText(String.valueOf(location.getSpeed()));
			mTvGpsAccuracy.setText(String.valueOf(location.getAccuracy()));

			// Fixed, change counting into TTFF.
			Date d = new Date(location.getTime());
			// The Date getters use the device's default time zone, and the time is formatted as
			// HH:MM:SS.
			String time = String.format("%02d:%02d:%02d", d.getHours(), d.getMinutes(), d.getSeconds());
			mTvGpsTime.setText(time);
			// Before a first fix this shows -1ms or 0ms, the value left by initValues or
			// onProviderEnabled.
			mTvGpsTtff.setText(mTtffValue + "ms");
		}

		public void onProviderDisabled(String provider) {
			Log.w(TAG, "Provider " + provider + " is unabled! ");
		}

		public void onProviderEnabled(String provider) {
			Log.w(TAG, "Provider " + provider + " is enabled! ");
			mTvGpsProvider.setText(provider);
			mTtffValue = 0; // Reset TTFF.
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.v(TAG, "Enter onStatusChanged function");
		}
	};
	// - End

	// - Start: implement Location Status Listener
	public final GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {
		private void onFirstFix(int ttff) {
			Log.w(TAG, "GpsListener onFirstFix " + ttff);
			// Ends the counter chain so the placeholder no longer overwrites the TTFF text.
			mHandler.removeMessages(HANDLE_COUNTER);
			if (ttff != mTtffValue) {
				Log.w(TAG, "ttff != mTTFF");
				mTtffValue = ttff;
			}
			// Keeps the satellite-status branch from calling onFirstFix a second time.
			mFirstFix = true;
			Toast.makeText(MainActivity.this, String.format(getString(R.string.toast_first_fix), ttff),
					Toast.LENGTH_LONG).show();
			mTvGpsTtff.setText(mTtffValue + "ms");
		}

		private boolean isLocationFixed(Iterable<GpsSatellite> list) {
			// Locks on the listener instance, not the activity; returns true at the first
			// satellite used in fix and false for an empty list.
			synchronized (this) {
				for (GpsSatellite sate : list) {
					if (sate.usedInFix()) {
						return true;
					}
				}
				return false;
			}
		}

		public void onGpsStatusChanged(int event) {
			Log.w(TAG, "Enter onGpsStatusChanged function event = " + event);
			// A fresh status snapshot is fetched for every event, passing null so a new GpsStatus
			// object is returned.
			GpsStatus status = mLocationManager.getGpsStatus(null);

			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				mGpsStatus = getString(R.string.gps_status_started);
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				mGpsStatus = getString(R.string.gps_status_stopped);
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				onFirstFix(status.getTimeToFirstFix());
				mGpsStatus = getString(R.string.gps_status_first_fix);
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				setSatelliteStatus(status.getSatellites());
				// A fix can show up in satellite status without a FIRST_FIX event; the mFirstFix
				// check keeps onFirstFix to one call.
				if (!isLocationFixed(status.getSatellites())) {
					mGpsStatus = getString(R.string.gps_status_unavailable);
				} else {
					mGpsStatus = getString(R.string.gps_status_available);
					if (!mFirstFix) {
						onFirstFix(status.getTimeToFirstFix());
					}
				}
				break;
			}

			// Any other event leaves the previous status text in place.
			mTvGpsStatus.setText(mGpsStatus);
			Log.w(TAG, "onGpsStatusChanged:" + event + " Status:" + mGpsStatus);
		}
	};

	// - End

	private void enableSignalTop() {
		Intent service = new Intent(this, SatelliteSignalTopService.class);
		startService(service);
	}

	private void disableSignalTop() {
		Intent service = new Intent(this, SatelliteSignalTopService.class);
		stopService(service);
	}

	public void setSatelliteStatus(Iterable<GpsSatellite> list) {
		Log.w(TAG, "Enter setSatelliteStatus(list) function ");

		if (null != list) {
			int tmpSatellites;
			int tmpSatellitesInUse;
			// Locks on the activity like getSatelliteStatus, so a reader never copies a half-built
			// table.
			synchronized (this) {
				emptyArray();
				int index = 0;
				mSatellitesInUse = 0;
				for (GpsSatellite sate : list) {
					// index is the number of satellites inserted so far, which is the current
					// sorted length.
					sortSnr(index, sate.getPrn(), sate.getSnr());

					if (sate.usedInFix()) {
						// Expects PRNs from 1 to 256 so that the word index stays within the
						// 8-word mask.
						int i = sate.getPrn() - 1;
						mUsedInFixMask[i / SATELLITES_MASK_BIT_WIDTH] |= (1 << (i % SATELLITES_MASK_BIT_WIDTH));
						mSatellitesInUse++;
					}
					index++;
				}
				mSatellites = index;
				tmpSatellites = mSatellites;
				tmpSatellitesInUse = mSatellitesInUse;
			}

			// The counts copied inside the lock are written to the views outside it.
			mTvSatelliteInView.setText(String.valueOf(tmpSatellites));
			mTvSatelliteInUsed.setText(String.valueOf(tmpSatellitesInUse));
		} else {
			// A null list resets the count and the arrays but leaves the in-view and in-use text
			// unchanged.
			emptyArray();
		}

		for (int i = 0; i < mUsedInFixMask.length; i++) {
			Log.w(TAG, "Satellites Masks " + i + ": 0x" + Integer.toHexString(mUsedInFixMask[i]));
		}

		if (null != mSignalView) {
			// postInvalidate can be called from any thread and only asks the view to redraw.
			mSignalView.postInvalidate();
		}
	}

	/* Start: implements for SatellitesDataProvider */
	public void setSatelliteStatus(int svCount, int[] prns, float[] snrs, int ephemerisMask, int almanacMask,
			int[] usedInFixMask) {
		// Not used: the status is taken from the GpsStatus callback instead.
	}

	/**
	 * Copies the first mSatellites PRNs and SNRs and all 8 mask words into the caller's arrays,
	 * skipping any null array. The arrays must be at least that long. ephemerisMask and
	 * almanacMask are not read, and the return value is the satellite count.
	 */
	public int getSatelliteStatus(int[] prns, float[] snrs, int ephemerisMask, int almanacMask, int[] usedInFixMask) {
		synchronized (this) {
			if (null != prns) {
				System.arraycopy(mPrns, 0, prns, 0, mSatellites);
			}
			if (null != snrs) {
				System.arraycopy(mSnrs, 0, snrs, 0, mSatellites);
			}
			if (null != usedInFixMask) {
				System.arraycopy(mUsedInFixMask, 0, usedInFixMask, 0, SATELLITES_MASK_SIZE);
			}
			return mSatellites;
		}
	}

	/**
	 * A positive TTFF is shown through the gps_ttff_fix string; any other value shows the locating
	 * text.
	 */
	public String getGpsTTFF() {
		return mTtffValue > 0 ? String.format(getString(R.string.gps_ttff_fix, mTtffValue))
				: getString(R.string.gps_locating);
	}

	/* End: implements for SatellitesDataProvider */

	// Inserts the satellite so that the arrays stay sorted by descending SNR.
	private void sortSnr(int arrayLength, int prn, float snr) {

		// The first satellite goes straight into slot 0.
		if (0 == arrayLength) {
			mPrns[0] = prn;
			mSnrs[0] = snr;
		} else {
			int j;
			// Shifts entries with lower SNR one slot right, from the end down. For example, with
			// [40, 30], inserting 35 moves 30 to slot 2, stops at 40, and writes 35 into slot 1.
			// Equal SNRs stay after the existing entry. arrayLength must be below
			// MAX_SATELLITES_NUMBER.
			for (j = arrayLength - 1; mSnrs[j] < snr;) {
				mPrns[j + 1] = mPrns[j];
				mSnrs[j + 1] = mSnrs[j];
				if (0 > --j) {
					break;
				}
			}
			// j+1 is the slot just after the last entry with SNR at least snr, or 0 when all were
			// lower.
			mPrns[j + 1] = prn;
			mSnrs[j + 1] = snr;
		}
	}

	private void emptyArray() {
		synchronized (this) {
			mSatellites = 0;
		}
		// Clears all 256 PRN and SNR slots but only the first 8 entries, the whole mask.
		for (int i = 0; i < MAX_SATELLITES_NUMBER; i++) {
			mPrns[i] = 0;
			mSnrs[i] = 0.0f;
			if (SATELLITES_MASK_SIZE > i) {
				mUsedInFixMask[i] = 0;
			}
		}
	}
}
