package mellevex.layout.macro;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.counter.CounterMacro;

/**
 * A "Countable" property is a property which can be attached to a counter macro, refreshing its value  
 *
 */
public interface Countable
{
	
	/**
	 * Identifies if property is not obtained from datasource but persists 
	 * in the database as a separate row in a 1 to n relation
	 */
	public boolean isDataLink(String propertyName);
	
	public void addCounter(CounterMacro counter);
	
	public String getValue(LayoutDataSource dataSource, String propertyName);
	
	public String getText(LayoutDataSource dataSource, String propertyName);

}
