package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides useful routines for parsing / modifying DOTCOM data, such as finding
 * the owner in the hierarchical structure
 */
public class Dotcom {
	
	public static String proxyURL(IMSession session, String host, String url, boolean bEcode, boolean passRequestParameters)
	{
		String result = null;
		
		String realUrl = url;
		
		if (passRequestParameters)
		{
			String parameters = "";
			String parm = null;
			
			Enumeration e = session.request.getParameterNames();
			while (e.hasMoreElements())
			{
				parm = (String)e.nextElement();
				String[] values = session.request.getParameterValues(parm);
				for (int i = 0; i < values.length; i++)
				{
					if (values[i] != null)
					{
						parameters = parameters + "&" + parm + "=" + Helper.URLEncode(values[i]);
					}
				}
			}
			
			// The parameter string always starts with '&'. If the URL already has a query it is
			// appended as is; otherwise the leading '&' becomes '?'. For example "a.jsp" with x=1
			// and y=2 gives "a.jsp?x=1&y=2". Names are not encoded, only values.
			if (!parameters.equals(""))
			{
				if (url.indexOf("?") != -1)
				{
					realUrl = url + parameters;
				}
				else
				{
					realUrl = url + "?" + parameters.substring(1);
				}
			}
		}
		
		try {
			
			java.net.HttpURLConnection hc = null;
			boolean useHttps = useSecureProtocol(session, host);
			String protocol = useHttps ? "https" : "http";
			
			int port = -1;
			String portString = useHttps ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT");
			try
			{
				// The port stays -1 when the environment value is missing or not a number.
				port = Integer.parseInt(portString);
			}
			catch (Throwable t)
			{
			}
			
			java.net.URL aURL = null;
			
			aURL = IMProxy.createURL(protocol, host, port, realUrl);
			
			hc = (java.net.HttpURLConnection)IMProxy.openConnection(aURL, (String) null, null);
			
			if (bEcode)
			{
				session.response.setStatus(hc.getResponseCode());
			}
			
			String key = null;
			int i = 0;
			// getHeaderField returns null past the last header, which ends the loop. Index 0 is
			// the status line and its key is null, so it is never copied to the response.
			while (null != hc.getHeaderField(i))
			{
				key = hc.getHeaderFieldKey(i);
				if (bEcode && key != null && mellevex.jsputil.ProxyToolbox.isPassResponseHeader(key))
				{
					session.response.setHeader(key, hc.getHeaderField(i));
				}
				i++;
			}
			
			InputStream in = hc.getInputStream();

			int read;
			byte[] b = new byte[1024];
			while ((read = in.read(b)) > 0)
			{
				String str = new String(b, 0, read);
				if (bEcode)
				{
					session.out.print(str);
				}
				else
				{
					if (null == result)
					{
						result = new String(b, 0, read);
					}
					else
					{
						result += new String(b, 0, read);
					}
				}
			}
			
			in.close();
			hc.disconnect();
			
		}
		catch (Throwable t)
		{
		}
		        
        return result;
	}

