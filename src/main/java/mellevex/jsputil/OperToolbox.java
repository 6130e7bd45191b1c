package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class OperToolbox {


	/**
	 * returns the string representation of array of Object
	 * Objects are separated by ", ". Opening bracket is "[",
	 * ending is "]".
	 */
	static String arrayToString(Object[] ary){
	  String s = "[";

	  for(int i = 0; i < ary.length; i++){
	    // A null element throws NullPointerException. An empty array gives "[]".
	    s += ary[i].toString();
	    if( i < ary.length - 1 ){
	      s += ", ";
	    }
	  }
	  return s  + "]";
	}//arrayToString

	private static String[] DISPLAYED_FIELDS ={  "PNAME", "MODALITY", "MAINST", "THEDATE", "SUMSIZE" };
	private static String[] DISPLAYED_FIELD_NAMES;
	private static IMType[] DISPLAYED_FIELD_TYPES;

	static{
	  DISPLAYED_FIELD_NAMES = new String[ DISPLAYED_FIELDS.length];
	  DISPLAYED_FIELD_TYPES = new IMType[ DISPLAYED_FIELDS.length];
	  try{
		String sql = "";
		ResultSet rs;
	    // The name and type arrays are index-aligned with DISPLAYED_FIELDS. An unknown field gets
	    // an empty name and the type for ("", ""). An exception stops the loop and leaves the
	    // remaining entries null.
	    for (int i = 0; i < DISPLAYED_FIELDS.length; i++){
			sql = "SELECT UINAME, COLID, VR FROM "+IMEnv.getEnv("FIELDSTBL")+" WHERE DBNAME=\"" + DISPLAYED_FIELDS[i] + "\"";
			rs = IMEnv.getDB().prepareStatement(sql).executeQuery();
			if( rs.next() ){
		  		DISPLAYED_FIELD_NAMES[i] = rs.getString("UINAME");
		  		DISPLAYED_FIELD_TYPES[i] = IMType.getTypeFor(rs.getString("COLID"), rs.getString("VR"));
			}else{
		  		DISPLAYED_FIELD_NAMES[i] = "";
		  		DISPLAYED_FIELD_TYPES[i] = IMType.getTypeFor("", "");
			}
			rs.close();
		}
	  }catch(Throwable e){}
	}

	private static final int BLOCKSIZE = 20;
	private static String[] DISPLAYED_FIELDS2 ={  "PNAME", "PID",  "MODALITY", "MAINST", "THEDATE" };
	private static String[] DISPLAYED_FIELD_NAMES2;
	private static IMType[] DISPLAYED_FIELD_TYPES2;
	static{
	  DISPLAYED_FIELD_NAMES2 = new String[DISPLAYED_FIELDS2.length];
	  DISPLAYED_FIELD_TYPES2 = new IMType[DISPLAYED_FIELDS2.length];
	  try{
		String sql = "";
		ResultSet rs;
	    for (int i = 0; i < DISPLAYED_FIELDS2.length; i++){
			sql = "SELECT UINAME, COLID, VR FROM "+IMEnv.getEnv("FIELDSTBL")+" WHERE DBNAME=\"" + DISPLAYED_FIELDS2[i] + "\"";
			rs = IMEnv.getDB().prepareStatement(sql).executeQuery();
			if( rs.next() ){
		  		DISPLAYED_FIELD_NAMES2[i] = rs.getString("UINAME");
		  		DISPLAYED_FIELD_TYPES2[i] = IMType.getTypeFor(rs.getString("COLID"), rs.getString("VR"));
			}else{
		  		DISPLAYED_FIELD_NAMES2[i] = "";
		  		DISPLAYED_FIELD_TYPES2[i] = IMType.getTypeFor("", "");
			}
			rs.close();
		}
	  }catch(Throwable e){}
	}


	/**
	 * returns form variables started with given string,
	 * with the prefix stripped from the keys
	 * @param sess session object
	 * @param start prefix of the form variables
	 * @return Properties object
	 */
	public static Properties makeProp(IMSession sess, String start){
	 Properties prop = new Properties();
	 String key;
	 int start_len = start.length();

	  for (Enumeration e = sess.request.getParameterNames () ; e.hasMoreElements() ;) {

		  key = (String) e.nextElement();
		  // getParameter yields only the first value of a multi-valued parameter. An empty prefix
		  // copies every parameter.
		  if ( key.startsWith(start) ) prop.setProperty(key.substring(start_len), sess.request.getParameter(key) );
	  }//for
	return prop;
	}//makeProp


	/**
	 *
	 * divides request set into two sets: those that can be forwarded and those that cannot
	 * @param studyUIs array of studyUIs
	 * @return array of arrays of strings. First array contains positive set,
	 * second - negative set.
	 */

	public static String[][] getForwardableStudies(String[] studyUIs){
	  String[][] result = new String[2][];
	  List positive = new ArrayList();
	  List negative = new ArrayList();
	  String query = "";
	  // The buffer is reused for every block and overwritten each time.
	  String tmp[] = new String[BLOCKSIZE];
	  int i, offset = 0;
	  String styiuid, mainst;
	  ResultSet rs;


	  //BLOCKSIZE is splitting size

	  for( ; studyUIs.length - offset > BLOCKSIZE; offset+=BLOCKSIZE){
	    System.arraycopy(studyUIs, offset, tmp, 0, BLOCKSIZE); //splitting

	    String[][] btmp = getForwardableStudies(tmp);

	    positive.addAll(Arrays.asList(btmp[0]));
		negative.addAll(Arrays.asList(btmp[1]));
	  }//for

	  query = "select STYIUID,MAINST from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID in (";
	  for(i = offset; i < studyUIs.length; i++ ) query += "?"+( i < studyUIs.length - 1 ? ", " : "");
	  query += ")";

	  try{
		  PreparedStatement inSt = IMEnv.getDB().prepareStatement(query);
		  for(i = offset; i < studyUIs.length; i++ ) inSt.setString(i - offset + 1, studyUIs[i]);
		  rs = inSt.executeQuery();
		  while(rs.next()){
		    styiuid = rs.getString("STYIUID");
		    mainst = rs.getString("MAINST");
		    // A null or negative MAINST marks a study as not forwardable. A non-numeric MAINST
		    // throws NumberFormatException, which is not caught here.
		    if(mainst == null || Long.parseLong(mainst) < 0) negative.add(styiuid);
		    else positive.add(styiuid);
		  }
   		  //close result set
		  rs.close();
	  }catch(java.sql.SQLException e){
		throw new RuntimeException("SQLException throwed");
	  }

	  // Ids that the query did not return, meaning unknown studies, count as not forwardable.
	  for( i = offset; i < studyUIs.length; i++){
	   if( !(positive.contains(studyUIs[i]) || negative.contains(studyUIs[i]) )) negative.add(studyUIs[i]);
	  }

      String[] atmp;
	  result[0] = (String[])positive.toArray(atmp = new String[0]);
	  result[1] = (String[])negative.toArray(atmp);

	  return result;

	}//getForwardableStudies


	public static void checkforwardHost(String id) throws IMException{

	  String type;
	  String query = "select HOST,PORT,TYPE,AE,PROTOCOL from "+IMEnv.getEnv("TARGETTBL")+" where ID=?";
	  PreparedStatement stmt;
	  ResultSet rs;

	  try{
		stmt = IMEnv.getDB().prepareStatement(query);
		stmt.setString(1, id);
		rs = stmt.executeQuery();
		if(rs.first()){
		  // A null column raises NullPointerException, which is reported below as an invalid host.
		  // All five columns must be non-empty, and TYPE must be P, C or D.
		  if ( (rs.getString("HOST").length() > 0)
		  	&& (rs.getString("PORT").length() > 0)
			&& (rs.getString("TYPE").length() > 0)
			&& (rs.getString("AE").length() > 0)
			&& (rs.getString("PROTOCOL").length() > 0)
			){
			 type = rs.getString("TYPE");
			 if ( "P".equals(type) ||
			 	  "C".equals(type) || "D".equals(type) ) return;
		  }

		}
		throw new IMException("Invalid forward host");
	  }catch(java.sql.SQLException e){
		throw new IMException("Database error");
	  }catch(NullPointerException npe){
		throw new IMException("Invalid forward host");
	  }
	}//checkforwardHost


   /**
    * tells whether given study is allowed to delete
    * @param styiuid studyUI to check
    * @return true if study is allowed to delete, false if it is not
    */
   public static boolean isStudyRemovable(String styiuid)
  {
   String[] cmd = new String[3];

		  cmd[0] = IMEnv.getEnv("CASES_HOME")+"/isStudyDeletable.sh";
		  cmd[1] = "-s";
		  cmd[2] = styiuid;

	// Exit code 0 means removable. The script sees only HOME in its environment.
	return (Helper.runCommandEx (cmd,
    	new String[] {"HOME=" + IMEnv.getEnv("HOME")}).getExitCode() == 0);

  }//isStudyRemovable



   /**
    * tells whether given study is allowed to delete
    * @param styiuid studyUI to check
    * @exception IMException thrown when loading the study state
    * @return true if study is allowed to delete, false if it is not
    */
   public static boolean isStudyDeletable(String styiuid) throws IMException
  {
    StoreState st = new StoreState(styiuid);
    st.load();
	// Only the exact value "yes" blocks deletion. A missing attribute allows it.
	return !("yes".equals( st.getAttribute("DontDelete")));
  }//isStudyDeletable


  /**
   * tells whether given study is order for records
   * @param styiuid of study in question
   * @return true if study is order and false if not
   */
  public static boolean isOrder(String styiuid)
  {
	String mainst = "0";
	try
	{
		String query = "select MAINST from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=?";
		PreparedStatement orderSt = IMEnv.getDB().prepareStatement(query);
		orderSt.setString(1, styiuid);
		ResultSet rs = orderSt.executeQuery();
		if( rs.next() ) mainst =  rs.getString("MAINST");
		rs.close();
	}catch(Throwable e){}

	// A missing study or a query error leaves "0" or null, so the answer is false.
	return (mainst != null && mainst.startsWith("-"));
  }//isOrder

  /**
   * tells whether array of given orders can be deleted
   * @param styiuids - array of studyUIs to check
   * @return true if each study is an order which was processed and false if not
   */
  public static boolean isDeletableOrders(String[] styiuids)
  {
	boolean result = false;
	try
	{
	 // Only studies with MAINST below -5 qualify.
	 String query = "select STYIUID from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=? and MAINST<-5";
	 PreparedStatement procSt = IMEnv.getDB().prepareStatement(query);
	 for (int i = 0; i < styiuids.length; i++){
	  procSt.setString(1, styiuids[i] );
	  ResultSet rs = procSt.executeQuery();
	  if( !rs.next() ){
		rs.close();
		// Exceptions here only jump to the catch, so the result stays false. Any missing or
		// protected study makes the whole set false. An empty array gives true.
		throw new RuntimeException();
	  }
	  else {
		if (!isStudyDeletable(styiuids[i])) {
			rs.close();
			throw new RuntimeException();
		}
		rs.close();
	  }
	 }//for

	 result = true;
	}catch(Throwable e){}

	return result;
  }//isDeletableOrders



  /**
   * checks whether given study can be deleted
   * @param styiuid - studyUI to check
   * @return true if the study is stored and allowed to delete, false if not
   */

  public static boolean canDeleteStudy(String styiuid)
  {
   boolean result  = false;
   boolean found = false;
   String query = "select STYIUID from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=?";
   ResultSet rs;
   PreparedStatement stmt;

   try{
	  stmt = IMEnv.getDB().prepareStatement(query);
	  stmt.setString(1, styiuid);
	  rs = stmt.executeQuery();
	  found = rs.next();
	  
	  if( !found ) throw new RuntimeException();

	  //check if the study is deletable
	  if (!isStudyDeletable(styiuid)) throw new RuntimeException();
	  
      result = true;
   }catch(Throwable e){}

   return result;
  }//canDeleteStudy().


/**
  * assigns data base's information for given column
  * @param String colId
  * @param Properties uiName
  * @param Properties dbName
  * @param Properties vr  -- Value Reprezentation
  * @param Properties dicomTag
  */
  static public void colinfo(String colId, Properties uiName, Properties dbName,
	Properties vr, Properties dicomTag){
   String ui_name ="", dbNameStr = "", vrStr = "", tagStr = "";
   ResultSet rs;

   try{
	String query = "select UINAME,DBNAME,VR,DICOMTAG from "+IMEnv.getEnv("FIELDSTBL")+" WHERE COLID=? ORDER BY ID";

	PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
	stmt.setString(1, colId);
	rs = stmt.executeQuery();
	while( rs.next() )
   	{
	  // Several rows for one colId are joined in ID order. DBNAME values become "A,B", VR values
	  // "X_Y", and tags "t1|t2". UINAME keeps the last row's value.
	  dbNameStr += ","+rs.getString("DBNAME");

	  tagStr += "|"+rs.getString("DICOMTAG");
	  vrStr += "_"+rs.getString("VR");
	  ui_name = rs.getString("UINAME");
	}

	rs.close();

   	// With no matching rows this substring throws. The catch then leaves all four Properties
   	// untouched for colId.
   	vrStr = vrStr.substring(1); //removing first "_"
   	dbNameStr = dbNameStr.substring(1); //removing first ","

   	//if no tags found use colId instead
   	if ("|".equals(tagStr))
		 tagStr = "[" + colId + "]";
   	else
		 tagStr = tagStr.substring(1); //removing first "|"

   	//assign the found values to properties
   	uiName.setProperty(colId, ui_name);
   	dbName.setProperty(colId, dbNameStr);
   	vr.setProperty(colId, vrStr);
   	dicomTag.setProperty(colId, tagStr);

   }catch(Throwable e){}

  }//colinfo

  /**
	* reads the compression related tags of a DICOM file with dcmdump
	*
	* @param filePath String
	* @return Properties tag to value
	*/
  public static Properties getTags(final String filePath) {

	final String TAGLIST[] = {
	  "(0002,0010)", /*transfer syntax*/
	  "(7fe0,0000)", /*component size*/
	  "(0028,0010)", /*rows*/
	  "(0028,0011)", /*columns*/
	  "(0028,0002)", /*samples per pixel*/
	  "(0028,0100)", /*bits allocated*/
	  "(0028,0008)"  /*number of frames*/
	};
	try {
	  // The layout is dcmdump, then "--search" and a tag for each entry, then the file. That makes
	  // 2 + 2 * 7 = 16 elements. Tags are passed without their parentheses.
	  final String CMD_TEMPLATE[] = new String[2 + 2 * TAGLIST.length];

	  CMD_TEMPLATE[0] = IMEnv.getEnv("DCMTK_HOME") +
		"/bin/dcmdump";
	  for (int i = 0; i < TAGLIST.length; i++) {
		CMD_TEMPLATE[2 * i + 1] = "--search";
		CMD_TEMPLATE[2 * i + 2] = TAGLIST[i].substring(1, TAGLIST[i].length() - 1);
	  }
	  CMD_TEMPLATE[CMD_TEMPLATE.length - 1] = filePath;

	  Properties props = new Properties();
	  StringTokenizer st;
	  String tag, value;
	  String pr = Helper.runCommand(CMD_TEMPLATE, null);
	  //parsing the output of dcmdump
	  st = new StringTokenizer(pr, "\n"); //lines of the output

	  /*examples of output lines:
		  (0002,0010) UI =LittleEndianExplicit #20, 1 TransferSyntaxUID  , TransferSyntaxUID
		  (7fe0,0000) UL 341260                         #   4, 1 PixelDataGroupLength  , PixelDataGroupLength
		  (0028,0010) US 512                            #   2, 1 Rows  , Rows
	  */

	  while (st.hasMoreTokens()) {
		//parsing the tokens
		StringTokenizer wordstk = new StringTokenizer(st.nextToken());
		// A line with fewer than three words throws here. The catch below then returns an empty
		// Properties, dropping tags already read.
		tag = wordstk.nextToken(); //tag is the first word
		wordstk.nextToken();
		value = wordstk.nextToken(); //value is the third word
		// Number of frames may be printed in brackets, so they are stripped. Other values are kept
		// as printed.
		if (tag.equals("(0028,0008)")) {
		  if (value.startsWith("["))
			value = value.substring(1);
		  if (value.endsWith("]"))
			value = value.substring(0, value.length() - 1);
		}
		props.setProperty(tag, value);
	  }

	  return props;

	}
	catch (Throwable e) {
	  Helper.DEBUG("OperToolbox.getTags",
				   Helper.throwable2String(e));
	  return new Properties();
	}
  }//getTags
  /**
	* estimates the size of a DICOM file with uncompressed pixel data
	*
	* @param filePath String
	* @return long
	*/
  public static long getUncompressedSize(final String filePath) {

	long size = new File(filePath).length();
	try {
	  Properties tags = getTags(filePath);


	  // Any transfer syntax other than this value is treated as compressed, including a missing
	  // tag. The "=" is part of the value as dcmdump prints it.
	  if (!"=LittleEndianExplicit".equals(tags.getProperty("(0002,0010)"))) { //compressed
		String codedImageSize = tags.getProperty("(7fe0,0000)");
		if (tags.containsKey("(0028,0010)")) {
		  // Raw pixel size is rows * columns * samples * bits / 8 * frames, with frames defaulting
		  // to 1. For example, 512 * 512 * 1 * 16 * 1 / 8 = 524288 bytes. A missing COLUMNS,
		  // SAMPLESPERPIXEL or BITSALLOCATED tag throws, and the file length is returned
		  // unchanged.
		  long uncodedImageSize = Long.parseLong(tags.getProperty("(0028,0010)")) *
			Long.parseLong(tags.getProperty("(0028,0011)")) *
			Long.parseLong(tags.getProperty("(0028,0002)")) *
			Long.parseLong(tags.getProperty("(0028,0100)")) *
			Long.parseLong(tags.getProperty("(0028,0008)", "1")) / 8;

		  if (codedImageSize != null && codedImageSize.length() > 0) {
			// The coded pixel group length is swapped for the raw size. Without a coded length,
			// only the raw pixel size is returned, without headers.
			size += (-Long.parseLong(codedImageSize) + uncodedImageSize);
		  }
		  else {
			size = uncodedImageSize;
		  }

		}
	  }
	}
	catch (Throwable e) {
	  Helper.DEBUG("OperToolbox.getUncompressedSize",
				   Helper.throwable2String(e));
	}

	return size;
  }


/**
  * tells patients names for given studies
  * @param studies array of StudyUI`s
  * @exception SQLException
  * @exception IMException
  * @return patients names for given studies
  */
  static public String[] getPatientNames(String studyAr[], IMSession sess)
   	throws SQLException, IMException{
	return getPatientNames(studyAr, sess, false);
  }


  /**
   * The three-argument form always uses the extended field set, which includes SUMSIZE.
   */
  static public String[] getPatientNames(String studyAr[], IMSession sess, boolean show_size) throws SQLException, IMException{
	return getPatientNames(studyAr, sess, true, show_size);
  }
  /**
  * tells patients names for given studies
  * @param studies array of StudyUI`s
  * @exception IMException
  * @exception SQLException
  * @return patients names for given studies
  */
  static public String[] getPatientNames(String studyAr[], IMSession sess, boolean extended, boolean show_size)
   	throws SQLException, IMException{

   String[] fields_names =  DISPLAYED_FIELD_NAMES;
   String[] fields =  DISPLAYED_FIELDS;
   IMType[] types =  DISPLAYED_FIELD_TYPES;

   if(!extended){
	fields_names =  DISPLAYED_FIELD_NAMES2;
	fields = DISPLAYED_FIELDS2;
	types =  DISPLAYED_FIELD_TYPES2;
   }
   String result2 = "";
   long sum_size = 0;
   int i;
   final String table_header = "\n<table border=1 width=\"100%\" cellpadding=0 cellspacing=0>\n";
   String sel_sql;
   String result = table_header, tstr = "";
   String pname_str = "";
   String supplemental_styiuids = "", color;
   // When removing, studies the script refuses are shown red and collected for the caller.
   boolean removing = ("Del".equals(sess.request.getParameter("cInstr")));
   ResultSet rs;

   for( i = 0; i < fields_names.length; i++ ) tstr += ", "+fields_names[i]+" ";

   result += Helper.header3D( tstr.substring(1))+"\n";

   if( studyAr != null ){

	sel_sql = "SELECT PNAME,MODALITY";
	for( i = 0; i < fields.length; i++ ) sel_sql += ","+fields[i];
	sel_sql += " FROM "+IMEnv.getEnv("STUDYTBL")+" WHERE STYIUID=?";

	PreparedStatement paramSt = IMEnv.getDB().prepareStatement(sel_sql);
	PreparedStatement paramSt2 = IMEnv.getDB().prepareStatement("SELECT FNAME FROM "+IMEnv.getEnv("OBJECTTBL")+" WHERE STYIUID=?");
	try{
	for( int j = 0; j < studyAr.length; j++ ){

	  String styiuid  = studyAr[j];

	  color = "white";
	  if(removing){
		if ( ! isStudyRemovable(styiuid) ){
		  supplemental_styiuids += " "+styiuid;
		  color = "red";
		}
	  }
     // A failure for one study skips its row. The loop still goes on with the others.
     try{
	  paramSt.setString(1, styiuid);
	  rs = paramSt.executeQuery();
	  if( rs.next() ){

		result += "<TR>";
		for( i = 0; i < types.length; i++){
		  tstr = rs.getString(fields[i]);

		  // When show_size is set, the stored SUMSIZE is replaced by the summed estimated
		  // uncompressed size of the study's files.
		  if("SUMSIZE".equals(fields[i]) && show_size){

			paramSt2.setString(1, styiuid);
			ResultSet rs2 = paramSt2.executeQuery();
			long size = 0;
			String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid);

			while (rs2.next()){
			  size += getUncompressedSize(loc + "/" + rs2.getString("FNAME"));
			}
			rs2.close();
			sum_size += size;
			tstr = ""+size;
		  }


		  tstr=  types[i].displayFieldText(tstr, null, null, null );
		  if(tstr == null || tstr.equals("")) tstr =  "&nbsp;";
		  result += "<TD bgcolor=\""+color+"\">" + (sess.isNetscape()?"<font size=2>":"")+ "&nbsp;"+tstr+"&nbsp;" + (sess.isNetscape()?"</font>":"")+"</TD>";

		}//for
		result += "</TR>\n";


		//collect patients names
	    result2 += "\\"+IMType.getTypeFor("PN").displayText(rs.getString("PNAME"));
		pname_str += "\\"+rs.getString("MODALITY"); //to collect modalities

	  }
	  rs.close();
	 } catch(Throwable e){
	 }

	}//for
	}finally{
	  paramSt.close();
	  paramSt2.close();
	}
	result += "</table>\n";

	if( ! "".equals(result2) )result2 = Helper.replace(IMType.getTypeFor("PN").collapse(result2.substring(1)), "\\", "; ");

   }else{
	// With no studies there is no table at all, not even the header.
	result = "";
   }//if

   if(! "".equals(supplemental_styiuids) ) supplemental_styiuids = supplemental_styiuids.substring(1);

  return new String[]{result, result2, pname_str, supplemental_styiuids, ""+sum_size} ;
  }//getPatientNames()


