package com.dream.magic.fido.uaf.protocol.kfido;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.protocol.Extension;
import com.dream.magic.fido.uaf.protocol.Version;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.ObjectCheck;
import com.dream.magic.fido.uaf.util.UAFArray;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * <pre>
 * TC Client와의 UAF 프로토콜 관련 데이터를 담고 있는 객체
 * 
 */
public class KExclusiveData {
	private Version kuafSendVersion = null; /**< UAF 프로토콜 버전을 담고있는 객체 */
	private KCertificate kCertificate = null; /**< 인증서 정보가 담긴 객체 */
	private KCertificateInfo[] kCertificateInfos = null; /**< 사용자 증명 관련 필드에들어갈 인증서 정보를 담고 있는 객체 [배열] */
	private String[] kTobeSignData = null; /**< 서명시 들어가야 되는 원문 데이터 [배열] */
	private Extension[] exts = null;/**< 확장 데이터 */
	private String kReqAuthExt = null;/**< 인증 검증시 추가 검증이 필요할 경우, 단말로 전달해야하는 데이터 */
	
	
	/**
	 * <pre>
	 * 기본 생성자에서 버전값을 빈 버전 객체로 초기화한다.
	 * </pre>
	 */
	public KExclusiveData() {
		
		// An empty Version passes validate's null check, but Version.validate then throws -9 until
		// major and minor are set.
		kuafSendVersion = new Version();
	}

	public void fromJSON(String strJSON) throws InvalidException {
		// Parses into a temporary object and copies its fields over this one. The temporary
		// object's no-arg constructor supplies an empty Version when the JSON has none.
		KExclusiveData exData = GJson.gson.fromJson(strJSON, this.getClass());
		this.kuafSendVersion = exData.getVersion();
		this.kCertificate = exData.getKCertificate();
		this.kCertificateInfos = exData.getKCertificateInfo();
		this.kTobeSignData = exData.getTobeSignData();
		this.kReqAuthExt = exData.getReqAuthExt();
		this.exts = exData.getExtensions();
	}

	/**
	 * <pre>
	 * UAF Client에게 추가적으로 검증 이 필요할 경우, 단말로 전달해야하는 데이터값을 얻는다.
	 * </pre>
	 * @return 전달 데이터값
	 */
	public String getReqAuthExt() 
	{
		return kReqAuthExt;
	}

	/**
	 * <pre>
	 * UAF Client에게 추가적으로 검증 이 필요할 경우, 단말로 전달해야하는 데이터값을 설정한다.
	 * </pre>
	 * @param reqAuth 전달할 데이터값
	 */
	public void setReqAuthExt(byte[] reqAuth) 
	{
		// Stored Base64URL-encoded; getReqAuthExt returns the encoded string, not the original
		// bytes.
		kReqAuthExt = Base64URLHelper.encodeToString(reqAuth);
	}
	
	
	/**
	 * <pre>
	 * 버전값을 얻는다.
	 * </pre>
	 * @return 설정된 버전값
	 */
	public Version getVersion() {
		return kuafSendVersion;
	}

	/**
	 * <pre>
	 * 버전값을 설정한다.
	 * </pre>
	 * @param version 설정할 버전값
	 */
	public void setVersion(Version version) {
		this.kuafSendVersion = version;
	}
	
	/**
	 * <pre>
	 * 인증서 객체를 얻는다.
	 * </pre>
	 * @return 설정된 인증서 객체
	 */
	public KCertificate getKCertificate() {
		return kCertificate;
	}
	
	
	/**
	 * <pre>
	 * 인증서 객체를 설정한다.
	 * </pre>
	 * @param cert 설정할 KCertificate 객체
	 */
	public void setKCertificate(KCertificate cert) {
		this.kCertificate = cert;
	}
	
	
	/**
	 * <pre>
	 * 사용자 증명관련 인증서 객체를 얻는다.
	 * </pre>
	 * @return 설정된 사용자 증명 관련 인증서 객체
	 */
	public KCertificateInfo[] getKCertificateInfo() {
		return kCertificateInfos;
	}