	public static Vector<Properties> proxyQueryURL(IMSession session, String host, String url, boolean bEcode)
	{
		Vector<Properties> result = null;
		try {
			
			java.net.HttpURLConnection hc = null;
			
			boolean useHttps = useSecureProtocol(session, host);
			String protocol = useHttps ? "https" : "http";
			
			int port = -1;
			String portString = useHttps ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT");
			try
			{
				port = Integer.parseInt(portString);
			}
			catch (Throwable t)
			{
			}
			
			java.net.URL aURL = null;
			
			aURL = IMProxy.createURL(protocol, host, port, url);
			
			hc = (java.net.HttpURLConnection)IMProxy.openConnection(aURL, (String) null, null);
			
			session.response.setStatus(hc.getResponseCode());
			
			String key = null;
			String value = null;
			int i = 0;
			while (null != hc.getHeaderField(i))
			{
				key = hc.getHeaderFieldKey(i);
				if (bEcode && key != null && mellevex.jsputil.ProxyToolbox.isPassResponseHeader(key)) session.response.setHeader(key, hc.getHeaderField(i));
				i++;
			}
			
			InputStream in = hc.getInputStream();
			
			if (bEcode)
			{
				int read;
				// The body is decoded with the response's own character encoding before it is
				// written out, and the method then returns null.
				InputStreamReader reader = new InputStreamReader(in, session.response.getCharacterEncoding());
				char[] b = new char[1024];
				while ((read = reader.read(b)) > 0)
				{
					session.out.write(b, 0, read);
				}
			}
		       else
			{
				result = new Vector<Properties>();
				BufferedReader input = new BufferedReader(new InputStreamReader(in));
				StreamTokenizer tk = new StreamTokenizer(input);
				tk.resetSyntax();
				// Every byte is first made a word character, and then '=', '&' and newline are
				// split out. This way spaces and other punctuation stay inside keys and values
				// instead of breaking them.
				tk.wordChars(0,255);
				tk.ordinaryChar('=');
				tk.ordinaryChar('&');
				tk.ordinaryChar('\n');
				key = "";
				value = "";
				int state = 0;
				Properties one = new Properties();
				// Each input line is one record of the form "&KEY=VALUE&KEY=VALUE", the same
				// format executeQuery and executeUpdate write when bEcode is set. state 0 ignores
				// words before the first '&', state 1 reads a key and state 2 reads a value. For
				// example "&A=1&B=x%20y\n" yields {A=1, B=x y}.
				while (tk.nextToken() != tk.TT_EOF)
		    	{
					if (tk.ttype == '\n')
			    	{
						if (state > 0)
						{
		    				one.setProperty(key,value);
		    				key = "";
		    				value = "";
						}
		    			// A record is added at each newline, even when it holds no pairs. Text
		    			// after the last newline is never added, so the sender must end every
		    			// record with a newline.
		    			result.addElement(one);
		    			one = new Properties();
		    			state = 0;
		    		}
		    		else if (tk.ttype == '&')
			    	{
		    			if (state > 0)
		    			{
		    				one.setProperty(key,value);
		    				key = "";
		    				value = "";
		    			}
		    			state = 1;
		    		}
		    		else if (tk.ttype == '=')
			    	{
		    			state = 2;
		    		}
		    		else if (state == 1)
		    		{
		    			key = tk.sval;
		    		}
		    		else if (state == 2)
				    {
		    			// Only values are URL-decoded, and keys are taken as they are. A key with
		    			// no '=' (as in "&A&") is stored with an empty value when the next '&' or
		    			// newline arrives.
		    			value = Helper.URLDecode(tk.sval);
		    		}
		    	}
			}
			in.close();
			hc.disconnect();
		}
		catch (Throwable t)
		{
		}
		        
        return result;
	}

	public static Vector<Properties> executeQuery(IMSession session, String query, String countQuery, boolean bEcode)
	{
		Vector<Properties> result = null;
		PreparedStatement ps = null;
		int i = 0;
		// If the count query fails or returns no row, the count stays "0". The count query must
		// return a column named NUMOFREC.
		String nofrec = "0";
		
		if (countQuery != null) try
		{
			ps = IMEnv.getDB().prepareStatement(countQuery);
			ResultSet rs2 = ps.executeQuery();
			if (rs2.next()) nofrec = rs2.getString("NUMOFREC");
			rs2.close();
		}
		catch (Throwable e)
		{
		}
		finally
		{
			closeStatement(ps);
		}

		try
		{
			ps = IMEnv.getDB().prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();
			   
			if (!bEcode) result = new Vector<Properties>();
			
			if (null != countQuery)
			{
				if (!bEcode)
				{
					Properties one = new Properties();
					one.setProperty("NUMOFREC", nofrec);
					result.addElement(one);
				}
				else
				{
					// The count comes first, as its own line or as the first Properties element.
					// Callers must skip it when reading rows.
					session.out.println("&NUMOFREC=" + nofrec);
				}
			}
			
			while (rs.next())
			{
				if (bEcode)
				{
					for (i = 1; i <= numberOfColumns; i++)
					{
						String value = rs.getString(i);
						// Null columns are left out of the record altogether, not stored as empty
						// values.
						if (value != null)
						{
							session.out.print("&");
							session.out.print(rsmd.getColumnName(i));
							session.out.print("=");
							session.out.print(Helper.URLEncode(value));
						}
					}
					session.out.println();
				}
		   		else
		   		{
		   			Properties one = new Properties();
					for (i = 1; i <= numberOfColumns; i++)
					{
						String value = rs.getString(i);
						if (value != null)
						{
							one.setProperty(rsmd.getColumnName(i), value);
						}
					}
					result.addElement(one);
				}
			}
		}
		catch (Throwable e)
		{
			try
			{
				// The error text goes to the page output even when bEcode is false. In that case
				// the caller gets the rows read so far, or null if the failure came before the
				// vector was made.
				session.out.println(e.toString());
			}
			catch (Throwable t)
			{
			}
		}
		finally
		{
			closeStatement(ps);
		}
		return result;
	}

