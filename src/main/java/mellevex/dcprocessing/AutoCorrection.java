package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

/**
 * This class gives you the possibility to make a correction study
 * automatically.
 */
public class AutoCorrection extends IMScript {
  final static String m_studyTableName = IMEnv.getEnv("STUDYTBL");
  static Matching m_matching = null;
  static Merge m_merge = null;
  static IMFieldManager m_fm = null;
  static Syslog m_genLogger = new Syslog("autocorrection", 
					 0, 
					 IMEnv.getEnv("LOG_FACILITY"));
  static Syslog m_operLogger = new Syslog("autocorrection", 
					 0, 
					 IMEnv.getEnv("LOG_OPER_FACILITY"));
  static {
    // These run once at class load, so the configuration and environment must be in place before
    // any method is used.
    m_matching = new Matching(IMEnv.getEnv("CONF")+"/matching.cfg");
    m_merge = new Merge();
    m_fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), 
			      IMEnv.getEnv("TYPESTBL"),
			      IMEnv.getEnv("STUDYTBL"));
  }

  /**
   * To find matching orders to a given but 
   * unmatched one.
   */
  static String[] findMatchingOrders(Properties prop)
    throws SQLException {
    // Call the matching module to get orders that match the given order
    String[] orders = m_matching.getMatchingOrders(prop, 
						   m_studyTableName,
						   m_genLogger);
    
    // A null result from the matching module means no match.
    if (orders==null)
      return null;

    // Get all attributes of the orders
    Vector props = new Vector();
    for (int i=0; i<orders.length; i++) {
      Properties orderprop = getStudyAttributes(orders[i]);
      // One order without a study row aborts the whole match.
      if (orderprop==null)
	return null;
      props.add(orderprop);
    }

    // Finally, call the matching module to find study that match the orders
    Properties[] propArr = (Properties[])props.toArray(new Properties[0]);
    String styiuid = m_matching.getMatchingStudy(propArr, 
						 m_studyTableName,
						 m_genLogger);
    if (styiuid==null)
      return null;

    // Accept the match, if any found matches the orginial order
    if (styiuid.equals(prop.getProperty("STYIUID")))
      return orders;

    // Otherwise treat it as no match found
    return null;
  }

  /**
   * This method is used to find matching study
   * to the orders specified in input properties. It checks
   * all order properties in input regardless of they belong 
   * to one study originally or not.
   */
  static String findMatchingStudy(Properties[] props) 
    throws SQLException {
    // Call the matching module
    String styiuid = m_matching.getMatchingStudy(props, 
						 m_studyTableName,
						 m_genLogger);
    
    if (styiuid==null)
      return null;

    // Get study attributes
    Properties prop = getStudyAttributes(styiuid);
    if (prop==null)
      return null;
    // check arrival time, if we are looking too early, just exit now
    m_genLogger.syslog(7,
		       "Matching study "+styiuid+
		       " Checking receive date");
    String date = prop.getProperty("RCVDATE", "");
    String time = prop.getProperty("RCVTIME", "");
    // If either receive field is missing, the waiting period is skipped and matching goes on.
    if ("".equals(date) || "".equals(time)) {
	// ignore
    } else {
	long cur = System.currentTimeMillis();
	try {
	    // The text is parsed in the JVM's default time zone, so stored times must use that zone
	    // for the age check to hold.
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HHmmss");
	    long dumetime = formatter.parse(date+" "+time).getTime();
	    // if less than fifteen minutes
	    // have passed since arrival of last file
	    // then ignore...
	    if (cur - dumetime < (15*60*1000)) 
		// ignore 
		return null;
	} catch (ParseException parseex) {
	    // An unparseable receive date or time is treated as no match.
	    return null;
	}
    }

    m_genLogger.syslog(7,
		       "Get Matching orders to "+styiuid);
    // Get all orders that belong to the study
    String[] orders = m_matching.getMatchingOrders(prop, 
						   m_studyTableName,
						   m_genLogger);

    // An empty order list is handled the same as no match.
    if (orders==null||0==orders.length)
	return null;

    // Get set of orders being stored in input
    m_genLogger.syslog(7,
		       "Matching Orders found for "+styiuid+
		       " check if the same as original ones");
    HashSet origOSet = new HashSet();
    HashSet foundOSet = new HashSet();      
    
    for (int i=0; i<props.length; i++) {
	m_genLogger.syslog(7,
			   "original order"+props[i].getProperty("STYIUID", ""));
	origOSet.add(props[i].getProperty("STYIUID", ""));
    }
    for (int i=0; i<orders.length; i++) {
	m_genLogger.syslog(7,
			   "found order"+orders[i]);
	foundOSet.add(orders[i]);
    }
    // Return study when it's found exactly match all order in input
    if (origOSet.equals(foundOSet)) {
      m_genLogger.syslog(6,
			 "Return matching study "+styiuid);
      return styiuid;
    }
    m_genLogger.syslog(6,
		       "NOT matching study");
    return null;
  }

  static boolean correctOrder(Properties[] prop) throws SQLException {
    // If no order properties provided, we cannot do anything
    if (prop==null || prop.length==0)
      return false;

	// Get a comma separated list of the given orders
    String orders="";
    Vector vct = new Vector();
    for (int i=0; i<prop.length; i++) {
      String order = prop[i].getProperty("STYIUID");
      vct.add(order);
      orders+=","+order;
    }
    // Drops the leading comma. The input is known to be non-empty here, so there is at least one
    // order.
    orders = orders.substring(1);
    String[] orderArr = (String[])vct.toArray(new String[0]);
      
    // Find the study matching the orders
    String styiuid = findMatchingStudy(prop);
    if (styiuid==null) {
      m_genLogger.syslog(6,
			 "No matching study found for orders"+
			 orders);
      return false;
    }

    m_genLogger.syslog(6,
		       "Matching study found for orders (orders: "+
		       orders+
		       "; study: "+
		       styiuid+")");
    
    // If match found, merge studies
    if (m_merge.mergeStudies(styiuid, 
			     orderArr, 
			     m_fm, 
			     m_operLogger)) {

      m_genLogger.syslog(6,
			 "Study has been autocorrected (order: "+
			 orders+
			 "; study: "+
			 styiuid+")");
      return true;
    } else {
      m_genLogger.syslog(3,
			 "Autocorrecting study failed (order: "+
			 orders+
			 "; study: "+
			 styiuid+")");
      return false;
    }
  }

    /**
     * Try and see if one of the studies is a match for
     * the given orders. If so, merge (all) orders
     * into it.
     */
  public static boolean correctOrder(String[] orderArr) throws SQLException {
    // If no order properties provided, we cannot do anything
    if (orderArr==null || orderArr.length==0)
      return false;

    // get property vector
    // do NOT ignore missing orders
   Vector vct = new Vector();
   for (int i=0; i<orderArr.length; i++) {
     Properties prop = getStudyAttributes(orderArr[i]);
     // Every requested order must exist, or nothing is corrected.
     if (prop==null)
       return false;
     vct.add(prop);
   }
   return correctOrder((Properties[])vct.toArray(new Properties[0]));
  }

  /**
   * This method is used to find matching study
   * to the orders specified in input properties. It takes
   * the given one to find the other orders but checks
   * if all the orders together find one exactly match back.
   * When this is ok, the study is corrected by merging all
   * found orders into the found study.
   */
  public static boolean correctStudy(Properties prop) throws SQLException {
    String studyId = prop.getProperty("STYIUID");
    
    // Find matching orders
    String[] orders = findMatchingOrders(prop);

    // Exit, when no match found
    if (orders==null || orders.length==0) {
      m_genLogger.syslog(6,
			 "No matching orders found for study "+
			studyId);
      return false;
    }

    // Get a comma separated list of the orders found
    String allOrders="";
    for (int i=0; i<orders.length; i++)
      allOrders+=","+orders[i];
    // orders is non-empty here, so there is a leading comma to drop.
    allOrders = allOrders.substring(1);

    m_genLogger.syslog(6,
		       "Matching orders found for study (order: "+
		       allOrders+
		       "; study: "+
		       studyId+")");
    
    // If match found, merge studies
    if (m_merge.mergeStudies(studyId, 
			     orders, 
			     m_fm, 
			     m_operLogger)) {

      m_genLogger.syslog(6,
			 "Study has been autocorrected (order: "+
			 allOrders+
			 "; study: "+
			 studyId+")");
      return true;
    } else {
      m_genLogger.syslog(3,
			 "Autocorrecting study failed (order: "+
			 allOrders+
			 "; study: "+
			 studyId+")");
      return false;
    }
  }

  /**
   * This is the top-level method you should be using
   * with a given study instance UID to correct.
   * This is just like the method {@link #correctStudy(Properties prop)},
   * but it takes the original unmatched study's handle to define the
   * study.
   */
  public static boolean correctStudy(String styiuid) throws SQLException {
    Properties prop = getStudyAttributes(styiuid);
    if (prop==null)
      return false;
    return correctStudy(prop);
  }

  static Properties getStudyAttributes(String styiuid) throws SQLException {
    Properties prop = null;
    String query = "select * from "+m_studyTableName+" WHERE STYIUID=?";
    PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
    try {
      ps.setString(1, styiuid);
      ResultSet rs = ps.executeQuery();
      try {
        // Only the first row is used. With no row the result stays null.
        if (rs.next())
          prop = makePropFromRow(rs);
      } finally {
        rs.close();
      }
    } finally {
      ps.close();
    }
    return prop;
  }
  
  public static String createWhereClauseForExpiredOrders() {
    String now = Helper.longToDate( System.currentTimeMillis() );
    // THEDATE is compared as text against the current time from Helper.longToDate. A null THEDATE
    // counts as expired, and only rows with a negative MAINST are selected.
    return " WHERE MAINST<0 AND (THEDATE IS NULL OR THEDATE<='" +now + "')";
  }

  /**
   * This method creates a property from the current row
   * in a given result set instance.
   *
   * @param rs resultset to operate on
   * @return generate property
   */
  public static Properties makePropFromRow(ResultSet rs) throws SQLException {
    if (rs==null)
      return null;
    Properties prop = null;
    prop = new Properties();
    ResultSetMetaData rsMetaData = rs.getMetaData();
    // JDBC column indexes start at 1.
    for (int i=1; i<=rsMetaData.getColumnCount(); i++) {
      String colName = rsMetaData.getColumnName(i);
      String oldVal = rs.getString(i);
      // Null columns are left out, so later lookups fall back to their defaults, such as "".
      if (colName!=null && oldVal!=null)
	prop.setProperty(colName, oldVal);
    }
    return prop;
  }
  
  /**
   * This method is used to correct expired orders,
   * grouped by their PSTYIUID.
   */
  public static void correctExpiredOrders() throws SQLException {
    // Sorting by PSTYIUID keeps all orders of one group in consecutive rows, which the loop below
    // relies on to collect a group before correcting it.
    String query  = "select * from "+m_studyTableName+
      createWhereClauseForExpiredOrders()+
      " order by PSTYIUID";
    m_genLogger.syslog(7,
		       "correctExpiredOrders(): "+
		       query);
    ResultSet rs = IMEnv.getDB().prepareStatement(query).executeQuery();
    Vector collectingOrderProps = new Vector();
    // Starts as null so the first row never equals it and always opens a new group.
    String prevStyiuid = null;
    while (rs.next()) {
      // retrieve properties of order
      Properties prop = makePropFromRow(rs);
      if (prop==null)
	continue;
      // orders without an order group UID are each on their own
      if (!"".equals(prevStyiuid) && prop.getProperty("PSTYIUID", "").equals(prevStyiuid)) {
	// We are looking for other order properties of the study
	collectingOrderProps.add(prop);
      } else {
	if (!collectingOrderProps.isEmpty()) {
	  // Time to check for matching after we collected all properties for the study
	  correctOrder((Properties[])collectingOrderProps.toArray(new Properties[0]));
	  collectingOrderProps.clear();
	}
	prevStyiuid = prop.getProperty("PSTYIUID", "");
	collectingOrderProps.add(prop);
      }
    }
    rs.close();
    // The last group has no following row to trigger it, so it is corrected here after the loop.
    if (!collectingOrderProps.isEmpty()) {
      // Time to check for matching at the end
      correctOrder((Properties[])collectingOrderProps.toArray(new Properties[0]));
      collectingOrderProps.clear();
    }
  }

  protected boolean parseArguments(String[] args, Properties prop) {
    return true;
  }
  
  /**
   * Any failure, including errors, is reported as exit code 1, and success as 0.
   */
  protected int runCommand(Properties prop, int nrOfValidArgs) {
    try {
      correctExpiredOrders();
    } catch (Throwable e) {
      return 1;
    }
    return 0;
  }

  public static void main(String args[]) {
    try {
      correctExpiredOrders();
    } catch (Throwable e) {
      System.out.println("Exception caught: "+e.toString());
    }
    System.out.println("Return: OK");
  }
}
