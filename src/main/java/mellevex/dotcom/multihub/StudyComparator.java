/*
 * Compares one study's state across the devices listed in its store state, to find which copy is
 * most complete and where the copies disagree. The constructor loads the device list and owner
 * device, lock sends a lock request to each device, and collectStudyData then loads one StudyData
 * per device into m_studyData and scores them. The data comes from a temp cache file or, when that
 * file is missing, an HTTP request. The query methods all read m_studyData, so they only give
 * meaningful answers after collectStudyData has returned true. getConflictFields and
 * getImagesMissing read every device's entry, so they need it filled for all devices.
 */
package mellevex.dotcom.multihub;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class is used to compare different data about
 * studies received from several devices.
 * The first stage is to collect the data using the function collectStudyData()
 * This must be done only after a successful lock on the study.
 * Once it's done several functions are available to get information about the
 * study from the received data.
 */
public class StudyComparator
{
    /**
     * Weights added to a device's score in calcScores. The owner bonus alone (200) is beaten by
     * any two of the other three, e.g. most objects plus best report status gives 151 + 142 = 293,
     * and even the two smallest give 142 + 133 = 275.
     */
    private final static int SCORE_OWNER_DEVICE = 200;
    private final static int SCORE_MOST_OBJECTS = 151;
    private final static int SCORE_REPORT_STATUS = 142;
    private final static int SCORE_LAST_MODIFIED = 133;

    String m_session;
    String m_study;
    /**
     * Parsed data per device name, filled by collectStudyData; the getters treat a device with no
     * entry as absent and return null or 0.
     */
    Hashtable<String, StudyData> m_studyData;
    String[] m_devices;
    /**
     * OwnerDevice attribute from the store state; it may be null, and addScoreTo ignores a null
     * device.
     */
    String m_ownerDevice;

    public StudyComparator(String session, String study) throws IMException
    {
        m_session = session;
        m_study = study;
        m_studyData = new Hashtable<String, StudyData>();
        m_devices = null;
        m_ownerDevice = null;

        StoreState storeState = new StoreState(m_study);
        storeState.load();
        m_devices = storeState.getDotcomDevices();
        // A null device list means the store state could not be read; failing here keeps every
        // later loop over m_devices from meeting null.
        if(m_devices==null)
        {
            throw new IMException("Error reading the storestate.rec file");
        }
        m_ownerDevice = storeState.getAttribute("OwnerDevice");
    }

    /** Lock all devices
    @param op lock operation
    @return true if success
    */
    public boolean lock(String op,
            String parentSession,
            boolean SystemLock,
            Vector<Properties> out)
        throws SQLException, IOException, IMException
    {
        boolean result = true;
        // Every device is tried even after a failure, so out gets one header per refusing device
        // and result is false if any device refused.
        for(int i=0; i<m_devices.length; ++i)
        {
            Properties requestHeader = new Properties();
            requestHeader.setProperty("IMLockID", m_session);
            Properties header = new Properties();
            StringBuffer body = new StringBuffer();
            body
                .append("cStudy=").append(Helper.URLEncode(m_study))
                .append("&cOp=").append(op)
                .append("&ParentSession=").append(parentSession)
                ;
            if(SystemLock) body.append("&cSystemLock=true");
            Dotcom.getHttpPage(
                m_devices[i],
                "/dotcom/systemLockStudy.jsp",
                body.toString(),
                requestHeader,
                header);
            if(!"OK".equals(header.getProperty("IMLock")))
            {
                // Tag the failing response with its device so the caller can tell which lock
                // failed.
                header.setProperty("DEVICE", m_devices[i]);
                out.add(header);
                result = false;
            }
        }
        return result;
    }

    void addScoreTo(String device, int score)
    {
        if(device == null) return;

        StudyData studyData = m_studyData.get(device);

        // no data was collected for this device.
        if(studyData == null)
        {
            return;
        }
        studyData.addScore(score);
    }

    void calcScores()
    {
        // The first device starts as best in each category, and the loop replaces it only on a
        // strictly greater value, so ties go to the device listed earliest: two devices with 10
        // objects each leave the first one the winner. Every device must have an entry, which
        // collectStudyData ensures before calling here.
        StudyData studyData = m_studyData.get(m_devices[0]);
        int mostNumberOfObjects = studyData.getNumberOfObjects();
        String bestNumberOfObjectsDevice = m_devices[0];
        long mostLatestLastModified = studyData.getLastModified();
        String bestLastModifiedDevice = m_devices[0];
        int mostNumOfInterpretations = studyData.getCumulatedStatus();
        String bestReportDevice = m_devices[0];

        for(int i=1; i<m_devices.length; ++i)
        {
            studyData = m_studyData.get(m_devices[i]);

            if(mostNumberOfObjects < studyData.getNumberOfObjects())
            {
                mostNumberOfObjects = studyData.getNumberOfObjects();
                bestNumberOfObjectsDevice = m_devices[i];
            }
            if(mostLatestLastModified < studyData.getLastModified())
            {
                mostLatestLastModified = studyData.getLastModified();
                bestLastModifiedDevice = m_devices[i];
            }
            if(mostNumOfInterpretations < studyData.getCumulatedStatus())
            {
                mostNumOfInterpretations = studyData.getCumulatedStatus();
                bestReportDevice = m_devices[i];
            }
        }
        addScoreTo(bestNumberOfObjectsDevice, SCORE_MOST_OBJECTS);
        addScoreTo(bestLastModifiedDevice, SCORE_LAST_MODIFIED);
        addScoreTo(bestReportDevice, SCORE_REPORT_STATUS);

        // The owner bonus comes on top of any category wins, e.g. an owner that also has the most
        // objects scores 200 + 151 = 351.
        addScoreTo(m_ownerDevice, SCORE_OWNER_DEVICE);
    }

