/*
 * Base for objects that convert to and from composite fields, with a name-to-class registry used
 * to rebuild them. Rebuilding looks up a composite field's name in the registry and instantiates
 * the mapped class by reflection. It records the field name as the object's name and then calls
 * the subclass's dcDeserialize. Serialization creates a composite field carrying that recorded
 * name and lets the subclass add its sub fields. Static helpers check a field's kind before
 * extracting its string value or sub fields.
 */
package mellevex.dotcom;

import java.util.Properties;

public abstract class DCSerializableObject {

    String m_dcName = null;

    /**
     * Maps field names to class names. Several settings names share DeviceProperties, and because
     * the name used at creation is recorded, each such instance serializes back under the name it
     * was read from.
     */
    static Properties m_types = new Properties();
    static {
        // this is the place to add specialized Devices
        m_types.setProperty("Device", "mellevex.dotcom.Device");
        m_types.setProperty("DotcomDevice", "mellevex.dotcom.DotcomDevice");
        m_types.setProperty("DeviceInterface", "mellevex.dotcom.DeviceInterface");
        m_types.setProperty("DicomInterface", "mellevex.dotcom.DicomInterface");
        // settings groups handled by DeviceProperties
        m_types.setProperty("ArchiveSettings", "mellevex.dotcom.DeviceProperties");
        m_types.setProperty("ProcessModeSettings", "mellevex.dotcom.DeviceProperties");
        m_types.setProperty("HL7ServerSettings", "mellevex.dotcom.DeviceProperties");
        m_types.setProperty("DICOMSettings", "mellevex.dotcom.DeviceProperties");
        m_types.setProperty("SchedulerSettings", "mellevex.dotcom.DeviceProperties");
    }

    /**
     * An unknown name or a missing class raises DCException, while instantiation or access
     * failures become unchecked RuntimeExceptions.
     */
    static DCSerializableObject createDCSerializableObject(String dcName) throws DCException {
        String type = m_types.getProperty(dcName);
        if (type == null) {
            throw new DCException("Unknown class: " + dcName);
        }
        try {
            // Requires the mapped class to have an accessible no-argument constructor.
            DCSerializableObject dso = (DCSerializableObject) Class.forName(type).newInstance();
            dso.setDCName(dcName);
            return dso;
        } catch (ClassNotFoundException cnfe) {
            throw new DCException("Class with name \"" + type + "\" not found!");
        } catch (InstantiationException ie) {
            throw new RuntimeException("Class with name \"" + type + "\" could not be instantiated!");
        } catch (IllegalAccessException ie) {
            throw new RuntimeException("Class with name \"" + type + "\" cannot be accessed!");
        }
    }

    /**
     * Only composite fields can be rebuilt, and the field's name picks the class, e.g. a composite
     * named Device yields a Device.
     */
    static DCSerializableObject createDCSerializableObjectFrom(DCField field) throws DCException {
        String name = field.getName();
        if (!(field instanceof DCCompositeField)) {
            throw new DCException("Invalid type for getting composite value " + name); }
        DCSerializableObject dso = createDCSerializableObject(name);
        dso.dcDeserialize((DCCompositeField) field);
        return dso;
    }

    static String getStringFrom(DCField field) throws DCException {
        if (!(field instanceof DCStringField)) {
            throw new DCException("Invalid type for getting String value " + field.getName());
        }
        return ((DCStringField) field).getValue();
    }

    static DCField[] getSubFieldsFrom(DCField field) throws DCException {
        if (!(field instanceof DCCompositeField)) {
            throw new DCException("Invalid type for getting sub fields from " + field.getName());
        }
        return ((DCCompositeField) field).getSubFields();
    }

    protected DCSerializableObject() {}

    protected final DCCompositeField dcSerialize() {
        // The field name comes from m_dcName, set either by the registry on creation or by a
        // subclass constructor.
        DCCompositeField ccfield = new DCCompositeField(this.m_dcName);
        this.dcSerialize(ccfield);
        return ccfield;
    }

    protected abstract void dcSerialize(DCCompositeField ccfield);

    protected abstract void dcDeserialize(DCCompositeField ccfield)
                              throws DCException;

    private final void setDCName(String name) {
        m_dcName = name;
    }
}
