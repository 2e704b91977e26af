/*
 * Holds app-wide settings as static members: the server addresses for REST and web-service calls,
 * the test and debug switches, the update timeouts, the shared-preferences file name and its keys,
 * and a static slot for the main activity.
 */
package com.branebex.entrix;

public class Entrix {

    // Assignable, so a run points them at another server.
    public static String API_REST_URL = "https://www.app-main.example/APIService/api";
    public static String API_REST_URL_BACKUP = "https://www.app-backup.example/APIService/api";
    public static String API_REST_TEST_URL = "https://www.app-backup.example/APIServiceTEST/api";


    public static boolean WEBTEST_MODE = false;

    public static boolean DEBUG_MODE = false;

    // 48 and 72 hours in milliseconds
    public static final long LASTUPDATED_WARNING_TIMEOUT = 1000 * 60 * 60 * 48;
    public static final long LASTUPDATED_ERROR_TIMEOUT = 1000 * 60 * 60 * 72;

    public static final String APP_WS_URL = "https://www.app-main.example/WSService/WSService.asmx";
    public static final String APP_WS_URL2 = "https://www.app-backup.example/WSService/WSService.asmx";
    public static final String APP_WS_NAMESPACE = "http://tempuri.org/";

    public static final String APP_PRIVACY_URL = "https://www.app-site.example/politica-privacidad-app.asp";

    /**
     * EntrixApplication opens this preferences file and stores pending events under
     * UPK_PENDINGEVENTS as one semicolon-joined string.
     */
    public static final String USER_PREFERENCES = "EntrixPrefs";
    public static final String UPK_PHONE = "phone";
    public static final String UPK_PHONEINFO = "phoneInfo";
    public static final String UPK_LASTUPDATED = "lastUpdated";
    public static final String UPK_DEVICETOKEN = "deviceToken";
    public static final String UPK_PENDINGEVENTS = "pendingEvents";

    public static MainActivity theApp;

    public static int VERSION_SENTINEL = 1;
    public static final boolean CAR_AUTO = true;

}
