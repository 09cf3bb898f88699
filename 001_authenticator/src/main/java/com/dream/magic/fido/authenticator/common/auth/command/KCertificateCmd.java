/*
 * Turns a certificate-delivery command to and from a nested TLV byte layout with two-byte tags and
 * two-byte lengths. An outer KCERTIFICATE element holds a delivery-type element, followed either
 * by a single path element or by a binary container. That container holds the signing certificate
 * and key, plus an optional KM certificate and key pair. decode parses a byte array into a new
 * instance, encode sizes the buffer with computeLength and writes the same layout back, and
 * setKCertificate fills the fields from a KCertificate before encoding.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * 인증서를 전달하기 위한 명령
 */
public class KCertificateCmd{
	
	/**
	 * Tag passed to FAuthLog so every error logged by this class is attributed to it.
	 */
	private static final String logTag = KCertificateCmd.class.getSimpleName();
	
	// TLV 태그 값
	private static final short TAG_REG_KCERTIFICATE = 0x4101;
	/**
	 * Delivery-type, path and binary-container elements sit directly inside the outer element; the
	 * four 0x4A tags appear only inside the binary container, in the order listed here.
	 */
	private static final short TAG_CERT_DELIVERY_TYPE = 0x4111;
	private static final short TAG_CERT_TYPE_PATH = 0x4112;
	private static final short TAG_CERT_TYPE_BINARY = 0x4113;
	private static final short TAG_CERT_BINARY_SIGNCERT = 0x4A01;
	private static final short TAG_CERT_BINARY_SIGNPRI = 0x4A02;
	private static final short TAG_CERT_BINARY_KMCERT = 0x4A03;
	private static final short TAG_CERT_BINARY_KMPRI = 0x4A04;
	
	// 전송 타입
	private static final short TYPE_CERT_PATH = 1;
	/**
	 * Decode treats any delivery value other than TYPE_CERT_PATH as binary, while computeLength
	 * rejects any value that is neither of these two.
	 */
	private static final short TYPE_CERT_BINARY = 2;
	
	// TLV 구성 요소의 바이트 길이
	private static final int TLV_TAG_BYTE_LEN = 2;
	private static final int TLV_LENGTH_BYTE_LEN = 2;
	/**
	 * Tag plus length field, 2 + 2 = 4 bytes, used when sizing elements whose header is counted
	 * separately from the value.
	 */
	private static final int TAG_REG_KCERTIFICATE_TL_LEN = 4;
	private static final int TAG_CERT_DELIVERY_TYPE_TL_LEN = 4;
	private static final int SHORT_VALUE_LENGTH = 2;
	
	/**
	 * Selects which of the fields below are filled: certPath for PATH, the sign and KM arrays for
	 * BINARY.
	 */
	private short deliveryType; // 2 bytes, 1:PATH, 2:BINARY
	private byte[] certPath;
	
	/**
	 * Mandatory in binary delivery; computeLength throws if either is null.
	 */
	private byte[] signCert;
	private byte[] signPri;
	
	/**
	 * Optional pair; encode and computeLength test only kmCert for null before writing both.
	 */
	private byte[] kmCert;
	private byte[] kmPri;
	
