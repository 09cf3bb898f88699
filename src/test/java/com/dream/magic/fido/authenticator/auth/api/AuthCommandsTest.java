/*
 * Calls the authenticator's GetInfo, Deregister and OpenSettings handlers and the token check
 * directly, on command TLVs and an AuthConfig. setUp inserts one authenticator row from a metadata
 * statement with PNG display characteristics and gives it index 0, so commands addressed to index
 * 0 reach it. One test also checks that index lookups work inside and outside a caller's
 * transaction. tearDown resets shared state through TestAuthenticator.
 */
package com.dream.magic.fido.authenticator.auth.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.auth.command.DeregisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.GetInfoCmd;
import com.dream.magic.fido.authenticator.common.auth.command.GetInfoCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.OpenSettingsCmd;
import com.dream.magic.fido.authenticator.common.auth.command.OpenSettingsCmdResp;
import com.dream.magic.fido.authenticator.common.auth.db.AuthConfig;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.uaf.metadata.MetadataStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The authenticator commands as the ASM hands them over: a command TLV in, a response TLV out. */
@RunWith(RobolectricTestRunner.class)
public class AuthCommandsTest {
    private static final String AAID = "0020#A101";

    private Context context;
    private AuthDBHelper db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = AuthDBHelper.getInstance(context);
        MetadataStatement statement = MetadataStatement.fromJSON("{\"aaid\":\"" + AAID + "\",\"attestationTypes\":[15880],"
                + "\"authenticationAlgorithm\":1,\"keyProtection\":1,\"matcherProtection\":4,\"tcDisplayContentType\":\"image/png\","
                + "\"tcDisplayPNGCharacteristics\":[{\"width\":200,\"height\":100,\"bitDepth\":8,\"colorType\":3,"
                + "\"compression\":0,\"filter\":0,\"interlace\":0,\"plte\":[{\"r\":255,\"g\":0,\"b\":0}]}]}");
        assertTrue(db.insertAuthenticatorInfo(statement, null, null, new byte[16], (short) 0, (byte) 10, (short) 2));
        // Index 0 is the value every command in this class is addressed to.
        assertTrue(db.updateAuthenticatorIndex(AAID.getBytes(), (byte) 0));
    }

    @After
    public void tearDown() throws Exception {
        TestAuthenticator.reset();
    }

    @Test
    public void getInfoDescribesEachInstalledAuthenticator() throws Exception {
        // The decoded response's toString must carry the protection values and PNG characteristics
        // from the statement.
        GetInfoCmdResp resp = GetInfoCmdResp.decode(AuthGetInfoHandler.getInfo(context, GetInfoCmd.buildRequest()));
        assertEquals(0, (short) resp.getStatusCode());
        String info = resp.toString();
        assertTrue(info, info.contains("keyProtection=1, matcherProtection=4"));
        assertTrue(info, info.contains("width=200, height=100") && info.contains("[r=255, g=0, b=0]"));

        // A short hand-built TLV that is not a valid GetInfo command answers status 1.
        assertEquals(1, (short) GetInfoCmdResp.decode(AuthGetInfoHandler.getInfo(context, new byte[]{1, 0x34, 1, 0})).getStatusCode());
    }

    @Test
    public void lookupByIndexLeavesTheCallersTransactionAlone() throws Exception {
        // Outside a transaction, then inside one that holds a write not yet committed.
        assertNotNull(db.getAuthenticator((byte) 0));
        db.beginTransaction();
        // The index changes inside an uncommitted transaction; the lookup that follows must see
        // the change and not disturb the transaction.
        assertTrue(db.updateAuthenticatorIndex(AAID.getBytes(), (byte) 1));
        assertNotNull(db.getAuthenticator((byte) 1));
        db.setTransactionSuccessful();
        db.endTransaction();
        assertNotNull(db.getAuthenticator((byte) 1));
    }

    @Test
    public void deregisterOfAnUnknownKeyAnswersTheMarkerTheAsmTakesAsDone() throws Exception {
        DeregisterCmd cmd = new DeregisterCmd();
        cmd.setAuthenticatorIndex((byte) 0);
        cmd.setKeyId(new byte[]{1, 2, 3});
        cmd.setKHAccessToken(new byte[32]);
        // Inside a transaction, as the ASM's DeregisterHandler calls it.
        db.beginTransaction();
        // An unknown key ID is answered with exactly the two bytes 7, 2 rather than an error.
        assertArrayEquals(new byte[]{7, 2}, AuthDeregisterHandler.deregister(context, cmd.encode()));
        // Ending without setTransactionSuccessful rolls the transaction back.
        db.endTransaction();
    }

    @Test
    public void tokenIsAcceptedWithinALifetimeOfThirtyDays() {
        AuthConfig config = new AuthConfig();
        config.setUserVerify(1);
        config.setTokenValue(new byte[] {1, 2});
        // 30 days in seconds is 2,592,000. With the creation time set to now and the same token
        // bytes, the check must accept the token.
        config.setTokenLifeTime(30 * 24 * 3600);
        config.setTokenCreationTime(System.currentTimeMillis());
        assertTrue(Auth_Verify.isUVTokenOk(config, new byte[] {1, 2}));
    }

    @Test
    public void openSettingsAnswersNotSupportedAndErrorsAsOpenSettingsResponses() throws Exception {
        OpenSettingsCmd cmd = new OpenSettingsCmd();
        cmd.setAuthenticatorIndex((byte) 0);
        // A well-formed command gets status 6; the malformed TLV below gets 1, both as
        // OpenSettings responses.
        assertEquals("OpenSettingsCmdResp [statusCode=6]",
                OpenSettingsCmdResp.decode(AuthOpenSettingsHandler.openSettings(cmd.encode())).toString());
        assertEquals("OpenSettingsCmdResp [statusCode=1]",
                OpenSettingsCmdResp.decode(AuthOpenSettingsHandler.openSettings(new byte[]{5, 0x34, 0, 0})).toString());
    }
}
