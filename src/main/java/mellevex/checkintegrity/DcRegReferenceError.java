/*
 * Represents a problem with the dcreg reference on an object file of a study. checkReference
 * accepts only an OBJECTFILE reference named exactly dcreg. createTask queues a cases.Dcreg run
 * for the study and the object. findTasks searches through collectTasks with no device, using only
 * the STUDY and OBJECT properties.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class DcRegReferenceError extends ReferenceError {
  public DcRegReferenceError (String studyUID, String objectPath, Reference ref) throws IMException {
    super (studyUID, objectPath, ref);
  }

  void checkReference () throws IMException {
    if (!"OBJECTFILE".equals (m_reference.getType())) {
      throw new IMException ("Invalid reference counter type was passed to Dcreg Reference Error: " +
			     m_reference.getType ());
    }
    if (!"dcreg".equals  (m_reference.getReference())) {
      throw new IMException ("Invalid reference was passed to Dcreg Reference Error: " + 
			     m_reference.getReference ());
    }
  } 

  int createTask () throws IOException {
    DEBUG ("Create Dcreg task for a DcReg Reference");
    // The command line carries the study after -s and the object path after -f. The task goes to
    // the queue named by TASKD_CPU_QUEUE, and createTask returns 0 whenever startTask does not
    // throw.
    Helper.startTask ("cases.Dcreg -s " + m_study + " -f " + m_object + " -r",
		      "5100",
		      "class",
		      IMEnv.getEnv ("TASKD_CPU_QUEUE"));
    return 0;
  }



  
  List<Task> findTasks() throws IOException {
    Properties props = new Properties ();
    props.setProperty ("STUDY", m_study);
    props.setProperty ("OBJECT", m_object);
    return collectTasks (null, props);
  }  


  /**
   * Matches only when the device, study and object all equal the given values. m_deviceId must be
   * non-null here, because equals is called on it.
   */
  boolean isMatchingTo (String deviceID, String studyUID, String objectPath) {
    if  (!m_deviceId.equals (deviceID)) {
      return false;
    }
    if  (!m_study.equals (studyUID)) {
      return false;
    }
    if  (!m_object.equals (objectPath)) {
      return false;
    }
    return true;
  }
}
