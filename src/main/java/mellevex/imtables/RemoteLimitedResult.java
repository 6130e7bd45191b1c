/*
 * Fetches table rows from a remote peer over HTTP and serves them one at a time as a Result that
 * also reports its limit and whether the peer sent everything. generateResult looks up the peer's
 * host and protocol in the target table, sends the requested fields, sort, filters and limit to
 * the peer's query page, and hands the response to parseRemoteResult. That parser turns each
 * newline-ended line into a Properties record; record 0 is a header whose ISCOMPLETE flag sets
 * isComplete, and the rest are data rows. nextRow walks m_currentRow upward from 0, so the first
 * row read is record 1.
 */
package mellevex.imtables;

import mellevex.http.IMProxy;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

public class RemoteLimitedResult extends Result
    implements Limited {
  static final String QUERY_DOTCOM_PATH="/dotcom/queryDotcom.jsp";
  /**
   * Starts at 0, the header record; nextRow increments before reading, so data rows are indexes 1
   * and up.
   */
  int m_currentRow;
  int m_limit;
  boolean m_isComplete;
  /**
   * Null until a successful generateResult, and reset to null on any failure there.
   */
  Properties[] m_result;
  String m_peer;
  /**
   * Data rows only: the parsed record count minus the header.
   */
  int m_numOfResults=0;

  // create from TableParams
  public RemoteLimitedResult(FieldManager mgr,
                             TableParams tableParams,
                             String[] fields,
                             String peer,
                             int limit) {
    super(mgr, tableParams, fields);
    m_currentRow = 0;
    m_result = null;
    m_peer = peer;
    m_limit = limit;
    m_isComplete=false;
  }

  // create from TableDescriptor
  public RemoteLimitedResult(TableDescriptor td, String peer, int limit) {
    super(td);
    m_currentRow = 0;
    m_result = null;
    m_peer = peer;
    m_limit = limit;
    m_isComplete=false;
  }

  public boolean isComplete() {
    return m_isComplete;
  }

  public int getLimit() {
    return m_limit;
  }

  public int countAll() {
	  return m_numOfResults;
  }

	/**
	 * Joins the fields with newlines, drops the leading one and URL-encodes the rest; for fields A
	 * and B this gives cFields= plus the encoded form of A newline B. If getFields throws, the
	 * error is swallowed and an empty string is sent.
	 */
	private String getPassFields() {
		String[] tFields=getFields(m_tableParams.getFields());
		String fieldsStr = "";
		try {
			for (int i = 0; i < tFields.length; i++) {
				fieldsStr += "\n" + tFields[i];
			}
		} catch (Throwable t) {
		}
		if (!"".equals(fieldsStr)) {
			fieldsStr = "cFields=" + Helper.URLEncode(fieldsStr.substring(1));
		}
		return fieldsStr;
  }

  /**
   * Each pair must start with an ampersand: a token seen in state 0, before any ampersand on the
   * line, is dropped. Keys are kept as read, while values are URL-decoded. A record is stored only
   * when its newline arrives.
   */
  void parseRemoteResult(InputStream stream)
      throws IOException {
            Vector v = new Vector();
            BufferedReader inputReader =
                new BufferedReader(new InputStreamReader(stream));
            StreamTokenizer inputToken = new StreamTokenizer(inputReader);
            // Every character is a word character except equals, ampersand and newline, which come
            // back as single-character tokens that drive the state machine.
            inputToken.resetSyntax();
            inputToken.wordChars(0, 255);
            inputToken.ordinaryChar('\u003D');
            inputToken.ordinaryChar('\u0026');
            inputToken.ordinaryChar('\n');
            String key, value;
            key = value = "";
            // State 0 is start of line, 1 is reading a key, and 2 is reading a value.
            int state = 0;
            Properties p = new Properties();
						while(true){
							if (inputToken.nextToken() == StreamTokenizer.TT_EOF) {
								break;
							}
                // Flushes any pending pair and ends the record, even when the line held no pairs.
                if (inputToken.ttype == '\n') {
                    if (state > 0) {
                        p.setProperty(key, value);
                        key = value = "";
                    }
                    v.addElement(p);
                    p = new Properties();
                    state = 0;
                } else if (inputToken.ttype == '\u0026') {
                    if (state > 0) {
                        p.setProperty(key, value);
                        key = value = "";
                    }
                    state = 1;
                } else if (inputToken.ttype == '\u003D') {
                    state = 2;
                } else if (state == 1) {
                    key = inputToken.sval;
                } else if (state == 2) {
                    value = Helper.URLDecode(
                        inputToken.sval);
                }
            }
            m_result = (Properties[]) v.toArray(new Properties[0]);
            // For a header plus three rows this gives 3.
            m_numOfResults=(m_result.length>0 ? m_result.length-1 : 0);
            m_isComplete =
                    "true".equals(
                        m_result[0].getProperty(
                            "ISCOMPLETE",
                            "false"));
  }

  /**
   * The query string is built from cFields, the table params' sort and filters, and the limit; an
   * ArchivesFieldManager adds its mode, while other managers add their table name.
   */
  protected boolean generateResult() {
    TableParams tableParams = m_tableParams;
    String myParams = getPassFields()+
    		tableParams.getPassSort() +
        tableParams.getPassFilters() +
        "&limit=" + m_limit;
    String inputPath = null;
    boolean useSSL = false;
    String host = null;
    if (m_fieldManager instanceof ArchivesFieldManager) {
      inputPath = myParams + "&afmMode=" + ( (ArchivesFieldManager)
                                            m_fieldManager).
          getMode();
    }
    else { //generic remote programming
      inputPath = myParams + "&table=" + m_fieldManager.getTableName();
    }
    inputPath = QUERY_DOTCOM_PATH + "?" + inputPath;
    try{
	    PreparedStatement ps= IMEnv.getDB().prepareStatement(
	  	      		"select HOST, PROTOCOL from " + IMEnv.getEnv("TARGETTBL") +
	            " where ID=?");
	    try {
	    ps.setString(1, m_peer);
	    ResultSet rs = ps.executeQuery();
	    if (rs.next()){
	    	// Protocol S selects https and the HTTPS_PORT setting; any other value selects http
	    	// and HTTP_PORT.
	    	useSSL = "S".equals(rs.getString("PROTOCOL"));
	    	host = rs.getString("HOST");
	    }else{
	      // An unknown peer ID ends the query with no rows.
	      return false;
	    }
	    rs.close();
	    } finally {
	      ps.close();
	    }

		URL url = IMProxy.createURL(useSSL ? "https" : "http", host,
				Integer.parseInt(useSSL ? IMEnv.getEnv("HTTPS_PORT") : IMEnv
						.getEnv("HTTP_PORT")), inputPath);
		HttpURLConnection arcConn = (HttpURLConnection) IMProxy
				.openConnection(
						url,
						(String)null,
						null);
		InputStream arcStream = arcConn.getInputStream();
		parseRemoteResult(arcStream);
		arcStream.close();
		arcConn.disconnect();
	    return true;
	}catch(Throwable t){
		// Any lookup, connection or parse error leaves no rows, so nextRow returns false.
		m_result=null;
		return false;
	}
  }

  protected boolean nextRow() {
    if (m_result == null) {
      return false;
    }
    boolean b = false;
    try {
      // Moving past the last record throws inside the try block, which ends iteration with false.
      m_currentRow++;
      b = m_result[m_currentRow] != null;
    }
    catch (Throwable t) {
      b = false;
    }
    return b;
  }

  protected String getFieldValue(String name, String dps) {
    if (m_result == null) {
      return null;
    }
    String value = m_result[m_currentRow].getProperty(name);
    return value == null ? dps : value;
  }

  /*Return the field value as an array, instead of a line*/
  protected String[] getFieldValues(String name) {
    // The stored value is returned whole as one element, with no splitting.
    if (m_result == null) {
      return null;
    }
    String value = m_result[m_currentRow].getProperty(name);
    if (value == null) {
      return null;
    }
    String[] result = new String[1];
    result[0] = value;
    return result;
  }

	
	/**
	 * Reports that the limit is not applied after the result is fetched.
	 */
	public boolean isPostLimit(){
		return false;
	}
}
