// Shared by the passcode and pattern stand-ins (com.dreamsecurity.lib_passcode.Passcode_Auth and
// com.dreamsecurity.pattern.DSPattern): the secret kept as a salted PBKDF2 hash in
// SharedPreferences, the count of wrong entries and locks, and the buttons of their plain dialogs.
package com.dream.magic.stubs.secret;

import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class SecretStore {

	private SecretStore() {
	}

	/** Clears the preferences and keeps a new salt and the hash of the secret. */
	public static void store(SharedPreferences p, String secret) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		p.edit().clear().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
				.putString("hash", Base64.encodeToString(hash(secret, salt), Base64.NO_WRAP)).apply();
	}

	public static boolean matches(SharedPreferences p, String secret) {
		return MessageDigest.isEqual(hash(secret, Base64.decode(p.getString("salt", ""), Base64.NO_WRAP)),
				Base64.decode(p.getString("hash", ""), Base64.NO_WRAP));
	}

	/**
	 * Counts a wrong entry; the maxTry-th in a row locks for lockTime seconds and counts a lock.
	 * Returns the lock count when this entry locked, else 0.
	 */
	public static int fail(SharedPreferences p, int maxTry, int lockTime) {
		int fails = p.getInt("fails", 0) + 1;
		if (fails < maxTry) {
			p.edit().putInt("fails", fails).apply();
			return 0;
		}
		int locks = p.getInt("locks", 0) + 1;
		p.edit().putInt("fails", 0).putInt("locks", locks).putLong("lockUntil", System.currentTimeMillis() + lockTime * 1000L).apply();
		return locks;
	}

	public static void addButton(LinearLayout box, int id, String text, View.OnClickListener listener) {
		Button b = new Button(box.getContext());
		b.setId(id);
		b.setText(text);
		b.setOnClickListener(listener);
		box.addView(b);
	}

	private static byte[] hash(String secret, byte[] salt) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(secret.toCharArray(), salt, 10000, 256)).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
