/*
 * Opens HTTP or HTTPS connections, applies caller headers, optionally sends a POST body, and
 * follows 3xx redirects itself. The static initializer sets JVM-wide HttpsURLConnection defaults
 * from IMTrustManager and IMHostnameVerifier, and turns off built-in redirect following so the
 * openConnection loop sees each Location header. The shorter openConnection overloads delegate to
 * the four-argument one with no MultipartRequest. Callers get back the connection whose response
 * was not a followable redirect, with its status already read.
 */
package mellevex.http;

import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class IMProxy {
	
	// install an SSL socket factory using IMTrustManager and the IP-based hostname verifier
	// as defaults, and disable automatic redirects
	static {
		SSLContext ctx=null;
		TrustManager [] imTM =  {  new IMTrustManager() };
		
		try 
		{
		    ctx = SSLContext.getInstance("SSL");
		    
		    ctx.init(null,imTM, new SecureRandom());
		 
		} 
		catch (Throwable t) 
		{
			;
		}

		SSLSocketFactory factory = ctx.getSocketFactory();
		
		IMHostnameVerifier hostnameVerifier= new IMHostnameVerifier();

		HttpsURLConnection.setDefaultSSLSocketFactory (factory);
		HttpsURLConnection.setDefaultHostnameVerifier (hostnameVerifier);

		// These settings are process-wide and affect every connection created later in the JVM,
		// not only those opened here.
		HttpsURLConnection.setFollowRedirects(false);
		HttpURLConnection.setFollowRedirects(false);
	}
	
	
	/* 
	 * the go-between for Remote Http Commands
	 * ============================================================
	 */

	private static URLConnection getConnection (URL targetURL, Properties requestHeaders) throws IOException {
		// The cast only succeeds for http or https URLs; other schemes throw ClassCastException.
		HttpURLConnection myConn=(HttpURLConnection) targetURL.openConnection();
		if (requestHeaders!=null)
			for (Enumeration e1 = requestHeaders.propertyNames(); e1.hasMoreElements();)
			{
				// propertyNames also enumerates default properties, so headers inherited through
				// the copy made in openConnection are still sent.
				String curr= (String)e1.nextElement();
				myConn.setRequestProperty(curr,requestHeaders.getProperty(curr));
			}		
		return myConn;
	}	
	
	
	
	// convenience routine
	public static URL createURL(String protocol,String hostname,int port,String file) throws IOException
	{
		return new URL(protocol,hostname,port,file);
	}
	
	// convenience routine
	public static URL createURL(String spec) throws IOException
	{
		return new URL(spec);
	}
	
	
	public static URLConnection openConnection(URL targetURL,byte[] multipartBodyPart,MultipartRequest multipartRequest,Properties requestHeaders) throws IOException
	{
		URL currLocation=targetURL;
		HttpURLConnection myConn=null;
		int hops=0;
		Properties myRequestHeaders=requestHeaders;
		
		
		if (multipartRequest!=null)
		{
			// The copy keeps the caller's Properties unmodified; the multipart Content-Type
			// overrides any Content-Type the caller supplied.
			myRequestHeaders=(requestHeaders==null ? new Properties() : new Properties(requestHeaders));
			myRequestHeaders.setProperty("Content-Type",multipartRequest.getContentType());
		}
		
		
		while (hops<10)
		{
			myConn=(HttpURLConnection) getConnection(currLocation,myRequestHeaders);
			// A multipart request takes precedence over raw bytes, and the body is re-sent as a
			// POST on every redirect hop.
			if (multipartRequest!=null)
			{
				myConn.setRequestMethod("POST");
				myConn.setDoOutput(true);
				OutputStream os = myConn.getOutputStream();
			    
				    multipartRequest.writeMultipartBodyTo(os);
				    os.close();
			} else
				if (multipartBodyPart!=null)
				{
					myConn.setRequestMethod("POST");
					myConn.setDoOutput(true);
					OutputStream os = myConn.getOutputStream();
			    
				    os.write(multipartBodyPart);
				    os.close();
				}
			
			// This call sends the request if it has not been sent yet; a 3xx without Location,
			// such as a bare 304, is returned to the caller.
			int status=myConn.getResponseCode();
			String location=myConn.getHeaderField("Location");
		    
		    if ((status / 100 != 3) || (location==null))
		    	break;

			// explicitly free old connection
			myConn.disconnect();
			
			// check for absolute url...
			if ((!location.startsWith("http://")) && (!location.startsWith("https://")) ) 
			{
				currLocation=new URL(currLocation,location);
			} else
				currLocation=new URL(location);
			hops++;
		}
		// hops reaches 10 only after ten consecutive followable redirects; the last redirect's
		// connection is then discarded and an exception is thrown.
		if (hops>=10)
			throw new ProtocolException("Server redirected too many times ("+ hops + ")");
		return myConn;
	}	
	
	
	
	
	
	public static URLConnection openConnection(URL targetURL,byte[] postData,Properties requestHeaders) throws IOException
	{
		return openConnection(targetURL,postData,null,requestHeaders);
	}	
	
	public static URLConnection openConnection(URL targetURL,String postData,Properties requestHeaders) throws IOException
	{
		// getBytes encodes with the platform default charset.
		return openConnection(targetURL,(postData==null ? null : postData.getBytes()),null,requestHeaders);
	}	
	

}
