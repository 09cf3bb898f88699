/*
 * One palette colour filled by Gson. Channels are shorts so 0 to 255 stays positive.
 */
package com.dream.magic.fido.uaf.metadata;

public class RgbPaletteEntry {
	private short r;
	private short g;
	private short b;

	public short getR() {
		return r;
	}
	public short getG() {
		return g;
	}
	public short getB() {
		return b;
	}
}
