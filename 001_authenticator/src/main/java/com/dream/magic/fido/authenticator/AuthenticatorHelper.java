package com.dream.magic.fido.authenticator;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.asm.db.ASMAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.uaf.metadata.KExtensionID;
import com.dream.magic.fido.authenticator.local.kfido.DerUtil;
import com.dream.magic.fido.uaf.metadata.MetadataStatement;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <i>AuthenticatorHelper</i> class is called when an authenticator is
 * registered or deregistered. This class is used to add entries to, or remove
 * entries from the databases. Further, this class receives requests to get
 * resource ID information from other activities.
 */
public class AuthenticatorHelper {

	/**
	 * Adds an authenticator entry to the ASM database.
	 *
	 * @param context
	 *            the Context object
	 * @param statement
	 *            the metadata statement of the authenticator
	 * @param userVerification
	 *            the user verification method
	 * @param title
	 *            the title of the authenticator
	 * @param description
	 *            the description of the authenticator
	 * @return true if the entry was stored and the next index was updated
	 */
	public static boolean registerAuthenticator(Context context,
			MetadataStatement statement, int userVerification, String title,
			String description) {
		boolean result = false;
		ASMAuthenticator authenticator = new ASMAuthenticator();
		authenticator.setAAID(statement.getAaid());
		
		com.dream.magic.fido.authenticator.common.uaf.metadata.Version2 versions[] = new com.dream.magic.fido.authenticator.common.uaf.metadata.Version2[1];
		Gson gson = new Gson();
		// The single supported ASM version is 1.0, stored as a one-element JSON array.
		versions[0] = new com.dream.magic.fido.authenticator.common.uaf.metadata.Version2((short) 1, (short) 0);
		authenticator.setAsmVersions(gson.toJson(versions));
		authenticator.setUserEnrolled(true);
		authenticator.setHasSettings(false);
		// The assertion scheme, second-factor flag and roaming flag are fixed here, not taken from
		// the statement.
		authenticator.setAssertionscheme("UAFV1TLV");
		authenticator.setAuthenticationAlg(statement
				.getAuthenticationAlgorithm());
		
		authenticator.setAttestationTypes(gson.toJson(statement.getAttestationTypes()));
		authenticator.setUserVerification(userVerification);
		authenticator.setKeyProtection(statement.getKeyProtection());
		authenticator.setMatcherProtection(statement.getMatcherProtection());
		authenticator.setAttachmentHint(statement.getAttachmentHint());
		authenticator.setSecondFactorOnly(false);
		authenticator.setRoamingAuthenticator(false);
		authenticator.setSupportedExtensionIds(KExtensionID.getInstance().toJsonID());
		authenticator.setTCDisplay(statement.getTcDisplay());
		authenticator.setTCContentType(statement.getTcDisplayContentType());

		authenticator.setTCPNGs(gson.toJson(statement.getTcDisplayPNGCharacteristics()));
		authenticator.setTitle(title);
		authenticator.setDescription(description);
		authenticator.setIcon(statement.getIcon());	
		if (authenticator == null) {
			return false;
		}
		
		ASMDBHelper asmDb = ASMDBHelper.getInstance(context);
		short authIndex = 0;
				
		authIndex = asmDb.getAuthIndex();
		
		authenticator.setAuthenticatorIndex(authIndex);
		
		result = asmDb.insertASMAuthenticator(authenticator);
		if(result){
			// The next index advances only after a successful insert, so a failed insert leaves
			// the index free. The short cast wraps, so 32767 + 1 gives -32768.
			result = asmDb.updateNextAuthIndex((short) (authIndex + 1));
		}

		return result;
	}

	/**
	 * Returns true only if every delete call for aaid reports success, and stops at the first
	 * failure.
	 */
	public static boolean removeAuthenticator(Context context, String aaid) {
		boolean result = false;

		ASMDBHelper asmDb = ASMDBHelper.getInstance(context);
		result = asmDb.deleteAuthenticator(aaid);
		if (!result) {
			return result;
		}

		result = asmDb.deleteAuthenticator(aaid);
		if (!result) {
			return result;
		}

		return result;
	}

