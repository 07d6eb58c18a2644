/*
 * One beacon's identifiers, with builders for indexed storage keys (uuid_0, major_0, minor_0, ...)
 * and a count key.
 */
package kr.go.velrilin.worknet.wishcard.model;

import android.text.TextUtils;

public final class BeaconParams
{

    public String uuid;

    public Integer major;

    public Integer minor;

    public BeaconParams()
    {
    }

    public static String uuidKey(int index)
    {
        return "uuid_" + index;
    }

    public static String majorKey(int i)
    {
        return "major_" + i;
    }

    public static String minorKey(int i)
    {
        return "minor_" + i;
    }

    public static boolean isValid(BeaconParams param)
    {
        // The uuid must be non-empty, and major, if set, must be 1 to 65535; minor, if set, also
        // requires major, so major null with minor 5 is invalid.
        return param != null && !TextUtils.isEmpty(param.uuid) && (param.major == null || (param.major > 0 && param.major < 65536)) && (param.minor == null || (param.major != null && param.minor > 0 && param.minor < 65536));
    }

    public static String numberKey()
    {
        return "number";
    }
}
