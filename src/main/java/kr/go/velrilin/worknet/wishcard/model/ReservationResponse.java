/*
 * Reservation response whose DATA holds a single RESERV_DTM string; the result code, message and
 * TRS_NO come from BaseResponse.
 */
package kr.go.velrilin.worknet.wishcard.model;

import com.google.android.gms.common.annotation.KeepName;

public final class ReservationResponse extends BaseResponse
{

    public ReservationResponse()
    {
    }

    @KeepName
    public ReservationData DATA;

    public static final class ReservationData
    {

        public ReservationData()
        {
        }

        @KeepName
        public String RESERV_DTM;
    }
}
