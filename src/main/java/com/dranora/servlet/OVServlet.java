/*
 * Serves a directory tree to a remote client over HTTP POST. Each request body is a Java object
 * stream: the first String names a command, and the handler for that command reads its own String
 * or byte[] arguments from the same stream. Every client path goes through cleanupName, which
 * rejects ".." segments and maps the path under mDranoRaDataRoot; setDranoraParameters recomputes
 * that root from the request URI and the context at the start of each request. Most handlers
 * return a status String that doPost serializes back, while FILE, DIR and INFORMATION write their
 * own reply. Timed locks are files holding an end time that LockDetails encrypts with Crypt, and
 * doGet and doPost are synchronized, so requests run one at a time except while lockWait waits.
 */
package com.dranora.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

	/** DranoRa servlet class
	 *
	 */
public class OVServlet extends HttpServlet
{
	private static final String TITLE = "DranoRa Java Servlet";	
	/**
	 * Sent back as a decimal string by the COMPAT command, for example "1".
	 */
	private static final int COMPATIBILITY = 1;
	private static final String CONTENT_TYPE = "text/html";
	
	// Servlet context initialization parameters
	private static final String SERVER_ROOT = "webapps"; //Server root directory
	private static final String DRANORA_ROOT = "DranoRaRoot"; //DranoRa directory (relative to Server root) for servlet access to files
	/**
	 * Read as an int by both doGet and setDranoraParameters; any level above 0 keeps the exception
	 * text after "FAIL:" in replies.
	 */
	private static final String RESPONSE_LEVEL = "ResponseLevel"; // 0 reports every failure as plain "FAIL"

	
	// DranoRa command data (sent from DranoRa to Server Side)
	private static final String CMD_FILE = "FILE"; // Get a file, return as a byte array. Implies input/output stream
	/**
	 * doPost matches these names with equals, so matching is case-sensitive, and an unknown name
	 * leaves the reply as FAIL.
	 */
	private static final String CMD_DIR = "DIR"; // Get a directory listing
	private static final String CMD_WRITE = "WRITE"; // Write a file
	private static final String CMD_DELETE = "DELETE"; // Delete file(s)
	/**
	 * RENAME uses File.renameTo, while MOVE copies through a temp file and then deletes the
	 * source.
	 */
	private static final String CMD_RENAME = "RENAME";
	private static final String CMD_MOVE = "MOVE";
	private static final String CMD_CREATE = "CREATE";
	private static final String CMD_COPY = "COPY";
	/**
	 * COPYCF copies subfolders recursively, while COPYCNF hands every entry, folders included, to
	 * duplicateFile.
	 */
	private static final String CMD_COPYC_F = "COPYCF";
	private static final String CMD_COPYC_NF = "COPYCNF";
	private static final String CMD_COPYTO = "COPYTO";
	/**
	 * LOCK only creates an empty LOCK.OVL marker; LOCKN, LOCKNW, ISLOCKED and UNLOCK work with
	 * timed lock files whose content is an encrypted end time.
	 */
	private static final String CMD_LOCK = "LOCK";
	private static final String CMD_READY = "READY";
	private static final String CMD_UNSAVED = "UNSAVED";
	private static final String CMD_GETROOT = "GETROOT";
	private static final String CMD_EXISTS = "EXISTS";
	private static final String CMD_VERSION = "VERSION";
	private static final String CMD_COMPAT = "COMPAT";
	private static final String CMD_VERS_OVT = "VERS_OVT";
	private static final String CMD_LOCKN = "LOCKN";
	private static final String CMD_LOCKNW = "LOCKNW";
	private static final String CMD_ISLOCKED = "ISLOCKED";
	private static final String CMD_UNLOCK = "UNLOCK";
	
	private static final String CMD_INFORMATION = "INFORMATION";
	
	// DranoRa data elements and command sets (sent from DranoRa to Server Side)
	private static final String DATA_SEPARATOR = ":"; //Separator for file options in CMD_WRITE
	/**
	 * Options follow the first ':' in the WRITE file name, so "exam/notes.txt:as" appends String
	 * data to exam/notes.txt.
	 */
	private static final String APPEND_OPTION = "a"; //Append option for CMD_WRITE
	private static final String STRING_OPTION = "s"; //String option for CMD_WRITE
	
	// Server Side commands (sent from Server Side to DranoRa)
	private static final String RSP_FILE = "F:"; // Directory listing prefix for files
	private static final String RSP_DIR = "D:"; // Directory listing prefix for folders
	/**
	 * Failure replies start with FAIL and may add ":detail"; doPost relies on that prefix when it
	 * trims replies at response level 0.
	 */
	private static final String RESPONSE_OK = "OK";
	private static final String RESPONSE_FAIL = "FAIL";
	
	// Stuff for write lock functions
	private static final String LOCK_FILENAME = "LOCK.OVL"; // Marks an exam as locked
	/**
	 * markReady and markUnsaved create these files empty, so the mark is carried by whether the
	 * file exists, not by its content.
	 */
	private static final String READY_FILENAME= "READY.OVL"; // Marks an exam as ready for processing
	private static final String UNSAVED_FILENAME= "UNSAVED.OVL"; // Marks an exam as unsaved
	
	// File details
	private static final String OVT_VERSION_FILE = "VERS"; // File containing version info
	/**
	 * Compared without regard to case against the text after the last '.' of each archive entry
	 * name in getOVTVersion.
	 */
	private static final String DB_EXTENSION = "DB"; // OVT OV1 file contains database file with .DB extension
	
	// Response level and DranoRa server file system roots.
	private int mResponseLevel = 0;
	/**
	 * First segment of the request URI with a '/' appended, for example "exams/"; cleanupName
	 * strips it from incoming paths.
	 */
	private String mDranoRaRoot;
	/**
	 * Filesystem prefix that cleanupName puts in front of every client path.
	 */
	private String mDranoRaDataRoot;
	
	
	/** SecureRandom generator for encrypt/decrypt application of seed values.
	 */
	private static SecureRandom mRandomGenerator;

	/** Second SecureRandom generator, used by the encode/decode/encode sequence.
	 */
	private static SecureRandom mRandomGenerator2;

	
	/** Initialize this servlet.
	 */
	public void init()
		throws ServletException
	{
	}

