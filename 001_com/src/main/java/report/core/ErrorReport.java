/*
 * Error-level report that adds no attachments of its own, so an archive from build() holds only
 * info.json.
 */
package report.core;

import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import java.util.Map;

public class ErrorReport extends BaseReport {

    public ErrorReport(ReportField messageField, Map<String, String> originData) {
        super(messageField, originData);
    }

    @Override
    public Severity getSeverity() {
        return Severity.ERROR;
    }

    @Override
    public void attachFiles() {

    }
}
