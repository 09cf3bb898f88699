package com.dream.magic.fido.rpsdk.util;

public final class SdkVersion {
	/**
	 * Kept as x.y.z text and returned unchanged by getVersion.
	 */
	private static String version = "1.14.0"; //x.y.z (version.update.patch)
	/**
	 * getVersion
	 * @return SDK 버전
	 */
	public static String getVersion() {
		return version;
	}
}
