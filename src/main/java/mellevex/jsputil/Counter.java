/*
 * Keeps a signed long count that callers step up or down by one, with both steps going through one
 * synchronized method.
 */
package mellevex.jsputil;

/*
 * Counter with increase, decrease and get methods.
 */
public class Counter {
	private long counter = 0;
	
	private synchronized void alterCounter(boolean isIncreasement) {
		if (isIncreasement)
			this.counter ++;
		else
			this.counter --;
	}
	public void increaseCounter() {
		alterCounter(true);
	}
	public void decreaseCounter() {
		alterCounter(false);
	}
	public long getValue() {
		return this.counter;
	}	
}
