package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldInstancePointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

//The attributes of a button macro may be
// (optional) id (A word containing the id of the button, which can be used to tailor the check process, should therefore be included wherever possible)
// (required) table (the joined table whose records are added or deleted)
// (required) oper (Add|Del)
public class RecordButtonMacro extends ButtonMacro {
  
public RecordButtonMacro(LayoutPart parent) { super(parent); }

protected static final String RECORDDESC = "table";
protected static final String EDITRECORDOPER = "oper";
protected static final String RECORDOPERADD = "Add";
protected static final String RECORDOPERDEL = "Del";
private static Set<String> VALIDOPERSET = new HashSet<>();
static {
	VALIDOPERSET.add(RECORDOPERADD);
	VALIDOPERSET.add(RECORDOPERDEL);
}
/**
 * The parent table of this input field, used in RECORDADD operations
 */
private String m_sparentTable;
private static Properties IMAGENAMES = new Properties();
static {
	IMAGENAMES.setProperty(RECORDOPERADD, "recadd");
	IMAGENAMES.setProperty(RECORDOPERDEL, "recdelete");
}
/**
 * The top level table connected to this field
 */
private String m_sjoinedTable;
/**
 * The operation to be performed, one of "Add" and "Del", see {@link #VALIDOPERSET}
 */
private String m_soper;


public void checkProperties() throws IMException {
	String id = getID();
	String idStr = (id == null) ? "" : " "+id;
    String entch = getProperty(RECORDDESC);
    if (entch==null) throw new IMException("Required property \""+RECORDDESC+"\" missing in RecordButtonMacro"+idStr+"!");
    m_sjoinedTable = entch;
    m_sparentTable = null;
    isTableConnectionChecked = false;
    m_soper = getProperty(EDITRECORDOPER);
	if (m_soper==null) throw new IMException("Required property \""+EDITRECORDOPER+"\" missing in RecordButtonMacro"+idStr+"!");
	if (!VALIDOPERSET.contains(m_soper)) throw new IMException("The property \""+EDITRECORDOPER+"\" contains an invalid value ("+m_soper+"), valid values are "+Helper.array2String(VALIDOPERSET.toArray()));
}


public static boolean doRecordOperation(DBLayoutDataSource lds, IMSession sess) {
	String oper = sess.request.getParameter("cOp");
	String selColID = sess.request.getParameter("cFIDColid");
	// cOp looks like Record<oper>_<form input name>, with oper being Add or Del
	if (oper==null || !oper.startsWith("Record")) {Helper.DEBUG("RecordButtonMacro.doRecordOperation","The parameter \"cOp\" does not seem to contain a valid operDescriptor. (0)"); return false;}
	Helper.DEBUG("RecordButtonMacro.doRecordOperation","oper=\""+oper+"\"");
	String operDescriptor = oper.substring(6);
	int sepIndex = operDescriptor.indexOf('_');
	if (sepIndex<0) {Helper.DEBUG("RecordButtonMacro.doRecordOperation","The parameter \"cOp\" does not seem to contain a valid operDescriptor. (1)"); return false;}
	String shortFormInputName = operDescriptor.substring(sepIndex+1);
	FieldInstancePointer fp = DBLayoutDataSource.decomposeFormInputName(shortFormInputName);
	Helper.DEBUG("RecordButtonMacro.doRecordOperation","fp=\""+fp+"\"");
	if (fp==null) {Helper.DEBUG("RecordButtonMacro.doRecordOperation","The parameter \"cOp\" does not seem to contain a valid FieldPointer."); return false;}
	String scontTableID = fp.m_stable;		// With "Add" operation, this is the parent node of the newly added entry
	String srowID = fp.m_srowID;			// The row ID of the parent record ("Add") or of the record to delete ("Del")
	String sfieldID = fp.m_sfieldID;		// The joined table whose record is added or deleted
	oper = operDescriptor.substring(0,sepIndex);
	if (!VALIDOPERSET.contains(oper)) {Helper.DEBUG("RecordButtonMacro.doRecordOperation","The parameter \"cOp\" contains an invalid operation \""+oper+"\""); return false;}
	DBLDSEntry entry = lds.getEntry();
	
	if (RECORDOPERDEL.equals(oper)) {
		DBLDSRecord recordToDel = entry.getRecord(sfieldID,srowID);
		recordToDel.setDeleted();
		return true;
	} else if (RECORDOPERADD.equals(oper)) {
		DBLDSRecord parentRecord = entry.getRecord(scontTableID,srowID);
		Helper.DEBUG("RecordButtonMacro.doRecordOperation"," \""+oper+"\"");
		String[] ids = sess.imRequest.getVals("cID");
		if (ids==null || ids.length==0) {
			entry.addRecord(sfieldID,parentRecord);
		} else {
			for (int i=0; i<ids.length; i++) {
				DBLDSRecord rec = entry.addRecord(sfieldID,parentRecord);
				rec.setValue(selColID,ids[i]);
			}
			parentRecord.setID(parentRecord.m_srowID);
		}
		return true;
	}
	return false;
}

protected boolean isTableConnectionChecked = false;

public void init() throws IMException {}

public String getHtml(String indent, String mode, LayoutDataSource lds, String dumpCode) {
	if (!(lds instanceof DBLayoutDataSource)) throw new RuntimeException("GenericDBInputMacro should be used with a DBLayoutDataSource.");
	DBLayoutDataSource dblds = (DBLayoutDataSource)lds;

	if (!isTableConnectionChecked) {
		if (m_sparentTable==null) {
			m_sparentTable = ((DBLayoutDataSource)lds).getParentOf(m_sjoinedTable);
			if (m_sparentTable==null) throw new RuntimeException("Invalid value of property \""+RECORDDESC+"\" ("+m_sjoinedTable+"), parent table could not be determined in AddRecordButtonMacro "+getID()+"!");
		}
		isTableConnectionChecked = true;
	}
	
	if (!mode.equals("editonly")) return "&nbsp;";
	FieldInstancePointer target = new FieldInstancePointer(m_sparentTable,dblds.getIDFieldVal(RECORDOPERADD.equals(m_soper) ? m_sparentTable : m_sjoinedTable),m_sjoinedTable);
	String formInputName = "Record"+m_soper+"_"+DBLayoutDataSource.composeFormInputName(target);
	StringBuffer buff = new StringBuffer(1024);
	buff.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'"+formInputName+"');\" ");
	buff.append("onMouseOver=\"window.status='"+m_soper+" record'; return true\">");
	buff.append(Button.getJsButton(dblds.getSession(),IMAGENAMES.getProperty(m_soper)," alt=\\\""+m_soper+" record\\\""));
	buff.append("</a>\n");
	return buff.toString();
}

}
