/*
 * Shows and hides one shared modal progress dialog through a lazily created singleton whose
 * Handler does the dialog work as queued messages. canShow blocks a second dialog while one is
 * open, and hiding re-enables showing. Exceptions in every path are swallowed.
 */
package com.dream.magic.fido.rpsdk.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Locale;

public final class ProgressDialogHelper {
	private ProgressDialog progressDialog = null;
	private Context context = null;
	private final int MSG_SHOW = 0;
	private final int MSG_HIDE = 1;
	private int canShow = 1;
	
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls show, so dialog
	 * work runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void dispatchMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					if (canShow == 1) {
						canShow = 0;
						Locale locale = context.getResources().getConfiguration().locale;
			            String language = locale.getLanguage();
			            
			            if (language.equals("ko")) {
			            	progressDialog = ProgressDialog.show(context, "", "잠시만 기다려 주세요.");
			            }
			            else {
			            	progressDialog = ProgressDialog.show(context, "", "Please Wait...");
			            }
					}
					break;
				case 1:
					if (progressDialog != null) {
						canShow = 1;
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				}
			}
			catch (Exception e) {}
		}
	};

	private static ProgressDialogHelper instance = null;
	
	public static void show(Context context, boolean isUse) {
		try {
			if (isUse) {
				if (instance == null) {
					instance = new ProgressDialogHelper();
				}
				
				// The context is replaced on every show, so the dialog opens on the latest
				// caller's context.
				instance.context = context;
				instance.handler.sendEmptyMessage(instance.MSG_SHOW);
			}
		}
		catch(Exception ex) {
		}
	}
	
	public static void hide() {
		try {
			if (instance != null) {
				instance.handler.sendEmptyMessage(instance.MSG_HIDE);
			}
		}
		catch (Exception ex) {
		}
	}
}
