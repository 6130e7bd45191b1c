package mellevex.dotcom;

import mellevex.util.IMProperties;

import java.util.Enumeration;

/** Application-level General Properties.
*/
public class DeviceProperties extends DCSerializableObject {
/** Create an empty property set. */
	protected DeviceProperties() {
		m_properties = new IMProperties();
	}
/** Create an empty property set.
    @param name The field name to be used for the header.
*/
	public DeviceProperties(String name) {
		m_properties = new IMProperties();
		m_dcName = name;
	}
/** Create a property set from the given set.
    @param name The field name to be used for the header.
    @param p The properties set to use.
*/
	public DeviceProperties(String name, IMProperties p) {
		m_properties = p;
		m_dcName = name;
	}

	IMProperties m_properties;

/** Serialize this object (add subfields to the given composite).
	@param c The parent DICOM composite.
*/
	protected void dcSerialize(DCCompositeField c) {
		Enumeration names = m_properties.propertyNames();

		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			String value = m_properties.getProperty(name);

			c.addSubField(new DCStringField(name, value));
		}
	}

/** Deserialize this object (get subfields from the given composite).
	@param c The parent DICOM composite.
	@throws DCException if subfields contain something unexpected.
*/
	protected void dcDeserialize(DCCompositeField c) throws DCException {
		DCField subfields[] = getSubFieldsFrom(c);

		for (int i = 0; i < subfields.length; i++) {
			String name = subfields[i].getName();
			String value = getStringFrom(subfields[i]);

			m_properties.setProperty(name, value);
		}
	}
/** Get the IMProperties for this object.
	@return An IMProperties with the contents of this DeviceProperties
*/
	public IMProperties getProperties() { return(m_properties); }
/** Get a specific property
	@param name The name of the desired property
	@return The value of the property
*/
	public String getProperty(String name) { return(m_properties.getProperty(name)); }
/** Get a specific property, specifying a default value in case the property isn't defined.
	@param name The name of the desired property
	@param dflt The property to use if none is found.
	@return The value of the property
*/
	public String getProperty(String name, String dflt) { return(m_properties.getProperty(name, dflt)); }
}
