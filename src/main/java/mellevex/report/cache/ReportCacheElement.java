/*
 * Keeps a parsed report template in memory along with the file's modification time, so it is
 * re-parsed only when the file on disk changes. Subclasses supply the path through getFileName and
 * decide in getContent when to call isUpToDate and update.
 */
package mellevex.report.cache;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.report.ReportPart;
import mellevex.util.Syslog;

import java.io.File;

//------------------------------------------- ReportCacheElement

abstract class ReportCacheElement {
    protected ReportPart content;
    protected long timeStamp;
    
    protected static final boolean DEBUG = true;
    protected static Syslog m_logger =
        new Syslog("", 0,IMEnv.getEnv("LOG_FACILITY"));
    protected void debug(String msg) {
          // Messages go out at syslog level 7, prefixed with the runtime subclass.
          if(DEBUG) m_logger.syslog(7, this.getClass() + ": " + msg);
    }
    
    abstract public String getFileName();
    
    /**
     * Checks that the file exists first, so a missing template raises IMException instead of
     * failing inside the parser. It then parses the file and records its modification time.
     */
    public void update() throws Exception {
        String fName = getFileName();
        if(!(new File(fName)).exists()) {
            throw new IMException("The file \""+fName+"\" not found!!!");
        }
        content = ReportPart.parseFile(fName);
        timeStamp = (new File(fName)).lastModified();
    }
    public boolean isUpToDate() {
        // Uses equality, not a newer-than test, so any change to the modification time triggers a
        // re-parse, even one that moves it back.
        boolean retVal = (new File(getFileName())).lastModified() == timeStamp;
        debug("File "+getFileName()+" is"+(retVal ? "" : " not")+" upToDate...");
        return retVal;
    }
    
    abstract public ReportPart getContent() throws Exception;
}
