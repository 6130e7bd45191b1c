/*
 * Declares what a counter macro needs from a part: whether a data link is its own, registering
 * counters, and a row's value and text.
 */
package mellevex.report.macro;

import mellevex.imtables.WorklistResult;
import mellevex.report.macro.counter.CounterMacro;

import java.util.Vector;

public interface Countable {
   public boolean isDataLink(String pLink) ;
   public void addCounter(CounterMacro pCounter);
   public String getValue(int pIndex, Vector pData, Vector pTypes, WorklistResult pParent, String pBaseURL);
   public String getText(int pIndex, Vector pData, Vector pTypes, WorklistResult pParent, String pBaseURL);
}
