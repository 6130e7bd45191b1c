/*
 * Models one node in a tree of linked installations, holding its interfaces, one parent id, a set
 * of child ids and up to five optional property bundles. collect fills this state from the local
 * target table, the device service table and local configuration files, and fetches each parent or
 * child installation's remote configuration with getRemoteConfig into a shared device table.
 * dcSerialize and dcDeserialize use the same field names, so the document writeRemoteConfig
 * produces on one host can be parsed by getRemoteConfig on another. getRouteTo and printTree walk
 * the tree by looking parent and child ids up in that shared table, and throw IMException when an
 * id is absent or maps to a plain Device.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class DotcomDevice extends Device {

    HashSet<DeviceInterface> m_interfaces;
    String m_parent;
    /**
     * Child ids only; being a set, adding the same child twice keeps one entry.
     */
    HashSet<String> m_children;

    DeviceProperties m_archiveSettings;
    DeviceProperties m_processModeSettings;
    DeviceProperties m_hl7ServerSettings;
    DeviceProperties m_dicomSettings;
    DeviceProperties m_schedulerSettings;
    
    StringBuffer m_debug;
    /**
     * Shared by every instance; getDebug replaces it with an empty buffer on each call.
     */
    static StringBuffer m_staticDebug = new StringBuffer();

    /**
     * Leaves all fields null; dcDeserialize assigns the collections and settings fields.
     */
    protected DotcomDevice() {}

    public DotcomDevice(String id) {
        super(id);
        m_interfaces = new HashSet<DeviceInterface>();
        m_parent = null;
        m_children = new HashSet<String>();
        m_debug = new StringBuffer();
        m_dcName = "DotcomDevice";
        m_archiveSettings = null;
        m_processModeSettings = null;
        m_hl7ServerSettings = null;
        m_dicomSettings = null;
        m_schedulerSettings = null;
    }


    @Override
    protected void dcSerialize(DCCompositeField field) {

        // Device's own fields come first; each optional part below is added only when present, so
        // a lone device serializes to just the base fields.
        super.dcSerialize(field);
        
        if ( m_parent != null) {
            field.addSubField(new DCStringField("ParentId", m_parent));
        }

        if ( !m_interfaces.isEmpty() ) {
            DCCompositeField others =  new DCCompositeField("Interfaces");
            // HashSet iteration order, so the order of Interfaces and Children entries is not
            // stable between runs.
            for (DeviceInterface di: m_interfaces) {
                others.addSubField( di.dcSerialize() );
            }
            field.addSubField(others);
        }

        if ( !m_children.isEmpty()) {
            DCCompositeField children = new DCCompositeField("Children");
            for (String s : m_children ) {
                children.addSubField( new DCStringField("ChildId", s) );
            }
            field.addSubField(children);
        }

        if ( m_archiveSettings != null ) {
            field.addSubField( m_archiveSettings.dcSerialize());
        }

        if ( m_processModeSettings != null ) {
            field.addSubField( m_processModeSettings.dcSerialize() );
        }

        if ( m_hl7ServerSettings != null ) {
            field.addSubField( m_hl7ServerSettings.dcSerialize() );
        }

        if ( m_dicomSettings != null ) {
            field.addSubField( m_dicomSettings.dcSerialize() );
        }

        if ( m_schedulerSettings != null ) {
            field.addSubField( m_schedulerSettings.dcSerialize() );
        }
    }


    @Override
    protected void dcDeserialize(DCCompositeField field) throws DCException {

        super.dcDeserialize(field);

        // Everything is reset before reading so a reused object keeps nothing from an earlier
        // read; a section absent from the input stays empty or null.
        m_parent = null;
        m_interfaces = new HashSet<DeviceInterface>();
        m_children = new  HashSet<String>();

        m_archiveSettings = null;
        m_processModeSettings = null;
        m_hl7ServerSettings = null;
        m_dicomSettings = null;
        m_schedulerSettings = null;

        DCField[] sub = field.getSubFields();
        
        if ( sub == null ) {
            throw new DCException("No subfields for DicomDevice configuration");
        }

        // Unknown field names are ignored; if a single-valued name appears twice, the later one
        // wins.
        for (int i =0 ;i < sub.length; i++ ) {
            if (  "ParentId".equals(sub[i].getName()) ) {
                m_parent = (String) getStringFrom(sub[i]);
            } else if ( "Interfaces".equals(sub[i].getName()) ) {
                DCField[] f2 = getSubFieldsFrom(sub[i]);
                if (f2 != null) for (int j =0 ;j < f2.length; j++ ) {
                    // Interface entries with any other name are skipped silently.
                    if ( "DicomInterface".equals(f2[j].getName())) {
                        DicomInterface di = (DicomInterface)createDCSerializableObjectFrom(f2[j]);
                        m_interfaces.add(di);
                    } else if ( "DeviceInterface".equals(f2[j].getName())) {
                        DeviceInterface di = (DeviceInterface)createDCSerializableObjectFrom(f2[j]);
                        m_interfaces.add(di);
                    }
                }
            } else if ( "Children".equals(sub[i].getName()) ) {
                DCField[] f2 = getSubFieldsFrom(sub[i]);
                if (f2 != null) for (int j =0 ;j < f2.length; j++ ) {
                    // Unlike interfaces, one wrongly named child entry aborts the whole read.
                    if ( !"ChildId".equals(f2[j].getName())) {
                        throw new DCException("Invalid field name for Child ID: " + f2[j].getName());
                    }
                    m_children.add((String) getStringFrom(f2[j]) );
                }
            } else if ( "ArchiveSettings".equals(sub[i].getName()) ) {
                // These names match the ones collect passes to the DeviceProperties constructor,
                // so collected bundles round-trip.
                m_archiveSettings = (DeviceProperties) createDCSerializableObjectFrom(sub[i]);
            } else if ( "ProcessModeSettings".equals(sub[i].getName()) ) {
                m_processModeSettings = (DeviceProperties) createDCSerializableObjectFrom(sub[i]);
            } else if ( "HL7ServerSettings".equals(sub[i].getName()) ) {
                m_hl7ServerSettings = (DeviceProperties) createDCSerializableObjectFrom(sub[i]);
            } else if ( "DICOMSettings".equals(sub[i].getName()) ) {
                m_dicomSettings = (DeviceProperties) createDCSerializableObjectFrom(sub[i]);
            } else if ( "SchedulerSettings".equals(sub[i].getName()) ) {
                m_schedulerSettings = (DeviceProperties) createDCSerializableObjectFrom(sub[i]);
            }

        }

    }

    public IMProperties getArchiveSettings() {
        // Null means the bundle was neither collected nor present in the deserialized data.
        return ( m_archiveSettings == null ? null : m_archiveSettings.getProperties());
    }

    public IMProperties getProcessModeSettings() {
        return ( m_processModeSettings == null ? null : m_processModeSettings.getProperties());
    }

    public IMProperties getHL7ServerSettings() {
        return ( m_hl7ServerSettings == null ? null : m_hl7ServerSettings.getProperties());
    }

    public IMProperties getDICOMSettings() {
        return ( m_dicomSettings == null ? null : m_dicomSettings.getProperties());
    }

    public IMProperties getSchedulerSettings() {
        return ( m_schedulerSettings == null ? null : m_schedulerSettings.getProperties());
    }

    
    public String getDebug() {
        // The static part is cleared below but m_debug is not, so a second call repeats this
        // device's text with an empty static section.
        String ret = "static debug: " + m_staticDebug.toString() + "\n\n" + m_debug.toString();
        m_staticDebug = new StringBuffer();
        return ret;
    }

    public void addInterface(DeviceInterface di) {
        m_interfaces.add(di);
    }

    public boolean isDbOnly() {
        // True only for the exact value "Database"; no process-mode bundle means false.
        return ( m_processModeSettings == null ? false :  "Database".equals(m_processModeSettings.getProperty("ProcessMode")) );
    }

    public boolean hasMultipleClusters() {
        IMEnv.debugLog("hasMultipleClusters(" + m_id + ") :: " + (m_processModeSettings == null ? null : m_processModeSettings.getProperty("EnterpriseCluster", "single")));
        // isDbOnly runs first and is false when m_processModeSettings is null, so the getProperty
        // call is never reached then; a missing EnterpriseCluster key counts as "single".
        boolean ret = isDbOnly() && "multiple".equals(m_processModeSettings.getProperty("EnterpriseCluster","single"));
        IMEnv.debugLog("hasMultipleClusters(" + m_id + ") :: returns " + ret);
        return ret;
    }


    // check for routability
    boolean getRouteTo (String deviceID, Map<String,  Device> devices, Stack<String> route, String lastStep) throws IMException {

        // route holds the ids on the current search path, so meeting this id again means the
        // parent and child links form a loop.
        if ( route.search(m_id) != -1 ) throw new IMException ("There is a circle in the dotcom tree");

        if ( m_id.equals(deviceID) ) {
            // The starting device (lastStep null) is never pushed; asking for a route to itself
            // returns true with route unchanged.
            if ( lastStep != null) route.push(m_id);
            return true;
        }

        // mark is the index of this device's entry; every exit removes exactly that entry, keeping
        // the stack size balanced across failed branches.
        int mark = route.size();
        route.push(m_id);

        // try parent
        if ( m_parent != null && !m_parent.equals(lastStep) ) {
            Object o = devices.get(m_parent);
            if ( o == null ) throw new IMException ("Parent device not found");
            if ( !(o instanceof DotcomDevice) ) throw new IMException ("Non dotcom device set as Parent");

            if ( ((DotcomDevice) o ).getRouteTo(deviceID, devices, route, m_id)) {
                // Trace A (start) to parent B to child C (target): C pushes itself giving [A,B,C];
                // B removes index 1 and pushes itself giving [A,C,B]; A removes index 0 giving
                // [C,B]. The destination ends at the bottom and the first hop on top, so pop
                // yields the next hop.
                route.remove(mark);
                if ( lastStep != null) route.push(m_id);
                return true;
            }  
        }

        // try children
        if ( m_children == null || m_children.isEmpty() ) { route.remove(mark); return false; }

        for (String s : m_children ) {
            // Skips the child we arrived from.
            if ( s.equals(lastStep) ) continue;
            Object o = devices.get(s);
            if ( o == null ) throw new IMException ("Child device not found");
            if ( !(o instanceof DotcomDevice) ) throw new IMException ("Non dotcom device set as Child");

            if ( ((DotcomDevice) o ).getRouteTo(deviceID, devices, route, m_id)) {
                route.remove(mark);
                if ( lastStep != null) route.push(m_id);
                return true;
            }  
        }

        route.remove(mark);
        return false;

    }

    // check for routability
    boolean getRouteTo (String deviceID, Map<String,  Device> devices, Stack<String> route) throws IMException {
        // Starting with no lastStep leaves the origin device out of the resulting route.
        return getRouteTo(deviceID, devices, route, null);
    }


    /**
     * Emits the document getRemoteConfig parses: a DeviceId plus a DeviceTable of every device; a
     * null map omits the table.
     */
    public static void writeRemoteConfig(Writer w, String deviceID, Map<String, Device> devices) throws IOException {
        DCRoot root = new DCRoot("RemoteConfig");
        root.addSubField(new DCStringField("DeviceId", deviceID));
        
        if ( devices != null ) {
            DCCompositeField table = new DCCompositeField("DeviceTable");
            for (Device d : devices.values() ) {
                table.addSubField(d.dcSerialize());
            }
            root.addSubField(table);
        }
        root.save(w);
    }

    static DotcomDevice getRemoteConfig(String host, Hashtable<String, Device> found, boolean ssl) throws IOException, SQLException, IMException {
        // The ssl flag is not passed here; the page is fetched by host alone.
        String st = Dotcom.getHttpPage(host, "/dotcom/getconfig.jsp", null, new Properties(), null);
        DotcomDevice config = null;

        try { 

            DCRoot root = new DCRoot("RemoteConfig");
            root.parseFrom(st);

            String id = null;

            DCField[] sub = getSubFieldsFrom(root);

            for (int i =0 ;i < sub.length; i++ ) {
                if (  "DeviceId".equals(sub[i].getName()) ) {
                    id = (String) getStringFrom(sub[i]);
                } else if ( "DeviceTable".equals(sub[i].getName()) ) {
                    DCField[] f2 = getSubFieldsFrom(sub[i]);
                    if (f2 != null) for (int j =0 ;j < f2.length; j++ ) {
                        Device d = (Device) createDCSerializableObjectFrom(f2[j]);
                        // Merge rule shared with collect: a new id is always added, but an
                        // existing entry is replaced only by a DotcomDevice, so full dotcom nodes
                        // win over plain Device entries.
                        if ( !found.containsKey(d.getId()) ) {
                            found.put(d.getId(), d);
                        } else if ( d instanceof DotcomDevice ) {
                            found.put(d.getId(), d);
                        }
                    }
                }
            }

            // This DCException is wrapped below like any parse error.
            if ( id == null ) throw new DCException ("Remote configuration does not contain device ID");

            // Null when the reported id is not in the table; collect treats a null result as
            // failure.
            config = (DotcomDevice) found.get(id);

        } catch (DCException e) {
            // Callers see only an IOException, carrying the raw response text for diagnosis.
            throw new StreamCorruptedException(e.toString() + "----- Stream from " + host + " ----\n" + st + "\n------------\n");
        }
 
        return config;
    }


    /**
     * Rebuilds this node from the local target table, fetching remote configurations for parent
     * and child rows; returns false as soon as a remote configuration yields no device.
     */
    boolean collect(String selfID, Hashtable<String, Device> allDevices) throws SQLException, IOException, IMException {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("select ID, TYPE, HOST, HOSTNAME, PORT, AE, PROTOCOL from "+IMEnv.getEnv("TARGETTBL"));
        try {
        ResultSet rs = stmt.executeQuery();

        // Cleared so repeated calls rebuild rather than accumulate; m_parent and the settings
        // bundles are not reset here.
        m_interfaces.clear();
        m_children.clear();

        while ( rs.next() ) {
            String ID = rs.getString("ID");
            String HOST = rs.getString("HOST");
            String HOSTNAME = rs.getString("HOSTNAME");
            String TYPE = rs.getString("TYPE");
            String PROTO = rs.getString("PROTOCOL");
            int PORT = rs.getInt("PORT");

            Device d = null;

            // Row types: P is a parent and C a child installation, with this installation's own
            // row excluded; the row ID is what getRemoteConfig uses as the host to fetch from.
            if ( "P".equals(TYPE) && !ID.equals(selfID) ) {
                // get remote device
                DotcomDevice tmp =  getRemoteConfig(ID, allDevices, "S".equals(PROTO));
                // Returns immediately, leaving interfaces from earlier rows in place; the finally
                // still closes the statement.
                if (tmp == null ) return false;
                // The link is recorded on both ends so the tree is consistent from either side;
                // with several P rows the last one becomes m_parent.
                tmp.setChild(m_id);
                m_parent = tmp.getId();
                d = tmp;
            } else if ( "C".equals(TYPE) && !ID.equals(selfID) ) {
                // get remote device
                DotcomDevice tmp =  getRemoteConfig(ID, allDevices, "S".equals(PROTO));
                if (tmp == null ) return false;
                m_children.add(tmp.getId());
                tmp.setParent(m_id);
                d = tmp;
            } else {
                d = new Device(ID);
            }

            // Same rule as in getRemoteConfig: a plain Device never displaces an entry already
            // present.
            if ( !allDevices.containsKey(d.getId()) ) {
                allDevices.put(d.getId(), d);
            } else if ( d instanceof DotcomDevice ) {
                allDevices.put(d.getId(), d);
            }

            // D, C and P rows become DICOM interfaces carrying the services listed for the row ID;
            // all other types get a plain interface.
            if ( "D".equals(TYPE)  || ("C".equals(TYPE)) || ("P".equals(TYPE)) ) {
                String AE = rs.getString("AE");

                DicomInterface di = new DicomInterface(ID, d.getId(), HOSTNAME, HOST, PORT, AE, PROTO);
                PreparedStatement ps = IMEnv.getDB().prepareStatement("select SERVICE from "+IMEnv.getEnv("DEVSERVTBL")+" where DEVICE=?");
                try {
                    ps.setString(1, ID);
                    ResultSet rs1 = ps.executeQuery();
                    while ( rs1.next() ) {
                        di.addService(rs1.getString("SERVICE"));
                    }
                    rs1.close();
                } finally {
                    ps.close();
                }

                m_interfaces.add(di);
            }  else {                 
                DeviceInterface ei = new DeviceInterface(ID,d.getId(), HOSTNAME, HOST, PORT);
                m_interfaces.add(ei);
            }
        }
        } finally {
            stmt.close();
        }

        // archive settings
        IMProperties ar = new IMProperties();
        // Each bundle below is created only when its source yields properties; an empty read
        // leaves any earlier bundle untouched.
        ar.recRead(IMEnv.getEnv("ARCHIVE_VAR")+"/archive.cfg");
        if ( !ar.isEmpty() ) {
            m_archiveSettings = new DeviceProperties("ArchiveSettings", ar);
        }

        // processing mode
        IMProperties pm = new IMProperties();
        pm.recRead(IMEnv.getEnv("CONF")+"/self.rec");
        if ( !pm.isEmpty() ) {
            m_processModeSettings = new DeviceProperties("ProcessModeSettings", pm);
        }

        // hl7 server settings
        IMProperties hl7 = new IMProperties();
        hl7.recRead(IMEnv.getEnv("HL7_VAR")+"/server.cfg");
        if ( !hl7.isEmpty() ) {
            m_hl7ServerSettings = new DeviceProperties("HL7ServerSettings",hl7);
        }

        // dicom settings
        IMProperties dc = new IMProperties();
        dc.recRead(IMEnv.getEnv("DICOM_VAR")+"/pb-scp.cfg");
        String SERVERIP =IMEnv.getEnv("SERVERIP");
        String SERVERNAME =IMEnv.getEnv("SERVERNAME");

        // These environment overrides, with SERVERNAME stored under the key HOST, can make
        // DICOMSettings non-empty even without the file.
        if ( SERVERIP != null)  dc.setProperty("SERVERIP",SERVERIP);
        if ( SERVERNAME != null)  dc.setProperty("HOST",SERVERNAME);

        if ( !dc.isEmpty() ) {
            m_dicomSettings = new DeviceProperties("DICOMSettings", dc);
        }

        // scheduler
        if (TabBean.hasSchedulerLicense()) {
            // The scheduler bundle holds only Enabled=true and exists only when the license check
            // passes.
            IMProperties sl = new IMProperties();
            sl.setProperty("Enabled", "true");
            m_schedulerSettings = new DeviceProperties("SchedulerSettings",sl);
        }

        return true;
    }

    public String getParent() {
        return m_parent;
    }

    public String [] getChildren() {
        // A copy in set iteration order; changing it does not affect this device.
        return m_children.toArray(new String [0]);
    }

    public boolean isParent(String deviceID) {
        // A null argument never matches, even when there is no parent.
        return ( deviceID != null && deviceID.equals(m_parent));
    }
    
    public boolean isChild(String deviceID) {
        if ( m_children == null ) return false;
        return m_children.contains(deviceID);
    }

    public void setParent(String deviceID) {
        m_parent = deviceID;
    }

    public void setChild(String deviceID) {
        // Duplicates are ignored by the set.
        m_children.add(deviceID);
    }

    public Set<DeviceInterface> getInterfaces() {
        // Returns the live set, so callers' changes alter this device's interfaces.
        return m_interfaces;
    }

    public String [] getQRDevices(boolean activeOnly) {
        Vector <String> devices = new Vector<String>();            

        for ( DeviceInterface di :  m_interfaces ) {
            if ( !(di instanceof DicomInterface) ) continue;
            DicomInterface dim = (DicomInterface)di;
            // With activeOnly, a DICOM interface must offer both QR_P and ARtv; a device id
            // appears once per matching interface, so duplicates are possible.
            if ( dim.hasService("QR_P") && (!activeOnly || dim.hasService("ARtv") )) devices.add(dim.getDevice());
        }
        return devices.toArray(new String[0]);
    }

    public DicomInterface [] getInterfacesSupporting(String service) {
        Vector <DicomInterface> devices = new Vector<DicomInterface>();            

        for ( DeviceInterface di :  m_interfaces ) {
            if ( !(di instanceof DicomInterface) ) continue;
            DicomInterface dim = (DicomInterface)di;
            // Plain DeviceInterface entries never match, since only DicomInterface carries
            // services.
            if ( dim.hasService(service) ) devices.add(dim);
        }
        return devices.toArray(new DicomInterface[0]);
    }

    public void printTree(Writer w, Map<String,Device> devices, String selfID, int level) throws IOException, IMException {

        // Indents three characters per level, e.g. level 2 gives six spaces.
        String pad = new String("                                                   ".getBytes(), 0, level *3);
        // The current installation is framed with *** to stand out.
        if ( selfID != null && selfID.equals(m_id) ) {
            w.write(pad+"*** "+m_id+" ***\n");
        } else {
            w.write(pad+m_id+"\n");
        }

        if ( m_children != null && !m_children.isEmpty() ) {
            // Only children are followed, so the whole tree prints only when this is called on the
            // root.
            for ( String s : m_children ) {

                Object o = devices.get(s);
                if ( o == null ) throw new IMException ("Child device not found");
                if ( !(o instanceof DotcomDevice) ) throw new IMException ("Non dotcom device set as Child " + s);

                ((DotcomDevice) o ).printTree(w, devices, selfID, level+1);
            }
        }
    }


    /**
     * Lists only the id and interfaces; parent, children and settings bundles are not printed.
     */
    @Override
    public void print(Writer w) throws IOException {
        w.write("DotcomDevice "+m_id+"\n" );
        if ( !m_interfaces.isEmpty() ) for (DeviceInterface di: m_interfaces) {
            w.write(" --> ");
            di.print(w);
        }
    }

}
