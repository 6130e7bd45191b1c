/*
 * Supplies layout values from several sources. The first interpretation is the report and later
 * ones are addenda; externals and a study WorklistResult are separate. getValue picks a source by
 * section and by repeat pointers, which callers move with setRepeatPointer within getRepeatCount.
 * Editability follows the APPROVED status of the report or the current addendum.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.util.Properties;
import java.util.Vector;

public class ReportDataSource implements LayoutDataSource
{
    public static final String STUDY     = "study";
    public static final String REPORT    = "report";
    public static final String ADDENDUM  = "addendum";
    public static final String EXTERNAL  = "external";

    IMSession        m_is;
    Vector<Properties> m_interpretations;
    Vector<Properties> m_externals;
    WorklistResult   m_studyResult;
    /**
     * Stored one above the caller's pointer, so index 0 stays reserved for the report.
     */
    private int      m_iaddendumNum;
    private int      m_iexternalNum;

    public ReportDataSource(IMSession is, Vector<Properties> interpretations, Vector<Properties> externals, WorklistResult study)
    {
        m_is               = is;
        m_interpretations  = interpretations;
        m_externals        = externals;
        m_studyResult      = study;
        m_iaddendumNum     = 0;
        m_iexternalNum     = 0;
    }

    protected static Properties getInterpretation(int addendumNum, Vector<Properties> interpretations,
            Vector<Properties> externals)
    {
        return getInterpretation(addendumNum, false, interpretations, externals);
    }

    /**
     * A non-negative number indexes interpretations. A negative number n selects externals at
     * -n-1, so -1 is external 0 and -3 is external 2.
     */
    protected static Properties getInterpretation(int addendumNum, boolean forceFirst, Vector<Properties> interpretations, Vector<Properties> externals)
    {
                if (forceFirst)
            return (Properties)interpretations.get(0);
        else
        {
            Properties interp = null;
            if (addendumNum > -1)
                interp = (Properties)interpretations.get(addendumNum);
            else
                interp = (Properties)externals.get(-1*addendumNum -1);
            return interp;
        }
    }

    public String getValue(String section, String key)
    {
        return getValue(section, key, null);
    }

    /**
     * Unknown sections give the empty string. The study section gives null when no study result
     * exists.
     */
    public String getValue(String section, String key, String def)
    {
        String retVal = "";
        if (section.equals(ADDENDUM) ||
            section.equals(REPORT)   ||
            section.equals(EXTERNAL))
        {
            // External index k is encoded as -k-1 for getInterpretation.
            Properties interp = null;
            if (section.equals(REPORT))
                interp = getInterpretation(0, m_interpretations, m_externals);
            else if (section.equals(ADDENDUM))
                interp = getInterpretation(m_iaddendumNum, m_interpretations, m_externals);
            else
                interp = getInterpretation(-1*m_iexternalNum -1, m_interpretations, m_externals);
            retVal = (String)interp.getProperty(key, def);
        }
        if (section.equals(STUDY))
        {
            if (m_studyResult == null)
                return null;
            retVal = (String)m_studyResult.getValue(key, def);
        }
        return retVal;
    }

    /**
     * The addendum count excludes the report, so three interpretations give 2.
     */
    public int getRepeatCount(String section)
    {
        if (ADDENDUM.equals(section))
        {
            if (m_interpretations != null)
                return m_interpretations.size() - 1;
            else
                return -1;
        }
        else if (EXTERNAL.equals(section))
        {
            if (m_externals != null)
                return m_externals.size();
            else
                return 0;
        }
        return -1;
    }

    /**
     * Reverses the +1 from setRepeatPointer: set 0, stored 1, returned 0.
     */
    public int getRepeatPointer(String section)
    {
                    if (ADDENDUM.equals(section))
            {
                    if (m_interpretations != null)
                            return m_iaddendumNum -1;
                    else
                            return 0;
            }
            else if (EXTERNAL.equals(section))
            {
                    if (m_externals != null)
                            return m_iexternalNum;
                    else
                            return 0;
            }
        return -1;
    }

    /**
     * Addendum pointer 0 selects interpretation index 1, the first addendum.
     */
    public void setRepeatPointer(String section, int inum)
    {
        if (ADDENDUM.equals(section))
        {
            m_iaddendumNum = inum +1;
        }
        if (EXTERNAL.equals(section))
        {
            m_iexternalNum = inum;
        }
    }
    public IMSession getSession()
    {
        return m_is;
    }

    public boolean isFinal()
    {
        // Reads the status of the addendum currently selected by the repeat pointer.
        return "APPROVED".equals(getValue(ADDENDUM, "statid"));
    }

    public boolean isReportFinal(){
        return "APPROVED".equals(getValue(REPORT, "statid"));
    }

    public String getFormInputName(String section, String key)
    {
        String prefix = "";
        if (section.equals(ADDENDUM))
            prefix = "int" + getValue(section, "InterpretationNum")+"_";
        return prefix + key;
    }

    public boolean isEditable(String section, String key)
    {
        // A report locks once approved; any other section follows the current addendum.
        if( section.equals(EXTERNAL) || section.equals(STUDY) ) return false;
        if( section.equals(REPORT) ) return !isReportFinal();
        return !isFinal();
    }
}
