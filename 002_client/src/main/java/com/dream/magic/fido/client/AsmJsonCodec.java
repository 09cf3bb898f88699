/*
 * Converts ASM request and response envelopes to and from JSON through a Gson instance that has
 * custom adapters for ASMRequest and ASMResponse. The adapters read and write the envelope fields
 * by hand. The nested payload (responseData or args) gets its class by looking up the codec's
 * subDatatype in a fixed table. Subclasses supply toJSON and fromJSON and go through the protected
 * gson so these adapters apply. Other types, such as Version, Request and Extension arrays, use
 * Gson's default mapping through the context.
 */
package com.dream.magic.fido.client;

import com.dream.magic.fido.client.asm.protocol.ASMRequest;
import com.dream.magic.fido.client.asm.protocol.ASMResponse;
import com.dream.magic.fido.client.asm.protocol.AuthenticateIn;
import com.dream.magic.fido.client.asm.protocol.AuthenticateOut;
import com.dream.magic.fido.client.asm.protocol.DeregisterIn;
import com.dream.magic.fido.client.asm.protocol.GetInfoOut;
import com.dream.magic.fido.client.asm.protocol.GetRegistrationOut;
import com.dream.magic.fido.client.asm.protocol.RegisterIn;
import com.dream.magic.fido.client.asm.protocol.RegisterOut;
import com.dream.magic.fido.client.asm.protocol.Request;
import com.dream.magic.fido.uaf.protocol.Extension;
import com.dream.magic.fido.uaf.protocol.Version;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.Hashtable;

/**
 * Each codec has its own Gson, whose adapters keep the subDatatype the codec was constructed with,
 * so the payload class of its conversions does not depend on codecs made later or elsewhere.
 */
public abstract class AsmJsonCodec {
	/**
	 * Built once in the constructor and never replaced; only ASMRequest and ASMResponse get custom
	 * handling, and any other type uses Gson's reflection.
	 */
	protected final Gson gson;

	/**
	 * subDatatype is meant to be a key of one of the adapter tables, such as "RegisterOut" or
	 * "AuthenticateIn"; an unknown key only fails once a payload has to be converted.
	 */
	public AsmJsonCodec(String subDatatype) {
		gson = new GsonBuilder()
				.registerTypeAdapter(ASMResponse.class, new AsmResponseAdapter(subDatatype))
				.registerTypeAdapter(ASMRequest.class, new AsmRequestAdapter(subDatatype)).create();
	}

	public abstract String toJSON();

	/**
	 * Gson raises JsonSyntaxException for malformed text, and the adapters add JsonParseException
	 * for a payload whose sub data type has no class.
	 */
	public abstract void fromJSON(String json) throws JsonSyntaxException;

	private final static class AsmResponseAdapter implements JsonSerializer<ASMResponse>, JsonDeserializer<ASMResponse> {
		/**
		 * Shared by every adapter instance and filled once in the static block below; afterwards
		 * it is only read, so the payload class depends on subDatatype alone.
		 */
		private static Hashtable<String, Class> responseTypes = new Hashtable<String, Class>();
		private final String subDatatype;

		AsmResponseAdapter(String subDatatype) {
			this.subDatatype = subDatatype;
		}
		
		static {
			// responseData classes by sub data type
			responseTypes.put("GetInfoOut", GetInfoOut.class);
			responseTypes.put("RegisterOut", RegisterOut.class);
			responseTypes.put("AuthenticateOut", AuthenticateOut.class);
			responseTypes.put("GetRegistrationOut", GetRegistrationOut.class);
		}
		/**
		 * Builds the response field by field: statusCode is read unconditionally as a short, while
		 * responseData and exts are optional and stay unset when absent.
		 */
		@Override
		public ASMResponse deserialize(JsonElement elem, Type type, JsonDeserializationContext context)
				throws JsonParseException {
			ASMResponse asmResponse = new ASMResponse(subDatatype);
			asmResponse.setStatusCode(elem.getAsJsonObject().get("statusCode").getAsShort());
			JsonElement responseData = elem.getAsJsonObject().get("responseData");
			if (responseData != null) {
				// Checked only when responseData exists, so a status-only response still parses
				// with any sub data type; with "GetInfoOut" the payload becomes a GetInfoOut,
				// while with a key not in the table it throws here.
				if (responseTypes.get(subDatatype) == null) {
					throw new JsonParseException("Not defined type...");
				}
				asmResponse.setResponseData(context.deserialize(responseData, responseTypes.get(subDatatype)));
			}
			JsonElement exts = elem.getAsJsonObject().get("exts");
			if (exts != null) {
				asmResponse.setExts(context.<Extension[]> deserialize(exts, Extension[].class));
			}
			return asmResponse;
		}