	public static Properties executeUpdate(IMSession session, String query, boolean bEcode)
	{
		Properties result = null;
		PreparedStatement ps;
		int i = 0;
		
		try
		{
			ps = IMEnv.getDB().prepareStatement(query);
			i = ps.executeUpdate();
			
			if (!bEcode)
			{
				result = new Properties();
				result.setProperty("RESULT", String.valueOf(i));
			}
			else
			{
				session.out.println("&RESULT=" + i);
			}
		}
		catch (Throwable e)
		{
			try
			{
				if (result == null) result = new Properties();
				// The ERROR property is returned even in bEcode mode. A successful call in bEcode
				// mode returns null.
				result.setProperty("ERROR", e.getMessage() == null ? "exception" : e.getMessage());
				if (bEcode) session.out.println("&ERROR=" + Helper.URLEncode(e.getMessage()));
			}
			catch (Throwable t)
			{
			}
		}
		return result;
	}

	public static Properties[] executeSelect(IMSession session, String query, String countQuery, String url, String testParameter, boolean bEcode)
	{
		Object result = null;

		boolean bLocalTest = false;
		String host = null;
		if (null != testParameter)
		{
			IMProperties config = new IMProperties();
			config.setProperty(testParameter, "no");
			config.recRead(IMEnv.getEnv("CONF") + "/self.rec");
			bLocalTest = "yes".equals(config.getProperty(testParameter));
		}
		else
		{
			try
			{
				host = Dotcom.getParentHost(IMEnv.getEnv("TARGETTBL"));
				bLocalTest = host == null;
			}
			catch (Throwable t)
			{
			}
		}
		
		Vector result_vector = null;
		
		if (bLocalTest)
		{
			result_vector = executeQuery(session, query, countQuery, bEcode);
		}
		else
		{
			if (host == null) try
			{
				host = Dotcom.getParentHost(IMEnv.getEnv("TARGETTBL"));
				if (host == null) throw new Exception("");
			}
			catch (Throwable t)
			{
			}
			
			if (host == null)
			{
				// 601 is set on the response to signal that no parent host was found.
				if (bEcode) session.response.setStatus(601);
				return null;
			}
			
			result_vector = proxyQueryURL(session, host, url, bEcode);
		}
		
		try
		{
			// A null vector (bEcode mode, or a failed proxy call) makes toArray throw, and the
			// method returns null.
			result = result_vector.toArray(new Properties[0]);
		}
		catch (Throwable t)
		{
		}

        return (Properties[])result;
	}

	public static Properties[] executeSelect(IMSession session, String query, String url, String testParameter, boolean bEcode)
	{
		return executeSelect(session, query, null, url, testParameter, bEcode);
	}

	public static Properties executeUpdate(IMSession session, String query, String url, String testParameter, boolean bEcode)
	{
		Properties result = null;

		boolean bLocalTest = false;
		String host = null;
		if (null != testParameter)
		{
			IMProperties config = new IMProperties();
			config.setProperty(testParameter, "no");
			config.recRead(IMEnv.getEnv("CONF") + "/self.rec");
			bLocalTest = "yes".equals(config.getProperty(testParameter));
		}
		else
		{
			try
			{
				host = Dotcom.getParentHost(IMEnv.getEnv("TARGETTBL"));
				bLocalTest = host == null;
			}
			catch (Throwable t)
			{
			}
		}
		
		if (bLocalTest)
		{
			result = executeUpdate(session, query, bEcode);
		}
		else
		{
			if (host == null) try
			{
				host = Dotcom.getParentHost(IMEnv.getEnv("TARGETTBL"));
				if (host == null) throw new Exception("");
			}
			catch (Throwable t)
			{
			}
			
			if (host == null)
			{
				if (bEcode) session.response.setStatus(601);
				return null;
			}
			
			try
			{
				Vector result_vector = proxyQueryURL(session, host, url, bEcode);
				// Only the first record of the remote reply is used, which holds the RESULT or
				// ERROR pair.
				if (result_vector != null && !result_vector.isEmpty()) result = (Properties)result_vector.firstElement();
			}
			catch (Throwable t)
			{
			}
		}
        return result;
	}

