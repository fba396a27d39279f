/*
 * Returns a new reporter instance on each call, chosen by severity.
 */
package com.torbedor.report.report;

import com.torbedor.report.Severity;

/**
 * 构建上报
 */
public class ReporterFactory {

    /**
     * INFO maps to a toast, WARNING to confirm-then-upload and ERROR to a direct upload. A null
     * severity returns null, which ReportSender skips.
     */
    public static Reporter create(Severity severity) {
        Reporter reporter = null;
        if (severity != null) {
            if (severity == Severity.INFO) {
                reporter = new ToastReporter();
            } else if (severity == Severity.WARNING) {
                reporter = new ErrorUploadReporter();
            }else if (severity == Severity.ERROR) {
                reporter = new ZipReporter();
            }
        }

        return reporter;
    }
}
