/*
 * Holds one message, made of an id, a type, a level and text. CheckAndSend decides from a marker
 * file under TMP whether to pass the message to an external addmessage.sh script under
 * DRWATSON_HOME. Environment values are read once, when the class is loaded.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;

public class DrWatson {

    String m_strID;
    String m_strMessage;
    int m_nMessageType, m_nMessageLevel;

    /**
     * These arrays are indexed by the DRWATSON_TYPE_* and DRWATSON_LEVEL_* values, so their order
     * must match those constants.
     */
    static final String[] m_Types = { "READY", "ERROR", "WARNING" };
    static final String[] m_Levels = { "NONE", "TMP", "VAR" } ;

    static String envTMP = IMEnv.getEnv("TMP");
    static String envHOME = IMEnv.getEnv("HOME");
    static String envDRWATSON_HOME = IMEnv.getEnv("DRWATSON_HOME");

    public DrWatson(String sID, int MessageType, int MessageLevel, String sMessage)
    {
	m_strID=sID;
	m_strMessage=sMessage;
	m_nMessageType=MessageType;
	m_nMessageLevel=MessageLevel;
    }

   public static final int DRWATSON_TYPE_READY		=0;
   public static final int DRWATSON_TYPE_ERROR		=1;	
   public static final int DRWATSON_TYPE_WARNING	=2;	
	
   public static final int DRWATSON_LEVEL_NONE		=0;
   public static final int DRWATSON_LEVEL_TMP		=1;
   public static final int DRWATSON_LEVEL_VAR		=2;
	
    public void CheckAndSend()
    {
	try{
   		if ((m_strID==null) || (m_strMessage==null)) return;

		// TMP and the id are joined with no separator added.
		File f=new File( envTMP + m_strID );
		// if DR_WATSON_TYPE_READY ... send message only when file exists (ready file is here)
		// for ERROR and WARNING send message only when the file does not exist

		boolean bSend;
		if (m_nMessageType==DRWATSON_TYPE_READY)
			bSend=f.exists();
		else
		    	bSend=!f.exists();

		if (bSend)
		{
			// Arguments: the script, then -i with the id, -t with the type name, -l with the level
			// name, and finally the message. The child process gets only HOME in its environment.
			String strDrWatsonCmd[]=new String[8];
			String strDrWatsonEnv[]=new String[1];
			strDrWatsonCmd[0]=envDRWATSON_HOME + "/addmessage.sh";
			strDrWatsonCmd[1]="-i";strDrWatsonCmd[2]=m_strID;
			strDrWatsonCmd[3]="-t";strDrWatsonCmd[4]=m_Types  [m_nMessageType ];
			strDrWatsonCmd[5]="-l";strDrWatsonCmd[6]=m_Levels [m_nMessageLevel];
			strDrWatsonCmd[7]=m_strMessage;
			strDrWatsonEnv[0] = "HOME=" + envHOME;

			Runtime myDrWatson=Runtime.getRuntime();
			// The process is started but not waited on. Any Throwable, including an out-of-range
			// type or level index, is swallowed, so callers never see a failure.
			myDrWatson.exec(strDrWatsonCmd,strDrWatsonEnv);
		}
	}catch(Throwable ThislocalThrowable){
	}// try-catch
    }

}
