package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

public interface LayoutDataSource
{
    public IMSession getSession();
    /**
     * Retrieve the value of the specified data element; return the default if not found.
     */
    public String getValue(String section, String key, String def);

    /**
     * Retrieve the value of the specified data element; return null if not found.
     */
    public String getValue(String section, String key);

    /**
     * Retrieve the number of instances in this section.
     */
    public int getRepeatCount(String section);

    /**
     * Get the 0-based index of the current instance when rendering layouts of repeated sections.
     * If this data object does not support repeated instances (ie doesn't represent a repeated record
     * such as a check) then the method should return -1.
     */
    public int getRepeatPointer(String section);

    /**
     * Set the current instance number when rendering layouts of repeated sections.
     */
    public void setRepeatPointer(String section, int irpt);

    /**
     * Form elements in this data object may be rendered into an HTML form for input. This method retrieves
     * the name of the form input element in which the specified table and column are rendered.
     */
    public String getFormInputName(String section, String key);

    /**
     * Return true if the specified section and data element can be edited by the user.
     */
    public boolean isEditable(String section, String key);
}
