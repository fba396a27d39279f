/*
 * Delivers a report only by showing the collector's user message as a toast.
 */
package com.torbedor.report.report;

import com.torbedor.iReader.app.APP;

import report.core.BaseReport;

public class ToastReporter implements Reporter {

    @Override
    public void report(BaseReport collector) {
        APP.showToast(collector.getUserMessage());
    }
}
