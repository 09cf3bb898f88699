// Stand-in for the maker's pattern library callback (com.dreamsecurity.etc.DSCallBack), written
// from its callers in 005 (PatternResultHandler, AuthWrapper).
package com.dreamsecurity.etc;

public interface DSCallBack {
	/**
	 * @param type "01" register, "02" verify, "03" change
	 * @param result "00" success; other codes as PatternResultHandler maps them
	 */
	void patternResult(String type, String result, int opType);
}