	/** Handle "GET" method requests from HTTP clients.<br>
	 * <i>(Called directly by the servlet container)</i>
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws ServletException If this request could not be handled
	 * @throws IOException If there was an I/O error during the handling of this request
	 */
	public synchronized void doGet (HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			response.setContentType(CONTENT_TYPE);
			PrintWriter out = response.getWriter();
			
			// When the BuildIdentification class cannot be loaded, buildID shows the error text
			// and buildDate stays empty.
			String buildID = "";
			String buildDate = "";
			try
			{
				buildID = new StringBuffer().append(BuildIdentification.getBuildNumber()).append(" ").append(BuildIdentification.getBuildType()).toString();
				buildDate = BuildIdentification.getBuildDate();
			}
			catch (NoClassDefFoundError e)
			{
				buildID = "<ERROR READING VERSION INFORMATION>";
			}	
			
			// Resolves the roots from this request's URI, so the page shows the roots a POST to
			// the same URI would use.
			setDranoraParameters(request.getRequestURI());
			
			// A value that does not parse as an int is ignored here and leaves the previous level
			// in place.
			String responseString = getServletContext().getInitParameter(RESPONSE_LEVEL);
			if (responseString != null && !responseString.equals(""))
			{
				try
				{
					int level = new Integer(responseString.trim()).intValue();
					mResponseLevel = level;
				}
				catch (Exception ex)
				{
				}
			}
			
			// The lines end in "<br>" because the page is sent as text/html.
			out.println(TITLE + "<br>");
			out.println("=========================<br>");
			out.println("  Build ID: " + buildID + "<br>");
			out.println("  Build Date: " + buildDate + "<br>");
			out.println("  Servlet Root: " + mDranoRaRoot + "<br>");	
			out.println("  Data Root: " + mDranoRaDataRoot + "<br>"); 
			out.println("  Response Level: " + mResponseLevel + "<br>");
		}
		catch (Exception e)
		{
			// Errors go only to the server's stderr; the client gets whatever had been written
			// before the failure.
			e.printStackTrace();
		}
	}

	/** Handle "POST" method requests from HTTP clients.<br>
	 * <i>(Called directly by the servlet container)</i>
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws ServletException If this request could not be handled
	 * @throws IOException If there was an I/O error during the handling of this request
	 */
	public synchronized void doPost (HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException
	{
		// Incoming Post commands are from Server Side to get a file, get a directory listing, or to
		// write a file.  Only need an output stream for reads, response can be handled using an
		// object stream.  Normal operation is to send an openInputStream and an openOutputStream,
		// read the object stream command and execute, then return a response if appropriate
		
		try
		{
			// Starts as FAIL, so an unknown command or an early exception still gets a FAIL reply.
			String responseStatus = OVServlet.RESPONSE_FAIL;
			// Set when the handler has already written the response body, so that doPost does not
			// append a second object after it.
			boolean dataReturn = false;
			// Must run before any handler, because cleanupName reads both roots.
			setDranoraParameters(request.getRequestURI());
			
			// The ObjectInputStream constructor reads the stream header at once, so a body that is
			// not an object stream fails here; the outer catch then prints the error, and no
			// status object is written.
			ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(request.getInputStream()));
			// the commands and their arguments are strings and byte arrays only
			inputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
			
			// Exceptions from reading the command or from any handler become "FAIL:" plus the
			// message.
			try
			{
				// The filter set above applies to this and every later readObject on this stream,
				// including those inside the handlers.
				String command = (String)inputStream.readObject();
				if (command.equals(OVServlet.CMD_FILE))
				{
					getFile(inputStream, response);
					dataReturn = true;
				}
				else if(command.equals(OVServlet.CMD_DIR))
				{
					getDir(inputStream, response);
					dataReturn = true;
				}
				else if(command.equals(OVServlet.CMD_WRITE))
				{
					responseStatus = writeFile(inputStream);
				}
				else if(command.equals(OVServlet.CMD_GETROOT))
				{
					responseStatus = getRoot();
				}
				else if(command.equals(OVServlet.CMD_VERSION))
				{
					responseStatus = getServletVersion();
				}
				else if(command.equals(OVServlet.CMD_COMPAT))
				{
					responseStatus = getCompatibility();
				}
				else if(command.equals(OVServlet.CMD_DELETE))
				{
					responseStatus = deleteFile(inputStream);
				}
				else if(command.equals(OVServlet.CMD_RENAME))
				{
					responseStatus = renameFile(inputStream);
				}
				else if(command.equals(OVServlet.CMD_MOVE))
				{
					responseStatus = moveFile(inputStream);
				}
				else if(command.equals(OVServlet.CMD_CREATE))
				{
					responseStatus = createFolder(inputStream);
				}
				else if(command.equals(OVServlet.CMD_COPY))
				{
					// COPY answers with whatever path string copyFile returns instead of OK, and
					// that string passes through the level-0 trimming unchanged unless it starts
					// with FAIL.
					responseStatus = copyFile(inputStream);
				}
				else if(command.equals(OVServlet.CMD_COPYC_F))
				{
					responseStatus = copyContents(inputStream, true);
				}
				else if(command.equals(OVServlet.CMD_COPYC_NF))
				{
					responseStatus = copyContents(inputStream, false);
				}
				else if(command.equals(OVServlet.CMD_COPYTO))
				{
					responseStatus = copyTo(inputStream);
				}
				else if(command.equals(OVServlet.CMD_LOCK))
				{
					responseStatus = lockOldStyle(inputStream);
				}
				else if (command.equals(OVServlet.CMD_READY))
				{
					responseStatus = markReady(inputStream);
				}	
				else if (command.equals(OVServlet.CMD_UNSAVED))
				{
					responseStatus = markUnsaved(inputStream);
				}	
				else if(command.equals(OVServlet.CMD_EXISTS))
				{
					responseStatus = checkExists(inputStream);
				}
				else if(command.equals(OVServlet.CMD_VERS_OVT))
				{
					responseStatus = getOVTVersion(inputStream);
				}
				else if(command.equals(OVServlet.CMD_LOCKN))
				{
					responseStatus = lock(inputStream);
				}
				else if(command.equals(OVServlet.CMD_LOCKNW))
				{
					responseStatus = lockWait(inputStream);
				}
				else if(command.equals(OVServlet.CMD_ISLOCKED))
				{
					responseStatus = isLocked(inputStream);
				}
				else if(command.equals(OVServlet.CMD_UNLOCK))
				{
					responseStatus = unlock(inputStream);
				}
				else if(command.equals(OVServlet.CMD_INFORMATION))
				{
					getInformation(inputStream, response);
					dataReturn = true;
				}
			}
			catch (Exception ex)
			{
				responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
			}
			
			// At level 0, a reply such as "FAIL:(File=x)" is cut down to "FAIL", while OK and any
			// non-FAIL string pass through.
			if (mResponseLevel == 0) //Send success as "OK" and all failures as just "FAIL"
			{
				if (responseStatus.startsWith(OVServlet.RESPONSE_FAIL))
				{
					responseStatus = OVServlet.RESPONSE_FAIL;
				}
			}
			if (!dataReturn) //Return to client
			{
				response.setStatus(HttpServletResponse.SC_OK);
				// Each reply is a new object stream, so the client reads a stream header and then
				// one String; the flush is needed to empty the BufferedOutputStream.
				ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(response.getOutputStream()));
				oos.writeObject(responseStatus);
				oos.flush();			
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** Handle "PUT" method requests from HTTP clients.<br>
	 * <i>(Called directly by the servlet container)</i>
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws ServletException If this request could not be handled
	 * @throws IOException If there was an I/O error during the handling of this request
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
	}

	/** Handle "DELETE" method requests from HTTP clients.<br>
	 * <i>(Called directly by the servlet container)</i>
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws ServletException If this request could not be handled
	 * @throws IOException If there was an I/O error during the handling of this request
	 */
	public void doDelete(	HttpServletRequest request,
									HttpServletResponse response)
		throws ServletException, IOException	{
	}

	/** Destroy this servlet.
	 */
	public void destroy()
	{
	}
	
	/**
	 * Derives both roots from the URI. For example, "/exams/servlet" loses its leading '/', is cut
	 * at the next '/' to "exams" and becomes "exams/". If no DranoRaRoot setting is found, the
	 * data root becomes "webapps" + separator + "exams/" with '/' replaced by the platform
	 * separator.
	 */
	private synchronized void setDranoraParameters(String uri)
	{
		try
		{
			//String directories use either the directory separator or forward slashes
			String separator = System.getProperty("file.separator");
			// The separator is a single character on common platforms, so its first char is the
			// one used for every replace.
			char sepChar = separator.toCharArray()[0];			
			mDranoRaRoot = uri;
			
			// If root dir specified, then DranoRa Root will be in the name
			if (mDranoRaRoot.indexOf('/') == 0)
			{
				mDranoRaRoot = mDranoRaRoot.substring(1);
			}
			
			if (mDranoRaRoot.indexOf('/') != -1)
			{
				mDranoRaRoot = mDranoRaRoot.substring(0, mDranoRaRoot.indexOf('/'));
			}
			
			if (!mDranoRaRoot.endsWith("/"))
			{
				mDranoRaRoot = mDranoRaRoot + "/";
			}
			
			// Lookup order is the context init parameter, then a String context attribute, then a
			// JVM system property, each tried only if the one before is null or empty.
			String servletRoot = getServletContext().getInitParameter(DRANORA_ROOT);
			
			// Look for the data root in the init parameter, then the context attribute, then the system property
			if (servletRoot == null || servletRoot.equals(""))
			{					
				Object attribute = getServletContext().getAttribute(DRANORA_ROOT);
				if (attribute != null && attribute instanceof String)
				{
					servletRoot = (String)attribute;
				}
			}
			if (servletRoot == null || servletRoot.equals(""))
			{	
				servletRoot = System.getProperty(DRANORA_ROOT);
			}
			if(servletRoot != null && !servletRoot.equals(""))
			{
				mDranoRaDataRoot = servletRoot;
			}
			else
			{
				// With '/' as the separator and URI root "exams/", the data root is
				// "webapps/exams/", relative to the server's working directory.
				mDranoRaDataRoot = SERVER_ROOT + separator + mDranoRaRoot.replace('/', sepChar);
			}	
			
			String responseString = getServletContext().getInitParameter(RESPONSE_LEVEL);
			if (responseString != null && !responseString.equals(""))
			{
				// A non-numeric value throws here, after both roots are already set, so the roots
				// stay updated and the level stays unchanged.
				mResponseLevel = new Integer(responseString.trim()).intValue();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Streams the raw file bytes, with no object stream, for an existing path, and answers 404
	 * with an empty body for a missing one. On an exception it sends a serialized FAIL String
	 * itself, adding the message when the level is above 0, because doPost skips its own reply for
	 * this command.
	 */
	private synchronized void getFile(ObjectInputStream inputStream, HttpServletResponse response)
	{
		try
		{
			String fileName = (String)inputStream.readObject();
			fileName = cleanupName(fileName);
			File theFile = new File(fileName);
			if (theFile.exists())
			{
				response.setStatus(HttpServletResponse.SC_OK);
				ServletOutputStream out = response.getOutputStream();
				FileInputStream inFile = new FileInputStream(theFile);
				// Copies the file in 4096-byte chunks until read returns -1, so the file is never
				// held whole in memory.
				byte[] fileBuf = new byte[4096];
				int read = -1;
				while ((read = inFile.read(fileBuf)) != -1)
				{
					out.write(fileBuf, 0, read);
				}
				inFile.close();
				out.flush();
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		catch (Exception ex)
		{
			String responseStatus = OVServlet.RESPONSE_FAIL;
			if (mResponseLevel > 0)
			{
				responseStatus += ":" + ex.getMessage();
			}
			response.setStatus(HttpServletResponse.SC_OK);
			try
			{
				ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(response.getOutputStream()));
				oos.writeObject(responseStatus);
				oos.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Replies with one serialized String "length:lastModified", for example "2048:" followed by
	 * the modification time in milliseconds, or with 404 and no body when the path does not exist.
	 * Failures follow the same FAIL reply rules as getFile.
	 */
	private synchronized void getInformation(ObjectInputStream inputStream, HttpServletResponse response)
	{
		String information = new String("");
		try
		{
			String fileName = (String)inputStream.readObject();
			fileName = cleanupName(fileName);
			File theFile = new File(fileName);
			if (theFile.exists())
			{
				information += theFile.length() + ":" + theFile.lastModified();
				response.setStatus(HttpServletResponse.SC_OK);
				ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(response.getOutputStream()));
				oos.writeObject(information);
				oos.flush();
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		catch (Exception ex)
		{
			String responseStatus = OVServlet.RESPONSE_FAIL;
			if (mResponseLevel > 0)
			{
				responseStatus += ":" + ex.getMessage();
			}
			response.setStatus(HttpServletResponse.SC_OK);
			try
			{
				ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(response.getOutputStream()));
				oos.writeObject(responseStatus);
				oos.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds one line per entry, "D:" for folders and "F:" for files, in the order listFiles gives
	 * them. An empty folder gives an empty String with status 200, and a path that is not a
	 * readable folder makes listFiles return null, which ends in the FAIL reply.
	 */
	private synchronized void getDir(ObjectInputStream inputStream, HttpServletResponse response)
	{
		String dirList = new String("");
		try
		{
			String fileName = (String)inputStream.readObject();
			fileName = cleanupName(fileName);
			File theDir = new File(fileName);
			File[] fileList = theDir.listFiles();
			for (int i = 0; i < fileList.length; i ++)
			{
				File currFile = fileList[i];
				String pref = new String("");
				if (currFile.isDirectory())
				{
					pref = OVServlet.RSP_DIR;
				}
				else
				{
					pref = OVServlet.RSP_FILE;
				}
				String line = pref + currFile.getName() + "\n";
				// Spaces are sent as "%20", so "F:my exam.txt" becomes "F:my%20exam.txt";
				// cleanupName turns "%20" back into spaces on later commands.
				line = line.replaceAll(" ", "%20");
				dirList += line;
			}		
			response.setStatus(HttpServletResponse.SC_OK);
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(response.getOutputStream()));
			oos.writeObject(dirList);
			oos.flush();	
		}
		catch (Exception ex)
		{
			String responseStatus = OVServlet.RESPONSE_FAIL;
			if (mResponseLevel > 0)
			{
				responseStatus += ":" + ex.getMessage();
			}
			response.setStatus(HttpServletResponse.SC_OK);
			try
			{
				ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(response.getOutputStream()));
				oos.writeObject(responseStatus);
				oos.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the name, which may carry options, and then one payload object: a String when the "s"
	 * option is present, otherwise a byte[]. It creates missing parent folders and then writes,
	 * appending with "a" or replacing the file otherwise.
	 */
	private synchronized String writeFile(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			boolean appendOption = false;
			boolean stringOption = false;
			String fileName = (String)inputStream.readObject();
			int optionIndex = fileName.indexOf(OVServlet.DATA_SEPARATOR);
			// The index must be above 0, so a name that starts with ':' is treated as having no
			// options.
			if (optionIndex > 0)
			{
				String options = fileName.substring(optionIndex);
				fileName = fileName.substring(0, optionIndex);
				// options still begins with ':', so a match at index 0 cannot happen, and any
				// later 'a' or 's' sets the option.
				if (options.indexOf(OVServlet.APPEND_OPTION) > 0)
				{
					appendOption = true;
				}
				if (options.indexOf(OVServlet.STRING_OPTION) > 0)
				{
					stringOption = true;
				}
			}
			fileName = cleanupName(fileName);
			
			String theStringData = null;
			byte[] theByteData = null;
			if (stringOption)
			{
				theStringData = (String)inputStream.readObject();
			}
			else
			{
				theByteData = (byte[])inputStream.readObject();
			}
			
			File theFile = new File(fileName);

			// Missing parent folders are created before the write, so a write can be the first
			// step that creates a new folder tree.
			File theParent = theFile.getParentFile();
			if (!theParent.exists())
			{
				theParent.mkdirs();
			}
			
			if (stringOption)
			{
				PrintStream save = null;
				FileOutputStream fileStream = null;
				
				try
				{
					fileStream = new FileOutputStream(theFile, appendOption);
					save = new PrintStream(fileStream);
					// println adds the platform line separator after the text and encodes it with
					// the default charset.
					save.println(theStringData);
					responseStatus = OVServlet.RESPONSE_OK;
				}
				catch (Exception ex)
				{
					responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
				}
				finally
				{
					// Closing the PrintStream also closes fileStream, and the second close below
					// has no further effect.
					if (save != null)
					{
						save.close();
					}
					if (fileStream != null)
					{
						fileStream.close();
					}
				}
			}
			else
			{
				FileOutputStream save = null;
				
				try
				{
					save = new FileOutputStream(theFile, appendOption);
					save.write(theByteData);
					responseStatus = OVServlet.RESPONSE_OK;
				}
				catch (Exception ex)
				{
					responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
				}
				finally
				{
					if (save != null)
					{
						save.close();
					}
				}
			}			
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
			
		return responseStatus;		
	}
	
	/**
	 * Returns the URI root, such as "exams/", not the filesystem data root.
	 */
	private synchronized String getRoot()
	{
		return mDranoRaRoot;
	}

	/**
	 * Reply is "buildNumber, buildDate" from BuildIdentification.
	 */
	private synchronized String getServletVersion()
	{
		String verInfo = new StringBuffer().append(BuildIdentification.getBuildNumber()).append(", ").append(BuildIdentification.getBuildDate()).toString();
		return verInfo;
	}

	private synchronized String getCompatibility()
	{
		return Integer.toString(OVServlet.COMPATIBILITY);
	}
	
	/**
	 * Reads the path and a flag string; Boolean.valueOf treats only "true", in any case, as true.
	 * For a folder, the flag decides whether the folder itself is removed after its contents; for
	 * a file, it is not used.
	 */
	private synchronized String deleteFile(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String fileName = (String)inputStream.readObject();
			boolean deleteFolders = Boolean.valueOf((String)inputStream.readObject()).booleanValue();
			fileName = cleanupName(fileName);
			File theFile = new File(fileName);
			if (theFile.isDirectory())
			{
				// A Thumbs.db file in the folder is removed before the recursive delete.
				File thumbsDB = new File(fileName + System.getProperty("file.separator")+"Thumbs.db");
				if( thumbsDB.exists()) {
					thumbsDB.delete();
				}
				if (deleteFolder(theFile, deleteFolders))
				{
					responseStatus = OVServlet.RESPONSE_OK;
				}
				else
				{
					responseStatus = OVServlet.RESPONSE_FAIL + ":(Folder=" + fileName + ")";
				}
			}
			else if (theFile.delete())
			{
				responseStatus = OVServlet.RESPONSE_OK;
			}
			else
			{
				responseStatus = OVServlet.RESPONSE_FAIL + ":(File=" + fileName + ")";
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Recurses into subfolders first, then deletes this folder's files, then the folder itself
	 * when deleteFolder is true. Hidden subfolders and paths starting with two backslashes are
	 * skipped. The return value of each recursive call is ignored, so the result reflects only
	 * this folder's own files and, if requested, the folder itself.
	 */
	private static boolean deleteFolder(File folder, boolean deleteFolder)
	{
		boolean deleted = true;
		File[] fileList = folder.listFiles();
		
		// Remove any sub folders first
		for (int i = 0; i < fileList.length; i++)
		{
			File curr = fileList[i];
			if (curr.isDirectory())
			{				
				// Skip hidden folders and UNC paths
				if (!curr.isHidden() && !curr.getPath().startsWith("\\\\"))
				{	
					deleteFolder(curr, deleteFolder);
				}
			}
		}
		
		// Now remove the files
		for (int i = 0; i < fileList.length; i++)
		{
			if (!fileList[i].isDirectory())
			{
				// Once any delete fails, deleted stays false while the remaining files are still
				// tried.
				deleted = (fileList[i].delete()) ? deleted : false;
			}
		}
		
		// And remove the top most folder
		if (deleteFolder) deleted = (folder.delete()) ? deleted : false;
		// When deleteFolder is true, the folder delete fails if a skipped subfolder left it
		// non-empty, and that also makes the result false.
		return deleted;
	}
	
	/**
	 * Both paths are mapped through cleanupName, so a rename stays under the data root; success
	 * depends entirely on File.renameTo.
	 */
	private synchronized String renameFile(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String src = (String)inputStream.readObject();
			String dest = (String)inputStream.readObject();
			src = cleanupName(src);
			dest = cleanupName(dest);
			File srcFile = new File(src);
			File destFile = new File(dest);
			
			if (srcFile.renameTo(destFile))
			{
				responseStatus = OVServlet.RESPONSE_OK;
			}
			else
			{
				responseStatus = OVServlet.RESPONSE_FAIL + ":(SrcFile=" + srcFile.getPath() + ", DstFile=" + destFile.getPath() + ")";
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Moves by copying with duplicateFile and then deleting the source. The delete result is not
	 * checked, so OK is returned once the copy succeeds, even if the source remains.
	 */
	private synchronized String moveFile(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String src = (String)inputStream.readObject();
			String dest = (String)inputStream.readObject();
			src = cleanupName(src);
			dest = cleanupName(dest);
			File srcFile = new File(src);
			File destFile = new File(dest);
			
			if (duplicateFile(srcFile, destFile))
			{
				responseStatus = OVServlet.RESPONSE_OK;
				srcFile.delete();
			}
			else
			{
				responseStatus = OVServlet.RESPONSE_FAIL + ":(SrcFile=" + srcFile.getPath() + ", DstFile=" + destFile.getPath() + ")";
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * mkdir creates one level only, so the reply is FAIL when the folder already exists or its
	 * parent is missing.
	 */
	private synchronized String createFolder(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String fileName = (String)inputStream.readObject();
			fileName = cleanupName(fileName);
			File theFile = new File(fileName);

			if (theFile.mkdir())
			{
				responseStatus = OVServlet.RESPONSE_OK;
			}
			else
			{
				responseStatus = OVServlet.RESPONSE_FAIL + ":(Folder=" + fileName + ")";
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Replies with the new copy's path, or with an empty string when reading the name fails. A
	 * folder copy only creates a new, empty, numbered folder and does not copy its contents.
	 */
	private synchronized String copyFile(ObjectInputStream inputStream)
	{
		String newName = "";
		try
		{
			String fileName = (String)inputStream.readObject();
			fileName = cleanupName(fileName);
			File theFile = new File(fileName);
			
			if (theFile.isDirectory())
			{	
				newName = makeFolderCopy(fileName);
			}
			else
			{
				newName = makeFileCopy(fileName);
			}
		}
		catch (ClassNotFoundException ex)
		{
		}
		catch (IOException ex)
		{
		}
		
		return newName;		
	}
	
	/**
	 * Same steps as moveFile without deleting the source. A false result from duplicateFile leaves
	 * the reply as plain FAIL, with no detail.
	 */
	private synchronized String copyTo(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String src = (String)inputStream.readObject();
			String dest = (String)inputStream.readObject();
			src = cleanupName(src);
			dest = cleanupName(dest);
			File srcFile = new File(src);
			File destFile = new File(dest);
			
			if (duplicateFile(srcFile, destFile))
			{
				responseStatus = OVServlet.RESPONSE_OK;
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Creates an empty LOCK.OVL inside an existing folder only if it is absent, so a second LOCK
	 * on the same folder answers FAIL. Because doPost runs one request at a time, the check and
	 * the create act as one step within this servlet instance.
	 */
	private synchronized String lockOldStyle(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String examName = (String)inputStream.readObject();
			examName = cleanupName(examName);
			File examFile = new File(examName);
			
			if (examFile.exists() && examFile.isDirectory())
			{
				File lockFile = new File(examFile, OVServlet.LOCK_FILENAME);
				if (lockFile != null && !lockFile.exists())
				{
					OutputStream lockOut = null;
					try
					{
						lockOut = new FileOutputStream(lockFile);
						// The file is closed at once; its existence alone is the lock.
						lockOut.close();
						responseStatus = OVServlet.RESPONSE_OK;
						// Cleared so the finally block does not close it again.
						lockOut = null;
					}
					catch (IOException ex)
					{
						responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
					}
					finally
					{
						try
						{
							if (lockOut != null)
							{
								lockOut.close();
							}
						}
						catch (IOException ex)
						{
							responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
							// If closing fails, the half-made marker is removed so the folder does
							// not stay locked.
							lockFile.delete();
						}
					}	
				}	
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Same create-if-absent steps as lockOldStyle, but with READY.OVL; the reply is FAIL when the
	 * folder is missing or already marked.
	 */
	private synchronized String markReady(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String examName = (String)inputStream.readObject();
			examName = cleanupName(examName);
			File examFile = new File(examName);
			
			if (examFile.exists() && examFile.isDirectory())
			{
				File readyFile = new File(examFile, OVServlet.READY_FILENAME);
				if (readyFile != null && !readyFile.exists())
				{
					OutputStream readyOut = null;
					try
					{
						readyOut = new FileOutputStream(readyFile);
						readyOut.close();
						responseStatus = OVServlet.RESPONSE_OK;
						readyOut = null;
					}
					catch (IOException ex)
					{
						responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
					}
					finally
					{
						try
						{
							if (readyOut != null)
							{
								readyOut.close();
							}
						}
						catch (IOException ex)
						{
							responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
							readyFile.delete();
						}
					}	
				}	
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Same create-if-absent steps as lockOldStyle, but with UNSAVED.OVL.
	 */
	private synchronized String markUnsaved(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String examName = (String)inputStream.readObject();
			examName = cleanupName(examName);
			File examFile = new File(examName);
			
			if (examFile.exists() && examFile.isDirectory())
			{
				File unsavedFile = new File(examFile, OVServlet.UNSAVED_FILENAME);
				if (unsavedFile != null && !unsavedFile.exists())
				{
					OutputStream unsavedOut = null;
					try
					{
						unsavedOut = new FileOutputStream(unsavedFile);
						unsavedOut.close();
						responseStatus = OVServlet.RESPONSE_OK;
						unsavedOut = null;
					}
					catch (IOException ex)
					{
						responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
					}
					finally
					{
						try
						{
							if (unsavedOut != null)
							{
								unsavedOut.close();
							}
						}
						catch (IOException ex)
						{
							responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
							unsavedFile.delete();
						}
					}	
				}	
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Answers OK when the path exists, as a file or a folder, and "FAIL:(File=...)" with the
	 * mapped path otherwise.
	 */
	private synchronized String checkExists(ObjectInputStream inputStream)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String fileName = (String)inputStream.readObject();
			fileName = cleanupName(fileName);
			File theFile = new File(fileName);
			
			if (theFile.exists())
			{
				responseStatus = OVServlet.RESPONSE_OK;
			}
			else
			{
				responseStatus = OVServlet.RESPONSE_FAIL + ":(File=" + fileName + ")";
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Answers OK whenever duplicateFolder finishes without an exception; a false result from an
	 * individual duplicateFile is not checked. The destination folder is not created up front,
	 * because duplicateFile creates each parent it needs.
	 */
	private synchronized String copyContents(ObjectInputStream inputStream, boolean copyFolders)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String src = (String)inputStream.readObject();
			String dest = (String)inputStream.readObject();
			src = cleanupName(src);
			dest = cleanupName(dest);
			File fSrc = new File(src);
			File fDst = new File(dest);

			duplicateFolder(fSrc, fDst, copyFolders);
				
			responseStatus = OVServlet.RESPONSE_OK;
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		
		return responseStatus;		
	}
	
	/**
	 * Splits the mapped path at its first '.', so "data/exam.ov1" is copied to "data/exam1.ov1",
	 * or to "data/exam2.ov1" if that exists. The dot searched for is the first one in the whole
	 * path, so a dot in a folder name splits there. Only the first free number is tried; if that
	 * copy fails, no other number is tried.
	 */
	private synchronized String makeFileCopy(String fileName)
	{
		String newResource = null;
		String name = new String(fileName);
		String ext = "";
		int dotIndex = name.indexOf(".");
		if (dotIndex > 0)
		{
			ext = name.substring(dotIndex);
			name = name.substring(0, dotIndex);
		}
		
		String newNameRoot = new String(name);
		File newFile = null;
		int increment = 1;
		while (true)
		{
			String newName = newNameRoot + increment + ext;
			newFile = new File(newName);
			if (!newFile.exists())
			{
				try
				{
					if (duplicateFile(new File(fileName), newFile))
					{
						newResource = newName;
					}
				}
				catch (IOException ex)
				{
				}
				break;
			}
			else
			{
				increment++;
			}
		}
		return cleanupName(newResource);
	}
	
	/**
	 * Moves the last character behind the number, so "data/exam/" becomes "data/exam1/", then
	 * "data/exam2/" and so on until a free name is found and created with mkdir.
	 */
	private synchronized String makeFolderCopy(String fileName)
	{
		String newResource = null;
		String termSlash = fileName.substring(fileName.length()-1);
		String newPathRoot = fileName.substring(0, fileName.length()-1);
		File newFile = null;
		int increment = 1;
		while (true)
		{
			newResource = newPathRoot + increment + termSlash;
			newFile = new File(newResource);
			if (!newFile.exists())
			{
				newFile.mkdir();
				break;
			}
			else
			{
				increment++;
			}
		}
		return cleanupName(newResource);
	}
	
	/**
	 * Walks src with listFiles, which is null when src is not a readable folder. With subFolders
	 * true, each subfolder maps to a folder of the same name under dst; otherwise every entry,
	 * folders included, goes to duplicateFile.
	 */
	private synchronized void duplicateFolder(File src, File dst, boolean subFolders) throws IOException
	{	
		if (src != null && dst != null)
		{
			File[] fileList = src.listFiles();
			for (int i = 0; i < fileList.length; i++)
			{
				if (subFolders && fileList[i].isDirectory())
				{
					File newSubFolder = new File(dst.getPath() + File.separator + fileList[i].getName());
					duplicateFolder(fileList[i], newSubFolder, subFolders);
				}
				else
				{
					String toFile = dst.getPath() + File.separator + fileList[i].getName();
					duplicateFile(fileList[i], new File(toFile));
				}
			}
		}
	}
	
	/**
	 * Copies src into a new temp file in the default temp folder with a 2 MB buffer, creates dst's
	 * parent folders, and then renames the temp file to dst. The result is renameTo's, so the copy
	 * counts as done only if that rename succeeds.
	 */
	private synchronized boolean duplicateFile(File src, File dst) throws IOException
	{
		byte[] buff = new byte[1024*1024*2];
		File tmp = File.createTempFile("OVIMAGE", null);
		
		FileInputStream in = null;
		FileOutputStream out = null;
		
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(tmp);
			
			int len;
			// The loop stops when read returns -1 at end of file; it cannot return 0 here because
			// the buffer is not empty.
			while ((len = in.read(buff)) > 0)
			{
				out.write(buff, 0, len);
			}
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception ex) {}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ex) {}
			}
		}
		buff = null;
		
		File dir = dst.getParentFile();
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		boolean ok = tmp.renameTo(dst);
		
		return ok;
	}

	/**
	 * With '/' as the separator, data root "webapps/exams/" and URI root "exams/", the input
	 * "\\exams\\a%20b.txt" becomes "/exams/a b.txt", then "exams/a b.txt", then "a b.txt", and
	 * finally "webapps/exams/a b.txt". A null name throws from the String constructor.
	 */
	private synchronized String cleanupName(String name)
	{
		String separator = System.getProperty("file.separator");
		char sepChar = separator.toCharArray()[0];
		String cleanName = new String(name);
		cleanName = cleanName.replace('\\', sepChar);
		cleanName = cleanName.replace('/', sepChar);
		cleanName = cleanName.replaceAll("%20", " ");
		// Wrapping the name in separators makes "..", "../x" and "a/.." all match, while a name
		// such as "a..b" is allowed.
		if ((separator + cleanName + separator).indexOf(separator + ".." + separator) != -1)
		{
			throw new IllegalArgumentException("Name leaves the data root: " + name);
		}
				
		if (cleanName.startsWith(separator))
		{
			cleanName = cleanName.substring(1);			
		}
		
		// A path that does not start with the URI root is still placed under the data root as it
		// stands.
		String root = mDranoRaRoot.replace('/', sepChar);
		if (cleanName.startsWith(root))
		{
			cleanName = cleanName.substring(root.length());	// Remove Root Dir and replace with real Ortho root
		}
		cleanName = mDranoRaDataRoot + cleanName;
		return cleanName;		
	}
	
	/**
	 * Opens the file as a JAR archive and looks for an entry named VERS. If no version comes from
	 * it, the file is scanned again for the first entry with a DB extension. Any failure,
	 * including a file that is not an archive, leaves the reply as the empty string.
	 */
	private synchronized String getOVTVersion(ObjectInputStream inputStream)
	{
		String version = "";
		JarInputStream inStream = null;
		ObjectInputStream verStream = null;
		try
		{
			// Read the version from the VERS entry, or failing that from the DB entry
			String fileName = (String)inputStream.readObject();
			fileName = cleanupName(fileName);
			File theFile = new File(fileName);		
			
			// First, scan for VERS
			inStream = new JarInputStream(new FileInputStream(theFile));
			JarEntry entry = null;
			
			while ((entry = inStream.getNextJarEntry()) != null)
			{
				// Is this the version file?
				String name = entry.getName();
				if (name.equals(OVT_VERSION_FILE))
				{
					// An ObjectInputStream over the JarInputStream reads only the current entry's
					// bytes. The scan does not break, so a later VERS entry would replace the
					// result.
					verStream = new ObjectInputStream(inStream);
					version = readVERSVersion(verStream);
				}
			}
			inStream.close();
			
			// If we didn't get a version from VERS, look for the DB entry
			if (version.equals(""))
			{
				inStream = new JarInputStream(new FileInputStream(theFile));
				entry = null;
				while ((entry = inStream.getNextJarEntry()) != null)
				{
					// Is this the DB file?
					String name = entry.getName();
					
					// For an entry name with no '.', lastIndexOf gives -1 and the whole name is
					// compared, so an entry named "DB" also matches.
					String ext = name.substring(name.lastIndexOf(".") + 1);
					if (ext.equalsIgnoreCase(DB_EXTENSION))
					{
						version = readOVTVersion(new ObjectInputStream(inStream));
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				if (verStream != null)
				{
					verStream.close();
				}
				if (inStream != null)
				{
					inStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return version;
	}
	
	/**
	 * Format version 1 is read as data version, minor version and compatibility version as ints,
	 * then a build String. For example, 3, 2, 1 and "b45" give "3;2;1;b45". Any other format
	 * version gives "".
	 */
	private synchronized String readVERSVersion(ObjectInputStream inStream)
	{
		String version = "";
		try
		{
			int versionVersion = inStream.readInt(); // Get Version File Version
			if (versionVersion == 1)
			{
				int dataVersion = inStream.readInt();
				int dataMinorVersion = inStream.readInt();
				int compatibilityVersion = inStream.readInt();
				String buildVersion = (String)inStream.readObject();
				version = Integer.toString(dataVersion) + ";" + Integer.toString(dataMinorVersion) + ";" + Integer.toString(compatibilityVersion) + ";" + buildVersion;
			}
		}
		catch (Exception e)
		{
		}
		return version;
	}
	
	/**
	 * Skips twelve leading objects, then reads compatibility, data and minor versions in that
	 * order, followed by the build String. The reply uses the same "data;minor;compat;build"
	 * layout as readVERSVersion.
	 */
	private synchronized String readOVTVersion(ObjectInputStream in)
	{
		String version = "";
		try
		{
			in.readObject();
			in.readObject();
			in.readObject();
			in.readObject();			
			in.readObject();			
			in.readObject();			
			in.readObject();			
			in.readObject();			
			in.readObject();			
			in.readObject();			
			in.readObject();
			in.readObject();
			int compatibilityVersion = in.readInt();
			int dataVersion = in.readInt();
			int dataMinorVersion = in.readInt();
			String buildVersion = (String)in.readObject();
			version = Integer.toString(dataVersion) + ";" + Integer.toString(dataMinorVersion) + ";" + Integer.toString(compatibilityVersion) + ";" + buildVersion;
		}
		catch (Exception e)
		{
		}
		return version;	
	}
	
	/**
	 * Takes "path:lockName" and "time:field", splitting each at its first ':', and uses the field
	 * as a Calendar field constant. For example, "5:12" adds 5 to Calendar.MINUTE, so the lock
	 * ends five minutes from now. The time is also the override value for writeLock, where -1
	 * turns off the expiry check for an existing lock.
	 */
	private synchronized String lock(ObjectInputStream in)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String fileNames = (String)in.readObject();
			String args = (String)in.readObject();
			
			// A missing ':' makes substring throw, which ends as "FAIL:" plus the message.
			String fileName = cleanupName(fileNames.substring(0, fileNames.indexOf(":")));
			String lockName = fileNames.substring(fileNames.indexOf(":") + 1);
			int overrideTime = Integer.parseInt(args.substring(0, args.indexOf(":")));
			int overridePeriod = Integer.parseInt(args.substring(args.indexOf(":") + 1));
			
			File theFile = new File(fileName);
			File theLock = getLockFile(theFile, lockName);
			Calendar lockEnd = new GregorianCalendar();
			lockEnd.add(overridePeriod, overrideTime);
			LockDetails lock = new LockDetails(lockEnd);
			if (writeLock(theLock, lock, overrideTime))
			{
				responseStatus = OVServlet.RESPONSE_OK;
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		return responseStatus;
	}
	
	/**
	 * Takes the same arguments as lock, but tries writeLock up to five times. After each failed
	 * try it waits 500 ms, the last one included, so a failed call takes about 2.5 seconds. An
	 * interrupt stops the retries and leaves FAIL.
	 */
	private synchronized String lockWait(ObjectInputStream in)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String fileNames = (String)in.readObject();
			String args = (String)in.readObject();
			
			String fileName = cleanupName(fileNames.substring(0, fileNames.indexOf(":")));
			String lockName = fileNames.substring(fileNames.indexOf(":") + 1);
			int overrideTime = Integer.parseInt(args.substring(0, args.indexOf(":")));
			int overridePeriod = Integer.parseInt(args.substring(args.indexOf(":") + 1));
			
			File theFile = new File(fileName);
			File theLock = getLockFile(theFile, lockName);
			Calendar lockEnd = new GregorianCalendar();
			lockEnd.add(overridePeriod, overrideTime);
			LockDetails lock = new LockDetails(lockEnd);
			boolean locked = false;
			for (int i = 0; i < 5 && locked == false; i++)
			{
				// Keep trying every half second for up to 2.5 seconds to lock the file
				locked = writeLock(theLock, lock, overrideTime);
				if (locked == false)
				{
					try
					{
						wait(500);	// gives up the servlet's lock, so that an unlock can run meanwhile
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
				else
				{
					responseStatus = OVServlet.RESPONSE_OK;
				}
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		return responseStatus;
	}
	
	/**
	 * Answers OK when the lock is held and FAIL when it is free, so OK means "locked" here. When
	 * the time is above -1, an existing lock whose end time has passed is deleted and reported as
	 * free.
	 */
	private synchronized String isLocked(ObjectInputStream in)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String fileNames = (String)in.readObject();
			String args = (String)in.readObject();
			
			String fileName = cleanupName(fileNames.substring(0, fileNames.indexOf(":")));
			String lockName = fileNames.substring(fileNames.indexOf(":") + 1);
			int overrideTime = Integer.parseInt(args.substring(0, args.indexOf(":")));
			// The field is parsed only so that a badly formed argument fails the same way as in
			// lock.
			Integer.parseInt(args.substring(args.indexOf(":") + 1));
			
			File theFile = new File(fileName);
			File theLock = getLockFile(theFile, lockName);
			boolean locked = theLock.exists();
			// If the file is locked, remove the lock if the locked time has expired
			if (locked == true && overrideTime > -1)
			{
				LockDetails currentLock = readLock(theLock);
				Calendar lockedTime = currentLock.getEndTime();
				Calendar now = new GregorianCalendar();
				// A lock ending exactly now counts as expired.
				if (now.after(lockedTime) || now.equals(lockedTime))
				{
					theLock.delete();
					locked = false;
				}
			}
			if (locked == true)
			{
				responseStatus = OVServlet.RESPONSE_OK;
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		return responseStatus;
	}
	
	/**
	 * Takes only "path:lockName". The reply is OK only if a lock file was actually deleted, so
	 * unlocking a free lock answers FAIL.
	 */
	private synchronized String unlock(ObjectInputStream in)
	{
		String responseStatus = OVServlet.RESPONSE_FAIL;
		try
		{
			String fileNames = (String)in.readObject();
			
			String fileName = cleanupName(fileNames.substring(0, fileNames.indexOf(":")));
			String lockName = fileNames.substring(fileNames.indexOf(":") + 1);
			
			File theFile = new File(fileName);
			File theLock = getLockFile(theFile, lockName);
			if (theLock.delete())
			{
				responseStatus = OVServlet.RESPONSE_OK;
			}
		}
		catch (Exception ex)
		{
			responseStatus = OVServlet.RESPONSE_FAIL + ":" + ex.getMessage();
		}
		return responseStatus;
	}
	
	/**
	 * For a file, the lock is a sibling named "_" + lockName, so "webapps/exams/a/x.ov1" with
	 * "user" gives "webapps/exams/a/_user", whatever the file's own name. For a folder, the lock
	 * lives inside it and defaults to LOCK.OVL, which is the same marker lockOldStyle creates.
	 */
	private synchronized File getLockFile(File theFile, String lockFileName)
	{
		File theLock = null;
		if (!theFile.isDirectory())
		{
			if (lockFileName != null && lockFileName.length() > 0)
			{
				lockFileName = "_" + lockFileName;
			}
			//Take the directory of the file, and put the lock file directly in there
			File parent = theFile.getParentFile();
			theLock = new File(parent, lockFileName);			
		}
		else
		{
			if (lockFileName == null || lockFileName.length() == 0)
			{
				lockFileName = OVServlet.LOCK_FILENAME;
			}
			theLock = new File(theFile, lockFileName);
		}
		return theLock;
	}
	
	/**
	 * Deletes the lock only when it has expired and the time is not -1. Content that cannot be
	 * decrypted or parsed leaves the end time at the moment LockDetails was built, which is not
	 * after the later "now", so such a lock counts as expired.
	 */
	private void tryUnlock(File theLock, int overrideTime)
	{
		if (overrideTime > -1)
		{
			LockDetails currentLock = readLock(theLock);
			Calendar lockedTime = currentLock.getEndTime();
			Calendar now = new GregorianCalendar();
			if (now.after(lockedTime) || now.equals(lockedTime))
			{
				theLock.delete();
			}
		}
	}
	
	/**
	 * createNewFile tests for the file and creates it in one step. If the file exists, tryUnlock
	 * may remove an expired lock, and creation is tried once more. Only a newly created file gets
	 * the encrypted end time, so an existing live lock gives false, and any exception also gives
	 * false with a message on stdout.
	 */
	private boolean writeLock(File theFile, LockDetails lock, int overrideTime)
	{
		boolean written = false;
		if (theFile != null)
		{
			BufferedWriter writer = null;
			try
			{
				boolean created = theFile.createNewFile();
				if (!created)
				{
					tryUnlock(theFile, overrideTime);
					created = theFile.createNewFile();
				}
				
				if (created)
				{
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(theFile)));
					writer.write(lock.getEncryptedString());
					written = true;
				}
			}
			catch (Exception ex)
			{
				written = false;
				System.out.println("Lock.writeLock() Error writing lock file" + ex);
			}
			finally
			{
				if (writer != null)
				{
					try
					{
						writer.close();
					}
					catch (IOException ex) {}
				}
			}
		}
		return written;
	}
	
	/**
	 * Reads the file as ISO-8859-1 text and joins its trimmed non-empty lines. A missing or
	 * unreadable file gives an empty string, and LockDetails then holds the current time.
	 */
	private LockDetails readLock(File theLock)
	{
		String lock = "";
		if (theLock != null)
		{
			InputStream stream = null;
			BufferedReader in = null;
			try
			{
				stream = new FileInputStream(theLock);
				if (stream != null)
				{
					in = new BufferedReader(new InputStreamReader(stream, "8859_1"));
					String line = "";
					while (true)
					{
						line = "";
						line = in.readLine();
						if (line == null)
						{
							break;
						}
						if (line.length() > 0)
						{
							lock += line.trim();
						}
					}
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
					if (stream != null)
					{
						stream.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return new LockDetails(lock);
	}
	
	
	/**
	 * Holds a lock's end time and converts it to and from the encrypted string stored in lock
	 * files.
	 */
	private class LockDetails
	{
		Calendar mEndTime;
		
		public LockDetails()
		{
			this(new GregorianCalendar());
		}
		
		public LockDetails(Calendar endTime)
		{
			mEndTime = endTime;
		}
		
		/**
		 * The end time is set to now before parsing, so text that does not parse as a long leaves
		 * the current time in place.
		 */
		public LockDetails(String encryptedString)
		{
			//Decrypt the string
			Crypt crypt = new Crypt(getAlpha(), getBeta());
			String starttime = crypt.decryptString(encryptedString);
			mEndTime = new GregorianCalendar();
			try
			{
				mEndTime.setTimeInMillis(new Long(starttime).longValue());
			}
			catch (NumberFormatException ex)
			{
			}
		}
	
		public Calendar getEndTime()
		{
			return mEndTime;
		}
		
		/**
		 * Compares the "E:" + Date text, which has whole-second resolution, so end times within
		 * the same second compare equal; a String argument is compared with that text directly.
		 */
		public boolean equals(Object obj)
		{
			boolean valid = false;
			if (obj instanceof LockDetails)
			{
				LockDetails lock = (LockDetails)obj;
				valid = toString().equals(lock.toString());
			}
			else
			{
				valid = toString().equals(obj);
			}
			return valid;
		}
		
		public String toString()
		{
			return "E:" + getEndTime().getTime();
		}
		
		/**
		 * Encrypts the end time as decimal milliseconds, for example "1000" for one second after
		 * the epoch.
		 */
		public String getEncryptedString()
		{
			//Encrypt the string
			String encrypted = getEndTime().getTimeInMillis() + "";
			Crypt crypt = new Crypt(getAlpha(), getBeta());
			return crypt.encryptString(encrypted);
		}
		
		/**
		 * Both seeds are constants, so every LockDetails encrypts and decrypts with the same
		 * generator sequences, and a lock file written by one request can be read by a later one.
		 */
		private final byte[] getAlpha()
		{
			return getKey(9293784302137262l);
		}
		
		private final byte[] getBeta()
		{
			return getKey(4374635373l);
		}

		/**
		 * Puts the low seven bytes of key into indexes 1 to 7, least significant byte first, and
		 * leaves index 0 at zero.
		 */
		private final byte[] getKey (long key)
		{
			byte [] bytes = new byte [8]; // little endian
			for (int i = 1; i < 8; ++i)
			{
				bytes [i] = (byte) (key & 0xFFl);
				key >>= 8;
			}
			return bytes;
		}
		
	}
	
	/**
	 * XORs data with bytes from SHA1PRNG generators seeded by the keys, so running the same steps
	 * again from freshly seeded generators undoes the change. Each encrypt or decrypt therefore
	 * uses a new Crypt. The generators are static fields that every constructor replaces, so a
	 * Crypt must finish its work before another one is built.
	 */
	private class Crypt
	{
		/** true for the encode/decode/encode sequence, false for a single encode. */
		private boolean mUseTripleDES = true;
	
		/** Initialize the instance with the given encryption/decryption seed.
		 * This is the simplest constructor that uses a single key for encryption
		 * and decryption with a single encode pass.
		 * @param key Encryption key byte array (seed for SHA1PRNG pseudo random generator)
		 */
		public Crypt (byte [] key)
		{
			// Seeds both generators with the same key and uses a single encode pass.
			this (key, key);
			mUseTripleDES = false;
		}

		/** Initialize the instance with the given encryption/decryption seeds.
		 * @param key Encryption key byte array (seed for first SHA1PRNG pseudo random generator)
		 * @param key2 Decryption key byte array (seed for second SHA1PRNG pseudo random generator)
		 */
		public Crypt (byte [] key, byte [] key2)
		{
			try
			{
				// A SHA1PRNG generator seeded before its first use gives the same byte sequence
				// for the same seed, which is what makes decryption repeat encryption's stream.
				mRandomGenerator = SecureRandom.getInstance("SHA1PRNG","SUN");
				mRandomGenerator2 = SecureRandom.getInstance("SHA1PRNG","SUN");
				mRandomGenerator.setSeed(key);
				mRandomGenerator2.setSeed(key2);
			} catch (NoSuchProviderException ex) {}
			  catch (NoSuchAlgorithmException ex) {}
		}

		/** Encrypt the given string, returning a string of hex digits.
		 * @param src String to encrypt.
		 * @return String of hex digits corresponding to the encrypted data.
		 */
		public String encryptString (String src)
		{
			if (src == null)return null;
	
			// Uses the default charset; the decimal digits that LockDetails passes in map to one
			// byte each.
			byte [] dataBytes = src.getBytes();
	
			cryptBytes (dataBytes);
	
			// Convert to a string of hex digits
			int hexCount = dataBytes.length * 2;
			char [] hex = new char [hexCount];
			for (int hexN = 0; hexN < hexCount; ++hexN)
			{
				int byteN = hexN / 2;
				// High nibble first, so byte 0x3C gives "3C". For a negative byte such as 0xFF,
				// the shift keeps the sign, but the mask below still yields 15, giving "FF".
				int nibble = ((hexN % 2) == 0) ? dataBytes [byteN] >> 4 : dataBytes [byteN];
				switch (nibble & 0xF)
				{
				case 0x0 :  hex [hexN] = '0';  break;
				case 0x1 :  hex [hexN] = '1';  break;
				case 0x2 :  hex [hexN] = '2';  break;
				case 0x3 :  hex [hexN] = '3';  break;
				case 0x4 :  hex [hexN] = '4';  break;
				case 0x5 :  hex [hexN] = '5';  break;
				case 0x6 :  hex [hexN] = '6';  break;
				case 0x7 :  hex [hexN] = '7';  break;
				case 0x8 :  hex [hexN] = '8';  break;
				case 0x9 :  hex [hexN] = '9';  break;
				case 0xA :  hex [hexN] = 'A';  break;
				case 0xB :  hex [hexN] = 'B';  break;
				case 0xC :  hex [hexN] = 'C';  break;
				case 0xD :  hex [hexN] = 'D';  break;
				case 0xE :  hex [hexN] = 'E';  break;
				case 0xF :  hex [hexN] = 'F';  break;
				default: throw new IllegalStateException();
				}
			}
	
			return new String (hex);
		}

		/** Decrypt the given hex digit string, returning a non-hex digit string.
		 * @param src String of hex digits corresponding to the encrypted data.
		 * @return Decrypted string.
		 */
		public String decryptString (String src)
		{
			if (src == null)return null;
	
			int hexCount = src.length ();
			// Characters that are not hex digits are skipped below but still count toward the
			// array size, and the unused tail bytes stay zero.
			int bytes = (hexCount + 1) / 2;
			byte [] cryptBytes = new byte [bytes];
	
			// Convert from a string of hex digits
			int nibbleN = 0;
			for (int hexN = 0; hexN < hexCount; ++hexN)
			{
		        int nibble;
		        switch (src.charAt(hexN))
		        {
		        case '0' : nibble = 0x0;  break;
		        case '1' : nibble = 0x1;  break;
		        case '2' : nibble = 0x2;  break;
		        case '3' : nibble = 0x3;  break;
		        case '4' : nibble = 0x4;  break;
		        case '5' : nibble = 0x5;  break;
		        case '6' : nibble = 0x6;  break;
		        case '7' : nibble = 0x7;  break;
		        case '8' : nibble = 0x8;  break;
		        case '9' : nibble = 0x9;  break;
		        case 'A' :
		        case 'a' : nibble = 0xA;  break;
		        case 'B' :
		        case 'b' : nibble = 0xB;  break;
		        case 'C' :
		        case 'c' : nibble = 0xC;  break;
		        case 'D' :
		        case 'd' : nibble = 0xD;  break;
		        case 'E' :
		        case 'e' : nibble = 0xE;  break;
		        case 'F' :
		        case 'f' : nibble = 0xF;  break;
		        default: nibble = -1;
		        }
	
				if (nibble >= 0)
				{
					// An even nibble index starts a byte from its high nibble, and the odd one
					// adds the low nibble: "3C" gives 0x30 and then 0x3C.
					if ((nibbleN % 2) == 0)
						cryptBytes [nibbleN / 2] = (byte) (nibble * 0x10);
					else
						cryptBytes [nibbleN / 2] += (byte) nibble;
					++nibbleN;
				}
			}
			cryptBytes (cryptBytes);
			// Decodes with the default charset, matching getBytes in encryptString.
			return new String (cryptBytes);
		}
		
		/** Encrypt or decrypt the bytes in-place.
		 * @param src Bytes to en/decrypt.
		 */
		public void cryptBytes (byte [] src)
		{
			// Works in place: encode and decode change src's elements and return the same array,
			// so the caller's array holds the result.
			if (src != null)
			{
				if (mUseTripleDES)
				   src =  encode (decode (encode (src)));
				else
				   src =  encode (src);
			}
		}

		/**
		 * Each call draws src.length new bytes from the first generator, so the order and lengths
		 * of calls must match between encryption and decryption.
		 */
		private byte [] encode (byte [] src)
		{
			byte cryptBytes [] = new byte [ src.length ];
			mRandomGenerator.nextBytes (cryptBytes);
			for (int i = 0; i < src.length; ++i) src [i] ^= cryptBytes [i];
			return src;
		}

		/**
		 * Same XOR step as encode, but with the second generator's stream.
		 */
		private byte [] decode (byte [] src)
		{
			byte cryptBytes [] = new byte [ src.length ];
			mRandomGenerator2.nextBytes (cryptBytes);
			for (int i = 0; i < src.length; ++i) src [i] ^= cryptBytes [i];
			return src;
		}
	}

}