/**
   * @param maxcapStr   -- string containing capacity with optional suffix
   * @exception RuntimeException
   * @return long value for max capacity
   * specific form:
   * autostore.maxcapacity =32Gb
   * or autostore.maxcapacity = 500000000
   */
 static public long getMaxCapacity(String maxcapStr){
   try{
	long koef = 1;
	if( maxcapStr.endsWith("Mb") ){
	  maxcapStr  = maxcapStr.substring(0, maxcapStr.length()-2);
		koef = 1024*1024;
	}else if( maxcapStr.endsWith("Gb") ){
	  maxcapStr  = maxcapStr.substring(0, maxcapStr.length()-2);
	  koef = 1024*1024*1024;
	} else if( maxcapStr.endsWith("Tb") ){
	  maxcapStr  = maxcapStr.substring(0, maxcapStr.length()-2);
	  // The long literal is needed here because 1024^4 overflows int. 1024^3 on the line above
	  // still fits in an int.
	  koef = 1024L*1024*1024*1024;
	}
	// The result is 30 MiB below the stated capacity. For example, "32Gb" gives 32 * 1073741824 -
	// 31457280 = 34328281088. A string with no suffix is taken as bytes. An unknown suffix, a null
	// or a non-numeric string ends in a RuntimeException.
	return (long)(Double.parseDouble(maxcapStr) * koef - 30*1024*1024 );
     }catch(Exception e){
	  throw new RuntimeException();
     }
 }//getMaxCapacity


 /**
  * constants of compression
  * @constant
  */
 public final static String
	 TRANSFERSYNTAX = "(0002,0010)",
	 COMPONENTSIZE = "(7fe0,0000)",
	 ROWS = "(0028,0010)",
	 COLUMNS = "(0028,0011)",
	 SAMPLESPERPIXEL = "(0028,0002)",
	 BITSALLOCATED = "(0028,0100)",
	 NUMBEROFFRAMES = "(0028,0008)";

}//OperToolbox
