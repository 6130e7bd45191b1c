/*
 * Parses a text list of address-mask rules into a tree and answers whether an address falls inside
 * it. Each line holds one rule, and its count of leading '-' gives its depth: a deeper line is an
 * exception to the nearest shallower line above it. The constructor validates each line against
 * its parent and siblings, records an HTML report and an error level, and skips bad lines. The
 * contains methods walk the tree so that exceptions exclude addresses and exceptions of exceptions
 * include them again.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class IPMaskList {
  StringBuffer m_parseResults;
  LinkedList<IPMaskWithExceptions> m_rootList;
  /**
   * 0 means no problems, 1 means only overlap warnings, and 2 means at least one line was
   * rejected; Math.max keeps a warning from lowering an error.
   */
  private int m_errorLevel = 0;

  public int getErrorLevel() {
    return m_errorLevel;
  }

  public IPMaskList(String lines) {
    // Removing CR lets lines ending in CRLF parse the same as lines ending in LF.
    lines = Helper.replace(lines, "\r", "");

    IPMaskWithExceptions prev = null;
    // n is the largest dash count the next line may have, which is the depth of prev plus one, or
    // 0 while prev is null.
    int n = 0;

    m_rootList = new LinkedList<IPMaskWithExceptions>();

    // StringTokenizer skips empty lines, so every line has at least one character for charAt(0).
    StringTokenizer st = new StringTokenizer(lines, "\n");
    int i;

    m_parseResults = new StringBuffer("");
    IPMaskWithExceptions o = null;
    String c = "";

    while (st.hasMoreElements()) {
      String line = st.nextToken();
      if (line.charAt(0) == '#') {
        continue;
      }
      for (i = 0; line.charAt(i) == '-'; i++) {
	;
      }
      // A line may go at most one level deeper than the last accepted line; a rejected line leaves
      // prev and n unchanged.
      if (i > n) {
        m_errorLevel = 2;
	m_parseResults.append("<FONT color=red>" + line
			      + " &lt;-- exception level too deep</FONT><BR>\n");
	continue;
      } else if (i < n) {
        // Walking up through getParent leaves n equal to i, so prev becomes the parent for this
        // depth; this pop still applies if the line is rejected below.
        for (; n>i; n--) {
	    prev = prev.getParent();
	}
      }
      try {
	o = new IPMaskWithExceptions(line.substring(i), prev);
      } catch (NumberFormatException e) {
        m_errorLevel = 2;
        m_parseResults.append("<FONT color=red>" + line
			      + " &lt;-- cannot parse rule</FONT><BR>\n");
        continue;
      } catch (IMException e) {
        m_errorLevel = 2;
        m_parseResults.append("<FONT color=red>" + line
			      + " &lt;-- cannot parse rule: "
			      + e.getMessage() + "</FONT><BR>\n");
        continue;
      }

      LinkedList<IPMaskWithExceptions> aList = (prev == null ? m_rootList : prev.getExceptionList());
      ListIterator li = aList.listIterator();
      c = "";

      while (li.hasNext()) {
        IPMaskWithExceptions masko = (IPMaskWithExceptions) li.next();
        // Overlap with a sibling is only a warning and the line is still accepted; if several
        // siblings overlap, only the last one is named.
        if (o.contains(masko) ||
	    masko.contains(o)) {
          m_errorLevel = Math.max(m_errorLevel, 1);
          c = "<FONT color=red> &lt;-- (warning) not disjoint from " + masko.toString() + "</FONT>";
	}
      }
      // A child must be a strict subset of its parent: not contained, or containing the parent,
      // means the line is rejected.
      if (prev != null) {
	if (! prev.contains(o)) {
          m_errorLevel = 2;
 	  m_parseResults.append("<FONT color=red>" + line
				+ " &lt;-- not subset of parent</FONT><BR>\n");
	  continue;
        } else if (o.contains(prev)) {
          m_errorLevel = 2;
	  m_parseResults.append("<FONT color=red>" + line
				+ " &lt;-- same as parent</FONT><BR>\n");
	  continue;
        }
      }

      aList.add(o);

      // The echoed line gets n dashes, which after the pop equals its depth.
      for (i=0; i<n; i++) {
	m_parseResults.append("-");
      }
      m_parseResults.append(o.toString() + c + "<BR>\n");
      prev = o;
      n++;
    }
  }

  public String getParseResults() {
    return m_parseResults.toString();
  }

  /**
   * The first rule in list order that contains the mask decides. With A containing exception B,
   * which contains exception C, an address in C gives true, false and true again at the three
   * levels, so it is included, while an address in B but not in C is excluded.
   */
  boolean contains(LinkedList<IPMaskWithExceptions> aList, IPMask mask) {
    ListIterator li = aList.listIterator();

    while (li.hasNext()) {
      IPMaskWithExceptions masko = (IPMaskWithExceptions) li.next();
      if (masko.contains(mask)) {
        return ! contains(masko.getExceptionList(), mask);
      }
    }
    return false;
  }

  public boolean contains(IPMask mask) {
    return contains(m_rootList, mask);
  }

  /**
   * A host that cannot be parsed is logged at debug level and treated as not contained.
   */
  public boolean contains(String host) {
    IPMask mask;
    try {
      mask = new IPMask(host);
    } catch (IMException | NumberFormatException e) {
      Helper.DEBUG("IPMaskList.contains", Helper.throwable2String(e));
      return false;
    }

    return contains(m_rootList, mask);
  }
}
