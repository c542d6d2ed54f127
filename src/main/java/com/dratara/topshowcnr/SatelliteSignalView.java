/*
 * Draws a bar chart of satellite signal strength. onDraw paints the background and, once
 * setDataProvider has supplied a provider, writes the provider's TTFF text at the top left. It
 * then has the provider fill the reused PRN, SNR and used-in-fix buffers. Each reported satellite
 * gets an equal slot across the width, with a bar rising from a base line near the bottom toward a
 * fixed top line in proportion to its SNR. The bar is coloured by whether the satellite's bit is
 * set in the fix mask, and its PRN is written under it.
 */
package com.dratara.topshowcnr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

public class SatelliteSignalView extends View {

	/**
	 * The TTFF text is drawn 5 px right of this, at x = 15, with its baseline at y = 20.
	 */
	private static final int TTFF_START_X = 10;
	private static final int TTFF_START_Y = 20;
	private static final int BARS_START_Y = 42; // top of a bar at MAX_SNR

	private static final float TEXT_SIZE = 20;
	private static final float MAX_SNR = 60; // SNR that fills the whole height
	private static final float BAR_SPACE = 0.25f; // part of a slot left empty

	/**
	 * These buffers are passed to the provider on every draw and overwritten there; only the first
	 * satellitesNum entries are read.
	 */
	private int[] mPrns = new int[SatelliteDataProvider.MAX_SATELLITES_NUMBER];
	private float[] mSnrs = new float[SatelliteDataProvider.MAX_SATELLITES_NUMBER];
	private int[] mUsedInFixMask = new int[SatelliteDataProvider.SATELLITES_MASK_SIZE];

	private Paint mTextPaint = null;
	private Paint mLinePaint = null;
	private Paint mUsedPaint = null;
	private Paint mUnusedPaint = null;
	private Paint mOutlinePaint = null;

	private Paint mBackground = null;

	private SatelliteDataProvider mProvider = null;

	public SatelliteSignalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = this.getResources();
		if (resources != null) {

			mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setColor(resources.getColor(R.color.sigview_text_color));
			mTextPaint.setTextSize(TEXT_SIZE);
			mTextPaint.setTextAlign(Align.LEFT);

			mLinePaint = new Paint();
			mLinePaint.setColor(resources.getColor(R.color.sigview_line_color));

			mUsedPaint = new Paint();
			mUsedPaint.setColor(resources.getColor(R.color.bar_used));

			mUnusedPaint = new Paint();
			mUnusedPaint.setColor(resources.getColor(R.color.bar_unused));

			mOutlinePaint = new Paint();
			mOutlinePaint.setColor(resources.getColor(R.color.bar_outline));
			mOutlinePaint.setStyle(Style.STROKE);

			mBackground = new Paint();
			mBackground.setColor(resources.getColor(R.color.sigview_background));
		}
	}

	public void setDataProvider(SatelliteDataProvider provider) {
		this.mProvider = provider;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPaint(mBackground);

		// Without a provider only the background is painted, so nothing shows until
		// setDataProvider is called and the view is redrawn.
		if (null == mProvider) {
			return;
		}

		String ttff = mProvider.getGpsTTFF();
		canvas.drawText(ttff, TTFF_START_X + 5, TTFF_START_Y, mTextPaint);

		int satellitesNum = mProvider.getSatelliteStatus(this.mPrns,
				this.mSnrs, 0, 0, this.mUsedInFixMask);

		// Bars stand on the base line, with the PRN under each.
		float width = getWidth();
		// Leaves 1.5 text heights (30 px) under the bars for the PRN labels; with a height of 300
		// the base line is at y = 270.
		float base = getHeight() - TEXT_SIZE * 1.5f;
		canvas.drawLine(0, base, width, base, mLinePaint);
		canvas.drawLine(0, BARS_START_Y, width, BARS_START_Y, mLinePaint);

		// Math.max keeps the division off zero when no satellites are reported; 600 px and 3
		// satellites give 200 px slots.
		float slot = width / Math.max(satellitesNum, 1);
		for (int i = 0; i < satellitesNum; i++) {
			// The SNR is clamped to 0..60, so a bar never hangs below the base line or rises past
			// the top line.
			float snr = Math.min(Math.max(mSnrs[i], 0), MAX_SNR);
			// A quarter of each slot is gap, split over both sides: a 200 px slot puts the first
			// bar from 25 to 175.
			float left = slot * i + slot * BAR_SPACE / 2;
			float right = left + slot * (1 - BAR_SPACE);
			// Height scales linearly: with base 270 and SNR 45, top = 270 - 228 * 45 / 60 = 99.
			float top = base - (base - BARS_START_Y) * snr / MAX_SNR;

			// PRN n maps to bit n - 1 of the mask words; PRN 40 falls in word 1, bit 7, matching
			// mask[1] == 1 << 7 in satellitesSortAndMask.
			int bit = this.mPrns[i] - 1;
			boolean used = 0 != (mUsedInFixMask[bit / SatelliteDataProvider.SATELLITES_MASK_BIT_WIDTH]
					& (1 << (bit % SatelliteDataProvider.SATELLITES_MASK_BIT_WIDTH)));
			canvas.drawRect(left, top, right, base, used ? mUsedPaint : mUnusedPaint);
			// The same rectangle is drawn again with the stroke paint after the fill, so the
			// outline sits on top of the colour.
			canvas.drawRect(left, top, right, base, mOutlinePaint);

			// The PRN is zero-padded to two digits (4 becomes "04") and placed 23 px below the
			// base line.
			canvas.drawText(String.format("%02d", this.mPrns[i]), left,
					base + TEXT_SIZE * 1.15f, this.mTextPaint);
		}
	}
}
