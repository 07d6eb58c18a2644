/*
 * Holds booking settings, API cache state and the sound key list in static fields mirrored into
 * one SharedPreferences file. init must run first: it opens the file and rebuilds each field from
 * the stored keys, and the save and clear methods then replace the fields in memory and write them
 * through editor.apply, which stores in the background. Every public method is synchronized on the
 * class, so a thread never sees a half-finished update. The getters hand out the held objects
 * themselves, so changes made to them show in memory at once but reach the file only through a
 * save method.
 */
package kr.go.velrilin.worknet.wishcard.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import kr.go.velrilin.worknet.wishcard.model.ApiCacheState;
import kr.go.velrilin.worknet.wishcard.model.BeaconParams;
import kr.go.velrilin.worknet.wishcard.model.BookingParams;
import kr.go.velrilin.worknet.wishcard.model.SoundParams;

/**
 * 방문카드 설정을 SharedPreferences 에 저장하는 캐시. 메인스레드와 서비스 작업 스레드가 같은
 * 인스턴스를 공유하므로, 저장하지 않은 변경도 메모리에서는 바로 보인다.
 */
public class PreferenceCache {

    private static final String PREFERENCES_NAME = "WishCardPreferences";

    /**
     * Null until init runs; any save or clear call before init fails with NullPointerException.
     */
    private static SharedPreferences preferences;
    private static BookingParams settings;
    private static ApiCacheState cacheState;
    private static List<SoundParams> soundItems;

    /**
     * 어플리케이션 시작 시 저장된 값을 읽어 캐시를 채운다.
     */
    public static synchronized void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Reset first so a repeated init with no stored customer number drops the old object;
        // whether the custNo key exists decides whether there are settings at all.
        settings = null;
        if (preferences.contains(BookingParams.custNoKey())) {
            settings = new BookingParams();
            settings.custNo = preferences.getString(BookingParams.custNoKey(), null);
            settings.bookingDate = preferences.getString(BookingParams.bookingDateKey(), null);
            settings.bookingStartDate = preferences.getString(BookingParams.bookingStartDateKey(), null);
            settings.bookingEndDate = preferences.getString(BookingParams.bookingEndDateKey(), null);
        }
        cacheState = null;
        // The apiStatus key decides whether cache state exists; as the key is present, the
        // STATUS_IDLE default is only used if it cannot be read as an int.
        if (preferences.contains(ApiCacheState.apiStatusKey())) {
            cacheState = new ApiCacheState();
            cacheState.apiStatus = preferences.getInt(ApiCacheState.apiStatusKey(), ApiCacheState.STATUS_IDLE);
            cacheState.visitedCustNo = preferences.getString(ApiCacheState.visitedCustNoKey(), null);
            cacheState.visitedDate = preferences.getString(ApiCacheState.visitedDateKey(), null);
        }
        soundItems = new ArrayList<>();
        // A missing count gives 0 and an empty list; for a count of 3, keys soundKeyName(0) to
        // soundKeyName(2) are read, and a missing one gives an item whose soundKey is null.
        int count = preferences.getInt(SoundParams.soundNumberName(), 0);
        for (int i = 0; i < count; i++) {
            SoundParams item = new SoundParams();
            item.soundKey = preferences.getString(SoundParams.soundKeyName(i), null);
            soundItems.add(item);
        }
    }

    public static synchronized BookingParams getSettings() {
        return settings;
    }

    public static synchronized ApiCacheState getCacheState() {
        return cacheState;
    }

    /**
     * 저장된 사운드 키 목록을 반환한다.
     */
    public static synchronized List<SoundParams> getSoundItems() {
        // Returns the cached list itself, not a copy, so callers that modify it change the cache.
        return soundItems;
    }

    /**
     * state must not be null, since putCacheState reads its fields.
     */
    public static synchronized void saveCacheState(ApiCacheState state) {
        cacheState = state;
        SharedPreferences.Editor editor = preferences.edit();
        putCacheState(editor, state);
        editor.apply();
    }

    /**
     * Both groups go through one editor, so a single apply stores them together.
     */
    public static synchronized void saveSettings(BookingParams booking, ApiCacheState state) {
        settings = booking;
        cacheState = state;
        SharedPreferences.Editor editor = preferences.edit();
        putSettings(editor, booking);
        putCacheState(editor, state);
        editor.apply();
    }

    /**
     * 예약 정보, 비콘 목록, 사운드 키 목록, 상태를 모두 바꿔 저장한다.
     */
    public static synchronized void saveAll(BookingParams booking, List<BeaconParams> beacons, List<SoundParams> sounds, ApiCacheState state) {
        settings = booking;
        cacheState = state;
        // Copied so later changes to the caller's list do not alter the cache.
        soundItems = new ArrayList<>(sounds);
        // An editor applies clear before its puts whatever the call order, so afterwards the file
        // holds only these entries; for example, if 5 beacons were stored before and 2 now, the
        // keys for indices 2 to 4 disappear.
        SharedPreferences.Editor editor = preferences.edit().clear();
        putSettings(editor, booking);
        putCacheState(editor, state);
        editor.putInt(BeaconParams.numberKey(), beacons.size());
        for (int i = 0; i < beacons.size(); i++) {
            BeaconParams beacon = beacons.get(i);
            editor.putString(BeaconParams.uuidKey(i), beacon.uuid);
            // A null major or minor leaves its key absent instead of storing a default number.
            if (beacon.major != null) {
                editor.putInt(BeaconParams.majorKey(i), beacon.major);
            }
            if (beacon.minor != null) {
                editor.putInt(BeaconParams.minorKey(i), beacon.minor);
            }
        }
        // The count tells init how many soundKeyName(i) entries to read back.
        editor.putInt(SoundParams.soundNumberName(), sounds.size());
        for (int i = 0; i < sounds.size(); i++) {
            editor.putString(SoundParams.soundKeyName(i), sounds.get(i).soundKey);
        }
        editor.apply();
    }

    public static synchronized void clearAll() {
        settings = null;
        cacheState = null;
        soundItems = new ArrayList<>();
        // Memory is emptied immediately, while the file is cleared in the background by apply.
        preferences.edit().clear().apply();
    }

    /**
     * putString with null removes the key, so a booking whose custNo is null makes the next init
     * report no settings.
     */
    private static void putSettings(SharedPreferences.Editor editor, BookingParams booking) {
        editor.putString(BookingParams.custNoKey(), booking.custNo);
        editor.putString(BookingParams.bookingDateKey(), booking.bookingDate);
        editor.putString(BookingParams.bookingStartDateKey(), booking.bookingStartDate);
        editor.putString(BookingParams.bookingEndDateKey(), booking.bookingEndDate);
    }

    private static void putCacheState(SharedPreferences.Editor editor, ApiCacheState state) {
        editor.putInt(ApiCacheState.apiStatusKey(), state.apiStatus);
        editor.putString(ApiCacheState.visitedCustNoKey(), state.visitedCustNo);
        editor.putString(ApiCacheState.visitedDateKey(), state.visitedDate);
    }
}
