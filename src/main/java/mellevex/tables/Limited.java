/*
 * Contract for a result that may be cut off at a row limit, reporting that limit and whether the
 * result is complete.
 */
package mellevex.tables;

public interface Limited {

    boolean isComplete();
    int getLimit();
    boolean isPostLimit();
}
