/*
 * Fixes the array sizes and calls that link a satellite data source to its display: a setter, a
 * getter that fills caller arrays, and a TTFF label.
 */
package com.dratara.topshowcnr;

public interface SatelliteDataProvider {
	public static final int MAX_SATELLITES_NUMBER = 256;
	public static final int SATELLITES_MASK_SIZE = 8;
	/**
	 * 8 words of 32 bits give 256 bits, one per satellite slot.
	 */
	public static final int SATELLITES_MASK_BIT_WIDTH = 32;
	
	public void setSatelliteStatus(int svCount, int[] prns, float[] snrs,
			int ephemerisMask, int almanacMask, int[] usedInFixMask);
	
	public int getSatelliteStatus(int[] prns, float[] snrs,
			 int ephemerisMask, int almanacMask, int[] usedInFixMask);
	
	public String getGpsTTFF();
}
