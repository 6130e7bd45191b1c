/*
 * Holds the server's network settings (TCP and TLS ports, PDU size, association limit, AE titles
 * and promiscuous mode) on top of DeviceConfig. getSettingsFromWithDefault loads them from a
 * Properties set, and fillSettings writes them back under the same keys. Defaults come from fixed
 * numbers or from environment values read through IMEnv. Whenever isPromiscuousModeDisabled
 * reports true, the loaded promiscuous mode is replaced by 2. A static table maps short service
 * keys to numeric codes.
 */
package mellevex.util;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;

import java.util.Properties;

public class SystemConfig extends DeviceConfig
{
	/**
	 * Filled once in the static block; its values are stored as strings, so they must be parsed
	 * before use as numbers.
	 */
	private static Properties m_serviceCodes;

	int m_portTCP;            //  Special Properties not in DeviceConfig
	int m_portTLS;
	int m_maxPDUSize;
	int m_maxAssociations;
	String m_aeTitle;
	String m_archiveAE;
	int  m_promiscuousMode;
	boolean m_isArchiveServer = true; // by default this server is configured to accept
																			//	storeState modification requests

	static {

		m_serviceCodes  = new Properties();

		m_serviceCodes.setProperty("StrP","0");
		m_serviceCodes.setProperty("StrU","1");

		m_serviceCodes.setProperty("QR_P","0");
		m_serviceCodes.setProperty("QR_U","2");

		m_serviceCodes.setProperty("MWLP","0");
		m_serviceCodes.setProperty("MWLU","4");

		m_serviceCodes.setProperty("RM_P","16");
		m_serviceCodes.setProperty("RM_U","32");

		m_serviceCodes.setProperty("ComU","64");
		m_serviceCodes.setProperty("ComP","128");

	};



	/**
	 * Returns true when the device table has rows or the self device is DB-only, and false when
	 * neither holds. It also returns false when any lookup throws, because the catch turns every
	 * Throwable into false.
	 */
	public static boolean isPromiscuousModeDisabled()
	{
		boolean ret_val_isPromiscuousModeDisabled_ = false;
		try {

			int devices_table_rows =  TabBean.getDeviceCount();

			if (!(devices_table_rows != 0 || IMEnv.getDotcomConfig().getSelfDevice().isDbOnly())) {

				return false;

			}

			ret_val_isPromiscuousModeDisabled_ = true;

		} //try

		catch (Throwable e) {
			ret_val_isPromiscuousModeDisabled_ = false;
		} //catch

		return ret_val_isPromiscuousModeDisabled_;
	}


  protected void getSettingsFromWithDefault(Properties p)
	{
	  super.getSettingsFromWithDefault( p );

		// An environment value replaces a fixed default only if it parses as an integer; an unset
		// or non-numeric variable makes parseInt throw and the fixed number stays. For example,
		// DICOM_PORT=11112 gives 11112, while DICOM_PORT=abc keeps 104.
		int defaultPort    = 104;
		int defaultTLSPort = 2762;
		try
		{	defaultPort = Integer.parseInt(IMEnv.getEnv("DICOM_PORT"));
		} catch ( Throwable thr ) { /* ignore */ }

		try
		{	defaultTLSPort = Integer.parseInt(IMEnv.getEnv("DICOM_TLS_PORT"));
		} catch ( Throwable thr ) { /* ignore */ }

		// Values present in p win over the defaults above; each key matches the one fillSettings
		// writes, so a save followed by a reload keeps the same settings.
		m_portTCP          = getIntValue   (  p, "PORT",                defaultPort        );
		m_portTLS          = getIntValue   (  p, "TLS_PORT",            defaultTLSPort     );
		m_maxPDUSize       = getIntValue   (  p, "PDU_SIZE",            65536       );
		m_maxAssociations  = getIntValue   (  p, "MAX_ASSOCIATIONS",    16          );
		m_aeTitle          = getStringValue (  p, "AE_TITLE",          IMEnv.getEnv("DICOM_AE_TITLE"));
		m_archiveAE        = getStringValue (  p, "ARCHIVE_AETITLE",    ""          );
		m_promiscuousMode  = getDcBoolValue (  p, "PROMISCUOUS_MODE",   1           );

		// Runs after p has been read, so a disabled state overrides whatever PROMISCUOUS_MODE
		// held.
		if ( isPromiscuousModeDisabled() ) m_promiscuousMode = 2;
	}

  public SystemConfig()
	{
    super( null, false/* needsDeviceID */ );
	}

	protected void fillSettings(Properties p)
	{
		super.fillSettings( p );

    // VERSION is always written as 2 and is not read back by getSettingsFromWithDefault.
    setStringValue(p, "VERSION",             "2");
		setIntValue   (p, "PORT",                m_portTCP              );
    setIntValue   (p, "TLS_PORT",            m_portTLS              );
    setIntValue   (p, "PDU_SIZE",            m_maxPDUSize           );
		setIntValue   (p, "MAX_ASSOCIATIONS",    m_maxAssociations      );
		setStringValue(p, "AE_TITLE",            m_aeTitle              );
		setStringValue(p, "ARCHIVE_AETITLE",     m_archiveAE            );
		setDcBoolValue(p, "PROMISCUOUS_MODE",    m_promiscuousMode      );
	}

	public int        getPortTCP()          { return m_portTCP;           }
	public int        getPortTLS()          { return m_portTLS;           }
	public int        getMaxPDU()           { return m_maxPDUSize;        }
	public int        getMaxAssociations()  { return m_maxAssociations;   }
	public String     getAETitle()          { return m_aeTitle;           }

	/**
	 * Gives null instead of the configured title when m_isArchiveServer is false.
	 */
	public String getArchiveAETitle()
	{
		return m_isArchiveServer ? m_archiveAE : null;
	}
	public int getPromiscuousMode()
	{
		return m_promiscuousMode;
	}

	public void setPromiscuousMode(int v){ m_promiscuousMode = v;  }
	public void setPortTCP( int port){ m_portTCP = port;   }
	public void setPortTLS (int port){ m_portTLS = port;   }
	public void setMaxPDU(int size){ m_maxPDUSize = size; }
	public void setMaxAssociations (int max){ m_maxAssociations = max;   }
	public void     setAETitle(String t) {m_aeTitle = t;}
	public void     setArchiveAETitle(String t) {m_archiveAE = t;}

}
