/*
 * Holds one element's VR code and value text, set once at construction; the value may be null.
 */
package mellevex.archive;

class DicomTag
{
	private String m_vr;
	private String m_value;

	public DicomTag(String pnVR, String pnValue)
	{
		m_vr = pnVR;
		m_value = pnValue;
	}

	public String getVR() {
		return m_vr;
	}

	public String getValue() {
		return m_value;
	}
}
