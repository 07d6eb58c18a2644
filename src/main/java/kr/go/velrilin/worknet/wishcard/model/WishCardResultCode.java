package kr.go.velrilin.worknet.wishcard.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Negative codes carry a message. Server status codes (200-203) have a null message.
 */
public enum WishCardResultCode
{

    NO_WISH_CARD_INFO_ERROR("-100", "정보 없음"),

    MAKE_AUTH_KEY_ERROR("-200", "생성 없음"),

    JSON_PARSING_ERROR("-300", "통신 오류"),

    IO_ERROR("-400", "통신 오류"),

    UNKNOWN_ERROR("-9999", "시스템 오류"),

    SUCCESS("200", null),

    NO_DATE("201", null),

    NO_RESERVE("202", null),

    SUCCESS_VISIT("203", null);

    private final String code;
    private final String message;

    private WishCardResultCode(String code, String message)
    {
        this.code = code;
        this.message = message;
    }

    private static Map<String, WishCardResultCode> codeMap;

    /**
     * 모델을 결과 모델에 매핑한다.
     *
     * @param req  원 요청
     * @param resp 결과를 복사할 대상
     * @param <P>  요청의 타입
     * @param <R>  응답의 타입
     * @return 인자로 넘어온 응답 모델
     */
    public <P extends BaseRequest, R extends BaseResponse> R copyTo(P req, R resp)
    {
        // Writes into resp and returns the same object. req and resp must be non-null.
        resp.TRS_NO = req.TRS_NO;
        resp.RESULT_CODE = this.code;
        resp.RESULT_MESSAGE = this.message;
        return resp;
    }

    /**
     * 주어진 응답에 어떤 결과 타입을 가지고 있는지 체크한다.
     *
     * @param resp 결과 코드를 확인할 응답
     * @return 각 응답과 일치되는 타입
     */
    public static <R extends BaseResponse> WishCardResultCode fromResponse(R resp)
    {

        // The code-to-enum map is built on the first call. JSON_PARSING_ERROR and IO_ERROR share a
        // message but have distinct codes, so both get map entries.
        if (codeMap == null)
        {
            WishCardResultCode[] enums = WishCardResultCode.values();
            codeMap = new HashMap<>(enums.length);
            for (WishCardResultCode code : enums)
            {
                codeMap.put(code.code, code);
            }
        }
        // A null or empty RESULT_CODE, like an unknown one, maps to UNKNOWN_ERROR instead of
        // throwing.
        if (TextUtils.isEmpty(resp.RESULT_CODE))
        {
            return UNKNOWN_ERROR;
        }
        WishCardResultCode matchedCode = codeMap.get(resp.RESULT_CODE);
        if (matchedCode == null)
        {
            return UNKNOWN_ERROR;
        }
        return matchedCode;
    }
}
