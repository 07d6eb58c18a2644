/*
 * Makes the server calls behind the visit flow on the IntentService worker thread. Logon fetches
 * beacon and sound-key lists, reserve fetches the booking time, and visit reports a detected
 * visit. Results are saved through PreferenceCache, where SqrScanService reads them to decide
 * whether to listen, and visit outcomes are broadcast as ACTION_SQR_RESULT values from the main
 * handler. Each call is tried up to three times, and a successful logon is followed by a
 * reservation request.
 */
package kr.go.velrilin.worknet.wishcard.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import kr.go.velrilin.worknet.wishcard.model.ApiCacheState;
import kr.go.velrilin.worknet.wishcard.model.BeaconInfoResponse;
import kr.go.velrilin.worknet.wishcard.model.BeaconParams;
import kr.go.velrilin.worknet.wishcard.model.BookingParams;
import kr.go.velrilin.worknet.wishcard.model.CallRequest;
import kr.go.velrilin.worknet.wishcard.model.CustNoInquiryRequest;
import kr.go.velrilin.worknet.wishcard.model.CustNoRequest;
import kr.go.velrilin.worknet.wishcard.model.ReservationResponse;
import kr.go.velrilin.worknet.wishcard.model.SoundParams;
import kr.go.velrilin.worknet.wishcard.model.WaitingStatusResponse;
import kr.go.velrilin.worknet.wishcard.model.WishCardResultCode;
import kr.go.velrilin.worknet.wishcard.activity.WishCardDialogActivity;
import kr.go.velrilin.worknet.wishcard.util.ApiClient;
import kr.go.velrilin.worknet.wishcard.util.CodecUtils;
import kr.go.velrilin.worknet.wishcard.util.MainHandler;
import kr.go.velrilin.worknet.wishcard.util.PreferenceCache;

public class WishCardService extends IntentService {

    /**
     * Sleep before each attempt: the first runs at once, and the second and third follow 4 s and 8
     * s later. This adds up to 12 s of waiting plus request time, and it blocks the worker, so
     * later intents wait in the queue.
     */
    private static final int[] RETRY_DELAYS_MS = new int[]{0, 4000, 8000};

