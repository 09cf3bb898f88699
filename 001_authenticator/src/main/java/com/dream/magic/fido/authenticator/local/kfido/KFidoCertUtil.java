package com.dream.magic.fido.authenticator.local.kfido;

/**
 * Display texts for Korean accredited certificates: the issuing CA's name from the issuer CN, and
 * the certificate kind from the first certificate-policy OID. A value that is not known comes back
 * as given.
 */
public class KFidoCertUtil {

    /** Issuer CN prefix, CA display name. */
    private static final String[][] ISSUERS = {
            {"yessign", "금융결제원"},
            {"signGATE", "한국정보인증"},
            {"SignKorea", "코스콤"},
            {"CrossCert", "한국전자인증"},
            {"TradeSign", "한국무역정보통신"},
    };

    /** Policy OID, certificate kind. */
    private static final String[][] POLICIES = {
            {"1.2.410.200005.1.1.1", "범용(개인)"},
            {"1.2.410.200005.1.1.5", "범용(기업)"},
            {"1.2.410.200005.1.1.4", "은행/보험용"},
            {"1.2.410.200004.5.1.1.5", "범용(개인)"},
            {"1.2.410.200004.5.1.1.7", "범용(기업)"},
            {"1.2.410.200004.5.2.1.2", "범용(개인)"},
            {"1.2.410.200004.5.2.1.1", "범용(기업)"},
            {"1.2.410.200004.5.4.1.1", "범용(개인)"},
            {"1.2.410.200004.5.4.1.2", "범용(기업)"},
            {"1.2.410.200012.1.1.1", "범용(개인)"},
            {"1.2.410.200012.1.1.3", "범용(기업)"},
    };

    public static String formatIssuer(String issuerCN) {
        if (issuerCN != null) {
            for (String[] issuer : ISSUERS) {
                if (issuerCN.startsWith(issuer[0])) {
                    return issuer[1];
                }
            }
        }
        return issuerCN;
    }

    public static String getDisplayName(String issuerCN) {
        return formatIssuer(issuerCN);
    }

    public static String formatPolicy(String policyOID) {
        for (String[] policy : POLICIES) {
            if (policy[0].equals(policyOID)) {
                return policy[1];
            }
        }
        return policyOID;
    }

    public static String getPolicyName(String policyOID) {
        return formatPolicy(policyOID);
    }
}
