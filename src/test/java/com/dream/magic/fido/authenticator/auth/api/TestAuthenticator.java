/*
 * Test fixture that installs the passcode authenticator under AAID the way the ASM does, and
 * builds Register and Sign commands for it with a fixed app ID, a zero final challenge and a
 * constant access token. register and the tests' Sign calls go through inTransaction, which
 * commits the Auth database work a command does. reset must run after each test because the
 * database helpers are process-wide singletons.
 */
package com.dream.magic.fido.authenticator.auth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmd;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.stubs.keystore.AndroidKeyStoreProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The passcode authenticator installed as the ASM installs it, and the commands the ASM builds for it. */
public final class TestAuthenticator {
    public static final String AAID = "0020#A201";
    /**
     * Shared by all instances and filled with 7s by each constructor; a Sign command presents the
     * same token the key was registered with.
     */
    public static final byte[] TOKEN = new byte[32];
    public static final byte[] APP_ID = "https://rp.example".getBytes();

    public final Context context = RuntimeEnvironment.getApplication();
    public final AuthDBHelper db;
    public final byte index;

    public interface Command {
        byte[] run() throws Exception;
    }

    public TestAuthenticator() {
        // The key store provider is installed before the authenticator, so that key store calls
        // made from here on reach the test provider.
        AndroidKeyStoreProvider.install();
        db = AuthDBHelper.getInstance(context);
        // The install must succeed first, because the index below is read from the Auth DB row it
        // creates.
        assertTrue(ASMInstallAuth.installAuthenticatorInfo(context, AAID));
        index = db.getAuthenticator(AAID.getBytes()).getAuthenticatorIndex();
        Arrays.fill(TOKEN, (byte) 7);
    }

    /** The database helpers are singletons; each test gets a fresh application and databases. */
    public static void reset() throws Exception {
        // Uses reflection to null the private static dbHelper field of both helpers, so the next
        // getInstance builds new helpers for the next test's application.
        for (Class<?> helper : new Class<?>[]{ASMDBHelper.class, AuthDBHelper.class}) {
            Field instance = helper.getDeclaredField("dbHelper");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Inside a committed transaction, as the ASM runs a command. */
    public byte[] inTransaction(Command command) throws Exception {
        // Commits only when the command returns normally. If it throws, endTransaction runs
        // without setTransactionSuccessful, the work is not committed, and the exception
        // propagates to the caller.
        db.beginTransaction();
        try {
            byte[] resp = command.run();
            db.setTransactionSuccessful();
            return resp;
        } finally {
            db.endTransaction();
        }
    }

    public RegisterCmd registerCmd() {
        RegisterCmd cmd = new RegisterCmd();
        cmd.setAuthenticatorIndex(index);
        cmd.setAppId(APP_ID);
        cmd.setAttestationType((short) 15879);
        // A zero final challenge is enough, because the tests compare assertions with the
        // challenge they carry.
        cmd.setFinalChallenge(new byte[32]);
        cmd.setKHAccessToken(TOKEN);
        cmd.setUserName("hong".getBytes());
        return cmd;
    }

    /** As the verification screens call it, with the attestation part key. */
    public RegisterCmdResp register(KCertInfo certInfo, byte[] password) throws Exception {
        RegisterCmd cmd = registerCmd();
        RegisterCmdResp resp = RegisterCmdResp.decode(inTransaction(() ->
                new Auth_Register().process(context, cmd.encode(), certInfo, null, password, new byte[]{1})));
        // Fails the test on any non-zero status, so callers only ever receive a successful
        // registration.
        assertEquals(0, (short) resp.getStatusCode());
        return resp;
    }

    public SignCmd signCmd(byte[] keyHandle, byte[] token) {
        SignCmd cmd = new SignCmd();
        cmd.setAuthenticatorIndex(index);
        cmd.setAppId(APP_ID);
        cmd.setFinalChallenge(new byte[32]);
        cmd.setKHAccessToken(token);
        // Exactly one allowed key handle, normally the one that register returned.
        cmd.setKeyHandles(new byte[][]{keyHandle});
        return cmd;
    }
}
