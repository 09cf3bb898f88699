package com.dream.magic.fido.rpsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.rpsdk.client.Authentication;
import com.dream.magic.fido.rpsdk.client.Deregistration;
import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.fido.rpsdk.client.Registration;
import com.dream.magic.fido.rpsdk.client.ResourceStrings;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;

/**
 * The Class TransactionHandler.
 */
public final class TransactionHandler extends Handler {

    /** The context. */
    private Context context = null;

    /** The transaction status. */
    private FidoResult result = null;

    /** The data intent. */
    private Intent dataIntent = null;
    
    /** The uaf manager. */
    private UafOperationHandler uafManager = null;
    
    /** The operation type or name. */
    private String operation = null;
    
    /**
     * Becomes true only after a discover response is parsed, whatever its error code. A failed
     * discover request reports false.
     */
    private boolean finished = false;
    
    /**
     * Instantiates a new transaction handler.
     *
     * @param context the context
     * @param type the type
     */
    public TransactionHandler(Context context, String type, com.dream.magic.fido.client.process.UAFClient.UAFClientFinishCallback callback) {
        this.context = context;
        this.operation = type;
        // The manager is always built with type 1002, whatever the operation.
        this.uafManager = new UafOperationHandler(context, MAGIC_FIDO_TYPE.KFIDO, callback);
    }
    
	/**
	 * Sets the data intent.
	 *
	 * @param data the data to set
	 */
	public final void setDataIntent(Intent data) {
		this.dataIntent = data;
	}
		
	/* (non-Javadoc)
	 * @see android.os.Handler#dispatchMessage(android.os.Message)
	 */
	@Override
	public final void dispatchMessage(Message msg) {
		// The base dispatch runs first. Message 0 sends the request, 1 parses the reply and 5
		// reports.
		super.dispatchMessage(msg);
		
		int what = msg.what;
		
		switch ( what ) {
			case 0:	Stage01_DiscoverRequest(); break;
			case 1: Stage02_DiscoverResult(); break;
			case 5: Stage03_ReturnResult(); break;
		}
		
	}
	
	/**
	 * Discover request.
	 */
	private void Stage01_DiscoverRequest(){
		
		// Uses request code 209. On success no message is sent, and message 1 must follow once the
		// caller has set dataIntent.
		Bundle resultBundle =  uafManager.requestDiscover(context,	"DISCOVER", 209, KFIDOType.Dis_KFIDOCertInfo );
		int errCode   = resultBundle.getInt( "ErrorCode" );

		if(errCode == 0){
			this.result =  new FidoResult( errCode, ResourceStrings.getResourceString(context, "SUCCESS") );
		} else {
			this.result =  new FidoResult( errCode, resultBundle.getString( "ErrorMessage" ));
		}
		
		if( result.getErrorCode() != 0 ){
			sendEmptyMessage(5);
			return;
		}
		
	}
	
	/**
	 * Discover result.
	 */
	private void Stage02_DiscoverResult(){
		
		// setDataIntent must be called before message 1 arrives.
		Intent receiveData = dataIntent;
		
		Bundle resultBundle =  uafManager.handleResponse( context, receiveData );
		int errCode   = resultBundle.getInt( "ErrorCode" );
		if(errCode != 0){
			result =  new FidoResult( errCode, resultBundle.getString( "ErrorMessage" ) );
		}else{
			result =  new FidoResult( errCode, "SUCCESS"  );
		}
		
		dataIntent = null;
		
		finished = true;
		sendEmptyMessage(5);
		return;
		
	}
	
	/**
	 * Return result.
	 */
	private void Stage03_ReturnResult(){
		
		// Certificate infos are delivered before onComplete. The operation name is matched without
		// regard to case, and any other name gets no callback.
		KCertificateInfo[] certInfos = uafManager.getCertificateInfos();
		
		if (operation.equalsIgnoreCase("Reg")) {
			
			Registration.mTransCallback.onCertificates( certInfos );
			Registration.mTransCallback.onComplete(finished, result);
			
		} else if (operation.equalsIgnoreCase("Auth")) {
			
			Authentication.mTransCallback.onCertificates( certInfos );
			Authentication.mTransCallback.onComplete(finished, result);
			
		} else if (operation.equalsIgnoreCase("Dereg")) {
			
			Deregistration.mTransCallback.onCertificates( certInfos );
			Deregistration.mTransCallback.onComplete(finished, result);
			
		}
		
	}
	
	
}
