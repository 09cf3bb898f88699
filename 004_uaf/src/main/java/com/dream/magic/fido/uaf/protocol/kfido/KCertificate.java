package com.dream.magic.fido.uaf.protocol.kfido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * <pre>
 * 인증서 정보를 담고 있는 객체
 * 
 */
public class KCertificate {

	/**
	 * 인증서가 저장된 경로 혹은 파일이름을 전송하는 형태
	 */
	public static final short DELIVERY_TYPE_PATH = 0x01;
	
	/**
	 * 인증서 데이터 자체를 전송하는 형태
	 */
	public static final short DELIVERY_TYPE_BINARY = 0x02;
	
	/**
	 * Starts as 0, which is neither delivery type, so validCheckData rejects an object whose type
	 * was never set.
	 */
	private short deliveryType; /**< 인증서 전송 타입 */
	
	/**
	 * String fields start empty rather than null, so validCheckData can call length() on any field
	 * the JSON leaves out. Gson keeps these initial values because the class has a no-arg
	 * constructor.
	 */
	private String certPath = ""; /**< deliveryType 이 DELIVERY_TYPE_PATH 일 경우, 저장된 경로를 담아놓기위한 변수 */
	
	private String signCert = ""; /**< deliveryType 이 DELIVERY_TYPE_BINARY 일 경우, 서명용 사용자 인증서를 담아놓기위한 변수 */
	private String signPri = ""; /**< deliveryType 이 DELIVERY_TYPE_BINARY 일 경우, 서명용 사용자 개인키를 담아놓기위한 변수 */
	private String kmCert = ""; /**< deliveryType 이 DELIVERY_TYPE_BINARY 일 경우, 암호화용 사용자 인증서를 담아놓기위한 변수 */
	private String kmPri = ""; /**< deliveryType 이 DELIVERY_TYPE_BINARY 일 경우, 암호화용 사용자 개인키를 담아놓기위한 변수 */
	
	/**
	 * <pre>
	 * JSON 형태의 스트링을 Class 객체로 변환하는 함수
	 * </pre>
	 * @param strJSON JSON 형태의 스트링
	 * @return KCertificate 객체
	 * @throws Exception
	 */
	public static KCertificate fromJSON(String strJSON) throws Exception {
		
		KCertificate kCert = null;
		Gson gson =  new GsonBuilder().create();
		
		try {
			// A syntax error becomes a plain Exception with a fixed message.
			kCert = gson.fromJson(strJSON, KCertificate.class);
		} catch (JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		if (kCert == null)
			throw new Exception("JSON 문자열에 오류가 있음");
		// Every object returned here has passed validCheckData.
		kCert.validCheckData();
		return kCert;
	}
	
	public short getDeliveryType() {
		return deliveryType;
	}

	public String getCertPath() {
		return certPath;
	}

	public String getSignCert() {
		return signCert;
	}

	public String getSignPri() {
		return signPri;
	}

	public String getKmCert() {
		return kmCert;
	}

	public String getKmPri() {
		return kmPri;
	}

	public void setDeliveryType(short deliveryType) {
		this.deliveryType = deliveryType;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setSignPri(String signPri) {
		this.signPri = signPri;
	}

	public void setKmCert(String kmCert) {
		this.kmCert = kmCert;
	}

	public void setKmPri(String kmPri) {
		this.kmPri = kmPri;
	}

	/**
	 * <pre>
	 * 필수적으로 담아둬야 하는 데이터가 있는지, 형태에 맞게 들어있는지 검사
	 * 
	 * deliveryType 이 DELIVERY_TYPE_PATH 일 경우 : 인증서가 저장된 경로(certPath)가 설정되어있어야 함
	 * deliveryType 이 DELIVERY_TYPE_BINARY 일 경우 : 서명용 인증서/개인키가 있어야 하고, 암호화용 인증서와 개인키는 함께 있거나 함께 없어야 함
	 * 
	 * <br>
	 * 
	 * </pre>
	 * @throws Exception
	 */
	public void validCheckData() throws Exception {
		if (deliveryType == DELIVERY_TYPE_PATH) {
			if (certPath.length() <= 0) {
				throw new Exception("인증서 전달형태가 "+DELIVERY_TYPE_PATH+"이면 인증서가 저장된 경로가는(certPath) 설정되어야 함");
			}
		} else if (deliveryType == DELIVERY_TYPE_BINARY) {
			// The binary form needs both the signing certificate and the signing private key.
			if (signCert.length() <= 0 || signPri.length() <= 0) {
				throw new Exception("인증서 전달형태가 "+DELIVERY_TYPE_BINARY+"면 서명용 인증서(signCert)/개인키(signPri)는 반드시 포함되어야 함");
			}

			// The key-management pair is optional but must be complete. kmCert without kmPri, or
			// kmPri without kmCert, is rejected.
			if((kmCert.length() > 0 && kmPri.length() <= 0) || (kmCert.length() <= 0 && kmPri.length() > 0)) {
				throw new Exception("암호화용 인증서와 개인키는 모두 포함되거나 포함되지 않아야 함");
			}
		} else {
			throw new Exception("인증서 전달형태는 "+DELIVERY_TYPE_PATH+" 또는 "+DELIVERY_TYPE_BINARY+"의 가져야 함");
		}
	}
		
	/**
	 * <pre>
	 * Class 객체를 JSON 형태의 스트링으로 변환하는 함수
	 * </pre>
	 * @return KCertificate 객체의 데이터를 JSON 형태로 변환시킨 스트링
	 * @throws Exception
	 */
	public String toJSON() throws Exception {
		
		// Validation runs first, so an incomplete certificate is never serialized.
		validCheckData();
		
		Gson gson =  new GsonBuilder().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}
	
	/**
	 * <pre>
	 * Class 객체를 JSON 형태의 스트링으로 변환하는 함수
	 * </pre>
	 * @return KCertificate 객체의 데이터를 JSON 형태로 변환시킨 스트링
	 * @throws Exception
	 */
	public String toJSONPrettyFormat() throws Exception {
		validCheckData();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}
	
    /**
     * <pre>
     *     멤버변수를 가진 String 객체 반환
     * </pre>
     * @return KCertificate 객체의 정보.
     */
	@Override
	public String toString() {
		return "KCertificate [deliveryType=" + deliveryType + ", certPath=" + certPath + ", signCert=" + signCert
				+ "signPri=" + signPri + ", kmCert=" + kmCert + "kmPri=" + kmPri + "]";
	}
}
