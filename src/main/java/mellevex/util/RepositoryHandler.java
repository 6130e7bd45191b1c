package mellevex.util;

import mellevex.imsession.IMEnv;

/** <p> RepositoryHandler. </P>
 *
 */
public class RepositoryHandler{

	public static final String CACHE     		= IMEnv.getEnv("REPOSITORY_CACHE");
	public static final String DATA 				= IMEnv.getEnv("REPOSITORY_DICOM_DATA");
	public static final String PROCESSED = IMEnv.getEnv("REPOSITORY_PROCESSED");
	private static final boolean DEBUG          = false;

/** native cpp method report the results of the operation */
	private int status = 0;

/** uses cpp routines */
	static{
		System.load(IMEnv.getEnv("REPOSITORY_HANDLER_HOME") + "/lib/RepositoryHandler.so");

	}

/** repository directory */
   private String m_repository;
	/**
 	* 	Constructor for RepositoryHandler.
 	*/
	public RepositoryHandler(String dir)
	{
		if(dir==null || dir.length() ==0 ) {
				Helper.ERRORLOG("RepositoryHandler", "RepositoryHandler called with " + ((dir == null) ? "null" : "empty") + " repository: " + Helper.throwable2String(new Exception()));
			throw new RuntimeException("Called with " + ((dir == null) ? "null" : "empty") + " repository.");
		} else {
			m_repository = dir;
		}
	}

/** gets status of last operation
 *  @return status from cpp
 */
	public int getStatus()
	{
		return status;
	}
/** creates a directory
*	@param directory is the name of the directory to be created
*	@return fullpath to the directory
*/
	public String createDirectory(String directory, boolean bIsRelativePath)
	{
		if(directory==null || directory.length() ==0 ) {
				Helper.ERRORLOG("RepositoryHandler", "RepositoryHandler called with " + ((directory == null) ? "null" : "empty") + " dir parameter: " + Helper.throwable2String(new Exception()));
			throw new RuntimeException("Called with " + ((directory == null) ? "null" : "empty") + " parameter.");
		} else {
			return createDirectoryNative( m_repository, directory, bIsRelativePath );
		}
	}


	/** creates a location in the repository
*	@param fileName is the name of the file to be created
*	@return the absolute path of the filename in the repository
*/
	public String createLocation(String fileName, boolean bIsRelativePath)
	{
		if(fileName==null || fileName.length() ==0 ) {
				Helper.ERRORLOG("RepositoryHandler", "RepositoryHandler called with " + ((fileName == null) ? "null" : "empty") + " fileName parameter: " + Helper.throwable2String(new Exception()));
			throw new RuntimeException("Called with " + ((fileName == null) ? "null" : "empty") + " parameter.");
		} else {
			return createLocationNative( m_repository, fileName, bIsRelativePath );
		}
   }

/** Locates an existing resource in repository
*	@param resource is the name of the file to be located
*	@return absolute path of the resource
*/
	public String getLocation(String resource)
	{
		if(resource==null || resource.length() ==0 ) {
				Helper.ERRORLOG("RepositoryHandler", "RepositoryHandler called with " + ((resource == null) ? "null" : "empty") + " resource parameter: " + Helper.throwable2String(new Exception()));
			throw new RuntimeException("Called with " + ((resource == null) ? "null" : "empty") + " parameter.");
		} else {
			return getLocationNative( m_repository, resource );
		}
	}

/**
*	gets the status of this repository from native code
*/
	public int  getRepositoryStatus()
	{
      return getRepositoryStatusNative( m_repository );
	}