	/**
	 * <pre>
	 * 사용자 증명관련 인증서 객체를 추가한다.
	 * </pre>
	 * @param certInfo KCertificateInfo객체
	 */
	public void addKCertificateInfo(KCertificateInfo certInfo) {
		if(kCertificateInfos == null) {
			// The first certificate info creates a one-element array; later ones are appended
			// through UAFArray.addObject, keeping earlier entries.
			kCertificateInfos = new KCertificateInfo[1];
			kCertificateInfos[0] = certInfo;
		} else {
			kCertificateInfos = (KCertificateInfo[]) UAFArray.addObject(certInfo, kCertificateInfos);	
		}
	}
	
	/**
	 * <pre>
	 * 사용자 증명관련 인증서 정보를 설정한다.
	 * </pre>
	 * @param certInfos 설정할 KCertificateInfo 객체 배열
	 */
	public void setKCertificateInfo(KCertificateInfo[] certInfos) {
		this.kCertificateInfos = certInfos;
	}
	
	
	/**
	 * <pre>
	 * 서명 데이타 값을 얻는다. 각 값은 Base64URL 인코딩된 상태이다.
	 * </pre>
	 * @return Base64URL 인코딩된 서명 데이타 배열
	 */
	public String[] getTobeSignData() {
		
		return kTobeSignData;
	}

	
	/**
	 * <pre>
	 * Base64_URL 인코딩된 서명 데이타 값을 설정한다.
	 * </pre>
	 * @param tobeSignData List형태의 데이타 값
	 */
	public void setTobeSignData(ArrayList<byte[]> tobeSignData) {
			
		// Each byte array becomes one Base64URL string at the same index, so order is kept.
		// getTobeSignData returns these encoded strings.
		this.kTobeSignData = new String[tobeSignData.size()];
		for(int i=0; i<tobeSignData.size(); ++i) {
			String encodedData = Base64URLHelper.encodeToString(tobeSignData.get(i));
			kTobeSignData[i] = encodedData;
		}
	}
	
	
	/**
	 * <pre>
	 * 확장 필드 값을 얻는다.
	 * </pre>
	 * @return Extension 객체 배열
	 */
	public Extension[] getExtensions() {
		return exts;
	}

	/**
	 * <pre>
	 * 확장 필드 값을 설정한다.
	 * </pre>
	 * @param exts Extension 객체 배열
	 */
	public void setExtensions(Extension[] exts) {
		this.exts = exts;
	}

	/**
	 * <pre>
	 * 확장 필드에 새로운 필드 값을 추가한다.
	 * </pre>
	 * @param ext Extension객체
	 */
	public void addExtension(Extension ext) {
		if(this.exts == null) {
			// Uses the same growth rule as addKCertificateInfo.
			this.exts = new Extension[1];
			this.exts[0] = ext;
		} else {
			this.exts = (Extension[]) UAFArray.addObject(ext, this.exts);
		}
	}


	
	public String toJSON() throws Exception {
		// Validation runs before serialization, so an invalid version or certificate stops the
		// output with an exception.
		validate();
		return GJson.gson.toJson(this);
	}

	public String toJSONPrettyFormat() throws Exception {
		validate();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}
	
	/**
	 * <pre>
	 * kuafSendVersion 의 null 여부와 유효성을 검사하고, 인증서 객체가 설정되어 있으면 그 값도 검사한다.
	 * </pre>
	 */

	public void validate() throws Exception {
		ObjectCheck ocheck = new ObjectCheck(this.getClass().getName());

		ocheck.setObject(kuafSendVersion);
		ocheck.nullCheck();
		// The null check runs first, so this call never reaches a null version.
		kuafSendVersion.validate();

		ocheck.setObject(kCertificate);

		// The certificate is optional and is only checked when present.
		if(kCertificate != null) {
			kCertificate.validCheckData();
		}	
	}
}
