package mellevex.tables;

import mellevex.imtables.IMFieldManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/** This is the core class that the Table procedure uses to generate
 * the rows, columns and other data components in the table
 * This class is an abstract class.
 */
abstract public class Result {
  /** Identifying constants for various DICOM UID expansion modes */
  static public final String EXP_NONE = "none", EXP_RELEV = "relevant priors",
      EXP_PRIOR = "all priors";
  private static Properties EXP_MODE_IMG_NAMES = new Properties();
  static {
    EXP_MODE_IMG_NAMES.setProperty(EXP_NONE, "/art/b/expNone");
    EXP_MODE_IMG_NAMES.setProperty(EXP_RELEV, "/art/b/expRelev");
    EXP_MODE_IMG_NAMES.setProperty(EXP_PRIOR, "/art/b/expAll");
  }

  public static String getExpImageName(String mode) {
    return EXP_MODE_IMG_NAMES.getProperty(mode);
  }

  /**
   * A flag that caches whether this result has been successfully generated or not
   */
  protected boolean m_hasResult;

  /** determines what fields and extra fields are needed
   * to gather data for the cells. */
  protected TableDescriptor m_descriptor;

  /** Access to the data fields */
  protected FieldManager m_fieldManager;
  /** holdes the settings of the table as set by the user */
  protected TableParams m_tableParams;
  /** The fields required to produce the result set in addition to
   * the requested ones. May be null. */
  protected String[] m_requiredFields;
  /** What is the source of this record, m_recordSource can be user defined so 
   * check how this is used in code before modificatoins and usage */
  protected String m_recordSource;
  /** This is used to report debug information */
  protected StringBuffer m_debug;

  /** String used to determine which DICOM expansion mode should be reflected 
   * in this Result set. */
  protected String m_expMode = EXP_NONE;

  /**
   * Specially incremented counter that counts the number of elements we have
   * called #next() for
   */
  protected long m_rowNum = -1;

  /** set of fields that are refreshing */
  protected Set<String> m_refreshingFields = new HashSet<>();

  /** Creates an empty result set. The field manager, table params and
   * required fields are taken from the descriptor. */
  public Result(TableDescriptor desc) {
    this.m_hasResult = false;
    this.m_descriptor = desc;
    m_fieldManager = desc.getFieldManager();
    m_tableParams = desc.getTableParams();
    m_requiredFields = desc.getExtraFields();
    m_recordSource = null;
    m_debug = new StringBuffer(1024);
  } // end Result

  /** Creates an empty result set
   * @param rf the array of field names whose values need to be present in 
   * the result
   */
  public Result(FieldManager fm, TableParams tp, String[] rf) {
    this.m_hasResult = false;
    this.m_fieldManager = fm;
    this.m_tableParams = tp;
    m_requiredFields = rf;
    m_recordSource = null;
    m_debug = new StringBuffer(1024);
  } // end Result

  /** Sets the source of the records */
  public void setRecordSource(String recSrc) {
    this.m_recordSource = recSrc;
  }

  /** Returns the source of the records */
  public String getRecordSource() {
    return m_recordSource;
  }

  /** Returns true if there is another entry that can be accessed */
  final public boolean next() {
    if(!m_hasResult) m_hasResult = generateResult();
    if(!m_hasResult) return false;
    if (nextRow()) {
      ++m_rowNum;
      return true;
    }
    return false;
  }

  /**
   * Gets the specially incremented counter that counts the number of elements we have called #next() for.
   *
   * @return the index of the current row, -1 before the first row
   */
  public long getRowNum() {
    return m_rowNum;
  }

  /**
   * If possible reset the result set to the very beginning. If not an overriding method should just return false.
   */
  public boolean reset() {
    return false;
  }

  /**
   * Close any resources used by this instance. Should be safe to call more than once.
   */
  public void close() {
  }

  /**
   * Makes sure the row table is generated and then calls findRowByID, not meant to be overriden.
   * @param rowID the string used to track the row we are looking for
   * @return a String array of all the values of the searched row
   */
  final public String[] findRow(String rowID) {
    if(!m_hasResult) m_hasResult = generateResult();
    if(!m_hasResult) return null;
    return findRowByID(rowID);
  }

