// Stand-in for the maker's pattern authenticator (com.dreamsecurity.pattern.DSPattern), written
// from its caller in 005 (AuthWrapper, PatternResultHandler). A plain dialog with a 3x3 grid of
// node buttons registers, verifies, changes and deletes a pattern (the node sequence), kept as a
// salted PBKDF2 hash in SharedPreferences, and answers through DSCallBack.patternResult with type
// "01" register / "02" verify / "03" change and result "00" success, "01" mismatch, "03" locked,
// "05" cancel, "06" reset chosen, "07" lock count over. The look options are accepted and ignored.
package com.dreamsecurity.pattern;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dream.magic.stubs.secret.SecretStore;
import com.dreamsecurity.etc.DSCallBack;

import java.util.Hashtable;

public class DSPattern {

	private final Context context;
	private final DSCallBack callback;
	private final int maxTry, lockTime, fullScreenType;
	private int maxLockCount = 0;
	private boolean resetEnable = false;

	private Dialog dialog;
	private TextView message;
	private String first;

	public DSPattern(Context context, DSCallBack callback, int maxTry, int lockTime, int fullScreenType) {
		this.context = context;
		this.callback = callback;
		this.maxTry = maxTry;
		this.lockTime = lockTime;
		this.fullScreenType = fullScreenType;
	}

	public void setMaxLockCount(int count) { maxLockCount = count; }
	public void setUICustomValue(Hashtable values) {}
	public void setPatternViewCustom(String lineColor, String mismatchLineColor, float lineWidth) {}
	public void setBeforeVerficationBlock(boolean block) {}
	public void setResetCallbackEnable(boolean enable) { resetEnable = enable; }

	public boolean getPatternState() {
		return prefs().contains("hash");
	}

	public void registerPattern() {
		enterNew("01");
	}

	public void verifyPattern() {
		check("02");
	}

	/** Checks the old pattern (if any), then takes a new one; answers with type "03". */
	public void changePattern() {
		if (getPatternState())
			check("03");
		else
			enterNew("03");
	}

	public void deletePattern() {
		prefs().edit().clear().apply();
	}

	private void enterNew(final String type) {
		first = null;
		open("Draw a new pattern", type, new Entry() {
			public void entered(String s) {
				if (first == null) {
					first = s;
					message.setText("Draw the pattern again");
					return;
				}
				dialog.dismiss();
				if (!first.equals(s)) {
					callback.patternResult(type, "01", 0);
					return;
				}
				SecretStore.store(prefs(), s);
				callback.patternResult(type, "00", 0);
			}
		});
	}

	private void check(final String type) {
		final SharedPreferences p = prefs();
		if (maxLockCount > 0 && p.getInt("locks", 0) >= maxLockCount) {
			callback.patternResult(type, "07", 0);
			return;
		}
		if (p.getLong("lockUntil", 0) > System.currentTimeMillis()) {
			callback.patternResult(type, "03", 0);
			return;
		}
		open("Draw your pattern", type, new Entry() {
			public void entered(String s) {
				if (SecretStore.matches(p, s)) {
					p.edit().remove("fails").remove("locks").apply();
					dialog.dismiss();
					if (type.equals("03"))
						enterNew(type);
					else
						callback.patternResult(type, "00", 0);
				} else {
					int locks = SecretStore.fail(p, maxTry, lockTime);
					if (locks == 0) {
						message.setText("Wrong pattern (" + p.getInt("fails", 0) + "/" + maxTry + ")");
						return;
					}
					dialog.dismiss();
					callback.patternResult(type, maxLockCount > 0 && locks >= maxLockCount ? "07" : "03", 0);
				}
			}
		});
	}

	private interface Entry {
		void entered(String pattern);
	}

	/**
	 * Shows the dialog: android.R.id.message, the drawn sequence in android.R.id.edit, node buttons
	 * tagged "1".."9", and buttons button1 (OK), button2 (cancel), button3 (reset, when enabled).
	 */
	private void open(String prompt, final String type, final Entry entry) {
		dialog = fullScreenType == 1 ? new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) : new Dialog(context);
		dialog.setTitle("Pattern");
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(context);
		message.setId(android.R.id.message);
		message.setText(prompt);
		box.addView(message);
		final TextView drawn = new TextView(context);
		drawn.setId(android.R.id.edit);
		box.addView(drawn);
		GridLayout grid = new GridLayout(context);
		grid.setColumnCount(3);
		for (int i = 1; i <= 9; i++) {
			final String node = String.valueOf(i);
			Button b = new Button(context);
			b.setText(node);
			b.setTag(node);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (drawn.getText().toString().indexOf(node) < 0)
						drawn.append(node);
				}
			});
			grid.addView(b);
		}
		box.addView(grid);
		SecretStore.addButton(box, android.R.id.button1, "OK", new View.OnClickListener() {
			public void onClick(View v) {
				String s = drawn.getText().toString();
				drawn.setText("");
				if (s.length() > 0)
					entry.entered(s);
			}
		});
		SecretStore.addButton(box, android.R.id.button2, "Cancel", new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		if (resetEnable && !type.equals("01"))
			SecretStore.addButton(box, android.R.id.button3, "Reset", new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					callback.patternResult(type, "06", 0);
				}
			});
		dialog.setContentView(box);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				callback.patternResult(type, "05", 0);
			}
		});
		dialog.show();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("dreamsecurity_pattern", Context.MODE_PRIVATE);
	}
}
