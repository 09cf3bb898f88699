/*
 * Decodes and encodes a nested tag-length-value (TLV) record describing one authenticator: an
 * index, a 9-byte AAID, a fixed 15-byte metadata block, optional display content type and PNG
 * headers, an assertion scheme and one or more attestation types. parse walks a byte array front
 * to back with a single running offset and fills a fresh instance. encode first calls
 * encodedLength, which calls validate, then writes the fields back in the same order into an array
 * of exactly that size. Setters fill an instance before encoding, and nothing is checked until
 * encode runs.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.ByteHelper;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FAuth AuthenticatorInfo2
 */
public class AuthenticatorInfo2 {
	/**
	 * Used as the log tag for every error this class reports.
	 */
	private static final String TAG = AuthenticatorInfo2.class.getSimpleName();

	/**
	 * Boxed types let null mean "not set"; validate rejects null on every field except the two
	 * display fields.
	 */
	private Byte authenticatorIndex;
	private byte[] aaid;

	/**
	 * The next seven fields are the 15-byte metadata block, laid out as 2+1+4+2+2+2+2 bytes in
	 * this order.
	 */
	private Short authenticatorType;
	private Byte maxKeyHandles;
	private Integer userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Short transactionConfirmationDisplay;
	private Short authenticationAlg;

	/**
	 * Optional: when null, the content-type TLV is left out of the encoding and of the length
	 * count.
	 */
	private byte[] displayContentType;
	/**
	 * Optional; each entry holds one complete PNG-characteristics TLV, tag and length included.
	 */
	private PngHeader[] displayPngCharacteristics;

	private byte[] assertionScheme;

	/**
	 * Each element is written as its own attestation-type TLV with a 2-byte value.
	 */
	private Short[] attestationType;