  /**
   * The method used to search for a row if the #getRowID method is overriden
   * @param rowID the string used to track the row we are looking for
   * @return a String array of all the values of the searched row
   */
  protected String[] findRowByID(String rowID) {
    return null;
  }

  /** Given the name of the a field return a list of all the values for
   * that field */
  final public String[] getValues(String name) {
    return getFieldValues(name);
  } // end getValues

  /** Given the name of the field return its value */
  final public String getValue(String name) {
    return getFieldValue(name, null);
  } // end getValue

  /**
   * Given the name of the field return its vale if the field has been defined and do this the quickest possible way. Calls
   * #getFieldValue instead of #getFieldValues.
   */
  final public String getValue(String name, String defVal) {
    return getFieldValue(name, defVal);
  } // end getValue

  /** Returns the number of rows in this result */
  abstract public int countAll();

  /** Generates the table that will hold the result of the query. This function
   * may be called once and only via the next() function.
   * @return true if the querry was executed succesfully, false otherwise
   */
  abstract protected boolean generateResult();

  /** Increments the internal counter by one. Returns true if there is yet another value */
  abstract protected boolean nextRow();

  /**
   * Return the field present at the current location of the row result. If the field is not part of the manager return
   * the default value.
   *
   * @param fieldName the name of a valid field in the field manager table
   * @return the value of the field if the result has this value
   */
  abstract protected String getFieldValue(String fieldName, String defVal);

  /** Return the field present at the current location of the row result */
  abstract protected String[] getFieldValues(String fieldName);

  /** This method differentiates this logicalRecord from all the others 
   * it returns the list of fields that can be used as unique identification 
   * of this object. This information is used when comparing two rows for 
   * creating the correct diff rowsets. The method needs to be overriden in 
   * order for operations that depend on row identification to be enabled. */
  public String[] getIDFields() {
    throw new RuntimeException(
        "Please override the getIDFields() method in " + this.getClass() +
            " to enable this operation.");
  }

  /** This method forms a unique string that is constructed from the different values of the
   * fields returned bey getIDFields(). The values corerspond on the fields
   * returned by getIDFields() in that order that is the array they are in.
   * <br>The field values are separated by '/'.
   * This method is helpful when comparing rows stored in the session. */
  public String getRowID() {
    String[] ids = this.getIDFields();
    String ret = this.getFieldValue(ids[0], "MISSING");
    for (int i = 1; i < ids.length; i++) {
      ret += "/" + this.getFieldValue(ids[i], "MISSING");
    }
    return ret;
  }

  /** This function returns a reference to the field manager.
   * Even though this function is public calling it carries the danger
   * that the state of the Result object will be put into an unsynced state */
  public FieldManager getFieldManager() {
    return m_fieldManager;
  }

  /** Return the list of fields that are required for the operation 
   * To do this we need to add the m_requiredFields field to this list
   * @param f the value of table.getFields() or this.getFields(). */
  protected String[] getFields(String[] f) {
    if (null == m_requiredFields) {
      return f;
    }
    /** Put all the for fields into a vector */
    Vector v = new Vector();
    if (f != null) for (int i = 0; i < f.length; i++) v.add(f[i]);
    /** Add the required fields that are not yet present */
    for (int i = 0; i < m_requiredFields.length; i++) {
      if (!v.contains(m_requiredFields[i])) v.add(m_requiredFields[i]);
    }
    return (String[]) v.toArray(new String[0]);
  } // end getFields

