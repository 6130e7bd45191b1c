/*
 * Builds one study list merged across every archive a search can reach. collect makes one
 * sub-result per source (local SQL, query/retrieve devices, remote servers) and wraps them in a
 * LimitedMergeResult keyed on SYUI. createTextFile drains that merge into m_content and stores
 * completeness, fields, sorts and filters as metadata before writing. readContent restores the
 * completeness flag from that metadata. writeFor skips the stored table and streams a fresh merge
 * as URL-encoded lines. Any source whose server name equals m_peer is left out of the remote
 * requests.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class ArchivesResult extends TextFileResult implements Limited {

  /**
   * Server name excluded from remote sub-results; null excludes nothing.
   */
  String m_peer;
  /**
   * Stays false until a merge has been drained or read back from metadata.
   */
  boolean m_isComplete;
  /**
   * Key fields handed to every LimitedMergeResult built here.
   */
  private static String[] m_uniqueFields = { "SYUI" };
  final static IMTypeRSRC m_sources = new IMTypeRSRC();

  public ArchivesResult(TableDescriptor tDesc, String peerIPAddr) throws IMException {
    super(tDesc);
    m_peer = peerIPAddr;
    m_isComplete = false;
    // collectWithoutDotcomConfig casts m_fieldManager to ArchivesFieldManager, so any other
    // manager is rejected up front.
    if(!(m_fieldManager instanceof ArchivesFieldManager)) {
      throw new IMException("ArchivesResult requires ArchivesFieldManager to be assigned!!");
    }
    objectInit();
    DEBUG("ArchivesResult::ArchivesResult objectInit() returned");
  }

  public ArchivesResult(ArchivesFieldManager sfm, TableParams sq, String[] fields, String peerIPAddr) {
    super(sfm, sq, fields);
    m_peer = peerIPAddr;
    m_isComplete = false;
    DEBUG("ArchivesResult::ArchivesResult(fieldManager, tableParams, requiredFields)");
    objectInit();
  }

  public boolean isComplete() {
    return m_isComplete;
  }

  public int getLimit() {
    return -1;
  } //no limit for Archive

  /**
   * A stored file is reused only if the base check passes and its recorded filters and sorts still
   * match the current table parameters.
   */
  protected boolean checkTextFile() {
    return super.checkTextFile() && isFilteredCorrectly() && isSortedCorrectly();
  }

  protected boolean createTextFile() {
    // Reset first so that a failed collect leaves the result marked incomplete.
    m_isComplete = false;
    DEBUG("ArchivesResult::createTextFile()");
    //create a limited merge result
    LimitedMergeResult mres = collect();
    if (mres == null) {
      DEBUG("ArchivesResult::createTextFile() mergeResult is null");
      return false;
    }

    Vector resvect = new Vector();

    while (mres.next()) {
      // Each row keeps one value per entry of m_fields, in the same order.
      String[] curr = new String[m_fields.length];
      for (int i = 0; i < m_fields.length; i++) {
        curr[i] = mres.getValue(m_fields[i]);
      }
      resvect.add(curr);
    }
    m_isComplete = mres.isComplete(); // if any source throws exception, the result is incomplete
    DEBUG("MergeResult::DEBUG: \n" + mres.getDebug());

    //copy resvect to m_content
    m_content = (String[][])resvect.toArray(new String[0][]);

    //(re)write content
    m_metaData.setMetaValue("IsComplete",""+m_isComplete);
    m_metaData.setFields(m_fields);
    // Sorts and filters are written only when set, so absent ones are left as they are in the
    // metadata.
    if(null!=m_tableParams.getSort()) {
      m_metaData.setSorts(m_tableParams.getSort());
    }
    if(null!=m_tableParams.getFilters()) {
      m_metaData.setFilters(m_tableParams.getFilters());
    }
    writeContent();
    return true;
  }

  protected void readContent() {
    super.readContent();
    if(m_metaData!=null) {
      // Any stored value other than exactly "true", including a missing one, reads as incomplete.
      m_isComplete = "true".equals(m_metaData.getMetaValue("IsComplete"));
    }
  }

  public void writeFor(Writer w) throws IOException {
    LimitedMergeResult mres = collect();
    if (mres == null) {
      return;
    }
    // Columns come from the request's field list, which can differ from m_fields used for the
    // stored table.
    String[] field = getFields(m_tableParams.getFields());

    boolean stat = mres.next();
    // Output is one "&ISCOMPLETE=true|false" line, then one line per row. For example, fields SYUI
    // and RSRC give "&SYUI=<encoded>&RSRC=<encoded>".
    w.write("&ISCOMPLETE="+mres.isComplete()+"\n");
    while (stat) {
      for (int i = 0; i < field.length; i++) {
        String fval = mres.getValue(field[i]);
        w.write("&" + field[i] + "=" + Helper.URLEncode(fval));
      }
      w.write("\n");
      stat = mres.next();
    }
    DEBUG(mres.getDebug());
  }

  LimitedMergeResult collectWithoutDotcomConfig() throws SQLException {
    DEBUG("ArchivesResult::collectWithoutDotcomConfig()");
    Vector resvect = new Vector();

    // EP_ARCHIVES skips devices entirely. AUTORETRIEVES keeps only devices offering both ARtv and
    // QR_P. Any other mode takes every device offering QR_P.
    int qrType = ((ArchivesFieldManager)m_fieldManager).getMode();
    if (qrType != ArchivesFieldManager.QR_ARCHIVES) {}

    //add queryable devices (each as separate QRResults):
    if (qrType != ArchivesFieldManager.EP_ARCHIVES) {
      String selectStr = "";
      if (qrType == ArchivesFieldManager.AUTORETRIEVES) {
        selectStr =
          "select distinct a.DEVICE as DEVICE from " + IMEnv.getEnv("DEVSERVTBL") + " as a, " + IMEnv.getEnv("DEVSERVTBL") + " as b where a.SERVICE='ARtv' AND a.DEVICE=b.DEVICE and b.SERVICE='QR_P'";
      } else {
        selectStr = "select distinct DEVICE from " + IMEnv.getEnv("DEVSERVTBL") + " where SERVICE='QR_P'";
      }
      PreparedStatement devStmt = IMEnv.getDB().prepareStatement(selectStr);
      try {
      ResultSet devs = devStmt.executeQuery();
      while (devs.next()) {
        String devName = devs.getString("DEVICE");
        // Each device gets its own configured query/retrieve limit, passed to its QRResult.
        int limit = new DeviceConfig(devName).getQueryRetrieveLimit();
        resvect.add(new QRResult(m_fieldManager, m_tableParams, m_requiredFields, devName, limit));
      }
      } finally {
        devStmt.close();
      }
    }

    //add peers (each as separate RemoteLimited results):
    String selectPeerStr =
      "select ID from Target where (TYPE='C' or TYPE='P')" + (m_peer == null ? "" : " and ID != ?");
    PreparedStatement peerStmt = IMEnv.getDB().prepareStatement(selectPeerStr);
    try {
    if (m_peer != null) {
      peerStmt.setString(1, m_peer);
    }
    ResultSet peers = peerStmt.executeQuery();
    while (peers.next()) {
      int limit = new DeviceConfig(peers.getString("ID")).getQueryRetrieveLimit();
      resvect.add(new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, peers.getString("ID"), limit));
    }
    peers.close();
    } finally {
      peerStmt.close();
    }

    //create a limited merge result
    Result[] r_arr = (Result[])resvect.toArray(new Result[0]);
    DEBUG("DotcomResult::collectWithoutDotcomConfig()  RemoteLimitedResult creates LimitedMergeResult(" + r_arr.length +
          ")");
    LimitedMergeResult mres = new LimitedMergeResult(r_arr, m_fieldManager, m_tableParams, m_uniqueFields);
    DEBUG("MergeResult::DEBUG: \n" + mres.getDebug());
    return mres;
  }

  LimitedMergeResult collect() {
    Vector resvect = new Vector();
    IMEnv.getDotcomConfig();
    DEBUG("ArchivesResult::collect()");
    try {
      // 1.)  Get the DotcomConfig (if not, do the old (easier)thing
      //
      DotcomConfig dotcomConfig = IMEnv.getDotcomConfig();
      if (dotcomConfig == null) {
        DEBUG("ArchivesResult::collect()   There is no Dotcom Configuration");
        return collectWithoutDotcomConfig();
      }

      DEBUG("ArchivesResult::collect()   Dotcom Configuration exists");

      // 2.)  Search the different Dotcom-Resources (HashSet)
      //
      HashSet remote = new HashSet();
      String selfId = dotcomConfig.getSelfId();
      String pattern=null;
      // Any failure reading the RSRC filter, such as missing filters, leaves pattern null, so
      // every source is queried.
      try {
        pattern = m_tableParams.getFilters().getProperty("RSRC");
      }catch(Throwable ignored) { }
      DEBUG("ArchivesResult::collect()   Source Pattern: "+pattern);
      String [] srcs = m_sources.enumValues((IMFieldManager)m_fieldManager);
      for (int i=0; i<srcs.length; i++) {
        DEBUG("ArchivesResult::collect()   Archive #"+i+" : "+srcs[i]);
        if(pattern!=null && !(((IMFieldManager)m_fieldManager).isMatching("RSRC", pattern, srcs[i], false))) {
          DEBUG("ArchivesResult::collect()   Is not queried");
          continue;
        }
        // The source named after this server is queried locally through SQL instead of a device or
        // peer.
        if (srcs[i].equals(selfId)) {
          DEBUG("ArchivesResult::collect()   Local Archive");
          resvect.add(new LimitedSQLResult(m_fieldManager, m_tableParams, m_requiredFields, 0));
        } else {
          // Without "@" a source names a server, reached through getServerNameTowards.
          // "device@server" names a device attached to that server. For example, "CT1@" + selfId
          // becomes a local QRResult for device CT1.
          int pos = srcs[i].indexOf("@");
          if (pos == -1) {
            String connSrv = dotcomConfig.getServerNameTowards(srcs[i]);
            DEBUG("ArchivesResult::collect()   Add peer" + connSrv);
            if (m_peer == null || !m_peer.equals(connSrv)) {
              remote.add(connSrv); // a HashSet contains a value exactly ONCE
            }
          } else {
            // connected to THIS server
            //
            if (srcs[i].endsWith("@" + selfId)) { // do the old query at own server
              DEBUG("ArchivesResult::collect()   connected to the local server");
              String devName = srcs[i].substring(0, pos);
              int limit = new DeviceConfig(devName).getQueryRetrieveLimit();
              QRResult shift = new QRResult(m_fieldManager, m_tableParams, m_requiredFields, devName, limit);
              resvect.add(shift);

              // connected to ANOTHER server (but from here there is access)
              //
            } else {
              // The device sits behind another server, so the request goes to whichever server
              // leads towards that one.
              DEBUG("ArchivesResult::collect()   connected to other dotcom server");
              String connSrv = dotcomConfig.getServerNameTowards(srcs[i].substring(pos+1));

              if (m_peer == null || !m_peer.equals(connSrv)) {
                remote.add(connSrv); // a HashSet contains a value exactly ONCE
              }
            }
          }
        }
      }

      // Fire the request to the peers or attached servers
      //
      for (Iterator iter = remote.iterator(); iter.hasNext(); ) {
        String srcName = (String)iter.next();
        int limit = new DeviceConfig(srcName).getQueryRetrieveLimit();
        resvect.add(new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, srcName, limit));
      }
    } catch (SQLException e) {
      // do not throw, just return null
      //
      return null;
    } catch (IMException e) {
      return null;
    } catch (Throwable e) {
      return null;
    }

    //create a limited merge result
    Result[] r_arr = (Result[])resvect.toArray(new Result[0]);
    DEBUG("DotcomResult::collect()  RemoteLimitedResult creates LimitedMergeResult(" + r_arr.length + ")");
    LimitedMergeResult mres = new LimitedMergeResult(r_arr, m_fieldManager, m_tableParams, m_uniqueFields);
    DEBUG("MergeResult::DEBUG: \n" + mres.getDebug());
    return mres;
  }

  /**
   * SYUI identifies a row, matching the merge key.
   */
  public String[] getIDFields() {
    return new String[] {
           "SYUI"
           };
  }

  /**
   * Limits are applied per source when results are built, not after merging.
   */
  public boolean isPostLimit() {
    return false;
  }
}
