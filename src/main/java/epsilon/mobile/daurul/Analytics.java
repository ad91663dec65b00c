/*
 * Holds the shared screen names and event labels given to the analytics tracker;
 * ForgotPasswordActivity sets SCREEN_FORGOT_PASSWORD as its tracker screen name.
 */
package epsilon.mobile.daurul;

public class Analytics {

    public static String SCREEN_LOGIN = "Login Screen";
    public static String SCREEN_LIBRARY = "Library Screen";
    public static String SCREEN_STORE = "Store Screen";
    public static String SCREEN_VIDEO = "Video Screen";
    public static String SCREEN_CAMPAIGN = "Campaign Screen";
    public static String SCREEN_ISSUE_INFO = "Issue Info Screen";
    public static String SCREEN_FORGOT_PASSWORD = "Forgot Password Screen";
    /**
     * The category and action labels for button-press events, separate from the screen names
     * above.
     */
    public static String EVENT_CAT_UI_ACTION = "ui_action";
    public static String EVENT_ACTION = "button_press";

}