	/**
	 * This method returns the IP/DNS of the parent device
	 * 
	 * @param sDevicesTablename
	 *            DotcomDevices table
	 * @return the parent host, or null if there is none
	 * @throws IMException
	 */
	public static String getParentHost(String sDevicesTablename)  throws IMException
	{
		String ip = null;
		PreparedStatement ps1 = null;

		try
		{
			String sql = "select HOST from " + sDevicesTablename + " where TYPE='P'";
			ps1 = IMEnv.getDB().prepareStatement(sql);
			ResultSet rs = ps1.executeQuery();
			// Only the first TYPE 'P' row is used. Any failure is rethrown as an IMException, so
			// null means only that no parent row exists.
			if (rs.next())
				ip = rs.getString("HOST");
			rs.close();
		}
		catch (Throwable e)
		{
			throw new IMException("Error getting parent host: "
					+ e.getMessage());
		}
		finally
		{
			closeStatement(ps1);
		}
		return ip;
	}

	/*
	 * This method returns the IP/DNS of the given device ID If not found returns
	 * null
	 */
	public static String getIPForDevice(String deviceID, String sType)
			throws SQLException
	{
		PreparedStatement ps1;
		ResultSet rs;
		String ip;
		ps1 = IMEnv
				.getDB()
				.prepareStatement(
						"select HOST from " + IMEnv.getEnv("TARGETTBL")
								+ " where ID=? and TYPE=?");
		ps1.setString(1, deviceID);
		ps1.setString(2, sType);
		rs = ps1.executeQuery();
		if (rs.next()) ip = rs.getString("HOST");
		else ip = null;
		rs.close();
		return ip;
	}

	/*
	 * test if the given IP / hostname of family member is allowed to connect to
	 * the local system
	 */
	public static boolean checkAddr(String sHost, String sType)
	{
		boolean returnCode = false;
		try
		{
			PreparedStatement ps1 = null;
			ResultSet rs = null;
			ps1 = IMEnv.getDB().prepareStatement(
					"select HOST from " + IMEnv.getEnv("TARGETTBL")
							+ " where HOST=? and TYPE=?");
			ps1.setString(1, sHost);
			ps1.setString(2, sType);
			rs = ps1.executeQuery();
			// The result is true only when a row matches both host and type, and false on any
			// error.
			returnCode = rs.next();
			rs.close();
		}
		catch (Throwable t)
		{
		}
		return returnCode;
	}

	/**
	 * Gets the IP/DNS of the device that processes the order report, or null
	 * if the report is processed by this system
	 * 
	 * @param session
	 *            session
	 * @param sAccno
	 * @param sWSHost
	 * @throws IMException
	 * @throws SQLException
	 */
	public static String getOrderReportProxyIP(IMSession session, String sAccno, String sWSHost)  throws IMException, SQLException
	{
		String proxy_host = null;

		// If a state stored under the workstation host loads, that workstation's owner decides the
		// proxy. Otherwise the study state stored under the accession number is used.
		StoreState state = new StoreState(sWSHost);
		if (state.load())
		{
			// The study originates from a workstation. The owner of the workstation processes the report
			proxy_host = getProxyIP(session, sWSHost, false);
		}
		else
		{
			PreparedStatement ps = null;
			ResultSet rs = null;

			state = new StoreState(sAccno);
			state.load();
			if ("yes".equals(state.getAttribute("StudyOwner"))) // Processed by
				// this
				// system.
				return proxy_host;

			String sOwnerDevice = state.getAttribute("OwnerDevice");

			DotcomDevice self = IMEnv.getDotcomConfig().getSelfDevice();

			if (self == null)
			{
				throw new IMException(
						"Dotcom configuration does not contain information on current device");
			}
			else if (sOwnerDevice == null || "NULL".equals(sOwnerDevice))
			{
				// Both branches here return null, so an unset owner always means no proxy host.
				try
				{
					if (self.getParent() != null
							|| self.getChildren().length != 0)
						return proxy_host; // The study originates from this system.
					else
						return null;
				}
				catch (NullPointerException npe)
				{
					return null;
				}
			}

			else if (self.isParent(sOwnerDevice))
			{
				// When the parent keeps only the database, the report is handled here and no proxy
				// is returned.
				if (DotcomConfig.isParentDbOnly())
					return null;
			}
			else if (self.isChild(sOwnerDevice));
			else
			{
				throw new IMException(
						"Study owner device could not be detected");
			}

			ps = IMEnv
					.getDB()
					.prepareStatement(
							"select HOST from "
									+ IMEnv.getEnv("TARGETTBL")
									+ " where ID=?");
			ps.setString(1, sOwnerDevice);
			rs = ps.executeQuery();
			// proxy_host stays null if the owner ID has no row in the devices table.
			if (rs.next())
				proxy_host = rs.getString("HOST");
			rs.close();
		}
		return proxy_host;
	}

