/*
 * Records one invalid device reference (owner, staged or forward) on a study, together with an
 * error-kind code, and turns it into a repair. calcRecoveryMethod must run first: it builds a
 * setting key from the reference type, error kind and device, lists the actions allowed for that
 * case, and asks the ErrorList which one to use. recover then applies that action by loading the
 * study's StoreState and passing it option-style arguments, resynchronizing the study for one
 * action. Both methods return 0 on success and 2 otherwise. compareTo sorts errors after the
 * superclass order by study, device, error kind and reference type.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.Vector;

/**
 * Device reference error is a base class for
 * Owner, Staged and Forward reference errors.
 * On these objects we store information about
 * device references of a study which are invalid.
 */
public class DeviceReferenceError extends IntegrityError {
    
    /*
     * Error types
     */
    public static final int NON_DOTCOM = 0;
    /**
     * The error-kind codes are compared for equality in errorCode2String and calcRecoveryMethod,
     * and subtracted in compareTo.
     */
    public static final int NON_NEIGHBOR = 1;
    public static final int TO_DB_ONLY = 3;
    public static final int MISSING_TO_DB_ONLY = 4;
    
    /*
     * Reference types
     */
    public static final int OWNER_DEVICE_REFERENCE = 0;
    /**
     * The reference-type codes select the prefix of the setting key and the label used in
     * messages.
     */
    public static final int STAGED_DEVICE_REFERENCE = 1;
    public static final int FORWARD_DEVICE_REFERENCE = 2;
    
    /**
     * The study identifier is passed both to StoreState and to StudySynchronizer during recovery.
     */
    String m_study;
    int m_errorType;
    String m_device;
    
    /** 
     * Reference type is a constant value about which
     * type of reference (owner, staged, forward)
     */
    int m_referenceType;
    
    /**
     * Any code not matching a constant falls through to a generic text, so messages still build
     * for unknown codes.
     */
    public static String errorCode2String(int code){
        if (code == NON_DOTCOM)
            return "Reference to a non dotcom device";
        if (code == NON_NEIGHBOR)
            return "Reference to a device neither parent nor child";
        if (code == TO_DB_ONLY)
            return "Reference toward consolidation worklist (database only) server";
        if (code == MISSING_TO_DB_ONLY)
            return "Reference is missing toward consolidation worklist (database only) server";
        return "Unhandled Owner/Staged reference error";
    }
    
    static String referenceType2String(int code){
        if (code == OWNER_DEVICE_REFERENCE)
            return "Owner device reference";
        if (code == STAGED_DEVICE_REFERENCE)
            return "Staged device reference";
        if (code == FORWARD_DEVICE_REFERENCE)
            return "Forward device reference";
        return "Unrecognized device reference";
    }
    
    /**
     * Nothing is checked here; compareTo calls equals on the study and device, so a null in either
     * field makes sorting throw NullPointerException.
     */
    public DeviceReferenceError(String storeable, String deviceId, int errorType, int referenceType){
        m_study = storeable;
        m_errorType = errorType;
        m_device = deviceId;
        m_referenceType = referenceType;
    }
    
    /**
     * For example, reference type 0, device "D1", error type 1 and study "S" give "Owner device
     * reference error to D1 (Reference to a device neither parent nor child) on S".
     */
    public String toString(){
        return referenceType2String(m_referenceType) + " error to " + m_device + " ("+errorCode2String(m_errorType)+") on " + m_study;
    }
    
    
    /**
     * Calculate the recovery method for this error.
     */
    public int calcRecoveryMethod(ErrorList cfg) throws IOException, IMException{
        // removeDevice is offered for every case; the branches below add at most one further
        // action.
        m_validSettings.add("removeDevice");
                
        // The key has the form Storestate.<reference>.<error>.<device>; an owner reference with
        // TO_DB_ONLY on device "D" gives "Storestate.OwnerDevice.ToDbOnly.D" and also allows
        // setStaged.
        if (m_referenceType == OWNER_DEVICE_REFERENCE) {
            if (m_errorType == NON_DOTCOM)
                m_settingName = "Storestate.OwnerDevice.NonDotcom." + m_device;
            else if (m_errorType == NON_NEIGHBOR)
                m_settingName = "Storestate.OwnerDevice.NonNeighbor." + m_device;
            else if (m_errorType == TO_DB_ONLY) {
                m_settingName = "Storestate.OwnerDevice.ToDbOnly." + m_device;
                m_validSettings.add("setStaged");
            }
        }
        else if (m_referenceType == STAGED_DEVICE_REFERENCE) {
            if (m_errorType == NON_DOTCOM)
                m_settingName = "Storestate.StagedDevice.NonDotcom." + m_device;
            else if (m_errorType == NON_NEIGHBOR)
                m_settingName = "Storestate.StagedDevice.NonNeighbor." + m_device;
            else if (m_errorType == MISSING_TO_DB_ONLY) {
                m_settingName = "Storestate.StagedDevice.MissingToDbOnly." + m_device;
                m_validSettings.add("setStagedAndResync");
            }
        }
        else if (m_referenceType == FORWARD_DEVICE_REFERENCE){
            // Forward references are only handled for TO_DB_ONLY; other error kinds leave the key
            // unset.
            if (m_errorType == TO_DB_ONLY)
                m_settingName = "Storestate.ForwardDevice.ToDbOnly." + m_device;
        }
        
        // Unmatched combinations, such as a forward reference with NON_DOTCOM, return 2 here
        // without consulting cfg.
        if (m_settingName == null)
        {
            DEBUG("This kind of device reference error is not yet handled. The error could not be recovered");
            return 2;
        }
        // The setting chosen from cfg, limited to the listed valid actions, becomes the action
        // that recover carries out.
        m_settingValue = cfg.getSetting(m_settingName, m_validSettings);
        m_recoveryMethod = m_settingValue;
        return 0;
    }
    
