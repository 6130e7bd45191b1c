/*
 * Input macro that binds one date field and one time field from the same source. checkProperties
 * parses the "content" property into the source, date field and time field. getHtml then reads
 * both values, canonizes them and joins them with an underscore. In editonly mode it emits a
 * combined date/time input, and otherwise a read-only report display. checkProperties must run
 * before getHtml or the accessors, since they depend on the parsed fields.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DateTimeInputMacro extends InputMacro {

  protected static final Map<String,Object> PROPERTYMAP;
  static {
    PROPERTYMAP = new HashMap<String,Object>();
  }
  
  private String source;
  private String dateField;
  private String timeField;

  public DateTimeInputMacro(LayoutPart parent)
  {
    super(parent);
  }

  public void checkProperties () throws IMException
  {
    String info;
    
    String id = this.getID();
    if (id == null)
      info = "";
    else
      info = " " + id;

    String content = getProperty("content");
    if (content == null) throw new IMException("Required property \"content\" missing in DateTimeInputMacro" + info + "!");

    // Example: "ORD_DATE+TIME" yields source "ORD", date field "DATE" and time field "TIME".
    // Splitting happens at the first underscore and then the first plus, so the source cannot
    // contain "_" and the date field cannot contain "+".
    int posUS = content.indexOf("_");
    if (posUS < 0)
      throw new IMException("Property \"content\" is malformed in DateTimeInputMacro" + info + ": " + content);

    this.source = content.substring(0, posUS);
    String fields = content.substring(posUS+1);

    int posPLUS = fields.indexOf("+");
    if (posPLUS < 0)
      throw new IMException("Property \"content\" is malformed in DateTimeInputMacro" + info + ": " + content);

    dateField = fields.substring(0, posPLUS);
    timeField = fields.substring(posPLUS+1);
  }

  public void init() throws IMException
  {
    //no init done
  }

  public String getHtml(String prefix, String mode, LayoutDataSource data, String method)
  {
      // The date defaults to an empty string, but the time has no default, so a missing time
      // leaves just the canonized date without the "_time" suffix.
      String inhalt = data.getValue(source, dateField, "");
      String time = data.getValue(source, timeField);
      inhalt = IMType.getTypeFor("DA").canonize(inhalt);
      if (time != null) {
        inhalt += "_"+IMType.getTypeFor("TM").canonize(time);
      }
      // Only the date field's editability decides whether the combined input is shown, even though
      // it writes to the time field too.
      if (mode.equals("editonly") && (data.isEditable(source, dateField))) {
        String strval = "";
        try {
          strval += prefix+IMTypeDA_TM.getReportDateTimeFormat()+"&nbsp;"+
                    IMTypeDA_TM.getReportDateTimeInput(data.getFormInputName(source, dateField), 
                                                       data.getFormInputName(source, timeField), 
                                                       inhalt);
          strval += "\n";
          return strval;
        }
        catch (IOException e) {
          // fall back to the read-only display
        }
      }
      return IMType.getTypeFor("DA_TM").displayReport(inhalt);

  }

  @Override
  protected String getFieldName() {
    // The label comes from the date field alone.
    return IMBaseFieldManager.staticGetUiName(this.dateField);
  }

  @Override
  protected String getValue(LayoutDataSource data) {
    // The values are concatenated with no separator, unlike the underscore-joined value built in
    // getHtml.
    return data.getValue(source, dateField) + data.getValue(source, timeField);
  }

  @Override
  protected FieldPointer getFieldPointer() {
    return new FieldPointer(source, dateField);
  }
}
