/*
 * Holds the PNG header values (width, height, bit depth, color type, compression, filter,
 * interlace) and optional palette entries that describe an image, and converts them to and from
 * JSON with Gson. fromJSON and toJSON map JSON keys straight onto the private field names by
 * reflection, so the getters and setters play no part in that mapping.
 */
package com.dream.magic.fido.uaf.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class DisplayPNGCharacteristicsDescriptor {
	/**
	 * Parses by reflection into a new instance; keys absent from the JSON leave the ints and bytes
	 * at 0 and plte at null. A syntax error becomes a plain Exception whose cause is dropped, and
	 * Gson returns null instead of throwing for null or empty input.
	 */
	public static DisplayPNGCharacteristicsDescriptor fromJSON(String json) throws Exception {
        DisplayPNGCharacteristicsDescriptor result;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            result = gson.fromJson(json, DisplayPNGCharacteristicsDescriptor.class);
        }catch(JsonSyntaxException ex) {
        	throw new Exception("JSON 문자열에 오류가 있음");
        }
        return result;
    }
	
	private int width;
	private int height;
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	/**
	 * Serialized and parsed under the key plte, not the Pallettes spelling used by its accessors.
	 */
	private RgbPaletteEntry[] plte;

	
	public DisplayPNGCharacteristicsDescriptor() {
	}


	public byte getBitDepth() {
		return bitDepth;
	}


	public byte getColorType() {
		return colorType;
	}


	public byte getCompression() {
		return compression;
	}


	public byte getFilter() {
		return filter;
	}


	public int getHeight() {
		return height;
	}


	public byte getInterlace() {
		return interlace;
	}


	public RgbPaletteEntry[] getPallettes() {
		return plte;
	}


	public int getWidth() {
		return width;
	}


	public void setBitDepth(byte bitDepth) {
		this.bitDepth = bitDepth;
	}


	public void setColorType(byte colorType) {
		this.colorType = colorType;
	}


	public void setCompression(byte compression) {
		this.compression = compression;
	}


	public void setFilter(byte filter) {
		this.filter = filter;
	}


	public void setHeight(int height) {
		this.height = height;
	}


	public void setInterlace(byte interlace) {
		this.interlace = interlace;
	}


	public void setPallettes(RgbPaletteEntry[] plte) {
		this.plte = plte;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	/**
	 * Pretty printing spreads the output over indented lines; Gson leaves out plte when it is
	 * null.
	 */
	public String toJSON() {
        String json;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        json = gson.toJson(this);
        return  json;
    }


	@Override
	public String toString() {
		return "DisplayPNGCharacteristicsDescriptor [width=" + width + ", height=" + height + ", bitDepth=" + bitDepth
				+ ", colorType=" + colorType + ", compression=" + compression + ", filter=" + filter + ", interlace="
				+ interlace + ", plte=" + Arrays.toString(plte) + "]";
	}
	
	
}
