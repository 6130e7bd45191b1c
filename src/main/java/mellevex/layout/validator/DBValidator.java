/*
 * Validates a form that edits one DBLayoutDataSource entry and reports the results to the user.
 * init captures the entry and its root record, and getValue reads fields from that record, falling
 * back to a per-instance cache of rows loaded from the DB. The assertion methods (filled, unique,
 * related orders, attachments, mandatory) append lines to m_warnings or m_errors. doErrors and
 * doWarnings render those lists either as marker-delimited text or as an HTML table whose Edit,
 * Continue, Cancel and Back links carry the entry saved through DBLDSEntry.writeFile. ignore and
 * noWarnings write into a per-page field of the root record, and ignore also logs through
 * SchedulerInterface. init must run before the other instance methods, because it sets m_entry,
 * m_rootRec and m_dbrecordMap.
 */
package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.RecordPointer;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This is an abstract extension of Validator working on a {@link DBLayoutDataSource}.
 * <UL>
 * <li>
 * Display methods start with prefix "do", i.e. {@link #doErrors} and {@link #doWarnings}.
 * <li>
 * Validation methods, i.e. {@link #shouldBeFilled(String[], String, String)}, {@link #mustBeFilled(String[], String, String)},
 * {@link #shouldBeUnique(String, String, String[], String, int)}, {@link #mustBeUnique(String, String, String[], String, int)},
 * {@link #shouldNotBeRelatedProcedures(String, String, String, String, String, String[])},
 * {@link #mustNotBeRelatedProcedures(String, String, String, String, String, String[])},
 * {@link #needAttachment}, {@link #mustHaveAttachment} and {@link #setMandatory(String, boolean)}.
 * </UL>
 */
public abstract class DBValidator extends Validator {

    /** The scheduler order table */
    protected static final String m_schOrderTable = IMEnv.getEnv("SCHEDULERORDERTBL");
    /** The scheduler patient table */
    protected static final String m_schPatientTable = IMEnv.getEnv("SCHEDULERPATIENTTBL");
    /** The scheduler device/procedure table */
    protected static final String m_schDeviceProcedureTable = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
    /** The scheduler device table */
    protected static final String m_schDeviceTable = IMEnv.getEnv("SCHEDULERDEVICETBL");
    /** The scheduler procedure table */
    protected static final String m_schProcedureTable = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
    /** The scheduler facility table */
    protected static final String m_schFacilityTable = IMEnv.getEnv("SCHEDULERFACILITYTBL");
    /** The scheduler order/referrer table */
    protected static final String m_schOrderReferrerTable = IMEnv.getEnv("SCHEDULERORDERREFERRERTBL");
    /** The scheduler referrer table */
    protected static final String m_schReferrerTable = IMEnv.getEnv("SCHEDULERREFERRERTBL");
    /** The scheduler patient/insurer table */
    protected static final String m_schPatientInsurerTable = IMEnv.getEnv("SCHEDULERPATIENTINSURERTBL");
    /** The scheduler insurer table */
    protected static final String m_schInsurerTable = IMEnv.getEnv("SCHEDULERINSURERTBL");
    /** The scheduler order/insurer table */
    protected static final String m_schOrderInsurerTable = IMEnv.getEnv("SCHEDULERORDERINSURERTBL");
    /** The scheduler procedure inter-relation table */
    protected static final String m_schProcedureInterRelationTable = IMEnv.getEnv("SCHEDULERINTERTBL");
    /** The scheduler procedure/ICD9 table */
    protected static final String m_schProcedureICD9Table = IMEnv.getEnv("SCHEDULERPROCEDUREICD9TBL");
    /** The scheduler ICD9 table */
    protected static final String m_schICD9Table = IMEnv.getEnv("SCHEDULERICD9TBL");

    /** Page names used for the edit and list links of colliding records. */
    protected static final String m_orderPage = "orderPage";
    /**
     * handleCollidingRecords compares these names to pick its default entity word and display
     * fields. A page that matches none of them, m_orderPage included, gets the order defaults, and
     * m_orderPage also makes it call SchedulerInterface.joinAll.
     */
    protected static final String m_patientPage = "patientPage";
    protected static final String m_devicePage = "devicePage";
    protected static final String m_facilityPage = "facilityPage";
    protected static final String m_procedurePage = "procedurePage";
    protected static final String m_insurerPage = "insurerPage";
    protected static final String m_referrerPage = "referrerPage";

    /** The entry of the current {@link DBLayoutDataSource}.<br>
        Initialized from the parameter of {@link #init}, i.e. initialized as
        <br><code>((DBLayoutDataSource)dataSource).getEntry()</code>
    */
    protected DBLDSEntry m_entry;
    /** The current root record from the current {@link #m_entry} */
    protected DBLDSRecord m_rootRec;
        /** A set of records accessed from the DB.
            <p>
            Used by {@link #getDBValue}.
        */
        protected Map<RecordPointer,DBLDSRecord> m_dbrecordMap;

    /**
     * Turns a column id into its UI name through IMBaseFieldManager. The result is used as the
     * label in every message that names a field.
     */
    protected static String getLabel(String f) {
        return IMBaseFieldManager.staticGetUiName(f);
    }

    /** Initialize this instance */
    @Override
    public void init(LayoutDataSource ds, LayoutRoot lr) {
        // The superclass is initialised first and the source type is checked next, so a non-DB
        // source fails here instead of later with a ClassCastException.
        super.init(ds, lr);
        if(!(ds instanceof DBLayoutDataSource)) {
            throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with "+ds+").");
        }
        m_entry = ((DBLayoutDataSource)ds).getEntry();
        // A source without an entry is rejected, because every assertion reads through m_rootRec.
        if(m_entry == null) throw new RuntimeException("Missing entry in presented DBLayoutDataSource.");
        m_rootRec = m_entry.getRootRecord();
        // A fresh cache on each init keeps rows loaded for an earlier entry from answering lookups
        // for the new one.
        m_dbrecordMap = new HashMap<>();
    }

	/** Access DB for a value of a field, even if that value is not presented in the layout source.
        Such value is searched in the DB and stored in {@link #m_dbrecordMap}.
        Used ONLY by {@link #getValue}. 
    */
	protected String getDBValue(DBLDSRecord rec, String fieldId) throws SQLException {
        // Returns a field of the stored version of rec's row, loading that row once and reusing it
        // for later calls with the same table and id.
        String id = rec.m_srowID;
        // Row ids starting with "new" have no DB row yet, so the result is "" and no query runs.
        if(id.startsWith("new")) return "";
        RecordPointer rp = new RecordPointer(rec.m_stable,id);
        // The cache is keyed by table and row id. A row is read with initFromDB only on its first
        // lookup, and later fields of the same row come from the cached copy.
        if(!m_dbrecordMap.containsKey(rp)) {
            DBLDSRecord r1 = new DBLDSRecord(rec.m_stable,m_entry);
            r1.initFromDB(id);
            m_dbrecordMap.put(rp,r1);
        }
        DBLDSRecord ar = m_dbrecordMap.get(rp);
        // A field missing from the stored row yields "".
        return ar.getCurrentValue(fieldId,"");
    }

    /** Gets a field value by its colId.
    @see #m_rootRec
    @see #getDBValue
    @see #m_dbrecordMap
    */
    @Override
    public String getValue(String fieldId) {
        // The null default tells "field not in the layout" apart from an empty value. Only the
        // first case goes to the DB.
        String val = m_rootRec.getCurrentValue(fieldId,null);
        if(val==null) {
            try {
                // On SQLException the error is only logged and null is returned. A new root record
                // gives "" instead, through getDBValue.
                val = getDBValue(m_rootRec, fieldId);
            } catch(SQLException ex) {
                Helper.DEBUG("DBValidator.getValue", Helper.toString(ex));
            }
        }
        return val;
    }

    /**
     * Builds a RecordIterator over the root record, limited by the given table prefix.
     */
    protected RecordIterator getIterator(String tablePrefix) {
        return new RecordIterator(this, m_rootRec, tablePrefix);
    }
    
    /**
     * Wraps the condition strings and their parameters in a DBIterator. The instance state is not
     * involved.
     */
    protected DBIterator getDBIterator(String[] condition, Properties params) {
        return new DBIterator(condition, params);
    }

    /** Displays errors */
    @Override
    protected void doErrors(IMSession s, LayoutDataSource lds, MessageList merror, String edit_Orig)
    {
      // The data source is checked here as well as in init, because this method receives its own
      // source argument.
      if(!(lds instanceof DBLayoutDataSource)) {
          throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with "+lds+").");
      }
      try {
        DBLDSEntry entry = ((DBLayoutDataSource)lds).getEntry();
        // cBack, cOpOrig and isNew are copied from the request into the Edit link, so the edit
        // page returns to the same place.
        String back_orig = s.request.getParameter("cBack");
        String opOrig = s.request.getParameter("cOpOrig");
        String isNew = s.request.getParameter("isNew");
        String displayType = s.imRequest.getVal("cDisplayType","");
        // "Nothing" suppresses all output, and the errors stay unreported on this response.
        if("Nothing".equals(displayType)) return;
        // TextOnly writes machine-readable lines: #Result=VALIDATEERRORS, then #ValidateErrors=,
        // one line per text message, and #ValidateErrorsEnd. If there are no text messages nothing
        // is printed. This mode reads sizeText/getText, while the HTML branch reads size/get.
        if("TextOnly".equals(displayType)) {
            if(merror.sizeText() > 0) {
                s.out.println("#Result=VALIDATEERRORS");
                s.out.println("#ValidateErrors=");
                for(int i=0; i < merror.sizeText(); i++) {
                    s.out.println(merror.getText(i));
                    Helper.DEBUG("doErrors","msg: " +merror.getText(i));
                }
                s.out.println("#ValidateErrorsEnd");
            }

        }else{
         // The current entry is written out, and its name goes into the Edit link as cEntryName so
         // the edit page can reload the unsaved values.
         String name = DBLDSEntry.writeFile(s, entry);
         // With no edit URL given, the default is this same request URI on s.httpx_host with
         // cOp=Edit. The query parameters below are then appended with '&'.
         if(edit_Orig==null || edit_Orig.length()==0)
            edit_Orig = s.httpx_host + s.request.getRequestURI() + "?cOp=Edit";
         // Only cBack is URL-encoded, because it holds a URL itself. opOrig and isNew are appended
         // as they are, so a missing parameter shows up as the text "null".
         String urlToEdit = edit_Orig + "&cEntryName=" + name + "&cBack=" + Helper.URLEncode(back_orig) + "&cOpOrig=" + opOrig + "&isNew=" + isNew;
         s.out.println("<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>");
         s.out.println("<TR>"+
                       Helper.header3D("Errors")+
                       "</TR><TR><TD bgcolor=white>" +
                       "<font color=\"black\" size=\"4\">"+
                       "<br>");
         for(int i=0; i < merror.size(); i++) {
            s.out.println(merror.get(i));
         }
         s.out.println("</TD></TR><TD bgcolor=\"#cccccc\" align=right><BR>");
         // Each URL is HTML-encoded because it is placed inside an href attribute.
         s.out.println("&nbsp;&nbsp;<A href=\"" + Helper.htmlEncode(urlToEdit) + "\">");
         s.out.println(Button.getJsButton(s, "Edit", "")+ "</A>&nbsp;&nbsp;");
         s.out.println("<A href=\"" + Helper.htmlEncode(back_orig) + "\">");
         // For "FromList" the link back to cBack is labelled Back, and otherwise Cancel. Both
         // point to the same URL.
         if(!"FromList".equals(displayType)) {
             s.out.println(Button.getJsButton(s, "Cancel", "")+ "</A>&nbsp;&nbsp;</font></TD></TR>");
         }else{
             s.out.println(Button.getJsButton(s, "Back", "")+ "</A>&nbsp;&nbsp;</font></TD></TR>");
         }
         s.out.println("<TR><TD height=18 bgcolor=\"#cccccc\" ");
         s.out.println("background=\"/cases/art/fieldblock.gif\">");
         s.out.println("<IMG src=\"/cases/art/spacer.gif\"></td>");
         s.out.println("</TR></TABLE>");
         s.out.println("</CENTER>");
        }
      } catch(Throwable e) {
         // Any failure, including the output writes, is rethrown unchecked with the full stack
         // text as its message.
         throw new RuntimeException(Helper.throwable2String(e));
      }
    }

    /** Displays warnings. */
    @Override
    protected void doWarnings(IMSession s, LayoutDataSource lds, MessageList mwarn, String edit_Orig, String cont_Orig)
    {
      // This is the same source check as in doErrors, applied to this method's own argument.
      if(!(lds instanceof DBLayoutDataSource)) {
          throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with "+lds+").");
      }
      try {
        DBLDSEntry entry = ((DBLayoutDataSource)lds).getEntry();
        String back_orig = s.request.getParameter("cBack");
        String opOrig = s.request.getParameter("cOpOrig");
        String isNew = s.request.getParameter("isNew");
        String displayType = s.imRequest.getVal("cDisplayType","");
        // As in doErrors, "Nothing" prints nothing and TextOnly prints the #ValidateWarnings block
        // only when text messages exist.
        if("Nothing".equals(displayType)) return;
        if("TextOnly".equals(displayType)) {
            if(mwarn.sizeText() > 0) {
                s.out.println("#Result=VALIDATEWARNINGS");
                s.out.println("#ValidateWarnings=");
                for(int i=0; i < mwarn.sizeText(); i++) {
                    s.out.println(mwarn.getText(i));
                    Helper.DEBUG("doWarnings","msg: " +mwarn.getText(i));
                }
                s.out.println("#ValidateWarningsEnd");
            }

        }else{
         // The entry is saved so both the Edit link and the Continue link can reload it through
         // cEntryName.
         String name = DBLDSEntry.writeFile(s, entry);
        
         if(edit_Orig==null || edit_Orig.length()==0)
            edit_Orig = s.httpx_host + s.request.getRequestURI() + "?cOp=Edit";
         String urlToEdit = edit_Orig + "&cEntryName=" + name + "&cBack=" + Helper.URLEncode(back_orig) + "&cOpOrig=" + opOrig + "&isNew=" + isNew;
         
         // With no continue URL given, the default repeats the operation of the pressed button,
         // read with s.getButtonParam("cOp"), on the same URI.
         if(cont_Orig==null || cont_Orig.length()==0) {
             cont_Orig = s.httpx_host + s.request.getRequestURI() + "?cOp=" + s.getButtonParam("cOp");
        }
         // The Continue link carries the same parameters as the Edit link plus cIgnoreWarns=true.
         // That flag is the only difference between the two links.
         String urlToContinue = cont_Orig + "&cEntryName=" + name + "&cBack=" + Helper.URLEncode(back_orig) + "&cOpOrig=" + opOrig + "&isNew=" + isNew + "&cIgnoreWarns=true";
         
         s.out.println("<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>");
         s.out.println("<TR>"+
                       Helper.header3D("Warnings")+
                       "</TR><TR><TD bgcolor=white>"+
                       "<font color=\"black\" size=\"4\">"+
                       "<br>");
         for(int i=0; i < mwarn.size(); i++) {
            s.out.println(mwarn.get(i));
            // The HTML branch also logs every message, while doErrors logs only in TextOnly mode.
            Helper.DEBUG("doWarnings","msg: " + mwarn.get(i));
         }
         s.out.println("</TD></TR><TD bgcolor=\"#cccccc\" align=right><BR>");
         // Continue is offered only when not coming from a list. From a list the user gets just
         // Edit and Back.
         if(!"FromList".equals(displayType)) {
             s.out.println("&nbsp;&nbsp;<A href=\"" + Helper.htmlEncode(urlToContinue) + "\">");
             s.out.println(Button.getJsButton(s, "Continue", "")+ "</A>&nbsp;&nbsp;");            
         }
         s.out.println("<A href=\"" + Helper.htmlEncode(urlToEdit) + "\">");
         s.out.println(Button.getJsButton(s, "Edit", "")+ "</A>&nbsp;&nbsp;");
         s.out.println("<A href=\"" + Helper.htmlEncode(back_orig) + "\">");
         if(!"FromList".equals(displayType)) {
             s.out.println(Button.getJsButton(s, "Cancel", "")+ "</A>&nbsp;&nbsp;</font></TD></TR>");
         }else{
             s.out.println(Button.getJsButton(s, "Back", "")+ "</A>&nbsp;&nbsp;</font></TD></TR>");
         }
         s.out.println("<TR><TD height=18 bgcolor=\"#cccccc\" ");
         s.out.println("background=\"/cases/art/fieldblock.gif\">");
         s.out.println("<IMG src=\"/cases/art/spacer.gif\"></td>");
         s.out.println("</TR></TABLE>");
         s.out.println("</CENTER>");
        }
      } catch(Throwable e) {
         // Any failure is rethrown unchecked with the stack text, as in doErrors.
         throw new RuntimeException(Helper.throwable2String(e));
      }
    }

    // ======================= Asserting methods ==================================
    
    /** Asserts the field to be not empty. */
    protected void shouldBeFilled(String[] fields) {
        // Checks without a section header or lead message, and adds warnings for empty fields.
        shouldBeFilled(fields, null, null);
    }
    
    /** Asserts the fields to be not empty. */
    protected void shouldBeFilled(String[] fields, String sectionHeader) {
        shouldBeFilled(fields, sectionHeader, null);
    }

    /** Asserts the fields to be not empty. */
    protected void shouldBeFilled(String[] fields, String sectionHeader, String message) {
        // An empty message counts as no message, so no framed block is produced for it.
        if(message!=null && message.length()==0) message = null;
        // The separator and the message are added once, before the first empty field. The closing
        // separator is added only if that opening was added. Example: for fields {A,B,C} where A
        // and C are empty and the message is "M", the warnings are: separator, "M", the line for
        // A, the line for C, separator.
        boolean msgPresented = false;
        for(int i=0; i<fields.length; ++i) {
            if(isEmpty(m_rootRec, fields[i])) {
                if(!msgPresented && message!=null) {
                    msgPresented = true;
                    m_warnings.addEx("------------------------------------------");
                    m_warnings.add(message);
                }
                // The section header, if given, is appended as " in <header>". Example: "The field
                // \"Name\" should not be empty in Details."
                m_warnings.add("The field \""+IMBaseFieldManager.staticGetUiName(fields[i])+"\" should not be empty"+(sectionHeader==null?"":(" in "+sectionHeader))+".");
            }
        }
        if(msgPresented) {
            m_warnings.addEx("------------------------------------------");
        }
    }

    /** Called to respond to ignore. For scheduler pages this validator logs the ignored messages
        via {@link SchedulerInterface#logIntoTable}. */
    @Override
    protected void ignore(IMSession s, LayoutDataSource lds, MessageList mwarn, String edit_Orig, String schedulerAction) {
        // Only edit_Orig values starting with "sch" are handled, and only when text messages
        // exist. Otherwise nothing is set or logged. edit_Orig must not be null.
        if(!(lds instanceof DBLayoutDataSource)) {
            throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with "+lds+").");
        }
        DBLayoutDataSource dblds = (DBLayoutDataSource)lds;
        DBLDSRecord rootRec = dblds.getEntry().getRootRecord();
        if(edit_Orig.startsWith("sch")) {
            if(mwarn.sizeText() > 0) {
                Properties p= new Properties(); 
                // Example: schedulerAction "warning" with edit_Orig "schDevice" gives
                // "warning&schDevice", which is stored in 0DWF below.
                String fullSchedulerAction = schedulerAction+"&"+edit_Orig;
                if(edit_Orig.equals("schPatient") || edit_Orig.equals("schPatient.CheckIn")) {
                    // Each page fills the log properties from its own entity and stores the action
                    // in that page's field of the root record. An "sch" page not listed here is
                    // still logged, but without entity fields and without setting a record field.
                    SchedulerInterface.makeLogFieldsFromPatient(s,"",p,dblds); 
                    rootRec.setValue("0PWF",fullSchedulerAction);
                } else if (edit_Orig.equals("schOrder") || edit_Orig.equals("schOrder.CheckIn") 
                        || edit_Orig.equals("schOrder.CheckOut") || edit_Orig.equals("schOrder.Cancel") ) {
                    SchedulerInterface.makeLogFieldsFromOrder(s,"",p,dblds); 
                    rootRec.setValue("0ZWF",fullSchedulerAction);
                } else if(edit_Orig.equals("schDevice")) {
                    SchedulerInterface.makeLogFieldsFromDevice(s,"",p,dblds); 
                    rootRec.setValue("0DWF",fullSchedulerAction);
                } else if(edit_Orig.equals("schFacility")) {
                    SchedulerInterface.makeLogFieldsFromFacility(s,"",p,dblds); 
                    rootRec.setValue("0FWF",fullSchedulerAction);
                } else if(edit_Orig.equals("schInsurer")) {
                    SchedulerInterface.makeLogFieldsFromInsurer(s,"",p,dblds); 
                    rootRec.setValue("0IWF",fullSchedulerAction);
                } else if(edit_Orig.equals("schProcedure")) {
                    SchedulerInterface.makeLogFieldsFromProcedure(s,"",p,dblds); 
                    rootRec.setValue("0HWF",fullSchedulerAction);
                } else if(edit_Orig.equals("schReferrer")) {
                    SchedulerInterface.makeLogFieldsFromReferrer(s,"",p,dblds); 
                    rootRec.setValue("0XWF",fullSchedulerAction);
                }
                
                // Only the exact action "warning" logs as PassWarning. Any other value, null
                // included, logs as PassError.
                if("warning".equals(schedulerAction)) {
                    p.setProperty("0LAC","PassWarning");
                } else {
                    p.setProperty("0LAC","PassError");
                }
                String text = "";
                // The message texts go into 0LIN one right after another, in list order.
                for(int i=0; i<mwarn.sizeText(); i++) {
                    Helper.DEBUG("ignore", "Log Info num: " +i+" text:"+mwarn.getText(i)+"\n");
                    text = text + mwarn.getText(i);
                }
                p.setProperty("0LIN", text);
                Helper.DEBUG("ignore", "Log Info String: " +text);
                SchedulerInterface.logIntoTable(s, p);  
            }
        }
    }
    
    /** Called to respond to no warnings. This validator sets the warning field
        of the root record to "no".
    */
    @Override
    protected void noWarnings(IMSession s, LayoutDataSource lds, String edit_Orig ) {
        // noWarnings needs a DB source like the other handlers.
        if(!(lds instanceof DBLayoutDataSource)) {
            throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with "+lds+").");
        }
        DBLayoutDataSource dblds = (DBLayoutDataSource)lds;
        DBLDSRecord rootRec = dblds.getEntry().getRootRecord();
        // This uses the same page-to-field mapping as ignore but stores "no". Pages that match
        // none of these leave the record unchanged. edit_Orig must not be null.
        if(edit_Orig.equals("schPatient") || edit_Orig.equals("schPatient.CheckIn")) {
            rootRec.setValue("0PWF","no");
        } else if (edit_Orig.equals("schOrder") || edit_Orig.equals("schOrder.CheckIn") 
                || edit_Orig.equals("schOrder.CheckOut") || edit_Orig.equals("schOrder.Cancel") ) {
            rootRec.setValue("0ZWF","no");
        }  else if(edit_Orig.equals("schDevice")) {
            rootRec.setValue("0DWF","no");
        } else if(edit_Orig.equals("schFacility")) {
            rootRec.setValue("0FWF","no");
        } else if(edit_Orig.equals("schInsurer")) {
            rootRec.setValue("0IWF","no");
        } else if(edit_Orig.equals("schProcedure")) {
            rootRec.setValue("0HWF","no");
        } else if(edit_Orig.equals("schReferrer")) {
            rootRec.setValue("0XWF","no");
        }
    }
    
    /** This method asserts that the specified attachment is presented in the designated entity.
        Makes warning if it has not.
    */
    protected void needAttachment(String attachmentTitle, String rootTable, String filename) {
        // The attachment is looked up under the given table and the root record's row id. A null
        // result counts as missing. Example: title "Consent form" and file "consent.pdf" give
        // "Consent form, and attachment not found: consent.pdf".
        if (AttachmentManager.getFile(rootTable, m_rootRec.m_srowID, filename) == null) {
            m_warnings.add(attachmentTitle+", and attachment not found: "+filename);
        }
    }
    
    /** Same as {@link #needAttachment}. */
    protected void shouldHaveAttachment(String attachmentTitle, String rootTable, String filename) {
        // shouldHaveAttachment simply delegates, so its message also goes to m_warnings.
        needAttachment(attachmentTitle, rootTable, filename);
    }
    
    /** This method asserts that the specified attachment is presented in the designated entity.
        Makes error if it has not.
        @see #needAttachment
    */
    protected void mustHaveAttachment(String attachmentTitle, String rootTable, String filename) {
        // Uses the same lookup and text as needAttachment, but the message goes to m_errors and
        // blocks instead of warning.
        if (AttachmentManager.getFile(rootTable, m_rootRec.m_srowID, filename) == null) {
            m_errors.add(attachmentTitle+", and attachment not found: "+filename);
        }
    }
    
    /** Checks is the field empty or not. Counts a field as empty if its value is empty (''),
        one dash (-) or three dashes (---), or if it is "*" for an enumeration type.
    */
    private boolean isEmpty(DBLDSRecord rec, String fieldId) {
        // The "" default makes a field missing from the root record count as empty.
        String val = rec.getCurrentValue(fieldId,"");
        if(""    .equals(val) ||
           "-"   .equals(val) ||
           "---" .equals(val)) {
            return true;
        } else {
            // "*" counts as empty only for fields whose type is IMTypeEnum. For any other type "*"
            // is a real value. Example: "*" in an enum field is empty, and "*" in a text field is
            // filled.
            if("*".equals(val) && (IMType.getTypeForColid(fieldId) instanceof IMTypeEnum)) {  // IMTypeEnum for uninitialized
               return true;
            } else {
               return false;
            }
        }
    }
    
    /** Asserts the field to be not empty. */
    protected void mustBeFilled(String[] fields) {
        // The error counterpart of shouldBeFilled(String[]). It has no header and no lead message.
        mustBeFilled(fields, null, null);
    }
    
    /** Asserts the fields to be not empty. */
    protected void mustBeFilled(String[] fields, String sectionHeader) {
        mustBeFilled(fields, sectionHeader, null);
    }
    
    /** Asserts the fields to be not empty. */
    protected void mustBeFilled(String[] fields, String sectionHeader, String message) {
        // This follows the same framing rules as shouldBeFilled, but every line goes to m_errors
        // and the text reads "must not be empty".
        if(message!=null && message.length()==0) message = null;
        boolean msgPresented = false;
        for(int i=0; i<fields.length; ++i) {
            if(isEmpty(m_rootRec, fields[i])) {
                if(!msgPresented && message!=null) {
                    msgPresented = true;
                    m_errors.addEx("------------------------------------------");
                    m_errors.add(message);
                }
                m_errors.add("The field \""+IMBaseFieldManager.staticGetUiName(fields[i])+"\" must not be empty"+(sectionHeader==null?"":(" in "+sectionHeader))+".");
            }
        }
        if(msgPresented) {
            m_errors.addEx("------------------------------------------");
        }
    }
    
    /**
     * Warns when the patient already has an order for this procedure in the daysBefore days up to
     * startDate.
     */
    protected void shouldNotBeRelatedProcedures(String idPatient,
                                                String idProcedure,
                                                String daysBefore,
                                                String startDate,
                                                String message,
                                                String[] fieldsToDisplay) {
        handleRelatedProcedures(idPatient, idProcedure, daysBefore, startDate, message, fieldsToDisplay, true);
    }
    
    /**
     * The same lookup as shouldNotBeRelatedProcedures, with the findings reported as errors.
     */
    protected void mustNotBeRelatedProcedures(String idPatient,
                                                String idProcedure,
                                                String daysBefore,
                                                String startDate,
                                                String message,
                                                String[] fieldsToDisplay) {
        handleRelatedProcedures(idPatient, idProcedure, daysBefore, startDate, message, fieldsToDisplay, false);
    }
    
    protected void handleRelatedProcedures(String idPatient,
                                           String idProcedure,
                                           String daysBefore,
                                           String startDate,
                                           String message,
                                           String[] fieldsToDisplay, boolean toWarnings) {
        try {
            // The window starts daysBefore days before startDate. Example: daysBefore "7" makes
            // the window start seven days earlier. A non-numeric daysBefore throws here and ends
            // in the catch below.
            GregorianCalendar firstStartDate = SchedulerInterface.getCalendarFromDate(startDate);
            firstStartDate.add(GregorianCalendar.DATE, -(Integer.parseInt(daysBefore)));
            String fromDate = SchedulerInterface.calcDayTimeStr(firstStartDate);

            Properties p = new Properties();
            // The range string "(from-start)()()" is given to createFilterClause as the condition
            // on 0ZSS. The generated clause is appended after the fixed conditions.
            String option = "("+fromDate+"-"+startDate+")()()";
            p.setProperty("0ZSS",option); 
            String filter = IMBaseFieldManager.DEFAULTFIELDMANAGER.createFilterClause(p);
            
            // Orders with the same patient id (0ZPI) and procedure id (0ZRI) are matched, 0ZST is
            // compared with the literal '-20', and the current row is excluded by its id.
            String query = "select * from "+
                    IMEnv.getEnv("SCHEDULERORDERTBL") +
                    " where "+ IMBaseFieldManager.staticGetDbName("0ZPI") +
                    " = ? AND "+ IMBaseFieldManager.staticGetDbName("0ZRI") +
                    " = ? AND "+ IMBaseFieldManager.staticGetDbName("0ZST") +
                    " >= '" + "-20" + "' AND "+m_rootRec.m_sIDfieldDbName+" != ?" +
                    filter; 
            Helper.DEBUG("handleRelatedProcedures","query:"+query);
            PreparedStatement statement = IMEnv.getDB().prepareStatement(query);
            // Parameters are bound in the order of the placeholders: patient, procedure, then the
            // root row id to exclude.
            statement.setString(1, idPatient);
            statement.setString(2, idProcedure);
            statement.setString(3, m_rootRec.m_srowID);
            ResultSet resultSet = statement.executeQuery();
            if(resultSet != null)  {
                // The row count comes from jumping to the last row and reading its number. The
                // cursor is then rewound so the loop below sees every row.
                resultSet.last();
                int rowCount = resultSet.getRow();
                resultSet.beforeFirst();

                if(rowCount > 0) {
                    String header = "";
                    // The header wording depends on the count: exactly one row gives the singular,
                    // more give the plural.
                    if(rowCount == 1) header = "A related Order is found.";
                    else header = "Related Orders are found.";

                    if(toWarnings) {
                        m_warnings.add(header);
                        // The caller's message comes right after the header, and one line per
                        // order follows.
                        m_warnings.add(message);
                    } else {
                        m_errors.add(header);
                        m_errors.add(message);
                    }

                    while(resultSet.next())
                    {
                        String allAttrs = "";
                        for(int i = 0; i < fieldsToDisplay.length; i++){
                            String fieldId = fieldsToDisplay[i];
                            String label = getLabel(fieldId);
                            IMType imt = IMType.getTypeForColid(fieldId);
                            String orgValue = IMType.getValueFromRS(resultSet, IMBaseFieldManager.staticGetDbName(fieldId));
                            // Null columns are skipped, and the others are joined with " --- ".
                            // Example: fields {A,B} with values a and b give "A-label: a-text ---
                            // B-label: b-text".
                            if(orgValue != null)
                            {
                                if(!"".equals(allAttrs))allAttrs = allAttrs + " --- ";
                                allAttrs = allAttrs + label + ": " + imt.displayText(orgValue);
                            }

                        }
                        if(toWarnings) m_warnings.add(allAttrs);
                        else m_errors.add(allAttrs);
                    }
                    // A separator closes the block whenever at least one order was listed.
                    if(toWarnings) m_warnings.add("---------------------------------------------------");
                    else m_errors.add("---------------------------------------------------");
                }
            }
            statement.close();
        } catch(Throwable e) {
           // Any failure, from date parsing to SQL, is only logged. The check then adds no
           // message, so the save is not blocked.
           Helper.DEBUG("Exception in handleRelatedProcedures: ", Helper.throwable2String(e));
        }
    }

        /**
         * The defaults are a list limit of 4 and an entity and display fields chosen later from
         * the page.
         */
        protected void shouldBeUnique(String fieldId, String page) {
            shouldBeUnique(fieldId,page,null,null,4);
        }
        
        protected void shouldBeUnique(String fieldId, String page, String[] fieldsToDisplay) {
            shouldBeUnique(fieldId,page,fieldsToDisplay,null,4);
        }
        
        protected void shouldBeUnique(String fieldId, String page, String[] fieldsToDisplay, String entity) {
            shouldBeUnique(fieldId,page,fieldsToDisplay,entity,4);
        }
        
        /**
         * The field's UI name serves as the label in the header, for example "There is a patient
         * with the same <label>.".
         */
        protected void shouldBeUnique(String fieldId, String page, String[] fieldsToDisplay, String entity, int listLimit) {
            handleCollidingRecords(entity, fieldId, getLabel(fieldId), fieldsToDisplay, page, listLimit, true);
        }

        /**
         * The error counterpart of shouldBeUnique, with the same defaults.
         */
        protected void mustBeUnique(String fieldId, String page) {
            mustBeUnique(fieldId,page,null,null,4);
        }
        
        protected void mustBeUnique(String fieldId, String page, String[] fieldsToDisplay) {
            mustBeUnique(fieldId,page,fieldsToDisplay,null,4);
        }
        
        protected void mustBeUnique(String fieldId, String page, String[] fieldsToDisplay, String entity) {
            mustBeUnique(fieldId,page,fieldsToDisplay,entity,4);
        }
        
        /**
         * Collisions are added to m_errors instead of m_warnings.
         */
        protected void mustBeUnique(String fieldId, String page, String[] fieldsToDisplay, String entity, int listLimit) {
            handleCollidingRecords(entity, fieldId, getLabel(fieldId), fieldsToDisplay, page, listLimit, false);
        }

        /**
         * This overload reports to warnings.
         */
        protected void handleCollidingRecords(String entity, String fieldId, String labelId, String[] fieldsToDisplay, String page, int listLimit) {
            handleCollidingRecords(entity, fieldId, labelId, fieldsToDisplay, page, listLimit, true);
        }
        
        protected void handleCollidingRecords(String entity, String fieldId, String labelId, String[] fieldsToDisplay, String page, int listLimit, boolean toWarnings) {
            // An empty value skips the check. Empty fields are never reported as duplicates.
            String mrn = m_rootRec.getCurrentValue(fieldId, "");
            if(!"".equals(mrn)) {
                try {
                    // The query searches the root record's own table for rows with the same value
                    // in fieldId, other than the current row.
                    String query = "select * from "+
                                        m_rootRec.m_stable +
                                        " where "+ IMBaseFieldManager.staticGetDbName(fieldId) +
                                        " = ? AND "+m_rootRec.m_sIDfieldDbName+" != ?";
                    Helper.DEBUG("handleCollidingRecords","query:"+query);
                    PreparedStatement statement = IMEnv.getDB().prepareStatement(query);
                    statement.setString(1, mrn);
                    statement.setString(2, m_rootRec.m_srowID);
                    ResultSet resultSet = statement.executeQuery();
                    if(resultSet != null) {
                        resultSet.last();
                        int rowCount = resultSet.getRow();
                        resultSet.beforeFirst();

                        if(rowCount > 0) {
                            // Defaults are resolved only after a collision is found, and only
                            // where the caller passed null. Example: a null entity on m_devicePage
                            // becomes "device", with 0DNA displayed.
                            if(m_patientPage.equals(page)) {
                                if(entity==null) entity = "patient";
                                if(fieldsToDisplay==null) fieldsToDisplay = new String[]{"0NAM"};
                            } else if(m_devicePage.equals(page)) {
                                if(entity==null) entity = "device";
                                if(fieldsToDisplay==null) fieldsToDisplay = new String[]{"0DNA"};
                            } else if(m_procedurePage.equals(page)) {
                                if(entity==null) entity = "procedure";
                                if(fieldsToDisplay==null) fieldsToDisplay = new String[]{"0HNA"};
                            } else if(m_facilityPage.equals(page)) {
                                if(entity==null) entity = "facility";
                                if(fieldsToDisplay==null) fieldsToDisplay = new String[]{"0FNA"};
                            } else if(m_insurerPage.equals(page)) {
                                if(entity==null) entity = "insurance provider";
                                if(fieldsToDisplay==null) fieldsToDisplay = new String[]{"0INA"};
                            } else if(m_referrerPage.equals(page)) {
                                if(entity==null) entity = "referring physician";
                                if(fieldsToDisplay==null) fieldsToDisplay = new String[]{"0XNA"};
                            } else {
                                if(entity==null) entity = "order";
                                if(fieldsToDisplay==null) fieldsToDisplay = new String[]{"0NAM","0HNA"};
                            }
                            String header = ""; 
                            // Example: entity "device", label "Name" and three rows give "There
                            // are a few devices with the same Name.".
                            if(rowCount==1) header = "There is a "+entity+" with the same "+labelId+".";
                            else header = "There are a few "+entity+"s with the same "+labelId+".";
                            if(toWarnings) {
                                m_warnings.add("");
                                m_warnings.add(header);
                            } else {
                                m_errors.add("");
                                m_errors.add(header);
                            }
                
                            while(resultSet.next())
                            {
                                String allAttrs = "";
                                // The colliding row's id is used both to load its displayed fields
                                // and as the key in its edit link.
                                String id = resultSet.getString(m_rootRec.m_sIDfieldDbName);
                                for(int i = 0; i < fieldsToDisplay.length; ++i){
                                    String findid = fieldsToDisplay[i];
                                    // A layout source is built for the colliding row for each
                                    // displayed field. For m_orderPage, joinAll links the related
                                    // tables so fields outside the order table can be read.
                                    DBLayoutDataSource lds = new DBLayoutDataSource(getSession(), null, m_rootRec.m_stable, m_rootRec.m_sIDfield, id);
                                    Helper.DEBUG("handleCollidingRecords","rootrec table: " +m_rootRec.m_stable);
                                    if(m_orderPage.equals(page)) {
                                       SchedulerInterface.joinAll(lds);
                                    }
                                    String schLabel = lds.getTableFor(findid);
                                    String prefix = IMBaseFieldManager.getTablePrefix(schLabel);
                                    // The label is prefixed with the table prefix of the table
                                    // that holds the field, so fields from joined tables can be
                                    // told apart.
                                    schLabel = prefix + getLabel(findid);
                                    IMType imt = IMType.getTypeForColid(findid);
                                    String orgValue = lds.getValue(findid);
                                    if(orgValue != null) {
                                        if(!"".equals(allAttrs)) allAttrs = allAttrs + " --- ";
                                        allAttrs = allAttrs + schLabel + ": " + imt.displayText(orgValue);
                                    }
                                }
                                // Each row's attribute line goes in with addEx, while the header
                                // uses add.
                                if(toWarnings) m_warnings.addEx(allAttrs);
                                else m_errors.addEx(allAttrs);
                                // Per-row edit links appear only when there are fewer rows than
                                // listLimit. Example: with the limit of 4, three collisions give
                                // three "Edit this" links.
                                if(rowCount < listLimit) {
                                   Properties p= new Properties(); 
                                   p.setProperty(m_rootRec.m_sIDfield, id);
                                   if(toWarnings) {
                                       m_warnings.addLink(this, page, "edit", p, "Edit this "+entity+" instead");
                                   } else {
                                       m_errors.addLink(this, page, "edit", p, "Edit this "+entity+" instead");
                                   }
                                   
                                }
                            }
                            // At or above the limit, a single list link filtered on fieldId =
                            // value replaces the per-row links. Example: four collisions with
                            // limit 4 list four rows and one "See these" link.
                            if(rowCount >= listLimit) {
                                Properties p= new Properties(); 
                                p.setProperty(fieldId, mrn);
                                if(toWarnings) {
                                    m_warnings.addLink(this, page, "list", p, "See these "+entity+"s instead");
                                } else {
                                    m_errors.addLink(this, page, "list", p, "See these "+entity+"s instead");
                                }
                            }
                            if(toWarnings) {
                                m_warnings.addEx("---------------------------------------------------");
                            } else {
                                m_errors.addEx("---------------------------------------------------");
                            }
                        }
                    }
                    statement.close();
                } catch(Throwable e) {
                    // Unlike handleRelatedProcedures, a failure here is rethrown and aborts
                    // validation.
                    throw new RuntimeException(Helper.throwable2String(e));
                }
            }
        }

    /**
     * Marks the field mandatory with doMust false, the warning level.
     */
    protected void setMandatoryWarning(String fieldId) {
        setMandatory(fieldId, false);
    }

    /**
     * Marks the field mandatory with doMust true, the error level.
     */
    protected void setMandatoryError(String fieldId) {
        setMandatory(fieldId, true);
    }

    /** Resolves the single table of the field and marks the field as mandatory. */
    protected void setMandatory(String fieldId, boolean doMust) {
        // The field must map to exactly one table. Zero or several tables, or an unknown field,
        // throw a RuntimeException instead of guessing.
        Set tblnms = IMBaseFieldManager.staticGetTableNames(fieldId);
        if(tblnms==null || tblnms.size()!=1) {
            throw new RuntimeException("Invalid call setMandatory("+fieldId+", "+doMust+"), cannot determine table.");
        }
        setMandatory(new FieldPointer((String)(tblnms.iterator().next()),fieldId), doMust);
    }

    
    /**
        Returns the order date from field 0ZSS, or the current date if it is empty or canni is below -40.
    */
    protected GregorianCalendar getOrderCalendar(int canni) {
        // Example: canni -50 always gives the current time. canni 0 with 0ZSS filled gives the
        // parsed date, and canni 0 with 0ZSS empty gives the current time.
        GregorianCalendar appntCalendar = new GregorianCalendar();
        String value = getValue("0ZSS");        
        if(!"".equals(value) 
                && canni >= -40) {
            appntCalendar = SchedulerInterface.getCalendarFromDate(value); 
        }        
        return appntCalendar;
    }

    /**
     * Delegates to SchedulerInterface, so subclasses parse dates the same way as the order checks.
     */
    protected GregorianCalendar getCalendarFromDate(String dateString) {
        return SchedulerInterface.getCalendarFromDate(dateString);
    }
}
