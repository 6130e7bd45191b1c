/*
 * Represents one task file in a work queue, classifying it by where its path sits under the queue
 * directory, and saving it to or loading it from a line-based text record. The public constructor
 * works out the queue type and state from the current queue path. readNextTask rebuilds a task
 * from a record that print wrote, using the stored numbers instead of recomputing them. remove and
 * reschedule act only when the task's device equals this server's own id: remove runs a cleanup
 * script, and reschedule moves the file back into the queue root.
 */
package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

public class Task extends CIObject implements Comparable<Task>{

	/**
	 * State codes are written as the "Type:" number by print and read back by readNextTask, so
	 * changing a value changes how existing records are read.
	 */
	public static int OUT_OF_QUEUE = -2;
	public static int UNRECOGNIZED = -1;
	public static int UNSCHEDULED = 0;
	public static int SCHEDULED = 1;
	public static int RETRY = 2;
	public static int FAILED = 3;
	
	public static int QUEUE_UNKNOWN = 0;
	public static int QUEUE_CPU = 1;
	public static int QUEUE_NET = 2;
	
	String m_fileName;
	String m_command;
	String m_device;
	int m_type;
	int m_queueType;
	String m_unrecognizedQueue;
	
	// Derives queue type and task state from the task file's location relative to the queue directory
	void calcTaskType(String currentQueue){
		
		// If currentQueue matches neither environment value, m_queueType stays QUEUE_UNKNOWN from
		// the constructor, and reschedule later declines the task.
		if (IMEnv.getEnv("TASKD_CPU_QUEUE").equals(currentQueue)) {
			this.m_queueType = QUEUE_CPU;
		}
		else if (IMEnv.getEnv("TASKD_NET_QUEUE").equals(currentQueue)) {
			this.m_queueType = QUEUE_NET;
		}
			
		
		if (!this.m_fileName.startsWith(currentQueue)){
			this.m_type = OUT_OF_QUEUE;
		}
		else {
			// Skips the queue path plus one separator character; e.g. queue "/q" and file
			// "/q/.retry/t1" leave ".retry/t1".
			String subTaskName = this.m_fileName.substring(currentQueue.length() + 1);
			if (subTaskName.startsWith(".scheduled/")){
				this.m_type = SCHEDULED;
			}
			else if (subTaskName.startsWith(".retry/")){
				this.m_type = RETRY;
			}
			else if (subTaskName.startsWith(".failed/")){
				this.m_type = FAILED;
			}
			else {
				// A file directly in the queue root is UNSCHEDULED; a file in any other
				// subdirectory, e.g. "other/t1", is UNRECOGNIZED and keeps "other" as its queue
				// name.
				int idx = subTaskName.lastIndexOf('/');
				if (idx == -1){
					this.m_type = UNSCHEDULED;
				}
				else {
					this.m_type = UNRECOGNIZED;
					this.m_unrecognizedQueue = subTaskName.substring(0, idx);
				}
			}
		}
	}
	
	public Task(String currentQueue, String fileName, String command, String device) {
		this.m_fileName = fileName;
		this.m_command = command;
		this.m_queueType = QUEUE_UNKNOWN;
		this.m_type = UNRECOGNIZED;
		this.m_unrecognizedQueue = null;
		this.m_device = device;
		// Runs after the defaults are set, because calcTaskType only overwrites fields in the
		// cases it recognizes.
		this.calcTaskType(currentQueue);
	}
	
	/**
	 * Used by readNextTask to restore the saved fields as they were, without deriving them from a
	 * queue path.
	 */
	private Task(String device, String fileName, String command, int queueType, int type, String unrecognizedQueue) {
		this.m_device = device;
		this.m_fileName = fileName;
		this.m_command = command;
		this.m_queueType = queueType;
		this.m_type = type;
		this.m_unrecognizedQueue = unrecognizedQueue;
	}
	
	public static Task readNextTask(BufferedReader reader) throws IOException{

		String str = null, fileName = null, command = null, device = null;
		int queueType = QUEUE_UNKNOWN, type = UNRECOGNIZED;
		String unrecognizedQueue = null;
		
		// Skips any lines before the next "TASK START" marker; returns null at end of input, so
		// callers can loop until null.
		while(null != (str = reader.readLine()) && !"TASK START".equals(str)){
		}
		
		if (str == null)
			return null;
		
		// Missing fields keep their defaults, and lines with unknown prefixes are ignored. If
		// input ends before "TASK END", the partial task is dropped and null is returned. A
		// malformed number makes Integer.parseInt throw NumberFormatException.
		while(null != (str = reader.readLine())){
			if (str.startsWith("FileName: ")){
				// Each substring offset equals its prefix length; e.g. "FileName: " is 10
				// characters.
				fileName = Helper.decodeProcessable(str.substring(10));
			}
			else if (str.startsWith("Command: ")){
				command = Helper.decodeProcessable(str.substring(9));
			}
			else if (str.startsWith("Device: ")){
				device = Helper.decodeProcessable(str.substring(8));
			}
			else if (str.startsWith("UnrecognizedQueue: ")){
				unrecognizedQueue = Helper.decodeProcessable(str.substring(19));
			}
			else if (str.startsWith("QueueType: ")){
				queueType = Integer.parseInt( str.substring(11) );
			}
			else if (str.startsWith("Type: ")){
				type = Integer.parseInt( str.substring(6) );
			}
			else if (str.equals("TASK END")){
				Task task = new Task(device, fileName, command, queueType, type, unrecognizedQueue);
				return task;
			}
		}
		
		return null;
		
	}

