/*
 * Lets the user pick a signing certificate from Base64URL-encoded certificates passed in the
 * intent extra "SingCertList". onCreate decodes them into X509Certificate objects for
 * CertListAdapter, while the encoded strings stay in certList, and a row tap returns the string at
 * the same index. Cancel, a confirmed back press and a load failure all end through
 * setResultAndFinish. That method reports the pick along with the userCancelled and internalError
 * flags, always under RESULT_OK.
 */
package com.dream.magic.fido.authenticator.localActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dream.magic.fido.authenticator.AuthBaseActivity;
import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.util.ArrayList;

/**
 * 
 * [UAF] Sign Certificate Select Activity
 * 
 */
public class SelectCertActivity extends AuthBaseActivity
{

	private final String	className		= SelectCertActivity.class.getName();

	private ListView		certListView	= null;
	/**
	 * Encoded strings from the intent, kept so that a tapped position maps back to the exact value
	 * the caller passed in.
	 */
	private ArrayList<String>		certList = null;
	/**
	 * Set before the back-press dialog and cleared again if the user stays, so it reads true only
	 * when the finish follows a cancel.
	 */
	private boolean			userCancelled	= false;
	private boolean			internalError	= false;

	private Button			confirmButton	= null;


	/**
	 * CertList에서 특정 인증서 선택 시 Listner
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			FAuthLog.debug(className,">> Select User Cert Position : " + i);

			// The decoded certificates are a prefix of certList in the same order, so row i
			// corresponds to certList entry i.
			String cert = certList.get(i);

			setResultAndFinish(cert);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(AuthenticatorHelper.getLayoutResourceId(this, "auth_activity_cert_list"));

		confirmButton = (Button) findViewById(AuthenticatorHelper.getIdResourceId(this, "btn_auv_confirm"));
		if (confirmButton != null)
		{
			// A certificate is chosen by tapping a row, so the confirm button is hidden.
			confirmButton.setVisibility(View.GONE);
		}
		
		/**
		 * View 구성
		 */
		findViewById(AuthenticatorHelper.getIdResourceId(this, "btn_auv_cancel"));
		certListView = (ListView) findViewById(AuthenticatorHelper.getIdResourceId(this, "cert_list_view"));

		ArrayList<X509Certificate>  arrayList = null;

		/*
		 * 1. 서명용 인증서 목록을 읽어들인다.
		 **/
		arrayList = loadCertificates();
		
		// The error flag is set before the dialog, so the dialog's OK button finishes with
		// internalerror true and no certificate.
		if ( arrayList == null )
		{
			internalError = true;
			alertDialog("인증서 로딩 중 오류 발생", false);
			return ;
		}
		
		//==========================================================
		//CERT LIST VIEW
		//==========================================================

		CertListAdapter adapter = new CertListAdapter(this, arrayList);
		certListView.setAdapter(adapter);
		certListView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * 
	 * [UAF] Intent로 전달된 인증서 목록을 디코딩한다. 디코딩 중 오류가 나면 그때까지 읽은 인증서만 반환한다.
	 *
	 */
	@SuppressWarnings("null")
	private ArrayList<X509Certificate> loadCertificates()
	{
		FAuthLog.debug(this.className,">> User Cert Lst Settings");

		// If the extra is missing, the loop below throws on the null list and the catch returns
		// the still-empty list.
		certList = getIntent().getStringArrayListExtra("SingCertList");

		ArrayList<X509Certificate> arrayList = null;

		try
		{

			X509Certificate cert = null;

			arrayList =  new ArrayList<X509Certificate>();
			String certTemp = null;
			
			for(String string : certList)
			{
				certTemp = string;

				byte[] bCert = Base64URLHelper.decode(certTemp);

				// A decode or parse failure on any entry stops the loop, and the certificates read
				// before it are still returned.
				cert = X509Certificate.getInstance(bCert);

				arrayList.add(cert);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return arrayList;
	}

	/**
	 * 
	 * [UAF] Cancel 버튼 클릭 시 사용자 취소로 결과를 반환하고 종료한다.
	 *
	 */
	public void onClickCancel(View v)
	{
		// Finishes at once with a null certificate and usercancel true.
		userCancelled = true;
		
		setResultAndFinish(null);
	}


	@Override
	public void onBackPressed()
	{
		// Marked cancelled before asking; OK on the dialog finishes with this flag still set, and
		// the negative button resets it.
		userCancelled = true;
		
		alertDialog("취소 하시겠습니까?", true);
	}

	/**
	 * Shows a notice whose OK button always finishes with a null certificate; the negative button
	 * and the cancel listener are added only when isShowNegativeBtn is true, and they only close
	 * the dialog and keep the activity open.
	 */
	public void alertDialog(String message,final boolean isShowNegativeBtn)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("알림"); //제목
		dlg.setMessage(message);

		dlg.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {

				dialog.dismiss();
				// 확인버튼 클릭시 설정
				setResultAndFinish(null);
			}
		});
		
		if ( isShowNegativeBtn )
		{
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog also means the user chose to stay.
					userCancelled = false;
				}
			});
			dlg.setNegativeButton("취소",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					//취소버튼 클릭시 설정
					dialog.dismiss();
					userCancelled = false;
	
				}
			});
		}

		dlg.create().show();

	}


	/**
	 * 
	 * [UAF] 선택 결과를 Bundle에 담아 반환하고 Activity를 종료한다.
	 * 
	 */
	private void setResultAndFinish(String cert)
	{

		Bundle retData = new Bundle();
		// The result code is RESULT_OK in every case, so callers must read these flags and a null
		// SelectedSignCert to tell a pick from a cancel or an error.
		retData.putBoolean("usercancel", userCancelled);
		retData.putBoolean("internalerror", internalError);
		retData.putString("SelectedSignCert", cert);

		Intent intent = new Intent();
		intent.putExtra("bundle_uvresult", retData);

		resultHelper.sendResult(this.resultContext, Activity.RESULT_OK, intent);
		finish();
		// Passing 0 for both animations closes the activity without a transition.
		overridePendingTransition(0, 0);
	} 
}