	/**
	 * Gives image proxy IP/DNS for a stored study state
	 * 
	 * @param session
	 * @param sWSHost
	 * @param bDBOnly
	 * @return the proxy host, or null if the study is processed by this system
	 * @throws IMException
	 * @throws SQLException
	 */
	public static String getProxyIP(IMSession session, String sWSHost,
			boolean bDBOnly) throws IMException, SQLException
	{
		String proxy_host = null;

		PreparedStatement ps = null;
		ResultSet rs = null;

		StoreState state = new StoreState(sWSHost);
		state.load();

		String sOwnerDevice = state.getAttribute("OwnerDevice");
		String sProcessMode = state.getAttribute("ProcessMode");
		// In database-only mode, any process mode other than "Database" means no proxy is needed.
		if (bDBOnly && !"Database".equals(sProcessMode))	return null;

		if ("yes".equals(state.getAttribute("StudyOwner"))) return null;
		// Processed by this system.

		DotcomDevice self = IMEnv.getDotcomConfig().getSelfDevice();

		if (self == null)
			throw new IMException(
					"Dotcom configuration does not contain information on current device");
		else if (sOwnerDevice == null || "NULL".equals(sOwnerDevice))
		{
			try
			{
				// The && binds before the ||, so this reads as (parent exists and is not
				// database-only) or (there are children). When it is true, execution falls through
				// with proxy_host still null and ends in the "No information on owner device"
				// exception below. A null children array lands in the NullPointerException handler
				// and returns null.
				if (self.getParent() != null
						&& !DotcomConfig.isParentDbOnly()
						|| self.getChildren().length != 0);
				else
					return null;
			}
			catch (NullPointerException npe)
			{
				return null;
			}

		}
		else if (self.isChild(sOwnerDevice) || self.isParent(sOwnerDevice))
		{
			ps = IMEnv
					.getDB()
					.prepareStatement(
							"select HOST from "
									+ IMEnv.getEnv("TARGETTBL")
									+ " where ID=?");
			ps.setString(1, sOwnerDevice);
			rs = ps.executeQuery();
			if (rs.next())
				proxy_host = rs.getString("HOST");
			rs.close();
		}
		else
		{
			throw new IMException("Study owner device could not be detected");
		}

		if (null == proxy_host)
			throw new IMException(
					"No information on owner device in the Devices table");

		return proxy_host;
	}

	/**
	 * This method returns TRUE if https(SSL) protocol should be used in proxy
	 * requests
	 * 
	 * @param session
	 *            IMSession
	 * @param host
	 *            host the request is sent to
	 * @return true if https should be used
	 */
	public static boolean useSecureProtocol(IMSession session, String host)
	{
		// The session flag is used only when the query fails. Once the query runs, the result is
		// true only if a row for this host has PROTOCOL 'S'.
		boolean bSecure = session.bSecure;
		PreparedStatement ps = null;

		try
		{
			ps = IMEnv
					.getDB()
					.prepareStatement(
									"select ID from "
											+ IMEnv.getEnv("TARGETTBL")
											+ " where HOST=? AND PROTOCOL='S'");
			ps.setString(1, host);
			ResultSet rs = ps.executeQuery();
			bSecure = rs.next();
		}
		catch (Throwable t)
		{
		}
		finally
		{
			closeStatement(ps);
		}
		return bSecure;
	}

	/**
	 * This method accesses a given page of web server and returns its content
	 * 
	 * @param sHost
	 *            Host address of web server
	 * @param sPage
	 *            Page contained in web server
	 * @param sParameters
	 *            Parameters to be sent to the web server
	 * @param headerData headers to send
	 * @param responseHeaders filled with the response headers
	 * @return String representation of the page
	 * @throws IOException
	 * @throws IMException
	 * @throws SQLException
	 */
	public static String getHttpPage(String sHost, String sPage, String sParameters, Properties headerData, Properties responseHeaders)
		throws IOException, SQLException, IMException
	{
		HttpSettings hs = new HttpSettings(sHost);
		String sResult = getURL(hs, sPage, sParameters, headerData, responseHeaders);
		if (null == sResult)
			throw new IMException("HTTP page " + sPage + " could not be get from " + sHost);
		return sResult;
	}

