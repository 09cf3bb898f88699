package com.dream.magic.fido.rpsdk.client;

import android.content.Context;

import java.util.ArrayList;

public class ResourceStrings {

    private ArrayList<String> blackDeviceList = null;
    protected final void setBlackDeviceList(ArrayList<String> deviList){
        blackDeviceList = deviList;
    }


    /**
     * @설명 : 클라이언트 결과 값 국제화 처리
     * @method 명 : getResourceString
     * @param : String
     * @return : String resource 값
     */
    public static String getResourceString(Context context, String errMsg){
        // The resource name is RP_ plus errMsg, so CANNOT_USE_FIDO looks up RP_CANNOT_USE_FIDO. An
        // unknown name makes getString throw.
        String resID = "string/RP_"+errMsg;
        return context.getString(context.getResources().getIdentifier(resID, null, context.getPackageName()));
    }
}
