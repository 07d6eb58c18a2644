package kr.go.velrilin.worknet.wishcard.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 날짜 문자열 유틸리티.
 */
public class DateUtil {

    /**
     * 현재 일시를 yyyyMMddHHmmss 형식으로 반환한다.
     */
    public static String formatTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
    }
}
