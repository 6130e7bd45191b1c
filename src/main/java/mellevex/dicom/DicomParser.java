/*
 * Parses a DICOM file by running the external herelo program and reading its standard output into
 * a dataset item. It passes -d with the file name, or -v with the file name and an output path
 * inside the given directory. The child process gets only CONF as its environment. parse reports
 * success only when the dump was read completely and the program exited with code 0.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class DicomParser {
	
	String m_fileName;
	String m_outputDir;
	DicomItem m_dataset;
	
	public DicomParser( String fileName ){
		m_fileName = fileName;
		m_dataset = new DicomItem( true );
		m_outputDir = null;
	}
	
	/**
	 * The argument is an output directory or null. If it is given, the output path is that
	 * directory plus the input file's name. The directory is kept for DicomFile.cleanup.
	 */
	public boolean parse( String With_Output_Dir_mdd_dcm ) throws IOException, InterruptedException{
		File f = new File( m_fileName );
		String image_filename = null;
		if( With_Output_Dir_mdd_dcm != null ){
			File f_dir = new File( With_Output_Dir_mdd_dcm );
			File f_image = new File( f_dir, f.getName() );
			image_filename = f_image.getAbsolutePath();
		}
		m_outputDir = With_Output_Dir_mdd_dcm;
		String cmdparms[] = (image_filename == null ) ? new String[3] : new String[4]; 
		// Runtime.exec replaces the whole environment with this array, so the child process sees
		// only CONF.
		String[] envp = new String[1];
		cmdparms[0] = IMEnv.getEnv( "DCVIEWER_HOME" ) + "/herelo";
		cmdparms[1] = image_filename == null ? "-d" : "-v"; 
		cmdparms[2] = m_fileName;
		if( image_filename != null ){
			cmdparms[3] = image_filename;
		}
		envp[0]="CONF=" + IMEnv.getEnv("CONF" );
		IMEnv.debugLog( "DICOMPARSER: calling herelo" );
		BufferedReader error = null;
		Process p = Runtime.getRuntime().exec( cmdparms, envp );
		boolean dsres;
		try {
			// Despite the variable's name, this reads the program's standard output.
			error = new BufferedReader(new InputStreamReader( p.getInputStream() ));
			dsres = m_dataset.read( error ); 
		}catch( Throwable ex ){
			if(error != null )
				error.close();
			p.destroy();
			throw new IOException( "Dicomparser.java, error at herelo: " + Helper.throwable2String( ex )  );
		}
		if( error != null )
			error.close();
		p.getErrorStream().close();

		
		// Waits only after standard output has been fully read.
		int errcode = p.waitFor();		
		p.destroy();
		// if exitcode of parsing != 0 our result is not ok
		// if no data where received the doctype is not ok.
		return dsres && (errcode == 0);
	}
	
	public boolean parse() throws IOException, InterruptedException {
		return parse( null );
	}
	
	public DicomItem getDataset(){
		return m_dataset;
	}
	
	public String getFileName(){
		return m_fileName;
	}
	
	public String getOutputDirectory(){
		return m_outputDir;
	}
}
