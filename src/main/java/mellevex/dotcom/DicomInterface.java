package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;

/**  Application-level property object describing a DICOM interface.
In addition to the device interface values, it holds the DICOM AE title,
the protocol and the set of services supported on the interface.
*/
public class DicomInterface extends DeviceInterface {
/** Create an empty object that can be populated from a DCCompositeField. */
	protected DicomInterface() {}

/** Create a DICOM interface description with the given values.
@param id The interface id
@param device The associated Device ID
@param host The network host name
@param ip The network IP address
@param port The port number
@param aetitle The DICOM AE title
@param proto The protocol
*/
	public DicomInterface(String id, String device, String host, String ip, int port, String aetitle, String proto) {
		super(id, device, host, ip, port);
		m_aeTitle = aetitle;
		m_protocol = proto;
		m_services = new HashSet<String>();
		m_dcName = "DicomInterface";
	}

	// The DICOM AE title of the interface
	String m_aeTitle;

	// The protocol of the interface
	String m_protocol;

	// The services on the interface
	HashSet<String> m_services;

/** Create a DCCompositeField with the object results (used for messaging).
	@param c The parent DicomInterface field.
*/
	protected void dcSerialize(DCCompositeField c) {
		super.dcSerialize(c);
		if (m_aeTitle != null) c.addSubField(new DCStringField("AETitle", m_aeTitle));
		if (m_protocol != null) c.addSubField(new DCStringField("Protocol", m_protocol));

		if (!m_services.isEmpty()) {
			Iterator<String>svcs = m_services.iterator();

			while (svcs.hasNext()) {
				String s = (String)svcs.next();

				c.addSubField(new DCStringField("Service", s));
			}
		}
	}
/** Populate this object from a DCCompositeField.
@param c The composite DicomInterface object.
@throws DCException if a subfield is missing or invalid.
*/	
	protected void dcDeserialize(DCCompositeField c) throws DCException {
		super.dcDeserialize(c);
		m_aeTitle = null;
		m_protocol = null;
		m_services = new HashSet<String>();

		DCField subFields[] = c.getSubFields();

		if (subFields == null) {
			throw new DCException("No subfields for DeviceInterface configuration");
		}

		for (int i = 0; i < subFields.length; i++) {
			if ("AETitle".equals(subFields[i].getName())) {
				m_aeTitle = getStringFrom(subFields[i]);
			} else if ("Protocol".equals(subFields[i].getName())) {
				m_protocol = getStringFrom(subFields[i]);
			}
			if ("Service".equals(subFields[i].getName())) {
				m_services.add(getStringFrom(subFields[i]));
			}
		}

		if (m_aeTitle == null) throw new DCException("DicomInterface configuration contains no AE Title");
		if (m_protocol == null) throw new DCException("DicomInterface configuration contains no Protocol");
	}
/** Get the DICOM AE title. 
	@return The AETitle associated with this interface
*/
	public String getAETitle() { return(m_aeTitle); }
/** Get the DICOM protocol. 
	@return The protocol
*/
	public String getProtocol() { return(m_protocol); }
/** Get set of available services.
	@return A HashSet&lt;String&gt; containing the services.
*/
	public HashSet<String> getServices() { return(m_services); }

/** Add a service to the service list.
@param svc The name of the interface service
*/
	public void addService(String svc) { m_services.add(svc); }
/** Check whether a service is defined.
@param svc The service in question
@return True if the service is available on the interface
*/
	public boolean hasService(String svc) { return(m_services.contains(svc)); }

/** Print the results to a stream.
	@param w The Writer to receive the dump.
	@exception IOException If problems with the stream
*/
	public void print(Writer w) throws IOException {
		super.print(w);

		w.write("     "+m_aeTitle+" ["+m_protocol+"]");
		w.write(" { ");
		Iterator<String> it = m_services.iterator();

		while (it.hasNext()) {
			String svc = (String)it.next();

			w.write(svc+" ");
		}
		w.write("}\n");
	}
}
