/*
 * Keeps a translucent, non-touchable strip at the top right of the screen that lists GPS
 * satellites with their signal strength, plus the time to first fix. A GpsStatus listener gets
 * events from LocationManager. Satellite status events refill the service's sorted PRN and SNR
 * arrays under the service's lock, then post a redraw of the overlay. The overlay view reads the
 * data back through the SatelliteDataProvider methods, copying it into its own buffers in onDraw.
 * onCreate attaches the view before registering the listener, and onDestroy removes the view
 * before unregistering it.
 */
package com.dratara.topshowcnr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

public class SatelliteSignalTopService extends Service
		implements
			SatelliteDataProvider {

	private static String TAG = "ShowGpsMain";

	// SatelliteSignal
	private int mSatellites = 0;
	/**
	 * mPrns and mSnrs are parallel: slot i holds one satellite, ordered by descending SNR, and
	 * only the first mSatellites slots are meaningful.
	 */
	private int mPrns[] = new int[MAX_SATELLITES_NUMBER];
	private float mSnrs[] = new float[MAX_SATELLITES_NUMBER];
	/**
	 * Satellite j = prn - 1 sets bit j % SATELLITES_MASK_BIT_WIDTH of word j /
	 * SATELLITES_MASK_BIT_WIDTH; with a width of 32, PRN 33 gives word 1, bit 0.
	 */
	private int mUsedInFixMask[] = new int[SATELLITES_MASK_SIZE];

	// LocationManager
	private LocationManager mLocationManager = null;

	// Overlay view
	private SignalTopView mShowView = null;

	/**
	 * Set once per GPS session so the fallback in the satellite-status branch does not report a
	 * first fix twice; GPS_EVENT_STARTED clears it.
	 */
	private boolean mFirstFix = false;
	private boolean mIsGpsStop = false;
	/**
	 * Time to first fix from GpsStatus, in milliseconds; 0 means no fix yet, and getGpsTTFF then
	 * shows the locating text.
	 */
	private int mTtffValue = 0;

	/**
	 * Failures are logged, plus a toast for a security failure, and are not rethrown, so the
	 * overlay stays up without data.
	 */
	private void initLocationManager() {

		try {
			this.mLocationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			if (null != this.mLocationManager) {
				this.mLocationManager.addGpsStatusListener(mGpsListener);
			}
		} catch (SecurityException securityException) {
			Toast.makeText(this, "security exception", Toast.LENGTH_LONG)
					.show();
			Log.w(TAG, "Exception: " + securityException.getMessage());
		} catch (IllegalArgumentException illegalArgumentException) {
			Log.w(TAG, "Exception: " + illegalArgumentException.getMessage());
		}

	}

	private void destoryLocationManager() {
		if (null != this.mLocationManager) {
			this.mLocationManager.removeGpsStatusListener(mGpsListener);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.mShowView = new SignalTopView(this);
		this.mShowView.setDataProvider(this);

		// Full width and content height; not focusable and not touchable, so input passes through
		// to the apps below.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.alpha = 0.9f;
		lp.setTitle("Show Signal");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.addView(this.mShowView, lp);

		initLocationManager();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		/* 銷毀浮點view視圖 */
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.removeView(this.mShowView);
		// Clearing the field makes listener callbacks that still arrive before unregistration skip
		// their redraw.
		this.mShowView = null;

		destoryLocationManager();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The array overload is empty; satellite data only enters through the Iterable overload.
	 */
	@Override
	public void setSatelliteStatus(int svCount, int[] prns, float[] snrs,
			int ephemerisMask, int almanacMask, int[] usedInFixMask) {
	}

	/**
	 * Clears the arrays, then insertion-sorts each satellite by SNR and sets its mask bit. The
	 * count is the number of satellites iterated, and a null list leaves everything empty.
	 */
	public void setSatelliteStatus(Iterable<GpsSatellite> list) {
		Log.w(TAG, "Enter setSatelliteStatus(list) function ");
		if (null != list) {
			synchronized (this) {
				emptyArray();
				int i = 0;
				for (GpsSatellite sate : list) {
					this.sortSnr(i, sate.getPrn(), sate.getSnr());
					if (sate.usedInFix()) {
						// PRNs start at 1, so they are shifted to a zero-based bit index.
						int j = sate.getPrn() - 1;
						mUsedInFixMask[j / SATELLITES_MASK_BIT_WIDTH] |= (1 << (j % SATELLITES_MASK_BIT_WIDTH));
					}
					i++;
				}
				// The count is published inside the lock after all inserts, so getSatelliteStatus
				// never sees a partly filled list.
				mSatellites = i;
			}
		} else {
			emptyArray();
		}
		for (int i = 0; i < this.mUsedInFixMask.length; i++) {
			Log.w(TAG, "Satellites Masks " + i + ": 0x"
					+ Integer.toHexString(this.mUsedInFixMask[i]));
		}
		if (null != mShowView) {
			mShowView.postInvalidate();
		}
	}

	// Inserts the satellite so that the arrays stay sorted by descending SNR
	private void sortSnr(int len, int prn, float snr) {

		// len is how many satellites are already placed. Lower-SNR entries shift one slot right,
		// and ties keep the earlier one first. With SNRs [40, 25], inserting 30 at len 2 shifts 25
		// to slot 2, stops at 40, and gives [40, 30, 25].
		if (0 != len) {
			int i = len - 1;
			while (this.mSnrs[i] < snr) {
				mPrns[i + 1] = mPrns[i];
				mSnrs[i + 1] = mSnrs[i];
				i--;
				// Stops before reading slot -1 when the new SNR is the largest; it then lands in
				// slot 0.
				if (i < 0)
					break;
			}
			mPrns[i + 1] = prn;
			mSnrs[i + 1] = snr;
		} else {
			mSnrs[0] = snr;
			mPrns[0] = prn;
		}
	}

	private void emptyArray() {

		synchronized (this) {
			this.mSatellites = 0;
		}

		for (int i = 0; i < MAX_SATELLITES_NUMBER; i++) {
			mSnrs[i] = 0;
			mPrns[i] = 0;
			if (SATELLITES_MASK_SIZE > i) {
				mUsedInFixMask[i] = 0;
			}
		}
	}

	/**
	 * Copies the first mSatellites entries into caller arrays, which must hold at least that many,
	 * and copies the mask in full. Null arrays are skipped, the two int mask arguments are
	 * ignored, and the return value is the count.
	 */
	@Override
	public int getSatelliteStatus(int[] prns, float[] snrs, int ephemerisMask,
			int almanacMask, int[] usedInFixMask) {

		synchronized (this) {
			if (null != prns) {
				System.arraycopy(this.mPrns, 0, prns, 0, this.mSatellites);
			}
			if (null != snrs) {
				System.arraycopy(this.mSnrs, 0, snrs, 0, this.mSatellites);
			}
			if (null != usedInFixMask) {
				System.arraycopy(this.mUsedInFixMask, 0, usedInFixMask, 0, SATELLITES_MASK_SIZE);
			}
			return mSatellites;
		}
	}

	@Override
	public String getGpsTTFF() {
		if (this.mTtffValue > 0) {
			return String.format(getString(R.string.gps_ttff_fix, mTtffValue));
		} else {
			return getString(R.string.gps_locating);
		}
	}

	/**
	 * Callbacks may run off the UI thread, which is why every redraw uses postInvalidate.
	 */
	public final GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {

		private void onFirstFix(int ttff) {
			Log.w(TAG, "GpsListener onFirstFix " + ttff);
			if (ttff != mTtffValue) {
				Log.w(TAG, "ttff != mTTFF");
				mTtffValue = ttff;
			}
			mFirstFix = true;
		}

		private boolean isLocationFixed(Iterable<GpsSatellite> list) {

			boolean fixed = false;
			// This locks the listener object, not the service.
			synchronized (this) {
				for (GpsSatellite sate : list) {
					if (sate.usedInFix()) {
						fixed = true;
						break;
					}
				}
			}
			return fixed;
		}

		@Override
		public void onGpsStatusChanged(int event) {
			Log.w(TAG, "Enter onGpsStatusChanged function event = " + event);

			// The status is fetched once per event, before the event type is checked.
			GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
			switch (event) {
				case GpsStatus.GPS_EVENT_STARTED :
					SatelliteSignalTopService.this.mIsGpsStop = false;
					mFirstFix = false;
					mTtffValue = 0;
					if (null != mShowView) {
						mShowView.postInvalidate();
					}
					break;
				case GpsStatus.GPS_EVENT_STOPPED :
					SatelliteSignalTopService.this.mIsGpsStop = true;
					if (null != mShowView) {
						mShowView.postInvalidate();
					}
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX :
					onFirstFix(gpsStatus.getTimeToFirstFix());
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS :
					setSatelliteStatus(gpsStatus.getSatellites());
					// Fallback when GPS_EVENT_FIRST_FIX was not seen: any satellite used in a fix
					// counts as the first fix.
					if (isLocationFixed(gpsStatus.getSatellites())
							&& !mFirstFix) {
						onFirstFix(gpsStatus.getTimeToFirstFix());
					}
					break;
				default :
					break;
			}
		}
	};

	private class SignalTopView extends View {

		private static final int TTFF_START_X = 10;
		private static final int TTFF_START_Y = 20;
		private static final int SATELLITES_START_X = 10;
		private static final int SATELLITES_START_Y = 42;

		private static final float TEXT_SIZE = 20;

		/**
		 * Buffers are sized to the maximum so getSatelliteStatus can always copy the full count
		 * into them.
		 */
		private int[] mPrns = new int[MAX_SATELLITES_NUMBER];
		private float[] mSnrs = new float[MAX_SATELLITES_NUMBER];

		private Paint mTextPaint = null;

		private Paint mBackground = null;

		private SatelliteDataProvider mProvider = null;

		public SignalTopView(Context context) {
			super(context);
			Resources resources = this.getResources();
			// With null resources both paints stay null.
			if (resources != null) {

				mTextPaint = new Paint();
				mTextPaint.setAntiAlias(true);
				mTextPaint.setColor(resources
						.getColor(R.color.sigview_text_color));
				mTextPaint.setTextSize(TEXT_SIZE);
				mTextPaint.setTextAlign(Align.LEFT);

				mBackground = new Paint();
				mBackground.setColor(resources
						.getColor(R.color.sigview_background));
			}
		}

		public void setDataProvider(SatelliteDataProvider provider) {
			this.mProvider = provider;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPaint(mBackground);

			// A stopped GPS replaces the whole listing with a single status line.
			if (SatelliteSignalTopService.this.mIsGpsStop) {
				String strGpsStatus = getString(R.string.gps_status_stopped);
				canvas.drawText(strGpsStatus, TTFF_START_X + 5, TTFF_START_Y,
						mTextPaint);
			} else if (null != mProvider) {
				String ttff = mProvider.getGpsTTFF();
				canvas.drawText(ttff, TTFF_START_X + 5, TTFF_START_Y,
						mTextPaint);

				float cursor_y = SATELLITES_START_Y;

				// A null mask argument skips the mask copy; only the count, PRNs and SNRs are
				// used.
				int satellitesNum = mProvider.getSatelliteStatus(this.mPrns,
						this.mSnrs, 0, 0, null);

				for (int i = 0; i < satellitesNum; i++) {
					// Negative SNRs are clamped in the view's copy only, not in the service
					// arrays.
					if (0 > mSnrs[i]) {
						mSnrs[i] = 0;
					}
					String tmp = String.format("prn : %02d, cnr : %f",
							this.mPrns[i], this.mSnrs[i]);
					canvas.drawText(tmp, SATELLITES_START_X + 5, cursor_y,
							this.mTextPaint);
					// Each row advances by 20 * 1.15 = 23 pixels, so rows sit at y = 42, 65, 88
					// and so on.
					cursor_y += TEXT_SIZE * 1.15f;
				}
			}
		}
	}

}
