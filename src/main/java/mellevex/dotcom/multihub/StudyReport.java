/*
 * Derives a report completeness figure from a Report block: the interpretation count from the
 * numofinterpretations line, and a cumulated status that adds points per interpretation status.
 * StudyComparator compares this figure across devices to pick the one with the most advanced
 * report.
 */
package mellevex.dotcom.multihub;

import java.io.BufferedReader;
import java.io.IOException;

public class StudyReport
{
    int m_numOfInterpretations;
    int m_cumulatedStatus; // READ:50 RECORDED:60 TRANSCRIBED:80 APPROVED:100

    protected StudyReport()
    {
        m_numOfInterpretations = 0;
        m_cumulatedStatus = 0;
    }

    protected void parse(BufferedReader in) throws IOException
    {
        String line;
        while(null != (line = in.readLine()))
        {
            if(line.equals("END Report"))  break;

            if (line.startsWith("numofinterpretations="))
            {
                m_numOfInterpretations = Integer.parseInt(line.substring(21));
                // A nonzero count adds 100, and each int..._statid line adds its status points,
                // e.g. count 2 with READ and APPROVED gives 100 + 50 + 100 = 250; unknown statuses
                // add nothing. A non-numeric count throws NumberFormatException to the caller.
                if(m_numOfInterpretations>0) m_cumulatedStatus+= 100;
            }
            if(line.startsWith("int"))
            {
                int idx = line.indexOf("_statid=");
                if(idx==-1) continue;

                String status = line.substring(idx+8);
                if ("READ".equals(status))
                {
                    m_cumulatedStatus+=50;
                }
                else if ("RECORDED".equals(status))
                {
                    m_cumulatedStatus+=60;
                }
                else if ("TRANSCRIBED".equals(status))
                {
                    m_cumulatedStatus+=80;
                }
                else if ("APPROVED".equals(status))
                {
                    m_cumulatedStatus+=100;
                }
            }
        }
    }

    protected int getCumulatedStatus()
    {
        return m_cumulatedStatus;
    }

    /**
     * Number of interpretations in the report found in this device,
     * as given by the "numofinterpretations" entry.
     */
    public int getNumberOfInterpretations()
    {
        return m_numOfInterpretations;
    }
}