	/**
	 * byte array 형식의 AuthenticatorInfo TLV를 디코딩한다.
	 *
	 * @throws AuthException TLV 형식이 올바르지 않을 때 발생
	 */
	public static AuthenticatorInfo2 parse(byte[] data) throws AuthException {
		// The try block turns any IndexOutOfBoundsException, raised when the input is shorter than
		// its declared lengths, into an AuthException.
		try {
			AuthenticatorInfo2 info = new AuthenticatorInfo2();

			// 헤더디코딩
			if (data == null) {
				FAuthLog.error(TAG, "AuthenticatorInfo TLV\uac00 null\uc784");
				throw new AuthException("AuthenticatorInfo TLV\uac00 null\uc784");
			}

			// A single running offset; each step adds 2 for a tag, 2 for a length field, then the
			// value length.
			int currentIndex = 0;

			short tag = TLVHelper.getTag(data, currentIndex);
			if(tag != Tags.Tag_Authenticator_Info) {
				FAuthLog.error(TAG, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_Authenticator_Info \uac00 \uc544\ub2d8");
				throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_Authenticator_Info \uac00 \uc544\ub2d8");
			}

			currentIndex += 2;

			short length = TLVHelper.getLength(data, currentIndex);

			// The outer 4-byte header (tag plus length) is not counted in its own length, so a
			// 60-byte body must arrive as a 64-byte array.
			if (length + 4 != data.length) {
				FAuthLog.error(TAG, "TLV \uae38\uc774\uac00 \uc798 \ubabb\ub428");
				throw new AuthException("TLV \uae38\uc774\uac00 \uc798 \ubabb\ub428");
			}

			currentIndex += 2;

			// Authenticatior Index 디코딩
			tag = TLVHelper.getTag(data, currentIndex);
			if(tag != Tags.Tag_Authenticator_Index) {
				FAuthLog.error(TAG, "\ud0dc\uadf8\uac00 Tag_Authenticator_Index\uac00 \uc544\ub2d8");
				throw new AuthException("\ud0dc\uadf8\uac00 Tag_Authenticator_Index\uac00 \uc544\ub2d8");
			}
			currentIndex += 2;

			length = TLVHelper.getLength(data, currentIndex);
			// The index TLV must hold exactly one byte.
			if(length != 1) {
				FAuthLog.error(TAG, "Tag_Authenticator_Index \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
				throw new AuthException("Tag_Authenticator_Index \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
			}
			currentIndex += 2;

			// currentIndex now points at the single index byte.
			info.authenticatorIndex = data[currentIndex];
			currentIndex += length;

			// AAID 디코딩
			tag = TLVHelper.getTag(data, currentIndex);
			if(tag != Registry.Tag_AAID) {
				FAuthLog.error(TAG, "\ud0dc\uadf8\uac00 Tag_AAID\uac00 \uc544\ub2d8");
				throw new AuthException("\ud0dc\uadf8\uac00 Tag_AAID\uac00 \uc544\ub2d8");
			}
			currentIndex += 2;

			length = TLVHelper.getLength(data, currentIndex);
			// The AAID must be exactly 9 bytes, the same length validate enforces before encoding.
			if(length != 9) {
				FAuthLog.error(TAG, "Tag_AAID \uae38\uc774\uac00 9\uac00 \uc544\ub2d8");
				throw new AuthException("Tag_AAID \uae38\uc774\uac00 9\uac00 \uc544\ub2d8");
			}
			currentIndex += 2;

			info.aaid = TLVHelper.getValue(data, currentIndex, length);
			currentIndex += length;

			// Authenticator Metadata 디코딩
			tag = TLVHelper.getTag(data, currentIndex);
			if(tag != Tags.Tag_Authenticator_Metadata) {
				FAuthLog.error(TAG, "\ud0dc\uadf8\uac00 Tag_Authenticator_Metadata\uac00 \uc544\ub2d8");
				throw new AuthException("\ud0dc\uadf8\uac00 Tag_Authenticator_Metadata\uac00 \uc544\ub2d8");
			}
			currentIndex += 2;

			length = TLVHelper.getLength(data, currentIndex);
			// The block must be exactly 15 bytes, because the fields below are read at fixed
			// offsets 0, 2, 3, 7, 9, 11 and 13 from its start.
			if(length != 15) {
				FAuthLog.error(TAG, "Tag_Authenticator_Metadata \uae38\uc774\uac00 15\uac00 \uc544\ub2d8");
				throw new AuthException("Tag_Authenticator_Metadata \uae38\uc774\uac00 15\uac00 \uc544\ub2d8");
			}
			currentIndex += 2;

			info.authenticatorType = TLVHelper.getShortValue(data, currentIndex);
			info.maxKeyHandles = data[currentIndex + 2];
			info.userVerification = TLVHelper.getIntValue(data, currentIndex + 3);
			info.keyProtection = TLVHelper.getShortValue(data, currentIndex + 7);
			info.matcherProtection = TLVHelper.getShortValue(data, currentIndex + 9);
			info.transactionConfirmationDisplay = TLVHelper.getShortValue(data, currentIndex + 11);
			info.authenticationAlg = TLVHelper.getShortValue(data, currentIndex + 13);

			// Skips the whole block at once; the fields above were read by offset without moving
			// currentIndex.
			currentIndex = currentIndex + length;

			// Display PNG Character 디코딩
			// 태그 확인
			List<PngHeader> pngList = new ArrayList<PngHeader>();
			// The tag read here decides which optional sections come next; it carries through to
			// the assertion-scheme check if neither optional tag is present.
			tag = TLVHelper.getTag(data, currentIndex);

			if (tag == Tags.Tag_TC_Display_Content_Type) {
				// The two bytes after the tag are read as the value length, and the value starts 4
				// bytes after the tag.
				length = TLVHelper.getTag(data, currentIndex + 2);
				info.displayContentType = TLVHelper.getValue(data, currentIndex + 4, length);
				currentIndex = currentIndex + length + 4;

				tag = TLVHelper.getTag(data, currentIndex);
			}

			if (tag == Tags.Tag_TC_Display_PNG_Characteristics) {
				// Each PNG entry is passed to PngHeader.fromBytes with its tag and length
				// included, hence length + 4 bytes copied from the tag position.
				do {
					length = TLVHelper.getTag(data, currentIndex + 2);
					pngList.add(PngHeader.fromBytes(ByteHelper.copyByteArray(data, currentIndex, length + 4)));
					currentIndex = currentIndex + length + 4;

					tag = TLVHelper.getTag(data, currentIndex);
				} while (tag == Tags.Tag_TC_Display_PNG_Characteristics);
				// The array stays null when no PNG tag is present, which keeps encode and
				// encodedLength from emitting the section.
				info.displayPngCharacteristics = pngList.toArray(new PngHeader[0]);
			}

			// Assertion Scheme 디코딩
			if(tag != Tags.Tag_Assertion_Scheme) {
				FAuthLog.error(TAG, "\ud0dc\uadf8\uac00 Tag_Assertion_Scheme\uc774 \uc544\ub2d8");
				throw new AuthException("\ud0dc\uadf8\uac00 Tag_Assertion_Scheme\uc774 \uc544\ub2d8");
			}

			length = TLVHelper.getTag(data, currentIndex + 2);
			info.assertionScheme = TLVHelper.getValue(data, currentIndex + 4, length);
			currentIndex += 4 + length;

			tag = TLVHelper.getTag(data, currentIndex);

			// Attestation Type 디코딩
			if(tag != Tags.Tag_Attestation_Type) {
				FAuthLog.error(TAG, "\ud0dc\uadf8\uac00 Tag_Attestation_Type\uc774 \uc544\ub2d8");
				throw new AuthException("\ud0dc\uadf8\uac00 Tag_Attestation_Type\uc774 \uc544\ub2d8");
			}

			List<Short> attestationTypeList = new ArrayList<Short>();
			do {
				length = TLVHelper.getTag(data, currentIndex + 2);
				// A negative length would move the offset backwards, so it is rejected.
				if (length < 0) {
					FAuthLog.error(TAG, "AuthenticatorInfo TLV \ud06c\uae30\uc640 \uc2e4\uc81c \ub514\ucf54\ub529\ub41c \ud06c\uae30\uac00 \uc11c\ub85c \ud2c0\ub9bc");
					throw new AuthException("AuthenticatorInfo TLV \ud06c\uae30\uc640 \uc2e4\uc81c \ub514\ucf54\ub529\ub41c \ud06c\uae30\uac00 \uc11c\ub85c \ud2c0\ub9bc");
				}
				// Only the first 2 value bytes are kept, but the offset advances by the declared
				// length.
				attestationTypeList.add(TLVHelper.getShortValue(data, currentIndex + 4));
				currentIndex = currentIndex + 4 + length;

				// Stops before reading a tag at data.length, which would run past the array.
				if (currentIndex == data.length)
					break;
				tag = TLVHelper.getTag(data, currentIndex);
			} while (tag == Tags.Tag_Attestation_Type);

			info.attestationType = attestationTypeList.toArray(new Short[0]);

			// Catches trailing bytes after the last attestation type, for example another TLV with
			// a different tag, which the loop stops at without consuming.
			if (currentIndex != data.length) {
				FAuthLog.error(TAG, "AuthenticatorInfo TLV \ud06c\uae30\uc640 \uc2e4\uc81c \ub514\ucf54\ub529\ub41c \ud06c\uae30\uac00 \uc11c\ub85c \ud2c0\ub9bc");
				throw new AuthException("AuthenticatorInfo TLV \ud06c\uae30\uc640 \uc2e4\uc81c \ub514\ucf54\ub529\ub41c \ud06c\uae30\uac00 \uc11c\ub85c \ud2c0\ub9bc");
			}

			return info;
		} catch (IndexOutOfBoundsException e) {
			FAuthLog.error(TAG, "AuthenticatorInfo TLV\uc744 \ub118\uc5b4\uc11c\ub294 \uc704\uce58\ub97c \ub514\ucf54\ub529\ud558\ub824 \ud568");
			throw new AuthException("AuthenticatorInfo TLV\uc744 \ub118\uc5b4\uc11c\ub294 \uc704\uce58\ub97c \ub514\ucf54\ub529\ud558\ub824 \ud568");
		}
	}

	/** 
	 * AuthenticatorInfo2 객체를 BYTE[] 형태로 반환
	 * 
	 * @throws AuthException 
	 */
	public final byte[] encode() throws AuthException {
		// The Integer, Short and Byte fields are unboxed when written; validate (called through
		// encodedLength) has already rejected nulls, so unboxing cannot fail here.
		int currentIndex = 0;
		// With a 9-byte AAID, no display fields, an 8-byte assertion scheme and one attestation
		// type: 4 + 5 + 13 + 19 + 12 + 6 = 59 bytes.
		short fullLength = encodedLength();

		byte[] tlv = new byte[fullLength];

		// Header 인코딩
		TLVHelper.setTag(Tags.Tag_Authenticator_Info, tlv, currentIndex);
		currentIndex += 2;

		// For the 59-byte example above, the header length field holds 55.
		TLVHelper.setLength((short) (fullLength - 4), tlv, currentIndex);
		currentIndex += 2;

		// Authenticator Index 인코딩
		TLVHelper.setTag(Tags.Tag_Authenticator_Index, tlv, currentIndex);
		currentIndex += 2;

		TLVHelper.setLength((short) 1, tlv, currentIndex);
		currentIndex += 2;

		tlv[currentIndex] = authenticatorIndex;
		currentIndex++;

		// AAID 인코딩
		TLVHelper.setTag(Registry.Tag_AAID, tlv, currentIndex);
		currentIndex += 2;

		// Always 9 at this point, since validate requires it.
		TLVHelper.setLength((short) this.aaid.length, tlv, currentIndex);
		currentIndex += 2;

		TLVHelper.setValue(this.aaid, tlv, currentIndex);
		currentIndex += this.aaid.length;

		// Authenticator Metadata 인코딩
		TLVHelper.setTag(Tags.Tag_Authenticator_Metadata, tlv, currentIndex);
		currentIndex += 2;

		// The 15 bytes written below must keep the same order and widths that parse reads back at
		// fixed offsets.
		TLVHelper.setLength((short) 15, tlv, currentIndex);
		currentIndex += 2;
		
		TLVHelper.setShortValue(this.authenticatorType, tlv, currentIndex);
		currentIndex += 2;

		tlv[currentIndex] = this.maxKeyHandles;
		currentIndex++;

		TLVHelper.setIntValue(this.userVerification, tlv, currentIndex);
		currentIndex += 4;

		TLVHelper.setShortValue(this.keyProtection, tlv, currentIndex);
		currentIndex += 2;

		TLVHelper.setShortValue(this.matcherProtection, tlv, currentIndex);
		currentIndex += 2;

		TLVHelper.setShortValue(this.transactionConfirmationDisplay, tlv, currentIndex);
		currentIndex += 2;

		TLVHelper.setShortValue(this.authenticationAlg, tlv, currentIndex);
		currentIndex += 2;

		// Display PNG Character Type 인코딩
		if (this.displayContentType != null) {
			TLVHelper.setTag(Tags.Tag_TC_Display_Content_Type, tlv, currentIndex);
			currentIndex += 2;

			TLVHelper.setLength((short) this.displayContentType.length, tlv, currentIndex);
			currentIndex += 2;

			TLVHelper.setValue(displayContentType, tlv, currentIndex);
			currentIndex += this.displayContentType.length;
		}

		// Display PNG Characteristics 인코딩
		if (this.displayPngCharacteristics != null) {
			for (int i = 0; i < displayPngCharacteristics.length; i++) {
				// toBytes is expected to give the full TLV, tag and length included, so nothing
				// extra is written around it.
				byte[] png = this.displayPngCharacteristics[i].toBytes();
				TLVHelper.setValue(png, tlv, currentIndex);
				currentIndex += png.length;
			}
		}

		// Assertion Scheme 인코딩
		TLVHelper.setTag(Tags.Tag_Assertion_Scheme, tlv, currentIndex);
		currentIndex += 2;

		TLVHelper.setLength((short) this.assertionScheme.length, tlv, currentIndex);
		currentIndex += 2;

		TLVHelper.setValue(this.assertionScheme, tlv, currentIndex);
		currentIndex += this.assertionScheme.length;

		// Attestation type 인코딩
		for (int i = 0; i < this.attestationType.length; i++) {
			TLVHelper.setTag(Tags.Tag_Attestation_Type, tlv, currentIndex);
			currentIndex += 2;

			TLVHelper.setLength((short) 2, tlv, currentIndex);
			currentIndex += 2;

			TLVHelper.setShortValue(this.attestationType[i], tlv, currentIndex);
			currentIndex += 2;
		}

		// Compares the bytes actually written with the size from encodedLength; a PngHeader whose
		// toBytes length differs from getDataLength() + 4 would show up here.
		if(currentIndex != tlv.length) {
			throw new AuthException("AuthenticatorInfo \uc778\ucf54\ub529 TLV\uc758 \ud06c\uae30\uc640 \uc778\ucf54\ub529 \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ub2e4\ub984");
		}
		return tlv;
	}

	/**
	 * AuthenticatorInfo 인코딩된 자바 객체의 크기를 구한다.
	 * @throws AuthException 유효성 검사 실패 시 AuthException 발생
	 */
	final short encodedLength() throws AuthException {
		// Runs first so that a null required field throws AuthException before any .length access
		// below.
		validate();

		// Starts with the 4-byte outer header: the tag and length of the enclosing TLV.
		int fullTLVLength = 4;
		// Authenticator Index 크기
		fullTLVLength += (4 + 1);

		// AAID 크기
		fullTLVLength += (4 + this.aaid.length);

		// Authenticator Metadata 크기
		fullTLVLength += 4; // Tag + length field
		// The fixed metadata body: 2+1+4+2+2+2+2 bytes.
		fullTLVLength += 15;

		// Display PNG Character Type 크기
		if (this.displayContentType != null) {
			fullTLVLength += 4 + this.displayContentType.length;
		}

		// Display PNG Characteristics 크기
		if (this.displayPngCharacteristics != null) {
			for (int i = 0; i < displayPngCharacteristics.length; i++) {
				// Adds 4 for each PNG entry's tag and length on top of its data length, matching
				// the full TLV that encode writes.
				fullTLVLength += 4 + this.displayPngCharacteristics[i].getDataLength();
			}
		}

		// Assertion Scheme 크기
		fullTLVLength += 4 + this.assertionScheme.length;

		// Attestation type 크기
		for (int i = 0; i < this.attestationType.length; i++) {
			// Each attestation type takes 2 tag bytes, 2 length bytes and a 2-byte value.
			fullTLVLength += 4 + 2;
		}

		// The int total is cast to short for the caller, which sizes the output array with it.
		return (short) fullTLVLength;

	}

	/**
	 *객체 내부의 각 멤버 변수 정보가 올바른지 알아본다.
	 * @throws AuthException 
	 */
	final boolean validate() throws AuthException {
		// Checks run in field order and throw on the first failure, so only one problem is
		// reported per call; the method either returns true or throws.
		if (this.authenticatorIndex == null) {
			FAuthLog.error(TAG, "authenticatorIndex\uc774 null\uc784");
			throw new AuthException("authenticatorIndex\uac00 \uc5c6\uc74c");
		}

		// Enforces the same 9-byte AAID length that parse requires, so an encoded record can be
		// parsed back.
		if (this.aaid == null || this.aaid.length != 9) {
			FAuthLog.error(TAG, "AAID\uac00 null\uc774\uac70\ub098 \uae38\uc774\uac00 9\uac00 \uc544\ub2d8");
			throw new AuthException("AAID\uac00 null\uc774\uac70\ub098 \uae38\uc774\uac00 9\uac00 \uc544\ub2d8");
		}

		if (this.authenticatorType == null) {
			FAuthLog.error(TAG, "authenticatorType\uc774 null\uc784");
			throw new AuthException("authenticatorType\uc774 null\uc784");
		}

		if (this.maxKeyHandles == null) {
			FAuthLog.error(TAG, "maxKeyHandles\uc774 null\uc784");
			throw new AuthException("maxKeyHandles\uc774 null\uc784");
		}

		if (this.userVerification == null) {
			FAuthLog.error(TAG, "userVerification\uc774 null\uc784");
			throw new AuthException("userVerification\uc774 null\uc784");
		}

		if (this.keyProtection == null) {
			FAuthLog.error(TAG, "keyProtection\uc774 null\uc784");
			throw new AuthException("keyProtection\uc774 null\uc784");
		}

		if (this.matcherProtection == null) {
			FAuthLog.error(TAG, "matcherProtection\uc774 null\uc784");
			throw new AuthException("matcherProtection\uc774 null\uc784");
		}

		if (this.transactionConfirmationDisplay == null) {
			FAuthLog.error(TAG, "tCDisplay\uac00 null\uc784");
			throw new AuthException("tCDisplay\uac00 null\uc784");
		}

		if (this.authenticationAlg == null) {
			FAuthLog.error(TAG, "authenticationAlg\uc774 null\uc784");
			throw new AuthException("authenticationAlg\uc774 null\uc784");
		}

		// displayContentType - optional

		// displayPngCharacteristics - optional

		if (this.assertionScheme == null) {
			FAuthLog.error(TAG, "assertionScheme\uc774 null\uc784");
			throw new AuthException("assertionScheme\uc774 null\uc784");
		}

		// Only null is rejected; an empty array passes this check.
		if (this.attestationType == null) {
			FAuthLog.error(TAG, "attestationType\uc774 null\uc784");
			throw new AuthException("attestationType\uc774 null\uc784");
		}
		return true;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller change this object.
	 */
	public final byte[] getAaid() {
		return aaid;
	}

	/**
	 * Setters store the given value or reference unchecked; errors surface only when encode calls
	 * validate.
	 */
	public final void setAaid(byte[] aaid) {
		this.aaid = aaid;
	}

	public final void setAssertionScheme(byte[] assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public final void setAttestationType(Short[] attestationType) {
		this.attestationType = attestationType;
	}

	public final void setAuthenticationAlg(Short authenticationAlg) {
		this.authenticationAlg = authenticationAlg;
	}

	public final void setAuthenticatorIndex(Byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public final void setAuthenticatorType(Short authenticatorType) {
		this.authenticatorType = authenticatorType;
	}

	public final void setDisplayContentType(byte[] displayContentType) {
		this.displayContentType = displayContentType;
	}

	public final void setKeyProtection(Short keyProtection) {
		this.keyProtection = keyProtection;
	}

	public final void setMatcherProtection(Short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public final void setMaxKeyHandles(Byte maxKeyHandles) {
		this.maxKeyHandles = maxKeyHandles;
	}

	public final void setDisplayPngCharacteristics(PngHeader[] displayPngCharacteristics) {
		this.displayPngCharacteristics = displayPngCharacteristics;
	}

	public final void setTransactionConfirmationDisplay(Short transactionConfirmationDisplay) {
		this.transactionConfirmationDisplay = transactionConfirmationDisplay;
	}

	public final void setUserVerification(Integer userVerification) {
		this.userVerification = userVerification;
	}

	/**
	 * Arrays.toString prints null arrays as "null", so unset optional fields show up without
	 * throwing.
	 */
	@Override
	public String toString() {
		return "AuthenticatorInfo ["
				+ "authenticatorIndex=" + this.authenticatorIndex + ", AAID=" + Arrays.toString(aaid) + ", authenticatorType=" + authenticatorType + ", maxKeyHandles=" + maxKeyHandles
						+ ", userVerification=" + userVerification + ", keyProtection=" + keyProtection + ", matcherProtection=" + matcherProtection + ", transactionConfirmationDisplay="
						+ transactionConfirmationDisplay + ", authenticationAlg=" + authenticationAlg + ", displayContentType=" + Arrays.toString(displayContentType) + ", displayPngCharacteristics="
						+ Arrays.toString(displayPngCharacteristics) + ", assertionScheme=" + Arrays.toString(assertionScheme) + ", attestationType=" + Arrays.toString(attestationType) + "]";
	}
}