	/**
    *       checks the status of 'resource' in the repository
*/
	public int checkResourceStatus(String resource)
	{
		if(resource==null || resource.length() ==0 ) {
				Helper.ERRORLOG("RepositoryHandler", "RepositoryHandler called with " + ((resource == null) ? "null" : "empty") + " resource parameter: " + Helper.throwable2String(new Exception()));
			throw new RuntimeException("Called with " + ((resource == null) ? "null" : "empty") + " parameter.");
		} else {
			return checkResourceStatusNative( m_repository, resource );
		}
	}

/*
*		removes 'resource' from the repository
*/
	public int removeResource(String resource)
	{
		if(resource==null || resource.length() ==0 ) {
				Helper.ERRORLOG("RepositoryHandler", "RepositoryHandler called with " + ((resource == null) ? "null" : "empty") + " resource parameter: " + Helper.throwable2String(new Exception()));
			throw new RuntimeException("Called with " + ((resource == null) ? "null" : "empty") + " parameter.");
		} else {
			return removeResourceNative( m_repository, resource );
		}
	}

/**	lists files in this repository, and maybe it's sub-directories
*	@param recurse - do recursive list
*	@return array of absolute path names of all files in  the repository
*	(sub-directories)
*/
	public String[] listFiles(boolean recurse)
	{
		return listFilesNative(m_repository, recurse);
	}

/**
*	List dirs in this repository, and maybe its sub-directories
*	@param recurse - do recursive list
*	@return Array of absolute path names of all directories in the repository
*	(sub-directories)
*/
	public String[] listDirs(boolean recurse)
	{
		return listDirsNative(m_repository, recurse);
	}

/**	lists files in this repository
*	Note: does not go into sub-directories
*	@return sequence of absolute path names of all files in  the repository
*/
	public String[] listFiles()
	{
		return listFilesNative(m_repository, false);
	}

/**
*	List directories in this repository
*	Note: does not go into sub-directories
*	@return Sequence of absolute path names of all directories in the repository
*/
	public String[] listDirs()
	{
		return listDirsNative(m_repository, false);
	}

// NATIVE ROUTINES

	private native String createDirectoryNative(String drepository, String directory, boolean bIsRelativePath );
	private native String createLocationNative( String drepository, String fileName, boolean bIsRelativePath );
	private native String getLocationNative( String drepository, String resource );
	private native int getRepositoryStatusNative( String drepository );
	private native int checkResourceStatusNative( String drepository, String resource );
	private native int removeResourceNative( String drepository, String resource );
    private native String[] listFilesNative( String drepository, boolean recurse );
  private native String[] listDirsNative( String drepository, boolean recurse );

/* STATIC ROUTINES */
	public static String createDirectory(String repository, String directory, boolean bIsRelativePath )
	{
		RepositoryHandler p = new RepositoryHandler(repository);
		return p.createDirectory(directory, bIsRelativePath);
	}

	public static String createLocation(String repository, String fileName, boolean bIsRelativePath )
	{
		RepositoryHandler p = new RepositoryHandler(repository);
		return p.createLocation(fileName, bIsRelativePath);
	}

	public static String getLocation( String repository, String resource )
	{	RepositoryHandler p = new RepositoryHandler(repository);
		return p.getLocation(resource);
	}

	public static int getRepositoryStatus( String repository )
	{	RepositoryHandler p = new RepositoryHandler(repository);
   	return p.getRepositoryStatus();
	}


	public static int checkResourceStatus( String repository, String resource )
	{	RepositoryHandler p = new RepositoryHandler(repository);
   	return p.checkResourceStatus(resource);
	}

	public static int removeResource( String repository, String resource )
	{	RepositoryHandler p = new RepositoryHandler(repository);
   	return p.removeResource(resource);
	}

	public static String[] listFiles( String repository, boolean recurse )
	{

		RepositoryHandler p = new RepositoryHandler(repository);
		return p.listFiles( recurse );
	}

	public static String[] listDirs( String repository, boolean recurse )
	{
		RepositoryHandler p = new RepositoryHandler(repository);
		return p.listDirs( recurse );
	}

	public static String[] listFiles(String repository)
	{
		return listFiles(repository, false);
	}

	public static String[] listDirs(String repository)
	{
		return listDirs(repository, false);
	}
}
