package mellevex.imtables;

import mellevex.filters.IMFilter;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Abstract class for tables which are difficult to construct from SQL take it therefore from
 * cached text file.
 * Class has not only common properties to load, read, and write these files but also to sort file
 * contents.
 *
 */
abstract public class TextFileResult extends Result implements Comparator<String []>
{
    protected String [][]       m_content;
    protected String            m_resultID;

    protected String []         m_fields;
    protected Hashtable<String,Integer> m_field_index;
    protected Properties        m_filters;
    protected IMFilter []       m_filter_machine;
    protected TextFileMeta      m_metaData;

    /**
     * compare() only tests for _NUM; any other type value sorts as text.
     */
    final static int _NUM = 0;
    final static int _STR = 4;
    protected int []     m_sortType;
    protected int []     m_sortIndex;
    protected boolean [] m_isDescending;
    protected int        m_sortDepth;

    int m_currentRow;
    int m_firstRow;
    int m_endRow;      // last row, exclusive. If (-1) end is unknown

    /**
     * To be called in constructor to provide members and to sort and filter cached file.
     *
     * Constructs members m_metaData, m_resultID, m_fields, m_field_index and m_filters.
     * Fields which are only used by filters are appended to m_fields.
     * Loads and handles meta data.
     * If the cached text file does not exist or its meta data does not cover the requested fields, then
     * <br>- new meta data are constructed
     * <br>- a new result ID is set and written back to the table parameters
     * <br>- method createTextFile() is called to create the text file from
     *      database according to current table parameters
     * Then the cached text file is read into memory, filtered and resorted if its meta data does
     * not match the current filters and sort options, and written back if it has been changed.
     */
    protected void objectInit()
    {
        m_content       = null;
        m_sortType      = null;
        m_sortIndex     = null;
        m_isDescending  = null;
        m_sortDepth     = 0;

        m_firstRow      = 0;
        m_currentRow    = 0;
        m_endRow        = -1;

        m_filters = m_tableParams.getFilters();

        m_fields = getFields(m_tableParams.getFields());
        m_field_index = new Hashtable<String,Integer>();
        // Maps each field name to its column in m_fields and in every row of m_content.
        for(int i = 0; i < m_fields.length; i++) m_field_index.put(m_fields[i], new Integer(i));

        // Fields named only by filters are appended after the requested fields, so checkValue sees
        // their column in every row. Their indices continue after the requested ones.
        if((null != m_filters) && !m_filters.isEmpty())
        {
            Vector v = new Vector();
            Enumeration e = m_filters.propertyNames();
            while(e.hasMoreElements())
            {
                String sKey = (String)e.nextElement();
                if(!m_field_index.containsKey(sKey)) v.add(sKey);
            }

            if(!v.isEmpty())
            {
                int iNew = m_fields.length + v.size();
                String [] fields_new = new String[iNew];
                int g = 0;
                for(int h = 0; h < m_fields.length; h++, g++) fields_new[g] = m_fields[h];
                while(!v.isEmpty())
                {
                    String sKey = (String)v.remove(0);
                    fields_new[g] = sKey;
                    m_field_index.put(sKey, new Integer(g));
                    g++;
                }
                m_fields = fields_new;
            }
        }

        m_resultID = m_tableParams.getResultID();
        // A result ID is kept only if its content file resolves directly inside the TMP directory;
        // otherwise it counts as absent and a new file is built.
        if((null != m_resultID) && !isContentInTmp(m_resultID)) m_resultID = null;
        m_metaData = new TextFileMeta(m_resultID);
        m_metaData.load();
DEBUG(m_metaData.getDebug());

DEBUG("TextFileResult::objectInit() ResultID=" + m_resultID);
        // Rebuild when there is no usable file, or when it was already filtered with other
        // non-empty filters: rows removed by those filters cannot be restored locally. A file that
        // was never filtered is reused and filtered below.
        if(!checkTextFile() || (!isFilteredCorrectly() && (null != m_metaData.getFilters()) && !m_metaData.getFilters().isEmpty()))
        {
            m_resultID = System.currentTimeMillis() + "." + Helper.getCounter();
            m_metaData = new TextFileMeta(m_resultID);
            // On failure m_content stays null, so countAll() gives 0 and generateResult() gives
            // false. The new ID is not stored in the table parameters.
            if(!createTextFile()) return;
            m_tableParams.setResultID(m_resultID);
DEBUG("TextFileResult::objectInit() new ResultID=" + m_resultID);
        }

        // Filtering runs before sorting so fewer rows are sorted. The file is rewritten only if
        // either step changed the content.
        readContent();
        boolean fDirty = false;
        if(!isFilteredCorrectly())
        {
            filterContent();
            fDirty = true;
        }
        if(!isSortedCorrectly())
        {
            sortContent();
            fDirty = true;
        }
        if(fDirty) writeContent();
    }

