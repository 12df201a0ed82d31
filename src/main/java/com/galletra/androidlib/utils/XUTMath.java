/*
 * Draws a uniform random int from low to high inclusive, e.g. 3..5 via nextInt(3)+3.
 */
package com.galletra.androidlib.utils;

import java.util.Random;

public class XUTMath {

	public static int random(int low, int high) {
		final Random r = new Random();
		return r.nextInt(high - low + 1) + low;
	}

}
