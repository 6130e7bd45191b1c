/*
 * Describes the columns of the log table for the field-management layer. A static initializer
 * builds the fixed column order and a descriptor for each column once per class load. The
 * constructor hands the base class table names read from the environment, then swaps in the shared
 * descriptor table. The overrides route every field to one table and make every field sortable and
 * filterable.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class IMLogsFieldManager extends IMFieldManager
{

	/** field id's for new results */
	public static final String FID_TASKDT =  "TaskDT";
	public static final String FID_PROG   =  "Prog"  ;
	public static final String FID_TYPE   =  "TTYP"  ;
	public static final String FID_LEVEL  =  "TLVL"  ;
	public static final String FID_ACTION =  "ACTN"  ;
	public static final String FID_USER   =  "USID"  ;
	public static final String FID_FNAME  =  "FNAM"  ;
	public static final String FID_STUDY  =  "SYUI"  ;
	public static final String FID_PATIENT=  "PANM"  ;
	public static final String FID_PATIENTID=	"PAID";
	public static final String FID_ACCNO  =  "ACCN"  ;
	public static final String FID_STUDYDT=	"DATE"	 ;
	public static final String FID_MODALITY= "MODA"  ;
	public static final String FID_HOST   =  "Host"  ;
	public static final String FID_SIZE   =  "OSIZ"  ;
	public static final String FID_CHANGES=  "Changes";
	public static final String FID_MESSAGE=  "Message";

	public static final String FID_TASKID =  "TaskID";
	
	/**
	 * Column order that getFields returns; the static block fills it with 15 ids, task id first.
	 */
	static final String[] m_fid  ;
	
	/*
	 * Result data description.
	 * This section defines the fields of the log table.
	 */ 
	final static Hashtable <String,FieldDescriptor> LOGSFIELDDESCRIPTORS ; 

	/**
	 * Runs once when the class loads, so every instance sees the same array and descriptor table,
	 * which nothing here rebuilds.
	 */
	static
		{
			m_fid = new String[] { FID_TASKID, FID_TASKDT, FID_PROG, FID_TYPE, FID_LEVEL, FID_ACTION,
							FID_USER, FID_FNAME, FID_STUDY, FID_PATIENT, FID_MODALITY, FID_HOST, FID_SIZE,
							FID_CHANGES, FID_MESSAGE };
			
			LOGSFIELDDESCRIPTORS = new Hashtable <String,FieldDescriptor>();
			// One set holding "Logs" is built here, and that same set object is passed to every
			// descriptor below.
			Set parentFolders = new HashSet();
			parentFolders.add("Logs");
			
			// Entries are keyed by the field id constants, so each key matches an id in m_fid; a
			// repeated key would overwrite the earlier descriptor.
			LOGSFIELDDESCRIPTORS.put(FID_TASKID , new FieldDescriptor("","CHAR","Task ID"          ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_TASKDT , new FieldDescriptor("","CHAR","Log Date"         ,"DA_TM","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_PROG , new FieldDescriptor("","CHAR","Program"          ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_TYPE , new FieldDescriptor("","CHAR","Task type"        ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_LEVEL , new FieldDescriptor("","CHAR","Task level"        ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_ACTION , new FieldDescriptor("","CHAR","Action"             ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_USER , new FieldDescriptor("","CHAR","Initiating user","ui","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_FNAME , new FieldDescriptor("","CHAR","Filename"           ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_STUDY , new FieldDescriptor("","CHAR","Study"                     ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_PATIENT , new FieldDescriptor("","CHAR","Patient Name","PN","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_MODALITY , new FieldDescriptor("","CHAR","Modality"   ,"CS","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_HOST , new FieldDescriptor("","CHAR","Peer device"       ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_SIZE , new FieldDescriptor("","CHAR","Object Size"          ,"US","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_CHANGES , new FieldDescriptor("","CHAR","Changed value"      ,"LO","","","", parentFolders , "64",0));
			LOGSFIELDDESCRIPTORS.put(FID_MESSAGE , new FieldDescriptor("","CHAR","Message"      ,"LO","","","", parentFolders , "64",0));
		}
	

	/**
	 * Builds a manager for the "Logs" table from the FIELDSTBL and TYPESTBL environment values.
	 */
	public IMLogsFieldManager()
	{
		super (IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"),
				"Logs");
		m_filterMode = 0;
		// Set after super returns, so it replaces whatever the inherited field held; all instances
		// share this one static Hashtable, and a change through any of them is seen by all.
		m_fieldDescriptors = LOGSFIELDDESCRIPTORS;
	}

	public String[] getFields()
	{
		// Returns the static array itself, so a caller that writes into it changes the column
		// order for every instance.
		return m_fid;
	}

	public String getTableName(String fid)
	{
		// The fid argument is ignored: every field resolves to the first entry of the inherited
		// table-name array.
		return m_tableNames[0];
	}

	// all fields are sortable
	public boolean isSortable(String fid)
	{
		return true;
	}

	// all fields are filterable
	public boolean isFilterable(String fid)
	{
		return true;
	}

}

;
