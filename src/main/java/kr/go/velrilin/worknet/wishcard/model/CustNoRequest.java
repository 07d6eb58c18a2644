/*
 * Same shape as CustNoInquiryRequest: the base fields plus one CUST_NO.
 */
package kr.go.velrilin.worknet.wishcard.model;

import com.google.android.gms.common.annotation.KeepName;

public class CustNoRequest extends BaseRequest
{

    public CustNoRequest()
    {
    }

    @KeepName
    public String CUST_NO;
}
