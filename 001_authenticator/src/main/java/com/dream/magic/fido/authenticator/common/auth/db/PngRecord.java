/*
 * Holds one PNG image header keyed by AAID and sequence number; its width, height, bit depth,
 * colour type, compression, filter and interlace fields follow the field order of the PNG IHDR
 * chunk. Values are stored as given, with no check against the PNG rules.
 */
package com.dream.magic.fido.authenticator.common.auth.db;

import java.util.Arrays;

public final class PngRecord {
	private byte[] aaid;
	private int seq;
	/**
	 * The PNG format caps width and height at 2^31 - 1, so a Java int holds any valid dimension
	 * without sign trouble.
	 */
	private int width;
	private int height;
	/**
	 * The one-byte IHDR fields are kept as signed bytes; every value PNG defines for them, such as
	 * bit depth 16 or colour type 6, is below 128 and so reads back unchanged.
	 */
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;


	public final byte[] getAaid() {
		return aaid;
	}

	public final byte getBitDepth() {
		return bitDepth;
	}

	public final byte getColorType() {
		return colorType;
	}

	public final byte getCompression() {
		return compression;
	}

	public final byte getFilter() {
		return filter;
	}

	public final int getHeight() {
		return height;
	}

	public final byte getInterlace() {
		return interlace;
	}

	public final int getSeq() {
		return seq;
	}

	public final int getWidth() {
		return width;
	}

	public final void setAaid(byte[] aaid) {
		this.aaid = aaid;
	}

	public final void setBitDepth(byte bitDepth) {
		this.bitDepth = bitDepth;
	}

	public final void setColorType(byte colorType) {
		this.colorType = colorType;
	}

	public final void setCompression(byte compression) {
		this.compression = compression;
	}

	public final void setFilter(byte filter) {
		this.filter = filter;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	public final void setInterlace(byte interlace) {
		this.interlace = interlace;
	}

	public final void setSeq(int seq) {
		this.seq = seq;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	@Override
	public final String toString() {
		return "PNG [AAID=" + Arrays.toString(aaid) + ", seq=" + seq
				+ ", width=" + width + ", height=" + height + ", bitDepth="
				+ bitDepth + ", colorType=" + colorType
				+ ", compression=" + compression + ", filter=" + filter
				+ ", interlace=" + interlace + "]";
	}
}
