/*
 * Stand-in for the augmented-reality library's Vector (an outside library that can't be had
 * here): three floats.
 */
package com.zenbetra.augmented_reality.common;

public class Vector {

	private float x;
	private float y;
	private float z;

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Writes x, y and z into the first three slots of out. */
	public void get(float[] out) {
		out[0] = x;
		out[1] = y;
		out[2] = z;
	}
}
