/*
 * Defines string constants: intent type names with their result counterparts, key names for intent
 * values such as discovery data, error code, origin and channel bindings, and the request type
 * names sent to an ASM.
 */
package com.dream.magic.fido.uaf.application;

public class UAFDefine
{
	// Intent Type
	public static final String UAFDiscover					= "DISCOVER";
	/**
	 * Each intent type's result name is its request name with _RESULT appended, so a reply can be
	 * matched to its request.
	 */
	public static final String UAFDiscoverRet				= "DISCOVER_RESULT";

	public static final String UAFCheckPolicy				= "CHECK_POLICY";
	public static final String UAFCheckPolicyRet			= "CHECK_POLICY_RESULT";

	public static final String UAFOperation					= "UAF_OPERATION";
	public static final String UAFOperationRet				= "UAF_OPERATION_RESULT";
	/**
	 * Unlike the names above, this completion-status name has no request or result partner.
	 */
	public static final String UAFOperationCompletionStatus	= "UAF_OPERATION_COMPLETION_STATUS";

	public static final String UAFIntentType				= "UAFIntentType";
	public static final String UAFDiscoveryData				= "discoveryData";
	public static final String UAFCommoneName				= "componentName";
	public static final String UAFErrorCode					= "errorCode";
	public static final String UAFMessage					= "message";

	public static final String UAFOrigin					= "origin";
	public static final String UAFChannelBindings			= "channelBindings";

	// Key for UAF Response completion code
	public static final String UAFResponseCode				= "responseCode";

	// Key divide auth step
	public static final String UAFDivideAuthStep			= "divideAuthStep";

	// ASM request types
	public static final String ASMGetInfo		= "GetInfo";
	public static final String ASMRegister		= "Register";
	public static final String ASMAuthenticate	= "Authenticate";
	public static final String ASMDeregister	= "Deregister";
	public static final String ASMGetRegister	= "GetRegistrations";
	public static final String ASMOpenSettings	= "OpenSettings";
	/**
	 * Holds the same string as UAFMessage, so both constants name the key message.
	 */
	public static final String ASMMessage		= "message";

	public static final String UserRandom  = "userRandom";
}
