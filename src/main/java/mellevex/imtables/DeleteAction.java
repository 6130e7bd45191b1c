package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

import java.io.IOException;

/**
 * Class DeleteAction.
 *
 * request the current session data for the delete action to delete images
 */
public class DeleteAction extends LinkAction {
    String m_text2;
    int m_maxStat;
    /**
     * Constructor for DeleteAction.
     * @param table
     * @param text1
     * @param iconName
     * @param target
     * @param text2
     * @param pKey
     * @param maxStat
     */
    public DeleteAction(TableDescriptor table,
                        String text1, String iconName, String target, String text2, String pKey, int maxStat) {
        super(table, text1, iconName, target, pKey);
        m_text2= text2;
        m_maxStat= maxStat;
    }

    /**
     * @see mellevex.tables.LinkAction#getContent(IMSession, Result)
     */
    public String getContent(IMSession s, Result result) throws IOException {
        String statStr= result.getValue("STAT", "--");
        int stat= 0;
        try {
            stat= Integer.parseInt(statStr);
        } catch (Throwable ti) {
            // not a number: keep 0
        }
        if (stat> m_maxStat) {
            return m_text2;
        } else {
            return super.getContent(s, result);
        }
    } //getContent()

} //class DeleteAction
