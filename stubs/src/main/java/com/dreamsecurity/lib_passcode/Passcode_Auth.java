// Stand-in for the maker's passcode authenticator (com.dreamsecurity.lib_passcode.Passcode_Auth),
// written from its caller in 005 (AuthWrapper, PasscodeResultHandler). A plain dialog (a prompt,
// one input, OK / Cancel / Reset) registers, verifies, changes and deletes a passcode; the passcode
// is kept as a salted PBKDF2 hash in SharedPreferences. Only length and regular-expression rules
// are applied; the keypad and UI options are accepted and ignored.
package com.dreamsecurity.lib_passcode;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dream.magic.stubs.secret.SecretStore;

import java.util.Hashtable;

public class Passcode_Auth {

	public static final int FIDO_PASSCODE_NORMAL = 16;

	private final Context context;
	private final Passcode_CallBack callback;
	private final int maxTry, lockTime, minLen, maxLen;
	private int maxLockCount = 0;
	private boolean resetEnable = false;
	private String regex = null;

	private Dialog dialog;
	private TextView message;
	private String first;

	public Passcode_Auth(Context context, Passcode_CallBack callback, int maxTry, int lockTime, int minLen, int maxLen) {
		this.context = context;
		this.callback = callback;
		this.maxTry = maxTry;
		this.lockTime = lockTime;
		this.minLen = minLen;
		this.maxLen = maxLen;
	}

	public void setPasscodeMaxLockCount(int count) { maxLockCount = count; }
	public void setUICustomValue(Hashtable values) {}
	public void setPasscodeUIType(int type) {}
	public void setBeforeVerficationBlock(boolean block) {}
	public void setUseNumKeypadEnable(boolean enable) {}
	public void setShuffleDisableKeypad(boolean disable) {}
	public void setUseNumBlankKeypadEnable(boolean enable) {}
	public void setAutoVerify(boolean enable) {}
	public void setPasscodeRegularExpression(String regex) { this.regex = regex; }
	public void setPasscodeRegularExpressionList(Hashtable list) {}
	public void setPasscodeIgnoreList(Hashtable list) {}
	public void setKeypadAccessibilityOnSpeakerEnable(boolean enable) {}
	public void setResetCallbackEnable(boolean enable) { resetEnable = enable; }

	/** 101 nothing registered, 102 registered. */
	public int getPassCodeState() {
		return prefs().contains("hash") ? 102 : 101;
	}

	public void registerPassCode() {
		enterNew(false);
	}

	public void verifyPassCode() {
		check(false);
	}

	/** Checks the old passcode (if any), then takes a new one; answers through the verify callback. */
	public void changePassCode() {
		if (getPassCodeState() == 102)
			check(true);
		else
			enterNew(true);
	}

	public void deletePassCode() {
		prefs().edit().clear().apply();
	}

	private void enterNew(final boolean change) {
		first = null;
		open("Enter a new passcode", null, change, new Entry() {
			public void entered(String s) {
				if (first == null) {
					if (s.length() < Math.max(minLen, 1) || s.length() > maxLen || (regex != null && !s.matches(regex))) {
						message.setText("The passcode does not meet the rules. Enter a new passcode");
					} else {
						first = s;
						message.setText("Enter the passcode again");
					}
				} else if (!first.equals(s)) {
					first = null;
					message.setText("The passcodes differ. Enter a new passcode");
				} else {
					SecretStore.store(prefs(), s);
					dialog.dismiss();
					result(change, true, null);
				}
			}
		});
	}

	private void check(final boolean change) {
		final SharedPreferences p = prefs();
		if (maxLockCount > 0 && p.getInt("locks", 0) >= maxLockCount) {
			callback.onResultVerifyPassCode(false, "MAX_COUNT_OVER");
			return;
		}
		open("Enter your passcode", resetEnable ? "SELECT_RESET_CALLBACK" : null, true, new Entry() {
			public void entered(String s) {
				long wait = p.getLong("lockUntil", 0) - System.currentTimeMillis();
				if (wait > 0) {
					message.setText("Locked. Try again in " + (wait / 1000 + 1) + " s");
				} else if (SecretStore.matches(p, s)) {
					p.edit().remove("fails").remove("locks").apply();
					dialog.dismiss();
					if (change)
						enterNew(true);
					else
						callback.onResultVerifyPassCode(true, null);
				} else {
					int locks = SecretStore.fail(p, maxTry, lockTime);
					if (locks == 0) {
						message.setText("Wrong passcode (" + p.getInt("fails", 0) + "/" + maxTry + ")");
						return;
					}
					message.setText("Locked for " + lockTime + " s");
					if (maxLockCount > 0 && locks >= maxLockCount) {
						dialog.dismiss();
						callback.onResultVerifyPassCode(false, "MAX_COUNT_OVER");
					}
				}
			}
		});
	}

	private void result(boolean change, boolean ok, String error) {
		if (change)
			callback.onResultVerifyPassCode(ok, error);
		else
			callback.onResultRegisterPassCode(ok, error);
	}

	private interface Entry {
		void entered(String input);
	}

	/** Shows the dialog: android.R.id.message, android.R.id.edit, and buttons button1 (OK), button2 (cancel), button3 (reset). */
	private void open(String prompt, final String resetError, final boolean verifyResult, final Entry entry) {
		dialog = new Dialog(context);
		dialog.setTitle("Passcode");
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(context);
		message.setId(android.R.id.message);
		message.setText(prompt);
		box.addView(message);
		final EditText input = new EditText(context);
		input.setId(android.R.id.edit);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		box.addView(input);
		SecretStore.addButton(box, android.R.id.button1, "OK", new View.OnClickListener() {
			public void onClick(View v) {
				String s = input.getText().toString();
				input.setText("");
				entry.entered(s);
			}
		});
		SecretStore.addButton(box, android.R.id.button2, "Cancel", new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		if (resetError != null)
			SecretStore.addButton(box, android.R.id.button3, "Reset", new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					callback.onResultVerifyPassCode(false, resetError);
				}
			});
		dialog.setContentView(box);
		dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(android.content.DialogInterface d) {
				result(verifyResult, false, "USER_CANCEL");
			}
		});
		dialog.show();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("dreamsecurity_passcode", Context.MODE_PRIVATE);
	}
}
