package mellevex.dotcom.multihub;

import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;

public class ObjectData implements Comparable<ObjectData>
{
    String m_fname;
    String m_imageNumber;
    String m_sopClass;
    int m_frames;
    int m_cols;
    int m_rows;

    protected ObjectData() {}

    public String getName()
    {
        return m_fname;
    }

    public String getImageNumber()
    {
        return m_imageNumber;
    }

    public String getSopClassUID()
    {
        return m_sopClass;
    }

    public int getFrames()
    {
        return m_frames;
    }

    public int getCols()
    {
        return m_cols;
    }

    public int getRows()
    {
        return m_rows;
    }

    protected void parse(BufferedReader in) throws IOException
    {
        String line;
        while(null != (line = in.readLine()))
        {
            if(line.equals("END file"))  break;

            if(line.startsWith("FNAM:")) // file name/obj UID
            {
                m_fname = Helper.decodeProcessable(line.substring(5));
            }
            else if(line.startsWith("IMNM:")) // Image number
            {
                m_imageNumber = Helper.decodeProcessable(line.substring(5));
            }
            else if(line.startsWith("SPID:")) // SOP class UID
            {
                m_sopClass = Helper.decodeProcessable(line.substring(5));
            }
            else if(line.startsWith("FRNO:")) // Frames
            {
                String temp = Helper.decodeProcessable(line.substring(5));
                try
                {
                    m_frames = Integer.parseInt(temp);
                }
                catch(Throwable ignore)
                {
                    m_frames = 1; // Default value.
                }
            }
            else if(line.startsWith("IMSZ:")) // image size
            {
                String temp = Helper.decodeProcessable(line.substring(5));
                m_cols = 0;
                m_rows = 0;
                try
                {
                    int mark = temp.indexOf('_');
                    m_cols = Integer.parseInt(temp.substring(0, mark));
                    m_rows = Integer.parseInt(temp.substring(mark+1));
                }
                catch(Throwable ignore) {}
            }
        }
    }

    /**
     * Compares this ObjectData with the specified ObjectData
     * for order by file name.
     *
     * @param other the ObjectData to be compared.
     * @return a negative integer, zero, or a positive integer as this
     * ObjectData is less than, equal to, or greater than the specified
     * ObjectData.
     */
    public int compareTo(ObjectData other)
    {
        return m_fname.compareTo(other.m_fname);
    }

    /**
     * Indicates whether the specified object is an ObjectData with the same
     * file name, image number, SOP class UID and number of frames.
     *
     * @param other the object to be compared.
     * @return true if both objects are equal.
     */
    @Override
    public boolean equals(Object other)
    {
        if(!(other instanceof ObjectData)) return false;

        ObjectData data = (ObjectData)other;
        return m_fname.equals(data.m_fname) &&
            m_imageNumber.equals(data.m_imageNumber) &&
            m_sopClass.equals(data.m_sopClass) &&
            m_frames == data.m_frames;
    }
}