    /** Recover the error. */
    public int recover() throws IOException, IMException {
        DEBUG("Recovering DeviceReferenceError started. Recovery method is " + m_recoveryMethod);
        
        // A null action, for example when calcRecoveryMethod has not run, makes recover return 2.
        if (m_recoveryMethod == null)
            return 2;
        
        if ("removeDevice".equals(m_recoveryMethod)){
            DEBUG("Removing " + referenceType2String(m_referenceType) + " to " + m_device + " from study: " + m_study);
            // Each branch loads the study's current store state before building the arguments for
            // modify.
            StoreState state = new StoreState(m_study);
            state.load();
            Vector<String> params = new Vector<String>();
            params.add("--removedevice");
            params.add(m_device);
            // if we want to remove a forward reference we have to determine if
            // it was the owner or staged reference
            if (m_referenceType == FORWARD_DEVICE_REFERENCE){
                // The same modify call then carries both the removal and the matching --setowner
                // or --setstaged for this device; if the device is neither owner nor staged, only
                // the removal is sent.
                if (m_device.equals(state.getAttribute("OwnerDevice"))){
                    params.add("--setowner");
                    params.add(m_device);
                }
                else if (state.getStagedDevices().contains(m_device)){
                    params.add("--setstaged");
                    params.add(m_device);
                }
            }
                
            // modify reports success as a boolean; false maps to return code 2.
            if (state.modify(params))
                return 0;
            else {
                DEBUG("Manipulating storestate.rec file failed");
                return 2;
            }
        }
        else if ("setStaged".equals(m_recoveryMethod)){
            DEBUG("Setting " + referenceType2String(m_referenceType) + " to " + m_device + " to be staged for study: " + m_study);
            StoreState state = new StoreState(m_study);
            state.load();
            Vector<String> params = new Vector<String>();
            params.add("--setstaged");
            params.add(m_device);
            
            // keep this copy marked as owner
            params.add("--owner");
            // Passing --owner yes alongside --setstaged keeps the owner flag on the staged copy.
            params.add("yes");
                
            if (state.modify(params))
                return 0;
            else {
                DEBUG("Manipulating storestate.rec file failed");
                return 2;
            }
        }
        else if ("setStagedAndResync".equals(m_recoveryMethod)){
            DEBUG("Setting " + referenceType2String(m_referenceType) + " to " + m_device + " to be staged for study: " + m_study);
            StoreState state = new StoreState(m_study);
            state.load();
            Vector<String> params = new Vector<String>();
            params.add("--setstaged");
            params.add(m_device);
            
            // The resynchronization runs only after the store state change succeeded, so a failed
            // modify never triggers it.
            if (state.modify(params))
            {
                // resynchronize the study
                StudySynchronizer.runTask(m_study, true);
                return 0;
            }
            else {
                DEBUG("Manipulating storestate.rec file failed");
                return 2;
            }
        }
        else {
            // Any action name other than the three handled ones, for example an unexpected value
            // from cfg, ends here with 2.
            DEBUG("Invalid recovery method for Device Reference Error: " + m_recoveryMethod);
            return 2;
        }
    }
    
    /**
     * order for DeviceReferenceErrors: study, device, error type, reference type
     */
    public int compareTo(IntegrityError o)
    throws ClassCastException {
        // The cast below assumes that a 0 from the superclass means o is also a
        // DeviceReferenceError; otherwise it throws ClassCastException.
        int ret = super.compareTo(o);
        if (ret != 0)
            return ret;
        DeviceReferenceError errObject = (DeviceReferenceError)o;
        if (!m_study.equals(errObject.m_study))
            return m_study.compareTo(errObject.m_study);
        if (!m_device.equals(errObject.m_device))
            return m_device.compareTo(errObject.m_device);
        if (m_errorType != errObject.m_errorType)
            return m_errorType - errObject.m_errorType;
        return m_referenceType - errObject.m_referenceType;
    }
}
