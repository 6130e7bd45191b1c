package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * There is an ownership inconsistency between this device and the remote device that has this device as a peer.
 *
 * <p> A study can change ownership between devices. The possible values of ownership status are none, owner and staged.
 *
 */
public class OwnershipConsistencyError extends IntegrityError
{
    /** Study UID. */
    String m_study;
    /** Remote device ID. */
    String m_device;
    /** Ownership status according to the remote device. */
    int m_deviceOwnerStatus;
    /**  Ownership status according to self. */
    int m_selfOwnerStatus;

    /**
     * Returns the study UID of this object.
     *
     * @return study UID.
     */
    public String getStudy()
    {
        return m_study;
    }

    /**
     * Returns the ID of the remote device of this object.
     *
     * @return remote device ID.
     */
    public String getDevice()
    {
        return m_device;
    }

    /**
     * Returns the ownership status according to the remote device of this object.
     *
     * @return ownership status according to the remote device.
     */
    public int getDeviceOwnerStatus()
    {
        return m_deviceOwnerStatus;
    }

    /**
     * Returns the ownership status according to self of this object.
     *
     * @return ownership status according to self. 
     */
    public int getSelfOwnerStatus()
    {
        return m_selfOwnerStatus;
    }

    /**
     * Constructor.
     *
     * @param study Study UID.
     * @param device ID of the remote device.
     * @param deviceOwnerStatus ownership status according to the remote device.
     * @param selfOwnerStatus ownership status according to this device.
     */
    public OwnershipConsistencyError(String study, String device, int deviceOwnerStatus, int selfOwnerStatus)
    {
        m_study = study;
        m_device = device;
        m_deviceOwnerStatus = deviceOwnerStatus;
        m_selfOwnerStatus = selfOwnerStatus;
    }

    /**
     * Returns the description of this error.
     * 
     * @return error description.
     */
    public String toString()
    {
        return "Study ownership is inconsistent between current device [" + StudyIntegrity.ownerStatus2String(m_selfOwnerStatus) + "] and " + m_device
                + "[" + StudyIntegrity.ownerStatus2String(m_deviceOwnerStatus) + "]";
    }

    /**
     * Returns the setting type for the case when self ownership status is NONE and ownership status according to the remote device is STAGED.
     * In this case add to the valid setting values - to the <tt>m_validSettings</tt> field - <i>addToStaged</i> and return an empty string (no custom suffix is needed).
     * <p> <i>addToStaged</i> adds the remote device as a staged device of the given study.
     * 
     * @return an empty string (since no custom suffix is needed). 
     */
    String getSettingSuffixForNoneStaged()
    {
        m_validSettings.add("addToStaged");
        return "";
    }

    /**
     * Returns the setting type for the case when ownership status according to the remote device is OWNER.
     * <p> In this case it checks whether the remote device is a database-only device or not.
     * <p> If the remote device is a database-only device, no valid setting is added and the returned suffix will be <i>.DbOnlyParent</i>.
     * <p> If the remote device is not a database-only device, the return value will be null (not yet handled case). 
     *
     * @return <i>.DbOnlyParent</i> if the remote device is a database-only device; otherwise null.
     */
    String getSettingSuffixForStagedOwner()
    {
        DotcomDevice remoteDevice = IMEnv.getDotcomConfig().getDevice(m_device);
        if (remoteDevice!=null && remoteDevice.isDbOnly()) {
            return ".DbOnlyParent";
        } else {
            return null;
        }
    }

    /**
     * Returns the setting type for the case when ownership status according to the remote device is NONE and self ownership status is STAGED.
     * <p> First it loads the study storestate.rec file.
     * <p> Then it determines the returned suffix as follows:
     * <p> - if the parent of this device is database-only and the remote device is the parent of self,
     * it adds <i>synchronizeStudy</i> to the valid settings and returns <i>.DbOnly.</i>&ltprocess_mode&gt;
     * <p> - otherwise, if the remote device is not the next device toward the study top,
     * it adds <i>removeDeviceReference</i> to the valid settings and returns <i>.NotTowardArchive</i>;
     * <p> - otherwise it adds <i>createStorestateOnDevice</i> to the valid settings and returns <i>.TowardArchive</i>.
     *
     * @return <i>.DbOnly.&ltprocess_mode&gt</i> (where &ltprocess_mode&gt is the value for this study <i>ProcessMode</i> from the storestate.rec file),
     * <i>.NotTowardArchive</i> or <i>.TowardArchive</i>.
     * @throws IMException if loading the storestate.rec file or reading self device configuration parameters results in an error
     */
    String getSettingSuffixForStagedNone() throws IMException
    {
        StoreState storeState = new StoreState(m_study);
        storeState.load();

        if (DotcomConfig.isParentDbOnly() && m_device.equals(IMEnv.getDotcomConfig().getSelfDevice().getParent())) {
            String processMode = storeState.getAttribute("ProcessMode","UNKNOWN");
            m_validSettings.add("synchronizeStudy");
            return ".DbOnly." + processMode;
        } else if (!m_device.equals(storeState.getNextToStudyTop(IMEnv.getDotcomConfig().getSelfDevice()))) {
            m_validSettings.add("removeDeviceReference");
            return ".NotTowardArchive";
        } else {
            m_validSettings.add("createStorestateOnDevice");
            return ".TowardArchive";
        }
    }

