/*
 * A registry-creatable object identified by an ID string, serialized as a composite field holding
 * one ID string sub field. Its protected no-argument constructor serves reflective creation, after
 * which dcDeserialize fills the ID. The public constructor sets the name Device directly.
 */
package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

public class Device extends DCSerializableObject {
    String m_id;

    protected Device() {
    }

    public Device(String id) {
        m_id = id;
        m_dcName = "Device";
    }

    protected void dcSerialize(DCCompositeField field) {
        field.addSubField(new DCStringField("ID", m_id));
    }

    protected void dcDeserialize(DCCompositeField field) throws DCException {
        // Resets the ID so that a missing ID sub field is detected below, even when this object is
        // reused.
        m_id = null;
        DCField[] fields = field.getSubFields();
        if (fields == null) {
            throw new DCException("No subfields for Device configuration");
        }
        // The first ID sub field wins and later duplicates are ignored; an ID that is not a string
        // field raises DCException.
        for (int i = 0; i < fields.length; i++) {
            if ("ID".equals(fields[i].getName())) {
                m_id = getStringFrom(fields[i]);
                break;
            }
        }
        if (m_id == null) {
            throw new DCException("Device configuration contains no ID");
        }
    }

    public String getId() {
        return m_id;
    }

    /**
     * Compares by ID against another Device or directly against a String, so a device equals "X"
     * when its ID is X.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof Device) {
            Device dev = (Device)other;
            return m_id == null ? dev.m_id == null : m_id.equals(dev.m_id);
        }
        if (other instanceof String) {
            String s = (String)other;
            return m_id == null ? s == null : m_id.equals(s);
        }
        return false;
    }

    public void print(Writer w) throws IOException {
        w.write("Device: " + m_id + "\n");
    }
}
