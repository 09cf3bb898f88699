/*
 * Shows a modal alert with no title bar, holding a title, a detail text and one button; the layout
 * and view ids are looked up by name through AuthenticatorHelper. Pressing the button dismisses
 * the dialog and then passes the stored result code to the listener, so the caller decides what
 * happens next from that code alone.
 */
package com.dream.magic.fido.authenticator.finger.local;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dream.magic.fido.authenticator.AuthenticatorHelper;

/**
 * Alert Dialog Class
 */
public final class AlertDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Receives the code given to the constructor once the button is pressed.
	 */
	public interface ResultListener {
		public void onResult(short resultCode);
	}
	private Context context = null;
	private String title = null;
	private String detail = null;
	private short resultCode = 0;
	
	private ResultListener listener = null;
	
	/**
	 * Android recreates fragments through a public no-argument constructor; an instance built this
	 * way has null texts, no listener and result code 0.
	 */
	public AlertDialogFragment() { 	
		
	}
		
	public AlertDialogFragment(String title, String detail, short resultCode, ResultListener listener) { 	
		this.title = title;
		this.detail = detail;
		this.resultCode = resultCode;
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
		context = getDialog().getContext();
		
		// The transparent window background lets the inflated layout supply the visible frame, and
		// touches outside the dialog do not close it.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View view = inflater.inflate(AuthenticatorHelper.getLayoutResourceId(context, "auth_alert_container"), container, false);
		TextView text_title = (TextView)view.findViewById(AuthenticatorHelper.getIdResourceId(context, "alert_title"));
		text_title.setText(title);
		TextView text_detail = (TextView)view.findViewById(AuthenticatorHelper.getIdResourceId(context, "alert_detail"));
		text_detail.setText(detail);
		Button button_ok = (Button)view.findViewById(AuthenticatorHelper.getIdResourceId(context, "alert_btn"));
		button_ok.setOnClickListener(this);
		
		return view;
	}
	
	@Override public void onClick(View v) {
		int id = v.getId();
		
		if (id == AuthenticatorHelper.getIdResourceId(context, "alert_btn")) {
			// Dismissing before notifying means a listener that opens another dialog or finishes
			// the activity runs with this one already closed.
			dismiss();
			if (listener != null) {
				listener.onResult(resultCode);
			}
		}
	}
}
