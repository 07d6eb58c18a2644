/*
 * Common fields sent with every wish-card request; @KeepName keeps the payload names from being
 * renamed when the code is shrunk.
 */
package kr.go.velrilin.worknet.wishcard.model;

import com.google.android.gms.common.annotation.KeepName;

public class BaseRequest
{

    public BaseRequest()
    {
    }

    @KeepName
    public String TRS_NO;

    @KeepName
    public String REQUEST_DATE;
}
