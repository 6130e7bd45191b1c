/*
 * Caches a report template at a fixed path given at construction, which parses the file at once so
 * content is ready from the first call. The constructor flag decides whether getContent later
 * checks the modification time and re-parses on change, or keeps serving the first parse.
 */
package mellevex.report.cache;

import mellevex.exception.IMException;
import mellevex.report.ReportPart;

import java.io.File;

public class UserReportCacheElement extends ReportCacheElement {
    private String fileName;
    boolean shouldUpdate;
    
    public String getFileName() {
        return fileName;
    }
    public UserReportCacheElement(String fName, boolean u) throws Exception {
        super();
        if(!(new File(fName)).exists()) {
            throw new IMException("The file \""+fName+"\" not found!!!");
        }
        shouldUpdate = u;
        content = ReportPart.parseFile(fName);
        fileName = fName;
        timeStamp = (new File(fileName)).lastModified();
    }
    
    public ReportPart getContent() throws Exception {
        // When shouldUpdate is false, the file is never checked again, even after it is edited or
        // deleted.
        if(shouldUpdate && !isUpToDate()) update();
        return content;
    }
}
