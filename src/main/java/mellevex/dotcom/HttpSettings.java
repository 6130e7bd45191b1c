/*
 * Looks up a device's HOST and PROTOCOL in the target table and turns them into URL parts:
 * protocol S gives https on port 443, any other value http on port 80. Construction throws
 * IMException when the device has no row.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class HttpSettings {
    public String m_host;
    public String m_scheme = "";
    public int m_port;
    
    public HttpSettings(String device) throws SQLException, IMException {
        
        m_host = "";
        m_port = 0;

        PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from " + IMEnv.getEnv("TARGETTBL") + " where ID=?");
        try {
        ps.setString(1, device);
        ResultSet rs = ps.executeQuery();
        
        if ( !rs.next() )  throw new IMException("No Target table entry for device: "+device);

        if ( "S".equals(rs.getString("PROTOCOL")) ) {
            m_scheme = "https";
            m_port = 443;
        } else {
            m_scheme = "http";
            m_port = 80;
        }

        m_host = rs.getString("HOST");

        rs.close();
        } finally {
            ps.close();
        }
    }
}
