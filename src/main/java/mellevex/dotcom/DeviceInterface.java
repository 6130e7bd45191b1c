package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/** Application-level description of a device network interface.  These appear as subfields of Device
    objects.
*/
public class DeviceInterface extends DCSerializableObject {
/** Create an empty object that can be populated from a DCCompositeField. */
	protected DeviceInterface() {}

/** Create a device interface description with the given values.
    @param id A unique identifier for the interface
    @param device The associated Device ID
	@param host The host node name
    @param ip The IP address
    @param port The port number
*/
	public DeviceInterface(String id, String device, String host, String ip, int port) {
		m_id = id;
		m_device = device;
		m_host = host;
		m_ip = ip;
		m_port = port;
		m_dcName = "DeviceInterface";
	}
	
	// The interface identifier
	String m_id;

	// The associated Device ID
	String m_device;
	
	// The host node name
	String m_host;
	
	// The IP address
	String m_ip;
	
	// The port number
	int m_port;

/** Description of this object's contents.
	@param c The composite field to use as a description.
*/
	protected void dcSerialize(DCCompositeField c) {
		DCStringField id     = new DCStringField("InterfaceId", m_id);
		DCStringField device = new DCStringField("DeviceId", m_device);
		DCStringField host   = new DCStringField("Host",   m_host);
		DCStringField ip     = new DCStringField("IPAddress",   m_ip);
		DCStringField port   = new DCStringField("Port",   String.valueOf(m_port));

		c.addSubField(id);
		c.addSubField(device);
		c.addSubField(host);
		c.addSubField(ip);
		c.addSubField(port);
	}
/** Initialize this object from a DICOM composite field.
	@param c A DICOM composite field.
	@throws DCException if a subfield is missing or invalid.
*/
	protected void dcDeserialize(DCCompositeField c) throws DCException {
		m_id = null;
		m_device = null;
		m_host = null;
		m_ip = null;
		m_port = -1;
		DCField subFields[] = c.getSubFields();

		if (subFields == null) {
			throw new DCException("No subfields for DeviceInterface configuration");
		}

		String portNum;
		for (int i = 0; i < subFields.length; i++) {
			if ("InterfaceId".equals(subFields[i].getName())) {
				m_id = getStringFrom(subFields[i]);
			} else if ("DeviceId".equals(subFields[i].getName())) {
				m_device = getStringFrom(subFields[i]);
			}
			if ("Host".equals(subFields[i].getName())) {
				m_host = getStringFrom(subFields[i]);
			}
			if ("IPAddress".equals(subFields[i].getName())) {
				m_ip = getStringFrom(subFields[i]);
			}
			if ("Port".equals(subFields[i].getName())) {
				portNum = getStringFrom(subFields[i]);
				try {
					m_port = Integer.parseInt(portNum);
				} catch (Throwable t) {
					throw new DCException("Invalid port number "+portNum+" in interface configuration "+m_id);
				}
			}
		}

		if (m_id == null) throw new DCException("DeviceInterface configuration contains no Interface ID");
		if (m_device == null) throw new DCException("DeviceInterface configuration contains no Device ID");
		if (m_host == null) throw new DCException("DeviceInterface configuration contains no Host");
		if (m_ip == null) throw new DCException("DeviceInterface configuration contains no IP Address");
		if (m_port == -1) throw new DCException("DeviceInterface configuration contains no Port Number");
	}
/** Get the interface id
    @return the id of the interface
*/
	public String getId() { return(m_id); }
/** Get the device id
    @return the id of the Device with which this interface is associated
*/
	public String getDevice() { return(m_device); }
/** Get the host node name
    @return the name of the host node
*/
	public String getHost() { return(m_host); }
/** Get the IP address
    @return the IP address of the interface
*/
	public String getIp() { return(m_ip); }
/** Get the port number
    @return the port number of the interface
*/
	public int getPort() { return(m_port); }

/** Overridden equals function - compares interface ID's.
	@param o Object to be compared.
	@return True if equal.
*/
	public boolean equals(Object o) {
		if (o == null) { return(false); }
		if (o instanceof DeviceInterface) {
			DeviceInterface c = (DeviceInterface)o;

			return((m_id == null) ? (c.m_id == null) : m_id.equals(c.m_id));
		} else if (o instanceof String) {
			String s = (String)o;

			return((m_id == null) ? (s == null) : m_id.equals(s));
		} else return(false);
	}
/** Print the results to a stream.
	@param w The Writer to receive the dump.
	@exception IOException If problems with the stream
*/
	public void print(Writer w) throws IOException {

		w.write(m_id+"["+m_device+"] "+m_host+"("+m_ip+"):"+m_port+"\n");
	}
}
