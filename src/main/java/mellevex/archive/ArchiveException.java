/*
 * Checked exception that logs its message through one shared syslog logger at construction time.
 */
package mellevex.archive;

import mellevex.imsession.IMEnv;
import mellevex.util.Syslog;

class ArchiveException extends Exception {
	static final long serialVersionUID = 0L;
	private static Syslog m_logger = 
		new Syslog("archive", 0, IMEnv.getEnv("LOG_FACILITY"));
	public static void log( String msg ) 
	{
		m_logger.syslog(3, msg);
	}
	
	public ArchiveException (String msg ) 
	{
		// The message is logged when the exception is created, even if it is never thrown.
		log(msg);	
	}
}
