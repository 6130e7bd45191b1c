/*
 * Lists the stored system messages as a text-file result. Each message file becomes one line: the
 * URL-encoded creator, message name and active state, separated by spaces. These lines are written
 * to TMP/txt.<resultID>.content. The metadata then names the columns LUSR, MESG and ACTV with no
 * sort, and MESG identifies a row.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeACTV;
import mellevex.util.Helper;
import mellevex.util.IMMessage;

public class SystemMessageResult extends TextFileResult {

  public SystemMessageResult(TableDescriptor td) {
    super(td);
    super.objectInit(); //Should be called at end of the derived class' constructor.
  }

  protected boolean createTextFile() {
    String filenames[] = IMMessage.listMessageFiles();
    StringBuffer sb = new StringBuffer(1024);
    IMMessage imm = new IMMessage();
    String value, lastUser;
    long now = System.currentTimeMillis();
    for (int i=0; i<filenames.length; i++) {
      // The last four characters of the file name are dropped to get the message name, so
      // "welcome.msg" loads as "welcome".
      imm.load( filenames[i].substring(0, filenames[i].length()-4) );
      // Index 1 of the ACTV value range is used once the deadline has passed, index 0 before it.
      value = IMTypeACTV.valueRange[ now > imm.getDeadline() ? 1 : 0 ];
      lastUser = filenames[i].substring(0, filenames[i].length()-4);
      String creator = imm.getCreator();

      sb.append(Helper.URLEncode(creator) + ' ' + Helper.URLEncode(lastUser) + ' ' + Helper.URLEncode(value) + '\n');
    }

    Helper.writeTextFile(IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content", sb.toString());
    //init meta data
    TextFileMeta metaData = m_metaData;
    metaData.setFields( new String[]{"LUSR", "MESG", "ACTV"} );
    metaData.setSorts( new String[0] );

    return true;  //On Success
  }

  public String[] getIDFields() {
    return new String[]{"MESG"};
  }

}
