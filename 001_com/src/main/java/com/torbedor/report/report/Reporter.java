/*
 * Delivery strategy ReportSender applies to a fully built collector.
 */
package com.torbedor.report.report;

import report.core.BaseReport;

/**
 * <p>
 * 上报者
 * 
 */
public interface Reporter {

    void report(BaseReport collector);
}
