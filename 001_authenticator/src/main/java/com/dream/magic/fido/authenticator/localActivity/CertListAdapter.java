/*
 * Renders X509 certificates as list rows. getView reads the certificate at a position and pulls
 * four display strings from it: the trimmed subject, the issuer display name, the policy name and
 * the expiry date. Each is read in its own try block, so one unreadable field blanks only that
 * field. Rows reuse the recycled view when one is given and otherwise inflate the layout named
 * "auth_cert_info". The four TextView fields are looked up again on each getView call and hold
 * only the row currently being bound.
 */
package com.dream.magic.fido.authenticator.localActivity;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.local.kfido.KFidoCertUtil;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * [INTERNAL] Certificate 정보를 표시하기 위한 Custom 아답테이어. 
 *
 */
public class CertListAdapter extends BaseAdapter
{
	private final String logTag = CertListAdapter.class.getName();
	
	private Context context = null;
	/**
	 * Backing list whose order defines row positions; getCount, getItem and getView all index into
	 * it directly, so it must not be null.
	 */
	private ArrayList<X509Certificate> certificates = null;
	private TextView subjectView = null;
	private TextView issuerView	= null;
	private TextView certTypeView = null;
	private TextView expiryView = null;
	
	public CertListAdapter(Context context, ArrayList<X509Certificate> certificateList)
	{
		super();
		this.context = context;
		this.certificates = certificateList;
	}
	
	@Override
	public int getCount()
	{
		return certificates.size();
	}
	
	@Override
	public Object getItem(int arg)
	{
		return certificates.get(arg);
	}
	
	@Override
	public long getItemId(int arg)
	{
		// The position doubles as the row id, so ids stay stable only while the list is not
		// reordered.
		return arg;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		
		if ( view == null )
		{
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(AuthenticatorHelper.getLayoutResourceId(this.context, "auth_cert_info"), parent, false);
		}
		
		// Looked up on every call, because a recycled view may come from any earlier row.
		subjectView 	= (TextView)view.findViewById(AuthenticatorHelper.getIdResourceId(this.context, "certDN"));
		certTypeView 	= (TextView)view.findViewById(AuthenticatorHelper.getIdResourceId(this.context, "certType"));
		issuerView		= (TextView)view.findViewById(AuthenticatorHelper.getIdResourceId(this.context, "issuerDN"));
		expiryView		= (TextView)view.findViewById(AuthenticatorHelper.getIdResourceId(this.context, "expireDate"));
		
		X509Certificate certificate = certificates.get(position);
		
		String subjectTemp = "";
		
		try
		{
			subjectTemp = certificate.getSubjectDN().getName();
			
			int indexOfComma = subjectTemp.indexOf(",");

			// Keeps the text from the fourth character up to the first comma, e.g. "CN=abc,OU=x"
			// becomes "abc"; with no comma indexOf gives -1, substring throws and the catch leaves
			// the subject blank.
			subjectTemp = subjectTemp.substring(3, indexOfComma);
		}
		catch (Exception e) 
		{
			/**
			 * 기타 예외 발생
			 * 화면에 표시 데이터는 빈 문자열을 표시한다.
			 */
			subjectTemp = "";
		}
		
		
		String issuerTemp = "";

		try
		{
			issuerTemp = certificate.getIssuerDN().getName();
			
			int indexOfComma = issuerTemp.indexOf(",");

			// Same trim as the subject, then mapped to a display name; a failure in either step
			// blanks the issuer.
			issuerTemp = issuerTemp.substring(3, indexOfComma);
			
			issuerTemp = KFidoCertUtil.getDisplayName(issuerTemp);			
		}
		catch (Exception e) 
		{
			/**
			 * 기타 예외 발생
			 * 화면에 표시 데이터는 빈 문자열을 표시한다.
			 */
			issuerTemp = "";
		}		
		
		String policyName 	= "";
		try
		{
			// Only the first policy identifier is used; a certificate without policies throws here
			// and its type shows empty.
			String policyObject = certificate.getCertificatePolicies().getPolicyIdentifier(0).toString();
			
			policyName = KFidoCertUtil.getPolicyName(policyObject);
		}
		catch (Exception e) 
		{
			/**
			 * 기타 예외 발생
			 * 화면에 표시 데이터는 빈 문자열을 표시한다.
			 */
			policyName = "";
		}
		
		
		String expireDate =	"";
		
		try
		{
			Date date = certificate.getNotAfter();
			
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			
			df = new SimpleDateFormat("yyyy년 MM월 dd일");		
			
			// Formats the notAfter date as year, month and day with Korean unit labels.
			expireDate = df.format(date);				
		}
		catch (Exception e) 
		{
			/**
			 * 기타 예외 발생
			 * 화면에 표시 데이터는 빈 문자열을 표시한다.
			 */
			expireDate = "";
		}
		
		
		FAuthLog.debug(this.logTag, ">>> 주체 : " + subjectTemp);
		FAuthLog.debug(this.logTag, ">>> 발급자 : " + issuerTemp);
		FAuthLog.debug(this.logTag, ">>> 종류 : " + policyName);
		FAuthLog.debug(this.logTag, ">>> 만료이 : " + expireDate);
		
		this.subjectView.setText(subjectTemp);
		// The text is parsed as HTML so the value after the plain label is drawn in black.
		this.issuerView.setText(Html.fromHtml("발급자 : " + "<font color=\"#000000\">" + issuerTemp + "</font>"));
		this.certTypeView.setText(Html.fromHtml("종  류 : " + "<font color=\"#000000\">" + policyName + "</font>"));
		this.expiryView.setText(Html.fromHtml("만료일 : " + "<font color=\"#000000\">" + expireDate + "</font>"));
				
		
		
		return view;
	}

}
