/*
 * Loads prior-retrieve rules from a properties file and answers queries about them. load first
 * scans the raw text for MatchingCriteria keys to fix the rule ids in file order. It then builds
 * one PriorConfigEntry per id from its criteria, its optional condition and its optional per-rule
 * count, and derives the global limit and the column list. PriorRetrieveManager reads ids, limits
 * and fields from this object and asks isEntryMatching for each candidate study. The getters
 * return what load produced, so load must run first for anything but the default column list.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.Result;
import mellevex.util.Configuration;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** Configuration for prior retrieve rules.
 */
public class PriorRetrieveConfig implements Configuration {

    /**
     * Built from the FIELDSTBL and TYPESTBL environment tables at construction; load uses getVR on
     * it for each filter and condition attribute.
     */
    IMFieldManager m_fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"));
    /**
     * -1 means no global limit; load sets 0 when rules exist but GlobalNum is absent.
     */
    int m_globalLimit = -1;
    Hashtable<String, PriorConfigEntry> m_entries = new Hashtable<String, PriorConfigEntry>();
    /**
     * Rule ids in the order their MatchingCriteria lines appear in the file; PriorRetrieveManager
     * applies rules in this order.
     */
    List<String> m_entryIds = new ArrayList<String>();
    String[] m_colids = null;

    public IMFieldManager getFieldManager() {
        return m_fm;
    }

    public int getGlobalLimit()              {return m_globalLimit;}
    public List<String>  getConfigEntryNames() {return m_entryIds;}
    /**
     * An unknown id gives -1, the same value as an unlimited rule.
     */
    public int           getEntryLimit(String entryId)             {PriorConfigEntry pce = (PriorConfigEntry)m_entries.get(entryId);
                                                                    return (pce == null) ? -1 : pce.getLimit();}
    public boolean       isEntryUsableFor(String entryId, Properties p)     {PriorConfigEntry pce = (PriorConfigEntry)m_entries.get(entryId);return pce.isUsableFor(p, null);}
    public String        getEntryDescription(String entryId)        {PriorConfigEntry pce = (PriorConfigEntry)m_entries.get(entryId);return pce.getDescription();}
    /**
     * Applies a rule in two stages: its condition is tested against the original study's
     * properties, and only if that passes are its criteria tested against the current row of
     * matches; debug may be null to suppress the trace.
     */
    public boolean       isEntryMatching(String entryId, Properties orig, Result matches, StringBuffer debug) {

        PriorConfigEntry pce = (PriorConfigEntry)m_entries.get(entryId);
        if (pce == null)
            return false;
        if (!pce.isUsableFor(orig, debug)) {
            if (debug != null)
                debug.append("  Rule " + entryId + " condition does not match, do not apply\n");
            return false;
        }
        if (debug != null)
            debug.append("  Rule " + entryId + " condition matches, check criteria\n");
        boolean res = pce.isMatching(orig, matches, debug);
        if (debug != null)
            debug.append("  Rule " + entryId + " criteria " + (res ? "matches" : "does not match") + "\n");
        return res;

    }

    public String[] getFields() {
        // Before load runs, this falls back to the SYUI-only column list.
        return (m_colids != null) ? m_colids : m_minColids;
    }

    static String[] m_minColids = { "SYUI" };

    public boolean load(File f) {

        IMProperties props = new IMProperties();
        // Values are looked up through IMProperties, but ids come from the raw text below so that
        // rule order follows the file lines.
        props.recRead(f.getAbsolutePath());
        String txt = Helper.readTextFile(f.getAbsolutePath());
        StringTokenizer stok = new StringTokenizer(txt, "\n");
        while (stok.hasMoreTokens()) {
            String line = stok.nextToken();
            if (line.startsWith("MatchingCriteria")) {
                String m = line.substring("MatchingCriteria".length());
                // The id is the text between the prefix and the first '=', e.g.
                // MatchingCriteriaCT=qf_MODA=CT gives CT; an empty id (i == 0) or a line with no
                // '=' is skipped.
                int i = m.indexOf("=");
                if (i > 0) {
                    String id = m.substring(0, i);
                    m_entryIds.add(id);
                }
            }
        }

        HashSet<String> colids = new HashSet<String>();
        boolean globalNum = false;
        for (int i = 0; i < m_entryIds.size(); i++) {
            String m = (String)m_entryIds.get(i);
            String prop = "MatchingCriteria" + m;
            int n = -1;
            try {
                // A missing or non-numeric MatchingNum leaves n at -1, which the manager treats as
                // unlimited.
                n = Integer.parseInt(props.getProperty("MatchingNum" + m));
            } catch (Throwable ee) {
            }
            String s = props.getProperty(prop, "");
            PriorConfigEntry entry = new PriorConfigEntry(n);
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                try {
                    String tok = st.nextToken().trim();
                    // expected form: qf_XXXX=pattern
                    if (tok.startsWith("qf_") && tok.indexOf('=') == 7) {
                        String attid = tok.substring(3, 7);
                        String p = tok.substring(8);
                        entry.addFilter(attid, m_fm.getVR(attid), p);
                        colids.add(attid);
                    } else
                        throw new Throwable();
                } catch (Throwable ee) {
                }
            }

            String condProp = "MatchingCondition" + m;
            // Conditions use the same token form; malformed tokens are skipped, and each accepted
            // attribute also joins the column list.
            if (props.containsKey(condProp)) {
                String cond = props.getProperty(condProp);
                StringTokenizer stcond = new StringTokenizer(cond, ",");
                while (stcond.hasMoreTokens()) {
                    String tok = stcond.nextToken().trim();
                    if (tok.startsWith("qf_") && tok.indexOf('=') == 7) {
                        String attid = tok.substring(3, 7);
                        String p = tok.substring(8);
                        entry.addCondition(attid, m_fm.getVR(attid), p);
                        colids.add(attid);
                    }
                }

            }

            m_entries.put(m, entry);
        }

        // A GlobalNum that fails to parse still sets globalNum, so the limit stays -1 rather than
        // being set to 0 below.
        if (props.containsKey("GlobalNum")) {
            try {
                globalNum = true;
                m_globalLimit = Integer.parseInt(props.getProperty("GlobalNum"));
            } catch (Throwable ee) { }
        }
        // With no rules and no GlobalNum, the limit stays -1.
        if (!globalNum && !m_entries.isEmpty()) {  // if no quantity filter specified retrieve no priors
            m_globalLimit = 0;
        }

        // Columns start with SYUI, which the manager uses to identify studies, followed by each
        // filter and condition attribute once, in HashSet iteration order.
        Vector<String> cols = new Vector<String>();
        for (int i=0 ; i<m_minColids.length ; i++)
            cols.add(m_minColids[i]);
        Iterator<String> it = colids.iterator();
        while (it.hasNext()) {
            String s = it.next();
            if (!cols.contains(s))
                cols.add(s);
        }
        m_colids = cols.toArray(new String[0]);
        return true;
    }

}
