package mellevex.dotcom.multihub;

import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.TreeSet;

public class SeriesData implements Comparable<SeriesData>
{
    String m_seriesUID;
    String m_seriesID;
    String m_description;
    TreeSet<ObjectData> m_files;

    protected SeriesData()
    {
        m_files = new TreeSet<ObjectData>();
    }

    public String getSeriesUID()
    {
        return m_seriesUID;
    }

    public String getSeriesID()
    {
        return m_seriesID;
    }

    public String getDescription()
    {
        return m_description;
    }

    public TreeSet<ObjectData> getFiles()
    {
        return m_files;
    }

    @SuppressWarnings("boxing")
    public int getNumberOfFiles()
    {
        return m_files == null ? 0 : m_files.size();
    }

    protected void parse(BufferedReader in) throws IOException
    {
        String line;
        while(null != (line = in.readLine()))
        {
            if(line.equals("END series"))  break;

            if(line.startsWith("SRUI:")) // series UID
            {
                m_seriesUID = Helper.decodeProcessable(line.substring(5));
            }
            else if(line.startsWith("SRNM:")) // series number
            {
                m_seriesID = Helper.decodeProcessable(line.substring(5));
            }
            else if(line.startsWith("SRDS:")) // series description
            {
                m_description = Helper.decodeProcessable(line.substring(5));
            }
            else if(line.startsWith("START file"))
            {
                ObjectData obj = new ObjectData();
                obj.parse(in);
                m_files.add(obj);
            }
        }
    }

    /**
     * Compares this SeriesData with the specified SeriesData
     * for order by series UID.
     *
     * @param other the SeriesData to be compared.
     * @return a negative integer, zero, or a positive integer as this
     * SeriesData is less than, equal to, or greater than the specified
     * SeriesData.
     */
    public int compareTo(SeriesData other)
    {
        return m_seriesUID.compareTo(other.m_seriesUID);
    }

    /**
     * Indicates whether the specified object is a SeriesData with the same
     * series UID, series number, description and files.
     *
     * @param other the object to be compared.
     * @return true if both objects are equal.
     */
    @Override
    public boolean equals(Object other)
    {
        if(!(other instanceof SeriesData)) return false;

        SeriesData data = (SeriesData)other;
        return m_seriesUID.equals(data.m_seriesUID) &&
            m_seriesID.equals(data.m_seriesID) &&
            m_description.equals(data.m_description) &&
            m_files.equals(data.m_files);
    }
}
