/*
 * Holds one colour entry of a palette, keyed by AAID and sequence number, with red, green and blue
 * channels stored as shorts.
 */
package com.dream.magic.fido.authenticator.common.auth.db;

import java.util.Arrays;

public final class PaletteRecord {
	/**
	 * aaid and seq have setters but no getters, so they are visible only through toString.
	 */
	private byte[] aaid;
	private int seq;
	private short red;
	private short green;
	private short blue;

	public final short getBlue() {
		return blue;
	}

	public final short getGreen() {
		return green;
	}

	public final short getRed() {
		return red;
	}

	public final void setAaid(byte[] aaid) {
		this.aaid = aaid;
	}

	public final void setBlue(short blue) {
		this.blue = blue;
	}

	public final void setGreen(short green) {
		this.green = green;
	}

	public final void setRed(short red) {
		this.red = red;
	}

	public final void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * The label reads Pallete, and the channels print as r, g and b.
	 */
	@Override
	public final String toString() {
		return "Pallete [AAID=" + Arrays.toString(aaid) + ", seq=" + seq
				+ ", r=" + red + ", g=" + green + ", b=" + blue
				+ "]";
	}
}
