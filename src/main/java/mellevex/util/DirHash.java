/*
 * Maps a directory path to a hashed form through a native library, and creates or removes
 * directories under a destination root keyed by that hash. createDirectory returns early when the
 * hashed directory already exists. Otherwise, if the path's first segment exists under the source
 * root, it moves that segment's contents into a fresh temporary directory, calls the native
 * createDir for each leaf path found, and moves the contents back. It then calls createDir for the
 * full path. removeDirectory deletes either the hashed directory or the plain source subdirectory.
 * A static counter shared across calls picks the temporary names.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DirHash
{
  // Connect to library with implementation
  static
  {
    // The library path comes from the CLASSES_HOME environment value and is loaded once, when the
    // class is initialized.
    System.load(IMEnv.getEnv("CLASSES_HOME") + "/mellevex/util/libDirHashNative.so");
  }

  // Native methods for accessing hashes.
  private static native String hash(String filePattern);
  private static native void createDir(String src, String dstPDB, String physDN);
  private static native void removeDir(String src, String dstPDB, String physDN);

  // ------------------------- PDB FILE SYSTEM DIRECTORY REMOVE, CREATE AND MOVE METHODS ---------------------------------

  // Counts the path levels; currently performs no check.
  public static void checkSubdir(String dir)
  {
    StringTokenizer tok = new StringTokenizer(dir, "/");
    if (tok.countTokens() <= 2)
      return;
  }

  // Normalize directory path
  private static String normalize(String path)
  {
    if (path == null) return null;

    if (path.endsWith("/"))
    {
      return path;
    }
    else
    {
      // Adds a trailing slash so a child name can be appended directly, for example "a/b" becomes
      // "a/b/"; null stays null.
      return path + "/";
    }
  }

  // Find first part of path[0]/path[1]/path[2]/.../path[n]
  private static String getFirstPart(String path)
  {
    if (path == null) return null;

    int slashpos = path.indexOf('/');

    if (slashpos < 0)
    {
      return path;
    }

    // For "x/y/z" this returns "x"; a path without a slash is returned whole.
    return path.substring(0, slashpos);
  }

  // Move directory contents and return list of subdirectories that contains only files.
  private static List<String> moveDirContent(String src, String dst)
  {
    // Returned paths are relative to src and name each subdirectory that has no further
    // subdirectories. For example, if src holds a/b/f and c/g, the result is ["a/b", "c"].
    ArrayList<String> lst = new ArrayList<String>();

    File srcDir = new File(src);
    File dstDir = new File(dst);
    dstDir.mkdirs();

    String[] children = srcDir.list();

    for (int i = 0; i < children.length; i++)
    {
      File srcChild = new File(srcDir, children[i]);

      if(srcChild.isDirectory())
      {
        // The recursion empties each subdirectory before this level deletes its own source
        // directory.
        List<String> lst2 = moveDirContent(srcChild.getPath(), normalize(dst) + children[i]);

        if(lst2.size() == 0)
        {
          lst.add(children[i]);
        }
        else
        {
          for (int j = 0; j < lst2.size(); j++)
          {
            lst.add(normalize(children[i]) + lst2.get(j).toString());
          }
        }
      }
      else
      {
        srcChild.renameTo(new File(dstDir, children[i]));
      }
    }

    // The directory is now empty so delete it
    srcDir.delete();

    return lst;
  }

  // Create directory dir/rrdDir/physDN[0]/.../physDN[n].
  private static long counter = 0;

  /**
   * Synchronized on the class so that counter and the temporary-directory shuffle are not run by
   * two callers at once.
   */
  public static synchronized void createDirectory(String src, String dst, String physDN)
  {
    checkSubdir(physDN);

    File newhashdir = new File(normalize(dst) + getHashed(physDN));

    // If hashdir already exist just leave
    if (newhashdir.exists())
      return;

    // Create directory src/rrdDir/physDN[0]/.../physDN[n]
    if(src != null)
    {
      File oldparentdir = new File(normalize(src) + getFirstPart(physDN));

      if(oldparentdir.exists())
      {
        // The search starts from the last counter value and advances until a free name under TMP
        // is found. At Long.MAX_VALUE it wraps to Long.MIN_VALUE instead of overflowing.
        long tempcounter = counter;
        File temp = new File(IMEnv.getEnv("TMP") + "/DirHashTemp_" + tempcounter);
        while(temp.exists())
        {
          tempcounter = tempcounter < Long.MAX_VALUE ? tempcounter + 1 : Long.MIN_VALUE;
          temp = new File(IMEnv.getEnv("TMP") + "/DirHashTemp_" + tempcounter);
        }
        counter = tempcounter;
        temp.mkdirs();

        String first_phys_dn = getFirstPart(physDN);

        List<String> lst = moveDirContent(normalize(src) + first_phys_dn, temp.getPath());

        // With no subdirectories, physDN alone is passed to createDir. Otherwise each leaf is
        // re-prefixed with the first segment, so "b/c" becomes "a/b/c".
        if(lst.isEmpty())
        {
          lst.add(physDN);
        }
        else
        {
          for(int i = 0; i < lst.size(); i++)
            lst.set(i, normalize(first_phys_dn) + (String)(lst.get(i)));
        }


        for(int i = 0; i < lst.size(); i++)
          createDir(normalize(src), normalize(dst), normalize(((String)(lst.get(i))).toString()));

        // Moves everything back to its original place, which also deletes the emptied temporary
        // directory.
        moveDirContent(temp.getPath(), normalize(src) + first_phys_dn);
      }
    }

    // Runs in every case that gets past the early return, including when src is null.
    createDir(normalize(src), normalize(dst), normalize(physDN));
  }

  public static void removeDirectory(String src, String dst, String physDN, boolean delete_content)
  {
    checkSubdir(physDN);

    // If the hashed directory exists, it is removed through the native call, optionally after
    // deleting its contents. Otherwise the unhashed src/physDN directory is removed, when present.
    File newhashdir = new File(normalize(dst) + getHashed(physDN));
    if (newhashdir.exists())
    {
      if(delete_content)
      {
        Helper.removeDirectoryRecursively(normalize(dst) + getHashed(physDN), true);
      }
      removeDir(normalize(src), normalize(dst), normalize(physDN));
    }
    else if(src != null && new File(normalize(src) + physDN).exists())
    {
      Helper.removeDirectoryRecursively(normalize(src) + physDN, false);
    }
  }

  public static String getHashed(String path)
  {
    checkSubdir(path);
    // The path is normalized first, so "a/b" and "a/b/" hash the same.
    return hash(normalize(path));
  }
}
