/*
 * Adds to an IPMask a link to an enclosing mask and a list of nested masks, both handed out by the
 * getters as the same objects, so callers fill the list directly.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;

import java.util.LinkedList;

class IPMaskWithExceptions extends IPMask {
  LinkedList<IPMaskWithExceptions> m_exceptionList;
  IPMaskWithExceptions m_parent;

  public IPMaskWithExceptions(String ipm, IPMaskWithExceptions parent) throws IMException {
    super(ipm);
    m_parent = parent;
    m_exceptionList = new LinkedList<IPMaskWithExceptions>();
  }

  public IPMaskWithExceptions getParent() {
    return m_parent;
  }

  public LinkedList<IPMaskWithExceptions> getExceptionList() {
    return m_exceptionList;
  }
}