	/**
	 * Null string fields are left out, so readNextTask leaves them null again; the two numbers are
	 * always written.
	 */
	public void print(Writer writer) throws IOException{
		writer.write("TASK START\n");
		if (this.m_fileName != null)
			writer.write("FileName: " + Helper.encodeProcessable(this.m_fileName) + "\n");
		if (this.m_command != null)
			writer.write("Command: " + Helper.encodeProcessable(this.m_command) + "\n");
		if (this.m_device != null)
			writer.write("Device: " + Helper.encodeProcessable(this.m_device) + "\n");
		if (this.m_unrecognizedQueue != null)
			writer.write("UnrecognizedQueue: " + Helper.encodeProcessable(this.m_unrecognizedQueue) + "\n");
		writer.write("QueueType: " + this.m_queueType + "\n");
		writer.write("Type: " + this.m_type + "\n");
		writer.write("TASK END\n");
	}
	
	public String getFileName(){
		return this.m_fileName;
	}
	
	public int getType(){
		return this.m_type;
	}
	
	public String getTypeString(){
		if (this.m_type == OUT_OF_QUEUE)
			return "OUT_OF_QUEUE";
		if (this.m_type == SCHEDULED)
			return "SCHEDULED";
		if (this.m_type == RETRY)
			return "RETRY";
		if (this.m_type == FAILED)
			return "FAILED";
		if (this.m_type == UNSCHEDULED)
			return "UNSCHEDULED";
		return "UNRECOGNIZED";
	}
	
	public String getCommand(){
		return this.m_command;
	}
	
	/**
	 * Takes the first word of the command and strips its directory and extension; e.g.
	 * "/usr/bin/run.sh -x" gives "run", and "a.b.Job arg" gives "Job".
	 */
	public String getShortCommand(){
		int sp = m_command.indexOf(" ");
		String str = (sp == -1) ? m_command : m_command.substring(0, sp);
		int idx = str.lastIndexOf("/");
		if (idx == -1){
			idx = str.lastIndexOf(".");
			if (idx == -1)
				return str;
			else
				return str.substring(idx + 1);
		}else {
			int idx2 = str.indexOf(".", idx);
			if (idx2 == -1)
				return str.substring(idx + 1);
			else
				return str.substring(idx + 1, idx2);
		}
	}
	
	public String getDevice(){
		return this.m_device;
	}
	
	public String getUnrecognizedQueue(){
		return this.m_unrecognizedQueue;
	}
	
	public boolean remove() throws IOException{
		
		// m_device must be non-null here, or a NullPointerException is thrown.
		if (!m_device.equals(IMEnv.getDotcomConfig().getSelfId())){
			DEBUG("Task resides on a remote server (" + m_device + "). Removing tasks from remote servers is not yet implemented.");
			return false;
		}
		
		String command[] = {IMEnv.getEnv("TASKD_HOME") + "/cleanupTask.sh", m_fileName};
		// The script receives only HOME in its environment.
		String envp[] = {"HOME=" + IMEnv.getEnv("HOME")};

		RunCommandResult res = Helper.runCommandEx(command, envp);
		
		DEBUG("Removing task [" + command[0] + " " + command[1] + "] returned " + res.getExitCode());
		
		// Success means the script exited with code 0.
		return (res.getExitCode() == 0);
	}
	
	
	public boolean reschedule() throws IOException{
		
		if (!m_device.equals(IMEnv.getDotcomConfig().getSelfId())){
			DEBUG("Task resides on a remote server (" + m_device + "). Rescheduling tasks on remote servers is not yet implemented.");
			return false;
		}
		
		File f = new File(m_fileName);
		String queue = null;
		if (m_queueType == QUEUE_CPU)
			queue = IMEnv.getEnv("TASKD_CPU_QUEUE");
		else if (m_queueType == QUEUE_NET)
			queue = IMEnv.getEnv("TASKD_NET_QUEUE");
		if (queue == null){
			DEBUG("Task is in unrecognized place, queue could not be determined");
			return false;
		}
		DEBUG("Rescheduling " + m_fileName + " to " + queue + "/"+ f.getName());
		// Moves the file into the queue root under its own name, where calcTaskType would classify
		// it as UNSCHEDULED; renameTo reports failure by returning false rather than throwing.
		if (!f.renameTo(new File(queue + "/"+ f.getName()))){
			DEBUG("Rescheduling task " + m_fileName + " failed");
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Task com) {
		// Sorts by device first, then by file name; both fields must be non-null on both tasks.
		if (!m_device.equals(com.m_device))
			return m_device.compareTo(com.m_device);
		return this.m_fileName.compareTo(com.m_fileName);
	}
}
