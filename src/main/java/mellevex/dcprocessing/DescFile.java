package mellevex.dcprocessing;

import mellevex.dicom.DicomParser;
import mellevex.dicom.ImageDicomFile;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is used to read and maintain data and information about
 * the full content of an internal descr file.
 * Each decr file is a list of {@link DescEntry}. Many
 * such entries and their content need an internal representation 
 * and a list of the to know as soon as the content is to be used
 * for creating presentation data for instance.
 *
 */
public class DescFile extends Vector<DescEntry> {
    final static long serialVersionUID = 0;

    private String m_study;
    private String m_file;

    public DescFile(String study, String file) {
	m_study = study;
	m_file = file;
    }

    /**
     * This is the library (worker) method to read
     * the entire content of an internal description file.
     *
     * @param file description file to be read
     */
    private void read(File file) 
	throws IOException {
	BufferedReader br = new BufferedReader(new FileReader(file));
	String line=null;
	while(null!=(line=br.readLine())) {
	    DescEntry de = DescEntry.parseLine(line);
	    add(de);
	}
	br.close();	
    }

    /**
     * Use this method to read entire content of
     * a certain decsription file for another representation, e.g.
     * a JPEG file.
     */
    public void load() 
	throws IOException, InterruptedException {
	// check for existence in processed area
	File datadesc = new File(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED,
							       m_study)+"/"+
				 m_file+
				 ".desc");
	if (!datadesc.exists()) {
	    // check for existence of cache copy
	    File dataloc = new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE,
								  m_study)+"/"+
				    m_file+
				    ".desc");
	    if (dataloc.exists()) {
		// move to processed area
		dataloc.renameTo(datadesc);
	    } else {
		// no such thing nowhere, reprocess
		// original data 
		reprocess();		
	    }
	}
	try {
	    read(datadesc);
	} catch (Throwable e) {
	    // lets retry after reprocessing, without the entries read so far
	    clear();
	    reprocess();
	    read(datadesc);
	}
    }

    /**
     * Use this method to reprocess data using
     * the image extraction library described in
     * package {@link mellevex.dicom}.
     */
    public void reprocess() 
	throws IOException, InterruptedException {
	DicomParser dp = new DicomParser(
                            RepositoryHandler.getLocation(RepositoryHandler.DATA,
                                                          m_study)+
                            "/"+
                            m_file);
	// get directory based on current timestamp
	File tmptxt = new File(IMEnv.getEnv("TMP")+
			       "/"+
			       System.currentTimeMillis()+
			       "."+
			       Helper.getCounter());
	tmptxt.mkdir();
	// maybe throws an exception
	try {
	    if (dp.parse(tmptxt.getAbsolutePath())) {
		// move data into processed repository 
		ImageDicomFile.moveTemp2Processed(m_study, m_file, tmptxt);
	    }
	} catch (IOException e) {
	    Helper.removeDirectoryRecursively(tmptxt.getAbsolutePath());
	    throw e;
	} catch (InterruptedException e) {
	    Helper.removeDirectoryRecursively(tmptxt.getAbsolutePath());
	    throw e;
	}
	Helper.removeDirectoryRecursively(tmptxt.getAbsolutePath());
    }
}
