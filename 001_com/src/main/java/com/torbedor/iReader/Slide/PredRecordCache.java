/*
 * Process-wide set of received push sub types, loaded once from SPHelper as one comma-joined
 * string. It is written back only when saveRecords is called. The LinkedHashSet keeps the order of
 * first arrival and drops repeats.
 */
package com.torbedor.iReader.Slide;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.StringUtil;

import java.util.LinkedHashSet;

/**
 * The kinds (sub types) of pushed messages received, kept across starts.
 */
public class PredRecordCache {

    private static final String KEY = "pred_records";
    private static PredRecordCache instance;

    private final LinkedHashSet<String> records = new LinkedHashSet<String>();

    private PredRecordCache() {
        // Read only once, in the constructor; records added later exist only in memory until
        // saveRecords runs.
        String saved = SPHelper.getInstance().getString(KEY, "");
        if (!StringUtil.isEmpty(saved)) {
            // The stored string is split at every comma, so a record must not contain a comma;
            // "a,b" loads as two records.
            for (String record : saved.split(",")) {
                records.add(record);
            }
        }
    }

    public static synchronized PredRecordCache getInstance() {
        if (instance == null) {
            instance = new PredRecordCache();
        }
        return instance;
    }

    public synchronized void addRecord(String subType) {
        records.add(subType);
    }

    public synchronized void saveRecords() {
        StringBuilder sb = new StringBuilder();
        for (String record : records) {
            // Commas go only between records, so the set {a, b} is stored as "a,b".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(record);
        }
        SPHelper.getInstance().setString(KEY, sb.toString());
    }
}
