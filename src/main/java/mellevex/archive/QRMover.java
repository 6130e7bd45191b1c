/*
 * Starts moves of studies from query/retrieve devices to a set of destinations. The moveStudies
 * method first checks every "device@server" entry and groups the studies by the server that routes
 * to them, then handles each group. For this server it queues one shell retrieve task per study
 * and destination, and for any other server it sends one HTTP request to that server's retrieve
 * page and checks the response code. Every failure reaches the caller as an IMException.
 */
package mellevex.archive;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class QRMover
{
	/**
	 * Maps a neighbour server id to a Vector of StudyDevice entries that must be moved through it.
	 */
	Hashtable m_devStudies;
	/**
	 * Every study is moved to each of these destinations.
	 */
	String[] m_destination;
	/**
	 * Optional; when non-null it is passed on as the user for the local task or the remote
	 * request.
	 */
	String m_user;

	public QRMover(String[] pnDestination,String pnUser)
	{
		m_user = pnUser;
		m_destination = pnDestination;
		m_devStudies = new Hashtable();
	}
	/**
	 * The keys of pnStudyDevices are study ids and the values are "device@server" strings. Every
	 * entry is checked and grouped before any move starts, so one bad entry throws before anything
	 * is queued or sent.
	 */
	public void moveStudies(Properties pnStudyDevices) throws IMException
	{
		
		if (m_destination == null || m_destination.length == 0)
			throw new IMException("No move destination specified");
		DotcomConfig conf = IMEnv.getDotcomConfig();
		if (conf == null)
			throw new IMException ("Missing dotcom configuration file");
		String selfId = conf.getSelfId();
		if (selfId == null)
			throw new IMException ("Self server ID could not be determined");
		
		IMEnv.debugLog("moveStudies:: Iterate through studies to be retrieved:");
		Enumeration e = pnStudyDevices.propertyNames();
		while(e.hasMoreElements())
		{
			String strStudy = (String) e.nextElement();
			String strDevice = (String) pnStudyDevices.getProperty(strStudy);
			String strNeighbour;
			IMEnv.debugLog("moveStudies:: Study: " + strStudy + " Device: " + strDevice);
			// For example "PACS1@srvB" gives device "PACS1" and server "srvB"; a value with no "@"
			// is rejected.
			int idx = strDevice.indexOf("@");
			if (idx == -1)
				throw new IMException ("Not a Query/Retrieve device: "+strDevice);
			String strServer = strDevice.substring(idx+1);
			// Studies on this server's own devices are grouped under selfId; for any other server
			// the configuration supplies the next server on the route, which may be an
			// intermediate server rather than the owner.
			if (selfId.equals(strServer))
			{
				strNeighbour = selfId;
			}
			else
				strNeighbour = conf.getServerNameTowards(strServer);

			if (strNeighbour == null)
				throw new IMException ("Could not determine route toward "+strDevice);
			IMEnv.debugLog("moveStudies:: Neighbour Device: " + strNeighbour);
			Vector vectStudies = (Vector) m_devStudies.get(strNeighbour);
			if (vectStudies == null)
			{
				vectStudies = new Vector();
				m_devStudies.put(strNeighbour, vectStudies);
			}
			vectStudies.add(new StudyDevice(strStudy, strServer, strDevice.substring(0,idx)));
		}
		// Hashtable key order is unspecified, and an exception from one server stops the servers
		// that have not been handled yet.
		Enumeration servers = m_devStudies.keys();
		while (servers.hasMoreElements())
		{
			String server = (String) servers.nextElement();
			Vector studies = (Vector) m_devStudies.get(server);
			IMEnv.debugLog("retrieveStudies:: Start moving studies from "+server);
			if (selfId.equals(server))
				moveFromLocalQRDevices(studies);
			else
				moveFromRemoteQRDevices(server, studies);
		}
	}
	/**
	 * Queues studies times destinations tasks, e.g. 2 studies and 3 destinations give 6
	 * retrieve.sh tasks; each argument is wrapped in double quotes inside one command string.
	 */
	void moveFromLocalQRDevices(Vector v) throws IMException
	{
		for(int i=0;i<v.size();i++)
		{
			StudyDevice studyDevice = (StudyDevice) v.elementAt(i);
			for(int j=0;j<m_destination.length;j++)
			{
				String retrieve_cmd = 
					IMEnv.getEnv("QR_HOME")+
					"/retrieve.sh -h \""+studyDevice.getDevice()+
					"\" -a \""+m_destination[j]+
					"\" -s \""+studyDevice.getStudy()+"\"";
				if (m_user != null)
					retrieve_cmd += " -u \""+m_user+"\"";	
				Helper.startTask(retrieve_cmd, 
					"0210", 
					"sh", 
					IMEnv.getEnv("TASKD_NET_QUEUE"));
			}
		}
	}

	/**
	 * pnArchive is the neighbour server id; its HOST and PROTOCOL row gives the address, and
	 * PROTOCOL "S" selects HTTPS and the HTTPS port.
	 */
	void moveFromRemoteQRDevices(String pnArchive, Vector pvStudyDevs) throws IMException
	{
		IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive()");

		try
		{
			String strDevice;
			// Get device info from the devices table for the device named in pnArchive
			PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from "+IMEnv.getEnv("TARGETTBL")+
				" where ID=?");
			stmt.setString(1, pnArchive);
			ResultSet rs = stmt.executeQuery();

			if (!rs.next())
			{
				rs.close();
				throw new IMException("Archive device "+pnArchive+" is not found in the devices table");
			}
			
			strDevice = rs.getString("HOST");
			String prot = rs.getString("PROTOCOL");
			boolean bSSL = "S".equals(prot);
			rs.close();
			
			StringBuffer studies = new StringBuffer("");
			for(int i=0;i<pvStudyDevs.size();i++)
			{
				
				StudyDevice sd = (StudyDevice) pvStudyDevs.elementAt(i);
				IMEnv.debugLog("moveFromRemoteQRDevice Study: "+sd.getStudy()+" Device: "+sd.getFullDevice());
				// The cDevStudy parameter is repeated, once per study, each carrying
				// "device@server study" so the remote side can rebuild the grouping.
				studies.append("&cDevStudy="+Helper.URLEncode(sd.getFullDevice()+" "+sd.getStudy()));
			}

			if ("".equals(studies))
				return;
			if (m_user != null)
				studies.append("&cUser="+Helper.URLEncode(m_user));
			for(int i=0;i<m_destination.length;i++)
			{
				studies.append("&cDestination="+Helper.URLEncode(m_destination[i]));
			}
			studies.append("&cOp=Move2");
			String proto = bSSL ? "https" : "http";
			String strPort = bSSL ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT");
			// Stays -1 when the port variable is missing or not a number.
			int port = -1;
			try
			{
				port = Integer.parseInt(strPort);
			}catch(Throwable t){;}
			Properties returnFields = new Properties();
			// substring(1) drops the leading '&', giving e.g.
			// "/qr/retrieve.jsp?cDevStudy=...&cOp=Move2".
			String strURL = "/qr/retrieve.jsp"+("".equals(studies)?"":"?"+studies.substring(1));
			IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(proto, strDevice, port, strURL);
			cmd.setTimeout(5 * 60 * 1000); // allow 5 minutes for archive server to request
			cmd.call((byte[]) null, null, returnFields);

			// Stays 0 when no response code could be read, which is treated as a failed connection
			// rather than an HTTP error.
			int retVal = 0;
			try
			{
				retVal = Integer.parseInt((String)returnFields.getProperty("HTTP_RESPONSE_CODE"));
			}
			catch(Throwable t){}
			IMEnv.debugLog("QRMover::moveFromRemoteQRDevice() "+strDevice+"/qr/retrieve.jsp returns "+retVal);
			if (retVal == 0)
				throw new IMException("Can't connect to dotcom server the QR device is connected to");
			else if (retVal != 200)
				throw new IMException((String)returnFields.getProperty("HTTP_RESPONSE_MESSAGE", ""));
		}
		catch(IMException imE)
		{
			// Rethrown as is, so the catch-all below does not wrap this message a second time.
			throw imE;
		}
		catch(SQLException sqlE)
		{
			IMEnv.debugLog("QRMover::moveFromRemoteQRDevice() An SQL error occured while getting device information from devices table ("+sqlE.getMessage()+").");
			throw new IMException("An SQL error occured while getting device information from devices table ("+sqlE.getMessage()+").");
		}
		catch(Throwable e)
		{
			IMEnv.debugLog("QRMover::moveFromRemoteQRDevice() An error occured while connecting to the archive server ("+e.getMessage()+").");
			throw new IMException("An error occured while connecting to the archive server ("+e.getMessage()+").");
		}
	}


}