	/**
	 * Lower-case hex, two digits per byte: {0x0A, (byte) 0xFF} gives "0aff". Masking maps each
	 * byte to 0..255, and a null array throws NullPointerException.
	 */
	public static String toHex(byte[] arg) {
		StringBuilder sb = new StringBuilder();
		for (byte b : arg) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Returns true only when the insert into the authenticator database succeeds.
	 */
	public static boolean saveAuthenticatorInfo(Context context,
			MetadataStatement metadataStatement, byte[] keyId, byte[][] X5C,
			byte[] SignCert, short dTC, byte currentUserVerify,
			short signCounter) {
		AuthDBHelper authDbHelper = AuthDBHelper.getInstance(context);
		boolean result = false;
		// dTC and currentUserVerify are not used; fixed values are stored instead
		result = authDbHelper.insertAuthenticatorInfo(metadataStatement, keyId,
				X5C, SignCert, (short) 64, (byte) 10, signCounter);
		if (!result) {
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes the authenticator row first, then the key info. If the first delete fails, the key
	 * info is kept.
	 */
	public static boolean removeAuthenticatorInfo(Context context, byte[] keyId) {
		AuthDBHelper authDbHelper = AuthDBHelper.getInstance(context);
		boolean result = false;
		result = authDbHelper.deleteAuthenticator(keyId);
		if (!result) {
			return result;
		}
		result = authDbHelper.deleteKFIDOKeyInfo(keyId);
		if (!result) {
			return result;
		}
		return true;
	}

	/**
	 * Returns the resource ID of the given name in the id type.
	 *
	 * @param context
	 *            the Context object
	 * @param resourceName
	 *            the resource name
	 * @return resource ID
	 */
	public static int getIdResourceId(Context context, String resourceName) {
		return getResourceIdentifier(context, "id" + "/" + resourceName);
	}

	public static int getLayoutResourceId(Context context, String resourceName) {
		return getResourceIdentifier(context, "layout" + "/" + resourceName);
	}

	public static int getStringResourceId(Context context, String resourceName) {
		return getResourceIdentifier(context, "string" + "/" + resourceName);
	}

	public static int getStyleResourceId(Context context, String resourceName) {
		return getResourceIdentifier(context, "style" + "/" + resourceName);
	}

	public static int getColorResourceId(Context context, String resourceName) {
		return getResourceIdentifier(context, "color" + "/" + resourceName);
	}

	/**
	 * Looks the name up as "type/name" in this app's package, e.g. "layout/main". getIdentifier
	 * returns 0 when no such resource exists.
	 */
	private static int getResourceIdentifier(Context context,
			String resourceName) {
		return context.getResources().getIdentifier(resourceName, null,
				context.getPackageName());
	}

	private String aaid = null;
	private byte[] keyId = null;
	/**
	 * Holds aaid and keyId for serialize; the keyId array is kept by reference.
	 */
	public AuthenticatorHelper(String aaid, byte[] keyId)
	{
		this.aaid = aaid; 
		this.keyId = keyId;
	}
	
	/**
	 * Encodes the AAID and the key ID, joins them into one array and
	 * DER-encodes the result.
	 * @return the array after DER encoding
	 */
	public byte[] serialize() throws IOException {
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		byte[] aaidValue = DerUtil.encodeString(aaid);
		byte[] keyIdValue = DerUtil.encodeBytes(keyId);
		
		bout.write(aaidValue);
		// The AAID comes first and is written as encodeString returns it; only the key ID gets an
		// extra length wrapper.
		bout.write(DerUtil.wrapWithLength(keyIdValue));
		
		byte[] origin_Deserial = bout.toByteArray();

		byte[] result_der_encoding = DerUtil.derEncode(origin_Deserial);				
		
		return result_der_encoding; 
	}
	
	
}
