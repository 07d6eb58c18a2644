/*
 * One sound key, with a builder for its indexed storage key (soundKey_0, soundKey_1, ...) and a
 * count key.
 */
package kr.go.velrilin.worknet.wishcard.model;

import android.text.TextUtils;

public final class SoundParams
{

    public SoundParams()
    {
    }

    public String soundKey;

    public static String soundKeyName(int index)
    {
        return "soundKey_" + index;
    }

    public static boolean isValid(SoundParams param)
    {
        // Valid only when the object is non-null and soundKey is non-empty.
        return param != null && !TextUtils.isEmpty(param.soundKey);
    }

    public static String soundNumberName()
    {
        return "soundNumber";
    }
}
