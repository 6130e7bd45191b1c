/*
 * Field manager for a fixed RSRC field that cannot be sorted, and whose filters default ARCS to
 * "0:" when the caller gives no ARCS value.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;

import java.util.Properties;

public class DotcomFieldManager extends IMFieldManager {
    public DotcomFieldManager(String type) {
        super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), type, new String[]{"RSRC"});
        m_filterMode= -10;
    }
    public boolean isSortable(String fname) {
        return !"RSRC".equals(fname);
    }
    public String createFilterClause(Properties filter, String[] keywords) {
        boolean arcsCleanup= false;
        // The default is added to the caller's Properties only for the superclass call and removed
        // afterwards, so a filter without ARCS comes back unchanged.
        if (!filter.containsKey("ARCS")) {
            filter.setProperty("ARCS", "0:");
            arcsCleanup= true;
        }
        String result= super.createFilterClause(filter, keywords);
        if (arcsCleanup) {
            filter.remove("ARCS");
        }
        return result;
    }
}
