/*
 * Holds one device's copy of a study, parsed from a line-based text dump: study database fields,
 * object series keyed by series UID, report status and a last-modified time. parse reads the
 * stream once and hands each START block to the matching sub-parser. That sub-parser consumes
 * lines up to its END marker, so parse resumes after the block. StudyComparator reads the counts,
 * objects and fields from here and accumulates a score through addScore.
 */
package mellevex.dotcom.multihub;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public class StudyData
{
    /** Device = dotcom01
    */
    String m_source;

    Properties m_dbProp;
    TreeMap<String, SeriesData> m_seriesData;
    StudyReport m_studyReport;
    /**
     * Stays 0 when no LAST_MODIFIED line parses.
     */
    long m_lastModified;
    int m_score;

    public StudyData(String device)
    {
        m_source = device;
        m_dbProp = new Properties();
        m_seriesData = new TreeMap<String, SeriesData>();
        m_studyReport = new StudyReport();
        m_lastModified = 0;
        m_score = 0;
    }

    /**
     * @return the device that send the information. e.g. dotcom01.
     */
    public String getSource()
    {
        return m_source;
    }

    public Properties getDbEntries()
    {
        return m_dbProp;
    }

    public TreeMap<String, SeriesData> getSeriesData()
    {
        return m_seriesData;
    }

    public TreeSet<ObjectData> getObjects()
    {
        TreeSet<ObjectData> imagenumber = new TreeSet<ObjectData>();

        Iterator<SeriesData> IT_Series = m_seriesData.values().iterator();
        while (IT_Series.hasNext())
        {
            SeriesData data = IT_Series.next();
            // Objects that compare equal across series are kept once, so this set can be smaller
            // than getNumberOfObjects, which sums per-series file counts.
            imagenumber.addAll(data.getFiles());
        }
        return imagenumber;
    }

    public int getNumberOfObjects()
    {
        int imagenumber = 0;

        Iterator<SeriesData> IT_Series = m_seriesData.values().iterator();
        while (IT_Series.hasNext())
        {
            SeriesData data = IT_Series.next();
            imagenumber += data.getNumberOfFiles();
        }
        return imagenumber;
    }

    public long getLastModified()
    {
        return m_lastModified;
    }

    protected void addScore(int score)
    {
        m_score += score;
    }

    public int getScore()
    {
        return m_score;
    }

    public String getFieldValue(String fieldName)
    {
        return m_dbProp == null ? null : m_dbProp.getProperty(fieldName);
    }

    void parse(BufferedReader in) throws IOException
    {
        String line;
        while(null != (line = in.readLine()))
        {
            if(line.equals("START Dcstudy"))
            {
                parseStudyDBData(in);
            }
            else if(line.equals("START Dcobject"))
            {
                parseObjectSeries(in);
            }
            else if(line.equals("START Report"))
            {
                // Report blocks may appear at top level or inside the Dcobject block; both feed
                // the same StudyReport, so status points from each add up.
                m_studyReport.parse(in);
            }
            else if(line.startsWith("LAST_MODIFIED:"))
            {
                try
                {
                    // 14 is the length of "LAST_MODIFIED:"; an unparsable value is ignored and the
                    // previous value stays.
                    m_lastModified = Long.parseLong(line.substring(14));
                }
                catch(Throwable ignore) {}
            }
        }
    }

    void parseStudyDBData(BufferedReader in) throws IOException
    {
        boolean BeforeRow = true;
        String line;
        while(null != (line = in.readLine()))
        {
            if(BeforeRow && line.equals("START row"))
            {
                // Later rows are skipped, but reading goes on until END Dcstudy so the stream is
                // left after the block.
                BeforeRow = false;
                // only the first row is parsed.
                parseStudyDBDataRow(in);
            }
            else if(line.equals("END Dcstudy"))
            {
                return;
            }
        }
    }

    void parseStudyDBDataRow(BufferedReader in) throws IOException
    {
        String line;
        while(null != (line = in.readLine()))
        {
            if(line.equals("END row"))  return;

            int idx = line.indexOf(":");

            //found a line without colon, continue reading for "END row"
            if(idx == -1) continue;

            // Split at the first colon, so a value may itself contain colons, e.g. "Time:10:30"
            // gives key Time and value "10:30".
            String key = line.substring(0, idx);
            String value = line.substring(idx+1);

            m_dbProp.setProperty(key, value);
        }
    }

    void parseObjectSeries(BufferedReader in) throws IOException
    {
        String line;
        while(null != (line = in.readLine()))
        {
            if(line.equals("START series"))
            {
                SeriesData serData = new SeriesData();
                serData.parse(in);
                // A repeated series UID replaces the earlier series.
                m_seriesData.put(serData.getSeriesUID(), serData);
            }
            else if (line.equals("START Report"))
            {
                m_studyReport.parse(in);
            }
            else if(line.equals("END Dcobject"))
            {
                return;
            }
        }
    }

    public int getNumberOfInterpretations()
    {
        return m_studyReport.getNumberOfInterpretations();
    }

    public int getCumulatedStatus()
    {
        return m_studyReport.getCumulatedStatus();
    }
}
