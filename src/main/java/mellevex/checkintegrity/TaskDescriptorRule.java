/*
 * Describes where and how to search one task queue directory: a location mode chooses on which
 * device the search runs, and a list of patterns is fed to a grep pipeline whose matches become
 * Task objects. needRedirect tells the caller whether a search must go toward another device.
 * collectTasks runs the search when the mode and the caller allow it, and createTaskDescriptorRule
 * yields a copy with the macros in its patterns replaced.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Collection;
import java.util.Properties;

class TaskDescriptorRule extends MacroHandler{
	
	/**
	 * Location modes held in m_location; location2String reads any other value as unrecognized.
	 */
	public static final int LOCAL_ONLY = 0;
	public static final int TARGET_DEVICE_ONLY = 1;
	public static final int REMOTE_DEVICE_TOWARD_TARGET = 2;
	public static final int ANY_DEVICE_TOWARD_TARGET = 3;
	
	static String location2String(int loc){
		if (loc == LOCAL_ONLY)
			return "Local device only";
		if (loc == TARGET_DEVICE_ONLY)
			return "Target device only";
		if (loc == REMOTE_DEVICE_TOWARD_TARGET)
			return "Any remote device toward target device";
		if (loc == ANY_DEVICE_TOWARD_TARGET)
			return "Any device toward target device";
		return "Unrecognized location";
	}
	
	String m_patterns[];
	String m_queue;
	int m_location;
	
	public TaskDescriptorRule(String queue, int location, String[] patterns) {
		m_patterns = patterns;
		m_queue = queue;
		m_location = location;
	}

	/**
	 * Returns false for LOCAL_ONLY or when this device is the target, and true for other modes on
	 * a non-target device; a null target throws unless the mode is LOCAL_ONLY.
	 */
	public boolean needRedirect(Writer writer, String targetDevice) throws IOException, IMException{
		writer.write("TaskDescriptorRule::needRedirect(): [Target Device: " + targetDevice + "]\n");
		if (m_location == LOCAL_ONLY){
			writer.write("Search for local tasks only: return false\n");
			return false;
		}
		else {
			if (targetDevice == null){
				writer.write("No target device specified for searching remote tasks\n");
				throw new IMException("No target device specified for searching remote tasks");
			}
			if (targetDevice.equals(IMEnv.getDotcomConfig().getSelfId())){
				writer.write("current device is the target device: return false\n");
				return false;
			}
			writer.write("current device is not the target device: return true\n");
			return true;
		}
	}
	
	public boolean collectTasks(Writer logWriter,  String remoteServer, String targetDevice, Collection<Task> tasks) throws IOException, IMException{

		logWriter.write("TaskDescriptorRule::collectTasks(): [Peer: " + remoteServer + "; Target Device: " + targetDevice + "]\n");
		logWriter.write(this.toString());
		// With no peer, REMOTE_DEVICE_TOWARD_TARGET never searches and TARGET_DEVICE_ONLY searches
		// only on the target device.
		if (remoteServer == null){
			if (m_location == TARGET_DEVICE_ONLY){
				if (!targetDevice.equals(IMEnv.getDotcomConfig().getSelfId())){
					logWriter.write("current device is not the target device: skipped\n");
					return false;
				}
			} else if (m_location == REMOTE_DEVICE_TOWARD_TARGET){
				logWriter.write("called from local server: skipped\n");
				return false;
			}
		}
		else {
			if (m_location == LOCAL_ONLY){
				logWriter.write("called from peer device but no remote task needed: skipped\n");
				return false;
			}
			if (targetDevice == null){
				logWriter.write("No target device specified for searching remote tasks\n");
				throw new IMException("No target device specified for searching remote tasks");
			}
			if (m_location == TARGET_DEVICE_ONLY && !targetDevice.equals(IMEnv.getDotcomConfig().getSelfId())){
				logWriter.write("current device is not the target device: skipped\n");
				return false;
			}
		}
		// The queue and the patterns are handed to the shell as positional parameters
		String command[] = new String[m_patterns.length + 5];
		// Slot 3 becomes $0, the queue $1 and pattern i ${i+2}. With two patterns the script is
		// grep -r -e "${2}" "${1}" | grep -e "${3}" | sed ..., so patterns are passed as arguments
		// rather than written into the script text. m_patterns needs at least one entry for slot
		// 5.
		command[0] = "/bin/sh";
		command[1] = "-c";
		command[2] = "grep -r -e \"${2}\" \"${1}\"";
		command[3] = "sh";
		command[4] = m_queue;
		command[5] = m_patterns[0];
		
		for (int i = 1; i < m_patterns.length; i++ ){
			command[2] += " | grep  -e \"${" + (i + 2) + "}\"";
			command[5 + i] = m_patterns[i];
		}

		// Removes every double quote from the matched lines before they are parsed.
		command[2] += " | sed 's;\";;g'";
		
		logWriter.write("grep command: [" + command[2] + "]\n");
		
		Process p = Runtime.getRuntime().exec(command);
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		// grep output lines have the form "<task file>:<matching command>"
		while (null != (line = r.readLine())){
			// Splits at the first colon and skips lines that have none; each task is recorded
			// against this device's id.
			int idx = line.indexOf(":");
			if (idx == -1)
				continue;
			String file = line.substring(0, idx);
			String cmd = line.substring(idx + 1);
			logWriter.write("Task file found: " + file + " ; command: " + cmd + "\n");
			tasks.add(new Task(m_queue, file, cmd, IMEnv.getDotcomConfig().getSelfId()));
		}
		r.close();
		try{
			// Waits for the shell only after its output is drained, then releases the process;
			// true is returned whenever the search ran, even with no matches.
			p.waitFor();
		}catch(InterruptedException ee){
		}
		p.destroy();
		return true;
	}
	
	@Override
	public String toString(){
		StringBuffer str = new StringBuffer();
		str.append("Search for tasks in " + this.m_queue + " at " + this.location2String(this.m_location) + " using the following patterns:\n");
		if (m_patterns != null){
			for(int i = 0; i < m_patterns.length; i++){
				str.append("          [" + m_patterns[i] + "]\n");
			}
		}
		return str.toString();
	}

	/**
	 * Queue and location carry over unchanged; only the patterns pass through replaceMacros with
	 * the values in p.
	 */
	public TaskDescriptorRule createTaskDescriptorRule(Properties p){
		String newPatterns[] = new String[m_patterns.length];
		for(int i = 0; i < m_patterns.length; i++){
			newPatterns[i] = replaceMacros(m_patterns[i], p);
		}
		return new TaskDescriptorRule(m_queue, m_location, newPatterns);
	}
	
}
