/*
 * Takes its values from the global dotcom configuration according to the archives field manager's
 * mode. The no-argument enumValues is not overridden, so callers must pass a field manager. Input
 * and search fields render only a non-breaking space, and convertInputField always returns null.
 * Values of this type are therefore shown but never read from a form.
 */
package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.IMBaseFieldManager;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * RSRC type;
 *
 * Enumerates the archive resources (archive servers and QR devices)
 * available for the mode of the archives field manager.
 */
public class IMTypeRSRC extends IMTypeEnum 
{
  public String[] enumValues(IMBaseFieldManager fm)
  {
    DotcomConfig dcc = IMEnv.getDotcomConfig();
    // Without configuration, or with any other kind of field manager, the list is the single
    // placeholder NonAFM rather than null or empty.
    if( dcc==null || !(fm instanceof ArchivesFieldManager) )
    {
      return new String[] { "NonAFM" };
    }
    int mode = ((ArchivesFieldManager)fm).getMode();
    if( mode == ArchivesFieldManager.EP_ARCHIVES )
    {
      String srvs[] = dcc.getArchiveServers();
      return (srvs==null) ? new String[] { "EP_ARCHIVES" } : srvs;
    }
    if( mode == ArchivesFieldManager.QR_ARCHIVES )
    {
      String qrs[] = dcc.getQRDevices(false);
      return (qrs==null) ? new String[] { "QR_ARCHIVES" } : qrs;
    }
    // Both modes list archive servers first, then QR devices. The flag passed to getQRDevices is
    // true only for AUTORETRIEVES. Null lists are skipped, so the result can be empty.
    if( mode == ArchivesFieldManager.ALL_ARCHIVES ||
        mode == ArchivesFieldManager.AUTORETRIEVES)
    {
      Vector res = new Vector();
      String srvs[] = dcc.getArchiveServers();
      if( srvs!=null)
      {
        for(int i=0; i < srvs.length; i++) res.add(srvs[i]);
      }
      srvs = dcc.getQRDevices( mode == ArchivesFieldManager.AUTORETRIEVES );
      if( srvs!=null)
      {
        for(int i=0; i < srvs.length; i++) res.add(srvs[i]);
      }
      return  (String[])res.toArray(new String[0]);
    }
    // Any other mode value yields this placeholder.
    return new String[] { "WECANTGETHERE" };
  }

  public String selectField(String fieldname, 
                            String value, 
                            String inputName, 
                            IMBaseFieldManager fm) throws IOException
  {
    return "&nbsp;";
  }

  public String inputField(
			   String fieldname, String value, Properties pr,
                           IMBaseFieldManager fm,
			   boolean js, IMSession s) throws IOException
  {
    return "&nbsp;";
  }

  public String convertInputField(HttpServletRequest rq, String fieldname)
    throws IMException
  {
    return null;
  }

}
