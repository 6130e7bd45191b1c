package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class helps to configure the QueryRetrieve SCP/SCU.
 * This class helps to configure the Storage SCP/SCU.
 * This class helps to configure the Modality Worklist SCP/SCU.
 */
public class ConfigQR {

  /**
   * internal fields; use Properties for convenience only!
   */
  private static Properties m_serviceCodes = new Properties();
  static {
    // assign bitmask to service-name
    m_serviceCodes.setProperty("StrP", "0");
    m_serviceCodes.setProperty("StrU", "1");
    m_serviceCodes.setProperty("QR_P", "0");
    m_serviceCodes.setProperty("QR_U", "2");
    m_serviceCodes.setProperty("MWLP", "0");
    m_serviceCodes.setProperty("MWLU", "4");
    m_serviceCodes.setProperty("RM_P", "16");
    m_serviceCodes.setProperty("RM_U", "32");
    m_serviceCodes.setProperty("ComU", "64");
    m_serviceCodes.setProperty("ComP", "128");
    m_serviceCodes.setProperty("MPPS", "256");
    m_serviceCodes.setProperty("MPPP", "512");
  }
  
  /**
   * system configuration the content is generated from
   */
  SystemConfig m_sysCfg;

  
  
  
  private ConfigQR () {
    //deny constructing others than ConfigQR here...
    m_sysCfg = new SystemConfig();
  }
  

  /**
   * converts given integer to 8 digit hexadecimal string
   */
  static String serviceCodes2String(int codes) {
    String res = Integer.toHexString(codes);
    // Left-pads to 8 hex digits, e.g. 6 becomes "6", then "000000006".substring(1) gives
    // "00000006". A negative value already has 8 digits, so it is returned unchanged.
    return ("00000000" + res).substring(res.length());
  }
  
  /**
   * calculate services-bitmask out of all known services
   */
  static int calcAllServices() {
    int res = 0;
    for (Enumeration e=m_serviceCodes.elements(); e.hasMoreElements(); ) {
      // The codes are distinct powers of two, so adding them equals OR-ing them. The *P entries
      // are 0 and add nothing, so the total is 1015 (0x3F7).
      res += Integer.parseInt((String)e.nextElement());
    }
    return res;
  }
  
  /**
   * calculate services-bitmask out of enabled services
   */
  static int calcEnabledServices(String targetid) throws SQLException {
    int res = 0;
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select SERVICE from "+IMEnv.getEnv("DEVSERVTBL")+" where DEVICE=?");
    try {
    ps.setString(1, targetid);
    ResultSet rs = ps.executeQuery();
    while (rs.next()) {
      // A service name with no entry in the table counts as 0.
      res += Integer.parseInt(m_serviceCodes.getProperty(rs.getString("SERVICE"), "0"));
    }
    rs.close();
    } finally {
      ps.close();
    }
    return res;
  }
  

  void writeIntLine(Writer w, String directive, int value) throws IOException {
    w.write(directive);
    w.write(" = ");
    w.write(Integer.toString(value));
    w.write("\n");
  }

  /**
   * write hosttable-entry to given stream
   */
  public static void writeHostTableLine(Writer w, String id, String aetitle, String hostname, int port, String transport, int services, DeviceConfig cfg) throws IOException {
    w.write(id);
    w.write(" = (");
    w.write(aetitle);
    w.write(", ");
    w.write(hostname);
    w.write(", ");
    w.write(Integer.toString(port));
    w.write(", ");
    w.write(transport);
    w.write(", ");
    w.write(Integer.toString(cfg.getReceiveTimeout()));
    w.write(", ");
    w.write(Integer.toString(cfg.getSendTimeout()));
    w.write(", ");
    w.write(Integer.toString(cfg.getConnectionTimeout()));
    w.write(", ");
    w.write(serviceCodes2String(services));
    w.write(", ");
    // Only the value 1 maps to true.
    w.write( cfg.getEmptyMatching()==1 ? "true":"false" );
    w.write(", ");
    w.write( cfg.getCaseInsensitive()==1 ? "true":"false" );
    w.write(", ");
    w.write(cfg.getPreferredTS());
    w.write(" )\n");
  }
  
