/*
 * Decodes a UAF registration assertion from a tag-length-value byte buffer into a RegAssertion,
 * and rejects any buffer whose layout breaks the expected nesting. Each element starts with a
 * 2-byte tag followed by a 2-byte length, and the value comes after them. The public decode checks
 * the outer tag and then walks its children through the private decode dispatcher. The dispatcher
 * hands each tag to a per-tag decoder, and composite decoders call the dispatcher again for their
 * own children. Every decoder returns how many bytes it consumed, header included, and records its
 * tag in tagTable so that duplicates, misplaced tags and missing required tags can be caught.
 */
package com.dream.magic.fido.uaf.auth.assertion;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 회원등록 TLV 데이터 해석 클래스
 *
 */
public class RegAssertionDecoder {
	
	// key: tag, value: whether the tag has been decoded
	private Hashtable<Short, Boolean>	tagTable;
	
	/**
	 * Entry point for one buffer. It resets tagTable, consumes child elements until their sizes
	 * add up to the outer length, then checks that every required tag was seen. A null buffer
	 * fails on the length read before any parsing starts.
	 */
	public RegAssertion decode(byte[] tlv) throws AuthException {
		
		RegAssertion assertion = new RegAssertion();
		
		// Four bytes are needed for the tag and length header, and getTag at offset 0 reads from
		// inside that header.
		if (tlv.length < 4) {
			throw new AuthException("TLV buffer is shorter than a tag header");
		}
		
		// The buffer must start with the registration assertion tag; any other leading tag is
		// rejected before any state is touched.
		short tag = TLVHelper.getTag(tlv, 0);
		if (tag != Registry.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Reg_Assertion\uc774 \uc544\ub2d8");
		}
		
		// tagTable is held in a field, so each decode call replaces the table left by the previous
		// call and the private decoders share it.
		initTagTable();
		
		int len = 0;
		int index = 2;
		// readLength rejects an outer length that is negative or larger than the bytes after the
		// header. The check is against the whole buffer, so trailing bytes beyond the declared
		// length are ignored.
		short tlvLength = readLength(tlv, 0);
		index += 2;
		
		// The body runs at least once. An assertion with zero declared length therefore still
		// tries to read a child at offset 4 and fails in readLength if no header fits there.
		do {
			int decoded = decode(assertion, tlv, index, Registry.Tag_UAFV1_Reg_Assertion);
			len += decoded;
			index += decoded;
		} while (len < tlvLength);
		
		// A child that runs past the declared end makes len overshoot. For example, with a
		// declared length of 100, children of 60 and 50 bytes stop the loop at 110, which fails
		// here.
		if (len != tlvLength) {
			throw new AuthException("Tag_UAFV1_Reg_Assertion\uc758 \uae38\uc774\uc640 \uc2e4\uc81c \ub514\ucf54\ub529\ud55c \ud06c\uae30\uac00 \uc11c\ub85c \ub2e4\ub984");
		}
		
		// Runs only after the whole structure has parsed, because it inspects the flags that the
		// decoders set.
		try {
			verifyTagTable();
			
		} catch (AuthException e) {
			throw e;
		}
		
		return assertion;
	}

