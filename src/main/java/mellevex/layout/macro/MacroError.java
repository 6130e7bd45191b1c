/*
 * Stands in for a layout part that could not become a real macro: property checking always throws
 * the stored message, and rendering only appends the error part to the HTML.
 */
package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

public class MacroError
        extends Macro
{
  public MacroError(LayoutPart l, String error)
  {
    super(l);
    m_serror = error;
  }

  @Override
  public void checkProperties() throws IMException
  {
    throw new IMException(m_serror);
  }

  @Override
  public void checkMandatory(Validator v)
  {
    
  }

  @Override
  public String getHtml(String resulthtml, String datasourcekey, LayoutDataSource datasource,
                        String orderID)
  { 
    // Appends to the incoming HTML rather than replacing it, so earlier output is kept.
    resulthtml+=getErrorPart();
    return resulthtml;
  }

  @Override
  public void init() throws IMException
  {

  }
}
