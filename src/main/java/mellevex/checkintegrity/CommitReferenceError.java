/*
 * Represents a commit_ reference on an object file within a study. checkReference accepts only
 * OBJECTFILE references that start with commit_, and rejects commit_dev_ ones. findTasks takes the
 * device UID from after the first underscore. It passes that UID to collectTasks together with the
 * study and the object, stored as the DEVICE, STUDY and OBJECT properties.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class CommitReferenceError extends ReferenceError {
  public CommitReferenceError (String studyUID, String objectPath, Reference ref) throws IMException {
    super (studyUID, objectPath, ref);
  }

  void checkReference () throws IMException {
    if (!"OBJECTFILE".equals (m_reference.getType())) {
      throw new IMException ("Invalid reference counter type was passed to Commit Reference Error: " +
			     m_reference.getType ());
    }
    String reference = m_reference.getReference ();
    if (reference == null || !reference.startsWith ("commit_")) {
      throw new IMException ("Invalid reference was passed to Commit Reference Error: " + 
			     m_reference.getReference ());
    }
    if (reference.startsWith ("commit_dev_")) {
      throw new IMException ("A commit_dev_ reference was passed to Commit Reference Error: " +
			     m_reference.getReference () + ". Commit Dev references are not yet handled");
    }
  } 
  
  List<Task> findTasks() throws IOException, IMException {
    String reference = m_reference.getReference ();
    // findTasks rereads the reference, so it repeats the commit_dev_ guard even though
    // checkReference already rejects that prefix.
    if (reference.startsWith ("commit_dev_")) {
      throw new IMException ("commit_dev_ reference was passed to CommitReferenceError. CommitDevReferenceError should be used.");
    }
    
    // For commit_ABC the first underscore is at index 6, which gives ABC. A bare commit_ gives the
    // empty string, so the method returns null instead of a task list.
    String deviceUID = reference.substring (reference.indexOf ("_") + 1);
    if (null == deviceUID || "".equals (deviceUID)) {
      DEBUG ("Reference contains no device, error could not be recovered");
      return null;
    }

    Properties props = new Properties ();
    props.setProperty ("DEVICE", deviceUID);
    props.setProperty ("STUDY", m_study);
    props.setProperty ("OBJECT", m_object);

    return collectTasks (deviceUID, props);
  }  
}
