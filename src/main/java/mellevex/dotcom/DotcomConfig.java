/*
 * Holds the device network configuration: a table of devices keyed by id, plus the id and device
 * of the local server. The table is either gathered live by collect, which starts from a new self
 * device and saves the result, or read back from the file by loadConfig through dcDeserialize,
 * which then runs process to rebuild the derived messageFlow.cfg. Route queries walk hops from the
 * self device through getRouteTo and leave out destinations that sit behind a db-only server.
 * readSelfId must succeed before the table is usable, since lookups and routing start from the
 * self device.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Configuration;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class DotcomConfig extends DCSerializableObject implements Configuration
{

  /**
   * Set from the self id after devices are deserialized or collected; the route and tree methods
   * start from it.
   */
  DotcomDevice m_selfDevice;
  /**
   * Cached once read from serverid.cfg; readSelfId returns early when it is non-null, so a later
   * collect reuses it.
   */
  String m_selfId;
  /**
   * Device id to device; null until a deserialize or collect fills it, and getDevice returns null
   * in that case.
   */
  Hashtable<String, Device> m_devices = null;

  /**
   * Path of the serialized config; process compares a file's path to this string exactly, so the
   * same spelling must be passed for the derived file to be rebuilt.
   */
  public static final String DOTCOM_CONFIG_FILE = IMEnv.getEnv("CONF") + "/dotcom.jcfg";

  /**
   * Looks up the parent of the self device and reports whether it is db-only; a null along the
   * way, such as no parent id or a parent missing from the table, is caught and reported as false.
   */
  public static boolean isParentDbOnly() throws IMException
  {
    try
    {
      String parent = IMEnv.getDotcomConfig().getSelfDevice().getParent();
      IMEnv.debugLog("isParentDbOnly() : parent :"+parent);
      DotcomDevice parentDevice = IMEnv.getDotcomConfig().getDevice(parent);
      boolean dbOnly = parentDevice.isDbOnly();
      return dbOnly;
    }
    catch (NullPointerException e)
    {
      return false;
    }
  }

  /**
   * Asks the topmost device of the tree; a null anywhere, such as a missing ancestor in
   * getTopMostDevice, yields false.
   */
  public static boolean hasMultipleClusters() throws IMException
  {
    try {
      return IMEnv.getDotcomConfig().getTopMostDevice().hasMultipleClusters();
    }
    catch (NullPointerException e)
    {
      return false;
    }
  }

  public DotcomConfig()
  {
    m_selfId = null;
    m_selfDevice = null;
    m_dcName = "DotcomConfig";
  }

  /**
   * Writes each device as a subfield of one DeviceTable composite, the name dcDeserialize looks
   * for.
   */
  protected void dcSerialize(
    DCCompositeField destination
    )
  {
    DCCompositeField devTable = new DCCompositeField("DeviceTable");
    for (Enumeration i = m_devices.elements(); i.hasMoreElements(); )
    {
      devTable.addSubField(((Device)i.nextElement()).dcSerialize());
    }
    destination.addSubField(devTable);
  }

  /**
   * Rebuilds the table from the DeviceTable entries, keyed by each device's own id, so a duplicate
   * id keeps the last entry. It then requires a table, a self id and a device for that id, and
   * throws otherwise.
   */
  protected void dcDeserialize(DCCompositeField source) throws DCException
  {
    DCField f[] = getSubFieldsFrom(source);
    for (int i = 0; i < f.length; ++i)
    {
      if ("DeviceTable".equals(f[i].getName()))
      {
        m_devices = new Hashtable<String, Device>();
        DCField dev[] = getSubFieldsFrom(f[i]);
        for (int j = 0; j < dev.length; ++j)
        {
          Device d = (Device) createDCSerializableObjectFrom(dev[j]);
          m_devices.put(d.getId(), d);
        }
      }
    }
    if (m_devices == null)
    {
      throw new DCException("Dotcom Configuration contains no devices");
    }
    // The self id is not part of the serialized data, so it comes from the cached value or from
    // serverid.cfg.
    if (!readSelfId())
    {
      throw new DCException("Could not determine self server ID");
    }
    m_selfDevice = getDevice(m_selfId);
    if (m_selfDevice == null)
    {
      throw new DCException("Dotcom Configuration contains no device for Self ID");
    }
  }

  /**
   * Gathers the structure starting from a fresh self device, whose own collect fills the shared
   * table. Returns false if there is no self id or the device collect fails, and then nothing is
   * saved.
   */
  public boolean collect(String remoteMachine) throws SQLException, IOException, IMException
  {
    if (!readSelfId())
    {
      return false;
    }
    if (m_devices == null)
    {
      m_devices = new Hashtable<String, Device>();
    }
    else
    {
      // Clearing rather than replacing keeps a map already returned by getDevices in step with the
      // new contents.
      m_devices.clear();
    }
    m_selfDevice = new DotcomDevice(m_selfId);
    m_devices.put(m_selfId, m_selfDevice);
    if (!m_selfDevice.collect(remoteMachine, m_devices))
    {
      return false;
    }
    // Only a local collect is written to disk; for a remote machine reCollect sends the result
    // back instead.
    if (remoteMachine == null)
    {
      save();
    }
    return true;
  }

  /**
   * True when the derived file is missing or not newer than the source, so equal timestamps also
   * count as stale.
   */
  private boolean needToCreateDerived (File source, String derivedName)
  {
    File der = new File(derivedName);
    if (!der.exists())
    {
      return true ;
    }
    if (der.lastModified() > source.lastModified())
    {
      return false;
    }
    return true;
  }

  /**
   * Rebuilds messageFlow.cfg from the device table when the given file is the dotcom config and
   * the derived file is stale. For each device reachable without a db-only hop, an enabled
   * scheduler or HL7 server sets a Has flag and records the server name toward that device; a
   * later device overwrites the name recorded for an earlier one.
   */
  public void process(File f)
  {
    IMEnv.debugLog("DotcomConfig::process()");
    if (! DOTCOM_CONFIG_FILE.equals(f.getPath()))
    {
      IMEnv.debugLog("DotcomConfig::process() NOT dotcom.jcfg");
    }else{
      String derivedFileName = IMEnv.getEnv("IFACE_VAR") + "/messageFlow.cfg" ;
      if (needToCreateDerived(f, derivedFileName)){
        IMEnv.debugLog("DotcomConfig::process(): create messageFlow.cfg");
        IMProperties up = new IMProperties();
        if (m_devices != null){
          IMEnv.debugLog("DotcomConfig::process(): devices != null");
          for (Enumeration i = m_devices.elements(); i.hasMoreElements(); ) {
            try {
              DotcomDevice dev = (DotcomDevice) (i.nextElement());
              IMEnv.debugLog("DotcomConfig::process(): device:"+dev.getId());
              // Devices that are db-only with multiple clusters, or that sit behind a db-only
              // server, add nothing to the derived file.
              if ( (dev.isDbOnly() && dev.hasMultipleClusters())
                  || isDbOnlyServerOnRouteTo(dev.getId())){
                IMEnv.debugLog("DotcomConfig::process(): CWL on route"); 
                continue; // Skip local CWL server .
              }
              //Scheduler
              if ( dev.getSchedulerSettings() != null 
                  && "true".equals(dev.getSchedulerSettings().getProperty("Enabled")) ){
                IMEnv.debugLog("DotcomConfig::process(): Scheduler is enbaled");
                up.setProperty("HasScheduler", "true");
                String devName = getServerNameTowards(dev.getId());
                if (devName != null) {
                  up.setProperty("DeviceTowardScheduler", devName) ;
                }
              }
              //HL7
              if ( dev.getHL7ServerSettings() != null 
                  && "on".equals(dev.getHL7ServerSettings().getProperty("HL7_TOGGLE")) ){
                IMEnv.debugLog("DotcomConfig::process(): HL7 is enbaled");
                up.setProperty("HasHL7", "true");
                String devName = getServerNameTowards(dev.getId());
                if (devName != null) {
                  up.setProperty("DeviceTowardHL7", devName) ;
                }
              }

            } catch (Throwable e) {
              // A failure on one device, including a cast error for an entry that is not a
              // DotcomDevice, is logged and the loop goes on to the next device.
              IMEnv.debugLog("DotcomConfig::process() Exception: " +Helper.throwable2String(e));
            }
          }
        }
        // The content is written under a unique temporary name and only then renamed onto the
        // final name; if the rename fails the temporary file is deleted and the previous
        // messageFlow.cfg stays.
        File t = new File(derivedFileName + ".tmp." + System.currentTimeMillis()+"."+Helper.getCounter());
        up.recWrite(t.getPath(), "# Derived from var/conf/dotcom.jcfg\n");
        if (! t.renameTo(new File(derivedFileName)))
        {
          t.delete();
        }
      }
    }
  }


  /**
   * When the file is absent, collect(null) first gathers and saves to DOTCOM_CONFIG_FILE; the
   * given file is then loaded either way, so this only finds the collected data when that is the
   * path passed in.
   */
  public boolean loadConfig(File file) throws SQLException, IOException, DCException, IMException
  {
    if (!file.exists())
    {
      IMEnv.debugLog("Load collects dotcom structure");
      if (!collect(null))
      {
        IMEnv.debugLog("DotcomConfig failed to collect dotcom structure");
        return false;
      }
    }
    // Deserializing replaces any collected table with what was read, and process then checks the
    // derived file.
    DCRoot f = new DCRoot("DotcomConfig");
    f.load(file);
    dcDeserialize(f);

    process(file);
    return true;
  }

  /**
   * Same as loadConfig, but each checked exception is logged and turned into false; unchecked
   * exceptions still propagate.
   */
  public boolean load(File file)
  {
    try
    {
      return loadConfig(file);
    }
    catch (SQLException sqle)
    {
      IMEnv.debugLog("SQLException caught while collecting dotcom structure " + sqle.getMessage());
    }
    catch (IOException e)
    {
      IMEnv.debugLog("IOException caught while collecting or loading dotcom structure " + e.getMessage());
    }
    catch (DCException e)
    {
      IMEnv.debugLog("DCException caught while loading dotcom configuration from " + file.getAbsolutePath() + " " + e.getMessage());
    }
    catch (IMException e)
    {
      IMEnv.debugLog("IMException caught while loading dotcom configuration from " + file.getAbsolutePath() + " " + e.getMessage());
    }
    return false;
  }

  /**
   * Serializes the current table, writes it to the fixed config path and passes that path to
   * proliferateFile.
   */
  public void save() throws IOException
  {
    DCRoot f = new DCRoot("DotcomConfig");
    dcSerialize(f);
    f.save(DOTCOM_CONFIG_FILE);
    DotcomToolbox.proliferateFile(DOTCOM_CONFIG_FILE);
  }

  /**
   * Returns null for a missing table, an unknown id, or an entry that is a Device but not a
   * DotcomDevice.
   */
  public DotcomDevice getDevice(String devId)
  {
    if (m_devices == null)
    {
      return null;
    }
    Object ret = m_devices.get(devId);
    if (ret instanceof DotcomDevice)
    {
      return (DotcomDevice)ret;
    }
    return null;
  }

  /**
   * Unlike getDevice, a missing self device is an error here.
   */
  public DotcomDevice getSelfDevice() throws IMException
  {
    DotcomDevice ret = getDevice(m_selfId);
    if (ret == null)
    {
      throw new IMException("Dotcom configuration does not contain information on current device");
    }
    return ret;
  }

  /**
   * Builds a new config by collecting for the given machine, without checking the collect result.
   * With remoteMachine set, the self id and table are written to out and flushed; with null,
   * collect has already saved locally.
   */
  public static DotcomConfig reCollect(JspWriter out, String remoteMachine) throws SQLException, IOException, IMException
  {
    DotcomConfig dc = new DotcomConfig();
    dc.collect(remoteMachine);
    if (remoteMachine != null)
    {
      DotcomDevice.writeRemoteConfig(out, dc.getSelfId(), dc.getDevices());
      out.flush();
    }
    return dc;
  }

  /**
   * Returns true at once when an id is cached. Otherwise, if serverid.cfg is missing it runs
   * createselfid.sh with only HOME in its environment, then reads SELF_SERVER_ID from the file and
   * returns false when that key is absent.
   */
  boolean readSelfId()
  {
    if (m_selfId != null)
    {
      return true;
    }
    File f = new File(IMEnv.getEnv("CONF") + "/serverid.cfg");
    if (!f.exists())
    {
      String[] cmds = {IMEnv.getEnv("DOTCOM_HOME") + "/createselfid.sh"};
      String[] env = {"HOME=" + IMEnv.getEnv("HOME")};
      Helper.runCommand(cmds, env) ;
    }
    IMProperties ip = new IMProperties();
    ip.recRead(f.getAbsolutePath());
    m_selfId = ip.getProperty("SELF_SERVER_ID");
    return (m_selfId != null);
  }

  public String getSelfId()
  {
    return m_selfId;
  }

  public Map<String, Device> getDevices()
  {
    return m_devices;
  }

	/**
	 * getRouteTo fills the stack with the hops from the self device toward destSid; an unreachable
	 * destination counts as false, and the loop stops at the first db-only hop.
	 */
	public boolean isDbOnlyServerOnRouteTo(String destSid) throws IMException {
		// we go from m_selfId to destSid;
		// gather hops to dest
		Stack<String> hops = new Stack<String> ();
		if (! m_selfDevice.getRouteTo(destSid, m_devices, hops )) {
			return false;
		}

		boolean foundCWL = false;
		for (Iterator<String> i = hops.iterator();
				(i.hasNext()) && !foundCWL ;
				) {
			String sid = (String) i.next();
			DotcomDevice dev = getDevice(sid);
			foundCWL |= dev.isDbOnly();
		}
		return foundCWL;
	}

  /**
   * A device qualifies when its Archive setting is yes or readonly; a device with no archive
   * settings, or any other failure, is skipped. The order follows the Hashtable enumeration and is
   * not sorted.
   */
  public String [] getArchiveServers(){
    /**  return device_ids of the devices that have archive configured in the network, and
      are destinations that can be reached without going thru db-only servers.
     * */
    Vector<String> successful = new Vector<String>();
    if (m_devices != null )
    {
      for (Enumeration i = m_devices.elements(); i.hasMoreElements(); )
      {
        try {
          DotcomDevice dev = (DotcomDevice) (i.nextElement());
          if ("yes".equals( dev.getArchiveSettings().getProperty("Archive")   ) 
              || "readonly".equals( dev.getArchiveSettings().getProperty("Archive")   ) 
              ){
              if (! isDbOnlyServerOnRouteTo(dev.getId())){
                successful.add(dev.getId());
              }
          }
        } catch (Throwable e) {
        }
      }

    }
    // toArray with an empty array allocates a String array of the right size.
    String [] s = new String [0];
    s = (String[]) successful.toArray(s);
    return s;
  }

  /**
   * Each entry is formatted as qrDevice@deviceId, for example A@srv2; devices behind a db-only
   * server or without QR devices add nothing, and failures on a device are ignored.
   */
  public String[] getQRDevices(boolean onlyShowOpenFind) {
    Vector<String> vec = new Vector<String>();
    if (m_devices != null)
    {
			for (Enumeration i = m_devices.elements(); i.hasMoreElements(); ) {
				try {
					DotcomDevice dev = (DotcomDevice) (i.nextElement());
					if (isDbOnlyServerOnRouteTo(dev.getId())){
						continue ; 
					}
					String[] qrdevs = dev.getQRDevices(onlyShowOpenFind);
					if (qrdevs == null) {
						continue;
					}
					for (int j = 0; j < qrdevs.length; ++j) {
						vec.add(qrdevs[j] + "@" + dev.getId());
					}
				} catch (Throwable t) {
				}
			}
		}
    String [] s = new String [0];
    return (String[]) vec.toArray(s);
  }

  /**
   * Collects the AE titles of StrP interfaces whose device name is not found as a device in the
   * configuration. The TreeSet drops duplicates and returns the titles sorted. The lookup goes
   * through IMEnv.getDotcomConfig rather than this instance.
   */
  public String[] getMoveTargetDevices()
  {
    TreeSet<String> vec = new TreeSet<String>();
    if (m_devices != null)
    {
			for (Enumeration i = m_devices.elements(); i.hasMoreElements(); ) {
				try {
					DotcomDevice dev = (DotcomDevice) (i.nextElement());
					if (isDbOnlyServerOnRouteTo(dev.getId())){
						continue ; 
					}
					DicomInterface[] strpdevs = dev.getInterfacesSupporting("StrP");
					if (strpdevs == null) {
						continue;
					}
					for (int j = 0; j < strpdevs.length; ++j) {
						String aetName = strpdevs[j].getDevice();
						DotcomDevice candidate = IMEnv.getDotcomConfig().getDevice(aetName);
						if (candidate == null) {
							vec.add(strpdevs[j].getAETitle());
						}
					}
				} catch (Throwable t) {
				}
			}
		}
    String [] s = new String [0];
    return (String[]) vec.toArray(s);
  }

  public String[] getHl7Servers()
  {
    return null;
  }

  /**
   * Null when getServerNameTowards finds no route or no entry on it.
   */
  public DotcomDevice getServerTowards(String descendant) throws IMException
  {
    String name = getServerNameTowards (descendant);
    if (name == null){
      return null ;
    }
    return getDevice(name);
  }

  /**
   * Returns the last entry pushed onto the route that getRouteTo builds from the self device
   * toward descendant; null when there is no self device, the destination is unreachable, or the
   * route is empty.
   */
  public String getServerNameTowards (String descendant) throws IMException
  {
    if (m_selfDevice == null){
      IMEnv.debugLog("getServerNameTowards() selfDevice is null");
      return null ;
    }
    Stack<String> route = new Stack<String>();
    if (! m_selfDevice.getRouteTo(descendant,m_devices, route ))
    {
      return null ;
    }else{
      if (route.empty()){
        return null ;
      }
      String top = (String) route.pop();
      return top ; 
    }
  }

  /**
   * Walks parent links from the self device up to one with no parent. A parent id missing from the
   * table makes getDevice return null and the next getParent throw, which the static
   * hasMultipleClusters catches.
   */
  public DotcomDevice getTopMostDevice() throws IMException {
    DotcomDevice curr = m_selfDevice;
    if (m_selfDevice == null){
      throw new IMException("Self device is null");
    }
    while (curr.getParent() != null ){
      curr = getDevice(curr.getParent());
    }
    return curr;
  }

  /**
   * Prints the self id, every device, then the tree from the root found by the same parent walk as
   * getTopMostDevice, passing the self id to printTree.
   */
  public void print(Writer w) throws IOException, IMException
  {
    w.write("Self ID: " + m_selfId + "\n");
    w.write("Devices:\n");
    for (Enumeration i = m_devices.elements(); i.hasMoreElements(); )
    {
      Device d = (Device)i.nextElement();
      d.print(w);
    }
    w.write("Tree:\n");
    if (m_selfDevice == null)
    {
      w.write("ERROR: Self Device is NULL\n");
      return;
    }
    DotcomDevice root = m_selfDevice;
    while (root.getParent() != null)
    {
      root = getDevice(root.getParent());
    }
    root.printTree(w, m_devices, m_selfId, 0);
  }

  /**
   * Route from to toward from's id, with to's own id pushed on top if getRouteTo did not include
   * it; the getRouteTo result is ignored, so an unreachable from still yields a stack holding to's
   * id.
   */
  public Stack<String> getRoute(DotcomDevice to, DotcomDevice from) throws IMException {
    Stack<String> cablehops = new Stack<String>();
    to.getRouteTo(from.getId(), m_devices, cablehops);
    if (! cablehops.contains(to.getId())){
      cablehops.push(to.getId());
    }
    return cablehops ;
  }
}
