/*
 * Stand-in for the ad service's banner size; b is the 320 x 50 dp banner.
 */
package com.google.ads;

public final class g {
	public static final g b = new g(320, 50);
	final int width;
	final int height;

	private g(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
