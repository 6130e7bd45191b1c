/*
 * Contract for a result row that can be expanded into several SingleRowResult rows under a
 * selectable expand mode.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

public interface ExpandableResult {

    String getExpMode();
    boolean isExpanded();

    String[] getExpandModes();
    SingleRowResult[] expandRow(IMSession is);
    int getExpandedRowCount(IMSession is);
}
