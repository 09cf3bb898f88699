/*
 * Names the three operation types and the challenge length in bytes.
 */
package com.dream.magic.fido.uaf.protocol;

public class Operation {
	public static final String Reg 	   = "Reg";
	public static final String Auth    = "Auth";
	public static final String Dereg   = "Dereg";

	public static final int ChallengeSize = 32;//挑战码大小
}
