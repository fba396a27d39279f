/*
 * Holds topic name strings; a topic is the value HttpPoster sends in the topic field of its
 * request body.
 */
package logupload;

public class TopicNames {

    /**
     * Only this constant is final. Every other field is a mutable static, so any code can reassign
     * a topic at runtime and every later reader sees the new value.
     */
    public static final String FAILED_SILENT_TOPIC = "android.ireader.failed.slient"; // 静默上传的topic
    /**
     * Same text as the field name HttpPoster uses for the topic in its request body.
     */
    public static String TOPIC_KEY_NAME = "topic";
    public static String USER_STATIC_TOPIC = "android.ireader.user.static";
    public static String USER_BEHAVIOR_TOPIC = "android.ireader.user.behavior";
    public static String USER_BEHAVIOR_V2_TOPIC = "android.ireader.user.behaviorv2";
    public static String EXCEPTION_TOPIC = "android.ireader.exception";
    public static String USER_FEEDBACK_TOPIC = "android.ireader.user.feedback";
    public static String NETWORKING_EXCEPTION_TOPIC = "android.ireader.networking.exception";
    public static String TREADER_USER_BEHAVIOR_TOPIC = "android.treader.user.behavior";
    public static String TREADER_EXCEPTION_TOPIC = "android.treader.exception";
    public static String CLICKLOG_TOPIC = "android.ireader.clicklog ";
    public static String LOCALTXT_UPLOAD_TOPIC = "android.ireader.localtxt.upload";
    public static String REALTIME_EVENT_TOPIC = "android.ireader.realtime.event";
    public static String FAILED_RESEND_TOPIC = "ireader.failed.resend";
    public static String USER_CLICK_TOPIC = "ireader.user.click";
    public static String USER_SHOWN_RT_TOPIC = "ireader.user.shown.rt";
    public static String USER_SHOWN_TOPIC = "ireader.user.shown";
    public static String USER_ALLAPPS_TOPIC = "ireader.user.allapps";
    public static String USER_CLIENTDATA_TOPIC = "android.ireader.user.clientdata";
    public static String USER_EXPERIENCE_TOPIC = "android.ireader.user.experience";
    public static String FAILED_TOPIC = "android.ireader.failed";
    public static String READING_PARTY_PLAY_TOPIC = "app.reading_party.play";
    public static String LOCAL_REC_TOPIC = "book.local.rec";
}
