/*
 * Builds the list of tasks that handle a reference (a reference type plus a reference string) by
 * matching it against a fixed table of task descriptors. findTaskForReference picks the first
 * matching descriptor, turns it into a concrete descriptor with the caller's parameters, and lets
 * it collect local tasks. If the descriptor asks for it, the same request is sent over HTTP to the
 * next server toward the target device, and the returned tasks are parsed. Every task from both
 * steps is appended to one shared list, m_tasks, which is also the return value.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class TaskFinder 
{
	/**
	 * Table of known descriptors, each with a reference type, a name pattern that may hold $$...$$
	 * placeholders, and rules carrying a queue, a number and argument patterns. The queue names
	 * are read from IMEnv once, when the class initializes. getTaskDescriptorFor scans this table
	 * in order and returns the first match, so reordering entries can change which descriptor
	 * wins.
	 */
	static TaskDescriptor m_knownTasks[] = 
	{ 
		new TaskDescriptor("OBJECTFILE", "storescp_reg",  new TaskDescriptorRule[] { 
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), 0, new String[] {
				"/storescp_reg.sh",
					"\\\"*\\<$$OBJECT$$\\>\\\"*",
					"\\\"*\\<$$STUDY$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("OBJECTFILE", "archive",  new TaskDescriptorRule[] { 
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 0, new String[] {
				"/put.sh",
					"\\\"*\\<$$OBJECT$$\\>\\\"*",
					"\\\"*\\<$$STUDY$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("OBJECTFILE", "forward_$$DEVICE$$",  new TaskDescriptorRule[] {
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 0, new String[] {
				"cases.ObjectForward",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				"-o \\\"*\\<$$OBJECT$$\\>\\\"*",
				" -H \\\"*\\<$$DEVICE$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 0, new String[] {
				"/objfwd.sh",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				"-o \\\"*\\<$$OBJECT$$\\>\\\"*",
				" -H \\\"*\\<$$DEVICE$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("OBJECTFILE", "dcreg",  new TaskDescriptorRule[] { 
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), 0, new String[] {
				"cases.Dcreg",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				"-f \\\"*\\<$$OBJECT$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("STUDYDB", "autoretrieve",  new TaskDescriptorRule[] { 
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 0, new String[] {
				"/autoretrieve.sh ",
				"\\<$$STUDY$$\\>"
			})
		}),
		new TaskDescriptor("OBJECTFILE", "commit_$$DEVICE$$",  new TaskDescriptorRule[] {
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 3, new String[] {
				"put.sh",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				"-f \\\"*\\<$$OBJECT$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 1, new String[] {
				"/commitChild.sh",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				"-f \\\"*\\<$$OBJECT$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), 1, new String[] {
				"cases.CommitmentSender",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				"-o \\\"*\\<$$OBJECT$$\\>\\\"*"
			}),			
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), 3, new String[] {
				"cases.DcAutoForward",
				"-f \\\"*\\<$$OBJECT$$\\>\\\"*",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 3, new String[] {
				"cases.ObjectForward",
				"-f \\\"*\\<$$OBJECT$$\\>\\\"*",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 3, new String[] {
				"/objfwd.sh",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				"-o \\\"*\\<$$OBJECT$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("STUDYDIR", "archive_get",  new TaskDescriptorRule[] {
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 1, new String[] {
				"/archive/getobject.sh",
				"\\\"*\\<$$STUDY$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 2, new String[] {
				"cases.ObjectForward",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				" -H \\\"*\\<$$DEVICE$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 2, new String[] {
				"/objfwd.sh",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				" -H \\\"*\\<$$DEVICE$$\\>\\\"*"
			}),		
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), 3, new String[] {
				"/storescp_reg.sh",
				"\\\"*\\<$$STUDY$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("STUDYDIR", "archive_$$QRDEV$$@$$DEVICE$$_get",  new TaskDescriptorRule[] {
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 1, new String[] {
				"/qr/retrieve.sh",
				"\\\"*\\<$$STUDY$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 2, new String[] {
				"cases.ObjectForward",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				" -H \\\"*\\<$$DEVICE$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 2, new String[] {
				"/objfwd.sh",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				" -H \\\"*\\<$$DEVICE$$\\>\\\"*"
			}),		
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), 3, new String[] {
				"/storescp_reg.sh",
				"\\\"*\\<$$STUDY$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("STUDYDIR", "archive_$$DEVICE$$_get",  new TaskDescriptorRule[] {
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 1, new String[] {
				"/archive/getobject.sh",
				"\\\"*\\<$$STUDY$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 2, new String[] {
				"cases.ObjectForward",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				" -H \\\"*\\<$$DEVICE$$\\>\\\"*"
			}),
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 2, new String[] {
				"/objfwd.sh",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				" -H \\\"*\\<$$DEVICE$$\\>\\\"*"
			}),		
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), 3, new String[] {
				"/storescp_reg.sh",
				"\\\"*\\<$$STUDY$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("STUDYDIR", "qr_$$DEVICE$$_get",  new TaskDescriptorRule[] 
		{
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), 0, new String[] 
			{
				"/qr/retreive.sh",
					"-s \\\"*\\<$$STUDY$$\\>\\\"*"
			})
		}),
		new TaskDescriptor("OBJECTFILE", "autofwd",  new TaskDescriptorRule[] { 
			new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), 0, new String[] {
				"cases.DcAutoForward",
				"-s \\\"*\\<$$STUDY$$\\>\\\"*",
				"-f \\\"*\\<$$OBJECT$$\\>\\\"*"
			})
		})
	};
	/**
	 * Receives tasks from both local and remote collection and is never cleared here. A second
	 * findTaskForReference call on the same instance therefore returns the earlier tasks as well.
	 */
	List<Task> m_tasks;
	String m_targetDevice;
	Writer m_debugOut;
	/**
	 * Handed to collectLocalTasks unchanged; it stays null unless the three-argument constructor
	 * is used.
	 */
	String m_peer = null;

	/**
	 * Creates a new TaskFinder instance
	 * @param debugOut A writer to be used for debug output.
	 */
	public TaskFinder(Writer debugOut, String targetDevice) 
	{
		m_debugOut = debugOut;
		// A null writer is replaced by an in-memory buffer, so debug output is kept there and
		// never reaches the caller.
		if (m_debugOut == null) m_debugOut = new StringWriter(); 
		m_targetDevice = targetDevice;
		m_tasks = new LinkedList<Task>();
		// The three-argument constructor sets the peer after this call returns, so its value
		// survives this reset.
		m_peer = null;
	}
	
	public TaskFinder(Writer debugOut, String targetDevice, String peer) 
	{
		this(debugOut, targetDevice);
		m_peer = peer;
	}
	
	/**
	 * Used internally to make debugging easier. Writes a line to m_debugOut.
	 */	
	void DEBUG(String s) throws IOException 
	{
		if (m_debugOut != null)
		{
			// Flushing after each line makes the output visible even if a later step throws.
			m_debugOut.write(s); m_debugOut.write("\n"); m_debugOut.flush();
		}
	}

	/**
	 * Asks a remote server for its tasks and appends them to m_tasks. The request carries the
	 * reference, the optional target device and each parameter as a macro. The reply must contain
	 * the OK marker before it is parsed into Task objects.
	 */
	void collectRemoteTasks(String referenceType, String reference, Properties params, String device) 
		throws IOException, IMException
	{		
		DEBUG("Collect Remote tasks");
		// findTaskForReference passes null when the next hop is this server itself, and "" when
		// there is no target device; both cases add nothing.
		if (device == null || "".equals(device)) 
		{ 	
			DEBUG("device = null or \"\"");
			return; 
		}		
		
		String PAGE_URL = "/checkintegrity/collectTasks.jsp";		
		
		Properties properties = new Properties();
		// For example, type STUDYDIR and reference 42 give
		// "cReferenceType=STUDYDIR&cReference=42".
		String param = "cReferenceType=" + referenceType + "&cReference=" + reference;
		if (m_targetDevice != null && !"".equals(m_targetDevice)) param += "&cTargetDevice=" + m_targetDevice; 		

		//adding macros
		for (Enumeration e = params.propertyNames(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			// Each parameter is sent with a cMacro_ prefix; for example, STUDY=7 adds
			// "&cMacro_STUDY=7".
			param += "&cMacro_" + key + "=" + params.getProperty(key);
		}	
		
		//calling remote tasks collector
		String result = "";
		try 
		{
			result = Dotcom.getHttpPage(device, PAGE_URL, param, properties, null);	
		}
		catch (SQLException e) 
		{
			// After a SQLException, result stays "", so the marker check below fails and an
			// IMException is thrown.
			DEBUG("Can not make connection to database.");			
		}

		DEBUG("The URL result: " + result);
		
		// The marker may appear anywhere in the reply, but it must end with a newline.
		if (result.indexOf("#RESULT: OK\n") == -1) throw new IMException("An error occured while collecting tasks at " + device);

		BufferedReader in = new BufferedReader(new StringReader(result));
		Task task = null;
		// Task.readNextTask is called repeatedly until it returns null, which marks the end of the
		// reply.
		while (null != (task = Task.readNextTask(in)))
			m_tasks.add(task);
		in.close();		
	}

	void writeTaskList(Writer out) throws IOException 
	{
		// Passing null makes the other overload print this finder's own m_tasks.
		writeTaskList(null, out);	
	}
	public void writeTaskList(List<Task> taskList, Writer out) throws IOException 
	{
		// When taskList is null, the finder's accumulated list is used instead.
		if (taskList == null) taskList = m_tasks;
		Iterator<Task> i = taskList.iterator();
		while (i.hasNext())
		{
			Task task = i.next();
			task.print(out);
		}
	}


	TaskDescriptor getTaskDescriptorFor(String referenceType, String reference) 
		throws IOException 
	{
		// Any non-null result from isReferenceMatching counts as a match. The loop stops at the
		// first one and returns the table entry, not the match result.
		for (int i = 0; i < m_knownTasks.length; i++) 
			if (m_knownTasks[i].isReferenceMatching(referenceType, reference) != null) 
				return m_knownTasks[i];
		return null;
	}


	/**
	 * Returns null when no descriptor matches or none can be built from the parameters. Otherwise
	 * it returns m_tasks, which may be empty. Any failure during collection is rethrown as an
	 * IOException.
	 */
	public List<Task> findTaskForReference(String referenceType, String reference, Properties taskParameters) throws IOException 
	{
		DEBUG("findTaskForReference started");
		TaskDescriptor task = getTaskDescriptorFor(referenceType, reference);
		DEBUG("getTaskDescriptor finished");
		if (task == null) { DEBUG("getTaskDescriptorFor() returned null"); return null; }
		
		try
		{
			// The table entry itself is not used for collection; only the descriptor built from
			// taskParameters is. A null result aborts with a null return.
			task = task.createTaskDescriptor(taskParameters);
			if (task == null) 
			{ 
				DEBUG("Task Descriptor is null after replacing macros!!!"); 
				return null; 
			}			
		
			DEBUG("target device ID = " + m_targetDevice);
			String device = "";
			if (m_targetDevice != null && !"".equals(m_targetDevice))
			{
				// Translates the final target into the next server on the route toward it.
				device = IMEnv.getDotcomConfig().getServerNameTowards(m_targetDevice);
				// When the route points back to this server, device becomes null, so
				// collectRemoteTasks returns without making a request.
				if (IMEnv.getDotcomConfig().getSelfId().equals(device)) device = null;
				DEBUG("Next device = " + device);				
			}
			
			// Local tasks are collected before remote ones, so they come first in m_tasks.
			task.collectLocalTasks(m_debugOut, m_peer, m_targetDevice, m_tasks);

			if (task.needCollectRemoteTasks(m_debugOut, m_targetDevice))
			{
				DEBUG("Collect remote task");
				collectRemoteTasks(referenceType, reference, taskParameters, device);
			}
		}
		catch (Throwable t) { DEBUG(Helper.throwable2String(t)); throw new IOException("An error occured while collecting tasks", t); }
		
		// Both branches return the same list; the branch only changes the debug message.
		if (m_tasks.isEmpty()) 
		{
			DEBUG("No task FOUND!!!!!");
			return m_tasks;
		}
		else
		{
			DEBUG("Return tasks list");
			return m_tasks;
		}	
	}	
}