    /**
     * Returns the setting type for the case when ownership status according to the remote device is NONE and self ownership status is OWNER.
     * <p> First it loads the study storestate.rec file.
     * <p> If the remote device is the next device toward the study top,
     * it adds <i>createStorestateOnDevice</i> to the <tt>m_validSettings</tt> and returns <i>.TowardArchive</i>;
     * <p> otherwise it returns null (case not handled).
     *
     * @return <i>.TowardArchive</i> if the remote device is the next device toward the study top; otherwise null.
     * @throws IMException if loading the storestate.rec file or reading the configuration results in an error.
     */
    String getSettingSuffixForOwnerNone() throws IMException
    {
        StoreState storeState = new StoreState(m_study);
        storeState.load();

        if (m_device.equals(storeState.getNextToStudyTop(IMEnv.getDotcomConfig().getSelfDevice()))) {
            m_validSettings.add("createStorestateOnDevice");
            return ".TowardArchive";
        } else {
            return null;
        }
    }

    /**
     * Calculates the recovery method that should be carried out for this error.
     * <p> First it creates setting name prefix from the self ownership status and device ownership status:
     * <i>OwnershipInconsistency.</i>&ltself_ownership_status&gt.&ltremote_device_ownership_status&gt.
     * <p> Then calls different methods to get the remainder part of the setting name depending on the ownership status according to the remote device and self ownership status.
     * <p> In case there is no valid suffix for this kind of inconsistency, the recovery cannot be initiated.
     *
     * <p> Then gets configuration value of <i>FixAlways.</i>&ltsetting_name&gt.
     * <p> If it is <i>true</i>, this error is handled regardless of other errors,
     * <p> otherwise it cycles over the list of errors found during the current checkIntegrity session,
     * <p> and if there are errors other than ownership inconsistencies, the recovery cannot be initiated.
     * <p>
     * Finally the recovery method is read from the value associated with the <tt>m_settingName</tt> setting
     * of the configuration properties loaded from the settings file; if this value is one of the valid options,
     * then it is set as recovery method of this error.
     *
     * @param errorList error list containing errors found during the current checkIntegrity session
     * @return an integer code describing whether recovery can be initiated OR not
     * @throws IMException if reading the settings file or reading parameters from configuration results in an error
     * @throws IOException if writing on the debug output stream results in an error
     */
    public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException
    {

        m_settingName = "OwnershipInconsistency." + StudyIntegrity.ownerStatus2String(m_selfOwnerStatus) + "." + StudyIntegrity.ownerStatus2String(m_deviceOwnerStatus);

        // owner status codes: 1 = owner, 2 = staged, 3 = none
        String errorCategory = null;
        if (m_selfOwnerStatus == 3) {
            if (m_deviceOwnerStatus == 2) {
                errorCategory = getSettingSuffixForNoneStaged();
            }
        } else if (m_selfOwnerStatus == 2) {
            if (m_deviceOwnerStatus == 1) {
                errorCategory = getSettingSuffixForStagedOwner();
            } else if (m_deviceOwnerStatus == 3) {
                errorCategory = getSettingSuffixForStagedNone();
            }
        } else if (m_selfOwnerStatus == 1) {
            if (m_deviceOwnerStatus == 3) {
                errorCategory = getSettingSuffixForOwnerNone();
            }
        }

        if (errorCategory == null) {
            DEBUG("This kind of Ownership Inconsistency is not yet handled");
            return 2;
        }

        m_settingName += errorCategory;

        /*
         * checks if a FixAlways and always take this setting without checking whether there is other thing to be fixed.
         */
        HashSet<String> allowedFixAlways = new HashSet<String>();
        allowedFixAlways.add("true");
        String fixAlways = errorList.getSetting("FixAlways." + m_settingName, allowedFixAlways);

        DEBUG("Always handle this ownership incocnsistency: " + fixAlways);

        if (!"true".equals(fixAlways)) {
            /*
             * Checks if there are other kind of errors different this type of error
             */
            DEBUG("Check if there are other incocnsistencies");
            for (Iterator lit = errorList.iterator(); lit.hasNext();) {
                Object next = lit.next();
                if (!(next instanceof OwnershipConsistencyError)) {
                    DEBUG("There are other inconsistencies to be fixed");
                    return 2;
                }
            }
        }
        m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
        m_recoveryMethod = m_settingValue;
        return 0;
    }

