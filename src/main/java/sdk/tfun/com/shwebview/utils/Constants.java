/*
 * Shared mutable state kept in public static fields that any code may read or reassign;
 * UploadUtils, for example, builds its event URL from UID, GOOGLE_ADVERTISING_ID and SYS_TYPE and
 * checks COLLECTIONFB before logging to Facebook. The string fields start empty and the flags
 * start at fixed defaults.
 */
package sdk.tfun.com.shwebview.utils;

/**
 * 全局常量与登录后的会话信息
 */
public class Constants {
    public static String GOOGLE_ADVERTISING_ID = "";
    public static String DEVICE_INFO = "";
    public static String UNAME = "";
    public static String UID = "";
    public static String TOKENID = "";
    public static String TIMESTAMP = "";
    public static String GOOGLE_KEY = "";

    public static boolean REMEMBER_ACCOUNT = true;
    public static boolean OPEN_LOGIN_WINDOW = false;
    public static boolean COLLECTIONFB = false;
    public static boolean IS_GOOGLE_LOGIN = false;
    public static boolean HAS_ACCOUNT = false;

    public static final String FB_SHARE_OPTIONS = "fb_share_options";
    public static final String SYS_TYPE = "android";
    public static final String FLAG_FLOAT_Fb = "icon_fb";
    public static final String JUMP_URL = "jump_url";
}
