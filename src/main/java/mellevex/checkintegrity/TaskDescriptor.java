/*
 * Pairs a reference, made of a type and a name, with a set of rules, and drives those rules to
 * decide whether tasks must be searched on another device and to gather local tasks into a
 * caller's collection. isReferenceMatching tests a type and name against this descriptor and
 * yields the macro values it found. createTaskDescriptor uses such values to build a concrete copy
 * whose reference and rule patterns have the macros replaced.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Properties;

class TaskDescriptor extends MacroHandler{
	String m_referenceType;
	String m_reference;
	TaskDescriptorRule m_rules[];
	
	public TaskDescriptor(String referenceType, String reference, TaskDescriptorRule rules[]) {
		m_referenceType = referenceType;
		m_reference = reference;
		m_rules = rules;
	}

	public String getReferenceType() {
		return m_referenceType;
	}

	public String getReference() {
		return m_reference;
	}
	
	/**
	 * Null means no match. An exact name match gives empty Properties; otherwise isMatching may
	 * fill p with macro values.
	 */
	Properties isReferenceMatching(String type, String name){
		if (!this.m_referenceType.equals(type)){
			return null;
		}
			
		Properties p = new Properties();
		
		if (m_reference.equals(name))
			return p;
		
		if (isMatching(m_reference, name, p))
			return p;
		return null;
	}
	
	boolean collectLocalTasks(Writer logWriter, String remoteServer, String targetDevice, Collection<Task> tasks) throws IOException, IMException{
		logWriter.write("Collect Local Tasks for " + m_reference + " on " + m_referenceType + 
				" [Peer: " + remoteServer + "; Target Device: " + targetDevice + "]\n");
		if (m_rules == null){
			logWriter.write("No rules specified\n");
			return false;
		}
		boolean r = false;
		
		for (int i = 0 ; i < m_rules.length; i++){
			// The call comes before "|| r" so every rule runs even after an earlier one returned
			// true; the result is true if any rule ran its search.
			r = m_rules[i].collectTasks(logWriter, remoteServer, targetDevice, tasks) || r;
		}
		return r;
	}
	
	boolean needCollectRemoteTasks(Writer logWriter, String targetDevice) throws IOException, IMException{
		logWriter.write("Need Collect Remote Tasks for " + m_reference + " on " + m_referenceType + 
				" [Target Device: " + targetDevice + "]\n");
		if (m_rules == null){
			logWriter.write("No rules specified\n");
			return false;
		}
		boolean r = false;
		
		for (int i = 0; i < m_rules.length; i++){
			// The same ordering asks every rule, and the result is true if any one needs a
			// redirect.
			r = m_rules[i].needRedirect(logWriter, targetDevice) || r ;
		}
		return r;
	}
	
	TaskDescriptor createTaskDescriptor(Properties p){
		TaskDescriptorRule r[] = new TaskDescriptorRule[m_rules.length];
		for (int i = 0; i < m_rules.length; i++){
			r[i] = m_rules[i].createTaskDescriptorRule(p);
		}
		// A null from replaceMacros makes the whole copy null, even though its rules were already
		// built.
		String ref = replaceMacros(m_reference, p);
		if (ref == null)
			return null;
		return new TaskDescriptor(m_referenceType, ref, r);
	}
}