    public WishCardService() {
        super("WishCardService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_LOGON")) {
            String custNo = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_CUST_NO");
            if (TextUtils.isEmpty(custNo)) {
                return;
            }
            logon(custNo);
        } else if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_LOGOUT")) {
            logout();
        } else if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_USER_RESERVE")) {
            reserveUser();
        } else if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_VISIT")) {
            String callType = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_CALL_TYPE");
            if (!TextUtils.isEmpty(callType)) {
                visit(callType);
            } else {
                // A missing or empty call type is sent as "-".
                visit("-");
            }
        }
    }

    /**
     * Only a null response or IO_ERROR leads to another attempt; any other result ends the loop.
     * If all three attempts fail, the state saved as STATUS_LOADING stays that way.
     */
    private void logon(String custNo) {
        for (int retryDelay : RETRY_DELAYS_MS) {
            if (retryDelay > 0) {
                SystemClock.sleep(retryDelay);
            }
            CustNoRequest request = new CustNoRequest();
            request.TRS_NO = CodecUtils.newId();
            request.CUST_NO = custNo;

            BookingParams booking = PreferenceCache.getSettings();
            ApiCacheState state = PreferenceCache.getCacheState();
            if (booking == null) {
                booking = new BookingParams();
            } else if (!TextUtils.equals(booking.custNo, custNo)) {
                state = null;
            }
            if (state == null) {
                state = new ApiCacheState();
            }
            state.apiStatus = ApiCacheState.STATUS_LOADING;
            PreferenceCache.saveCacheState(state);
            BeaconInfoResponse response = ApiClient.postRequest("https://www.ei.go.kr/sec/api/worknet/BleList.do", request, BeaconInfoResponse.class);

            if (response != null) {
                WishCardResultCode resultCode = WishCardResultCode.fromResponse(response);
                if (resultCode != WishCardResultCode.IO_ERROR) {
                    state.apiStatus = ApiCacheState.STATUS_IDLE;
                    PreferenceCache.saveCacheState(state);
                    // NO_DATE clears all stored data through logout and stops.
                    if (resultCode == WishCardResultCode.NO_DATE) {
                        logout();
                        return;
                    }
                    if (resultCode != WishCardResultCode.SUCCESS) {
                        return;
                    }
                    BeaconInfoResponse.BeaconData payload = response.DATA;
                    if (payload == null) {
                        return;
                    }

                    List<BeaconParams> beaconList = new ArrayList<>();
                    List<SoundParams> soundList = new ArrayList<>();

                    BeaconInfoResponse.BeaconInfo beacon = payload.BEACON;
                    if (beacon != null) {
                        // A COUNT that is missing, non-numeric or zero skips the list even when
                        // entries are present.
                        Integer count = CodecUtils.parseIntOrNull(beacon.COUNT);
                        if (count != null && count > 0) {
                            List<BeaconInfoResponse.BeaconEntry> entries = beacon.LIST;
                            if (entries != null && entries.size() > 0) {
                                for (BeaconInfoResponse.BeaconEntry entry : entries) {
                                    BeaconParams beaconParam = new BeaconParams();
                                    beaconParam.uuid = entry.UUID;
                                    beaconParam.major = CodecUtils.parseIntOrNull(entry.MAJOR);
                                    beaconParam.minor = CodecUtils.parseIntOrNull(entry.MINOR);
                                    // Invalid entries are dropped one by one, and the rest are
                                    // kept.
                                    if (BeaconParams.isValid(beaconParam)) {
                                        beaconList.add(beaconParam);
                                    }
                                }
                            }
                        }
                    }

                    BeaconInfoResponse.SoundInfo soundBeacon = payload.SOUND_BEACON;
                    if (soundBeacon != null) {
                        Integer count = CodecUtils.parseIntOrNull(soundBeacon.COUNT);
                        if (count != null && count > 0) {
                            List<BeaconInfoResponse.SoundEntry> entries = soundBeacon.LIST;
                            if (entries != null && entries.size() > 0) {
                                for (BeaconInfoResponse.SoundEntry entry : entries) {
                                    SoundParams soundParam = new SoundParams();
                                    soundParam.soundKey = entry.SOUND_KEY;
                                    if (SoundParams.isValid(soundParam)) {
                                        soundList.add(soundParam);
                                    }
                                }
                            }
                        }
                    }

                    // When both lists end up empty nothing is saved, and the previously stored
                    // data stays in place.
                    if (beaconList.size() <= 0 && soundList.size() <= 0) {
                        return;
                    }
                    booking.custNo = custNo;
                    PreferenceCache.saveAll(booking, beaconList, soundList, state);
                    // Queues a reservation request for after this intent, because reserveUser
                    // reads the values just saved.
                    requestReserve(this);
                    return;
                }
            }
        }
    }

    private void logout() {
        PreferenceCache.clearAll();
    }

    /**
     * Needs a valid state and booking already stored, normally by logon. Either one missing ends
     * the attempt with no request.
     */
    private void reserveUser() {
        for (int retryDelay : RETRY_DELAYS_MS) {
            if (retryDelay > 0) {
                SystemClock.sleep(retryDelay);
            }

            ApiCacheState state = PreferenceCache.getCacheState();
            if (!ApiCacheState.isValid(state)) {
                return;
            }
            BookingParams booking = PreferenceCache.getSettings();
            if (!BookingParams.isValid(booking)) {
                return;
            }
            CustNoInquiryRequest request = new CustNoInquiryRequest();
            request.TRS_NO = CodecUtils.newId();
            request.CUST_NO = booking.custNo;

            state.apiStatus = ApiCacheState.STATUS_SUCCESS;
            PreferenceCache.saveCacheState(state);

            ReservationResponse response = ApiClient.postRequest("https://www.ei.go.kr/sec/api/worknet/UserReserve.do", request, ReservationResponse.class);
            if (response != null) {
                WishCardResultCode resultCode = WishCardResultCode.fromResponse(response);
                if (resultCode != WishCardResultCode.IO_ERROR) {
                    state.apiStatus = ApiCacheState.STATUS_IDLE;
                    PreferenceCache.saveCacheState(state);
                    if (resultCode != WishCardResultCode.SUCCESS) {
                        return;
                    }
                    ReservationResponse.ReservationData payload = response.DATA;
                    if (payload == null) {
                        return;
                    }
                    String reservDate = payload.RESERV_DTM;
                    if (TextUtils.isEmpty(reservDate)) {
                        return;
                    }
                    // The first eight characters of RESERV_DTM are taken as the day, which assumes
                    // the value has at least that many. The window covers 0900 to 1800 of that
                    // day, in the same yyyyMMddHHmm form that checkJob compares.
                    String reserveDay = reservDate.substring(0, 8);
                    String start = reserveDay + "0900";
                    String end = reserveDay + "1800";

                    // Fields change only when the reservation differs. A new booking clears the
                    // visited flag so it can be visited, and an unchanged one keeps its stored
                    // visit state.
                    if (!TextUtils.equals(reservDate, booking.bookingDate)) {
                        booking.bookingDate = reservDate;
                        booking.bookingStartDate = start;
                        booking.bookingEndDate = end;
                        state.setVisited(false);
                        PreferenceCache.saveSettings(booking, state);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Broadcasts API_SEND first, then tries the visit request up to three times. A null response
     * or IO_ERROR posts API_FAIL and retries, so null, null, then success produces API_SEND,
     * API_FAIL, API_FAIL, OK.
     */
    private void visit(final String callType) {
        MainHandler.post(new MainHandler.MainTask() {
            @Override
            public void run() {
                Intent sqrIntent = new Intent("kr.go.velrilin.worknet.ACTION_SQR_RESULT");
                sqrIntent.putExtra("kr.go.velrilin.worknet.EXTRA_SQR_RESULT", "API_SEND");
                WishCardService.this.getApplicationContext().sendBroadcast(sqrIntent);
            }
        });

        final MainHandler.MainTask failBroadcast = new MainHandler.MainTask() {
            @Override
            public void run() {
                Intent sqrIntent = new Intent("kr.go.velrilin.worknet.ACTION_SQR_RESULT");
                sqrIntent.putExtra("kr.go.velrilin.worknet.EXTRA_SQR_RESULT", "API_FAIL");
                WishCardService.this.getApplicationContext().sendBroadcast(sqrIntent);
            }
        };

        ApiCacheState state = PreferenceCache.getCacheState();
        // An already visited or invalid state fails before any request is made.
        if (!ApiCacheState.isValid(state) || state.isVisited()) {
            MainHandler.post(failBroadcast);
            return;
        }
        state.setVisited(true);

        for (int retryDelay : RETRY_DELAYS_MS) {
            if (retryDelay > 0) {
                SystemClock.sleep(retryDelay);
            }

            BookingParams session = PreferenceCache.getSettings();
            if (!BookingParams.isValid(session)) {
                MainHandler.post(failBroadcast);
                return;
            }
            CallRequest request = new CallRequest();
            request.TRS_NO = CodecUtils.newId();
            request.CUST_NO = session.custNo;
            request.DEVICE_GBN = "A";
            request.CALL_GBN = callType;

            // The state is read again on each attempt so that changes saved during the sleep are
            // seen.
            ApiCacheState latestState = PreferenceCache.getCacheState();
            if (!ApiCacheState.isValid(latestState)) {
                MainHandler.post(failBroadcast);
                return;
            }
            latestState.apiStatus = ApiCacheState.STATUS_FAILED;
            PreferenceCache.saveCacheState(latestState);

            WaitingStatusResponse response = ApiClient.postRequest("https://www.ei.go.kr/sec/api/worknet/Visit.do", request, WaitingStatusResponse.class);
            if (response == null) {
                MainHandler.post(failBroadcast);
                continue;
            }

            WishCardResultCode resultCode = WishCardResultCode.fromResponse(response);
            if (resultCode != WishCardResultCode.IO_ERROR) {
                latestState.apiStatus = ApiCacheState.STATUS_IDLE;
                PreferenceCache.saveCacheState(latestState);

                // Both SUCCESS_VISIT and SUCCESS count as accepted, and any other non-IO result
                // fails without a retry.
                if (resultCode != WishCardResultCode.SUCCESS_VISIT && resultCode != WishCardResultCode.SUCCESS) {
                    MainHandler.post(failBroadcast);
                    return;
                }
                if (response.DATA == null) {
                    MainHandler.post(failBroadcast);
                    return;
                }
                BookingParams currentSession = PreferenceCache.getSettings();
                if (!BookingParams.isValid(currentSession)) {
                    MainHandler.post(failBroadcast);
                    return;
                }
                // Storing this customer number and booking date makes isVisitPending in
                // SqrScanService false for this booking. The next checkJob then stops scanning,
                // and later decoded codes are ignored.
                latestState.visitedCustNo = currentSession.custNo;
                latestState.visitedDate = currentSession.bookingDate;

                PreferenceCache.saveCacheState(latestState);
                // The dialog shows the returned name, reservation number and waiting count.
                WishCardDialogActivity.showWithVibration(this, response.DATA.NAME, response.DATA.CNTR_RESERV_NO, response.DATA.AWAIT_COUNT, null);

                MainHandler.post(new MainHandler.MainTask() {
                    @Override
                    public void run() {
                        Intent sqrIntent = new Intent("kr.go.velrilin.worknet.ACTION_SQR_RESULT");
                        sqrIntent.putExtra("kr.go.velrilin.worknet.EXTRA_SQR_RESULT", "OK");
                        WishCardService.this.getApplicationContext().sendBroadcast(sqrIntent);
                    }
                });
                return;
            }

            // IO_ERROR posts API_FAIL and goes on to the next attempt.
            MainHandler.post(failBroadcast);
        }
    }

    /**
     * Posts to the main handler and then starts this service, so the reserve intent is queued
     * behind the intent currently being handled.
     */
    public static void requestReserve(final Context context) {
        MainHandler.post(new MainHandler.MainTask() {
            @Override
            public void run() {
                Intent intent = new Intent(context, WishCardService.class);
                intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_USER_RESERVE");
                context.startService(intent);
            }
        });
    }
}