  /**
   * write hosttable to given stream
   */
  void writeHostTable(Writer w) throws IOException, SQLException {
    int accessID = 1; //generate ids

    // Timestamp plus counter keeps IDs from one generation distinct from those of another.
    String prefix = ""+System.currentTimeMillis()+"-"+Helper.getCounter()+"-";
    // The post-increment gives the server ID 1 and the next group ID 2.
    String debugID = prefix + accessID++;
    StringBuffer validHosts = new StringBuffer (debugID);

    // write server
    w.write("\nHostTable BEGIN\n");
    // The server entry always advertises every known service, as "000003f7".
    writeHostTableLine(w, debugID, m_sysCfg.getAETitle(), IMEnv.getEnv("SERVERIP"), m_sysCfg.getPortTCP(), "TCP", calcAllServices(), m_sysCfg);

    // now write hosts
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM "+IMEnv.getEnv("TARGETTBL")+" WHERE TYPE != 'H'");
    try {
    ResultSet rs = ps.executeQuery();
    while(rs.next()) {
      String id      = rs.getString("ID");
      String fullID  = rs.getString("AE");
      try {
        // validate the AE entry; invalid devices are skipped
        DeviceConfig.convert2ID(fullID, "ID");
        DeviceConfig.convert2AE(fullID, "AE");
        // A PROTOCOL starting with 'S' means TLS, anything else TCP. A null or empty value throws,
        // and the row is skipped.
        String transport = rs.getString("PROTOCOL").charAt(0)=='S' ? "TLS" : "TCP";
        String hostname= rs.getString("HOSTNAME");
        int portTCP    = rs.getInt("PORT");

        writeHostTableLine(w, id, fullID, hostname, portTCP, transport, calcEnabledServices(id), new DeviceConfig(id));
        // Appended only after the line is written, so the access group names only hosts present in
        // the table.
        validHosts.append("," +id);
      } catch (Throwable t) {
        //ignore...
      }
    }//..while..
    rs.close();
    } finally {
      ps.close();
    }

    String WWP = "ANY";
    // In promiscuous mode (1) the AE entries accept ANY peer. Otherwise a group of the server plus
    // all valid hosts is written and referenced instead.
    if (1!=m_sysCfg.getPromiscuousMode()) {
      WWP = prefix + accessID++;
      // This group line must come before "HostTable END" to belong to the host table.
      w.write(WWP);
      w.write(" = ");
      w.write(validHosts.toString());
      w.write("\n");
    }

    w.write("HostTable END\n\n");
    
    // now the access table for qr
    w.write("AETable BEGIN\n");
    w.write(m_sysCfg.getAETitle());
    w.write(" ");
    w.write(IMEnv.getEnv("TMP"));
    w.write(" RW (0,0mb) ");
    w.write(WWP);
    w.write("\n");
    
    // allow access for the archive AE title, if configured
    if (null!=m_sysCfg.getArchiveAETitle()) {
      w.write(m_sysCfg.getArchiveAETitle());
      w.write(" ARCHIVE RW (0,0mb) ");
      w.write(WWP);
      w.write("\n");
    }
    
    w.write("AETable END\n");
  }
  
  

  /**
   * overall-write-method - writes to a stream (file, socket, memory, or whatever)
   */
  void writeContent(Writer w) throws IOException, SQLException {
    writeIntLine(w, "NetworkTCPPort", m_sysCfg.getPortTCP());
    writeIntLine(w, "NetworkTLSPort", m_sysCfg.getPortTLS());

    writeIntLine(w, "MaxPDUSize", m_sysCfg.getMaxPDU());
    writeIntLine(w, "MaxAssociations", m_sysCfg.getMaxAssociations());
    
    writeIntLine(w, "ReceiveTimeout", m_sysCfg.getReceiveTimeout());
    writeIntLine(w, "SendTimeout", m_sysCfg.getSendTimeout());
    writeIntLine(w, "ConnectionTimeout", m_sysCfg.getConnectionTimeout());
    
    w.write("EmptyMatching = ");
    w.write( m_sysCfg.getEmptyMatching()==1 ? "true" : "false" );
    w.write("\n");

    w.write("CaseInsensitive = ");
    w.write( m_sysCfg.getCaseInsensitive()==1 ? "true" : "false" );
    w.write("\n");

    w.write("TransferSyntax = ");
    w.write( m_sysCfg.getPreferredTS());
    w.write("\n");

    writeHostTable(w);
  }

  /**
   * Create configuration (qr.cfg.gui) for the QueryRetrieve service.
   * The file is written to a temporary file first and then renamed.
   */
  public static boolean generateQRConfig() {
    String fname = IMEnv.getEnv("DICOM_VAR")+"/qr.cfg.gui";
    // The counter suffix keeps concurrent generations from sharing one temp file.
    String fnameTemp = fname + ".tmp"+Helper.getCounter();
    try {
      FileWriter w = new FileWriter(fnameTemp);
      new ConfigQR().writeContent(w);
      w.close();
      // now clean up...
      if (!(new File(fnameTemp)).renameTo(new File(fname))) {
        throw new Throwable();
      }
      return true;
    } catch (Throwable ex) {
      // now clean up...
      File f = new File(fnameTemp);
      // On any failure the temp file is removed and false is returned.
      if (f.exists()) f.delete();

      return false;
    }
  }


}
