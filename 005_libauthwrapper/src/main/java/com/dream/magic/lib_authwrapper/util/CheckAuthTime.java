/*
 * Times one authentication run using only static state shared by all callers, so only one run can
 * be measured at a time. setFidoStartTime clears the totals and stamps the start. Each
 * timeStart/timeEnd pair with the same flag adds one network or user-event interval to its total.
 * setFidoEndTime logs the total elapsed time, both sums and their differences, then clears the
 * totals. Timing happens either way; printLog writes only while checkFidoTime is true.
 */
package com.dream.magic.lib_authwrapper.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * FIDO 수행 시 소요 시간을 확인하기 위한 클래스
 */
public class CheckAuthTime {

    /**
     * Start and end of the network interval now open; timeEnd(false) zeroes both afterwards.
     */
    private static long strTime = 0;
    private static long endTime = 0;

    private static long strTime_u = 0;
    private static long endTime_u = 0;

    /**
     * Sums of completed intervals since the last reset.
     */
    private static long userEventTime = 0;
    private static long networkTime = 0;

    private static long fidoStartTime = 0;
    private static long fidoEndTime = 0;

    private static String timeTag = "FidoTime";

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    // true 일 때만 소요시간 로그 출력
    private static boolean checkFidoTime= false;

    /**
     * 누적 측정값 초기화
     */
    private static void resetValue(){
        userEventTime = 0;
        networkTime = 0;
        fidoStartTime = 0;
        fidoEndTime = 0;
    }

    /**
     * FIDO 인증 메소드 호출 시 시간 저장
     * @param inputValue
     */
    public static void setFidoStartTime(String inputValue) {
        // Resetting first keeps totals from an earlier unfinished run out of this one.
        resetValue();
        fidoStartTime = System.currentTimeMillis();

        printLog(timeTag, "========================= FIDO 시작 ====================");
        printLog(timeTag, "현재 시간 : " + sdf.format(new Date(fidoStartTime)));
        printLog(timeTag, "입력 된 값 : " + inputValue);
        printLog(timeTag, "=====================================================");
    }

    /**
     * FIDO 인증 완료시점의 시간 저장
     * @param inputValue
     */
    public static void setFidoEndTime(String inputValue) {
        fidoEndTime = System.currentTimeMillis();
        Date currentDate = new Date(fidoEndTime);
        String tmpDate = sdf.format(currentDate);

        // Example: start 10000 ms and end 13500 ms gives 3.5 s; with 1200 ms of network time and
        // 1500 ms of user-event time, the last line prints 0.8 s.
        long totalTime = fidoEndTime - fidoStartTime;

        printLog(timeTag, "=================== FIDO 종료 ====================");
        printLog(timeTag, inputValue);
        printLog(timeTag, "현재 시간 : " + tmpDate);
        printLog(timeTag, "현재 까지 소요시간(전체) : "+totalTime/1000.0 +"초");
        printLog(timeTag, "총 네트워크 시간 : "+networkTime/1000.0 +"초");
        printLog(timeTag, "총 사용자이벤트 시간 : "+userEventTime/1000.0 +"초");
        printLog(timeTag, "전체 - 네트워크 : "+ (totalTime - networkTime)/1000.0 +"초");
        printLog(timeTag, "전체 - 사용자이벤트 : "+ (totalTime - userEventTime)/1000.0 +"초");
        printLog(timeTag, "전체 - 네트워크 - 사용자이벤트: "+ (totalTime - userEventTime - networkTime)/1000.0 +"초");
        printLog(timeTag, "=====================================================");

        resetValue();
    }

    /**
     * 네트워크 시간 측정 시작
     */
    public static void timeStart(){
        // With no argument, the interval is counted as network time.
        timeStart(false);
    }

    public static void timeStart(boolean isUserEvent){
        if(isUserEvent){
            strTime_u = System.currentTimeMillis();
            printLog(timeTag, "사용자이벤트 start :  "+sdf.format(new Date(strTime_u))+ " ( "+strTime_u/1000.0 +"초)");
        }else{
            strTime = System.currentTimeMillis();
            printLog(timeTag, "네트워크 start :  "+sdf.format(new Date(strTime))+ " ( "+strTime/1000.0 +"초)");
        }
    }

    /**
     * 사용자 이벤트 또는 네트워크 종료 시점의 시간 측정 후 누적
     * @param isUserEvent
     */
    public static void timeEnd(boolean isUserEvent){
        if(isUserEvent){
            endTime_u = System.currentTimeMillis();
            printLog(timeTag, "사용자이벤트 end :  "+sdf.format(new Date(endTime_u))+"("+(endTime_u - strTime_u)/1000.0+"초)");
            // Needs an earlier timeStart(true); without one, strTime_u is 0 and the whole current
            // epoch time is added.
            userEventTime += (endTime_u - strTime_u);

            endTime_u = 0;
            strTime_u = 0;
        }else{
            endTime = System.currentTimeMillis();
            printLog(timeTag, "네트워크 end :  "+sdf.format(new Date(endTime))+"("+(endTime - strTime)/1000.0+"초)");
            // Needs an earlier timeStart(false); otherwise strTime is 0 and the sum takes the full
            // epoch value.
            networkTime += (endTime - strTime);

            endTime = 0;
            strTime = 0;
        }
    }

    /**
     * checkFidoTime 이 true 일 때만 로그 출력
     * @param tag
     * @param text
     */
    private static void printLog(String tag, String text){
        // This flag gates only the output; all time values are still measured and stored.
        if(checkFidoTime){
            Log.d(tag, text);
        }
    }
}
