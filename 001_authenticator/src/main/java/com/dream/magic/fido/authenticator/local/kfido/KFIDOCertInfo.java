/*
 * Carries descriptive certificate fields as strings, plus the raw certificate bytes, and converts
 * them to and from JSON with Gson. Gson uses the field names as JSON keys, so renaming a field
 * changes the JSON format. Serialization and parsing both run validCheckData, which requires
 * subjectDN, issuer, both validity strings and policy to be non-empty; policyID, fidoAAID and the
 * certificate bytes are optional.
 */
package com.dream.magic.fido.authenticator.local.kfido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class KFIDOCertInfo {

    /**
     * Empty defaults let validCheckData call length() on a fresh object and reject it. A null from
     * a setter or from an explicit JSON null would instead throw NullPointerException there.
     */
    private String subjectDN = "";
    private String issuer = "";
    private String validityNotBefore = "";
    private String validityNotAfter = "";
    private String policy = "";
    private String policyID = "";
    private String fidoAAID = "";

    /**
     * Gson writes this byte array as a JSON array of numbers.
     */
    private byte[] cert = null;

    public String getSubjectDN() {
        return subjectDN;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getValidityNotBefore() {
        return validityNotBefore;
    }

    public String getValidityNotAfter() {
        return validityNotAfter;
    }

    public String getPolicy() {
        return policy;
    }

    public String getPolicyID() {
        return policyID;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setValidityNotBefore(String validityNotBefore) {
        this.validityNotBefore = validityNotBefore;
    }

    public void setValidityNotAfter(String validityNotAfter) {
        this.validityNotAfter = validityNotAfter;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setPolicyID(String policyID) {
        this.policyID = policyID;
    }

    public String getFidoAAID() {
        return fidoAAID;
    }

    public void setFidoAAID(String fidoAAID) {
        this.fidoAAID = fidoAAID;
    }

    public byte[] getCertificate() {
        return cert;
    }

    public void setCertificate(byte[] cert) {
        this.cert = cert;
    }

    /**
     * Throws with a message saying the required certificate elements must be set.
     */
    public void validCheckData() throws Exception {

        if (subjectDN.length() == 0
                || issuer.length() == 0
                || validityNotBefore.length() == 0
                || validityNotAfter.length() == 0
                || policy.length() == 0) {
            throw new Exception("인증서의 필수요소값들은 설정 해주어야 함.");
        }

    }

    /**
     * KFIDOCertInfo to JSON String
     *
     * @return String
     * @throws Exception
     */
    public String toJSON() throws Exception {
        // Validating first means an incomplete object is never serialized; the output is compact.
        validCheckData();
        String json = "";

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        json = gson.toJson(this);

        return json;
    }

    /**
     * JSON String to KFIDOCertInfo Object
     *
     * @param json
     * @return KFIDOCertInfo
     * @throws Exception
     */
    public static KFIDOCertInfo fromJSON(String json) throws Exception {

        KFIDOCertInfo KCertInfo = null;

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        try {
            KCertInfo = gson.fromJson(json, KFIDOCertInfo.class);
        } catch (com.google.gson.JsonSyntaxException e) {
            throw new Exception("JSON 문자열에 오류가 있음");
        }

        if (KCertInfo == null) {
            throw new Exception("JSON 문자열에 오류가 있음");
        }

        // 기본적인 입력값 체크
        KCertInfo.validCheckData();

        return KCertInfo;

    }

    /**
     * KFIDOCertInfo to JSON String
     *
     * @return String
     * @throws Exception
     */
    public String toJSONPrettyFormat() throws Exception {

        // Same checks and output as toJSON but with line breaks and indentation.
        validCheckData();

        String json = "";
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.setPrettyPrinting().create();

        json = gson.toJson(this);

        return json;

    }

    @Override
    public String toString() {
        // The certificate bytes are left out of the text.
        return "KFIDOCertInfo [SubjectDN=" + subjectDN + ", Issuer=" + issuer + ", ValidityNotBefore=" + validityNotBefore + "ValidityNotAfter=" + validityNotAfter + ", Policy=" + policy + "PolicyID=" + policyID +
                " AAID : "
                + fidoAAID + "]";
    }

}
