package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;

/**
 * Folder entry without reference counter class.
 */
public class FolderEntryWithoutReference extends IntegrityError {
    String m_study;
    String m_folder;
    
    /**
     * This is the constructor of a class you can use to represent foldercard which have no reference counter.
     * @param storeable
     * @param folder
     */
    public FolderEntryWithoutReference(String storeable, String folder){
        m_study = storeable;
        m_folder = folder;
    }
    
    public String toString(){
        return "Folder study table entry without STUDYDB reference: " + m_folder;
    }
    
    public int calcRecoveryMethod(ErrorList cfg) throws IOException{
            m_settingName = "Reference.STUDYDB.MissingFolderReference." + m_folder.replace(' ', '.');
            m_validSettings.add("addReference");
            m_settingValue = cfg.getSetting(m_settingName, m_validSettings);
            m_recoveryMethod = m_settingValue;
        return 0;
    }
    
    public int recover() throws IOException {
        DEBUG("Recovering FolderEntryWithoutReference started. Recovery method is " + m_recoveryMethod);
        if (m_recoveryMethod == null)
            return 2;
        if ("addReference".equals(m_recoveryMethod)) {
            // adding folder reference to studydb
            DEBUG("Add folder reference to STUDYDB");
            boolean success = ReferenceCounter.addReference("STUDYDB", m_study, m_folder);
            if (!success) {
                DEBUG("Adding folder reference to STUDYDB reference counter failed");
                return 2;
            }
        }
        else {
            DEBUG("Invalid recovery method for Folder Entry Without Reference Error: " + m_recoveryMethod);
            return 2;
        }
        return 0;
    }
    
    /**
     * The compare method for FolderEntryWithoutReference objects.
     * order for FolderEntryWithoutReference: m_study, then m_folder
     * @param object The object you want to compare this instance
     * @return <p> 0 - the objects are equal. <br> negative - this sorts before <b>object</b>. <br> positive - this sorts after <b>object</b>. </p>
     */
    public int compareTo(IntegrityError object)
    throws ClassCastException {
        int ret = super.compareTo(object);
        if (ret != 0)
            return ret;
        FolderEntryWithoutReference errObject = (FolderEntryWithoutReference)object;
        if (!m_study.equals(errObject.m_study))
            return m_study.compareTo(errObject.m_study);
        return m_folder.compareTo(errObject.m_folder);
    }
}
