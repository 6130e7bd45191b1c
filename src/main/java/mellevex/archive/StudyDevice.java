/*
 * Holds one study id with the device name and server id split from a "device@server" string; the
 * constructor takes server before device.
 */
package mellevex.archive;

class StudyDevice
{
	String m_study;
	String m_device;
	String m_server;
	StudyDevice(String study, String server, String dev)
	{
		m_study = study;
		m_device = dev;
		m_server = server;
	}
	String getStudy() { return m_study; }
	String getServer() { return m_server; }
	String getDevice() { return m_device; }
	String getFullDevice() { return m_device+"@"+m_server; }
}
