/*
 * Common result fields of wish-card responses; WishCardResultCode.copyTo fills all three, and
 * fromResponse maps RESULT_CODE to an enum value.
 */
package kr.go.velrilin.worknet.wishcard.model;

import com.google.android.gms.common.annotation.KeepName;

public class BaseResponse
{

    public BaseResponse()
    {
    }

    @KeepName
    public String RESULT_CODE;

    @KeepName
    public String RESULT_MESSAGE;

    @KeepName
    public String TRS_NO;
}
