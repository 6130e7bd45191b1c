/*
 * Base class that gives integrity-check objects an optional debug writer. `DEBUG` writes each
 * message followed by a newline.
 */
package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;

class CIObject {
	Writer m_debugOut;
	
	CIObject() {
		m_debugOut = null;
	}
	
	CIObject(Writer debugOutput) {
		m_debugOut = debugOutput;
	}
	
	void setDebugOutput(Writer outp) {
		m_debugOut = outp;
	}
	
	void DEBUG(String message) throws IOException {
		// Without a writer, debug messages are silently dropped.
		if(m_debugOut == null)
			return;
		
		m_debugOut.write(message);
		m_debugOut.write('\n');
	}

}