	public static void getHttpPage(File fDest, String sHost, String sPage, String sParameters, Properties headerData, Properties responseHeaders)
		throws IOException, SQLException, IMException
	{
		HttpSettings hs = new HttpSettings(sHost);
		if (!getURLToStream(new FileOutputStream(fDest), hs, sPage, sParameters, headerData, responseHeaders))
		{
			// A partly written file is removed so that a failed download leaves nothing behind.
			if (fDest.exists()) fDest.delete();
			throw new IMException("HTTP page " + sPage + " could not be get from " + sHost);
		}
	}

	public static String getMultipartHttpPage(String sHost, String sPage, MultipartRequest multipartRequest, Properties headerData, Properties responseHeaders)
		throws IOException, SQLException, IMException
	{
		HttpSettings hs = new HttpSettings(sHost);
		String sResult = getMultipartURL(hs, sPage, multipartRequest, headerData, responseHeaders);
		if (null == sResult)
			throw new IMException("HTTP page " + sPage+ " could not be get from " + sHost);
		return sResult;
	}

	/**
	 * This method accesses given page its argument and returns its content
	 * 
	 * @param hs
	 *            HttpSettings object
	 * @param sPage
	 *            Page contained in web server
	 * @param sParameters
	 *            Parameters to be sent to the web server
	 * @param headerData headers to send
	 * @param responseHeaders filled with the response headers
	 * @return String representation of the page
	 */
	public static String getURL(HttpSettings hs, String sPage, String sParameters, Properties headerData, Properties responseHeaders)
	{
		// A null parameter string is passed on as null. Otherwise it is converted with the
		// platform default charset.
		return new IMRemoteHttpCommand(hs.m_scheme, hs.m_host, hs.m_port, sPage).call(sParameters == null ? null : sParameters.getBytes(), headerData, responseHeaders);
	}

	/**
	 * This method accesses a given page of web server and returns its content
	 * 
	 * @param scheme
	 *            Protocol scheme
	 * @param sHost
	 *            Host address of web server
	 * @param port
	 *            Port of web server
	 * @param sPage
	 *            Page contained in web server
	 * @param sParameters
	 *            Parameters to be sent to the web server
	 * @param headerData headers to send
	 * @param responseHeaders filled with the response headers
	 * @return String representation of the page
	 */
	@Deprecated
	public static String getURL(String scheme, String sHost, int port, String sPage, String sParameters, Properties headerData, Properties responseHeaders)
	{
		return new IMRemoteHttpCommand(scheme, sHost, port, sPage).call(sParameters == null ? null : sParameters.getBytes(), headerData, responseHeaders);
	}

	/**
	 * This method accesses given page its argument and returns its content
	 * 
	 * @param output stream to put the result in
	 * @param hs HttpSettings
	 * @param sPage Page contained in web server
	 * @param sParameters Parameters to be sent to the web server
	 * @param headerData headers to send
	 * @param responseHeaders filled with the response headers
	 * @return true on success, false otherwise
	 */
	public static boolean getURLToStream(OutputStream output, HttpSettings hs, String sPage, String sParameters, Properties headerData, Properties responseHeaders)
	{
		return new IMRemoteHttpCommand(hs.m_scheme, hs.m_host, hs.m_port, sPage).getToStream(output, sParameters == null ? null : sParameters.getBytes(), headerData, responseHeaders);
	}

	public static String getMultipartURL(String scheme, String host, int port, String page, byte[] data, Properties headersIn, Properties headersOut)
	{
		return new IMRemoteHttpCommand(scheme, host, port, page).call(data, headersIn, headersOut);
	}

	public static String getMultipartURL(HttpSettings hs, String sPage, MultipartRequest multipartRequest, Properties headerData, Properties responseHeaders)
	{
		return new IMRemoteHttpCommand(hs.m_scheme, hs.m_host, hs.m_port, sPage).call(multipartRequest, headerData, responseHeaders);
	}

	public static boolean getURLToStream(OutputStream output, String scheme, String host, int port, String page, byte[] data, Properties headersIn, Properties headersOut)
	{
		return new IMRemoteHttpCommand(scheme, host, port, page).getToStream(output, data, headersIn, headersOut);
	}

	private static void closeStatement(PreparedStatement ps)
	{
		try
		{
			// A null statement and errors from close are both ignored, so this can be called from
			// any finally block.
			if (ps != null) ps.close();
		}
		catch (Throwable t)
		{
		}
	}
	

}
