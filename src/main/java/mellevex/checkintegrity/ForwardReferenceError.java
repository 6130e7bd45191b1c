package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * The class represents forward_* references.
 */
public class ForwardReferenceError extends ReferenceError {
    /** 
     * The fwd_ reference which is connected with this
     * forward reference, or null if there is none.
     */
    Reference m_fwdReference = null;
    
    /**
     * The constructor for the class to represent Forward type objectfile references.
     * @throws IMException mellevex exception
     */
    public ForwardReferenceError(String localDeviceId, String study, Reference reference)
    throws IMException{
        super (localDeviceId, study, reference);
    }
    
    /**
     * Check the reference if it is a valid object reference.
     */
    void checkReference() throws IMException {
        if (!"OBJECTFILE".equals(m_reference.getType()))
            throw new IMException("Invalid reference counter type was passed to Forward Reference Error: " + m_reference.getType());
        String ref = m_reference.getReference();
        if (ref != null && ref.startsWith("forward_"))
            return;
        else
            throw new IMException("Invalid reference was passed to Forward Reference Error: " + m_reference.getReference());
    }
    
    /**
     * Set the objectReference connected to fwd_ reference.
     * <br> The createTask() and removeReference() methods use this reference.
     */
    public void setFwdReference(Reference reference){
        m_fwdReference = reference;
    }
    
    public String toString(){
        String ret = super.toString();
        if (m_fwdReference != null)
            return ret + " reference [" + m_reference.toString() + "] was also found on study " + m_study;
        else
            return ret;
    }
    
    /**
     * Find the tasks for the ForwardReferenceError object.
     * @throws IOException
     * @throws IMException if the reference is invalid
     * @return the found tasks collection
     */
    List<Task> findTasks() throws IOException, IMException {
        String ref = m_reference.getReference();
        if (!ref.startsWith("forward_"))
            throw new IMException("Invalid reference passed to ForwardReferenceError");
        
        Properties params = new Properties();
        params.setProperty("STUDY", m_study);
        params.setProperty("OBJECT", m_object);
        params.setProperty("DEVICE", ref.substring(8));
        return collectTasks(null, params);
    }
    
    /**
     * Create a correction (forward) task for this object.
     * @return 0
     * @throws IOException
     * @throws IMException
     */
    int createTask() throws IOException, IMException {  
        DEBUG("Create forward task for a Forward Reference");
        
        String ref = m_reference.getReference();
        if (!ref.startsWith("forward_")) {
            throw new IMException("Invalid reference was passed to ForwardReferenceError");
        }
        
        String deviceName = ref.substring(8); // strip the "forward_" prefix
        if (m_fwdReference != null) {
            String fwdId = m_fwdReference.getId();
            int indexOfPbRPref = fwdId.indexOf("/PbR.");
            if (indexOfPbRPref == -1)
                throw new IMException("Invalid reference fwd_ was passed to ForwardReferenceError (noPbR)");
            String reference = fwdId.substring(indexOfPbRPref+1);
            
            Helper.startTask("cases.ObjectForward -s "+ m_study +" -r "+ reference +" -i fwd." + m_study + "." + deviceName +
                    " -m \"Error forwarding STUDY to " + deviceName + " (" + m_study + ")\""+ " -o " + m_object + " -H " + deviceName,
                    "195", "class", IMEnv.getEnv("TASKD_NET_QUEUE"));
        }
        else {
            Helper.startTask("cases.ObjectForward -s "+ m_study +" -i fwd." + m_study + "." + deviceName +
                " -m \"Error forwarding STUDY to " + deviceName + " (" + m_study + ")\""+ " -o " + m_object + " -H " + deviceName,
                "195", "class", IMEnv.getEnv("TASKD_NET_QUEUE"));
        }
        return 0;
    }
    
    /**
     * Removes the reference. 
     * <br> If a fwd_ reference is connected, it is removed too.
     */
    protected int removeReference() throws IOException {
        if (m_fwdReference != null) {
            DEBUG("Removing fwd_ reference: " + m_fwdReference.toString() );
            if (!m_fwdReference.removeAll()){
                DEBUG("fwd_ reference could not be removed");
                return 2;
            }
        }
        return super.removeReference();
    }
    
    /**
     * The compare method for ForwardReference objects. 
     * order for ForwardReference objects: ReferenceError compareTo, then m_fwdReference (null first)
     * @param object The object you want to compare this instance
     * @return <p> 0 - the objects are equal. <br> negative - this sorts before <b>object</b>. <br> positive - this sorts after <b>object</b>. </p>
     */
    public int compareTo(IntegrityError object)
    throws ClassCastException {
        int ret = super.compareTo(object);
        if (ret != 0)
            return ret;
        ForwardReferenceError fwdErrObj = (ForwardReferenceError)object;

        if (m_fwdReference == null)
        {
            if (fwdErrObj.m_fwdReference == null)
                return 0;
            else
                return -1;
        }
        else // m_fwdReference != null 
        {
            if (fwdErrObj.m_fwdReference == null)
                return 1;
            else
                return m_fwdReference.compareTo(fwdErrObj.m_fwdReference);
        }
    }

    public boolean isMatchingTo(String localDevice, String studyName, String objectName, String targetDevice) {
        if (!m_object.equals(objectName))
            return false;
        if (!m_study.equals(studyName))
            return false;
        if (!m_deviceId.equals(localDevice))
            return false;
        if (! m_reference.getReference().equals("forward_"+targetDevice))
            return false;
        return true;
    }
}
