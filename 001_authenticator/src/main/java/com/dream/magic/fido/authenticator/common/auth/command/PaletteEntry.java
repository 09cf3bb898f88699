/*
 * Holds one palette colour as three short components, red, green and blue; PngHeader reads and
 * writes each entry as three consecutive short values, six bytes in all.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

public final class PaletteEntry {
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

	public final void setBlue(short blue) {
		this.blue = blue;
	}

	public final void setGreen(short green) {
		this.green = green;
	}

	public final void setRed(short red) {
		this.red = red;
	}

	@Override
	public final String toString() {
		return "rgbPalletteEntry [r=" + red + ", g=" + green + ", b=" + blue
				+ "]";
	}

}
