/*
 * Stand-in for the relying party's FIDO UAF server (and the maker's attestation-key server behind
 * the appID URL), which is outside this project. A small HTTPS server (JDK HttpsServer, TLS 1.2,
 * a self-signed certificate for the host name made at start) speaking the protocol the SDK (003)
 * and the client (002) and ASM (001) speak: it issues UAF requests with fresh challenges, checks
 * the responses (final challenge parameters, assertion signatures with the registered public keys,
 * sign counters, transaction hashes), keeps the registrations per user in memory, and answers the
 * trusted-facets list, the attestation-key request, the re-registration deregister and the device
 * count. Settings (system properties): rpserver.host (host name in the URLs and the certificate,
 * default localhost), rpserver.bind (address, default 127.0.0.1), rpserver.port (default 0 = a free
 * port), rpserver.facets (comma-separated trusted facet IDs, e.g. android:apk-key-hash:...).
 */
package com.dream.magic.stubs.rpserver;

import com.dream.magic.fido.uaf.application.GetUAFRequest;
import com.dream.magic.fido.uaf.application.ReturnUAFRequest;
import com.dream.magic.fido.uaf.application.SendUAFResponse;
import com.dream.magic.fido.uaf.application.UAFMessage;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertion;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertion;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertionDecoder;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.protocol.AuthenticationResponse;
import com.dream.magic.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.dream.magic.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.dream.magic.fido.uaf.protocol.ChannelBinding;
import com.dream.magic.fido.uaf.protocol.FinalChallengeParams;
import com.dream.magic.fido.uaf.protocol.OperationHeader;
import com.dream.magic.fido.uaf.protocol.RegistrationResponse;
import com.dream.magic.fido.uaf.protocol.TrustedFacet;
import com.dream.magic.fido.uaf.protocol.TrustedFacets;
import com.dream.magic.fido.uaf.protocol.Version;
import com.dream.magic.fido.uaf.protocol.kfido.RequestAttestationKey;
import com.dream.magic.fido.uaf.protocol.kfido.ResponseAttestationKey;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public final class RpServer {

    /** AAIDs of the local authenticators: fingerprint, passcode, pattern, voice. */
    private static final List<String> LOCAL_AAIDS = Arrays.asList("0020#A101", "0020#A201", "0020#A701", "0020#A301");

    /** ReqAttestation answer for an unknown authenticator or a wrong HMAC. */
    private static final int FORBIDDEN = 403;

    /** A challenge issued and not yet answered, found again by the header's serverData. */
    private static final class Session {
        final String op, user, deviceId, challenge, transactionText;

        Session(String op, String user, String deviceId, String challenge, String transactionText) {
            this.op = op;
            this.user = user;
            this.deviceId = deviceId;
            this.challenge = challenge;
            this.transactionText = transactionText;
        }
    }

    /** One registered key of a user. */
    private static final class Registration {
        final String user, deviceId, aaid, keyId;
        final PublicKey publicKey;
        final short signAlg;
        int signCounter;

        Registration(String user, String deviceId, String aaid, String keyId, PublicKey publicKey, short signAlg, int signCounter) {
            this.user = user;
            this.deviceId = deviceId;
            this.aaid = aaid;
            this.keyId = keyId;
            this.publicKey = publicKey;
            this.signAlg = signAlg;
            this.signCounter = signCounter;
        }
    }

    private interface Handler {
        String handle(HttpExchange exchange, String body) throws Exception;
    }

    /** Ends a request with an HTTP error status. */
    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status) {
            this.status = status;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenKey = new byte[32];
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final X509Certificate tlsCertificate;
    /** This server's attestation part key per local AAID, made at start. */
    private final Map<String, byte[]> partKeys = new HashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor;
    private final String base;
    private volatile String[] trustedFacets;

    /** Starts a server with the settings from the system properties. */
    public static RpServer start() throws Exception {
        return new RpServer(System.getProperty("rpserver.host", "localhost"),
                System.getProperty("rpserver.bind", "127.0.0.1"),
                Integer.getInteger("rpserver.port", 0),
                System.getProperty("rpserver.facets", ""));
    }

    private RpServer(String host, String bindAddress, int port, String facets) throws Exception {
        random.nextBytes(tokenKey);
        trustedFacets = facets.isEmpty() ? new String[0] : facets.split(",");
        for (String aaid : LOCAL_AAIDS) {
            byte[] part = new byte[32];
            random.nextBytes(part);
            partKeys.put(aaid, part);
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair tlsKey = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=" + host);
        long now = System.currentTimeMillis();
        tlsCertificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, tlsKey.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(tlsKey.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        char[] password = new char[0];
        keyStore.setKeyEntry("tls", tlsKey.getPrivate(), password, new X509Certificate[] {tlsCertificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, random);

        server = HttpsServer.create(new InetSocketAddress(bindAddress, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setProtocols(new String[] {"TLSv1.2"});
                params.setSSLParameters(p);
            }
        });
        String uaf = "application/fido+uaf; charset=utf-8", json = "application/json; charset=utf-8";
        server.createContext("/fido/processUafRequest", e -> serve(e, uaf, this::uafRequest));
        server.createContext("/fido/processUafResponse", e -> serve(e, uaf, this::uafResponse));
        server.createContext("/fido/appID", e -> serve(e, "application/fido.trusted-apps+json", this::appId));
        server.createContext("/fido/requestDereg", e -> serve(e, json, this::requestDereg));
        server.createContext("/fido/userDeviceCheck.jspx", e -> serve(e, json, this::userDeviceCheck));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rpserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        base = "https://" + host + ":" + server.getAddress().getPort() + "/fido/";
    }

    /** The SDK's reqURL (GetUAFRequest); its requestDereg URL is derived from it by the SDK. */
    public String getRequestUrl() {
        return base + "processUafRequest";
    }

    /** The SDK's resURL (SendUAFResponse). */
    public String getResponseUrl() {
        return base + "processUafResponse";
    }

    /** The appID of the UAF requests: trusted facets, and the attestation key on ReqAttestation. */
    public String getAppId() {
        return base + "appID";
    }

    /** The URL for MagicFIDOUtil.getDeviceCountWithServerURL (userDeviceCheck.jspx lies under it). */
    public String getBaseUrl() {
        return base;
    }

    /** Replaces the trusted facet IDs (e.g. android:apk-key-hash:... of the app). */
    public void setTrustedFacets(String... facetIds) {
        trustedFacets = facetIds.clone();
    }

    /**
     * Makes this server's certificate a trust anchor of the host, as a device user installs a CA
     * certificate: a PKCS#12 trust store holding it becomes javax.net.ssl.trustStore, which the
     * default trust managers (the SDK's trust checks and the client's and ASM's) read.
     */
    public void installTrustAnchor() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("rpserver", tlsCertificate);
        File file = File.createTempFile("rpserver-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "rpserver".toCharArray());
        }
        // A CA installed on a device is added to the system CAs, but this file replaces the JDK's
        // default trust store. The default trust managers then trust only this server's
        // certificate. The JDK reads these properties when it first builds the default SSL
        // context, so this call must come before any TLS connection that uses the default context.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "rpserver");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange, String contentType, Handler handler) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = handler.handle(exchange, body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } catch (HttpError e) {
            exchange.sendResponseHeaders(e.status, -1);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- GetUAFRequest

    private String uafRequest(HttpExchange exchange, String body) throws Exception {
        GetUAFRequest request = GetUAFRequest.fromJSON(body);
        String op = request.getOp();
        Map<String, String> rp;
        try {
            JsonObject context = JsonParser.parseString(request.getContext()).getAsJsonObject();
            rp = new HashMap<>();
            JsonObject values = JsonParser.parseString(context.get("rpContext").getAsString()).getAsJsonObject();
            for (String key : values.keySet()) {
                rp.put(key, values.get(key).getAsString());
            }
        } catch (RuntimeException e) {
            return returnRequest(op, 1400, null);
        }
        String user = rp.get("userName");
        String deviceId = rp.getOrDefault("deviceId", "");
        if (user == null || user.isEmpty()) {
            return returnRequest(op, 1400, null);
        }
        String serverData = random(16);
        String challenge = random(32);
        JsonObject message = new JsonObject();
        message.add("header", header(op, serverData));
        if ("Reg".equals(op)) {
            message.addProperty("challenge", challenge);
            message.addProperty("username", user);
            JsonArray accepted = new JsonArray();
            for (String aaid : LOCAL_AAIDS) {
                JsonArray set = new JsonArray();
                set.add(criteria(aaid, null));
                accepted.add(set);
            }
            JsonObject policy = new JsonObject();
            policy.add("accepted", accepted);
            JsonArray disallowed = new JsonArray();
            for (Registration r : registrationsOf(user, null, "")) {
                disallowed.add(criteria(r.aaid, r.keyId));
            }
            if (disallowed.size() > 0) {
                policy.add("disallowed", disallowed);
            }
            message.add("policy", policy);
            sessions.put(serverData, new Session(op, user, deviceId, challenge, null));
        } else if ("Auth".equals(op)) {
            List<Registration> regs = registrationsOf(user, null, "");
            if (regs.isEmpty()) {
                return returnRequest(op, 1481, null);
            }
            message.addProperty("challenge", challenge);
            String text = rp.get("transactionText");
            if (text != null && !text.isEmpty()) {
                JsonObject transaction = new JsonObject();
                transaction.addProperty("contentType", "text/plain");
                transaction.addProperty("content", b64(text.getBytes(StandardCharsets.UTF_8)));
                JsonArray transactions = new JsonArray();
                transactions.add(transaction);
                message.add("transaction", transactions);
            } else {
                text = null;
            }
            JsonArray accepted = new JsonArray();
            for (Registration r : regs) {
                JsonArray set = new JsonArray();
                set.add(criteria(r.aaid, r.keyId));
                accepted.add(set);
            }
            JsonObject policy = new JsonObject();
            policy.add("accepted", accepted);
            message.add("policy", policy);
            sessions.put(serverData, new Session(op, user, deviceId, challenge, text));
        } else if ("Dereg".equals(op)) {
            List<Registration> regs = registrationsOf(user, rp.get("aaid"), deviceId);
            if (regs.isEmpty()) {
                return returnRequest(op, 1481, null);
            }
            synchronized (registrations) {
                registrations.removeAll(regs);
            }
            JsonArray authenticators = new JsonArray();
            for (Registration r : regs) {
                JsonObject a = new JsonObject();
                a.addProperty("aaid", r.aaid);
                a.addProperty("keyID", r.keyId);
                authenticators.add(a);
            }
            message.add("authenticators", authenticators);
            JsonObject tokens = new JsonObject();
            tokens.add("additionalTokens", tokens(user));
            exchange.getResponseHeaders().set("additionalTokens", tokens.toString());
        } else {
            return returnRequest(op, 1400, null);
        }
        JsonArray messages = new JsonArray();
        messages.add(message);
        return returnRequest(op, 1200, messages.toString());
    }

    private String returnRequest(String op, int status, String protocolMessage) {
        ReturnUAFRequest ret = new ReturnUAFRequest();
        ret.setStatusCode(status);
        ret.setOp(op);
        if (protocolMessage != null) {
            UAFMessage message = new UAFMessage();
            message.setUafProtocolMessage(protocolMessage);
            ret.setUafRequest(message.toJSON());
            ret.setLifetimeMillis(60000);
        }
        return ret.toJSON();
    }

    private JsonObject header(String op, String serverData) {
        JsonObject version = new JsonObject();
        version.addProperty("major", 1);
        version.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", version);
        header.addProperty("op", op);
        header.addProperty("appID", getAppId());
        header.addProperty("serverData", serverData);
        return header;
    }

    private static JsonObject criteria(String aaid, String keyId) {
        JsonObject criteria = new JsonObject();
        JsonArray aaids = new JsonArray();
        aaids.add(aaid);
        criteria.add("aaid", aaids);
        if (keyId != null) {
            JsonArray keyIds = new JsonArray();
            keyIds.add(keyId);
            criteria.add("keyIDs", keyIds);
        }
        return criteria;
    }

    /** The user's registrations, of one AAID when aaid is given, of one device unless deviceId is empty. */
    private List<Registration> registrationsOf(String user, String aaid, String deviceId) {
        List<Registration> found = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.user.equals(user) && (aaid == null || r.aaid.equals(aaid))
                        && (deviceId.isEmpty() || r.deviceId.equals(deviceId))) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- SendUAFResponse

    private String uafResponse(HttpExchange exchange, String body) throws Exception {
        JsonObject reply = new JsonObject();
        try {
            SendUAFResponse response = SendUAFResponse.fromJSON(body);
            String op = response.getOperation();
            String user;
            if ("Reg".equals(op)) {
                user = register(response.getUafResponse());
            } else if ("Auth".equals(op)) {
                user = authenticate(response.getUafResponse());
            } else {
                throw new UAFException(1400);
            }
            reply.addProperty("statusCode", 1200);
            reply.add("additionalTokens", tokens(user));
        } catch (UAFException e) {
            reply.addProperty("statusCode", e.getStatusCode());
            reply.addProperty("description", e.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("statusCode", 1400);
        }
        return reply.toString();
    }

    private String register(String uafResponse) throws Exception {
        RegistrationResponse response = new RegistrationResponse();
        response.fromJSON(uafResponse);
        Session session = session(response.getHeader(), response.getFCParams(), "Reg");
        byte[] fcHash = sha256(response.getFCParams().getBytes(StandardCharsets.UTF_8));
        List<Registration> regs = new ArrayList<>();
        for (AuthenticatorRegistrationAssertion a : response.getAssertionList()) {
            RegAssertion assertion;
            try {
                assertion = new RegAssertionDecoder().decode(tlv(a.getAssertion()));
            } catch (AuthException e) {
                throw new UAFException(1498, " (assertion)");
            }
            if (!Arrays.equals(assertion.getFinalChallenge(), fcHash)) {
                throw new UAFException(1498, " (final challenge)");
            }
            String aaid = new String(assertion.getAAID(), StandardCharsets.US_ASCII);
            if (!LOCAL_AAIDS.contains(aaid)) {
                throw new UAFException(1480);
            }
            PublicKey key = publicKey(assertion.getPublicKey(), assertion.getPublicKeyAlgAndEncoding());
            PublicKey signer = key;
            if (assertion.isAttestationBasicFull()) {
                byte[][] certs = assertion.getCertificates();
                // This uses the key of the first attestation certificate as it stands. It builds
                // no chain and checks nothing against authenticator metadata, which the UAF server
                // rules require for basic full attestation.
                signer = CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(certs[0])).getPublicKey();
            }
            if (!verify(signer, assertion.getSignatureAlgAndEncoding(), assertion.getKRD(), assertion.getSignature())) {
                throw new UAFException(1498, " (signature)");
            }
            regs.add(new Registration(session.user, session.deviceId, aaid, b64(assertion.getKeyId()), key,
                    assertion.getSignatureAlgAndEncoding(), assertion.getSignCounter()));
        }
        synchronized (registrations) {
            registrations.addAll(regs);
        }
        return session.user;
    }

    private String authenticate(String uafResponse) throws Exception {
        AuthenticationResponse response = new AuthenticationResponse();
        response.fromJSON(uafResponse);
        Session session = session(response.getHeader(), response.getFcParams(), "Auth");
        byte[] fcHash = sha256(response.getFcParams().getBytes(StandardCharsets.UTF_8));
        for (AuthenticatorSignAssertion a : response.getAssertionList()) {
            AuthAssertion assertion;
            try {
                assertion = new AuthAssertionDecoder().decode(tlv(a.getAssertion()));
            } catch (AuthException e) {
                throw new UAFException(1498, " (assertion)");
            }
            if (!Arrays.equals(assertion.getFinalChallenge(), fcHash)) {
                throw new UAFException(1498, " (final challenge)");
            }
            String aaid = new String(assertion.getAAID(), StandardCharsets.US_ASCII);
            String keyId = b64(assertion.getKeyId());
            Registration reg = null;
            for (Registration r : registrationsOf(session.user, aaid, "")) {
                if (r.keyId.equals(keyId)) {
                    reg = r;
                }
            }
            if (reg == null) {
                throw new UAFException(1481);
            }
            if (session.transactionText != null && !Arrays.equals(assertion.getTrContentHash(),
                    sha256(session.transactionText.getBytes(StandardCharsets.UTF_8)))) {
                throw new UAFException(1498, " (transaction)");
            }
            if (assertion.getSignatureAlgAndEncoding() != reg.signAlg
                    || !verify(reg.publicKey, reg.signAlg, assertion.getSignedData(), assertion.getSignature())) {
                throw new UAFException(1498, " (signature)");
            }
            int counter = assertion.getSignCounter();
            synchronized (registrations) {
                if ((counter != 0 || reg.signCounter != 0) && counter <= reg.signCounter) {
                    throw new UAFException(1498, " (sign counter)");
                }
                reg.signCounter = counter;
            }
        }
        return session.user;
    }

    /** The issued challenge the header's serverData points at, checked against the final challenge parameters. */
    private Session session(OperationHeader header, String fcParams, String op) throws Exception {
        Session session = header == null || header.getServerData() == null ? null : sessions.remove(header.getServerData());
        if (session == null || !session.op.equals(op)) {
            throw new UAFException(1491, " (unknown serverData)");
        }
        FinalChallengeParams received = new FinalChallengeParams();
        received.fromJSON(fcParams);
        FinalChallengeParams expected = new FinalChallengeParams();
        expected.setAppID(getAppId());
        expected.setChallenge(session.challenge);
        expected.setTrustedFacets(facets());
        ChannelBinding binding = new ChannelBinding();
        binding.setTLSServerCertificate(tlsCertificate.getEncoded());
        expected.setChannelBinding(binding);
        received.verify(expected, "Auth".equals(op));
        return session;
    }

    private static byte[] tlv(String assertion) throws UAFException {
        try {
            return Base64.getUrlDecoder().decode(assertion);
        } catch (RuntimeException e) {
            throw new UAFException(1498, " (assertion)");
        }
    }

    /** UAF public key encodings: 0x0102 RSA 2048 raw (modulus then exponent), 0x0103 RSA 2048 DER (PKCS#1). */
    private static PublicKey publicKey(byte[] encoded, short format) throws Exception {
        RSAPublicKeySpec spec;
        if (format == 0x0102 && encoded.length > 256) {
            spec = new RSAPublicKeySpec(new BigInteger(1, Arrays.copyOf(encoded, 256)),
                    new BigInteger(1, Arrays.copyOfRange(encoded, 256, encoded.length)));
        } else if (format == 0x0103) {
            org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(encoded);
            spec = new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
        } else {
            throw new UAFException(1495);
        }
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /** UAF signature algorithms 3 (RSASSA-PSS SHA-256, raw) and 4 (the same, DER OCTET STRING). */
    private static boolean verify(PublicKey key, short alg, byte[] data, byte[] signature) throws Exception {
        // Only the RSASSA-PSS algorithms are accepted. The ECDSA P-256 algorithms that UAF also
        // defines (1 raw and 2 DER) end in status 1495 here. Likewise, publicKey takes only the
        // two RSA 2048 key encodings, not UAF's ECC ones.
        if (alg != 3 && alg != 4) {
            throw new UAFException(1495);
        }
        try {
            Signature verifier = Signature.getInstance("RSASSA-PSS");
            verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(alg == 4 ? ASN1OctetString.getInstance(signature).getOctets() : signature);
        } catch (java.security.SignatureException | IllegalArgumentException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- appID, attestation key

    private String appId(HttpExchange exchange, String body) throws Exception {
        String request = exchange.getRequestHeaders().getFirst("ReqAttestation");
        if (request != null) {
            return attestationKey(RequestAttestationKey.fromJSON(request));
        }
        return facets().toJSON();
    }

    private TrustedFacets facets() {
        TrustedFacet facet = new TrustedFacet();
        facet.setVersion(new Version(1, 0));
        facet.setIds(trustedFacets.clone());
        TrustedFacets facets = new TrustedFacets();
        facets.setTrustedFacets(new TrustedFacet[] {facet});
        return facets;
    }

    /**
     * Answers ASMReqResAttestKeyHandler: checks its HMAC (over AAID, SKI of the device's attestation
     * certificate, nonce and one-time public key), then sends this server's part key of that AAID
     * encrypted with AES-128-CBC under a fresh key and IV, which go RSA-encrypted (PKCS#1 v1.5) to
     * the device's one-time public key.
     */
    private String attestationKey(RequestAttestationKey request) throws Exception {
        if (!LOCAL_AAIDS.contains(request.getAAID())) {
            throw new HttpError(FORBIDDEN);
        }
        String aaid = request.getAAID();
        byte[] nonce = request.getNonce();
        byte[] pubKey = request.getPubKey();
        MessageDigest password = MessageDigest.getInstance("SHA-256");
        for (int j = 0; j < 3; j++) {
            byte[] prefix = new byte[j + 1];
            Arrays.fill(prefix, (byte) ('A' + j));
            MessageDigest inner = MessageDigest.getInstance("SHA1");
            inner.update(prefix);
            inner.update(aaid.getBytes());
            inner.update(request.getSKI().getBytes());
            inner.update(nonce);
            inner.update(pubKey);
            MessageDigest outer = MessageDigest.getInstance("SHA1");
            outer.update(aaid.getBytes());
            outer.update(inner.digest());
            password.update(outer.digest());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password.digest(), "HmacSHA256"));
        mac.update(aaid.getBytes());
        mac.update(request.getSKI().getBytes());
        mac.update(nonce);
        mac.update(pubKey);
        if (!MessageDigest.isEqual(mac.doFinal(), request.getHMAC())) {
            throw new HttpError(FORBIDDEN);
        }
        byte[] keyAndIv = new byte[32];
        random.nextBytes(keyAndIv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey)));
        ResponseAttestationKey response = new ResponseAttestationKey();
        response.setEncAttestationKey(aes.doFinal(partKeys.get(aaid)));
        response.setEncSymmetryKey(rsa.doFinal(keyAndIv));
        return response.toJSON();
    }

    // ---------------------------------------------------------------- re-registration, device count

    /** Form POST userid, deviceid, aaid from the client's re-registration: forgets those keys. */
    private String requestDereg(HttpExchange exchange, String body) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        List<Registration> regs = form.containsKey("userid") && form.containsKey("aaid")
                ? registrationsOf(form.get("userid"), form.get("aaid"), form.getOrDefault("deviceid", ""))
                : new ArrayList<>();
        synchronized (registrations) {
            registrations.removeAll(regs);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("statusCode", regs.isEmpty() ? 1481 : 1200);
        return reply.toString();
    }

    /** JSON {site: access token, userId}: the number of devices the user has keys on. */
    private String userDeviceCheck(HttpExchange exchange, String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String user = request.get("userId").getAsString();
        JsonObject reply = new JsonObject();
        if (!user.equals(tokenUser(request.get("site").getAsString()))) {
            reply.addProperty("STATUS", "Unauthorized");
            reply.addProperty("CNT", "0");
            return reply.toString();
        }
        long devices = registrationsOf(user, null, "").stream().map(r -> r.deviceId).distinct().count();
        reply.addProperty("STATUS", "Succeded");
        reply.addProperty("CNT", String.valueOf(devices));
        return reply.toString();
    }

    // ---------------------------------------------------------------- tokens, helpers

    /** additionalTokens: one JWT (HS256 with this server's key) whose payload carries the user id. */
    private JsonArray tokens(String user) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("id", user);
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        String signed = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject token = new JsonObject();
        token.addProperty("type", "JWT");
        token.addProperty("value", signed + "." + b64(hmac(signed)));
        JsonArray tokens = new JsonArray();
        tokens.add(token);
        return tokens;
    }

    /** The user id of a JWT this server signed, or null. */
    private String tokenUser(String jwt) {
        try {
            int last = jwt.lastIndexOf('.');
            if (!MessageDigest.isEqual(hmac(jwt.substring(0, last)), Base64.getUrlDecoder().decode(jwt.substring(last + 1)))) {
                return null;
            }
            String payload = new String(Base64.getUrlDecoder().decode(jwt.substring(jwt.indexOf('.') + 1, last)), StandardCharsets.UTF_8);
            return JsonParser.parseString(payload).getAsJsonObject().get("id").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private String random(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return b64(b);
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
