/*
 * Limits each report kind to three sends per calendar day, using a stored date and counter per
 * field in SPHelperTemp. Accepted reports go to ThreadPoolHelper, where the field's collector
 * class is built by reflection. The reporter picked for that collector's severity then delivers
 * it. Open-book data is uploaded before the limit is checked, so it is sent even when the report
 * itself is dropped. pickHost supplies the upload base that ZipReporter posts to.
 */
package com.torbedor.report;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.report.report.ReportField;
import com.torbedor.report.report.Reporter;
import com.torbedor.report.report.ReporterFactory;

import report.core.BaseReport;
import report.openbook.OpenBookUploader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Random;

/**
 * <p>
 * 报告发送
 * 
 * 
 */
public class ReportSender {

    /**
     * Static synchronized, so two callers of this method cannot both read the same day count
     * before either writes it back. A null field or null data drops the report with no trace.
     */
    public static synchronized void report(final ReportField field, final Map<String, String> reportData) {
        if (field == null || reportData == null)
            return;
        // Code 2 belongs to OPEN_BOOK in ReportField.
        if (field.getCode() == 2) {
            // 打开图书时上传数据
            OpenBookUploader.getInstance().upload(reportData);
        }

        SPHelperTemp sp = SPHelperTemp.getInstance();
        // Each key ends with the field name, so every report kind keeps its own date and counter.
        String countTime = sp.getString(DAY_TIME_KEY + "_" + field.getName(),"");
        int compare = DATE.compareYMD(DATE.getDateYMD(), countTime);
        // Any result other than 0 means the stored day is not today, so today is stored and the
        // count starts again at 0.
        if (compare != 0) {
            sp.setString(DAY_TIME_KEY + "_" + field.getName(), DATE.getDateYMD());
            sp.setInt(DAY_COUNT_KEY + "_" + field.getName(), 0);
        }
        int dayCount = sp.getInt(DAY_COUNT_KEY + "_" + field.getName(), 0);
        // With MAX_DAILY_COUNT 3, stored counts 0, 1 and 2 pass and become 1, 2 and 3. The fourth
        // call that day sees 3 and is dropped.
        if (dayCount < MAX_DAILY_COUNT) {
            // The count rises before any collection or upload, so a report that later fails still
            // uses up one of the day's sends.
            sp.setInt(DAY_COUNT_KEY + "_" + field.getName(), ++dayCount);
            ThreadPoolHelper.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Class<? extends BaseReport> cls = field.getCollector();
                        Class<?>[] parameterTypes = new Class<?>[] { ReportField.class, Map.class };
                        // Every collector class must have a public (ReportField, Map) constructor.
                        // Without one, NoSuchMethodException is logged and nothing is sent.
                        Constructor<? extends BaseReport> cstr = cls.getConstructor(parameterTypes);
                        BaseReport collector = cstr.newInstance(field, reportData);
                        Severity severity = collector.getSeverity();
                        // The collector's own severity chooses the reporter. A null reporter means
                        // the report is built but never delivered.
                        Reporter reporter = ReporterFactory.create(severity);
                        if (reporter != null) {
                            reporter.report(collector);
                        }
                    } catch (NoSuchMethodException e) {
                        LOG.e("NoSuchMethodException", e);
                    } catch (InstantiationException e) {
                        LOG.e("InstantiationException", e);
                    } catch (IllegalAccessException e) {
                        LOG.e("IllegalAccessException", e);
                    } catch (InvocationTargetException e) {
                        LOG.e("InvocationTargetException", e);
                    } catch (Throwable e) {
                        LOG.e("Exception", e);
                    }
                }
            });

        }

    }

    private static final String DAY_TIME_KEY = "day_report_time";
    private static final String DAY_COUNT_KEY = "day_report_count";
    private static final int MAX_DAILY_COUNT = 3;

    private ReportSender() {
        // Throwing here keeps the class static-only, even against reflective construction.
        throw new AssertionError();
    }

    // The report host is on the app's server setting.
    private static final String[] SERVER_HOSTS = { URL.URL_BASE_PHP + "/" };

    /**
     * With the single entry in SERVER_HOSTS, this always returns that host, which ends in "/" so
     * callers can append a path.
     */
    public static String pickHost() {
        int selected = new Random().nextInt(SERVER_HOSTS.length);
        return SERVER_HOSTS[selected];
    }

}
