/*
 * Builds HTML fragments and runs the remotedir.asr helper script so a JSP page can browse DICOM
 * media directories. The media can sit on locally configured shares or on SMB shares of the
 * requesting client mounted under /mnt. getLocalShares reads the configured share-to-path map.
 * getMountPoint uses that map first and otherwise builds a path from the client IP and the encoded
 * share name, and getBrowserView resolves that root and lists the subdirectories beneath it. For
 * remote shares, getHostProps resolves the client's host name and workgroup, and getAuthInfo reads
 * credentials from cookies; getSambaShares and addMountPoint pass both to the script, and a logon
 * or access-denied failure reported by the script raises IMSambaAuthRequiredException.
 * doRedirection prints a message, waits, then reposts the current request parameters.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMSambaAuthRequiredException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

/** ************************************************************************ */
/** */
/** DicomDirToolbox */
/** */
/** ************************************************************************ */
public class DicomDirToolbox
{

   /**
   *  Redirect to page by using POST paramaters.
   *
   *  @param  imSession   session object
   *  @param  entryPage   message shown before redirecting
   *  @param  sleepTime   delay before redirecting in milliseconds
   *
   *  @throw  IOException
   */
   public static void doRedirection(IMSession imSession, String entryPage, long sleepTime) throws IOException 
   {
      // Flushing pushes the message to the browser before the sleep, so it is visible during the
      // delay instead of arriving together with the redirect form.
      imSession.out.println("<html><body><center><br><br><h3>" + entryPage + "</h3></center>\n");
      imSession.out.flush();

      // show the message for the given time
            try { Thread.sleep(sleepTime); } catch (InterruptedException ex) {}
                   
      imSession.out.println("<form name=\"redirectForm\" method=post>\n");
      // Every current request parameter except cOper and cGr is re-emitted as a form field. The
      // form has no action, so the auto-submit posts back to the current URL with the same input
      // minus those two.
      imSession.out.println(new IMRequest(imSession.request).passAsFormExcept("cOper,cGr"));
      imSession.out.println("</form>\n");
      imSession.out.println("<script language=\"JavaScript\">\n");
      imSession.out.println("self.document.redirectForm.submit();\n");
      imSession.out.println("</script>\n</body></html>");
   }

   /** ********************************************************************* */
   /** */
   /** Get HTML line for local directory browsing */
   /** */
   /** @param  dir Directory*/
   /** @return    Correspoding HTML line*/
   /** ********************************************************************* */
   public static String getBrowserView(IMSession imSession, String share, String dir)
   {
      StringBuffer strBuf = new StringBuffer("");
      // The root comes from getMountPoint. Trailing slashes are stripped from it and from dir, and
      // dir gets a leading slash, so rootDir + dir joins with exactly one slash. For example, root
      // "/mnt/cdrom/" and dir "a/b/" become "/mnt/cdrom" and "/a/b", and a dir of "/" becomes "".
      String rootDir = getMountPoint(imSession, share);
      while ( rootDir.endsWith("/") ) rootDir = rootDir.substring(0, rootDir.length()-1);
      if ( !dir.startsWith("/") ) dir = "/" + dir;
      while ( dir.endsWith("/") ) dir = dir.substring(0, dir.length()-1);

      strBuf.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">\n");
      strBuf.append("<form method=get name=\"browserForm\">\n");
      strBuf.append("<input type=hidden name=\"cSubDir\" value=\"/\">\n");
      strBuf.append("<input type=hidden name=\"cContext\" value=\"" + imSession.imRequest.m_context + "\">\n");
      strBuf.append("</form>\n");
      strBuf.append("<TR bgcolor=\"#cccccc\">\n");
      strBuf.append("<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\"><TR>\n");
      // At the share root (dir empty after trimming) the share name is plain text. Otherwise it is
      // a link that sets cSubDir to "/" and submits browserForm, which returns to the root.
      strBuf.append("<TD>&nbsp;&nbsp;<nobr><b>//" + (dir.length() > 0 ? getBrowserDirLine(share, "/"):share ) + "</b><i>\n");

