/*
 * Beacon information response. DATA holds a BEACON block and a SOUND_BEACON block, each with a
 * COUNT string and a LIST of entries. Beacon entries carry UUID, MAJOR and MINOR as strings, and
 * sound entries carry a SOUND_KEY. Field names match the payload keys and are kept by @KeepName.
 */
package kr.go.velrilin.worknet.wishcard.model;

import com.google.android.gms.common.annotation.KeepName;

import java.util.List;

public class BeaconInfoResponse extends BaseResponse
{

    public BeaconInfoResponse()
    {
    }

    @KeepName
    public BeaconData DATA;

    public static class BeaconData
    {

        public BeaconData()
        {
        }

        @KeepName
        public BeaconInfo BEACON;

        @KeepName
        public SoundInfo SOUND_BEACON;

    }

    public static class SoundInfo
    {

        public SoundInfo()
        {
        }

        @KeepName
        public List<SoundEntry> LIST;

        @KeepName
        public String COUNT;

    }

    public static class BeaconInfo
    {

        public BeaconInfo()
        {
        }

        /**
         * COUNT is a separate string field; nothing here checks it against LIST.size().
         */
        @KeepName
        public String COUNT;

        @KeepName
        public List<BeaconEntry> LIST;

    }

    public static class SoundEntry
    {

        public SoundEntry()
        {
        }

        @KeepName
        public String SOUND_KEY;
    }

    public static class BeaconEntry
    {

        public BeaconEntry()
        {
        }

        @KeepName
        public String MINOR;

        @KeepName
        public String UUID;

        @KeepName
        public String MAJOR;
    }
}
