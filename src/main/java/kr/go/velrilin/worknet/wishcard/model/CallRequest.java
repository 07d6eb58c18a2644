/*
 * Request that adds CUST_NO, CALL_GBN and DEVICE_GBN to the base request fields, named as in the
 * payload.
 */
package kr.go.velrilin.worknet.wishcard.model;

import com.google.android.gms.common.annotation.KeepName;

public class CallRequest extends BaseRequest
{

    public CallRequest()
    {
    }

    @KeepName
    public String CUST_NO;

    @KeepName
    public String CALL_GBN;

    @KeepName
    public String DEVICE_GBN;
}
