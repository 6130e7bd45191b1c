/*
 * Serves the system-wide report template, working out its path on every call from the system
 * settings and re-parsing whenever the file's modification time differs from the cached one.
 */
package mellevex.report.cache;

import mellevex.imsession.IMEnv;
import mellevex.report.ReportPart;
import mellevex.util.IMProperties;

import java.io.File;

public class SystemReportCacheElement extends ReportCacheElement {
    public String getFileName() {
        String userDefault = IMProperties.readValueFromFile(IMEnv.getEnv("USERS_DATA")+"/@system/settings.cfg", "template");
        if(!userDefault.endsWith(".xml")) {
        	userDefault += ".xml";
        }
        // For example, a setting of report resolves to REPORT_TEMPLATE/report.xml; if that file is
        // missing, the bundled testReport.xml under CLASSES_HOME is used.
        String tmp = IMEnv.getEnv("REPORT_TEMPLATE")+"/"+userDefault;
        if(!(new File(tmp)).exists()) {
            tmp = IMEnv.getEnv("CLASSES_HOME")+"/mellevex/report/testReport.xml";
        }
        return tmp;
    }
    public ReportPart getContent() throws Exception {
        // timeStamp starts at zero, so the first call finds an existing file out of date and
        // parses it.
        if(!isUpToDate()) update();
        return content;
    }
}
