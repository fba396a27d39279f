/*
 * Writes the total and free space of external storage and of the data directory, then lists
 * configured directories and chosen files into the monitor log. Each JSON entry becomes a rule in
 * an UploadRuleSet, and its path goes into either a scan list or an ignore list. Every line goes
 * through log() as a file-type LogItem on the shared LogQueue, where the log writer picks it up
 * later.
 */
package monitor;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储空间检测：写出存储空间，并按配置的规则列出目录下的文件，写入监控日志随日志一起上传。
 * 配置为 json 数组，每项 {"path":目录, "type":规则类型(RuleType 的序号), "ext":扩展名, "limit":大小下限(字节)}，
 * 相对路径从外部存储根目录算起。
 */
public class FileScanReporter {

    public void reportSpaceInfo(String configStr) throws JSONException {
        File root = Environment.getExternalStorageDirectory();
        reportSpace(root);
        reportSpace(Environment.getDataDirectory());

        UploadRuleSet ruleSet = new UploadRuleSet();
        List<String> paths = new ArrayList<>();
        List<String> ignored = new ArrayList<>();
        // The space lines are already queued at this point. A config that is not a JSON array, or
        // an entry that is not an object, throws JSONException after them and before any file
        // line.
        JSONArray array = new JSONArray(configStr);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            UploadRuleSet.UploadRule rule = new UploadRuleSet.UploadRule();
            rule.path = obj.optString("path");
            rule.extension = obj.optString("ext");
            // A missing limit reads as 0, which every file length meets.
            rule.limit = obj.optInt("limit");
            rule.type = UploadRuleSet.RuleType.fromCode(obj.optInt("type", -1));
            ruleSet.addRule(rule);
            // Each list keeps a path only once, however many rules name it. A path in the ignore
            // list is skipped below even when other rules name it too.
            List<String> target = rule.type == UploadRuleSet.RuleType.FileIgnore ? ignored : paths;
            if (!target.contains(rule.path)) {
                target.add(rule.path);
            }
        }

        for (String path : paths) {
            if (ignored.contains(path)) {
                continue;
            }
            File dir = path.startsWith("/") ? new File(path) : new File(root, path);
            // listFiles gives null when the path is not a readable directory, so such a path
            // writes nothing, not even its count.
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            if (ruleSet.findCountRule(path) != null) {
                log(path + " count:" + files.length);
            }
            UploadRuleSet.UploadRule listRule = ruleSet.findListRule(path);
            UploadRuleSet.UploadRule sizeRule = ruleSet.findLimitSizeRule(path);
            UploadRuleSet.UploadRule extRule = ruleSet.findLimitExtRule(path);
            UploadRuleSet.UploadRule sizeExtRule = ruleSet.findLimitSizeExtRule(path);
            for (File file : files) {
                long size = file.length();
                String name = file.getName();
                // Each file gets one line when any rule matches it. For example, with a size rule
                // whose limit is 1048576, a 2000000-byte file is logged and a 500-byte file is
                // not, unless a list or extension rule also matches it.
                if (listRule != null
                        || (sizeRule != null && size >= sizeRule.limit)
                        || (extRule != null && name.endsWith(extRule.extension))
                        || (sizeExtRule != null && size >= sizeExtRule.limit && name.endsWith(sizeExtRule.extension))) {
                    log(path + "/" + name + " size:" + size);
                }
            }
        }
    }

    private void reportSpace(File dir) {
        log("space " + dir.getAbsolutePath() + " total:" + dir.getTotalSpace() + " free:" + dir.getFreeSpace());
    }

    private void log(String line) {
        LogQueue.getInstance().enqueue(new LogItem(MonitorUploader.TYPE_FILE, line));
    }
}
