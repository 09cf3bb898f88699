/*
 * Converts a PNG display-characteristics descriptor between its fields and a tagged byte record.
 * fromBytes checks the tag, reads fixed header fields at fixed offsets and then a palette whose
 * entry count comes from the declared length. toBytes rebuilds the same layout, sizing the buffer
 * with getDataLength. Index errors from short input become AuthException, so callers see one
 * failure type.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Arrays;

public final class PngHeader {
	private int width;
	private int height;
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	private PaletteEntry[] plte;

	/**
	 * Layout read here: tag at 0, length at 2, width at 4, height at 8, then bit depth, colour
	 * type, compression, filter and interlace as single bytes at 12 to 16, and palette entries
	 * from 17.
	 */
	public static PngHeader fromBytes(byte[] data) throws AuthException {

		try {
			PngHeader png = new PngHeader();
			if (data == null) {
				throw new AuthException();
			}

			short tag = 0;
			if ((tag = TLVHelper.getTag(data, 0)) != Tags.Tag_TC_Display_PNG_Characteristics) {
				throw new AuthException();
			}

			// The length counts the bytes after the four-byte tag and length header. It is not
			// compared with data.length, so a record shorter than it claims fails only when a read
			// runs past the end.
			short length = TLVHelper.getLength(data, 2);
			png.width = TLVHelper.getIntValue(data, 4);
			png.height = TLVHelper.getIntValue(data, 8);
			png.bitDepth = data[12];
			png.colorType = data[13];
			png.compression = data[14];
			png.filter = data[15];
			png.interlace = data[16];

			// Thirteen bytes is the fixed part alone (4 + 4 + 5), so there is no palette. Each
			// further 6 bytes is one entry: length 25 gives (25 - 13) / 6 = 2 entries, while 14
			// leaves a remainder and is rejected.
			if (length == 13) {
				png.plte = null;
			} else {
				if (length < 13 || (length - 13) % 6 != 0) {
					throw new AuthException();
				} else {
					int cnt = (length - 13) / 6;
					PaletteEntry[] entrys = new PaletteEntry[cnt];
					int pos = 17;
					for (int i = 0; i < cnt; i++) {
						PaletteEntry entry = new PaletteEntry();
						entry.setRed(TLVHelper.getShortValue(data, pos));
						pos += 2;
						entry.setGreen(TLVHelper.getShortValue(data, pos));
						pos += 2;
						entry.setBlue(TLVHelper.getShortValue(data, pos));
						pos += 2;
						entrys[i] = entry;
					}
					png.plte = entrys;
				}
			}

			return png;
		} catch (IndexOutOfBoundsException e) {
			throw new AuthException();
		}
	}

	/**
	 * Size of the value part without the tag and length header: 13 fixed bytes plus 6 per palette
	 * entry, e.g. 25 for two entries.
	 */
	final int getDataLength() {
		int dataLength = 4 + 4 + 1 + 1 + 1 + 1 + 1;

		if (plte != null) {
			dataLength += 6 * plte.length;
		}

		return dataLength;
	}

	public final byte[] toBytes() throws AuthException {
		try {
			int dataLength = this.getDataLength();
			// Adds the 4 header bytes, so two entries give a 29-byte array.
			byte[] data = new byte[dataLength + 4];

			TLVHelper.setTag(Tags.Tag_TC_Display_PNG_Characteristics, data, 0);
			TLVHelper.setLength((short) dataLength, data, 2);
			TLVHelper.setIntValue(width, data, 4);
			TLVHelper.setIntValue(height, data, 8);
			data[12] = bitDepth;
			data[13] = colorType;
			data[14] = compression;
			data[15] = filter;
			data[16] = interlace;

			// A null palette and an empty array both produce length 13, and fromBytes reads that
			// back as null.
			if (plte == null) {
				return data;
			}

			int pos = 17;
			for (int i = 0; i < plte.length; i++) {
				TLVHelper.setShortValue(plte[i].getRed(), data, pos);
				pos += 2;
				TLVHelper.setShortValue(plte[i].getGreen(), data, pos);
				pos += 2;
				TLVHelper.setShortValue(plte[i].getBlue(), data, pos);
				pos += 2;
			}

			return data;
		} catch (IndexOutOfBoundsException e) {
			throw new AuthException();
		}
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

	public final void setPlte(PaletteEntry[] plte) {
		this.plte = plte;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	@Override
	public final String toString() {
		return "DisplayPNGCharacteristicsDescriptor [" + "width=" + width
				+ ", height=" + height + ", bitDepth=" + bitDepth
				+ ", colorType=" + colorType + ", compression=" + compression
				+ ", filter=" + filter + ", interlace=" + interlace + ", plte="
				+ Arrays.toString(plte) + "]";
	}

}
