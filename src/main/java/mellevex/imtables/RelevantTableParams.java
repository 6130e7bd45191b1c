package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.tables.TableParams;

import java.util.Vector;

/**
 * RelevantTableParams supplies the fields used by RelevantResult.<br>
 * The RSRC field is always appended to the requested fields.
 */
public class RelevantTableParams extends TableParams{
	public RelevantTableParams(IMRequest req){
		super(req);
	}

	public String[] getFields(){
		String[] tableFields=super.getFields();
		if(tableFields==null)return null;
		Vector v=new Vector();
		for(int i=0;i<tableFields.length;i++)v.add(tableFields[i]);
		//Enforced add the source fields.
		v.add("RSRC");
		return (String[]) v.toArray(new String[0]);
	}
}
