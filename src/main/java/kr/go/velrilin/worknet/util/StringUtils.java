package kr.go.velrilin.worknet.util;

/**
 * 문자열 관련 기능
 */
public class StringUtils {

    /**
     * 값이 없는 경우 공백("") 처리 
     */
    public static String nullToEmpty(String str) {

        // Only null is replaced; blank or whitespace strings come back unchanged.
        if( str == null ){
            return "";
        }
        return str;
    }
}
