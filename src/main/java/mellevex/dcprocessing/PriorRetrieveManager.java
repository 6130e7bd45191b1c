/*
 * Chooses which prior studies to retrieve for one study from a RelevantResult of candidate rows.
 * process first gets the original study's properties, either from the result or through
 * StudyToolbox. It then applies the configured rules in order, each with its own count, and marks
 * matching candidates. Afterwards it tops up the marks with unmarked candidates, in result order,
 * until the global limit is reached. The result is rewound before each rule pass and at the end.
 * After process runs, callers read the marked set through isAutoRetrieveStudy and the trace
 * through getDebug.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.StudyToolbox;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class PriorRetrieveManager {

    PriorRetrieveConfig m_priorConfig;
    String m_study;
    HashSet<String> m_retrieveStudies; // studies to be retrieved
    /**
     * Kept in result order so that the final fill-up takes earlier rows first.
     */
    Vector<String> m_noRetrieveStudies; // studies not (yet) marked for retrieval
    /**
     * Trace built across process and the matching calls it makes; read through getDebug.
     */
    StringBuffer m_debug;
    public static final String STUDYMISSING = "Could not find original study";

    public PriorRetrieveManager(PriorRetrieveConfig c, String study) {
        m_priorConfig = c;
        m_study = study;
        m_retrieveStudies = new HashSet<String>();
        m_noRetrieveStudies = new Vector<String>();
        m_debug = new StringBuffer();
    }

    public String getDebug() {
        return m_debug.toString();
    }

    public boolean isAutoRetrieveStudy(String study) {
        return (m_retrieveStudies.contains(study));
    }

    /**
     * Returns null on success, or a message when the original study cannot be found or the result
     * cannot be rewound.
     */
    public String process(RelevantResult relevantResult, IMSession ses) {

        /*
        First, get search fields
        */
        String[] fields = m_priorConfig.getFields();
        Properties orig = null;

        /*
        Loop over relevant result extracting original study
        and possible prior studies
        */
        while (relevantResult.next()) {
            String syui = relevantResult.getValue("SYUI");
            // The original row only supplies its properties, limited to the configured fields, and
            // is never a candidate.
            if (m_study.equals(syui)) {
                orig = new Properties();
                for (int i = 0; i < fields.length; i++) {
                    String value = relevantResult.getValue(fields[i]);
                    if (value != null)
                        orig.setProperty(fields[i], value);
                }
                continue;
            } else {
                m_noRetrieveStudies.add(syui);
            }
        }

        /*
        If the original study is not contained in the relevant
        result, its properties are fetched separately
        */

        if (orig == null) {
            // This runs only after the full scan, since the original row can appear anywhere in
            // the result.
            orig = StudyToolbox.getStudyProperties(m_study, fields, ses);
        }


        if (orig == null) {
            return STUDYMISSING;
        }


        /*
        Now, loop over all rule entries
        */
        List<String> entries = m_priorConfig.getConfigEntryNames();
        // Working copy of each rule's limit; -1 is never decremented and never reaches 0, so it
        // means unlimited.
        int[] limits = new int[entries.size()];

        for (int i = 0; i < entries.size(); i++)
            limits[i] = m_priorConfig.getEntryLimit((String)entries.get(i));


        for (int i = 0; i < entries.size(); i++) {

            String entryId = (String)entries.get(i);
            m_debug.append("\nCheck Rule " + entryId + " (remaining limit: " + limits[i] + ")\n");
            m_debug.append(m_priorConfig.getEntryDescription(entryId) + "\n");
            if (limits[i] == 0) {
                m_debug.append("Rule " + entryId + " limit already reached - skip\n");
                continue;
            }

            // reset result iterator
            if (!relevantResult.reset())
                return "Could not reset result";

            while (relevantResult.next()) {

                if (limits[i] == 0)
                    break;

                String p = relevantResult.getValue("SYUI", "");
                // A study already marked by an earlier rule was charged there and is not counted
                // against this rule again.
                if (m_study.equals(p) || m_retrieveStudies.contains(p))
                    continue;
                m_debug.append(" Check study " + p + "\n");
                if (m_priorConfig.isEntryMatching(entryId, orig, relevantResult, m_debug)) {
                    m_debug.append(" Rule " + entryId + " matches\n");
                    m_retrieveStudies.add(p);
                    m_noRetrieveStudies.remove(p);
                    if (limits[i] > 0) {
                        limits[i]--;
                        m_debug.append(" Decrement limit for rule " + entryId + "\n");
                    }
                    if (limits[i] == 0) {
                        m_debug.append("Rule " + entryId + " limit reached\n");
                    } else {
                        m_debug.append(" Remaining limit for rule " + entryId + ": " + limits[i] + "\n");
                    }

                    /*
                    The study also counts against the remaining limits
                    of the following rules it matches.
                    */

                    for (int j = i + 1; j < entries.size(); j++)
                        if (limits[j] > 0)
                            if (m_priorConfig.isEntryMatching((String)entries.get(j), orig, relevantResult, null)) {
                                // For example, with rules A (limit 2) and B (limit 1), a study
                                // matched by A that also satisfies B leaves A at 1 and B at 0, so
                                // B is skipped on its own pass.
                                limits[j]--;
                                m_debug.append(" Study also matches to rule " + (String)entries.get(j) +
                                        ". Decrement limit for rule " + (String)entries.get(j) + " (new limit: " + limits[j] + "\n");
                            }
                }

            }

        }

        m_debug.append("\n");


        int gn = m_priorConfig.getGlobalLimit();
        m_debug.append("Check if GlobalNum reached: Global Num:" + gn + "  Studies to be retrieved: " + m_retrieveStudies.size() + "\n");
        // A gn of -1 adds every remaining candidate and 0 adds none; e.g. gn 3 with one
        // rule-marked study and five unmarked adds the first two unmarked.
        while (!m_noRetrieveStudies.isEmpty() && (gn == -1 || m_retrieveStudies.size() < gn)) {
            // fill up with remaining studies until the global limit is reached
            String s = (String)m_noRetrieveStudies.remove(0);
            m_retrieveStudies.add(s);
            m_debug.append("Mark study " + s + " to be retrieved [" + m_retrieveStudies.size() + "]");
        }

        // Rewinds so that the caller can iterate the result again.
        if (!relevantResult.reset())
            return "Could not reset result";

        return null;

    }
}
