/*
 * Waiting-status response whose DATA carries CNTR_RESERV_NO, AWAIT_COUNT and NAME, all as strings,
 * alongside the base result code, message and TRS_NO.
 */
package kr.go.velrilin.worknet.wishcard.model;

import com.google.android.gms.common.annotation.KeepName;

public class WaitingStatusResponse extends BaseResponse
{

    public WaitingStatusResponse()
    {
    }

    @KeepName
    public WaitingData DATA;

    public static class WaitingData
    {

        public WaitingData()
        {
        }

        @KeepName
        public String CNTR_RESERV_NO;

        @KeepName
        public String AWAIT_COUNT;

        @KeepName
        public String NAME;

    }
}