    /**
     * Recover this type of error using the method contained in the <tt>m_recoveryMethod</tt> field.
     *
     * <p> If the recovery method is <i>addToStaged</i> then add the remote device to the list of staged devices for the given study.
     * <p> If it is <i>createStorestateOnDevice</i> then take the study top from the study storestate.rec file; if it is <i>@TOP</i>,
     * <p> go up from this device to the first device with archiving enabled (or the topmost ancestor) and use it as study top,
     * <p> then create the storestate.rec file on the remote device.
     * <p><i>removeDeviceReference</i> removes the remote device from the list of staged devices and the <i>child</i> reference from the given study.
     * <p> <i>synchronizeStudy</i> runs the study synchronization task.
     *
     * @return an integer code describing the result of the error recovery action
     * @throws IOException if the recovery fails because of a problem writing on output stream
     * @throws SQLException if the recovery fails because of a database problem
     * @throws IMException if the recovery fails because of a problem loading or modifying the study state
     */
    public int recover() throws IOException, SQLException, IMException
    {

        DEBUG("Recovering OwnershipConsistencyError started. Recovery method is " + m_recoveryMethod);
        if (m_recoveryMethod == null) {
            return 2;
        }

        StoreState storeState = new StoreState(m_study);
        storeState.load();

        if ("addToStaged".equals(m_recoveryMethod)) {

            DEBUG("Adding " + m_device + " to the list of staged devices for study " + m_study);

            storeState.setMode(1);
            Vector editCommands = new Vector();
            editCommands.add("--setstaged");
            editCommands.add(m_device);
            if (!storeState.modify(editCommands)) {
                DEBUG("Adding " + m_device + " to the list of staged devices for study " + m_study + " FAILED");
                return 2;
            } else {
                return 0;
            }
        } else if ("createStorestateOnDevice".equals(m_recoveryMethod)) {

            // get studytop
            String studyTop = storeState.getArchiveServer();
            // if studytop is @TOP, choose the nearest device (starting from self) that archives, or the topmost ancestor, as studytop
            if ("@TOP".equals(studyTop)) {
                DotcomDevice device = IMEnv.getDotcomConfig().getSelfDevice();
                while (device.getParent() != null) {
                    Properties archiveSettings = device.getArchiveSettings();
                    if (archiveSettings != null && "yes".equals(archiveSettings.getProperty("Archive"))) {
                        break;
                    }
                    device = IMEnv.getDotcomConfig().getDevice(device.getParent());
                }
                studyTop = device.getId();
            }

            DEBUG("Create storestate.rec file on " + m_device + " [studyTop: " + studyTop + "; archiveDevice: " + storeState.getAttribute("ArchiveDevice") + "]");

            StorestateLinkRepairer linksRepairer = new StorestateLinkRepairer(m_debugOut, m_study, studyTop);
            String studyModeForPeer = "Deleted";
            String ownerType;
            if (m_selfOwnerStatus == 2) {
                ownerType = "owner";
            } else {
                ownerType = "staged";
            }
            String linksResult = linksRepairer.addCurrentDeviceToPeer(m_device, studyModeForPeer, storeState.getAttribute("ArchiveDevice"), ownerType);

            DEBUG("Result of creating storestate.rec file on " + m_device + " is: " + linksResult);
            if (!"OK".equals(linksResult)) {
                return 2;
            } else {
                return 0;
            }
        } else if ("removeDeviceReference".equals(m_recoveryMethod)) {
            storeState.setMode(1);
            Vector editCommands = new Vector();
            editCommands.add("--remove");
            editCommands.add(m_device);
            DEBUG("Removing " + m_device + " from the list of staged devices for study " + m_study);
            if (!storeState.modify(editCommands)) {
                DEBUG("Removing " + m_device + " from the list of staged devices for study " + m_study + " failed");
                return 2;
            }
            DEBUG("Removing child_" + m_device + " reference from study " + m_study);
            if (!ReferenceCounter.removeReference("STUDYDIR", m_study, "child_" + m_device)) {
                DEBUG("Removing child_" + m_device + " reference from study " + m_study + " failed");
                return 2;
            }
            return 0;
        } else if ("synchronizeStudy".equals(m_recoveryMethod)) {
            StudySynchronizer.runTask(m_study, true);
            return 0;
        } else {
            DEBUG("Invalid recovery method for Ownership Consistency Error: " + m_recoveryMethod);
        }

        return 2;
    }

    /**
     * Compares this object with the specified object for order.
     * It returns a negative integer if this object is less than the passed object; 0 if they are equal; or a positive integer, if this object is greater than the specified object.
     * <p> First it compares this objects with error discriminators of the specified object,
     * then it compares in sequence the study UID, the remote device ID, the ownership status according to self and the ownership status according to the remote device of this object
     * to the ones of the specified object.
     *
     * @param object the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     * @throws java.lang.ClassCastException if the specified object is not an OwnershipConsistencyError instance. 
     */
    public int compareTo(IntegrityError object) throws ClassCastException
    {
        int superResult = super.compareTo(object);
        if (superResult != 0) {
            return superResult;
        }
        OwnershipConsistencyError compareTo = (OwnershipConsistencyError) object;

        if (!m_study.equals(compareTo.m_study)) {
            return m_study.compareTo(compareTo.m_study);
        }
        if (!m_device.equals(compareTo.m_device)) {
            return m_device.compareTo(compareTo.m_device);
        }
        if (m_selfOwnerStatus != compareTo.m_selfOwnerStatus) {
            return m_selfOwnerStatus - compareTo.m_selfOwnerStatus;
        }
        return m_deviceOwnerStatus - compareTo.m_deviceOwnerStatus;
    }
}