      // Every path component except the last becomes a link to its accumulated path. For example,
      // "/a/b/c" links a to "/a" and b to "/a/b" and shows c as plain text.
      StringTokenizer st = new StringTokenizer(dir, "/");
      String orgPath = "";
      while( st.hasMoreTokens() )
      {
         String tok = st.nextToken();
         orgPath += "/" + tok;
         if( st.hasMoreTokens() )
            strBuf.append("/" + getBrowserDirLine(tok, orgPath));
         else
            strBuf.append("/" + tok);
      }
      strBuf.append("</i></nobr></TD>\n");

      // List of subdirectories

      List subDirs = new ArrayList();
      boolean isDicomdir=false;

      // A missing or unreadable directory leaves subDirs empty, and because isDicomdir stays
      // false, the EMPTY banner is shown.
      File file = new File(rootDir + dir);
      if ( file.isDirectory() )
      {
         String[] children = file.list();
         if (children != null)
         {
            for (int i=0; i < children.length; i++)
            {
               // An entry named DICOMDIR in any letter case marks the directory as DICOM media,
               // which suppresses the EMPTY banner even when there are no subdirectories.
               if (children[i].toLowerCase().equals("dicomdir"))
                  isDicomdir=true;
               if (((new File(rootDir + dir + "/" + children[i]))).isDirectory())
                  subDirs.add(children[i]);
            }
         }
      }

      // The drop-down appears only when subdirectories exist. Picking an option submits its full
      // path to dicomdir.jsp as cSubDir, with cContext carried along.
      if ( !subDirs.isEmpty() )
      {
         strBuf.append("<TD>\n");
         strBuf.append("<form method=get action=\"/archive/dicomdir.jsp\" name=\"chDirForm\">\n");
         strBuf.append("<SELECT NAME=\"cSubDir\" onChange='self.document.chDirForm.submit();'>\n");
         strBuf.append("<option value=\"\" selected>-- Select Subdirectory --\n");
      
         for (int indx=0; indx < subDirs.size(); indx++)
         {
            String subDir = (String)subDirs.get(indx);
            // Option values are absolute within the share: at the root, dir is "", so subdirectory
            // x gets the value "/x"; under "/a" it gets "/a/x".
            strBuf.append("<option value=\"" + dir + "/" + subDir + "\">" + subDir + "\n");
         }
         strBuf.append("</select>\n");
         strBuf.append("<input type=hidden name=\"cContext\" value=\"" + imSession.imRequest.m_context + "\">\n");
         strBuf.append("</form>\n");
         strBuf.append("</TD>\n");
      }
      strBuf.append("</tr></table><br></td></tr></table>\n");