    /**
     * Creates th list of studyData and subscribes it by the Hastable m_studyData.
     * Before calling this function make sure the study is locked.
     * @param fromCache if true only the cached studyData files are used and
     * no request to getStudyData.jsp is made.
     * @return true if all StudyData received OK. false otherwise.
     */
    public boolean collectStudyData(boolean fromCache) throws IOException, SQLException, IMException
    {
        for(int i=0; i<m_devices.length; ++i)
        {
            StudyData studyData = getStudyData(m_devices[i], fromCache);
            // With fromCache and a missing file this stops early: devices already read stay in
            // m_studyData, but calcScores is not run, so no scores are set.
            if(studyData == null) return false;

            m_studyData.put(m_devices[i], studyData);
        }
        calcScores();
        return true;
    }

    public String[] getDevices()
    {
        return m_devices;
    }

    StudyData getStudyData(String device, boolean fromCache) throws SQLException, IOException, IMException
    {
        // Try to get the studyData file from the cache.
        File studyData = new File(IMEnv.getEnv("TMP") + "/studydata." + m_session + "." + device);
        // The cache file name combines session and device, so each comparison session keeps its
        // own copy per device.
        if(!studyData.exists())
        {
            if(fromCache) return null;

            // The page is saved to the cache file and then read below like a cached one, so a
            // later call with fromCache=true needs no request.
            Dotcom.getHttpPage(studyData, device, "/dotcom/getStudyData.jsp", "cStudy=" + m_study, null, null);
        }

        BufferedReader in = new BufferedReader(new FileReader(studyData));
        StudyData sd = new StudyData(device);
        sd.parse(in);
        in.close();
        return sd;
    }

    public TreeSet<String> getConflictFields()
    {
        TreeSet<String> keys = new TreeSet<String>();
        TreeSet<String> conflicts = new TreeSet<String>();

        // Each device's DB properties are read, so every device must have data; keys becomes the
        // union of field names over all devices.
        Properties[] prop = new Properties[m_devices.length];
        for(int i = 0; i<prop.length; ++i)
        {
            StudyData data = m_studyData.get(m_devices[i]);
            prop[i] = data.getDbEntries();
            keys.addAll(prop[i].stringPropertyNames());
        }

        for(String key : keys)
        {
            // Get value in the first device
            String val = prop[0].getProperty(key);

            // Loop the devices.
            for(int i = 1; i<prop.length; ++i)
            {
                // Compare if the properties are the same to the first (base) one
                String other = prop[i].getProperty(key);
                // A field absent on one device reads as null and conflicts with a present value,
                // e.g. Name=X on the first device and no Name on the second. The first device is
                // the base, and one difference is enough to mark the key.
                if(val == null ? other != null : !val.equals(other))
                {
                    // They are different.
                    conflicts.add(key);
                    break;
                }
            }
        }
        return conflicts;
    }

    public String getFieldValue(String device, String fieldName)
    {
        StudyData studyData = m_studyData.get(device);
        return studyData == null ? null : studyData.getFieldValue(fieldName);
    }

    public TreeSet<ObjectData> getImages(String device)
    {
        StudyData studyData = m_studyData.get(device);
        return studyData == null ? null : studyData.getObjects();
    }

    public Map<String, Set<ObjectData>> getImagesMissing(String device)
    {
        StudyData studyData = m_studyData.get(device);
        if(studyData == null) return null;

        // The result maps each other device to the objects it holds that the given device lacks; a
        // device with nothing extra maps to an empty set.
        TreeSet<ObjectData> baseDeviceImages = studyData.getObjects();
        Map<String, Set<ObjectData>> result = new TreeMap<String, Set<ObjectData>>();

        for(int i=0; i<m_devices.length; ++i)
        {
            if(device.equals(m_devices[i])) continue; // Skip the current device.

            StudyData studyData2 = m_studyData.get(m_devices[i]);
            Set<ObjectData> extraObjects = studyData2.getObjects();
            // getObjects builds a new set on each call, so removing from it leaves the stored
            // series data unchanged.
            extraObjects.removeAll(baseDeviceImages);
            result.put(m_devices[i], extraObjects);
        }
        return result;
    }

    public int getCumulatedStatus(String device)
    {
        StudyData studyData = m_studyData.get(device);
        // Devices without collected data report 0 here and in the two getters below.
        return studyData == null ? 0 : studyData.getCumulatedStatus();
    }

    public int getNumberOfInterpretations(String device)
    {
        StudyData studyData = m_studyData.get(device);
        return studyData == null ? 0 : studyData.getNumberOfInterpretations();
    }

    public int getScores(String device)
    {
        StudyData studyData = m_studyData.get(device);
        // Sum of the calcScores weights this device won, e.g. 351 for an owner device that also
        // has the most objects; it stays 0 until collectStudyData has succeeded.
        return studyData == null ? 0 : studyData.getScore();
    }
}
