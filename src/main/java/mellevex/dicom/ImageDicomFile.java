/*
 * Covers image objects. NOOFFRAMES comes from the dataset, and MODALITY is read through the
 * OMODALITY mapping; all other names use DicomFile. A static helper moves converted files from a
 * temporary directory into the processed and cache directories.
 */
package mellevex.dicom;

import mellevex.util.FilterNames;
import mellevex.util.RepositoryHandler;

import java.io.File;

public class ImageDicomFile extends DicomFile {

	protected ImageDicomFile( DicomParser parser ) {
		super( parser );
	}

	public String getValueForDbNameOnly( String dbName ){
		String ret;
		// With Pixel Data (7fe0,0010) present, it uses Number of Frames (0028,0008) with a default
		// of "1". Without pixel data it gives "0".
		if( "NOOFFRAMES".equals( dbName ) ) {
			if( m_parser.getDataset().getElement( 0x7fe0, 0x0010 ) != null )
				ret = m_parser.getDataset().getElementValue( 0x28, 0x08, "1" );
			else
				ret = "0";
		} else
			ret = super.getValueForDbNameOnly( dbName );
		return ret;
	}

	public String getValueForDbName( String dbName ){
		// MODALITY follows the full OMODALITY lookup, so OMODALITY's tag mapping supplies the
		// value.
		if( "MODALITY".equals( dbName ) )
			return super.getValueForDbName( "OMODALITY" );
		else
			return super.getValueForDbName( dbName );
	}

	
	/**
	 * First deletes, among the entries FilterNames selects for the file name, the .jpg files in
	 * the processed directory and the .jpg and .sph files in the cache directory. It then moves
	 * the named file from the temporary directory into the processed directory. Of the remaining
	 * temporary files, names ending in "t.raw" or ".desc" go to the processed directory and all
	 * others go to the cache.
	 */
	public static void moveTemp2Processed(  String minsopiuid, String filename, File tempdir ){
		File progdir = new File( RepositoryHandler.createDirectory( RepositoryHandler.PROCESSED, minsopiuid, false ) );
		File cachedir = new File( RepositoryHandler.createDirectory( RepositoryHandler.CACHE, minsopiuid, false ) );
		
		// delete jpgs
		File[] entries = progdir.listFiles( new FilterNames( filename, 1 ) );
		if( entries != null ){
			for( int i=0; i< entries.length; i++ ){
				if( entries[i].getName().endsWith( ".jpg" ) )
					entries[i].delete();
			}
			entries = null;
		}
		// delete jpg/sph
		entries = cachedir.listFiles( new FilterNames( filename, 1 ) );
		if( entries != null ){
			for( int i=0; i< entries.length; i++ ){
				if( entries[i].getName().endsWith( ".jpg" ) || entries[i].getName().endsWith( ".sph" ) )
					entries[i].delete();
			}
			entries = null;
		}

		// move new files
		if( tempdir != null ){
			new File( tempdir + "/" + filename ).renameTo( new File( progdir , filename ) );
			
			entries = tempdir.listFiles();

			if( entries != null ){
				File file;
				for( int i=0; i< entries.length; i++ ){
					file = null;
					filename = entries[i].getName();
					if( filename.endsWith( "t.raw" ) || filename.endsWith( ".desc" ) )
						file = new File( progdir , filename );
					else
						file = new File( cachedir, filename );
					if( file !=null )
						entries[i].renameTo( file );
					file = null;
				}
				entries = null;
			}
		}
	}
	
}