    public TextFileResult(FieldManager fm, TableParams tp, String [] fRequiredFields)
    {
        super(fm, tp, fRequiredFields);
    }

    public TextFileResult(TableDescriptor t)
    {
        super(t);
    }

    /**
     * @overload Result::countAll()
     */
    public int countAll() { return (m_content == null) ? 0 : m_content.length; }

    /**
     * generateResults exists exactly to be overloaded!
     * Called by Result.next() if row scrolling is first requested.
     * Concrete implementations have to fill m_result with concrete data.
     * An overloaded implementation can also reduce the size of the visible table to
     * visible size (on multiple pages)
     *
     * @return true if result could be generated.
     */
    protected boolean generateResult()
    {
DEBUG("TextFileResult::generateResult()");
        if(null == m_content) { DEBUG("TextFileResult::generateResult() returns false"); return false; }

        // determine first and end row (if last row exceeds length of m_content)
        int p;
        int s;
        if(
            !(
                ((p = m_tableParams.getPage()) == -1) ||
                ((s = m_tableParams.getPageSize()) == -1)
            )
        )
        {
            // Pages count from 1: page 3 with size 20 gives rows 40 to 59. m_endRow is clipped to
            // the row count. A page past the end leaves m_endRow at or below m_firstRow, so
            // nextRow() yields no rows.
            m_firstRow = (p - 1) * s;
            m_endRow   = Math.min(m_content.length, m_firstRow +  s);
        }
        else
        {
            m_firstRow = 0;
            m_endRow   = m_content.length;
        }

        // -1 means "before the first row"; the first nextRow() jumps to m_firstRow.
        m_currentRow = -1;
        return true;
    }

    /**
     * May be called in any descending implementation after generateResult() has been called.
     * The only requirement is that m_currentRow must point to current row and usually meant
     * to serve column #0 (when generateResult implementation has been designed to serve
     * the field names that shall be serve of getFieldValue).
     */
    protected String getFieldValue(String sFieldName, String sDefault)
    {
        String s = null;
        // An unknown field (index -1), a short row or an invalid row position all yield sDefault.
        try { s = m_content[m_currentRow][getIndex(sFieldName)]; } catch(Throwable t) { }
        return (null == s) ? sDefault : s;
    }

    protected String [] getFieldValues(String sFieldName)
    {
        String s = getFieldValue(sFieldName, null);
        if(s == null) return null;
        // Wraps the single value in a one-element array; null when the value is missing.
        String [] f = new String[1]; f[0] = s;
        return f;
    }

    protected boolean nextRow()
    {
        if(null == m_content) return false;

        if(m_currentRow == -1) m_currentRow = m_firstRow; else m_currentRow++;
        return m_currentRow < m_endRow;
    }

    protected abstract boolean createTextFile();

