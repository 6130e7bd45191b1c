/*
 * Builds the HTML for one checkbox cell of a study row. In local mode a checkbox is offered for
 * locally sourced rows. Otherwise it is offered for rows that are neither local nor staged, and it
 * is pre-checked when the retrieve manager flags the study for auto retrieve. All other rows get a
 * blank cell or, in debug mode, a check or cross image showing that flag.
 */
package mellevex.imtables;

import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.CheckboxAction;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;
import mellevex.util.StoreState;

import java.io.IOException;

public
class RelevantCheckbox extends CheckboxAction {

  boolean m_isLocal;
  boolean m_isDebug;
  boolean m_isWorklist;

  PriorRetrieveManager m_retrieveManager;

public
  RelevantCheckbox(TableProperties tprop, String name, String field, PriorRetrieveManager manager,
                   boolean isLocal, boolean isDebug) {
    this(tprop, name, field, manager, isLocal, isDebug, false);
  }

public
  RelevantCheckbox(TableProperties tprop, String  name, String  field, PriorRetrieveManager manager,
		   boolean isLocal, boolean isDebug, boolean isWorklist) {
    super(tprop, name, field, null);

    m_retrieveManager = manager;
    m_isLocal = isLocal;
    m_isDebug = isDebug;
    m_isWorklist = isWorklist;
  }

  public String
  getContent(IMSession session, Result res, String id)
    throws IOException {

    StringBuffer sBuf = new StringBuffer("");
    String date = null;

    String RSRC = res.getRecordSource();

    if (m_field != null) {
      date = res.getValue(m_field);
    }

    if (m_isLocal) {
      String stat = res.getValue("STAT", "---");
      // A local row gets a checkbox in worklist mode, or when its STAT value, which defaults to
      // "---", does not start with a dash.
      if (("LOCAL".equals(RSRC) && (m_isWorklist || stat.indexOf("-") != 0))) {
        sBuf.append(getCheckbox(m_name, date, false));
      }
      else {
        sBuf.append("&nbsp;");
      }
    }
    else {
      boolean isOld = false;
      String SYUI = res.getValue("SYUI");

      if (m_retrieveManager != null) {
	isOld = m_retrieveManager.isAutoRetrieveStudy(SYUI);
	/* here we use 'isOld' as an auto retrieve flag */
      }

      StoreState state = new StoreState(SYUI);
      try {
        // A load failure is swallowed, so the stage check below uses whatever the state holds and
        // falls back to "None" when the attribute is absent.
        state.load();
      } catch (IMException e) {};
      boolean isStaged = ("Staged".equals(state.getAttribute("StageState","None")));

      if (!"LOCAL".equals(RSRC) && !isStaged) {
        String value = res.getValue("RSRC");
        // The checkbox value joins the record source and the date with a space, so source "R1" and
        // date "D" give "R1 D", and a null date gives "R1 null".
        sBuf.append(getCheckbox(m_name, value + " " + date, isOld));
      }
      else {
        /* Do not check those that are already retrieved */
        if (m_isDebug) {
          if (isOld) {
            sBuf.append("<CENTER><IMG SRC=\"/imadmin/art/check.gif\" border=0></CENTER>");
          }
          else {
            sBuf.append("<CENTER><IMG SRC=\"/imadmin/art/cross.gif\" border=0></CENTER>");
          }
        }
        else
          sBuf.append("&nbsp;");
      }
    }
    return sBuf.toString();
  }
}
