package com.dream.magic.stubs.rpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dream.magic.fido.uaf.auth.assertion.RegAssertion;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.protocol.ChannelBinding;
import com.dream.magic.fido.uaf.protocol.FinalChallengeParams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;

public class RpServerTest {
    private static final String FACET = "android:apk-key-hash:test";
    private final RpServer server;
    private X509Certificate serverCertificate;

    public RpServerTest() throws Exception {
        server = RpServer.start();
        server.setTrustedFacets(FACET);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A registration request carries a fresh challenge; a response with a bad signature is refused, a good one kept. */
    @Test
    public void registrationRequestIssuedAndForgedResponseRefused() throws Exception {
        KeyPair userKey = CryptoHelper.generateKeyPair((short) 4);
        JsonObject request = regRequest();
        assertEquals("alice", request.get("username").getAsString());
        assertEquals(1498, send(request, userKey, true).get("statusCode").getAsInt());

        JsonObject reply = send(regRequest(), userKey, false);
        assertEquals(1200, reply.get("statusCode").getAsInt());
        String jwt = reply.getAsJsonArray("additionalTokens").get(0).getAsJsonObject().get("value").getAsString();
        assertTrue(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1])).contains("\"id\":\"alice\""));
    }

    private JsonObject regRequest() throws Exception {
        JsonObject get = new JsonObject();
        get.addProperty("op", "Reg");
        get.addProperty("context", "{\"rpContext\":\"{\\\"userName\\\":\\\"alice\\\",\\\"deviceId\\\":\\\"d1\\\"}\"}");
        JsonObject ret = post(server.getRequestUrl(), get.toString());
        assertEquals(1200, ret.get("statusCode").getAsInt());
        String protocol = JsonParser.parseString(ret.get("uafRequest").getAsString()).getAsJsonObject().get("uafProtocolMessage").getAsString();
        return JsonParser.parseString(protocol).getAsJsonArray().get(0).getAsJsonObject();
    }

    private JsonObject send(JsonObject request, KeyPair userKey, boolean forge) throws Exception {
        FinalChallengeParams fc = new FinalChallengeParams();
        fc.setAppID(server.getAppId());
        fc.setChallenge(request.get("challenge").getAsString());
        fc.setFacetID(FACET);
        ChannelBinding binding = new ChannelBinding();
        binding.setTLSServerCertificate(serverCertificate.getEncoded());
        fc.setChannelBinding(binding);
        String fcParams = fc.toJSON();

        RegAssertion assertion = new RegAssertion();
        assertion.setAAID("0020#A201".getBytes());
        assertion.setAuthenticatorVersion((short) 1);
        assertion.setAuthenticationMode((byte) 1);
        assertion.setSignatureAlgAndEncoding((short) 4);
        assertion.setPublicKeyAlgAndEncoding((short) 259);
        assertion.setFinalChallenge(MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8)));
        assertion.setKeyId(new byte[32]);
        assertion.setRegCounter(0);
        assertion.setSignCounter(0);
        assertion.setPublicKey(CryptoHelper.getPublicKeyBytesfromPublicKey(userKey.getPublic(), (short) 259, (short) 4));
        assertion.setAttestationBasicFull(false);
        byte[] signature = CryptoHelper.sign(userKey.getPrivate(), assertion.encode_KRD(), (short) 4);
        if (forge) {
            signature[signature.length - 1] ^= 1;
        }
        assertion.setSignature(signature);

        JsonObject entry = new JsonObject();
        entry.addProperty("assertionScheme", "UAFV1TLV");
        entry.addProperty("assertion", Base64.getUrlEncoder().withoutPadding().encodeToString(assertion.encode()));
        JsonArray assertions = new JsonArray();
        assertions.add(entry);
        JsonObject response = new JsonObject();
        response.add("header", request.get("header"));
        response.addProperty("fcParams", fcParams);
        response.add("assertions", assertions);
        JsonArray responses = new JsonArray();
        responses.add(response);
        JsonObject body = new JsonObject();
        body.addProperty("uafResponse", responses.toString());
        return post(server.getResponseUrl(), body.toString());
    }

    private JsonObject post(String url, String body) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
                serverCertificate = chain[0];
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
