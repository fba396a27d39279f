/*
 * Holds what a placement does: an integer action type, a data string and optional report URLs for
 * show, click and install events. Every field is optional in the JSON, so parse returns an object
 * for any non-null input. Callers check isValid or the has*Report methods before using the values.
 */
package app.ad;

import android.text.TextUtils;

import org.json.JSONObject;

public class AdAction
{
    static final String KEY_ACTION_TYPE = "action_type";
    static final String KEY_DATA = "data";
    static final String KEY_SHOW_REPORT_URL = "show_report_url";
    static final String KEY_CLICK_REPORT_URL = "click_report_url";
    static final String KEY_INSTALL_REPORT_URL = "install_report_url";

    private int actionType;
    private String data;
    private String showReportUrl;
    private String clickReportUrl;
    private String installReportUrl;

    static AdAction parse(JSONObject obj)
    {
        if (null == obj)
            return null;
        AdAction action = new AdAction();
        try
        {
            // Missing keys yield 0 for the type and empty strings for the text fields.
            action.actionType = obj.optInt(KEY_ACTION_TYPE);
            action.data = obj.optString(KEY_DATA);
            action.clickReportUrl = obj.optString(KEY_CLICK_REPORT_URL);
            action.showReportUrl = obj.optString(KEY_SHOW_REPORT_URL);
            action.installReportUrl = obj.optString(KEY_INSTALL_REPORT_URL);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return action;
    }

    public boolean hasClickReport()
    {
        return !TextUtils.isEmpty(clickReportUrl);
    }

    public boolean hasShowReport()
    {
        return !TextUtils.isEmpty(showReportUrl);
    }

    public boolean hasInstallReport()
    {
        return !TextUtils.isEmpty(installReportUrl);
    }

    /**
     * Type 0, which is also the value for a missing key, counts as invalid, as does empty data.
     * Ad.findPlacement relies on this when the platform's showtime is unlimited.
     */
    public boolean isValid()
    {
        return actionType != 0 && !TextUtils.isEmpty(data);
    }

    public int getActionType()
    {
        return actionType;
    }

    public String getData()
    {
        return data;
    }

    public String getClickReportUrl()
    {
        return clickReportUrl;
    }

    public String getShowReportUrl()
    {
        return showReportUrl;
    }

    public String getInstallReportUrl()
    {
        return installReportUrl;
    }

}