	/**
	 * KCertificateCmd 를 디코딩함.
	 * @param tlv KCertificateCmd 인코딩된 byte 배열
	 * @return KCertificateCmd 객체
	 * @throws AuthException
	 */
	public static KCertificateCmd decode(byte[] tlv) throws AuthException{
		// Parsing is strictly sequential: each element's tag must match the expected one at the
		// current offset, or an AuthException is raised.
		try{
			KCertificateCmd msg = new KCertificateCmd();
			int offset = 0;
			short tag = 0;
			short size = 0;
			
			// A null input fails with an AuthException; an empty array instead fails in the first
			// TLVHelper read and reaches the bounds handler below.
			if( tlv == null ) {
				FAuthLog.error(logTag, "디코딩할 TLV가 null임");
				throw new AuthException();
			}
			
			// KCERTIFICATE
			tag = TLVHelper.getTag(tlv, offset);
			if( tag != TAG_REG_KCERTIFICATE ){
				FAuthLog.error(logTag, "태그가 TAG_REG_KCERTIFICATE이 아님");
				throw new AuthException( "태그가 TAG_REG_KCERTIFICATE이 아님" );
			}
			size = TLVHelper.getLength(tlv, offset + TLV_TAG_BYTE_LEN);
			// The outer length must account for every remaining byte, e.g. a 30-byte array needs
			// outer length 26; trailing or missing bytes are rejected here.
			if( offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN+size != tlv.length ){
				FAuthLog.error(logTag, "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException( "TLV의 길이 필드 값이 잘 못됨" );
			}
			// Offset now skips only the outer header, so the nested elements are read next.
			offset = offset + TLV_TAG_BYTE_LEN + TLV_LENGTH_BYTE_LEN;	
			
			
			// CERT_DELIVERY_TYPE
			tag = TLVHelper.getTag(tlv, offset);
			if( tag != TAG_CERT_DELIVERY_TYPE ){
				FAuthLog.error(logTag, "태그가 TAG_CERT_DELIVERY_TYPE이 아님");
				throw new AuthException( "태그가 TAG_CERT_DELIVERY_TYPE이 아님" );
			}
			size = TLVHelper.getShortValue(tlv, offset+TLV_TAG_BYTE_LEN);
			// The delivery type is taken from the single first value byte, while the offset below
			// skips the full declared length of the element.
			msg.deliveryType = (short) tlv[offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN];
			offset = offset + TLV_TAG_BYTE_LEN + TLV_LENGTH_BYTE_LEN + size; 
			
			// Only value 1 selects the path layout; every other value is parsed as binary.
			if( msg.deliveryType == TYPE_CERT_PATH ){
				// CERT_PATH
				tag = TLVHelper.getTag(tlv, offset);
				if( tag != TAG_CERT_TYPE_PATH ){
					FAuthLog.error(logTag, "태그가 TAG_CERT_TYPE_PATH가 아님");
					throw new AuthException( "태그가 TAG_CERT_TYPE_PATH가 아님" );
				}
				size = TLVHelper.getShortValue(tlv, offset+TLV_TAG_BYTE_LEN);
				msg.certPath = TLVHelper.getValue(tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN, size);
				offset = offset + TLV_TAG_BYTE_LEN + TLV_LENGTH_BYTE_LEN + size;
			}
			else{
				// CERT_BINARY
				tag = TLVHelper.getTag(tlv, offset);
				if( tag != TAG_CERT_TYPE_BINARY ){
					FAuthLog.error(logTag, "태그가 TAG_CERT_TYPE_BINARY가 아님");
					throw new AuthException( "태그가 TAG_CERT_TYPE_BINARY가 아님" );
				}
				// binary 길이 값은 읽기만 하고 사용하지 않음
				TLVHelper.getShortValue(tlv, offset+TLV_TAG_BYTE_LEN);
				// The container's header is skipped but its body is not, so the nested SIGNCERT
				// and later elements are read at the following offsets.
				offset = offset + TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN; // 태그 포함
				
				// SIGNCERT
				tag = TLVHelper.getTag(tlv, offset);
				if( tag != TAG_CERT_BINARY_SIGNCERT ){
					FAuthLog.error(logTag, "태그가 TAG_CERT_BINARY_SIGNCERT가 아님");
					throw new AuthException( "태그가 TAG_CERT_BINARY_SIGNCERT가 아님" );
				}
				size = TLVHelper.getShortValue(tlv, offset+TLV_TAG_BYTE_LEN);
				msg.signCert = TLVHelper.getValue(tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN, size);
				offset = offset + TLV_TAG_BYTE_LEN + TLV_LENGTH_BYTE_LEN + size;
				
				// SIGNPRI
				tag = TLVHelper.getTag(tlv, offset);
				if( tag != TAG_CERT_BINARY_SIGNPRI ){
					FAuthLog.error(logTag, "태그가 TAG_CERT_BINARY_SIGNPRI가 아님");
					throw new AuthException( "태그가 TAG_CERT_BINARY_SIGNPRI가 아님" );
				}
				size = TLVHelper.getShortValue(tlv, offset+TLV_TAG_BYTE_LEN);
				msg.signPri = TLVHelper.getValue(tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN, size);
				offset = offset + TLV_TAG_BYTE_LEN + TLV_LENGTH_BYTE_LEN + size;					
				
				// KMCERT
				if( offset < tlv.length ){
					tag = TLVHelper.getTag(tlv, offset);
					if( tag != TAG_CERT_BINARY_KMCERT ){
						FAuthLog.error(logTag, "태그가 TAG_CERT_BINARY_KMCERT가 아님");
						throw new AuthException( "태그가 TAG_CERT_BINARY_KMCERT가 아님" );
					}
					size = TLVHelper.getShortValue(tlv, offset+TLV_TAG_BYTE_LEN);
					msg.kmCert = TLVHelper.getValue(tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN, size);
					offset = offset + TLV_TAG_BYTE_LEN + TLV_LENGTH_BYTE_LEN + size;
					
					// KMPRI
					tag = TLVHelper.getTag(tlv, offset);
					if( tag != TAG_CERT_BINARY_KMPRI ){
						FAuthLog.error(logTag, "태그가 TAG_CERT_BINARY_KMPRI 가 아님");
						throw new AuthException( "태그가 TAG_CERT_BINARY_KMPRI 가 아님" );
					}
					size = TLVHelper.getShortValue(tlv, offset+TLV_TAG_BYTE_LEN);
					msg.kmPri = TLVHelper.getValue(tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN, size);
					offset = offset + TLV_TAG_BYTE_LEN + TLV_LENGTH_BYTE_LEN + size;						
					
				}
			}
			// length 검사
			if( offset != tlv.length ){
				FAuthLog.error(logTag, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException( "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림" );
			}
		
			return msg;
		}
		catch(IndexOutOfBoundsException e){
			FAuthLog.error(logTag, "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException( "디코딩 TLV 영역 밖의 데이타에 접근함" );
		}
	}
	
	/**
	 * KCertificateCmd 객체의 크기를 계산함.
	 * @return KCertificateCmd 객체를 인코딩했을 때의 TLV 크기
	 * @throws AuthException
	 */
	private short computeLength() throws AuthException{
		
		short tlvLen = 0;
		
		// Validation runs before sizing, so encode never reaches a null dereference for the
		// mandatory fields of either type.
		if( deliveryType == TYPE_CERT_PATH || deliveryType == TYPE_CERT_BINARY ){
			if( deliveryType == TYPE_CERT_PATH ){
				if( certPath == null ){
					FAuthLog.error(logTag, "certPath가 null 임");
					throw new AuthException( "certPath가 null 임" );
				}
			}
			else{
				if( signCert == null ){
					FAuthLog.error(logTag, "signCert가 null 임");
					throw new AuthException( "signCert가 null 임" );
				}
				else if( signPri == null ){
					FAuthLog.error(logTag, "signPri가 null 임");
					throw new AuthException( "signPri가 null 임" );
				}
			} 
		}
		else{
			FAuthLog.error(logTag, "알 수 없는 전송("+ deliveryType +")타입 임");
			throw new AuthException( "알 수 없는 전송("+ deliveryType +")타입 임" );
		}
		
		if( deliveryType == TYPE_CERT_PATH ){
			// Example: a 10-byte path gives 4 + 4 + 2 + 4 + 10 = 24 bytes.
			tlvLen = (short)(TAG_REG_KCERTIFICATE_TL_LEN 
						+ TAG_CERT_DELIVERY_TYPE_TL_LEN + SHORT_VALUE_LENGTH
						+ TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + certPath.length); 
		}
		else{
			tlvLen = (short)(TAG_REG_KCERTIFICATE_TL_LEN 
					+ TAG_CERT_DELIVERY_TYPE_TL_LEN + SHORT_VALUE_LENGTH
					+ TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN
						+ TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + signCert.length
						+ TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + signPri.length);
			
			// Example: signCert 100 and signPri 50 give 14 + 4 + 100 + 4 + 50 = 172, and KM arrays
			// of 80 and 40 add 4 + 80 + 4 + 40 = 128, for 300 in total.
			if( kmCert != null )
				tlvLen += TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + kmCert.length
					+ TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + kmPri.length; 
		}
		
		return tlvLen;
	}
	
	/**
	 * KCertificateCmd 를 인코딩함.
	 * @return 인코딩된 byte 배열
	 * @throws AuthException
	 */
	public byte[] encode() throws AuthException{
		try{
			int offset = 0;
			// Must come first: it validates the fields and sets the exact buffer size that the
			// final offset check compares against.
			short tlvLen = computeLength();
			
			byte [] tlv = new byte[ tlvLen ];
			
			// KCERTIFICATE
			TLVHelper.setTag(TAG_REG_KCERTIFICATE, tlv, offset);
			// The outer length excludes its own 4-byte header, e.g. 24 - 4 = 20 for the path
			// example.
			TLVHelper.setLength((short)(tlvLen-TAG_REG_KCERTIFICATE_TL_LEN), tlv, offset+TLV_TAG_BYTE_LEN);
			offset += TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN; 
			
			// CERT_DELIVERY_TYPE
			TLVHelper.setTag(TAG_CERT_DELIVERY_TYPE, tlv, offset);
			TLVHelper.setLength((short)SHORT_VALUE_LENGTH, tlv, offset+TLV_TAG_BYTE_LEN);
			TLVHelper.setShortValue(deliveryType, tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN);
			// Skips the 4-byte header and the 2-byte short value written just above.
			offset = offset + TAG_CERT_DELIVERY_TYPE_TL_LEN + SHORT_VALUE_LENGTH; 
			
			if( deliveryType == TYPE_CERT_PATH ){
				// CERT_PATH
				TLVHelper.setTag(TAG_CERT_TYPE_PATH, tlv, offset);
				TLVHelper.setLength((short)certPath.length, tlv, offset+TLV_TAG_BYTE_LEN);
				TLVHelper.setValue(certPath, tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN);
				offset += TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + certPath.length; 
			}
			else{
				// CERT_BINARY
				TLVHelper.setTag(TAG_CERT_TYPE_BINARY, tlv, offset);
				// binary 길이를 구한다.
				short len = 0;
				
				// In this branch deliveryType can only be 2, because computeLength already threw
				// for any other value.
				if( deliveryType == TYPE_CERT_BINARY ){
					len = (short)(TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + signCert.length
						+ TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + signPri.length);
		
					if( kmCert != null )
						len += (TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + kmCert.length
								+ TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN + kmPri.length); 
							
				}
				// The container length covers all nested elements, e.g. 4 + 100 + 4 + 50 = 158
				// without the KM pair.
				TLVHelper.setLength(len, tlv, offset+TLV_TAG_BYTE_LEN);
				offset += TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN; 
				// SIGNCERT
				TLVHelper.setTag(TAG_CERT_BINARY_SIGNCERT, tlv, offset);
				TLVHelper.setLength((short)signCert.length, tlv, offset+TLV_TAG_BYTE_LEN);
				TLVHelper.setValue(signCert, tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN);
				offset += TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN+ signCert.length; 					
				// SIGNPRI
				TLVHelper.setTag(TAG_CERT_BINARY_SIGNPRI, tlv, offset);
				TLVHelper.setLength((short)signPri.length, tlv, offset+TLV_TAG_BYTE_LEN);
				TLVHelper.setValue(signPri, tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN);
				offset += TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN+ signPri.length; 
				// Mirrors computeLength: the pair is written only when kmCert is set, keeping the
				// sized buffer and the written bytes in step.
				if( kmCert != null ){
					// KMCERT 
					TLVHelper.setTag(TAG_CERT_BINARY_KMCERT, tlv, offset);
					TLVHelper.setLength((short)kmCert.length, tlv, offset+TLV_TAG_BYTE_LEN);
					TLVHelper.setValue(kmCert, tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN);
					offset += TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN+ kmCert.length; 
					// KMPRI 
					TLVHelper.setTag(TAG_CERT_BINARY_KMPRI, tlv, offset);
					TLVHelper.setLength((short)kmPri.length, tlv, offset+TLV_TAG_BYTE_LEN);
					TLVHelper.setValue(kmPri, tlv, offset+TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN);
					offset += TLV_TAG_BYTE_LEN+TLV_LENGTH_BYTE_LEN+ kmPri.length; 
				}
			}
			
			// length 검사
			if( offset != tlv.length ){
				FAuthLog.error(logTag, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException( "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림" );
			}
			
			return tlv;
		}
		catch(IndexOutOfBoundsException e){
			// Raised when a write lands beyond the buffer sized by computeLength.
			FAuthLog.error(logTag, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException( "인코딩 버퍼 밖의 영역에 값을 설정하려함" );
		}
	}

	/**
	 * KCertificate 객체 요소를 바이너리 값으로 채움. 
	 * @param kCert KCertificate 객체
	 */
	public void setKCertificate( KCertificate kCert ){
		// kCert must be non-null, and in binary mode its KM strings must be non-null too, since
		// length() is called on them.
		deliveryType = kCert.getDeliveryType();
		// The path string is converted with String.getBytes(), i.e. the platform default charset;
		// binary fields are Base64URL-decoded.
		if( deliveryType == TYPE_CERT_PATH )
			certPath = kCert.getCertPath().getBytes();
		else {
			signCert = Base64URLHelper.decode(kCert.getSignCert());
			signPri = Base64URLHelper.decode(kCert.getSignPri());
			// The KM pair is set only when both strings are non-empty, so one empty string leaves
			// both fields unset.
			if( kCert.getKmCert().length()>0 && kCert.getKmPri().length()>0 ){
				kmCert = Base64URLHelper.decode(kCert.getKmCert());
				kmPri = Base64URLHelper.decode(kCert.getKmPri());
			}
		}
	}
	
	/**
	 * 인증서 전송 타입 반환
	 * @return 전송 타입 (2 bytes, 1:PATH , 2:BINARY)
	 */
	public short getDeliveryType() {
		return deliveryType;
	}

	/**
	 * 인증서의 경로
	 * @return 인증서 경로 값
	 */
	public byte[] getCertPath() {
		// The getters return the stored arrays themselves, so a caller's changes alter this
		// command's contents.
		return certPath;
	}
	
	/**
	 * 서명용 인증서
	 * @return 서명 인증서
	 */
	public byte[] getSignCert() {
		return signCert;
	}

	/**
	 * 서명 인증서에 대한 개인키
	 * @return 개인키 
	 */
	public byte[] getSignPri() {
		return signPri;
	}

	/**
	 * Key 암호화 인증서
	 * @return 암호화 인증서
	 */
	public byte[] getKmCert() {
		return kmCert;
	}

	/**
	 * Key 암호화 개인키
	 * @return 개인키
	 */
	public byte[] getKmPri() {
		return kmPri;
	}
	
	@Override
	public String toString(){
		// Arrays.toString prints each byte array as a list of numbers and prints unset fields as
		// null.
		return "KCertificateCmd [certDeliveryType="+deliveryType
				+", certPath="+Arrays.toString(certPath)
				+", signCert="+Arrays.toString(signCert)
				+", signPri="+Arrays.toString(signPri)
				+", kmCert="+Arrays.toString(kmCert)
				+", kmPri="+Arrays.toString(kmPri)+ "]";
	}
}
