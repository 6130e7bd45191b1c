/*
 * Stores, lists, finds and deletes attachment files on disk under a root directory read from the
 * environment, laid out as root/category/STYIUID/fileName, beside a flat admin directory. An
 * upload arrives as an existing file, which is moved into place by renaming it. Most methods that
 * touch a built path first pass it through isInDir, which compares canonical paths and rejects
 * anything outside the base directory. The "Generic" variants only put "generic/" in front of the
 * category and then delegate. All state is static and is read once, when the class loads.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class AttachmentManager
{
  private static String m_tempdir = IMEnv.getEnv("TMP");
  /**
   * Root of every category/STYIUID/fileName path that makeDir and makeFileName build.
   */
  private static String m_dirroot = IMEnv.getEnv("ATTACHMENT_DATA");
  /**
   * Read from the same variable as m_dirroot, so admin files sit at the top of the attachment
   * tree, next to the category folders.
   */
  private static String m_admindirroot = IMEnv.getEnv("ATTACHMENT_DATA");

  public static String getTempDir()
  {
    return m_tempdir;
  }

  /**
   * Returns false only when the target exists and overwrite is false. Otherwise it moves the
   * source into place and returns true. It throws if the path leaves the root, the directory can't
   * be made or the rename fails.
   */
  public static boolean create( String category, String STYIUID, String fileName, String sourcePathAndName, boolean overwrite ) throws IMException
  {
                                   // if uploaded dir doesn't exist, create it
    String dirPathName = makeDir(category, STYIUID);
    String targetPathName = makeFileName(category, STYIUID, fileName);
    // The path is checked before mkdirs, so no directory is made outside the root. The full path
    // is checked as well as the directory because fileName may hold "..". For example, fileName
    // "../../x" resolves above root/category/STYIUID.
    if( false == isInDir(m_dirroot, dirPathName) || false == isInDir(m_dirroot, targetPathName) )
    {
      throw new IMException("Invalid attachment path " + targetPathName);
    }
    File dir = new File(dirPathName);
    if( false == dir.exists() && false == dir.mkdirs() )
    {
      throw new IMException("Couldn't create directory " + dirPathName + " in Upload");
    }

    File target = new File(targetPathName);
    File source = new File(sourcePathAndName);
    if (target.exists() && false == overwrite)
      return false;
    else // move the source file to the target
      if (false == source.renameTo(target))
      {
        throw new IMException("Couldn't rename file " + sourcePathAndName + " to " + targetPathName);
      }
    return true;
  }

  static public boolean createGeneric( String category, String STYIUID, String fileName, String sourcePathAndName, boolean overwrite ) throws IMException
  {
    return create(makeGenericName(category), STYIUID, fileName, sourcePathAndName, overwrite);
  }

  static public boolean createAdmin( String fileName, String sourcePathAndName, boolean overwrite ) throws IMException
  {
    // Unlike create, this makes no directory, so the admin directory must already exist.
    String targetPathName = getAdminDir()+'/'+fileName;
    if( false == isInDir(getAdminDir(), targetPathName) )
    {
      throw new IMException("Invalid attachment path " + targetPathName);
    }
    File target = new File(targetPathName);
    File source = new File(sourcePathAndName);
    if (target.exists() && false == overwrite)
      return false;
    else // move the source file to the target
      if (false == source.renameTo(target))
      {
        throw new IMException("Couldn't rename file " + sourcePathAndName + " to " + targetPathName);
      }
    return true;
  }

  static public boolean overwrite( String category, String STYIUID, String fileName, String sourcePathAndName ) throws IMException
  {
    return create(category, STYIUID, fileName, sourcePathAndName, true);
  }

  static public boolean overwriteGeneric( String category, String STYIUID, String fileName, String sourcePathAndName ) throws IMException
  {
    return createGeneric(category, STYIUID, fileName, sourcePathAndName, true);
  }

  /**
   * Deletes the given path with no root check. Returns true if a file was deleted and false if
   * nothing was there.
   */
  static public boolean dontOverwrite( String targetPathAndName ) throws IMException
  {
    File target = new File(targetPathAndName);
    if( target.exists() )
    {
      if( target.delete() )
        return true;
      else
        throw new IMException("Couldn't delete file " + targetPathAndName);
    }
    return false;
  }

  static public boolean dontOverwriteGeneric( String targetPathAndName ) throws IMException
  {
    return dontOverwrite(targetPathAndName);
  }

  static public String[] getNames( String category, String STYIUID )
  {
    String dirName = makeDir(category, STYIUID);
    // Null covers both a path outside the root and a missing directory. File.list also gives null
    // on an I/O error, and its result includes subdirectories.
    if (false == isInDir(m_dirroot, dirName))
      return null;
    File dir = new File(dirName);
    if (false == dir.exists())
      return null;
    return dir.list();
  }

  static public String[] getNamesGeneric( String category, String STYIUID )
  {
    return getNames(makeGenericName(category), STYIUID);
  }

  static public String[] getAdminNames()
  {
    String admindir = getAdminDir();
    File dir = new File(admindir);
    if (false == dir.exists())
      return null;
    // The filter drops subdirectories. Because the admin directory is the attachment root, this
    // keeps the category folders out of the list.
    return dir.list
    (
      new FilenameFilter()
      {
        public boolean accept( File dir2, String name )
        {
          return false == new File(dir2, name).isDirectory();
        }
      }
    );
  }

  /**
   * Returns the full path, root included, only when the file exists; otherwise null, with no
   * exception.
   */
  static public String getFile( String category, String STYIUID, String fileName )
  {
    String fullName = makeFileName(category, STYIUID, fileName);
    if (false == isInDir(m_dirroot, fullName))
      return null;
    if (new File(fullName).exists())
      return fullName;
    return null;
  }

  static public String getFileGeneric( String category, String STYIUID, String fileName )
  {
    return getFile(makeGenericName(category), STYIUID, fileName);
  }

  static public String getAdminFile( String fileName )
  {
    String needName = getAdminDir()+'/'+fileName;
    // A fileName that climbs out of the admin directory yields null, the same result as a missing
    // file.
    if( false == isInDir(getAdminDir(), needName) )
      return null;
		File file = new File(needName);
    Helper.DEBUG( "getAdminFile", "needname:"+needName );
		if ( file.exists() )
    {
      Helper.DEBUG( "getAdminFile", "exists" );
			return needName;
    }
		return null;
  }

  static public boolean releaseFile( String category, String STYIUID, String fileName )
  {
    return true;
  }

  static public boolean delete( String category, String STYIUID, String fileName ) throws IMException
  {
    String needName = makeFileName(category, STYIUID, fileName);
    if( false == isInDir(m_dirroot, needName) )
      throw new IMException("Invalid attachment path "+needName);
		File file = new File(needName);
		if ( file.exists() )
    {
      if (file.delete())
				return true;
			else
				throw new IMException("Couldn't delete file "+needName);
    }
		return false;
  }

  static public boolean deleteAdmin( String fileName ) throws IMException
  {
    String needName = getAdminDir()+'/'+fileName;
    if( false == isInDir(getAdminDir(), needName) )
      throw new IMException("Invalid attachment path "+needName);
		File file = new File(needName);
		if ( file.exists() )
    {
      if (file.delete())
				return true;
			else
				throw new IMException("Couldn't delete file "+needName);
    }
		return false;
  }

  /**
   * fileName is relative to the root, in the form getRelativeFileName returns. For example,
   * "cat/ID/a.pdf" becomes root/cat/ID/a.pdf before the check.
   */
  static public boolean deleteFileWithRelativeName( String fileName ) throws IMException
  {
    String needName = m_dirroot+'/'+fileName;
    Helper.DEBUG( "AMDelete", "needname:"+needName );
    if( false == isInDir(m_dirroot, needName) )
      throw new IMException("Invalid attachment path "+needName);
		File file = new File(needName);
		if ( file.exists() )
    {
      if (file.delete())
				return true;
			else
				throw new IMException("Couldn't delete file "+needName);
    }
		return false;
  }

  static public boolean deleteGeneric( String category, String STYIUID, String fileName ) throws IMException
  {
    return delete(makeGenericName(category), STYIUID, fileName);
  }

  static public String getRelativeFileName( String category, String STYIUID, String fileName )
  {
    // Leaves out the root, so the result can be stored and later passed to
    // deleteFileWithRelativeName.
    return category + '/' + STYIUID + '/' + fileName;
  }

  static public String getRelativeFileNameGeneric( String category, String STYIUID, String fileName )
  {
    return makeGenericName(category) + '/' + STYIUID + '/' + fileName;
  }

  static public String getDirRoot ()
  {
    return m_dirroot;
  }

  static public boolean printHTML ( String PrintURL )
  {
    Helper.DEBUG( "AttachmentManager::printHTML", "PrintURL:"+PrintURL );
    // PrintURL is passed as one argument to the script under SCHEDULER_HOME. The result is only
    // logged, and the method returns true either way.
    RunCommandResult res = Helper.runCommandEx( new String[] { IMEnv.getEnv("SCHEDULER_HOME")+"/printPage.sh" , PrintURL } );
    Helper.DEBUG( "AttachmentManager::printHTML", "print result: "+res );
    return true;
  }

  static private String makeDir( String category, String STYIUID )
  {
    return m_dirroot + '/' + category + '/' + STYIUID;
  }

  static private String makeFileName( String category, String STYIUID, String fileName )
  {
    return makeDir(category, STYIUID) + '/' + fileName;
  }

  static private String makeGenericName( String category )
  {
    return "generic/" + category;
  }

  /**
   * Both paths are made canonical, which resolves "." and "..", and then compared by prefix. An
   * IOException counts as outside.
   */
  static private boolean isInDir( String baseDir, String pathName )
  {
    try
    {
      String base = new File(baseDir + '/').getCanonicalPath();
      String path = new File(pathName).getCanonicalPath();
      // getCanonicalPath drops the trailing separator, so it is added back. Without it, a base of
      // "/data/att" would accept "/data/attX/f". With it, the root itself is also rejected, since
      // "/data/att" does not start with "/data/att/".
      if( false == base.endsWith(File.separator) )
        base += File.separator;
      return path.startsWith(base);
    }
    catch( IOException e )
    {
      return false;
    }
  }

  static public String getAdminDir()
  {
    return m_admindirroot;
  }

}