      // The banner appears only when the directory has neither subdirectories nor a DICOMDIR
      // entry.
      if ( subDirs.isEmpty() && !isDicomdir )
      {
         strBuf.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">\n");
         strBuf.append("<TR bgcolor=\"#cccccc\">\n");
         strBuf.append("<TD width=\"100%\"><center><H1>EMPTY</H1></center>\n");
         strBuf.append("</td></TR></table>\n");
      }

      return strBuf.toString();
   }

   /** ********************************************************************* */
   /** */
   /** Produce Dir Line for browsing options */
   /** (used by getBrowserView)              */
   /** */
   /** @param  title Directory name */
   /** @return    Correspoding HTML line*/
   /** ********************************************************************* */
   private static String getBrowserDirLine(String title, String form)
   {
      // Stores form (a path) in the hidden cSubDir field of the browserForm written by
      // getBrowserView and submits it. That form has no action, so the current page reloads with
      // the new path.
      return "<a href=\"JavaScript:self.document.browserForm.cSubDir.value='" + form + "';self.document.browserForm.submit();\">" + title + "</a>\n";
   }

   /**************************************************************************/
   /** */
   /** Get host name and workgroup by ip */
   /** */
   /** @param  Ip address*/
   /** @return Host name and workgroup; empty strings where not found*/
   /**************************************************************************/

   public static String[] getHostProps(String clientIp) throws IMException
   {
      // Both slots start as empty strings, so callers get "" rather than null for any key the
      // script does not print.
      String[] rv = new String[2];
      rv[0] = "";
      rv[1] = "";

      // The program is the value of ASROOT, with remotedir.asr, gethostbyip and the IP as its
      // arguments; only HOME and USER are built for the environment array.
      String[] command = new String[4];
      command[0] = IMEnv.getEnv("ASROOT");
      command[1] = "remotedir.asr";
      command[2] = "gethostbyip";
      command[3] = clientIp;

      String[] env = new String[2];
      env[0] = "HOME=" + IMEnv.getEnv("HOME");
      env[1] = "USER=" + IMEnv.getEnv("USER");
      RunCommandResult result = Helper.runCommandEx(command, env);

      // A nonzero exit aborts, with the exit code, stderr, stdout and program path joined into the
      // message.
      if ((result.getExitCode() != 0))
      {
         throw new IMException("getHostByIP failed for " + clientIp + ": "
                           + result.getExitCode() + "_" + result.getError()
                           + "_" + result.getOutput() + " \"" + command[0] + "\"");
      }

      // Stdout is read as key=value lines, and keys are compared case-insensitively. Only hostname
      // and workgroup are kept, and lines without a value are skipped. Because '=' is the
      // delimiter, a value ends at the next '='. For example, "HostName=PC1" sets rv[0] to "PC1",
      // and a later duplicate key overwrites it.
      StringTokenizer st = new StringTokenizer(result.getOutput(), "\n");
      while (st.hasMoreTokens())
      {
         StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");
         if (!st1.hasMoreTokens())
            continue;
         String identifier = st1.nextToken().toLowerCase();
         if (!st1.hasMoreTokens())
            continue;
         if ("hostname".equals(identifier))
            rv[0] = st1.nextToken();
         else
            if ("workgroup".equals(identifier))
               rv[1] = st1.nextToken();
      }
      return rv;
   }

   /**************************************************************************/
   /** */
   /** Get authentication info for share */
   /** */
   /** @param  imSession   session object*/
   /** @param  share       share name*/
   /** @return username and password array*/
   /**************************************************************************/
   public static String[] getAuthInfo(IMSession imSession, String share)
   {
      String[] authInfo = {"", ""};
      Cookie cookies[] = imSession.request.getCookies();
      // With a non-empty share, the cookies are samba_<share>_auth_name and
      // samba_<share>_auth_pass. With a null or empty share, they are samba_auth_name and
      // samba_auth_pass.
      String cookieNm = "samba_auth_";

      if ((share != null) && (share.length() > 0))
         cookieNm = "samba_" + share + "_auth_";

      // Cookie names are compared in their Helper.encodeByRty form, and matching values are passed
      // through Helper.decodeByRty. If several cookies match, the last one wins.
      String name = Helper.encodeByRty(cookieNm + "name");
      String pass = Helper.encodeByRty(cookieNm + "pass");

      if (cookies != null)
      {
         for (int i = 0; i < cookies.length; i++)
         {
            if (name.equals(cookies[i].getName()))
               authInfo[0] = Helper.decodeByRty(cookies[i].getValue());
            if (pass.equals(cookies[i].getName()))
               authInfo[1] = Helper.decodeByRty(cookies[i].getValue());
         }
      }

      // If a share-specific lookup finds neither value, the generic cookies are read by recursing
      // with an empty share. The cookieNm test stops the recursion after one level. If only one of
      // the two values is found, the share-specific pair is kept.
      if (authInfo[0].equals("") && authInfo[1].equals("") && "samba_auth_".equals(cookieNm) == false)
      {
         authInfo = getAuthInfo(imSession, "");
      }
      return authInfo;
   }

   /**************************************************************************/
   /** */
   /** Returns shared directories on remote computer */
   /** */
   /** @param  imSession   session object*/
   /** @return share names mapped to mount paths*/
   /**************************************************************************/
   public static IMProperties getSambaShares(IMSession imSession)
   throws IMSambaAuthRequiredException, IMException
   {
      IMProperties sambaShares = new IMProperties();
      // A null share means only the generic samba_auth_ cookies are consulted.
      String[] auth = getAuthInfo(imSession, null);
      String username = auth[0];
      String password = auth[1];
      String clientIp = imSession.request.getRemoteAddr();
      String[] hostProps = getHostProps(clientIp);
      String clientHost = hostProps[0];
      String clientWorkgroup = hostProps[1];
      // Username and password are appended as two extra arguments only when both are non-empty;
      // otherwise the array has six slots.
      String[] command = new String[(6+((username != null) && (username.length() > 0) && (password != null) && (password.length() > 0)?2:0))];
      command[0] = IMEnv.getEnv("ASROOT");
      command[1] = "remotedir.asr";
      command[2] = "getsharelist";
      command[3] = clientHost;
      command[4] = clientWorkgroup;
      command[5] = clientIp;
      if (command.length > 6)
      {
         command[6] = username;
         command[7] = password;
      }

      String[] env = new String[2];
      env[0] = "HOME=" + IMEnv.getEnv("HOME");
      env[1] = "USER=" + IMEnv.getEnv("USER");
      RunCommandResult result = Helper.runCommandEx(command, env);

      // Any nonzero exit counts as needing authentication. So does a logon-failure or
      // access-denied status on stderr, even when the exit code is zero.
      if ((result.getExitCode() != 0)
      || (result.getError().indexOf("NT_STATUS_LOGON_FAILURE") != -1)
      || (result.getError().indexOf("NT_STATUS_ACCESS_DENIED") != -1))
      {
         Helper.DEBUG("DicomDirToolbox:getSambaShares", "auth required");
         throw new IMSambaAuthRequiredException(null, imSession);
      }

      // The share list is parsed from stderr, not stdout.
      StringTokenizer st = new StringTokenizer(result.getError(), "\n");
      while (st.hasMoreTokens())
      {
         //share.name:TypeDescription.. Disk comment.........
         String line = st.nextToken();
         String shareName = "";
         String sharePath = "";

         // A line is kept only if the text after its first 16 characters, trimmed, starts with
         // Disk. Those first 16 characters, trimmed, are the share name.
         if ((line.indexOf("Disk") < 0) || (line.substring(16).trim().startsWith("Disk") == false))
            continue;
         shareName = line.substring(0, 16).trim();
         // Share names ending in $ are skipped.
         if (shareName.endsWith("$"))
            continue;
         // Every share maps to the same /mnt/<clientIp> path, so only the keys tell the shares
         // apart.
         sharePath = "/mnt/" + clientIp;
         sambaShares.setProperty(shareName, sharePath);
      }
      return sambaShares;
   }

   /**************************************************************************/
   /** */
   /** Returns shared directories on local computer */
   /** */
   /** @return share names mapped to mount paths*/
   /**************************************************************************/
   public static IMProperties getLocalShares()
   {
      IMProperties localShares = new IMProperties();
      // Entries come from dicomMedia.cfg under ARCHIVE_VAR. When the resulting map is empty, a
      // single CD share at /mnt/cdrom is the default.
      localShares.recRead(IMEnv.getEnv("ARCHIVE_VAR") + "/dicomMedia.cfg");
      if (localShares.isEmpty())
      {
         localShares.setProperty("CD", "/mnt/cdrom");
      }
      return localShares;
   }

   /**************************************************************************/
   /** */
   /** Checks if share is local */
   /** */
   /** @param  share       share name*/
   /** @return true if the share is in local shares*/
   /**************************************************************************/
   public static boolean isShareLocal(String share)
   {
      // The configuration is re-read on every call, as it is by getMountPoint.
      IMProperties localShares = getLocalShares();
      return localShares.containsKey(share);
   }

   /**************************************************************************/
   /** */
   /** Get mount point for specific share */
   /** */
   /** @param  imSession   session object*/
   /** @param  share       share name*/
   /** @return local share path, or the remote mount point path*/
   /**************************************************************************/
   public static String getMountPoint(IMSession imSession, String share)
   {
      // A local share wins over a remote share with the same name.
      String localShare = getLocalShares().getProperty(share);
      if (localShare != null)
         return localShare;
      String ip = imSession.request.getRemoteAddr();
      return "/mnt/" + ip + "_" + Helper.encodeByRty(share);
   }

   /**************************************************************************/
   /** */
   /** Add mount point */
   /** */
   /** @param  imSession   session object*/
   /** @param  share       share name*/
   /** @return null on success, otherwise an error message*/
   /**************************************************************************/
   public static String addMountPoint(IMSession imSession, String share)
   	throws IMException
   {
      String clientIp = imSession.request.getRemoteAddr();
      String[] hostProps = getHostProps(clientIp);
      String clientHost = hostProps[0];
      String clientWorkgroup = hostProps[1];
      // Credentials are looked up for this share and fall back to the generic cookies inside
      // getAuthInfo. getHostProps has already thrown IMException if the host lookup failed.
      String[] auth = getAuthInfo(imSession, share);
      String username = auth[0];
      String password = auth[1];

// Remove any old mount points with the same mount point name

      String[] command1 = new String[4];
      command1[0] = IMEnv.getEnv("ASROOT");
      command1[1] = "remotedir.asr";
      command1[2] = "delmountpoint";
      command1[3] = clientIp;

      String[] env = new String[2];
      env[0] = "HOME=" + IMEnv.getEnv("HOME");
      env[1] = "USER=" + IMEnv.getEnv("USER");
      // The result of delmountpoint is ignored, so a failed removal does not stop the mount
      // attempt.
      Helper.runCommandEx(command1, env);

// Add a new mount point

      String[] command = new String[9+((username.length() > 0)?2:0)];
      // Credentials are appended whenever the username is non-empty, even if the password is
      // empty. getSambaShares, by contrast, requires both.
      command[0] = IMEnv.getEnv("ASROOT");
      command[1] = "remotedir.asr";
      command[2] = "addmountpoint";
      command[3] = clientIp;
      command[4] = "smb";
      // This mount name must match the path getMountPoint returns for the share, or getBrowserView
      // will look in the wrong place.
      command[5] = clientIp + "_" + Helper.encodeByRty(share);
      // Spaces become \040 in the UNC path; for example, share "My Docs" on host PC1 gives
      // //PC1/My\040Docs.
      command[6] = "//" + clientHost + "/" + Helper.replace(share, " ", "\\040");
      command[7] = clientIp;
      command[8] = clientWorkgroup;

      if (command.length > 9)
      {
         command[9] = username;
         command[10] = password;
      }
      RunCommandResult result = Helper.runCommandEx(command, env);

      if (result.getExitCode() != 0)
      {
         StringBuffer tmpLine = new StringBuffer("");
         for (int j=0; j<command.length; j++)
         {
            // Slot 10 holds the password, so it is written as **** in the debug log. Without
            // credentials the array has only nine slots and nothing is masked.
            tmpLine.append((j == 10 ? "****" : command[j])+" ");
         }

         Helper.DEBUG("DicomDirToolbox:addMountPoint", "command\"" + tmpLine + "\" returned " + result.getExitCode()
         + " (" + result.getError() + "_" + result.getOutput() + ")");
         String errorLine = result.getError();
         if ((errorLine != null && ( (errorLine.indexOf("NT_STATUS_LOGON_FAILURE") != -1)
         || (errorLine.indexOf("NT_STATUS_ACCESS_DENIED") != -1))))
         {
         	// The exception carries the share name, unlike the one from getSambaShares, which
         	// passes null.
         	throw new IMSambaAuthRequiredException(share, imSession);
         }
         if ((errorLine != null) && ( 0 <= errorLine.indexOf("Can't list remote directory!"))){
         	return "Can't list directory! <br>\nPossible reason: no media in removabe device.";
         }
         return "Mounting share failed for an unknown reason.";
      }
      // Null signals success; any non-null return is an HTML-ready message for the page.
      return null;
   }
}
