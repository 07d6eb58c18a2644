/*
 * Booking query parameters: a customer number, a booking date and a start/end date range, with the
 * string keys under which each is stored. isValid checks only for a non-null object with a
 * non-empty custNo, so any of the dates may be empty.
 */
package kr.go.velrilin.worknet.wishcard.model;

import android.text.TextUtils;

public class BookingParams
{

    public BookingParams()
    {
    }

    public String custNo;

    public String bookingDate;

    /**
     * 예약시작날짜
     */
    public String bookingStartDate;

    /**
     * 예약끝날짜
     */
    public String bookingEndDate;

    public static boolean isValid(BookingParams param)
    {
        return param != null && !TextUtils.isEmpty(param.custNo);
    }

    public static String custNoKey()
    {
        return "custNo";
    }

    public static String bookingDateKey()
    {
        return "bookingDate";
    }

    /**
     * 예약시작날짜
     */
    public static String bookingStartDateKey()
    {
        return "bookingStartDate";
    }

    /**
     * 예약끝날짜
     */
    public static String bookingEndDateKey()
    {
        return "bookingEndDate";
    }
}