		/**
		 * Mirrors deserialize: statusCode is always written, and a null responseData or exts is
		 * left out rather than written as JSON null.
		 */
		@Override
		public JsonElement serialize(ASMResponse asmResponse, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject asmResponseElem = new JsonObject();
			asmResponseElem.addProperty("statusCode", asmResponse.getStatusCode());
			Object responseData = asmResponse.getResponseData();
			if (responseData != null) {
				// Serializes the payload as the table class for subDatatype instead of its runtime
				// class, so fields that only a subclass declares are not written.
				asmResponseElem.add("responseData", context.serialize(responseData, responseTypes.get(subDatatype)));
			}
			Extension[] exts = asmResponse.getExts();
			if (exts != null) {
				asmResponseElem.add("exts", context.serialize(exts));
			}
			return asmResponseElem;
		}
	}
	
	/**
	 * Same design as the response adapter, for the request envelope; its table holds only the
	 * three argument classes below.
	 */
	private final static class AsmRequestAdapter implements JsonSerializer<ASMRequest>, JsonDeserializer<ASMRequest> {
		private static Hashtable<String, Class> requestTypes = new Hashtable<String, Class>();
		private final String subDatatype;

		AsmRequestAdapter(String subDatatype) {
			this.subDatatype = subDatatype;
		}
		
		static {
			// args classes by sub data type
			requestTypes.put("RegisterIn", RegisterIn.class);
			requestTypes.put("AuthenticateIn", AuthenticateIn.class);
			requestTypes.put("DeregisterIn", DeregisterIn.class);
		}
		/**
		 * Reads requestType as a Request every time; asmVersion, authenticatorIndex and args are
		 * optional and each is set only when present.
		 */
		@Override
		public ASMRequest deserialize(JsonElement elem, Type type, JsonDeserializationContext context)
				throws JsonParseException {
			ASMRequest asmRequest = new ASMRequest(subDatatype);
			asmRequest.setRequestType(context.<Request> deserialize(elem.getAsJsonObject().get("requestType"),
					Request.class));
			JsonElement asmVersion = elem.getAsJsonObject().get("asmVersion");
			if (asmVersion != null) {
				asmRequest.setAsmVersion(context.<Version> deserialize(asmVersion, Version.class));
			}
			JsonElement authenticatorIndex = elem.getAsJsonObject().get("authenticatorIndex");
			if (authenticatorIndex != null) {
				asmRequest.setAuthenticatorIndex(authenticatorIndex.getAsShort());
			}
			JsonElement args = elem.getAsJsonObject().get("args");
			if (args != null) {
				// As on the response side, an unknown sub data type only fails when args is
				// present; with "RegisterIn" the args become a RegisterIn.
				if (requestTypes.get(subDatatype) == null) {
					throw new JsonParseException("Not defined type...");
				}
				asmRequest.setArgs(context.deserialize(args, requestTypes.get(subDatatype)));
			}
			JsonElement exts = elem.getAsJsonObject().get("exts");
			if (exts != null) {
				asmRequest.setExts(context.<Extension[]> deserialize(exts, Extension[].class));
			}
			return asmRequest;
		}

		@Override
		public JsonElement serialize(ASMRequest asmRequest, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject asmRequestElem = new JsonObject();
			asmRequestElem.add("requestType", context.serialize(asmRequest.getRequestType(), Request.class));
			Version asmVersion = asmRequest.getAsmVersion();
			if (asmVersion != null) {
				asmRequestElem.add("asmVersion", context.serialize(asmVersion, Version.class));
			}
			// Unlike the optional fields, authenticatorIndex is always written, so a request that
			// never set it carries whatever its getter returns.
			asmRequestElem.addProperty("authenticatorIndex", asmRequest.getAuthenticatorIndex());
			Object args = asmRequest.getArgs();
			if (args != null) {
				asmRequestElem.add("args", context.serialize(args, requestTypes.get(subDatatype)));
			}
			Extension[] exts = asmRequest.getExts();
			if (exts != null) {
				asmRequestElem.add("exts", context.serialize(exts));
			}
			return asmRequestElem;
		}
	}



}
