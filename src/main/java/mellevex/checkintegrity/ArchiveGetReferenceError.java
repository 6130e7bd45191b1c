/*
 * Represents a STUDYDIR reference named like archive_..._get. It rebuilds the task lookup from the
 * study's archive server and device. `findTasks` resolves the server, and if it is @TOP, walks up
 * the device tree to the topmost site. It then passes the device and study, plus a QR device when
 * present, as match properties to `collectTasks`.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class ArchiveGetReferenceError extends ReferenceError {
	
	public ArchiveGetReferenceError(String study, Reference reference) throws IMException {
		super(study, reference);
	}
	
	void checkReference() throws IMException {
		if(!"STUDYDIR".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to Archive Get Reference Error: " + m_reference.getType());
		
		String rt = m_reference.getReference();
		// The name must both start with archive_ and end with _get; a null name is rejected as
		// well.
		if(rt == null || !rt.startsWith("archive_") || !rt.endsWith("_get"))
			throw new IMException("Invalid reference was passed to Archive Get Reference Error: " + m_reference.getReference());
	}
	
	List<Task> findTasks() throws IOException, IMException {
		DEBUG("Find tasks for ArchiveGetReferenceError started");
		
		StoreState ss = new StoreState(m_study);
		ss.load();
		String archiveserver = ss.getArchiveServer();
		String archivedevice = ss.getArchiveDevice();
		Properties props = new Properties();
		
		// if the server is assigned to @TOP, use topmost device
		if("@TOP".equals(archiveserver)) {
			// get topmost site in same group
			DotcomDevice device = IMEnv.getDotcomConfig().getSelfDevice();
			// Walks from this device toward the root and stops below any parent that is
			// database-only. The result is the highest device reachable without changing sites.
			while(device.getParent() != null) {
				DotcomDevice dparent = IMEnv.getDotcomConfig().getDevice(device.getParent());
				if(dparent.isDbOnly())
					break; // do not change sites
				device = dparent;
			}
			archiveserver = device.getId();
		}
			
		// check if retrieve from external server
		else if(null != archivedevice && archivedevice.endsWith("@" + archiveserver)) {
			DEBUG("Retrieve from external archive / QR device");
			props.setProperty("QRDEV", archivedevice.substring(0, archivedevice.indexOf("@")));
		}	
		
		// With no archive server there is nothing to match, so it returns null instead of a list.
		if(archiveserver == null)
			return null;
		
		props.setProperty("DEVICE", archiveserver);
		props.setProperty("STUDY", m_study);
		
		DEBUG("Collect tasks for archive get reference up to " + archiveserver + ")");
		return collectTasks(archiveserver, props);
	}
}
