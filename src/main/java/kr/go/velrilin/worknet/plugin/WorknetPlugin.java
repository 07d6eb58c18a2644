/*
 * Cordova plugin that routes each JavaScript action name to a method of the shared
 * WorknetPluginManager, reading arguments from args by position. Actions answer in three ways:
 * some call success before the work runs, some call it after, and some pass callbackContext to the
 * manager, which must answer it. A few actions send no answer at all. A missing argument makes
 * getString throw JSONException out of execute, and an unknown action returns false, which Cordova
 * reports as an invalid action.
 */
package kr.go.velrilin.worknet.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import kr.go.velrilin.worknet.util.Logger;

public class WorknetPlugin extends CordovaPlugin {
    /**
     * Set at construction; execute fetches it again if it is null.
     */
    private WorknetPluginManager service;
    public WorknetPlugin() {
        service = WorknetPluginManager.getInstance();
    }
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (service == null) {
            service = WorknetPluginManager.getInstance();
        }
        Logger.debug("WorknetPlugin", "================== execute ==================");
        Logger.debug("WorknetPlugin", "action => " + action);
        // The full argument array is logged at debug level, including the tokens and IDs passed to
        // setDeviceToken and setAutoLoginId.
        Logger.debug("WorknetPlugin", "args => " + args.toString());
        Logger.debug("WorknetPlugin", "==========================================");
        if (action.equals("startGuideYN")) {
            callbackContext.success(service.checkStartGuide());
            return true;
        } else if(action.equals("setDeviceToken")) {
            // success is sent before the token is read. If args has no first element, the
            // JavaScript side has already been told success when getString throws.
            callbackContext.success();
            service.saveFirebasePushToken(args.getString(0));
            return true;
        } else if(action.equals("deviceToken")) {
            callbackContext.success(service.getFirebasePushToken());
            return true;
        } else if(action.equals("deviceId")) {
            callbackContext.success(service.getDeviceId());
            return true;
        } else if(action.equals("goKakaoLink")) {
            callbackContext.success();
            service.sendKakaoLink(args.getString(0), args.getString(1));
            return true;
        } else if(action.equals("goWeb")) {
            callbackContext.success();
            service.openUrl(args.getString(0));
            return true;
        } else if(action.equals("widgetCustNo")) {
            // Here the save runs first, so success is sent only after saveWidgetCustNo returns.
            service.saveWidgetCustNo(args.getString(0));
            callbackContext.success();
            return true;
        } else if(action.equals("refreshWidget")) {
            service.updateWidgets();
            callbackContext.success();
            return true;
        } else if(action.equals("sendMail")) {
            service.sendEmail(args.getString(0));
            callbackContext.success();
            return true;
        } else if(action.equals("goStore")) {
            callbackContext.success();
            service.openUri(args.getString(0));
            return true;
        } else if(action.equals("worknetShortcut")) {
            callbackContext.success();
            service.createHomeShortcut(args.getString(0));
            return true;
        } else if(action.equals("setAutoLoginId")) {
            callbackContext.success();
            service.setAutoLoginId(args.getString(0));
            return true;
        } else if(action.equals("getAutoLoginId")) {
            callbackContext.success(service.getAutoLoginId());
            return true;
        } else if(action.equals("savePDFFile")) {
            // The whole args array is passed on unchanged.
            service.openPdfDownload(args);
            callbackContext.success();
            return true;
        } else if(action.equals("kakaoLogin")) {
            // No reply is sent here; the manager holds callbackContext and answers it itself.
            service.startKakaoLogin(callbackContext);
            return true;
        } else if(action.equals("naverLogin")) {
            service.startNaverLogin(cordova.getActivity(),callbackContext);
            return true;
        } else if(action.equals("deviceRegistration")) {
            // Neither this action nor initDeviceRegistration sends a reply or passes the callback
            // on, so the JavaScript callback for them never fires from here.
            service.registerDevice(args.getString(0));
            return true;
        } else if (action.equals("calendarSync")) {
            service.addCalendarEvent(callbackContext, cordova.getActivity(), args);
            return true;
        } else if(action.equals("checkGpsOnOff")) {
            service.checkGpsEnabled(cordova.getActivity(), callbackContext);
            return true;
        } else if(action.equals("geolocationPermissionCheck")) {
            service.checkGeolocationPermission(cordova.getActivity(), callbackContext);
            return true;
        } else if(action.equals("gpsSetting")) {
            service.enableGpsSetting(cordova.getActivity(), callbackContext);
            return true;
        } else if(action.equals("showGeolocationPermissionDialog")) {
            service.requestGeolocationPermission(cordova.getActivity(), callbackContext);
            return true;
        } else if(action.equals("appDetailSetting")) {
            service.openAppSettings(cordova.getActivity(),callbackContext);
            return true;
        } else if(action.equals("initDeviceRegistration")) {
            service.initDeviceRegistration();
            return true;
        } else if(action.equals("versionName")) {
            callbackContext.success(service.getVersionName(cordova.getActivity()));
            return true;
        } else if (action.equals("openKakaoMap")) {
            // The three map and navigation actions receive only the activity and args, and send no
            // reply.
            service.navigateDaumMap(cordova.getActivity(), args);
            return true;
        } else if(action.equals("openNaverMap")) {
            service.navigateNaverMap(cordova.getActivity(), args);
            return true;
        } else if(action.equals("openKakaoNavi")) {
            service.navigateKakaoNavi(cordova.getActivity(), args);
            return true;
        } else if(action.equals("showShareDialog")) {
            // Values are converted with toString, so a number such as 5 arrives as the text "5". A
            // missing index throws JSONException.
            String text = args.get(0).toString();
            String url = args.get(1).toString();

            service.shareText(cordova.getActivity(), text, url);
            return true;
         } else if(action.equals("visibleIntroView")) {
            // callbackContext and args are passed on, so setActivityVisibility is responsible for
            // the reply.
            service.setActivityVisibility(cordova.getActivity(), callbackContext, args);

            return true;
        }
        return false;
    }
}
