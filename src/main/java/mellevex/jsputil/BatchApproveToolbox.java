/*
 * Keeps one background UnlockTask thread per session id in a synchronized map: startUnlocking
 * starts and registers a thread only if none is registered for that id, and abortUnlocking
 * interrupts it and drops the entry. doInstantUnlocking runs the unlocking on the caller's thread
 * instead. exists checks the report table for a row with a given SOPIUID.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BatchApproveToolbox
{
  private static Map<String, Thread> UNLOCKTASKS;

  static
  {
    UNLOCKTASKS = Collections.synchronizedMap(new HashMap<String,Thread>());
  }

  public static boolean exists( String _siuid )  throws SQLException
  {
    PreparedStatement ps = IMEnv.getDB().prepareStatement( "select STYIUID,INTID from "+IMEnv.getEnv("REPORTTBL")+" where SOPIUID=?" );
    try
    {
      ps.setString( 1, _siuid );
      // first() returns false on an empty result, so any matching row yields true; closing the
      // statement in finally also closes this result set.
      return ps.executeQuery().first();
    }
    finally
    {
      ps.close();
    }
  }

  public static void doInstantUnlocking( IMSession imSession )
  {
    new UnlockTask(imSession).doUnlocking();
  }

  /*
   * starts an UnlockTask thread for this session (once per session)
   * and remembers it in the map
   * */
  public static void startUnlocking( IMSession imSession )
  {
    if( UNLOCKTASKS.containsKey( imSession._sid ) )
      return;
    Thread unlockTask = new Thread( new UnlockTask(imSession) );
    unlockTask.start();
    UNLOCKTASKS.put( imSession._sid, unlockTask );
  }

  /*
   * interrupts the unlocking thread of the given session and forgets it
   * */
  public static void abortUnlocking( String sessionID )
  {
    Helper.DEBUG("BatchApproveToolbox.abortUnlocking", "sessionID="+sessionID);
    
    Thread unlockTask = UNLOCKTASKS.get(sessionID);
    // With no thread registered for the id, get returns null and interrupt fails inside the try,
    // so the removal below still runs.
    try
    {
      unlockTask.interrupt();
    }
    catch( Throwable t )
    {
      // ignore
    }
    UNLOCKTASKS.remove(sessionID);
  }
}