    /**
     * Compares two rows.
     *
     * To be used in conjunction with Arrays.sort().
     * the role of data are:
     * <br>- m_sortDepth    is the number of sorted fields
     * <br>- m_sortIndex counts from 0 (most weighted field) to m_sortDepth - 1
     * <br>- m_sortType == 0 if the field is sorted by numeric, != 0 if the field
     *              is sorted lexographically
     * <br>- m_isDescending    tells if the corresponding filed is sorted ascending
     *              or descending
     *
     * @param   s1   first row to compare
     * @param   s2   second row to compare
     */
    public int compare(String [] s1, String [] s2)
    {
        int iRet = 0;
        for(int i = 0; i < m_sortDepth; i++)
        {
            String  sValue1 = null; try { sValue1 = (String)s1[m_sortIndex[i]]; } catch(Throwable t){ }
            String  sValue2 = null; try { sValue2 = (String)s2[m_sortIndex[i]]; } catch(Throwable t){ }

            if(m_sortType[i] == _NUM)
            {
                double d1 = 0,
                       d2 = 0;
                try { d1 = Double.parseDouble(sValue1); } catch(Throwable t) { }
                try { d2 = Double.parseDouble(sValue2); } catch(Throwable t) { }
                double dDif = m_isDescending[i] ? (d2 - d1) : (d1 - d2);
                // Rounds away from zero so a fractional difference still orders the rows, e.g. 0.3
                // gives 1 and -0.3 gives -1. Null or unparsable values count as 0.
                iRet = (int)((0 < dDif) ? Math.ceil(dDif) : Math.floor(dDif));
            }
            else
            {
                // Null sorts before any text when ascending and after it when descending.
                if((sValue1 != null) && (sValue2 != null ))
                {
                    iRet = m_isDescending[i] ? sValue2.compareToIgnoreCase(sValue1)
                                                : sValue1.compareToIgnoreCase(sValue2);
                }
                else if(sValue1 != null) iRet = m_isDescending[i] ? -1 : 1;
                else if(sValue2 != null) iRet = m_isDescending[i] ? 1 : -1;
                else iRet = 0;
            }

            // Later sort fields are consulted only when all earlier ones are equal.
            if(iRet != 0) break;
        }
        return iRet;
    }

    /**
     * Checks if the cached content file exists and its meta data covers all requested fields.
     */
    protected boolean checkTextFile()
    {
        DEBUG("TextFileResult::createTextFile()");
        if(null == m_resultID) {
            DEBUG("TextFileResult::createTextFile() m_resultID is null -> false");
            return false;
        }
        String fName = IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content";
        File f = new File(fName);
        if(!f.exists()) {
            DEBUG("TextFileResult::createTextFile() CONTENT file (" + fName + ") does not exist -> false");
            return false; 
        }
        
        if(null == m_metaData) {
            DEBUG("TextFileResult::createTextFile() Meta Data is null -> false");
            return false;
        }
        
        if(null == m_fields) m_fields = m_tableParams.getFields();
        
        String [] fields_result = getFields(m_fields);
        String [] fields_meta = m_metaData.getFields();
        
        HashSet result_set = new HashSet();
        if(fields_result != null)
        {
            for(int i = 0; i < fields_result.length; i++)
            {
                result_set.add(fields_result[i]);
            }
        }
        
        HashSet meta_set = new HashSet();
        if(fields_meta != null)
        {
            for(int i = 0; i < fields_meta.length; i++)
            {
                meta_set.add(fields_meta[i]);
            }
        }
        
        DEBUG("TextFileResult::createTextFile() resultFieldSet: " + result_set.toString());
        DEBUG("TextFileResult::createTextFile() metaFieldSet: " + meta_set.toString());
        DEBUG("TextFileResult::createTextFile() Does metaFieldSet contain all field from resultFieldSet? " + meta_set.containsAll(result_set));
        // The cache is reusable if it holds every requested field; extra columns do not matter.
        return meta_set.containsAll(result_set);
    }