	/**
	 * Dispatches the element at index to its decoder and returns the bytes consumed including the
	 * 4-byte header. parentTag is passed down so that each decoder can check where it is nested.
	 */
	private int decode(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int tlvLength = 0;
		
		// Validates the header and length of every element before dispatch. The per-tag decoders
		// then re-read the same length at index+2 without a bounds check, and each returns at
		// least 4, so the enclosing loops always move forward.
		short length = readLength(tlv, index);
		short tagName = TLVHelper.getTag(tlv, index);
		// Composite tags hold nested elements, and their decoders recurse back into this method
		// with their own tag as the parent.
		if (Tags.isCompositeTag(tagName)) {
			switch (tagName) {
				case Registry.Tag_UAFV1_KRD:
					tlvLength = decodeKRD(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_Attestation_Basic_Full:
					tlvLength = decodeAttestationFull(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_Attestation_Basic_Surrogate:
					tlvLength = decodeAttestationSurrogate(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_Non_Critical_Extension: // extension, skipped
					length = TLVHelper.getLength(tlv, index+2);
					tlvLength = length + 4;
					break;
				case Registry.Tag_Critical_Extension:
					throw new AuthException("unknown Critical Extension");
				// An unrecognised composite tag is skipped whole, children included, unless
				// decodeUnknwonTag finds it critical.
				default:
					length = TLVHelper.getLength(tlv, index+2);
					// Unrecognised simple tags follow the same rule: skip if non-critical,
					// otherwise throw.
					tlvLength = decodeUnknwonTag(tagName, length);
					break;
			}
			
		} else {
			switch (tagName) {
				case Registry.Tag_Pub_Key:
					tlvLength = decodePub_Key(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_KeyId:
					tlvLength = decodeKeyId(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_Final_Challenge:
					tlvLength = decodeFinal_Challenge(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_Assertion_Info:
					tlvLength = decodeAssertion_Info(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_AAID:
					tlvLength = decodeAAID(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_Counters:
					tlvLength = decodeCounters(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_Signature:
					tlvLength = decodeSignature(assertion, tlv, index, parentTag);
					break;
				case Registry.Tag_Attestation_Cert:
					tlvLength = decodeCertificates(assertion, tlv, index, parentTag);
					break;
				default:
					length = TLVHelper.getLength(tlv, index+2);
					tlvLength = decodeUnknwonTag(tagName, length);
					break;
			}
		}
		
		return tlvLength;
	}

	/**
	 * Accepts AAID only once and only directly inside the KRD. Its value must be exactly 9 bytes,
	 * so a valid element always returns 13.
	 */
	private int decodeAAID(RegAssertion assertion, byte[] tlv , int index, short parentTag) throws AuthException {

		int tlvLength = 0;

		if(tagTable.get(Registry.Tag_AAID)) throw new AuthException("TLV\uc5d0 AAID \ud0dc\uadf8\uac00 \uc911\ubcf5\ub428");
		if(parentTag != Registry.Tag_UAFV1_KRD) throw new AuthException("AAID \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");

		short length = TLVHelper.getLength(tlv, index+2);

		if (length != 9) {
			throw new AuthException("AAID\uc758 \uae38\uc774\uac00 9\uac00 \uc544\ub2d8");
		}

		assertion.setAAID(TLVHelper.getValue(tlv, index+4, length));
		tlvLength = length + 4;

		tagTable.put(Registry.Tag_AAID, true);

		return tlvLength;
	}
	
	/**
	 * The 7-byte value is read field by field: a 2-byte authenticator version at offset 4, a
	 * 1-byte authentication mode at 6, a 2-byte signature algorithm at 7 and a 2-byte public key
	 * algorithm at 9.
	 */
	private int decodeAssertion_Info(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		
		if(tagTable.get(Registry.Tag_Assertion_Info)) {
			throw new AuthException("TLV\uc5d0 Tag_Assertion_Info \ud0dc\uadf8\uac00 \uc911\ubcf5\ub428");
		}
		if (parentTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Assertion_Info \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short length = TLVHelper.getLength(tlv, index+2);
		if (length != 7) {
			throw new AuthException("Tag_Assertion_Info \ud0dc\uadf8\uc758 \uae38\uc774\uac00 7\uc774 \uc544\ub2d8");
		}
		
		// Skips the tag and length header, so count becomes the offset of the first value byte
		// relative to index.
		count += 4;
		
		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(tlv, index+count));
		count += 2;
		
		// The post-increment moves count from 6 to 7 after reading the single mode byte.
		assertion.setAuthenticationMode(tlv[index+count++]);
		
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(tlv, index+count));
		count += 2;
		
		assertion.setPublicKeyAlgAndEncoding(TLVHelper.getShortValue(tlv, index+count));
		
		// The return value comes from the declared length rather than the running offset, giving 7
		// + 4 = 11.
		count = length + 4;
		
		tagTable.put(Registry.Tag_Assertion_Info, true);
		
		return count;
	}
	
	/**
	 * The full attestation block must be a direct child of the assertion, must appear once and
	 * cannot appear together with the surrogate form. Its children (Signature, Attestation_Cert)
	 * are decoded through the dispatcher with this tag as parent.
	 */
	private int decodeAttestationFull(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		int len = 0;
		
		if (tagTable.get(Registry.Tag_Attestation_Basic_Surrogate)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Basic_Full\uacfc Tag_Attestation_Basic_Surrogate\uc774 \ubaa8\ub450 \uc788\uc74c");
		}
		if (tagTable.get(Registry.Tag_Attestation_Basic_Full)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Basic_Full\uc774 \uc911\ubcf5\ub428");
		}
		if (parentTag != Registry.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("Tag_Attestation_Basic_Full \ud0dc\uadf8\uac00 Tag_UAFV1_Reg_Assertion \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short attestationLength = TLVHelper.getLength(tlv, index+2);
		// Moves index past this block's own header so that the loop starts at its first child.
		index += 4;
		
		// As in the top-level loop, child sizes must add up exactly to attestationLength, and an
		// overshoot is rejected by the check below.
		do {
			len = decode(assertion, tlv, index, Registry.Tag_Attestation_Basic_Full);
			count += len;
			index += len;
		} while (count < attestationLength);
		
		if (count != attestationLength) {
			throw new AuthException("Tag_Attestation_Basic_Full TLV \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ud55c \uc804\uccb4 \ud06c\uae30\uac00 \uc11c\ub85c \ub2e4\ub984");
		}
		
		assertion.setAttestationBasicFull(true);
		tagTable.put(Registry.Tag_Attestation_Basic_Full, true);
		
		// Returns the block's total size, its header plus its declared length, so the caller skips
		// the whole block.
		count = attestationLength + 4;
		
		return count;
	}
	
	/**
	 * Mirrors decodeAttestationFull for the surrogate form; the only differences are the tag
	 * recorded and the flag stored on the assertion.
	 */
	private int decodeAttestationSurrogate(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		int len = 0;
		
		if (tagTable.get(Registry.Tag_Attestation_Basic_Full)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Basic_Full\uacfc Tag_Attestation_Basic_Surrogate\uc774 \ubaa8\ub450 \uc788\uc74c");
		}
		if (tagTable.get(Registry.Tag_Attestation_Basic_Surrogate)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Basic_Surrogate\uc774 \uc911\ubcf5\ub428");
		}
		if (parentTag != Registry.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("Tag_Attestation_Basic_Surrogate \ud0dc\uadf8\uac00 Tag_UAFV1_Reg_Assertion \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short attestationLength = TLVHelper.getLength(tlv, index+2);
		index += 4;
		
		do {
			len = decode(assertion, tlv, index, Registry.Tag_Attestation_Basic_Surrogate);
			count += len;
			index += len;
		} while (count < attestationLength);
		
		if (count != attestationLength) {
			throw new AuthException("Tag_Attestation_Basic_Surrogate TLV \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ud55c \uc804\uccb4 \ud06c\uae30\uac00 \uc11c\ub85c \ub2e4\ub984");
		}
		
		// The assertion records which attestation form was used through this boolean, which is
		// false for surrogate.
		assertion.setAttestationBasicFull(false);
		tagTable.put(Registry.Tag_Attestation_Basic_Surrogate, true);
		
		count = attestationLength + 4;
		
		return count;
	}
	
	/**
	 * Only valid inside the full attestation block. It reads a run of adjacent Attestation_Cert
	 * elements as one chain and returns their combined size, so the parent loop treats the run as
	 * a single child. For example, certificates with values of 300 and 200 bytes return 304 + 204
	 * = 508.
	 */
	private int decodeCertificates(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		
		List<byte[]>	certificates = new ArrayList<>();
		int	certificateCount = 0;
		
		if(tagTable.get(Registry.Tag_Attestation_Cert)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Cert \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		}
		if (parentTag != Registry.Tag_Attestation_Basic_Full) {
			throw new AuthException("Tag_Attestation_Cert \ud0dc\uadf8\uac00 Tag_Attestation_Basic_Full \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		// consecutive Tag_Attestation_Cert entries form one certificate chain
		do {
			// readLength bounds-checks each certificate's header and length before its value is
			// copied.
			short length = readLength(tlv, index);
			certificates.add(certificateCount++, TLVHelper.getValue(tlv, index+4, length));
			count += length + 4;
			index += length + 4;
			
			// Stops when fewer than 4 bytes remain in the buffer, since no further header could be
			// read there.
			if(index + 4 > tlv.length) {
				break;
				
			} else {
				// Any other tag ends the chain. That element is left for the parent loop to decode
				// next.
				if(TLVHelper.getTag(tlv, index) != Registry.Tag_Attestation_Cert) {
					break;
				}
			}
			
		} while(true);
		
		// The list is copied into an array sized to the number of certificates read, which is
		// always at least one.
		byte[][] bytes = new byte[certificateCount][];
		certificates.toArray(bytes);
		assertion.setCertificates(bytes);
		
		tagTable.put(Registry.Tag_Attestation_Cert, true);
		
		return count;
	}
	
	/**
	 * Counters must sit directly in the KRD, appear once and carry exactly 8 bytes: a 4-byte sign
	 * counter followed by a 4-byte registration counter. It always returns 12.
	 */
	private int decodeCounters(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		
		if(tagTable.get(Registry.Tag_Counters)) {
			throw new AuthException("TLV\uc5d0 Tag_Counters \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		}
		if (parentTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Counters \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short length = TLVHelper.getLength(tlv, index+2);
		
		if (length != 8) {
			throw new AuthException("Tag_Counters \ud0dc\uadf8\uc758 \uae38\uc774\uac00 8\uc774 \uc544\ub2d8");
		}
		
		// Steps past the header so that index points at the sign counter value.
		index += 4;
		
		assertion.setSignCounter(TLVHelper.getIntValue(tlv, index));
		index += 4;
		
		assertion.setRegCounter(TLVHelper.getIntValue(tlv, index));
		
		count = length + 4;
		
		tagTable.put(Registry.Tag_Counters, true);
		
		return count;
	}
	
	/**
	 * Final challenge is a variable-length value inside the KRD. The whole value is stored and the
	 * element's total size is returned.
	 */
	private int decodeFinal_Challenge(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		
		if(tagTable.get(Registry.Tag_Final_Challenge)) {
			throw new AuthException("TLV\uc5d0 Tag_Final_Challenge \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		}
		if (parentTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Final_Challenge \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short length = TLVHelper.getLength(tlv, index+2);
		assertion.setFinalChallenge(TLVHelper.getValue(tlv, index+4, length));
		
		count = length + 4;
		
		tagTable.put(Registry.Tag_Final_Challenge, true);
		
		return count;
	}
	
	/**
	 * Key ID is a variable-length value inside the KRD, stored as is; a second occurrence is
	 * rejected.
	 */
	private int decodeKeyId(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		
		if(tagTable.get(Registry.Tag_KeyId)) {
			throw new AuthException("TLV\uc5d0 Tag_KeyId \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		}
		if (parentTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_KeyId \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short length = TLVHelper.getLength(tlv, index+2);
		assertion.setKeyId(TLVHelper.getValue(tlv, index+4, length));
		
		count = length + 4;
		
		tagTable.put(Registry.Tag_KeyId, true);
		
		return count;
	}
	
	/**
	 * The KRD is a composite directly under the assertion. Its children (AAID, Assertion_Info,
	 * Final_Challenge, KeyId, Counters, Pub_Key) are decoded with KRD as their parent, and the raw
	 * bytes of the KRD are also kept.
	 */
	private int decodeKRD(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		int len = 0;
		
		if(tagTable.get(Registry.Tag_UAFV1_KRD)) {
			throw new AuthException("TLV\uc5d0 Tag_UAFV1_KRD \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		}
		// Blocks a KRD nested inside an attestation block or inside another KRD.
		if (parentTag != Registry.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("Tag_UAFV1_KRD \ud0dc\uadf8\uac00 Tag_UAFV1_Reg_Assertion \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short KRDLength = TLVHelper.getLength(tlv, index+2);
		index += 4;
		
		do {
			len = decode(assertion, tlv, index, Registry.Tag_UAFV1_KRD);
			count += len;
			index += len;
		} while (count < KRDLength);
		
		if (count != KRDLength) {
			throw new AuthException("Tag_UAFV1_KRD\uc758 \uae38\uc774\uc640 \uc2e4\uc81c \ub514\ucf54\ub529\ud55c \ud06c\uae30\uac00 \uc11c\ub85c \ub2e4\ub984");
		}
		
		// After the loop, index equals the start + 4 + count, so index - count - 4 points back at
		// the KRD tag. For example, a KRD at offset 4 with length 60 ends with index 68, giving 68
		// - 60 - 4 = 4, and 64 bytes are copied.
		tagTable.put(Registry.Tag_UAFV1_KRD, true);
		// the KRD is kept whole, tag and length included
		assertion.setKRD(TLVHelper.getValue(tlv, index - count - 4, KRDLength + 4));
		
		count = KRDLength + 4;
		
		return count;
	}
	
	/**
	 * Public key is a variable-length value that must sit directly in the KRD. Its bytes are
	 * stored unparsed.
	 */
	private int decodePub_Key(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		
		if(tagTable.get(Registry.Tag_Pub_Key)) {
			throw new AuthException("TLV\uc5d0 Tag_Pub_Key \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		}
		if (parentTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Pub_Key \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short length = TLVHelper.getLength(tlv, index+2);
		assertion.setPublicKey(TLVHelper.getValue(tlv, index+4, length));
		
		count = length + 4;
		
		tagTable.put(Registry.Tag_Pub_Key, true);
		
		return count;
	}
	
	/**
	 * Signature is the one leaf accepted under either attestation form, because both blocks carry
	 * a signature.
	 */
	private int decodeSignature(RegAssertion assertion, byte[] tlv, int index, short parentTag) throws AuthException {
		
		int count = 0;
		
		if(tagTable.get(Registry.Tag_Signature)) {
			throw new AuthException("TLV\uc5d0 Tag_Signature \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		}
		if (parentTag != Registry.Tag_Attestation_Basic_Full && parentTag != Registry.Tag_Attestation_Basic_Surrogate) {
			throw new AuthException("Tag_Signature \ud0dc\uadf8\uac00 Attestation \ud0dc\uadf8 \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		short length = TLVHelper.getLength(tlv, index+2);
		assertion.setSignature(TLVHelper.getValue(tlv, index+4, length));
		
		count = length + 4;
		
		tagTable.put(Registry.Tag_Signature, true);
		
		return count;
	}
	
	/**
	 * Decides what happens to a tag this decoder does not know. Critical tags fail the whole
	 * decode, and others are skipped by returning their length plus the 4-byte header.
	 */
	private int decodeUnknwonTag(short tagName, short valueLength) throws AuthException {

		if (Tags.isCriticalTag(tagName)) {
			throw new AuthException("Unknown \ud0dc\uadf8 (" + tagName + ")\uac00 Critical\uc784");
		}
		
		return valueLength + 4;
	}
	
	/**
	 * Reads the length of the element at index after checking that its 4-byte header fits and that
	 * the value does not run past the end of the buffer. It returns a length that is never
	 * negative.
	 */
	private short readLength(byte[] tlv, int index) throws AuthException {
		if (index < 0 || index + 4 > tlv.length) {
			throw new AuthException("TLV buffer is shorter than a tag header at offset " + index);
		}
		short length = TLVHelper.getLength(tlv, index + 2);
		// The bound is taken from the whole buffer, not from the enclosing element. A child that
		// overruns its parent but still fits in the buffer passes here and is caught by the
		// parent's size check.
		if (length < 0 || length > tlv.length - index - 4) {
			throw new AuthException("TLV length (" + length + ") at offset " + index + " is out of range");
		}
		return length;
	}
	
	/**
	 * Every tag that a decoder looks up is seeded with false here. Without this, the Boolean
	 * lookups in the decoders and in verifyTagTable would unbox null and throw.
	 */
	private void initTagTable() {
		tagTable = new Hashtable<>();
		tagTable.put(Registry.Tag_UAFV1_KRD, false);
		tagTable.put(Registry.Tag_AAID, false);
		tagTable.put(Registry.Tag_Assertion_Info, false);
		tagTable.put(Registry.Tag_Final_Challenge, false);
		tagTable.put(Registry.Tag_KeyId, false);
		tagTable.put(Registry.Tag_Counters, false);
		tagTable.put(Registry.Tag_Pub_Key, false);
		tagTable.put(Registry.Tag_Attestation_Basic_Full, false);
		tagTable.put(Registry.Tag_Signature, false);
		tagTable.put(Registry.Tag_Attestation_Cert, false);
		tagTable.put(Registry.Tag_Attestation_Basic_Surrogate, false);
	}
	
	/**
	 * Called once at the end of a decode. It requires KRD, AAID, Assertion_Info, Final_Challenge,
	 * KeyId, Counters, Pub_Key and Signature to have each been decoded.
	 */
	private void verifyTagTable() throws AuthException {
		if(!tagTable.get(Registry.Tag_UAFV1_KRD)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_UAFV1_KRD\uac00 \uc5c6\uc74c");
		}
		
		if(!tagTable.get(Registry.Tag_AAID)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_AAID\uac00 \uc5c6\uc74c");
		}
		
		if(!tagTable.get(Registry.Tag_Assertion_Info)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Assertion_Info\uac00 \uc5c6\uc74c");
		}
		
		if(!tagTable.get(Registry.Tag_Final_Challenge)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Final_Challenge\uac00 \uc5c6\uc74c");
		}
		
		if(!tagTable.get(Registry.Tag_KeyId)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_KeyId\uac00 \uc5c6\uc74c");
		}
		
		if(!tagTable.get(Registry.Tag_Counters)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Counters\uac00 \uc5c6\uc74c");
		}
		
		if(!tagTable.get(Registry.Tag_Pub_Key)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Pub_Key\uac00 \uc5c6\uc74c");
		}
		
		if(!tagTable.get(Registry.Tag_Signature)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Signature\uac00 \uc5c6\uc74c");
		}
		
		// Exactly one attestation form must be present; both together are already rejected during
		// decoding.
		if(!tagTable.get(Registry.Tag_Attestation_Basic_Full) && !tagTable.get(Registry.Tag_Attestation_Basic_Surrogate)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Attestation_Basic_Full\uc640 Tag_Attestation_Basic_Surrogate \ub458 \ub2e4 \uc5c6\uc74c");
		}
		
		// A full attestation needs at least one attestation certificate.
		if (tagTable.get(Registry.Tag_Attestation_Basic_Full) && !tagTable.get(Registry.Tag_Attestation_Cert)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Attestation_Cert\uac00 \uc5c6\uc74c");
		}
		
		// A surrogate attestation must carry no certificate. decodeCertificates also rejects one
		// outside the full block, so this check repeats that rule from the flags.
		if (tagTable.get(Registry.Tag_Attestation_Basic_Surrogate) && tagTable.get(Registry.Tag_Attestation_Cert)) {
			throw new AuthException("Attestation Basic Surrogate\uc778 TLV \ubc84\ud37c\uc5d0 Tag_Attestation_Cert\uac00 \uc788\uc74c");
		}
	}
}
