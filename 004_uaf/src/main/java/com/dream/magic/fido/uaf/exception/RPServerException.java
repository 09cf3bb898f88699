/*
 * Server error payload: fromJSON maps a JSON text onto messageCode and serverMessage through the
 * shared GJson.gson instance; if the JSON omits them, they keep their defaults of 0 and null.
 */
package com.dream.magic.fido.uaf.exception;

import android.content.Context;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.util.ConvertObject;

import java.util.Locale;

public class RPServerException { 
    private int messageCode = 0; 
    private String serverMessage = null;

    /**
     * Converts a JSON string into RPServerException object.
     */
    public static RPServerException fromJSON(String jsonText) throws InvalidException {
        RPServerException rpException = GJson.gson.fromJson(jsonText, RPServerException.class);
        return rpException;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    /**
     * Reads the UAF_TRANS_TYPE string resource and the device language, but every path, including
     * a swallowed exception, returns serverMessage as received.
     */
    public String getConvertServerMessage(Context context) {
        try {
            String serverResponseType = ConvertObject.getStringResourceID(context, "UAF_TRANS_TYPE");
            if(serverResponseType.equalsIgnoreCase("NO")){
                return serverMessage;
            }
            Locale locale = context.getResources().getConfiguration().locale;
            String code = locale.getLanguage();
            if(!code.equals("ko")){
                return serverMessage;
            }
        } catch (Exception e) {
        }  
        return serverMessage;
    }
}
