/*
 * Decides whether an IP address falls within a list of address masks, and applies that test per
 * device to find the core servers that treat an address as local. isLocalCore parses the address
 * and mask text. isLocal loads the mask list from a file, by default CONF/localIPs.cfg, and
 * delegates to isLocalCore. getLocalChildren repeats the test against each core device's own mask
 * file.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class LocalIp {

    @Deprecated
    public static boolean isDbOnly() {
        IMProperties env = new IMProperties();
        env.recRead(IMEnv.getEnv("CONF")+"/self.rec");
        return "Database".equals(env.getProperty("ProcessMode", "Process"));
    }

    /**
     * Returns false rather than throwing when the address cannot be parsed or no mask list is
     * given.
     */
    public static boolean isLocalCore(String testedIp, String listOfMasks) {
        IPMask ip;
        try {
            ip = new IPMask(testedIp);
        } catch (IMException | NumberFormatException ex) {
            Helper.DEBUG("LocalIp.isLocalCore", Helper.throwable2String(ex));
            return false;
        }
        IPMaskList masks = null;
        if (listOfMasks == null) {
            return false;
        }
        masks = new IPMaskList(listOfMasks);
        return masks.contains(ip);
    }

    public static boolean isLocal(String testedIp, String whichFile) {
        String listOfMasks = Helper.readTextFile(whichFile);
        if (listOfMasks == null) {
            return false;
        }
        return isLocalCore(testedIp, listOfMasks);
    }

    public static boolean isLocal(String testedIp) {
        return isLocal(testedIp, IMEnv.getEnv("CONF")+"/localIPs.cfg");
    }

    /**
     * Returns the HOST of each TYPE 'C' target whose file DICOM_VAR/devices/<ID>_localIPs.cfg
     * covers localIp, or null when none match or any error occurs.
     */
    public static String[] getLocalChildren(String localIp) {
        PreparedStatement ps = null;
        try {
            Vector v = new Vector();
            String sql = "select ID, HOST from "+IMEnv.getEnv("TARGETTBL")+" where TYPE='C'";
            ps = IMEnv.getDB().prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String name = rs.getString("ID");
                if (LocalIp.isLocal(localIp,
                        IMEnv.getEnv("DICOM_VAR")+"/"+
                        "devices/"+name+"_localIPs.cfg")) {
                    // this is a local core server
                    v.add(rs.getString("HOST"));
                }
            }
            if (v.size() <= 0) {
                return null;
            }
            return (String[]) v.toArray(new String[] {});
        } catch (Throwable ex) {
            return null;
        } finally {
            // Closing here covers every path, including the early null returns.
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable ex) {
                }
            }
        }
    }
}
