/*
 * Turns a Base64 string into a MetadataStatement by decoding it to bytes and parsing the resulting
 * text as JSON.
 */
package com.dream.magic.fido.authenticator.common.auth.utility;

import android.util.Base64;

import com.dream.magic.fido.uaf.metadata.MetadataStatement;

public class MetadataParser {

	private final static String TAG = MetadataParser.class.getSimpleName();

	public static MetadataStatement parse(String metadata) {
		// Flag 0 is Base64.DEFAULT; malformed Base64 throws IllegalArgumentException here, outside
		// the try, so that error reaches the caller.
		byte[] metadataDecoded = Base64.decode(metadata, 0);
		String metatadataStatementAsString = new String(metadataDecoded);

		try {
			MetadataStatement metadataStatement = MetadataStatement.fromJSON(metatadataStatementAsString);

			return metadataStatement;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any parse failure prints the stack trace and yields null, so callers must null-check the
		// result.
		return null;
	}
}
