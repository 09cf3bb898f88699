/*
 * Converts a UAF Register command between its TLV byte form and a set of typed fields. decode
 * walks the buffer with a running offset in a fixed tag order, filling fields through the setters,
 * and collects extensions and any to-be-signed data they carry. encode goes the other way:
 * calcTLVSize first checks the required fields through checkFieldsValid and sizes the output
 * buffer, then each element is written in the same order. Both directions end by checking that the
 * bytes consumed or written equal the buffer length, and turn out-of-range array access into
 * AuthException.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class RegisterCmd {
	private static final String TAG = RegisterCmd.class.getSimpleName();
	/**
	 * Stays null when a decoded command has no extensions or setExtension keeps none; calcTLVSize
	 * and encode skip it in that case.
	 */
	private ExtensionCmd[] extCmds;
	private byte[] appId;
	private Short attestationType;
	private Byte authenticatorIndex;
	private byte[] finalChallenge;
	private byte[] kHAccessToken;
	private byte[] userName;
	private byte[] userVerifyToken;
	/**
	 * Created lazily by setCMD_TBSData, so it stays null unless a to-be-signed extension was
	 * decoded.
	 */
	private ArrayList<byte[]> m_TBSData = null;

	/**
	 * Register 명령 TLV를 정해진 순서대로 decode한 후 각각의 필드에 값을 set
	 *
	 * @param: data Register 명령 전체 TLV. appId, userVerifyToken, extension은 optional
	 */
	public static RegisterCmd decode(byte[] data) throws AuthException {
		try {
			RegisterCmd cmd = new RegisterCmd();
			short nTag, nLen;
			int curPos = 0;

			if (data == null) {
				FAuthLog.error(TAG, "디코딩할 TLV가 null임");
				throw new AuthException();
			}

			// Register command
			nTag = TLVHelper.getTag(data, curPos);
			// Each element is a 4-byte header (tag, then length) followed by the value, which is
			// why every step advances curPos by 4 plus the value length.
			if (nTag != Tags.Tag_UAFV1_Register_Cmd) {
				FAuthLog.error(TAG, "첫번째 태그가 Register_Cmd가 아님");
				throw new AuthException("첫번째 태그가 Register_Cmd가 아님");
			}
			nLen = TLVHelper.getLength(data, curPos + 2);
			// The outer length must cover exactly the rest of the buffer, e.g. a 100-byte buffer
			// must carry 96 here; trailing or missing bytes are rejected before any field is read.
			if (nLen + 4 != data.length) {
				FAuthLog.error(TAG, "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}
			curPos += 4;

			// AuthenticatorIndex
			nTag = TLVHelper.getTag(data, curPos);
			if (nTag != Tags.Tag_Authenticator_Index) {
				FAuthLog.error(TAG, "태그가 Tag_Authenticator_Index가 아님");
				throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
			}
			nLen = TLVHelper.getTag(data, curPos + 2);
			// The index is a single byte, so the element is always 5 bytes long.
			if (nLen != 1) {
				FAuthLog.error(TAG, "Authenticator Index 길이가 1이 아님");
				throw new AuthException("Authenticator Index 길이가 1이 아님");
			}
			cmd.setAuthenticatorIndex(data[curPos + 4]);
			curPos += 4 + nLen;

			// AppId --Optional
			nTag = TLVHelper.getTag(data, curPos);
			// When AppId is absent, nTag already holds the next element's tag, which must then be
			// the final challenge; when present, the next tag is re-read after skipping it.
			if (nTag == Tags.Tag_AppId) {
				nLen = TLVHelper.getTag(data, curPos + 2);
				cmd.setAppId(TLVHelper.getValue(data, curPos + 4, nLen));
				curPos += 4 + nLen;
				nTag = TLVHelper.getTag(data, curPos);
			}

			// FinalChallenge
			if (nTag != Registry.Tag_Final_Challenge) {
				FAuthLog.error(TAG, "태그가 Tag_Final_Challenge가 아님");
				throw new AuthException("태그가 Tag_Final_Challenge가 아님");
			}
			nLen = TLVHelper.getTag(data, curPos + 2);
			cmd.setFinalChallenge(TLVHelper.getValue(data, curPos + 4, nLen));
			curPos += 4 + nLen;

			// UserName
			nTag = TLVHelper.getTag(data, curPos);
			if (nTag != Tags.Tag_UserName) {
				FAuthLog.error(TAG, "태그가 Tag_UserName이 아님");
				throw new AuthException("태그가 Tag_UserName이 아님");
			}
			nLen = TLVHelper.getTag(data, curPos + 2);
			cmd.setUserName(TLVHelper.getValue(data, curPos + 4, nLen));
			curPos += 4 + nLen;

			// AttestationType
			nTag = TLVHelper.getTag(data, curPos);
			if (nTag != Tags.Tag_Attestation_Type) {
				FAuthLog.error(TAG, "태그가 Tag_Attestation_Type이 아님");
				throw new AuthException("태그가 Tag_Attestation_Type이 아님");
			}
			nLen = TLVHelper.getTag(data, curPos + 2);
			// The value is read as a short and not range-checked here; checkFieldsValid is what
			// limits it to the two basic attestation types, and only when encoding.
			cmd.setAttestationType(TLVHelper.getShortValue(data, curPos + 4));
			curPos += 4 + nLen;

			// KeyHandle_Access_Token
			nTag = TLVHelper.getTag(data, curPos);
			if (nTag != Tags.Tag_KeyHandle_Access_Token) {
				FAuthLog.error(TAG, "태그가 Tag_KeyHandle_Access_Token이 아님");
				throw new AuthException("태그가 Tag_KeyHandle_Access_Token이 아님");
			}
			nLen = TLVHelper.getTag(data, curPos + 2);
			cmd.setKHAccessToken(TLVHelper.getValue(data, curPos + 4, nLen));
			curPos += 4 + nLen;

			// A buffer ending right after the access token is complete: no user verify token and
			// no extensions.
			if (curPos == data.length) {
				cmd.setUserVerifyToken(null);
				return cmd;
			}

			// UserVerify Token --Optional
			nTag = TLVHelper.getTag(data, curPos);
			// If the next tag is not a user verify token, nothing is consumed and the extension
			// loop below must accept that tag, otherwise decoding fails.
			if (nTag == Tags.Tag_UserVerify_Token) {
				nLen = TLVHelper.getTag(data, curPos + 2);
				cmd.setUserVerifyToken(TLVHelper.getValue(data, curPos + 4, nLen));
				curPos += 4 + nLen;
			}

			// Register Extension Array
			if (curPos < data.length) {
				ArrayList<ExtensionCmd> arrExtCmd = new ArrayList<>();
				ExtensionCmd extCmd;
				do {
					nTag = TLVHelper.getTag(data, curPos);
					// Every remaining element must be a critical or non-critical extension; any
					// other tag aborts the whole decode.
					if (nTag != Registry.Tag_Critical_Extension && nTag != Registry.Tag_Non_Critical_Extension) {
						FAuthLog.error(TAG, "태그가 Tag_Extesion이 아님");
						throw new AuthException("태그가 Tag_Extesion이 아님");
					}
					extCmd = ExtensionCmd.decode(data, curPos);
					String id = new String(extCmd.getIDCmd());
					// The identifier is compared ignoring case; a match copies its data into the
					// to-be-signed list, and the extension is still kept in extCmds as well.
					if (id.equalsIgnoreCase("ID_KFIDO_RP_TOBE_SIGNDATA")) {
						cmd.setCMD_TBSData(extCmd.getDataCmd());
					}
					arrExtCmd.add(extCmd);
					// The extension reports its own encoded size; if that overshoots the buffer
					// the loop stops and the check below rejects it.
					curPos += extCmd.calcTLVSize();
				} while (curPos < data.length);
				if (arrExtCmd.size() > 0) {
					cmd.extCmds = new ExtensionCmd[arrExtCmd.size()];
					arrExtCmd.toArray(cmd.extCmds);
				}
			}

			if (curPos != data.length) {
				FAuthLog.error(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}
			return cmd;
		} catch (IndexOutOfBoundsException e) {
			FAuthLog.error(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * Validates first, so a command missing a required field throws before any size is computed.
	 * The sum uses compound assignment on a short, which narrows each step, so totals above 32767
	 * wrap to a negative value.
	 */
	short calcTLVSize() throws AuthException {
		checkFieldsValid();
		short nTagLength = 0;
		nTagLength += 2 + 2;// Register command header
		nTagLength += 2 + 2 + 1;// authenticatorIndex

		if (appId != null) { // Optional
			nTagLength += 2 + 2 + appId.length;
		}

		nTagLength += 2 + 2 + finalChallenge.length;// finalChallenge
		nTagLength += 2 + 2 + userName.length;// userName

		nTagLength += 2 + 2 + 2;// attestationType;

		nTagLength += 2 + 2 + kHAccessToken.length;// kHAccessToken

		if (userVerifyToken != null) {// Optional
			nTagLength += 2 + 2 + userVerifyToken.length;
		}

		if (extCmds != null) {
			for (int i = 0; i < extCmds.length; i++) {
				// Each extension counts an outer 4-byte header plus the ID element and the data
				// element; encode copies extCmds[i].encode() instead, and the final length check
				// in encode catches any difference.
				nTagLength += 2 + 2;
				nTagLength += 2 + 2 + extCmds[i].getIDCmd().length;
				nTagLength += 2 + 2 + extCmds[i].getDataCmd().length;
			}
		}

		return nTagLength;

	}

	/**
	 * Only appId, userVerifyToken and the extensions are optional; it either returns true or
	 * throws, never returns false.
	 */
	boolean checkFieldsValid() throws AuthException {
		if (authenticatorIndex == null) {
			FAuthLog.error(TAG, "authenticatorInfo가 null임");
			throw new AuthException("authenticatorInfo가 null임");
		}

		if (finalChallenge == null) {
			FAuthLog.error(TAG, "finalChallenge가 null임");
			throw new AuthException("finalChallenge가 null임");
		}

		if (userName == null) {
			FAuthLog.error(TAG, "userName이 null임");
			throw new AuthException("userName이 null임");
		}

		if (attestationType == null) {
			FAuthLog.error(TAG, "attestationType이 null임");
			throw new AuthException("attestationType이 null임");
		} else if (attestationType.shortValue() != Registry.Tag_Attestation_Basic_Full
				&& attestationType.shortValue() != Registry.Tag_Attestation_Basic_Surrogate) {
			FAuthLog.error(TAG, "attestationType이 잘 못됨");
			throw new AuthException("attestationType이 잘 못됨");
		}

		if (kHAccessToken == null) {
			FAuthLog.error(TAG, "kHAccessToken이 null임");
			throw new AuthException("kHAccessToken이 null임");
		}

		return true;
	}

	public byte[] encode() throws AuthException {
		try {
			int curPos = 0;

			// Sizing the buffer exactly up front lets the check at the end detect any element
			// written with a different length than calcTLVSize counted.
			byte[] result = new byte[calcTLVSize()];

			// Register command
			TLVHelper.setTag(Tags.Tag_UAFV1_Register_Cmd, result, 0);
			// The outer length excludes its own 4-byte header, mirroring the check in decode.
			TLVHelper.setLength((short) (result.length - 4), result, 2);
			curPos += 4;

			// AuthenticatorIndex
			TLVHelper.setTag(Tags.Tag_Authenticator_Index, result, curPos);
			TLVHelper.setLength((short) 1, result, curPos + 2);
			result[curPos + 4] = authenticatorIndex.byteValue();
			curPos += 5;

			// AppId --Optional
			if (appId != null) {
				TLVHelper.setTag(Tags.Tag_AppId, result, curPos);
				TLVHelper.setLength((short) appId.length, result, curPos + 2);
				TLVHelper.setValue(appId, result, curPos + 4);
				curPos += 2 + 2 + appId.length;
			}

			// FinalChallenge
			TLVHelper.setTag(Registry.Tag_Final_Challenge, result, curPos);
			TLVHelper.setLength((short) finalChallenge.length, result, curPos + 2);
			TLVHelper.setValue(finalChallenge, result, curPos + 4);
			curPos += 2 + 2 + finalChallenge.length;

			// UserName
			TLVHelper.setTag(Tags.Tag_UserName, result, curPos);
			TLVHelper.setLength((short) userName.length, result, curPos + 2);
			TLVHelper.setValue(userName, result, curPos + 4);
			curPos += 2 + 2 + userName.length;

			// AttestationType
			TLVHelper.setTag(Tags.Tag_Attestation_Type, result, curPos);
			TLVHelper.setLength((short) 2, result, curPos + 2);
			TLVHelper.setShortValue(attestationType, result, curPos + 4);
			curPos += 2 + 2 + 2;

			// KeyHandle_Access_Token
			TLVHelper.setTag(Tags.Tag_KeyHandle_Access_Token, result, curPos);
			TLVHelper.setLength((short) kHAccessToken.length, result, curPos + 2);
			TLVHelper.setValue(kHAccessToken, result, curPos + 4);
			curPos += 2 + 2 + kHAccessToken.length;

			// UserVerify Token
			if (userVerifyToken != null) {
				TLVHelper.setTag(Tags.Tag_UserVerify_Token, result, curPos);
				TLVHelper.setLength((short) userVerifyToken.length, result, curPos + 2);
				TLVHelper.setValue(userVerifyToken, result, curPos + 4);
				curPos += 2 + 2 + userVerifyToken.length;
			}

			// Register Extension Array
			if (extCmds != null) {
				byte[] temp;
				for (int i = 0; i < extCmds.length; i++) {
					temp = extCmds[i].encode();
					// Extensions are already complete TLVs, so their bytes are copied as-is with
					// no extra header written here.
					TLVHelper.setValue(temp, result, curPos);
					curPos += temp.length;
				}
			}

			if (curPos != result.length) {
				FAuthLog.error(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}
			return result;
		} catch (IndexOutOfBoundsException e) {
			FAuthLog.error(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	public byte[] getAppId() {
		return appId;
	}

	public Short getAttestationType() {
		return attestationType;
	}

	/**
	 * Unboxes the stored Byte, so calling this before an index is set throws NullPointerException.
	 */
	public byte getAuthenticatorIndex() {
		return authenticatorIndex.byteValue();
	}

	public byte[] getFinalChallenge() {
		return finalChallenge;
	}

	public byte[] getKHAccessToken() {
		return kHAccessToken;
	}

	/**
	 * Adds 2 plus the length for the challenge, token and user name, and 4 plus the length for the
	 * user verify token and AppId; null fields add nothing and the int total is narrowed to short.
	 */
	public short getTagValue_Length() {
		int nTagLength = 0;
		if (finalChallenge != null)
			nTagLength += 2 + finalChallenge.length;

		if (kHAccessToken != null)
			nTagLength += 2 + kHAccessToken.length;
		if (userName != null)
			nTagLength += 2 + userName.length;
		if (userVerifyToken != null)
			nTagLength += 4 + userVerifyToken.length;
		if (appId != null)
			nTagLength += 4 + appId.length;
		return (short) nTagLength;
	}

	public byte[] getUserName() {
		return userName;
	}

	public byte[] getUserVerifyToken() {
		return userVerifyToken;
	}

	public ExtensionCmd[] getExtensionCmd() {
		return extCmds;
	}

	public void setAppId(byte[] appId) {
		this.appId = appId;
	}

	public void setAttestationType(Short attestationType) {
		this.attestationType = attestationType;
	}

	public void setAuthenticatorIndex(Byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	public void setKHAccessToken(byte[] kHAccessToken) {
		this.kHAccessToken = kHAccessToken;
	}

	public void setUserName(byte[] userName) {
		this.userName = userName;
	}

	public void setUserVerifyToken(byte[] userVerifyToken) {
		this.userVerifyToken = userVerifyToken;
	}

	/**
	 * Appends rather than replaces, so every matching extension in one decode adds its data in
	 * buffer order, duplicates included.
	 */
	public void setCMD_TBSData(byte[] m_data) {
		if (m_TBSData == null) {
			m_TBSData = new ArrayList<byte[]>();
		}
		m_TBSData.add(m_data);
	}

	public ArrayList<byte[]> getCMDTBSData() {
		return m_TBSData;
	}

	/**
	 * Only extensions that ExtensionCmd.setExtension accepts are kept. A null array or one with
	 * none accepted leaves any existing extCmds unchanged instead of clearing it.
	 */
	public void setExtension(Extension[] extensions) throws AuthException {
		if (extensions != null) {
			ArrayList<ExtensionCmd> arrExtCmd = new ArrayList<ExtensionCmd>();
			ExtensionCmd extCmd;
			for (int i = 0; i < extensions.length; i++) {
				extCmd = new ExtensionCmd();
				if (extCmd.setExtension(extensions[i]))
					arrExtCmd.add(extCmd);
			}
			if (arrExtCmd.size() > 0) {
				extCmds = new ExtensionCmd[arrExtCmd.size()];
				arrExtCmd.toArray(extCmds);
			}
		}
	}

	@Override
	public String toString() {
		return "RegisterCmd [authenticatorIndex=" + authenticatorIndex + ", finalChallenge="
				+ Arrays.toString(finalChallenge) + ", kHAccessToken=" + Arrays.toString(kHAccessToken) + ", userName="
				+ Arrays.toString(userName) + ", userVerifyToken=" + Arrays.toString(userVerifyToken) + ", appId="
				+ Arrays.toString(appId) + ", attestationType=" + attestationType + ", extCmds="
				+ Arrays.toString(extCmds) + "]";
	}
}
