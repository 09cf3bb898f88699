package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

/**
 * <pre>
 * 	Transaction 정보를 나타내는 클래스<br>
 * </pre>
 * 
 */
public class Transaction  implements UAFObject {

	/**
	 * These are MIME type values for setContentType; the content setters do not set the type
	 * themselves.
	 */
	public final static String  text = "text/plain";
	public final static String  image = "image/png";

	private String contentType;
	private String content;
	private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;

	/**
	 * <pre>
	 * 	컨텐츠 타입을 설정한다.  <br> 
	 * </pre>
	 * @param type 컨텐츠 타입
	 */
	public void setContentType(String type) {
		contentType = type;
	}

	/**
	 * <pre>
	 * 	Txt컨텐츠를 설정한다. <br> 
	 * </pre>
	 * @param str
	 */
	public void setTextContent(String str)	{
		// Content is always kept Base64URL-encoded. Text is converted with the platform default
		// charset, and getTextContent decodes with the same charset.
		content = Base64URLHelper.encodeToString(str.getBytes());
	}

	/**
	 * <pre>
	 * 	이미지 컨텐츠를 설정한다. <br> 
	 * </pre>
	 * @param bi
	 */
	public void setImageContent(byte[] bi) {
		content = Base64URLHelper.encodeToString(bi);
	}

	/**
	 * <pre>
	 * 	컨텐츠 타입을 얻는다. <br> 
	 * </pre>
	 * @return 컨텐츠의 타입
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * <pre>
	 * 	컨텐츠를 Base64URl 인코딩상태로 얻는다. <br> 
	 * </pre>
	 * @return 컨텐츠정보
	 */
	public String getContent() {
		return content;
	}

	/**
	 * <pre>
	 * 	Text컨텐츠를 디코딩해서 얻는다. <br> 
	 * </pre> 
	 * @return 디코딩된 Text컨텐츠
	 */
	public String getTextContent()	{
		byte[] b;
		b = Base64URLHelper.decode(content);
		return new String(b);
	}

	/**
	 * <pre>
	 * 	이미지 컨텐츠를 디코딩된 상태로 얻는다. <br> 
	 * </pre>
	 * @return 이미지의 디코딩된 컨텐츠
	 */
	public byte[] getImageContent()	{
		return Base64URLHelper.decode(content);
	}

	/**
	 * <pre>
	 * 	컨텐츠의 Hash값을 얻는다. <br> 
	 * </pre>
	 * @return 컨텐츠의 해쉬값. Hash 코드 생성시 오류가 발생하면 <code>null</code>
	 */
	public byte[] getContentHash() {
		byte[] hash = null;

		try {
			// Hashes the Base64URL text itself, not the decoded bytes, so for the same content
			// this result differs from getDecodedContentHash.
			hash = CryptoHelper.hashWithSHA256(content.getBytes());
		} catch (AuthException e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * <pre>
	 * 	디코딩된 컨텐츠의 Hash값을 얻는다. <br> 
	 * </pre>
	 * @return 디코딩된 컨텐츠의 Hash값. Hash 코드 생성시 오류가 발생하면 <code>null</code>
	 */
	public byte[] getDecodedContentHash() {
		byte[] hash = null;

		try {
			// Hashes the raw bytes as they were given to setTextContent or setImageContent.
			hash = CryptoHelper.hashWithSHA256(Base64URLHelper.decode(content)); 
		} catch (AuthException e) {
			e.printStackTrace();
		}
		return hash;
	}

    /**
     * <pre>
     *     png 이미지에 대한 tcDisplayPNGCharacteristics 값 읽기
     * </pre>
     * @return DisplayPNGCharacteristicsDescriptor 객체
     */
    public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

    /**
     * <pre>
     *     png 이미지에 대한 tcDisplayPNGCharacteristics 값 설정하기
     * </pre>
     * @param tcDisplayPNGCharacteristics tcDisplayPNGCharacteristics 설정값의 객체
     */
	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	@Override
	public String toJSON() {
		// Serialized as a plain object, not wrapped in an array as RegistrationResponse does.
		return GJson.gson.toJson(this);
	}

	@Override
	public void fromJSON(String strJSON) throws InvalidException {
		Transaction tx;
		// All three fields are copied, so a field absent from the JSON becomes null here.
		tx = GJson.gson.fromJson(strJSON, Transaction.class);

		this.contentType = tx.getContentType();
		this.content = tx.getContent();
		this.tcDisplayPNGCharacteristics = tx.getTcDisplayPNGCharacteristics();
	}

	@Override
	public void validate() throws InvalidException {
		
	}
}
