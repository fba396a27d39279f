/*
 * Asks the server which messaging tasks to run and then schedules the tasks it returns.
 * dispatchTask builds a form body in a set order: a stored forced-refresh list comes first, then
 * the ids and versions of cached tasks that are due, and otherwise a default request from
 * ChannelSession. It appends the old-user flag and posts the body to the init URL. When the
 * response body arrives, parseTask turns each returned entry into a Tasker that AlarmChannel runs.
 * An entry whose version matches the cached copy only refreshes that cache instead. The response's
 * date header also sets NetConfig.serverTimeOffset.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginUpdater;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.NetConfig;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitMessageTasker extends Tasker {

    /**
     * Sent unchanged as the oldUsr parameter, so a null value is posted as the text "null".
     */
    private String oldUser;
    /**
     * Created fresh on each dispatch; the listener and the final post both go through this
     * instance.
     */
    private HttpChannel httpChannel;

    public InitMessageTasker(int task, String oldUser) {
        super(task);
        this.oldUser = oldUser;
        enabled = true;
    }

    @Override
    public void dispatchTask() {
        // Stays null when the body is blank or encoding fails, and the length check after the try
        // then skips the post.
        byte[] datas = null;
        try {
            String param = buildRequestParams();
            if (StringUtil.isBlank(param)) {
                return;
            }
            // Starts with "&", so it only forms a valid body because param already holds at least
            // "tasks=...&versions=...".
            String taskUrlRequestUserTag = buildOldUserParam();
            param += taskUrlRequestUserTag;
            LOG.I("LOG", "Execute:" + param);
            httpChannel = new HttpChannel();
            httpChannel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase client, int what, Object data) {
                    // On event 6 the payload is the raw response body: the init flag is set first,
                    // then each element of the "data" array is parsed, and entries that parseTask
                    // rejects are skipped.
                    if (what == 6) {
                        try {
                            AlarmChannel.getInstance().setTaskInit(true);
                            String result = new String((byte[]) data, "UTF-8");
                            JSONObject obj = new JSONObject(result);
                            LOG.I("LOG", "result:" + result);
                            //解析数据，配置task并执行
                            JSONArray array = obj.optJSONArray("data");
                            // A missing "data" array gives size 0, so nothing is scheduled but the
                            // init flag is still set.
                            int size = array == null ? 0 : array.length();
                            for (int i = 0; i < size; i++) {
                                obj = array.getJSONObject(i);
                                Tasker tasker = parseTask(obj);
                                if (tasker != null) {
                                    AlarmChannel.getInstance().runTask(tasker);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (what == 10) {
                        // On event 10 the payload is the header map. For example, a server date 5
                        // s ahead of the local clock stores an offset of +5000 ms under
                        // ServerDateLen.
                        @SuppressWarnings("unchecked")
                        Map<String, String> headrs = (Map<String, String>) data;
                        if (headrs == null || headrs.isEmpty()) {
                            return;
                        }
                        String time = headrs.get("date");
                        if (!StringUtil.isBlank(time)) {
                            try {
                                // The deprecated string constructor throws on an unparsable date;
                                // the Throwable catch keeps the old offset in that case.
                                Date date = new Date(time);
                                long startTime = date.getTime();
                                NetConfig.serverTimeOffset = startTime - System.currentTimeMillis();
                                SPHelperTemp.getInstance().setLong("ServerDateLen", NetConfig.serverTimeOffset);
                                LOG.I("LOG", "time:" + startTime);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (what == 0) {
                        AlarmChannel.getInstance().getTaskInit();
                    }
                }

            });
            datas = param.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (datas == null || datas.length == 0) {
            return;
        }
        // Only the package name is added here; any further common query parameters come from
        // URL.appendURLParam before posting.
        StringBuilder sb = new StringBuilder(URL.URL_INIT_MSG_TASK);
        String pkg = APP.getAppContext().getPackageName();
        if (pkg != null) {
            sb.append("?package=" + pkg);
        } else {
            sb.append("?package=");
        }
        httpChannel.postBytesWithoutEncoding(URL.appendURLParam(sb.toString()), datas);
    }

    /**
     * Returns a configured Tasker, or null when obj is null, parsing fails, or the cached copy
     * already has the server's version.
     */
    private Tasker parseTask(JSONObject obj) {
        Tasker tasker = null;
        if (obj == null) {
            return tasker;
        }
        try {
            // Missing fields fall back to defaults: id 0, interval 0, empty version and data,
            // disabled, and route 0 (local).
            int taskId = obj.optInt("task", 0);
            long interval = obj.optInt("interval", 0);
            String taskVersion = obj.optString("version", "");
            boolean isEnable = obj.optString("flag", "N").equalsIgnoreCase("Y");
            long preTime = obj.optLong("preTime", 0);
            String taskInfor = obj.optString("data", "");
            int route = obj.optInt("route", 0);
            // The cached JSON is the one Tasker.buildPayload wrote, so it has the same version and
            // data keys.
            String content = TaskFileStore.getInstance().readTaskContent(String.valueOf(taskId));
            if (!StringUtil.isEmpty(content)) {
                JSONObject cachedTask = new JSONObject(content);
                String version = cachedTask.optString("version", "");
                String oldMsg = cachedTask.optString("data", "");
                LOG.I("LOG", "TaskId:" + taskId + " Version:" + version + " equalsIgnoreCase:" + version.equalsIgnoreCase(taskVersion));
                // The comparison ignores case, so cached "A1" and server "a1" count as the same
                // version; the old and new data are then handed to notifyTaskUpdated instead of
                // creating a new task.
                if (version.equalsIgnoreCase(taskVersion)) {
                    TaskFileStore.getInstance().refreshPreTime(String.valueOf(taskId));
                    AlarmChannel.getInstance().notifyTaskUpdated(taskId, taskVersion,
                            TaskFileStore.getInstance().getTaskPath(String.valueOf(taskId)), oldMsg, taskInfor);
                    return null;
                }
            }
            tasker = new Tasker(taskId);
            tasker.configure(preTime, interval, isEnable, taskVersion, taskInfor, route);
        } catch (Exception e) {
            // Any parse or store failure drops only this entry; the caller's loop carries on with
            // the next one.
            tasker = null;
            e.printStackTrace();
        }
        return tasker;
    }

    private String buildOldUserParam() {
        return "&oldUsr=" + oldUser;
    }

    /**
     * Returns "" when there is nothing to ask for, and dispatchTask then skips the request. A
     * non-blank refresh list always wins over the cached tasks.
     */
    private String buildRequestParams() {
        // Each returned file's name holds the task id after the first underscore, and that id is
        // used to read its content below.
        List<File> cacheFiles = TaskFileStore.getInstance().deleteStaleFiles();
        int taskSize = cacheFiles == null ? 0 : cacheFiles.size();
        LOG.I("LOG", "FileList:" + taskSize);
        String forceUpdate = buildRefreshParams();
        if (!StringUtil.isBlank(forceUpdate)) {
            LOG.I("LOG", "force:" + forceUpdate);
            return forceUpdate;
        }
        if (taskSize == 0) {
            LOG.I("LOG", "initTaskIds");
            // With no cached task files, the request body comes entirely from ChannelSession.
            forceUpdate = ChannelSession.buildTaskRequest();
        } else {
            StringBuilder taskIds = new StringBuilder();
            StringBuilder versions = new StringBuilder();
            for (int i = 0; i < taskSize; i++) {
                File file = cacheFiles.get(i);
                String fileName = file.getName();
                // For example, a file named "task_12" gives the id "12"; names without an
                // underscore are ignored.
                String[] result = fileName.split("_");
                if (result == null || result.length < 2) {
                    continue;
                }
                String content = TaskFileStore.getInstance().readTaskContent(result[1]);
                String[] s = checkDueTask(content, result[1]);
                if (s == null || s.length <= 1) {
                    continue;
                }
                taskIds.append(s[0]);
                taskIds.append(",");
                // A blank version is sent as "0". So cached tasks 3 (version "2") and 5 (version
                // "") yield tasks "3,5" and versions "2,0".
                versions.append(StringUtil.isBlank(s[1]) ? "0" : s[1]);
                versions.append(",");
            }
            // Ids reported as missing are always requested with version "0", so the server treats
            // them as having no cached copy.
            Integer[] tasks = ChannelSession.getMissingTaskIds();
            int missLen = tasks == null ? 0 : tasks.length;
            for (int j = 0; j < missLen; j++) {
                taskIds.append(tasks[j]);
                taskIds.append(",");
                versions.append("0");
                versions.append(",");
            }
            int taskLen = taskIds.length();
            int verLen = versions.length();
            // Both lists grow together, so an empty one means no due or missing tasks at all.
            if (taskLen == 0 || verLen == 0) {
                return "";
            }
            // Removes the trailing comma left by the append loops above.
            taskIds.deleteCharAt(taskLen - 1);
            versions.deleteCharAt(verLen - 1);
            String pluginStr = null;
            try {
                // This is a substring test on the joined id text, not a comparison against each id
                // in turn.
                if (taskIds.indexOf(String.valueOf(17)) >= 0) {
                    HashMap<String, Double> dataList = new HashMap<String, Double>();
                    ConcurrentHashMap<String, Plug_Manifest> installedList = PluginManager.getInstalledPlugin();
                    HashMap<String, Double> pluginList = PluginManager.getDefaultPlugin();
                    if (pluginList != null) {
                        dataList.putAll(pluginList);
                    }
                    if (installedList != null) {
                        Set<String> keySet = installedList.keySet();
                        for (String s : keySet) {
                            // Installed plugins overwrite the defaults only with a higher version,
                            // so a default 1.0 and an installed 1.2 report 1.2.
                            Double version = installedList.get(s).getVersion();
                            if (dataList.containsKey(s)) {
                                if (dataList.get(s) < version) {
                                    dataList.put(s, version);
                                }
                            } else {
                                dataList.put(s, version);
                            }
                        }
                    }
                    //判断强制更新的插件在启动即更新列表中也被强制更新过，是就需要去除
                    HashMap<String, Double> startUpdatePlugins = PluginUpdater.getInstance().getForceUpdateList();
                    // Plugins already on the forced-update list are left out entirely, whatever
                    // their version.
                    if (startUpdatePlugins != null) {
                        Set<String> temp = startUpdatePlugins.keySet();
                        for (String name : temp) {
                            if (dataList.containsKey(name)) {
                                dataList.remove(name);
                            }
                        }
                    }
                    if (dataList != null) {
                        //拼装数据
                        JSONObject obj = new JSONObject();
                        JSONArray arry = new JSONArray();
                        JSONObject plugin = null;
                        // Builds the array of {"id":name,"version":number} objects, one per
                        // remaining plugin.
                        for (String key : dataList.keySet()) {
                            plugin = new JSONObject();
                            try {
                                plugin.put("id", key);
                                plugin.put("version", dataList.get(key));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            arry.put(plugin);
                        }
                        // The array is sent under the key "17", e.g.
                        // {"17":[{"id":"p","version":1.2}]}, as the data parameter.
                        obj.put(String.valueOf(17), arry);
                        pluginStr = obj.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return buildTaskParams(taskIds.toString(), versions.toString(), pluginStr);
        }
        return forceUpdate;
    }

    /**
     * Returns {taskId, version} when the cached task should be re-requested, or null when it
     * should not. Content that cannot be parsed as JSON also returns null.
     */
    private String[] checkDueTask(String content, String taskId) {
        try {
            JSONObject object = new JSONObject(content);
            int taskIdNum = object.getInt("task");
            String version = object.getString("version");
            String flag = object.getString("flag");
            long interval = object.getLong("interval");
            // A missing preTime counts as now, so the interval check cannot pass for that task.
            long preTime = object.optLong("preTime", System.currentTimeMillis());
            long now = System.currentTimeMillis();
            // Interval is in seconds. With an interval of 60 and a preTime 120000 ms ago, 120000 >
            // 60000 holds, so the task is due if its flag is "y".
            boolean condition1 = (interval > 0) && (now - preTime) > interval * 1000 && flag.equalsIgnoreCase("y");
            // Known tasks are also re-requested whenever AlarmChannel has not yet been marked
            // initialised, whatever their interval.
            boolean condition2 = ChannelSession.isKnownTask(taskIdNum) && !AlarmChannel.getInstance().getTaskInit();
            return (condition1 || condition2) ? new String[]{String.valueOf(taskIdNum), version} : null;
        } catch (Exception e) {
            // Unreadable or incomplete content removes the stored task, so it is not retried on
            // later dispatches.
            TaskFileStore.getInstance().deleteTask(taskId);
            return null;
        }
    }

    /**
     * Reads {"refresh":[{"id":..,"ver":..}]} from preferences; a missing, empty or unparsable
     * value yields "".
     */
    private String buildRefreshParams() {
        String value = SPHelperTemp.getInstance().getString("push_refresh_pull", "");
        String param = "";
        try {
            JSONObject object = new JSONObject(value);
            JSONArray versions = object.optJSONArray("refresh");
            int size = versions == null ? 0 : versions.length();
            StringBuilder taskIds = new StringBuilder();
            StringBuilder taskVersions = new StringBuilder();
            for (int i = 0; i < size; i++) {
                JSONObject obj = versions.getJSONObject(i);
                // Entries without an id or version are sent as "0".
                String id = obj.optString("id", "0");
                String version = obj.optString("ver", "0");
                taskIds.append(id + ",");
                taskVersions.append(version + ",");
            }
            int taskLen = taskIds.length();
            int verLen = taskVersions.length();
            if (taskLen != 0 && verLen != 0) {
                taskIds.deleteCharAt(taskLen - 1);
                taskVersions.deleteCharAt(verLen - 1);
                // No plugin data is attached to a forced refresh request.
                param = buildTaskParams(taskIds.toString(), taskVersions.toString(), null);
            }
        } catch (Exception e) {
        }
        return param;
    }

    /**
     * For example, ids "3,5", versions "2,0" and data "{}" give "tasks=3,5&versions=2,0&data={}".
     * A blank id or version list gives "".
     */
    private String buildTaskParams(String taskIds, String versions, String data) {
        if (StringUtil.isBlank(taskIds) || StringUtil.isBlank(versions)) {
            return "";
        }
        StringBuilder params = new StringBuilder();
        params.append("tasks=" + taskIds);
        params.append("&versions=" + versions);
        if (!TextUtils.isEmpty(data)) {
            params.append("&data=" + data);
        }
        return params.toString();
    }
}