  /** When sorting it is important to be able to access values
   * that are NOT sorting fields. In this case we will have to add
   * the field that is needed to do such a sort to a list that
   * is maintained by the extender of this class.
   * @param sort the sorting array
   * @return the same array that is passed in to it with
   * the extra variables in case the list is defined in the class,
   * if there are problems in the process then sort is returned intact
   * */
  public String[] getSortWithExtras(String[] sort) {
    String[] xtraSort = this.getExtraSorts();
    if (xtraSort == null) return sort;

    String[] newSort = null;
    try {
      /** This array passed the indeces of the params that still
       * need to be added */
      boolean[] added = new boolean[xtraSort.length];
      for (int i = 0; i < xtraSort.length; i++) added[i] = true;

      /** Look through the sorts to see if they exist in the 
       * extra array */
      if (sort != null) {
        for (int i = 0; i < sort.length; i++) {
          for (int j = 0; j < xtraSort.length; j++) {
            if (xtraSort[j].substring(2).equals(sort[i].substring(2))) {
              added[j] = false;
            }
          }
        }
      }

      /** check which extra fields have to be added */
      int needed = 0;
      for (int i = 0; i < xtraSort.length; i++) {
        if (added[i]) ++needed;
      }
      if (needed == 0) return sort;

      /** Create a new array that will replace the old one*/
      newSort = new String[(sort == null ? 0 : sort.length) + needed];
      int index = 0;
      if (sort != null) for (int i = 0; i < sort.length; i++)
        newSort[index++] = sort[i];
      /** Add the fields that we find are needed */
      for (int i = 0; i < xtraSort.length; i++) {
        if (added[i]) newSort[index++] = xtraSort[i];
      }
    } catch (Throwable t) {
      newSort = sort;
    }
    return newSort;
  } // end getSortWithExtras

  /** returns the difference between the params passed in and 
   * the values in the object according to the sort order
   * @return 0 if the two elements are the same, a number larger than
   * 0 if the rhs should come before the lhs when sorting and a number
   * lower than 0 if the lhs should come before the rhs when sorting.
   * @param props contains the values we compare against, keyed by the
   * sorting fields of the table params. */
  public int compare(java.util.Properties props) {
    // For this kind of compare the $this object must have access
    // to the IMFieldManager
    if (!(m_fieldManager instanceof IMFieldManager)) {
      throw new RuntimeException("The compare method requires az IMFieldManager.");
    }

    String[] sorts = getSortWithExtras(m_tableParams.getSort());
    if (sorts == null) return 0;

    /** Compare the fields in sort order; the first difference decides,
     * reversed for ascending sorts; at the end return 0 */
    for (int i = 0; i < sorts.length; i++) {
      boolean lower = sorts[i].startsWith("a");
      String field = sorts[i].substring(2);
      String val = props.getProperty(field);
      if (val == null) {
        throw new RuntimeException("Invalid call for compare.");
      }
      int diff = val.compareTo(getFieldValue(field, ""));
      if (diff != 0) return (lower ? -1 : 1) * diff;
    }
    return 0;
  } // end compare

  /** Returns the neighbouring rows for the given values; returns null by default */
  public String[] getNeighbourRowsByValues(java.util.Properties props)
      throws Throwable {
    return null;
  }

  /** Return the array of fields that should be 
   * used for sorting this table by,
   * */
  public String[] getExtraSorts() {
    return null;
  }

  /** Returns a properties element containing the values of the
   * variables the results are sorted by */
  public Properties getSortingValues() {
    return getValues(getSortWithExtras(m_tableParams.getSort()));
  } // end getSortingValues

  /** Returns a properties element containing the values of the
   * variables passed in as parameters */
  public Properties getValues(String[] vars) {
    Properties props = new Properties();
    if (vars == null) return props;
    for (int i = 0; i < vars.length; i++) {
      String key = vars[i].substring(2); // strip the sort direction prefix
      props.setProperty(key, getFieldValue(key, ""));
    }
    return props;
  }

  protected void DEBUG(String str) {
    m_debug.append(str + "\n");
  }

  public String getDebug() {
    String ret = m_debug.toString();
    m_debug.setLength(0);
    return ret;
  }

  public void setRefreshingFields(String[] fields) {
    m_refreshingFields.clear();
    m_refreshingFields.addAll(Arrays.asList(fields));
  }

  public boolean isRefreshing(String fieldName) {
    return m_refreshingFields.contains(fieldName);
  }
}  //Closing class Result
