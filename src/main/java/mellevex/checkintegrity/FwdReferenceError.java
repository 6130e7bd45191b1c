package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.util.Iterator;

/**
 * The class represents fwd_* references.
 */
public class FwdReferenceError extends ReferenceError {
    /**
     * The constructor for the class to represent Fwd type objectfile references.
     * @throws IMException mellevex exception
     */
    public FwdReferenceError(String localDeviceId, String study, Reference reference)
    throws IMException{
        super (localDeviceId, study, reference);
    }
    
    /**
     * Check the reference if it is a valid object reference.
     */
    void checkReference() throws IMException {
        if (!"OBJECTFILE".equals(m_reference.getType()))
            throw new IMException("Invalid reference counter type was passed to Fwd Reference Error: " + m_reference.getType());
        String ref = m_reference.getReference();
        if (ref != null && ref.startsWith("fwd_"))
            return;
        else
            throw new IMException("Invalid reference was passed to Fwd Reference Error: " + m_reference.getReference());
    }
    
    /**
     * Calculate the ERROR RECOVERY METHOD.
     * <br> A fwd_ reference on a non PbR file can only be removed.
     * <br> On a PbR file, if there is no matching forward_ reference the
     * fwd_ reference can be removed; otherwise it is handed over to the
     * matching ForwardReferenceError in the error list.
     */
    public int calcRecoveryMethod(ErrorList cfg) throws IOException, IMException{
        String routingSetting = "Reference."+m_reference.getType()+".fwd";
        
        if (!m_object.startsWith("PbR.")) {
            DEBUG("fwd_ reference on non PbR file");
            m_validSettings.add("removeReference");
            m_settingName = routingSetting + ".NotPbR";
            m_settingValue = cfg.getSetting(m_settingName, m_validSettings);
            m_recoveryMethod = m_settingValue;
            return 0;
        }
        else {
            DEBUG("fwd_ reference on PbR file");
            // the reference has the form fwd_<object>_<device>
            String reference = m_reference.getReference();
            int FIRST = reference.indexOf("_");
            int SECOND = reference.indexOf("_", FIRST+1);
            
            String semiReference = reference.substring(FIRST+1, SECOND);
            String toDevice = reference.substring(SECOND+1);
            DEBUG("Check if there is a forward_"+toDevice+" reference on " + semiReference);
            
            ReferenceCounter refCounter = new ReferenceCounter(
                "OBJECTFILE", m_study + "/" + semiReference);
            refCounter.load();
            
            if (!refCounter.containsReferrer("forward_" + toDevice)) {
                DEBUG("No corresponding forward reference found for fwd reference");
                m_validSettings.add("removeReference");
                m_settingName = routingSetting + ".NoForwardReference." + toDevice;
                m_settingValue = cfg.getSetting(m_settingName, m_validSettings);
                m_recoveryMethod = m_settingValue;
                return 0;
            }
            else {
                DEBUG("forward reference has been found, there have to be a ForwardReferenceError in the error list");
                ForwardReferenceError fwdErr = null;
                for (Iterator<IntegrityError> iterator = cfg.iterator(); iterator.hasNext();) {
                    Object error = iterator.next();
                    if (error instanceof ForwardReferenceError) {
                        ForwardReferenceError fwdError = (ForwardReferenceError)error;
                        if (fwdError.isMatchingTo(m_deviceId, m_study, semiReference, toDevice))
                        {
                            fwdErr = fwdError;
                            break;
                        }
                    }
                }
                if (fwdErr == null)
                    throw new IMException("No ForwardReferenceError object found though there is a forward_ reference on the object");
                
                fwdErr.setFwdReference(m_reference); // so it can be deleted by that instance
                return 1;
            }
        }
    }
    
}