    /**
     * Loads cached table context to memory.
     *
     */
    protected void readContent()
    {
        try
        {
            if(null == m_resultID) throw new Throwable();

            // read content file, one row per line
            String fName = IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content";
            Vector v = new Vector();
            BufferedReader in = new BufferedReader( new FileReader(new File(fName)) );
            try
            {
            String sLine;
            while(null != (sLine = in.readLine()))
            {
                // Each row is as wide as m_fields. Missing tokens leave null entries and surplus
                // tokens are ignored.
                String [] fields = new String[m_fields.length];
                IMStringTokenizer t = new IMStringTokenizer(sLine, ' ');
                for(int i = 0; (i < fields.length) && t.hasMoreTokens(); i++)
                {
                    fields[i] = Helper.URLDecode(t.nextToken());
                    // This marker stands for an empty value. writeContent also writes it for null,
                    // so null becomes "" after a write and read.
                    if("\t.\t".equals(fields[i])) fields[i] = "";
                }
                v.add(fields);
            }
            }
            finally { in.close(); }
            // An empty file gives an empty array, not null.
            m_content = (String[][])v.toArray(new String[0][]);
            return;
        }
        catch(Throwable t) { }
        // Any failure, including a null result ID, leaves m_content null.
        m_content = null;
    }

    /**
     * Writes current cache table to the cached text file.
     *
     */
    protected void writeContent()
    {
        if((m_resultID == null) || (m_content == null)) return;

        StringBuffer  sbOut = new StringBuffer();
        for(int i = 0; i < m_content.length; i++)
        {
            if(m_content[i] == null) continue;
            for(int j = 0; j < m_content[i].length; j++)
            {
                String s = m_content[i][j];
                // URL encoding keeps spaces out of values, so a single space separates columns.
                // The marker keeps an empty value from collapsing its column.
                if((s == null) || "".equals(s)) s = "\t.\t";
                sbOut.append(Helper.URLEncode(s));
                if (j < m_content[i].length - 1){
                    sbOut.append(' ');
                }
            }
            sbOut.append('\n');
        }
        Helper.writeTextFile(IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content", sbOut.toString());
        // Meta data are saved after the content, including the filters and sorts recorded by
        // filterContent and sortContent.
        writeContentMeta();
    }

    /**
     * Checks if the filters of m_metaData equal current filters.
     *
     * Compares filters between m_metaData and m_result.TableParams and returns result.
     */
    protected boolean isFilteredCorrectly()
    {
        if(m_resultID == null)
        {
            DEBUG("TextFileResult::isFilteredCorrectly() m_resultID is null -> false");
            return false;
        }
        
        if(null == m_metaData)
        {
            DEBUG("TextFileResult::isFilteredCorrectly() m_metaData is null -> false");
            return false;
        }

        Properties filters = m_metaData.getFilters();

        if(m_filters == null && filters == null)
        {
            DEBUG("TextFileResult::isFilteredCorrectly() both filters are null -> true");
            return true;
        }
        
        if(filters == null) {
            DEBUG("TextFileResult::isFilteredCorrectly() meta filter is null");
        }
        else
        {
            DEBUG("TextFileResult::isFilteredCorrectly() meta filter: " + filters.toString());
        }
        
        if(m_filters == null)
            DEBUG("TextFileResult::isFilteredCorrectly() result filter is null");
        else
        {
            DEBUG("TextFileResult::isFilteredCorrectly() result filter: " + m_filters.toString());
        }

        // True only if current filters exist and equal the cached ones. Current null against
        // cached filters gives false, as does an empty set against null.
        boolean fEqual = (m_filters != null) && m_filters.equals(filters);
        DEBUG("TextFileResult::isFilteredCorrectly() Are the filters equal? " + fEqual);
        return fEqual;
    }

    /**
     * Filters cached text file table.
     *
     * Removes all those lines from m_content that are rejected by current filters.
     */
    protected void filterContent()
    {
        if((m_content == null) || (m_filters == null) || m_filters.isEmpty()) return;

        Vector v = new Vector();
        IMFieldManager fm = (IMFieldManager)m_fieldManager;

        for(int i = 0; i < m_content.length; i++)
        {
            String [] fields = m_content[i];
            if(fields == null) continue;
            boolean fPassed = true;
            // Column j is checked against the filter for m_fields[j]. Checking stops at the first
            // rejection.
            for(int j = 0; fPassed && (j < fields.length); j++)
                fPassed = checkValue(fm, m_fields[j], fields[j]);

            if(fPassed) v.add(fields);
        }
        m_content = (String [][])v.toArray(new String[0][]);
        // Recorded so a later isFilteredCorrectly() on this file matches.
        m_metaData.setFilters(m_filters);
    }

    /**
     * Checks if the sort data of m_metaData equal current sort data.
     *
     * Compares sort options between m_metaData and m_result.TableParams and returns result.
     */
    protected boolean isSortedCorrectly()
    {
        if(m_resultID == null) return false;

        String [] sort = m_tableParams.getSort();
        // No sort requested counts as correctly sorted, so the file's order is kept.
        if((sort == null) || (sort.length == 0)) return true;

        if(null == m_metaData) return false;

        return Arrays.equals(sort, m_metaData.getSorts());
    }

    /**
     * Sorts the cached text file table according to the current sort options.
     *
     */
    protected void sortContent()
    {
        if(m_content == null) return;
        String [] sort = m_tableParams.getSort();
        if((sort == null) || (sort.length == 0)) return;

        IMFieldManager fm = (IMFieldManager)m_fieldManager;
        m_sortDepth = sort.length;
        m_sortType = new int[m_sortDepth];
        m_sortIndex = new int[m_sortDepth];
        m_isDescending  = new boolean[m_sortDepth];
        for(int i = 0; i < m_sortDepth; i++)
        {
            // Entries look like "a_name" or "d_name". Anything not starting with "d_" sorts
            // ascending.
            String sFieldName = sort[i].substring(2); // 0,1: a_, d_, 2: first alphanumerical field
            String sType = fm.getDbType(sFieldName);

            m_isDescending[i] = sort[i].startsWith("d_");
            // An unknown field gives -1; compare then reads null for both rows.
            m_sortIndex[i] = getIndex(sFieldName);
            // Only INT and FLOAT sort numerically; every other type sorts as case-insensitive
            // text.
            m_sortType[i] = (("INT".equals(sType) || "FLOAT".equals(sType)) ? _NUM : _STR);
        }
        // Arrays.sort on objects is stable, so rows equal on all sort fields keep their previous
        // order.
        java.util.Arrays.sort(m_content, this);
        m_metaData.setSorts(sort);
    }

    protected void writeContentMeta()
    {
        if(null == m_metaData) return;
        m_metaData.save();        
    }

    private static boolean isContentInTmp(String sResultID)
    {
        try
        {
            File base = new File(IMEnv.getEnv("TMP") + "/").getCanonicalFile();
            File f = new File(IMEnv.getEnv("TMP") + "/txt." + sResultID + ".content").getCanonicalFile();
            // Canonical paths resolve any directory parts in the ID before comparing.
            return base.equals(f.getParentFile());
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    private int getIndex(String sField) {
        try
        {
            return ((Integer) m_field_index.get(sField)).intValue();
        }
        catch (Throwable t)
        {
            return -1;
        }
    }

    public String getResultID()
    {
        return m_resultID;
    }

    protected boolean checkValue(IMFieldManager fm, String sKey, String sValue)
    {
        String sFilter = m_filters.getProperty(sKey);
        // A field without a filter, or with an empty one, accepts every value.
        if(null == sFilter || "".equals(sFilter)) return true;
        return fm.isMatching(sKey, sFilter, sValue, true);
    }
}
