/*
 * Carries out the scheduler's server-side operations on an order table and its device, procedure,
 * patient, facility and log tables, and writes results to session.out as "#Key=value" lines
 * followed by a tab-separated order table from sendTable. Scheduling and unscheduling load the
 * order through DBLayoutDataSource and compare the client's version string with 0ZVE. Scheduling
 * and block creation test the slot with checkCollision. Changes are collected with setColumn,
 * written with applyFormData, and stamped with a fresh 0ZVE. Schedule, unschedule, block create
 * and block delete are logged through makeLogFieldsFromOrder and logIntoTable, and schedule and
 * unschedule pass state changes to PACS through sendOrderMessageToPacsBasedOnState. Class loading
 * stamps the admin version and makes sure a blocking procedure row exists.
 */
package mellevex.scheduler;

import mellevex.dcprocessing.OrderImport;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.IMMergeResult;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.validator.Validator;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeTM;
import mellevex.types.enumeration.IMTypeos;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SchedulerInterface
{
  /**
   * SQL fragment for rows whose STATE is below -40; sendTable adds it to the WHERE clause of its
   * second, LDS-based pass.
   */
  public static final String m_unscheduledWhereClause = 
    " (STATE < -40) ";

  /**
   * Matches STATE -40 and above except -35, so a row with STATE -35 matches neither this clause
   * nor the unscheduled one.
   */
  public static final String m_scheduledWhereClause = 
    " (STATE >= -40) AND (STATE != -35) ";

  /**
   * Uses the literal column name BLOCK, while the next fragment gets the database column name for
   * 0HBL from IMBaseFieldManager.
   */
  public static final String m_notBlockWhereClause = 
    " (BLOCK = 'no') ";

  public static final String m_notBlockProcedureWhereClause = 
    " (" + IMBaseFieldManager.staticGetDbName("0HBL") + " = 'no') ";

  /**
   * Holds a "YYYYMMDD_HHMMSS" stamp; the static block below replaces this initial value at class
   * load, and checkAdminVersion compares client requests against it.
   */
  private static String m_adminVersion         = "19700101_000000";

  static {
    // Runs once at class load, stamping the admin version before touching the database; if
    // createBlockingProcedure throws its RuntimeException, class initialisation fails and the
    // class cannot be used.
    setNewAdminVersion();
    createBlockingProcedure();
  }

  /**
   * Prints the order table for a time window. Callers print their own "#Result" line before
   * calling, because this method only adds the "#Columns", "#Table" and "#Tableend" block.
   */
  public static boolean sendOrderTable( IMSession session,
                                        TableDescriptor td, 
                                        TableParams pstr,
                                        String timeFrom, 
                                        String timeTo )
    throws IOException
  {
    // Column codes requested for every row; sendTable passes them to pstr.setFields, and they also
    // set the order of the "#Columns" header.
    String[] orderColumns = new String[]{
        "0ZID", "0ZSS", "0ZSE", "0ZST", "0ZPI", "0ZNO",
        "0ZVE", "0ZDP", "0ZBL", "0NAM", "0BDT", "0SEX",
        "0SSN", "0EDI", "0DNA", "0EPI", "0HNA", "0ETI",
        "0ZRI", "0ZAN", "0UPI", "0ZGR"};
    String[] orderOptions = new String[0];

    Properties identifier = new Properties();
    // Builds the start-time range filter "(from-to)()()" and leaves a missing bound empty; for
    // example timeFrom "20010301" with a null timeTo gives "(20010301-)()()".
    String scheduleFilter = 
      "(";
    if( timeFrom != null )
      scheduleFilter += timeFrom;
    scheduleFilter += "-";
    if( timeTo != null )
      scheduleFilter += timeTo;
    scheduleFilter += ")()()";

    Helper.DEBUG( "getstate.jsp",
                  "Query:" + scheduleFilter );
    identifier.setProperty( "0ZSS", scheduleFilter );
    // Applies the same 0ZST filter value "-40:" that checkCollision uses, on top of the 0ZSS
    // window above.
    identifier.setProperty( "0ZST", "-40:" );
    // Left empty but non-null on purpose: the 10-argument sendTable runs its second pass whenever
    // filter2 is not null, so the reply also lists rows matched by m_unscheduledWhereClause.
    Properties replacer = new Properties();
    return sendTable( session,
                      IMEnv.getEnv("SCHEDULERORDERTBL"),
                      "0ZID",
                      td,
                      pstr,
                      orderColumns,
                      orderOptions,
                      true, // bool LDS
                      identifier, 
                      replacer);
  }

  /**
   * Sends any named table in the same row format. The params use page 1 with page size -1, like
   * the other entry points in this class. "#Result=OK" is printed before the table, and filter2
   * stays null, so only one pass runs.
   */
  public static boolean sendOtherTable( IMSession session,
                                        String tableName,
                                        String idColumn,
                                        String[] listColumn, 
                                        String[] listOption,
                                        Properties filter,
                                        boolean useLDS ) 
    throws IOException
  {
    TableParams pstr = null; 
    pstr = new TableParams();
    pstr.setDefaultPage(1);
    pstr.setDefaultPageSize(-1);

    TableDescriptor td = new TableDescriptor();
    td.setTableParams( pstr );
    td.setTablePackage("mellevex.imtables");
    td.setTableProperties( new TableProperties() );
    IMFieldManager fm = new IMFieldManager();
    fm.setTableName( tableName );
    td.setFieldManager( fm );
    session.out.println("#Result=OK");
    return sendTable( session,
                      tableName,
                      idColumn,
                      td,
                      pstr,
                      listColumn,
                      listOption,
                      useLDS,
                      filter );
  }

  /**
   * Delegates with filter2 null, which turns off the second pass in the full overload.
   */
  public static boolean sendTable( IMSession session,
                                   String tableName,
                                   String idColumn,
                                   TableDescriptor td,
                                   TableParams pstr,
                                   String[] listColumn,
                                   String[] listOption,
                                   boolean useLDS, 
                                   Properties filter )
    throws IOException
  {
    return sendTable( session,
                      tableName,
                      idColumn,
                      td,
                      pstr,
                      listColumn,
                      listOption,
                      useLDS,
                      filter,
                      null );
  }

  /**
   * Writes "#Columns=" plus a header row, a "#Table=" line, the page rows, optionally a second
   * block of rows, and then "#Tableend"; the return value is always true. With useLDS the source
   * is an order data source joined through joinAll; without it a plain SQLResult reads td
   * directly.
   */
  public static boolean sendTable( IMSession session,
                                   String tableName,
                                   String idColumn,
                                   TableDescriptor td,
                                   TableParams pstr,
                                   String[] listColumn,
                                   String[] listOption,
                                   boolean useLDS, 
                                   Properties filter1,
                                   Properties filter2 )
    throws IOException
  {
    // Callers in this class register pstr on td before the call, so these filter, sort and field
    // settings reach the result built from td below. They also replace whatever checkCollision
    // left in the same pstr.
    pstr.setFilters(    filter1 );
    pstr.setSort(       listOption );
    pstr.setFields( listColumn );

    DBLayoutDataSource ds = null;
    SQLResult sr;
    if( !useLDS ) {
      sr = new SQLResult( td );
    }
    else {
      // A null id value opens the table as a whole rather than one order row.
      ds = new DBLayoutDataSource(session, null, tableName, idColumn, null);
      joinAll( ds );
      sr = new DBLDSWrapperNatSqlResult( td, ds, 2 );
    }

    td.setResult( sr );
    Table tb = new Table( td );
    session.out.print("#Columns=");
    tb.printTabSepFieldsRow( session.out );
    session.out.println("#Table=");
    tb.printTabSepPageContent( session.out, true );

    // The second pass reuses td and the same output, so its rows come after the first pass's rows
    // under one "#Table=" header, with no new column line.
    if( filter2 != null ) {
      pstr.setFilters( filter2 );
      if( !useLDS ) {
        sr = new SQLResult( td );
      }
      else {
        // In the LDS branch the second pass takes its params from the merged request rather than
        // from filter2, keeps only listColumn from the caller, and leaves td pointing at pstr2
        // afterwards.
        session.imRequest.mergeContext();
        TableParams pstr2 =
          new TableParams( session.imRequest );
        pstr2.setFields( listColumn );
        td.setTableParams( pstr2 );
        DBLDSWrapperNatSqlResult dr =
          new DBLDSWrapperNatSqlResult(td, ds, 2);
        // Narrows the LDS query to unscheduled rows; the non-LDS branch applies filter2 without
        // this clause.
        dr.addToWhereClause(m_unscheduledWhereClause);
        sr = dr;
      }

      td.setResult( sr );
      tb = new Table( td );
      tb.printTabSepPageContent( session.out, true );
    }

    session.out.println("#Tableend");
    return true;
  }

  /**
   * Books an order into [timeBegin, timeEnd] on devProcID. The order must exist, be in state -80
   * or -40, and carry the client's version. The collision scan can then refuse, report or drop
   * other orders, and validation must pass before anything is written. Every path ends by printing
   * the order table for the timeFrom/timeTo window.
   */
  public static void schedule( IMSession session,
                               String orderID,
                               String orderVersion,
                               String devProcID,
                               String timeBegin,
                               String timeEnd,
                               boolean bDblAllowed,
                               boolean bDiaAllowed,
                               boolean bDiaDrop,
                               String resumeBedStr,
                               String timeFrom, // for table
                               String timeTo,   // for table
                               boolean bIgnorWarn ) 
    throws IOException
  {
    String orderTable	= IMEnv.getEnv("SCHEDULERORDERTBL");
    String devProcTable	= IMEnv.getEnv("SCHEDULERDEVPROCTBL");
    String orderID_colid = "0ZID";
    String devProcID_colid = "0ZDP";

    TableDescriptor td = null;
    TableParams pstr = null;
    pstr = new TableParams();
    pstr.setDefaultPage(1);
    pstr.setDefaultPageSize(-1);

    td = new TableDescriptor();
    td.setTableParams( pstr );
    td.setTablePackage("mellevex.imtables");
    td.setTableProperties( new TableProperties() );
    td.setFieldManager( IMBaseFieldManager.DEFAULTFIELDMANAGER );

    // Loads the single order by 0ZID and joins its devproc row through 0ZDP.
    DBLayoutDataSource ds = new DBLayoutDataSource(session,
					null,
					orderTable, 
					orderID_colid, 
					orderID);
    ds.addJoinTable(orderTable, devProcTable, devProcID_colid);
    // An unknown order id gets an error result plus the current table, and nothing is changed.
    if( ds.getRepeatCount(orderTable) == 0 ) {
      // OrderID does not exist.
      session.out.println( "#Result=ERROR" );
      session.out.println( "#Error=No matching order found" );
      sendOrderTable( session, td, pstr, timeFrom, timeTo );
      return;
    }
    // An order with no stored 0ZST is treated as state -80.
    int state = -80;
    String stateStr = ds.getValue(orderTable, "0ZST");
    if( stateStr != null )
      state = Integer.parseInt(stateStr);

    switch( state )
      {
      // Only -80 and -40 get through; -35 and any other state drop to the error lines after the
      // switch.
      case -80:
      case -40:
        // current version check
        String dsVer = ds.getValue(orderTable, "0ZVE");
        // A null stored version skips the check; otherwise an exact string match with the client's
        // version is required, and a mismatch answers NOTCURRENT without changes.
        if( dsVer != null ) {
          if( !dsVer.equals(orderVersion) ) {
            // Versions are different.
            session.out.println("#Result=NOTCURRENT");
            sendOrderTable( session, td, pstr, timeFrom, timeTo );
            return;
          }
        }

        // check whether new timeslot is free
        String devID_colid = "0EDI";
        // Resolves the target devproc to its device 0EDI, so the collision test runs per device
        // and catches orders on any devproc of that device.
        DBLayoutDataSource devProcDs = new DBLayoutDataSource(session,
					null,
					IMEnv.getEnv("SCHEDULERDEVPROCTBL"),
					"0EID", devProcID);
        String newDeviceID = devProcDs.getValue( devID_colid );
        // Passes the order's own id as dropOrderID, so its current booking is excluded and it
        // cannot collide with itself when rescheduled.
        IMMergeResult collisions =
          checkCollision( session,
			  newDeviceID,
                          orderID, 
                          td, pstr,
                          orderTable,
                          timeBegin,
                          timeEnd );

        // m_result is the status reported to the client, while talkOK decides whether the booking
        // goes ahead; a refused booking can still report a status such as BLOCKED.
        String m_result = "OK";
        boolean talkOK = true;
        // Set to 1 when the order being scheduled is itself a block (0ZBL "yes").
        int lookInTableBlockStatus = 0;
        String blockStr = ds.getValue(orderTable, "0ZBL");
        if( blockStr != null && blockStr.equals("yes") )
          lookInTableBlockStatus = 1;
        // Collects ids of colliding orders to unschedule, but only after the booking succeeds.
        ArrayList dropIDs = new ArrayList();
        if( collisions.getRowNum() != 0L ) {
          while( collisions.next() ) {
            // type of line is Appointment/Block/Meeting
            String foundBlockStr = collisions.getValue( "0ZBL", "");
            int foundBlockStatus = 0;
            if( foundBlockStr != null && foundBlockStr.equals("yes") )
              foundBlockStatus = 1;

            // our order is Block, result table is appointment
            if( lookInTableBlockStatus != 0 ) {
              // Scheduling a block over a normal order marks it OCCUPIED. A block over a normal
              // order in state -30 or higher refuses the booking as HEAVILYOCCUPIED. A lower-state
              // one is dropped when bDiaAllowed and bDiaDrop are both set, kept when only
              // bDiaAllowed is set, and refuses the booking without bDiaAllowed. A block over
              // another block is ignored.
              if( foundBlockStatus == 0 )
                {
                  m_result =
                    concatenate( m_result, "OCCUPIED" );
                  // Through concatenate, HEAVILYOCCUPIED then wins over any later OCCUPIED in the
                  // same scan.
                  if( Integer.parseInt( collisions.getValue("0ZST")) >= -30 ) {
                    m_result = concatenate( m_result, "HEAVILYOCCUPIED" );
                    talkOK = false;
                    continue; /* While Loop */
                  }
                  else {
                    // cut resume
                    if( bDiaAllowed ) {
                      if( bDiaDrop ) {
                        // note resume impossible with new start/end?
                        String resumerID = collisions.getValue("0ZID");
                        if( resumerID != null ) {
                          dropIDs.add(resumerID);
                        }
                      }
                    }
                    else {
                      talkOK = false;
                      continue; /* While Loop */
                    }
                  }
                }
              else {
		// ignore
                continue;
	      }
	    }
            else {
              // table is Block/Meeting
              if( foundBlockStatus != 0 ) {
                // A normal order never goes onto a block. BLOCKED overwrites any earlier status,
                // and a later DOUBLE cannot replace it because talkOK is already false.
                m_result = "BLOCKED";
                talkOK = false;
                continue; /* While Loop */
              }
              else {
                // A normal order over another normal order reports DOUBLE and is refused unless
                // bDblAllowed.
                if( talkOK )
                  {
                    m_result = "DOUBLE";
                    if( bDblAllowed == false )
                      talkOK = false;
                  }
              }
            }
	  }
	}    
        // Stays true when the collision scan refused the booking, so the status line is still
        // printed at the end; validation failure or a validation exception clears it.
        boolean bResult = true;

        // check if order is valid
        if( talkOK ) {
          try {
            // check order validation
            String instanceName = "schOrder";
            // Loads the order into the "schOrder" layout entry so the Validator can check it under
            // that instance name.
            DBLayoutDataSource dsl = DBLayoutFactory.getDefaultDBLDS(
				session, instanceName);
            DBLDSEntry entry = new DBLDSEntry(dsl);
            dsl.setEntry(entry);
            entry.initFromDB(orderID);
            // Request properties that the validation reads: text-only display, and warnings
            // ignored when bIgnorWarn is set.
            session.imRequest.setProperty("cDisplayType", "TextOnly");
            if (bIgnorWarn) {
              session.imRequest.setProperty("cIgnoreWarns", "true");
            }
            // A failed validation clears bResult, so no status line is printed and nothing below
            // is written for this booking.
            if (!Validator.doValidation(session,
                                        instanceName,
                                        dsl,
                                        null, // formData
                                        null) // keyValues
              ) {
              bResult = false;
              talkOK = false;
            }
            // Writes the validation entry back before this method's own field updates are applied
            // through ds.
            entry.saveToDB();
          }
          catch( Throwable t )
          { Helper.DEBUG( "Schedule",
                          "Exception in validation:" +
		          Helper.toString(t) );
            // Any exception during validation is logged and reported as an error, and the booking
            // is abandoned.
            bResult = false;
            talkOK = false;
            session.out.println( "#Result=Error" );
            session.out.println( "#Error=Order validation could not be completed" ); } 
          // Colliding orders are unscheduled only here, once collisions and validation have both
          // passed, so a refused booking leaves them in place.
          if( bResult == true ) {
            // the booking stands: now drop the colliding orders
            unScheduleOrders(session, orderTable, orderID_colid, dropIDs);
            String newState = "-40";

            // update field values
            Map updData = new HashMap();
            // Each setColumn adds one keyed entry; applyFormData below writes them to this order's
            // row in a single call.
            setColumn(updData, orderTable, orderID, "0ZSS", timeBegin);
            setColumn(updData, orderTable, orderID, "0ZSE", timeEnd);
            setColumn(updData, orderTable, orderID, "0ZDP", devProcID);
            setColumn(updData, orderTable, orderID, "0ZST", newState);
            // Renews the version stamp, so a client still holding the old 0ZVE gets NOTCURRENT on
            // its next schedule or unschedule.
            setColumn(updData, orderTable, orderID, 
              "0ZVE",  calcDayTimeStr(new GregorianCalendar()));

            // A reason is stored in 0ZRC only when an already scheduled order (-40) is moved and a
            // non-empty text was given.
            if( (resumeBedStr != null) &&
                (!"".equals(resumeBedStr)) &&
                (state == -40) )
            {
              appendReason(ds, updData, resumeBedStr, orderID);
            }

            // save updates
            ds.applyFormData(updData);

            // Logs "Schedule" when the order came from -80 and "Reschedule" when it was already
            // -40; the log runs after the update, so it records the new start and end.
            Properties logData = new Properties();
            if (-80 == state) {
              // -80 -> -40
              logData.setProperty( "0LAC",  "Schedule" );
            }
            else {
              // -40 -> -40
              logData.setProperty( "0LAC",  "Reschedule" );
            }
            makeLogFieldsFromOrder( session, orderID, logData, resumeBedStr);
            logIntoTable( session, logData );
            // Blocks are not sent to PACS; normal orders send a message chosen by the change from
            // the old state to -40.
            if( lookInTableBlockStatus == 0 ) {
              sendOrderMessageToPacsBasedOnState("" + newState, "" + state, orderID, session);
            }
    	  }
	}

        // The table is printed on every path through this case, whether or not the booking was
        // made.
        if( bResult ) {
          session.out.println("#Result=" + m_result);
        }
        sendOrderTable( session, td, pstr, timeFrom, timeTo);
        return;
      case -35:
        // block not allowed 
        break;
      default:
        // wrong start state
        break;
      }

    // Reached for -35 and any state other than -80 or -40.
    session.out.println( "#Result=Error" );
    session.out.println( "#Error=State for Scheduling Order is not correct:"+state);
    sendOrderTable( session, td, pstr, timeFrom, timeTo);
  }

  /**
   * Parses "YYYYMMDD" or "YYYYMMDD_HHMMSS": "20010328_080000" gives 2001, month index 2, day 28,
   * 08:00:00. Any parse error is swallowed and the fields not yet parsed stay 0, so the declared
   * exceptions never leave this method.
   */
  public static GregorianCalendar getCalendarFromDate( String schedTime )
    throws NumberFormatException, StringIndexOutOfBoundsException
  {
    // e.g. 20010328_080000
    int year = 0;
    int month = 0;
    int day = 0;
    int hour = 0;
    int min = 0;
    int sec = 0;

    try {
      year  = Integer.parseInt( schedTime.substring( 0,4) );
      month = Integer.parseInt( schedTime.substring( 4,6) ) - 1;
      day   = Integer.parseInt( schedTime.substring( 6,8) );
      // The time starts at index 9, skipping the separator at index 8; a string with only a date
      // gives midnight.
      if( schedTime.length() > 8 ) {
	hour  = Integer.parseInt( schedTime.substring( 9,11) );
	min   = Integer.parseInt( schedTime.substring(11,13) );
	sec   = Integer.parseInt( schedTime.substring(13,15) );
      }
    }
    catch( Throwable t )
    { }
    // GregorianCalendar is lenient by default, so zero fields roll over: if only "2001" parses,
    // month 0 and day 0 give 31 December 2000.
    return new GregorianCalendar( year, month, day, hour, min, sec );

  }


  /**
   * Shifts a stamp by a number of seconds: "20010310_095959" with +1 gives "20010310_100000".
   */
  public static String addToDateTime(String dt, int seconds) {
    GregorianCalendar gc = getCalendarFromDate(dt);
    gc.add(Calendar.SECOND, seconds);
    return calcDayTimeStr( gc );
  }


   /**
    * Returns the collisions.
    */
  public static IMMergeResult checkCollision( IMSession session,
					      String devID,
				              String dropOrderID,
					      TableDescriptor td,
					      TableParams pstr, 
					      String orderTable,
					      String toTakeStart,
					      String toTakeEnd ) {

    // Finds orders on device devID whose time overlaps [toTakeStart, toTakeEnd], leaving out
    // dropOrderID. It runs two queries, for orders starting inside the slot and for orders
    // starting at or before it and ending after its first second, and merges them on 0ZID. It
    // rewrites pstr's filters and fields and td's result and field manager.
    SQLResult[] sr = new SQLResult[2];
    DBLayoutDataSource ds=null;
    // checks whether order is schedulable on device/devproc
    String[] orderColumns = new String[]{
        "0ZID", "0ZPI", "0ZBL", "0ZST" };

    Properties p1 = new Properties();
    // Trims one second from each end so orders that only touch the slot are not counted: for
    // 09:00:00-10:00:00 the bounds become 09:00:01 and 09:59:59.
    String firstAllowedTime = addToDateTime(toTakeStart, 1);
    String lastAllowedTime  = addToDateTime(toTakeEnd, -1);
    // First query: orders whose start 0ZSS lies between toTakeStart and one second before
    // toTakeEnd.
    p1.setProperty( "0ZSS", 
      "(" + toTakeStart + "-" + lastAllowedTime +")()()");  
    p1.setProperty( "0ZST", "-40:" );
    if( devID != null )
        p1.setProperty("0EDI",  devID );
    // The "!" prefix asks the filter to exclude the order being moved.
    if( dropOrderID != null )
        p1.setProperty("0ZID",  "!" + dropOrderID );
    pstr.setFilters(    p1 );
    pstr.setFields( orderColumns );

        // Orders are joined to devproc through 0ZDP and on to the device through 0EDI, so the 0EDI
        // filter can apply to order rows.
        ds = new DBLayoutDataSource(session,
					null,
					IMEnv.getEnv("SCHEDULERORDERTBL"), 
					"0ZID", 
					null);
        ds.addJoinTable(orderTable,IMEnv.getEnv("SCHEDULERDEVPROCTBL"),"0ZDP");
        ds.addJoinTable(IMEnv.getEnv("SCHEDULERDEVPROCTBL"), 
                        IMEnv.getEnv("SCHEDULERDEVICETBL"), "0EDI");
        sr[0] = new DBLDSWrapperNatSqlResult(td, ds, 2);
        td.setResult( sr[0] );
    // Reads one row ahead and rewinds, so the merge below starts from the first row of this
    // result.
    if( sr[0].next() ) {
      sr[0].reset();
    }

    Properties p2 = new Properties();
    // Second query: orders starting at or before toTakeStart and ending at or after
    // firstAllowedTime, which catches an order that began earlier and runs into the slot.
    p2.setProperty( "0ZSS", "(" + "-" + toTakeStart + ")()()" );        
    p2.setProperty( "0ZSE", "(" + firstAllowedTime + "-" + ")()()" );        
    p2.setProperty( "0ZST", "-40:" );
    if( devID != null )
        p2.setProperty("0EDI",  devID );
    if( dropOrderID != null )
        p2.setProperty("0ZID",  "!" + dropOrderID );
    pstr.setFilters(    p2 );
    sr[1] = new DBLDSWrapperNatSqlResult(td, ds, 2);
    // td keeps this field manager for orderTable after the call, and the caller's later
    // sendOrderTable uses it.
    IMFieldManager fm = new IMFieldManager();
    fm.setTableName( orderTable );
    td.setFieldManager( fm );
    String[] mrgKey = { "0ZID" };
    // Merges both results on 0ZID, so an order found by either query appears in the collision
    // list.
    return new IMMergeResult(sr, td.getFieldManager(), pstr, mrgKey);
  }

  /** unschedules the colliding orders that a new booking drops */
  private static void unScheduleOrders( IMSession session,
                                        String orderTable,
                                        String orderID_colid,
                                        ArrayList dropIDs ) {
    // Each dropped id gets its own data source and is unscheduled without a reason text, so each
    // gets its own "Unschedule" log entry and PACS message.
    for( int i = 0; i < dropIDs.size(); i++ ) {
      String resumerID = (String)dropIDs.get(i);
      DBLayoutDataSource ds1 = 
        new DBLayoutDataSource(session,
                               null,
                               orderTable, 
                               orderID_colid, 
                               resumerID);
      unScheduleOrder(session,
                      ds1,
                      orderTable,
                      resumerID);
    }
  }

  /**
   * Unschedules without a reason text.
   */
  public static void unScheduleOrder( IMSession session,
                                      DBLayoutDataSource ds,
                                      String orderTable,
                                      String orderID ) {

    unScheduleOrder( session, ds, orderTable, orderID, null);
  }

  /**
   * Takes an order off the calendar. A -35 order keeps state -35 and has start and end cleared to
   * "_"; any other order goes to -80 and keeps its times. In both cases the version is renewed and
   * 0ZDP is set to the string "NULL".
   */
  public static void unScheduleOrder( IMSession session,
                                      DBLayoutDataSource ds,
                                      String orderTable,
                                      String orderID_,
				      String resumeBedStr ) {

    Map updData = new HashMap();
    String oldStr;
    GregorianCalendar gcal = new GregorianCalendar();

    // Read before the update because the PACS message at the end compares this old state with the
    // new one.
    oldStr = ds.getValue(orderTable, "0ZST");
    String curState = "-80";
    if( "-35".equals(oldStr) ) {
      curState = "-35";
      setColumn(updData, orderTable, orderID_, "0ZST", "-35");
      setColumn(updData, orderTable, orderID_, "0ZSS", "_");
      setColumn(updData, orderTable, orderID_, "0ZSE", "_");
    }
    else {
      setColumn(updData, orderTable, orderID_, "0ZST", "-80");
    }
    setColumn(updData, orderTable, orderID_, "0ZVE", calcDayTimeStr(gcal));
    setColumn(updData, orderTable, orderID_, "0ZDP", "NULL");

    // An empty reason is treated like a missing one and nothing is appended.
    if( (resumeBedStr != null) && (!"".equals(resumeBedStr)) )
    {
      appendReason(ds, updData, resumeBedStr, orderID_);
    }

    // Applied before logging so that makeLogFieldsFromOrder reads the updated row; cleared "_"
    // times are then left out of the log text.
    ds.applyFormData(updData);
    Properties sLOAC = new Properties();
    sLOAC.setProperty( "0LAC",  "Unschedule" );
    makeLogFieldsFromOrder( session, orderID_, sLOAC );
    logIntoTable( session, sLOAC );
    // oldStr may be any state here, including -40 from unSchedule or the state of a dropped
    // collision order.
    sendOrderMessageToPacsBasedOnState(curState, oldStr, orderID_, session);
  }

  /**
   * Removes an order from the schedule on client request. The order must exist, match the client's
   * version and be in state -40 or -35. Blocks (0ZBL "yes") are deleted outright, and other orders
   * go through unScheduleOrder with reasonText. The order table is printed afterwards in every
   * case.
   */
  public static void unSchedule(IMSession session,
                                String orderID,
                                String orderVersion,
                                String reasonText, 
                                String timeFrom, 
                                String timeTo) 
    throws IOException {
    String orderTable	= IMEnv.getEnv("SCHEDULERORDERTBL");
    String orderID_colid = "0ZID";
    String m_result = "OK";

    TableDescriptor td = null;
    TableParams pstr = null;
    pstr = new TableParams();
    pstr.setDefaultPage(1);
    pstr.setDefaultPageSize(-1);

    td = new TableDescriptor();
    td.setTableParams( pstr );
    td.setTablePackage("mellevex.imtables");
    td.setTableProperties( new TableProperties() );
    td.setFieldManager( IMBaseFieldManager.DEFAULTFIELDMANAGER );

    DBLayoutDataSource ds = new DBLayoutDataSource( session,
					null,
					orderTable, 
					orderID_colid,
					orderID );
    int noOfRows = ds.getRepeatCount(orderTable);
    if( noOfRows == 0 ) {
      // OrderID does not exist.
      session.out.println( "#Result=ERROR" );
      session.out.println( "#Error=No matching order found" );
      sendOrderTable( session, td, pstr, timeFrom, timeTo );
      return;
    }

    // Unlike schedule, this check has no null branch for a missing stored version.
    String dsVer = ds.getValue(orderTable, "0ZVE");
    if( !dsVer.equals(orderVersion) ) {
      // Versions are different.
      session.out.println("#Result=NOTCURRENT");
      sendOrderTable( session, td, pstr, timeFrom, timeTo );
      return;
    }

    int state = -80;
    String stateStr = ds.getValue(orderTable, "0ZST");
    if( stateStr != null )
      state = Integer.parseInt(stateStr);

    switch( state )
      {
      // Only scheduled (-40) or -35 orders can be unscheduled; anything else gets the error after
      // the switch.
      case -40:
      case -35:
        int deleteStatus = 0;
        String deleteStr = ds.getValue(orderTable, "0ZBL");
        if( deleteStr != null && deleteStr.equals("yes") )
          deleteStatus = 1;

        if( deleteStatus != 0 ) {
          // The log entry is built before deleteRecord because makeLogFieldsFromOrder reads the
          // order row from the database.
          Properties pLOAC = new Properties();
          pLOAC.setProperty( "0LAC",  "Delete" );
          pLOAC.setProperty( "0LIN",   "Block deleted" );
          makeLogFieldsFromOrder( session, orderID, pLOAC );
          logIntoTable( session, pLOAC );
          ds.deleteRecord( orderTable, orderID );
        }
        else {
          // unScheduleOrder logs and notifies PACS itself, so this branch adds no log entry of its
          // own.
          unScheduleOrder(session, ds, orderTable, orderID, reasonText);
          // has its own logging entry
        }
        session.out.println("#Result=" + m_result);
        sendOrderTable(session, td, pstr, timeFrom, timeTo);
        return;
      default:
        // wrong start state
        break;
      }

    session.out.println( "#Result=Error" );
    session.out.println( "#Error=State for Unscheduling Order is not correct:"+state );
    sendOrderTable( session, td, pstr, timeFrom, timeTo );
  }

  /**
   * Deletes the blocks specified by groupID
   */
  public static void deleteBlocks( IMSession session )
    throws IOException {

    // Reads its inputs from the request rather than from parameters: the table window, the group
    // id and the deleteFrom/deleteTo start range.
    String timeFrom = session.request.getParameter("timeFrom");
    String timeTo = session.request.getParameter("timeTo");

    String orderTable	= IMEnv.getEnv("SCHEDULERORDERTBL");
    String orderID_colid = "0ZID";
    String m_result = "OK";

    TableDescriptor td = null;
    TableParams pstr = null;
    pstr = new TableParams();
    pstr.setDefaultPage(1);
    pstr.setDefaultPageSize(-1);

    td = new TableDescriptor();
    td.setTableParams( pstr );
    td.setTablePackage("mellevex.imtables");
    td.setTableProperties( new TableProperties() );
    IMFieldManager fm = new IMFieldManager();
    fm.setTableName( orderTable );
    td.setFieldManager( fm );

    String targetGroup = session.request.getParameter("groupID");
    // A missing or empty groupID deletes nothing and reports an error.
    if( targetGroup != null && !"".equals(targetGroup) ) {
      String blockFrom = session.request.getParameter("deleteFrom");
      String blockTo = session.request.getParameter("deleteTo");
      Properties p1 = new Properties();

      // Same "(from-to)()()" range format as sendOrderTable; an unset bound stays empty.
      String scheduleFilter = "(";
      if( blockFrom != null )
        scheduleFilter += blockFrom;
      scheduleFilter += "-";
      if( blockTo != null )
        scheduleFilter += blockTo;
      scheduleFilter += ")()()";

      Helper.DEBUG( "deleteblocks.jsp",
                    "Query:" + scheduleFilter);
      p1.setProperty( "0ZSS", scheduleFilter );        

      // A range from the group id to itself selects exactly that 0ZGR value, which createBlock
      // fills with one shared stamp for every block it creates in a call.
      scheduleFilter = "(" + targetGroup
        + "-" + targetGroup + ")()()";
      Helper.DEBUG( "deleteblocks.jsp",
                    "GroupQuery:" + scheduleFilter);
      p1.setProperty( "0ZGR", scheduleFilter );        

      // Only rows marked as blocks are selected, so normal orders that share a 0ZGR value are not
      // deleted.
      p1.setProperty( "0ZBL", "yes" );        
      String[] orderColumns = new String[]{
        "0ZID" };
      pstr.setFilters( p1 );
      pstr.setFields( orderColumns );

      // Reads through td and pstr, which now hold the block filters and the single 0ZID column.
      SQLResult sr = 
        new SQLResult( td );

      // One data source with no id value serves every deleteRecord call in the loop.
      DBLayoutDataSource ds = new DBLayoutDataSource( session,
					null,
					orderTable, 
					orderID_colid,
					null );

      while( sr.next() ) {
        // type of line is Appointment/Block/Meeting
        String blockID = sr.getValue("0ZID", "" ); 

        // Rows with an empty id are skipped, because the default "" is returned when 0ZID has no
        // value.
        if( !"".equals(blockID) )
          {
            Properties pLOAC = new Properties();
            pLOAC.setProperty( "0LAC",  "Delete" );
            pLOAC.setProperty( "0LIN",   "Block deleted by Group" );
            // Logged before deleteRecord, while the block row can still be read.
            makeLogFieldsFromOrder( session, blockID, pLOAC );
            logIntoTable( session, pLOAC );
            ds.deleteRecord(orderTable, blockID);
	  }
      }

      session.out.println("#Result=" + m_result);
      // sendTable resets pstr's filters and fields, so the window query is not narrowed by the
      // block filters used above.
      sendOrderTable( session, td, pstr, timeFrom, timeTo );
      return;

    }	

    session.out.println("#Result=Error");
    session.out.println("#Error=groupID not found in deleteblocks");
    sendOrderTable( session, td, pstr,
		    timeFrom, timeTo );
  }

  /**
   * Formats the date as YYYYMMDD with month and day padded to two digits: 10 March 2001 gives
   * "20010310". The year is not padded.
   */
  public static String calcDayStr( GregorianCalendar c_ ) {
    String day = "" + c_.get(Calendar.DAY_OF_MONTH);
    if( day.length() == 1 )
      day = "0" + day;
    String month = "" + ( c_.get(Calendar.MONTH)+1);
    if( month.length() == 1 )
      month = "0" + month;
    return "" + c_.get(Calendar.YEAR) + month + day;
  }

  /**
   * Formats the time as HHMMSS with each part padded; the local names day, month and month2 hold
   * hour, minute and second.
   */
  public static String calcTimeStr( GregorianCalendar c_ ) {
    String day = "" + c_.get(Calendar.HOUR_OF_DAY);
    if( day.length() == 1 )
      day = "0" + day;
    String month = "" + ( c_.get(Calendar.MINUTE));
    if( month.length() == 1 )
      month = "0" + month;
    String month2 = "" + ( c_.get(Calendar.SECOND));
    if( month2.length() == 1 )
      month2 = "0" + month2;
    return day + month + month2;
  }

  /**
   * Produces the "YYYYMMDD_HHMMSS" stamp used for 0ZVE, 0ZGR, log times and the admin version.
   */
  public static String calcDayTimeStr( GregorianCalendar c_ ) {
    String date = calcDayStr( c_ );
    return date + "_" + calcTimeStr(c_);
  }

  /**
   * Merges two statuses with HEAVILYOCCUPIED first, then OCCUPIED over OK, and otherwise takes
   * res2: ("OK","OCCUPIED") gives OCCUPIED, ("OCCUPIED","OK") gives OCCUPIED, and
   * ("OCCUPIED","HEAVILYOCCUPIED") gives HEAVILYOCCUPIED.
   */
  public static String concatenate( String res1, String res2) {
    if( res1.equals("HEAVILYOCCUPIED") ||
        ( res1.equals("OCCUPIED") && res2.equals("OK") ) ) {
      return res1;
    }
    return res2;
  }

  /**
   * Creates blocks on the id passed as devID, which makeNewBlock looks up as a devproc. The mode
   * can be "once" for the single dateOnceStart/dateOnceEnd slot, "daily", or "weekly"/"biweekly"
   * across a date range, and the combined status of all created blocks is reported. The order
   * table is printed afterwards, even for an illegal mode.
   */
  public static void createBlock( IMSession session,
                                  String devID, 
                                  String createMode,
                                  String dateOnceStart,
                                  String dateOnceEnd,
                                  String startDateDayAndWeek,
                                  String endDateDayAndWeek,
                                  boolean bDblAllowed,
                                  boolean bDiaAllowed,
				  String noteText,
				  String timeFrom,
                                  String timeTo )
    throws IOException {
    TableDescriptor td = null;
    TableParams pstr = null;
    pstr = new TableParams();
    pstr.setDefaultPage(1);
    pstr.setDefaultPageSize(-1);

    td = new TableDescriptor();
    td.setTableParams( pstr );
    td.setTablePackage("mellevex.imtables");
    td.setTableProperties( new TableProperties() );
    td.setFieldManager( IMBaseFieldManager.DEFAULTFIELDMANAGER );

    String resultText = null;

    // Taken once per call and stored as 0ZGR on every block created here, which lets deleteBlocks
    // remove the whole series by that group id.
    String versionDateTime = calcDayTimeStr( new GregorianCalendar() );
    if( createMode.equals("once") ) {
      resultText = makeNewBlock( session, td, pstr, devID,
				 dateOnceStart, dateOnceEnd, bDblAllowed,
                                 bDiaAllowed, noteText, timeFrom, timeTo,
                                 versionDateTime );
      session.out.println("#Result=" + resultText);
    }
    else if( createMode.equals("daily") ) {
      resultText = "OK";
      // break into pieces
      int year1  = Integer.parseInt( startDateDayAndWeek.substring( 0,4) );
      // Range bounds are read as YYYYMMDD from the first eight characters, with the month turned
      // into a zero-based calendar index.
      int month1 = Integer.parseInt( startDateDayAndWeek.substring( 4,6) )
                   - 1;
      int day1   = Integer.parseInt( startDateDayAndWeek.substring( 6,8) );
      // GregorianCalendar in-/decrements days
      GregorianCalendar fromDate = 
        new GregorianCalendar( year1, month1, day1 );

      int year2  = Integer.parseInt( endDateDayAndWeek.substring( 0,4) );
      int month2 = Integer.parseInt( endDateDayAndWeek.substring( 4,6) )
                   - 1;
      int day2   = Integer.parseInt( endDateDayAndWeek.substring( 6,8) );
      // GregorianCalendar in-/decrements days
      GregorianCalendar untilDate = 
        new GregorianCalendar( year2, month2, day2 );
      // Inclusive loop: a range from 20010310 to 20010312 creates three daily blocks.
      while( fromDate.after(untilDate) == false ) {
        // e.g String dateOnceStart = "20010310_090000";
        String timeStart = 
          dateOnceStart.substring(9,15);
        String timeEnd = 
          dateOnceEnd.substring(9,15);
        // Times are compared as HHMMSS numbers to find out whether the block crosses midnight.
        int startTm = Integer.parseInt(timeStart);
        int endTm = Integer.parseInt(timeEnd);
        String st2 = "";
        String ed2 = "";
        st2 = calcDayStr( fromDate );

        st2 += "_" + timeStart;
        ed2 = "";
        // An end time later than the start time puts both on the same day.
        if( endTm > startTm ) {
          ed2 = calcDayStr( fromDate );
          ed2 += "_" + timeEnd;
        }
        fromDate.add( Calendar.DATE, 1 ); 
        // An end time equal to or earlier than the start time puts the end on the next day: 220000
        // to 060000 on 20010310 gives 20010310_220000 to 20010311_060000.
        if( endTm <= startTm ) {
          ed2 = calcDayStr( fromDate );
          ed2 += "_" + timeEnd;
        }
        String result
          = makeNewBlock( session, td, pstr, devID,
                          st2, ed2, bDblAllowed, 
                          bDiaAllowed, noteText, timeFrom, timeTo,
                          versionDateTime );
        // The new result goes first, so a HEAVILYOCCUPIED from an earlier day is kept:
        // ("OK","HEAVILYOCCUPIED") returns HEAVILYOCCUPIED.
        resultText = concatenate( result, resultText );
      }
      session.out.println("#Result=" + resultText);
    }
    else if( createMode.equals("weekly") || createMode.equals("biweekly") ) {
      // Weekly modes read the day-of-month digits (characters 6-8) of dateOnceStart and
      // dateOnceEnd as day offsets from each week's start, and characters 9-15 as the times.
      resultText = "OK";
      // break into pieces
      int year1  = Integer.parseInt( startDateDayAndWeek.substring( 0,4) );
      int month1 = Integer.parseInt( startDateDayAndWeek.substring( 4,6) )
                   - 1;
      int day1   = Integer.parseInt( startDateDayAndWeek.substring( 6,8) );
      // GregorianCalendar in-/decrements days
      GregorianCalendar fromDate = 
        new GregorianCalendar( year1, month1, day1 );

      int year2  = Integer.parseInt( endDateDayAndWeek.substring( 0,4) );
      int month2 = Integer.parseInt( endDateDayAndWeek.substring( 4,6) )
                   - 1;
      int day2   = Integer.parseInt( endDateDayAndWeek.substring( 6,8) );
      // GregorianCalendar in-/decrements days
      GregorianCalendar untilDate = 
        new GregorianCalendar( year2, month2, day2 );
      while( fromDate.after(untilDate) == false ) {
        // e.g String dateOnceStart = "20010310_090000";
        int fromOffset = 
          Integer.parseInt(dateOnceStart.substring(6,8));
        int toOffset = 
          Integer.parseInt(dateOnceEnd.substring(6,8));

        String timeStart = 
          dateOnceStart.substring(9,15);
        String timeEnd = 
          dateOnceEnd.substring(9,15);
        // fromDate moves by fromOffset, then by toOffset-fromOffset, then by 7-toOffset (or
        // 14-toOffset), a net 7 or 14 days per pass; with offsets 1 and 2, a week starting
        // 20010305 gives a block from 20010306 to 20010307.
        fromDate.add( Calendar.DATE, fromOffset ); 
        String dayStr = calcDayStr( fromDate );
        String st2 = dayStr;
        st2 += "_" + timeStart;
        fromDate.add( Calendar.DATE, toOffset - fromOffset ); 
        dayStr = calcDayStr( fromDate );
        String ed2 = dayStr;
        ed2 += "_" + timeEnd;
        // weekly incrementation
        if( createMode.equals("weekly") )
          fromDate.add( Calendar.DATE, 7 - toOffset ); 
        else
          fromDate.add( Calendar.DATE, 14 - toOffset ); 
        String result 
          = makeNewBlock( session, 
                          td,
                          pstr,
                          devID,
                          st2,
                          ed2,
                          bDblAllowed,
                          bDiaAllowed,
                          noteText, timeFrom, timeTo,
                          versionDateTime );
        resultText = concatenate( result, resultText );
      }
      session.out.println("#Result=" + resultText);
    }
    else {
      // An unknown mode creates nothing, but the table is still sent below.
      session.out.println("#Result=Error");
      session.out.println("#Error=Illegal mode:" + createMode + " (legal modes are 'once', 'daily', 'weekly', 'biweekly')");
    }
    sendOrderTable(session, td, pstr, timeFrom, timeTo);
  }


  /**
   * Each call adds a new key array {table, id, column} with value {"", value}. Arrays compare by
   * identity, so setting the same column twice leaves two entries, and applyFormData receives them
   * in HashMap order.
   */
  public static void setColumn(Map<String[], String[]> m, String table, String id, 
			       String column, String value) {
    m.put(new String[]{table, id, column}, new String[]{"", value});
  }


  /**
   * Creates a new block entry unless it collides with existing orders.
   */
  public static String makeNewBlock( IMSession session,
				     TableDescriptor td,
				     TableParams pstr, 
				     String devProcID, 
				     String toTakeStart, 
                                     String toTakeEnd,
                                     boolean bDblAllowed,
                                     boolean bDiaAllowed,
				     String noteText,
				     String timeFrom,
                                     String timeTo,
                                     String versionDateTime ) 
    throws IOException {
    // Creates one block unless the device is busy. Any non-block order in state -30 or higher
    // refuses it, and so does any non-block order when bDblAllowed is off. Lower-state orders are
    // dropped when bDblAllowed and bDiaAllowed are both set, and existing blocks never stand in
    // the way. It returns the status, which may be OCCUPIED even when the block was created.
    String orderTable	= IMEnv.getEnv("SCHEDULERORDERTBL");
    String orderID_colid = "0ZID";
    String devProcTable	= IMEnv.getEnv("SCHEDULERDEVPROCTBL");
    String devProcID_colid = "0EID";
    String devID_colid = "0EDI";

    // check whether new timeslot is free
    DBLayoutDataSource ds = new DBLayoutDataSource( session,
					null,
					devProcTable, 
					devProcID_colid,
					devProcID );
    String newDeviceID = ds.getValue( devID_colid );
    // A null dropOrderID checks against every order on the device, because the new block has no
    // row yet.
    IMMergeResult collisions =
      checkCollision(session, newDeviceID, null, td, pstr, 
		     orderTable, toTakeStart, toTakeEnd);

    String m_result = "OK";
    boolean bResult = true;
    ArrayList dropIDs = new ArrayList();
    if( collisions.getRowNum() != 0L ) {
      while( collisions.next() ) {
        // type of line is Appointment/Block/Meeting
        String foundBlockStr = collisions.getValue( "0ZBL", "");
        int foundBlockStatus = 0;
        if( foundBlockStr != null && foundBlockStr.equals("yes") )
          foundBlockStatus = 1;

        // our order is Block, result table is appointment
        if( foundBlockStatus == 0 )
          {
            m_result = concatenate( m_result, "OCCUPIED" );
            // A HEAVILYOCCUPIED refusal is kept by concatenate even if later rows only report
            // OCCUPIED.
            if( Integer.parseInt( collisions.getValue("0ZST")) >= -30 ) {
              m_result = concatenate( m_result, "HEAVILYOCCUPIED" );
              bResult = false;
              continue;
            }
            else {
              // Dropping a colliding order needs both flags; with bDblAllowed alone the block is
              // created beside the existing order without dropping it.
              if( bDblAllowed ) {
                // cut resume
                if( bDiaAllowed ) {
                  String resumerID = collisions.getValue("0ZID");
                  if( resumerID != null ) {
                    dropIDs.add(resumerID);
                  }
                }
              }
              else {
                bResult = false;
                continue;
              }

            }
	  }
        // blocks found in the table are ignored
      }
    }    
    // A refused block returns before anything is written, so no collision is unscheduled.
    if( bResult == false ) {
      return m_result;
    }
    // Dropped orders are unscheduled before the block row is inserted.
    unScheduleOrders(session, orderTable, orderID_colid, dropIDs);
    // the entry is free
    {
      // add new block entry
      DBLayoutDataSource dsl = new DBLayoutDataSource(session,
					null,
					orderTable,
					orderID_colid,
					null);
	DBLDSEntry entry = new DBLDSEntry(dsl);
        dsl.setEntry(entry);
        // Adds a new record to the data source's table; its row id is only known after saveToDB
        // and is read from m_srowID below.
        DBLDSRecord entryRecord = entry.addRecord(dsl.getTable(), null);
        entryRecord.setValue("0ZSS", toTakeStart);
        entryRecord.setValue("0ZSE", toTakeEnd);
        entryRecord.setValue("0ZST", "-40");
        entryRecord.setValue("0ZDP", devProcID);
        entryRecord.setValue("0ZBL", "yes");
        entryRecord.setValue("0ZVE", calcDayTimeStr(new GregorianCalendar()));
        entryRecord.setValue("0ZNO", noteText);
        entryRecord.setValue("0ZGR", versionDateTime);
        // A save failure is rethrown unchecked, which leaves the rest of a daily or weekly series
        // uncreated; orders already dropped for this block stay unscheduled.
        try {
          entry.saveToDB();
        } catch (Throwable t) {
	  throw new RuntimeException(Helper.throwable2String(t));
        }
	String m_srowID = entryRecord.m_srowID;         
    
      Properties pLOAC = new Properties();
      pLOAC.setProperty( "0LAC",  "Create" );
      pLOAC.setProperty( "0LIN",   "Block created" );
      // Without a row id the log still gets written, but without any fields read from the order.
      if( m_srowID != null )
        makeLogFieldsFromOrder( session, m_srowID, pLOAC  );
      else
        Helper.DEBUG("CreateNewBlock", "getIDFieldVal=null!!!");
      logIntoTable( session, pLOAC );

    }
    return m_result;
  }


  /**
   * Creates a new order from the given values.
   * @param state defaults to -80 if null
   */
  public static void createOrder( IMSession session,
                                  String state,
                                  String slotStart,
                                  String slotEnd,
                                  String patientID,
                                  String version,
				  String devProcID)
    throws IOException {
    // Inserts a new order row from the given values. A null state becomes -80, and the other
    // columns are set only when they are not null. It prints "Order created" or "Error!" depending
    // on applyFormData's result.
    String orderTable	= IMEnv.getEnv("SCHEDULERORDERTBL");
    String orderID_colid = "0ZID";
    DBLayoutDataSource ds = new DBLayoutDataSource( session,
					null,
					orderTable, 
					orderID_colid,
					null );
    Map updData = new HashMap();
    
    if( state == null ) {
        state = "-80";
    }
    // Uses the empty id in each key for the new row, as logIntoTable does for log rows.
    setColumn(updData, orderTable, "", "0ZST", state);
    if( slotStart != null ) {
        setColumn(updData, orderTable, "", "0ZSS",slotStart);
    }
    if( slotEnd != null ) {
        setColumn(updData, orderTable, "", "0ZSE", slotEnd);
    }
    if( patientID != null ) {
        setColumn(updData, orderTable, "", "0ZPI", patientID);
    }
    if( version != null ) {
        setColumn(updData, orderTable, "", "0ZVE", version);
    }
    if( devProcID != null ) {
        setColumn(updData, orderTable, "", "0ZDP", devProcID);
    }
    if( ds.applyFormData(updData) ) {
       session.out.println("Order created");
    } 
    else {
      session.out.println("Error!");
    }
  }

/**
 * The first three overloads fill in null for ds and/or reasonText and pass on to the five-argument
 * form.
 */
public static void makeLogFieldsFromOrder(IMSession session, String curOrderID, Properties p ) {
		makeLogFieldsFromOrder(session, curOrderID, p , null, null) ;
	}
public static void makeLogFieldsFromOrder(IMSession session, String curOrderID, Properties p , DBLayoutDataSource ds) {
		makeLogFieldsFromOrder(session, curOrderID, p , ds, null) ;
	}
public static void makeLogFieldsFromOrder(IMSession session, String curOrderID, Properties p , String reasonText) {
		makeLogFieldsFromOrder(session, curOrderID, p, null, reasonText);
}

     /**
      * Fills the log properties p from an order. With a null ds it opens the order by id, joined
      * to devproc and device, and records 0LOI. It adds the accession, a start/end text, the
      * reason, and the patient, devproc, procedure, facility and device fields. The caller's ds,
      * not ds1, goes to the helpers, so with a null ds each helper opens its own source.
      */
     public static void makeLogFieldsFromOrder(IMSession session, String curOrderID, Properties p , DBLayoutDataSource ds, String reasonText) {
          String orderTable   = IMEnv.getEnv("SCHEDULERORDERTBL");
          String devProcTable = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
          String devTable     = IMEnv.getEnv("SCHEDULERDEVICETBL");

          DBLayoutDataSource ds1;
          if( ds == null ) {
        	  p.setProperty("0LOI",curOrderID);
             ds1 = 
                  new DBLayoutDataSource(session,
        	                                null,
                                         orderTable, 
                                         "0ZID", 
                                         curOrderID);
             
             ds1.addJoinTable(orderTable, devProcTable, "0ZDP");
             ds1.addJoinTable(devProcTable, devTable, "0EDI");
          }
          else {
              ds1 = ds;
          }
          String m_ori_accession = ds1.getValue(orderTable, "0ZAN");
          if( m_ori_accession != null )
            p.setProperty("0LAN", m_ori_accession);
          // Appends to any 0LIN text the caller already set, so "Block deleted" becomes "Block
          // deleted; Start: ...; End: ...".
          String logInfoStr = p.getProperty("0LIN");
          IMType imt = IMType.getTypeForColid( "0ZSS" );
          String startTime = ds1.getValue(orderTable, "0ZSS");
          // "_" is the cleared value unScheduleOrder writes for -35 orders, so those times are
          // left out.
          if( startTime != null && !"_".equals(startTime))
            {
              if( logInfoStr == null )
                logInfoStr = "Start: " + imt.displayText(startTime);
              else
                logInfoStr += "; Start: " + imt.displayText(startTime);
            }
          String endTime = ds1.getValue(orderTable, "0ZSE");
          if( endTime != null && !"_".equals(endTime))
            {
              if( logInfoStr == null )
                logInfoStr = "End: " + imt.displayText(endTime);
              else
                logInfoStr += "; End: " + imt.displayText(endTime);
            }
          if( logInfoStr != null )
            p.setProperty("0LIN", logInfoStr);
          // Without an explicit reason, "Cancel" actions take 0ZRF and "Create" actions take 0ZRO
          // from the order; other actions log no reason.
          if (reasonText == null) {
            if ("Cancel".equals(p.getProperty("0LAC"))) {
              reasonText = ds1.getValue(orderTable, "0ZRF");
            }
            else if ("Create".equals(p.getProperty("0LAC"))) {
              reasonText = ds1.getValue(orderTable, "0ZRO");
            }
          }
          if (reasonText != null) {
	    p.setProperty("0LRE", reasonText);
          }
          String m_ori_PatientID = ds1.getValue(orderTable, "0ZPI");
          if( m_ori_PatientID != null )
            makeLogFieldsFromPatient( session, m_ori_PatientID, p, ds );
          String m_ori_devProcID = ds1.getValue(orderTable, "0ZDP");
          if( m_ori_devProcID != null )
            p.setProperty("0LDP", m_ori_devProcID);
          String m_ori_procedureID = ds1.getValue(orderTable, "0ZRI");
          if( m_ori_procedureID != null )
            makeLogFieldsFromProcedure( session, m_ori_procedureID, p , ds);
          // Facility and device fields are looked up only when the order has a devproc.
          if( m_ori_devProcID != null )
	    {
              String facilityID = ds1.getValue( devTable, "0DFA");
              if( facilityID != null )
	        makeLogFieldsFromFacility( session, facilityID, p , ds);
             String m_ori_deviceID = ds1.getValue( devProcTable, "0EDI");
             if( m_ori_deviceID != null )
                     makeLogFieldsFromDevice( session, m_ori_deviceID, p, ds );
             }
          // Set last because each helper above overwrites 0LTA with its own value; the entry is
          // therefore always tagged "Order".
          p.setProperty("0LTA", "Order");
       }

  public static void makeLogFieldsFromPatient( IMSession session, 
                                               String m_ori_PatientID, 
                                               Properties p ) {

    makeLogFieldsFromPatient( session, m_ori_PatientID, p, 
			      (DBLayoutDataSource)null);
  }


  /**
   * Adds patient name and 0UPI to p. With a null ds it opens the patient by 0PAI and records 0LPI;
   * it sets 0LTA to "Patient", which callers may overwrite.
   */
  public static void makeLogFieldsFromPatient( IMSession session, 
                                               String m_ori_PatientID, 
                                               Properties p ,
                                               DBLayoutDataSource ds) {
    p.setProperty("0LTA", "Patient");
    String patientTable = IMEnv.getEnv("SCHEDULERPATIENTTBL");

    DBLayoutDataSource ds1;
    if( ds == null ) {
    	p.setProperty("0LPI", m_ori_PatientID);
      ds1 = 
        new DBLayoutDataSource(session,
			       null, 
                               patientTable, 
                               "0PAI", 
                               m_ori_PatientID);
    }
    else {
      ds1 = ds;
    }
    String val;
    // The stored name goes through the type for 0NAM to get its display text before logging.
    if( ( val = ds1.getValue(patientTable, "0NAM") ) != null ) {
        p.setProperty("0LPN", IMType.getTypeForColid( "0NAM" ).displayText(val));
    }
    if( ( val = ds1.getValue(patientTable, "0UPI") ) != null )
        p.setProperty("0LPU", val);
  }

  public static void makeLogFieldsFromFacility( IMSession session, 
					        String m_ori_facilityID, 
					        Properties p ) {
    makeLogFieldsFromFacility( session, m_ori_facilityID, p, 
			       (DBLayoutDataSource)null);
  }

  /**
   * Adds the facility name 0FNA as 0LFN. With a null ds it opens the facility by 0FID and records
   * 0LFA.
   */
  public static void makeLogFieldsFromFacility( IMSession session, 
					        String m_ori_facilityID, 
					        Properties p ,
		                                DBLayoutDataSource ds) {
    p.setProperty("0LTA", "Facility");
    String facilityTable= IMEnv.getEnv("SCHEDULERFACILITYTBL");

    DBLayoutDataSource ds1;
    if( ds == null ) {
        p.setProperty("0LFA", m_ori_facilityID);
        ds1= 
          new DBLayoutDataSource(session,
                                         null,
					 facilityTable, 
					 "0FID",
					 m_ori_facilityID);
    }
    else {
        ds1 = ds;
    }
    String val;
    if( ( val = ds1.getValue(facilityTable, "0FNA") ) != null )
        p.setProperty("0LFN", val);
  }

  public static void makeLogFieldsFromProcedure( IMSession session, 
					         String m_ori_procedureID, 
					         Properties p ) {
    makeLogFieldsFromProcedure( session, m_ori_procedureID, p, 
			        (DBLayoutDataSource)null);
  }

  /**
   * Adds procedure name and 0HTY as 0LEN and 0LTY. With a null ds it opens the procedure by 0HID
   * and records 0LEI.
   */
  public static void makeLogFieldsFromProcedure( IMSession session, 
					         String m_ori_procedureID, 
					         Properties p ,
		                                 DBLayoutDataSource ds) {
    p.setProperty("0LTA", "Procedure");
    String procedureTable = IMEnv.getEnv("SCHEDULERPROCEDURETBL");

    DBLayoutDataSource ds1;
    if( ds == null ) {
        p.setProperty("0LEI", m_ori_procedureID);
        ds1= 
          new DBLayoutDataSource(session,
                                         null,
					 procedureTable, 
					 "0HID",
					 m_ori_procedureID);
    }
    else {
        ds1 = ds;
    }
    String val;
    if( ( val = ds1.getValue(procedureTable, "0HNA") ) != null )
        p.setProperty("0LEN", val);
    if( ( val = ds1.getValue(procedureTable, "0HTY") ) != null )
        p.setProperty("0LTY", val);
  }

  public static void makeLogFieldsFromInsurer( IMSession session, 
					       String m_ori_insurerID, 
					       Properties p ) {
    makeLogFieldsFromInsurer( session, m_ori_insurerID, p, (DBLayoutDataSource)null);
  }

  /**
   * Same pattern for the insurer: 0INA goes to 0LIS, and a null ds adds 0LII.
   */
  public static void makeLogFieldsFromInsurer( IMSession session, 
					       String m_ori_insurerID, 
					       Properties p ,
		                               DBLayoutDataSource ds) {
    p.setProperty("0LTA", "Insurance Provider");
    String insurerTable = IMEnv.getEnv("SCHEDULERINSURERTBL");

    DBLayoutDataSource ds1;
    if( ds == null ) {
        p.setProperty("0LII", m_ori_insurerID);
        ds1= 
          new DBLayoutDataSource(session,
                                         null,
					 insurerTable, 
					 "0IID",
					 m_ori_insurerID);
    }
    else {
        ds1 = ds;
    }
    String val;
    if( ( val = ds1.getValue(insurerTable, "0INA") ) != null )
        p.setProperty("0LIS", val);
  }

  public static void makeLogFieldsFromReferrer( IMSession session, 
					        String m_ori_referrerID, 
					        Properties p ) {
    makeLogFieldsFromReferrer( session, m_ori_referrerID, p, 
			       (DBLayoutDataSource)null );
  }

  /**
   * Same pattern for the referrer: the display text of 0XNA goes to 0LRN, and a null ds adds 0LRI.
   */
  public static void makeLogFieldsFromReferrer( IMSession session, 
					        String m_ori_referrerID, 
					        Properties p,
		                                DBLayoutDataSource ds) {
    p.setProperty("0LTA", "Referring Physician");
    String referrerTable = IMEnv.getEnv("SCHEDULERREFERRERTBL");

    DBLayoutDataSource ds1;
    if( ds == null ) {
        p.setProperty("0LRI", m_ori_referrerID);
        ds1= 
          new DBLayoutDataSource(session,
                                         null,
					 referrerTable, 
					 "0XID",
					 m_ori_referrerID);
    }
    else {
        ds1 = ds;
    }
    String val;
    if( ( val = ds1.getValue(referrerTable, "0XNA") ) != null )
        p.setProperty("0LRN", IMType.getTypeForColid( "0XNA" ).displayText(val));
  }

  public static void makeLogFieldsFromDevice( IMSession session, String m_ori_deviceID, Properties p ) {

    makeLogFieldsFromDevice( session, m_ori_deviceID, p, (DBLayoutDataSource)null);
  }

  /**
   * Adds device fields. It calls the facility helper first, then sets 0LTA to "Device" so the
   * facility's tag is replaced. In the order flow it runs after the procedure helper, so a device
   * 0DTY overwrites the procedure's 0LTY.
   */
  public static void makeLogFieldsFromDevice( IMSession session, 
					      String m_ori_deviceID, 
					      Properties p ,
		                              DBLayoutDataSource ds) {
    String deviceTable = IMEnv.getEnv("SCHEDULERDEVICETBL");

    DBLayoutDataSource ds1;
    if( ds == null ) {
        p.setProperty("0LDI", m_ori_deviceID);
        ds1= 
          new DBLayoutDataSource(session,
                                         null,
					 deviceTable, 
					 "0DID",
					 m_ori_deviceID);
    }
    else {
        ds1 = ds;
    }
    String facilityID = null;
    if( ( facilityID = ds1.getValue(deviceTable, "0DFA") ) != null ) {
      makeLogFieldsFromFacility( session, facilityID, p, ds );
    }

    String val;
    if( ( val = ds1.getValue(deviceTable, "0DNA") ) != null )
        p.setProperty("0LDN", val);
    if( ( val = ds1.getValue(deviceTable, "0DTY") ) != null )
        p.setProperty("0LTY", val);
    p.setProperty("0LTA", "Device");
  }

  /**
   * Writes one new log row holding every property in p plus 0LED, the current stamp, and 0LUI, the
   * profile user, or "PACS" when session is null, as in the PACS-driven methods.
   */
  public static void logIntoTable( IMSession session, Properties p ) {
    String logTable = IMEnv.getEnv("SCHEDULERLOGTBL");
    DBLayoutDataSource ds = new DBLayoutDataSource( session,
                                        null,
					logTable, 
					"0LID",
					null );
    Map updData = new HashMap();
    Enumeration enumer = p.propertyNames();
    while( enumer.hasMoreElements() ) {
      String key = (String)enumer.nextElement();
      String val = p.getProperty( key );
      // Properties only hold strings, but a non-string entry added through the Hashtable API would
      // return null here and be skipped.
      if( val != null ) {
        setColumn(updData, logTable, "", key, val);
      }
    }
    setColumn(updData, logTable, "", "0LED", calcDayTimeStr(new GregorianCalendar()));
    if( session != null ) {
      setColumn(updData, logTable, "", 
          "0LUI", session.getProfileUser());
    } 
    else {
        setColumn(updData, logTable, "", "0LUI", "PACS");
    }
    ds.applyFormData(updData);
  }

  /**
   * Joins the order table to patient, devproc, procedure, order-referrer, order-insurer and ICD9
   * tables. It adds devproc to device to facility, order-referrer to referrer, order-insurer to
   * insurer, patient to patient-insurer, and procedure to the table from SCHEDULERINTERTBL.
   */
  public static void joinAll( DBLayoutDataSource ds ) {
    String orderTable   = IMEnv.getEnv("SCHEDULERORDERTBL");
    String patientTable = IMEnv.getEnv("SCHEDULERPATIENTTBL");
    String devProcTable = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
    String devTable     = IMEnv.getEnv("SCHEDULERDEVICETBL");
    String proTable     = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
    String facTable     = IMEnv.getEnv("SCHEDULERFACILITYTBL");
    String oReTable     = IMEnv.getEnv("SCHEDULERORDERREFERRERTBL");
    String rTable       = IMEnv.getEnv("SCHEDULERREFERRERTBL");
    String paInTable    = IMEnv.getEnv("SCHEDULERPATIENTINSURERTBL");
    String iTable       = IMEnv.getEnv("SCHEDULERINSURERTBL");
    String oInTable     = IMEnv.getEnv("SCHEDULERORDERINSURERTBL");
    String iEiTable     = IMEnv.getEnv("SCHEDULERINTERTBL");
    String iciTable     = IMEnv.getEnv("SCHEDULERICD9TBL");
    ds.addJoinTable(orderTable, patientTable, "0PAI");
    ds.addJoinTable(orderTable, devProcTable, "0EID");
    ds.addJoinTable(devProcTable, devTable, "0DID");
    ds.addJoinTable(orderTable, proTable, "0HID");
    ds.addJoinTable(devTable, facTable, "0FID");
    ds.addJoinTable(orderTable, oReTable, "0YID");
    ds.addJoinTable(oReTable, rTable, "0XID");
    ds.addJoinTable(patientTable, paInTable, "0BID");

    ds.addJoinTable(orderTable, oInTable, "0QID");
    ds.addJoinTable(oInTable, iTable, "0IID");
    ds.addJoinTable(proTable, iEiTable, "0RID");
    ds.addJoinTable(orderTable, iciTable, "09ID");
  }


  /**
   * Puts the reason text into 0ZRC in the caller's update map; nothing is written until the caller
   * calls applyFormData.
   */
  public static void appendReason( DBLayoutDataSource ds, 
                                   Map<String[], String[]> updData, String reasonText, String orderID_) {
    String orderTable   = IMEnv.getEnv("SCHEDULERORDERTBL");
    setColumn(updData, orderTable, orderID_, "0ZRC", reasonText);
  }

  /**
   * Sets 0ZST from outside with no session, logging each change as user "PACS". For newState -20,
   * -5 or 0 it reads 0ZCS: if that is "5", -20 is skipped (but still counts as success) and -5 or
   * 0 are replaced by "5". It returns true if a row was updated or skipped that way; a database
   * error becomes a RuntimeException.
   */
  public static boolean orderChangeState(String orderId, String newState/*STATUS to update in PACS db*/, String reasonCode) 
  {
      if(orderId == null || newState == null ) return false;
      try
      {
          boolean updateResult = false;
          String orderTableName = IMEnv.getEnv("SCHEDULERORDERTBL");
          String orderIDColumn = IMBaseFieldManager.staticGetDbName("0ZID");
          String newStateColumn = IMBaseFieldManager.staticGetDbName("0ZST");
          String orderOldStateColumn = IMBaseFieldManager.staticGetDbName("0ZCS");
          // Table and column names come from configuration and the field manager; the values are
          // bound as parameters.
          PreparedStatement stmtselect = IMEnv.getDB().prepareStatement("select * from " + orderTableName + " where " + orderIDColumn + " = ?");
          PreparedStatement stmtupdate = IMEnv.getDB().prepareStatement("update " + orderTableName +
                  " set " + IMBaseFieldManager.staticGetDbName("0ZST") + " = ?" +
                  " where " + orderIDColumn + " = ?");

          stmtselect.setString(1, orderId);
          ResultSet rs = stmtselect.executeQuery();
          // The change is logged before the update, so the log's order fields come from the row
          // before it changes.
          while(rs.next()){
              Properties logInfo = new Properties();
              logInfo.setProperty("0LAC", "PACSStateChange");
              IMType tos = IMType.getTypeFor("os");
              logInfo.setProperty("0LIN", "New state: " + tos.displayText(newState) );
              makeLogFieldsFromOrder(null, orderId, logInfo);
              logIntoTable(null, logInfo);
              // The 0ZCS check applies only when both the current state and 0ZCS have values.
              if(newState.equals("-20") || newState.equals("-5") || newState.equals("0"))
              {
                  String curOrderState = rs.getString(newStateColumn);
                  String oldOrderState = rs.getString(orderOldStateColumn);
                  if(curOrderState != null && oldOrderState != null){
                    if (newState.equals("-20"))
                    {
                        if(oldOrderState.equals("5")){
                            updateResult = true;
                            logInfo.setProperty("0LAC", "PACSStateChangeOverride");
                            logInfo.setProperty("0LIN", "No state change");
                            makeLogFieldsFromOrder(null, orderId, logInfo);
                            logIntoTable(null, logInfo);
                            continue;
                        }
                    }
                    else
                    {
                      // newState keeps the substituted "5" for any later rows with the same id.
                      if(oldOrderState.equals("5")){
                          newState = "5";
                          logInfo.setProperty("0LAC", "PACSStateChangeOverride");
                          logInfo.setProperty("0LIN", "New state: " + tos.displayText(newState));
                          makeLogFieldsFromOrder(null, orderId, logInfo);
                          logIntoTable(null, logInfo);
                      }
                    }
                  }
              }
                // Runs for every matched row except the skipped -20 case.
                stmtupdate.setString(1, newState);
                stmtupdate.setString(2, orderId);
                int rowUpdated = stmtupdate.executeUpdate();
                if(rowUpdated > 0){
                    updateResult = true;
                }
          }
          stmtselect.close();
          stmtupdate.close();
          return updateResult;
      }
      catch(Throwable t)
      {
            throw new RuntimeException(Helper.throwable2String(t));
      }
  }

  /**
   * Deletes an order on request from outside, logging "PACSDelete" as user "PACS" for each
   * matching row before deleting it, since the log reads the row. It returns true if a delete
   * removed a row.
   */
  public static boolean orderDelete(String orderID) 
  {
      if(orderID == null) return false;
      try
      {
          boolean updateResult = false;
          String orderTableName = IMEnv.getEnv("SCHEDULERORDERTBL");
          String orderIDColumn = IMBaseFieldManager.staticGetDbName("0ZID");
          PreparedStatement stmtselect = IMEnv.getDB().prepareStatement("select * from " + orderTableName + " where " + orderIDColumn + " = ?");
          PreparedStatement stmtupdate = IMEnv.getDB().prepareStatement("delete from " + orderTableName +
                  " where " + orderIDColumn + " = ?");

          stmtselect.setString(1, orderID);
          ResultSet rs = stmtselect.executeQuery();
          while(rs.next()){
              Properties logInfo = new Properties();
              logInfo.setProperty("0LAC", "PACSDelete");
              makeLogFieldsFromOrder(null, orderID, logInfo);
              logIntoTable(null, logInfo);
              stmtupdate.setString(1, orderID);
              int rowUpdated = stmtupdate.executeUpdate();
              if(rowUpdated > 0){
                  updateResult = true;
              }
          }
          stmtselect.close();
          stmtupdate.close();
          return updateResult;
      }
      catch(Throwable t)
      {
            throw new RuntimeException(Helper.throwable2String(t));
      }
  }

  /**
   * Joins the non-null values of a column across all joined rows with ";": {"A", null, "B"} gives
   * "A;B", and no values give "".
   */
  public static String getAllValues(DBLayoutDataSource ds, 
				    String tableName, 
				    String colID)  {
    String all = "";
    String[] vals = ds.getAllValues(tableName, colID);
    for(int i = 0; i < vals.length; i++) {
      String curr = vals[i];

      if(curr != null) {
        if(!"".equals(all)) {
          all = all + ";";
        }
        all += curr;
      }
    }
    return all;
  }

  /**
   * Sends without an accession override, so the order's own 0ZAN is used.
   */
  public static void sendOrderMessageToPacs(int messageType, String orderID, IMSession session) 
  {
      sendOrderMessageToPacs(messageType, orderID, session, null);  
  }

  /**
   * Builds the news properties for an order and passes them to OrderImport.importOrder once per
   * combined-procedure entry, or once with PRID "0" when there is none. messageType 3 sends only
   * ids and state, and other types add patient, referrer, device, time and procedure fields.
   * IMException is logged and not rethrown.
   */
  public static void sendOrderMessageToPacs(int messageType, String orderID, IMSession session, String accession) 
  {
      Properties news = new Properties();
      DBLayoutDataSource ds = new DBLayoutDataSource(session, null, 
                                                     IMEnv.getEnv("SCHEDULERORDERTBL"), 
                                                     "0ZID", orderID);
      joinAll(ds);
      String orderTableName = IMEnv.getEnv("SCHEDULERORDERTBL");
      String patientTableName = IMEnv.getEnv("SCHEDULERPATIENTTBL");
      String referrerTableName = IMEnv.getEnv("SCHEDULERREFERRERTBL");
      String deviceTableName = IMEnv.getEnv("SCHEDULERDEVICETBL");
      String procedureTableName = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
      String combProcTableName = IMEnv.getEnv("SCHEDULERCOMBPROCTBL");

      // Adds the combined-procedure table, whose 0CPC values decide how many messages are sent.
      ds.addJoinTable(procedureTableName, combProcTableName, "0CID");

      String km_accession;
      String dummy;

      if (accession == null)
        km_accession = ds.getValue(orderTableName, "0ZAN");
      else
        km_accession = accession;
      if (km_accession != null)
        news.setProperty("ACCN", km_accession);

      news.setProperty("SONR", orderID);

      String dummyState = "STAT"; //current state of scheduler

      // Maps the scheduler state into STAT: -30 is sent as -40 and 5 as -5, other states pass
      // through, and -35 sends no STAT and forces messageType 3.
      if( (dummy = ds.getValue(orderTableName, "0ZST")) != null ) 
      {
          String newState = null;
          if(dummy.equals("-35")) // This means, that we have a block
          { 
              // blocks are sent to PACS as delete messages
              messageType = 3;

          } 
          else 
          { 
              if(dummy.equals("-30")) 
              {
                  newState = "-40"; // Send Double state as Scheduled to PACS
              } 
              else 
              {
                  if(dummy.equals("5")) 
                  {
                      newState = "-5"; // Start Exam
                  } 
                  else 
                  { 
                      newState = dummy; 
                  }    
              }
          }         
          if(newState != null) 
          {
              news.setProperty(dummyState, newState);
              Helper.DEBUG("sendOrderMessageToPacs", "PACS status:" + newState);
          }
      }
      try
      {
            // Uses only ACCN, SONR, STAT and PRID, with PRID counting 0, 1, 2 over the 0CPC
            // entries.
            if(messageType == 3) // Order is deleted in scheduler
            {
                String[] prcombIDArray = ds.getAllValues(combProcTableName, "0CPC");
                if(prcombIDArray.length > 0){
                    for(int pri=0; pri < prcombIDArray.length; pri++)
                    {
                        news.setProperty("PRID", "" +  pri);
                        Helper.DEBUG("sendOrderMessageToPacs", "importOrder called, PRID:" + pri);
                        if(!OrderImport.importOrder(messageType, news, session.getProfileUser(), "SCHEDULER"))
                        {
                            Helper.DEBUG("sendOrderMessageToPacs", "importOrder returns BAD!");
                        }
                    }
                }
                else{
                    news.setProperty("PRID", "0");
                    if(!OrderImport.importOrder(messageType, news, session.getProfileUser(), "SCHEDULER"))
                    {
                        Helper.DEBUG("sendOrderMessageToPacs", "importOrder returns BAD!");
                    }
                }
            }
            else
            {
              //Get Patient Info
                String inKm_pat_id;
                // Patient fields are copied only when present; a missing value leaves the key out
                // of news.
                if( (inKm_pat_id = ds.getValue(patientTableName, "0UPI")) != null)
                    news.setProperty("PAID", inKm_pat_id);

                dummy = null;
                if( (dummy = ds.getValue( patientTableName, "0NAM")) != null) 
                { 
                    news.setProperty("PANM", dummy);
                }
                dummy = null;
                if( (dummy = ds.getValue( patientTableName, "0BDT")) != null) 
                {
                    news.setProperty("PDOB", dummy);
                }
                dummy = null;
                if( (dummy = ds.getValue( patientTableName, "0SEX")) != null) 
                {
                    news.setProperty("PSEX", dummy);
                }
                dummy = null;
                if( (dummy = ds.getValue( patientTableName, "0PAD")) != null) 
                {
                    news.setProperty("PADD", dummy);
                }
                dummy = null;
                if( (dummy = ds.getValue( patientTableName, "0PHO")) != null) 
                {
                    news.setProperty("PAPH", dummy);
                }                   

              //Referer
                news.setProperty("PHRF", getAllValues(ds, referrerTableName, "0XNA"));
                // Like PHRF above, referrer addresses and phones go out as ";"-joined lists, so an
                // order with several referrers sends all of them.
                news.setProperty("RPAD", getAllValues(ds, referrerTableName, "0XOA"));
                news.setProperty("RPPH", getAllValues(ds, referrerTableName, "0XOP"));   

              //Device
                dummy = null;
                if( (dummy = ds.getValue( deviceTableName, "0DAE")) != null)            
                { news.setProperty("PSAE", dummy); }
            
              //Date of Control
                dummy = null;
                if( (dummy = ds.getValue( orderTableName, "0ZSS")) != null)
                { news.setProperty("SCHD", dummy); }
                dummy = null;
                if( (dummy = ds.getValue( orderTableName, "0ZSE")) != null) 
                { news.setProperty("SCSD", dummy); }
      	  
                String curProcID;
                // One message per 0CPC entry, each reading MODA and CPT4 from the procedure whose
                // 0HID equals that entry.
                String[] prcombIDArray = ds.getAllValues(combProcTableName, "0CPC");
                if(prcombIDArray.length > 0){
                    for(int pri=0; pri < prcombIDArray.length; pri++){
                        curProcID = prcombIDArray[pri];
                        DBLayoutDataSource procDS = new DBLayoutDataSource(session, null, 
                                                                                       procedureTableName, 
                                                                                       "0HID", curProcID);
                        // news is shared across loop passes, so a MODA or CPT4 from an earlier
                        // procedure stays in place when a later procedure has none.
                        dummy = null;
                        if( (dummy = procDS.getValue( procedureTableName, "0HTY")) != null)
                        { news.setProperty("MODA", dummy); }
                        dummy = null;
                        if( (dummy = procDS.getValue( procedureTableName, "0HCP")) != null)
                        { news.setProperty("CPT4", dummy); }
                        dummy = null;
                        if( (dummy = ds.getValue( orderTableName, "0ZI9")) != null) 
                        { news.setProperty("ICD9", dummy); }
                        news.setProperty("PRID", "" +  pri);
                        Helper.DEBUG("sendOrderMessageToPacs", "importOrder called, PRID:" + pri);
                        if(!OrderImport.importOrder(messageType, news, session.getProfileUser(), "SCHEDULER" ))
                        {
                            Helper.DEBUG("sendOrderMessageToPacs", "importOrder returns BAD!");
                        }
                    }
                } else {
                    // Without combined procedures, modality and CPT4 come from the procedure
                    // joined directly to the order.
                    news.setProperty("PRID", "0");
                    dummy = null;
                    if( (dummy = ds.getValue( procedureTableName, "0HTY")) != null)
                    { news.setProperty("MODA", dummy); }
                  
                    dummy = null;
                    if( (dummy = ds.getValue( procedureTableName, "0HCP")) != null)
                    { news.setProperty("CPT4", dummy); }
              
                    dummy = null;
                    if( (dummy = ds.getValue( orderTableName, "0ZI9")) != null) 
                    { news.setProperty("ICD9", dummy); }
         
                    Helper.DEBUG("sendOrderMessageToPacs", "importOrder called");
                    if(!OrderImport.importOrder(messageType, news, session.getProfileUser(), "SCHEDULER"))
                    {
                        Helper.DEBUG("sendOrderMessageToPacs", "importOrder returns BAD!");
                    }
                }
            } 
        }
        catch( IMException imex )
        {
            Helper.DEBUG("sendOrderMessageToPacs", "EXCEPTION in sendOrderMessageToPacs:" + Helper.throwable2String(imex));
        }
    }

/**
 * Replaces the admin version with the current stamp; clients sending an older one then get
 * ADMINVERSIONPROBLEM from checkAdminVersion.
 */
public static void setNewAdminVersion() {
  m_adminVersion = calcDayTimeStr( new GregorianCalendar());
}

public static String getAdminVersion() {
  return m_adminVersion;
}

/**
* This function checks whether adminVersion is OK,
* otherwise aborting with a ADMINVERSIONPROBLEM.
*
* @return true if adminVersion is OK, else false.
*/
 public static boolean checkAdminVersion(IMSession session)
throws java.io.IOException
 {
  // check whether admin versions are different
  String adminVersion = session.request.getParameter("adminVersion");
  // A request without an adminVersion parameter is accepted as it is.
  if( adminVersion == null ) {
    // ignore
    return true;
 }
  String curAdmin = getAdminVersion();
  if( curAdmin.equals( adminVersion ) ) {
    // OK
    return true;
  }
  // A mismatch tells the client which version it needs; the caller must stop on a false return,
  // because nothing else is sent here.
  session.out.println("#Result=ADMINVERSIONPROBLEM");
  session.out.println("#AdminVersionNeeded=" + curAdmin);
  return false;
}

/**
 * Sends the current server time in calendar format in the field "Servertime".
 */
public static void sendServerTime(IMSession session)
     throws java.io.IOException {
   session.out.println("#Servertime=" +  calcDayTimeStr(new GregorianCalendar()) );
}

/**
 * Sends "#Result=OK", each name format line under "#NameListFormat=" and "#NameCommonFormat=",
 * then the date and time formats.
 */
public static void sendFormats(IMSession session) 
  throws java.io.IOException
{
  session.out.println("#Result=OK");
  String[] listNameFormat = IMTypePN.getNameFormat( "ListNameFormat" );
  session.out.println("#NameListFormat=");
  for( int i = 0; i < listNameFormat.length; i++ ) {
    session.out.println(listNameFormat[i]);
  }
  listNameFormat = IMTypePN.getNameFormat( "DefaultNameFormat" );
  session.out.println("#NameCommonFormat=");
  for( int i = 0; i < listNameFormat.length; i++ ) {
    session.out.println(listNameFormat[i]);
  }
  session.out.println("#DateFormat="+IMTypeDA.getFormat());
  session.out.println("#TimeFormat="+IMTypeTM.getFormat());
}

  /**
   * Prints one "#Lists=" line of tab-separated list names: the user's lists as "user/name", then
   * the group's as "#group/name", each part sorted case-insensitively. If a saved or default list
   * is selected, a "#ListSelected=" line follows.
   */
  public static void sendLists( IMSession session) 
    throws java.io.IOException
  { 
    String profileUser = session.getProfileUser();
    int LIST_FILTERTYPE_STRING    = 3;
    session.out.print("#Lists=");
    FilenameFilter filt = new FilenameFilter()
      {
        // User lists are the ".rec" files other than default.rec and hidden files; "user/default"
        // is added separately below.
        public boolean accept( File dir, String name_ ) {
          return 
	    ( name_.endsWith(".rec") && 
	      !name_.equals("default.rec") && 
              !name_.startsWith(".") );
        }
      };

    try
      {
        String filterDirName=
        IMType.getFilterDirectoryName(LIST_FILTERTYPE_STRING, profileUser);
        File fileList = new File(filterDirName);
	ArrayList l = new ArrayList();

	// File.list returns null when the directory cannot be read, and the catch below then swallows
	// the error, so the user part of the line, default included, is left out.
	String[] s = fileList.list(filt);
	for( int i = 0; i < s.length; i++ ) {
	  // Strips the four-character ".rec" suffix: "ct.rec" becomes "user/ct".
	  l.add(profileUser+"/"+
		s[i].substring(0, s[i].length() - 4));
	}
	l.add(profileUser+"/default");
	s =
	  Helper.sortCaseInSensitive( (String[])l.toArray(new String[0]) );
	for( int i = 0; i < s.length; i++ ) {
	  session.out.print( s[i] );

	  if( i != s.length-1 ) {
	    session.out.print( "\t" );
	  }
	}
      }
    catch (Throwable t) { }

    FilenameFilter filterGroup = new FilenameFilter()
      {
        public boolean accept( File dir, String name ) {
          return ( name.endsWith(".rec") &&
		   !name.startsWith(".") );
        }
      };

    ResultSet groupResult;
    String group = "";
    PreparedStatement groupStmt = null;
    try {
      groupStmt = IMEnv.getDB()
	.prepareStatement("SELECT AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?");
      groupStmt.setString(1, profileUser);
      groupResult = groupStmt.executeQuery();
      if (groupResult.next()) {
	// The group prefix starts with "#" so group names are set apart from user names.
	group = "#"+groupResult.getString("AGROUP");
        String filterDirName =
        IMType.getFilterDirectoryName(LIST_FILTERTYPE_STRING, group);
        File fileList = new File(filterDirName);
	ArrayList l = new ArrayList();
	String[] s = fileList.list(filterGroup);
	for( int i = 0; i < s.length; i++ ) {
	  l.add(group+"/"+
		s[i].substring(0, s[i].length() - 4));
	}
	s =
	  Helper.sortCaseInSensitive( (String[])l.toArray(new String[0]) );
        // Adds a separating tab only when the group has lists, so no trailing tab appears.
        if( s.length > 0 ) {
          session.out.print("\t");
        }
	for( int i = 0; i < s.length; i++ ) {
	  session.out.print( s[i] );

	  if( i != s.length-1 ) {
	    session.out.print( "\t" );
	  }
	}
      }
    } catch (Throwable t) {}
    finally {
      try {
        if( groupStmt != null )
          groupStmt.close();
      } catch (Throwable t) {}
    }
    // The newline is printed even if both lookups failed, so the line is always closed.
    session.out.print("\n");

    ListDescriptor ld = null;
    ld = session.imRequest.getListDescriptor();
    if( ld != null ) {
      // A saved state names its owner and list; a default state points to the user's default list.
      if( ld.isStateSaved() == true) {
	String groupName = ld.getListOwner();
	String listName  = ld.getListName();
	if( listName != null && groupName != null )
	  session.out.println("#ListSelected=" + groupName + "/" +listName);
      }
      else if( ld.isStateDefault() == true) {
	  session.out.println("#ListSelected=" + profileUser+"/default");
      }
    }
  }

  /**
   * Prints an HTML heading such as "New Patient": "Print" prints nothing, "View" and "Cancel" are
   * used as they stand, operations starting "New", "CheckIn" or "CheckOut" map to "New", "Check
   * In" and "Check Out", and anything else, including null, shows "Edit".
   */
  public static void putLabel( IMSession session,
				String toDisplay,
				String operation ) 
    throws java.io.IOException {

    if( "Print".equals( operation ) ) {
      return;
    }
    String opText = "Edit";
    if( "View".equals( operation ) ||
	"Cancel".equals( operation ) ) {
	opText = operation;
    }
    else {
      if( operation != null &&
	  operation.startsWith("New") ) {
        opText = "New";
      }
      else if (operation != null &&
	       operation.startsWith("CheckIn")) {
	opText = "Check In";
      }
      else if (operation != null &&
	       operation.startsWith("CheckOut")) {
	opText = "Check Out";
      }
    }
      session.out.println("<table border=\"0\" cellpadding=\"10\" cellspacing=\"0\" width=\"100%\"><tbody><tr><td bgcolor=\"#cccccc\"><font color=\"black\" size=\"4\">&nbsp;&nbsp;"+ opText +"&nbsp;" + toDisplay + "</font><br></td></tr></table>");
  }
  /**
   * Writes one column through the data source, using the table that ds reports for that column and
   * the empty id, as createOrder and logIntoTable do.
   */
  public static void setValueInDB( DBLayoutDataSource ds,
				   String column,
				   String value )
  {
    Map formData = new HashMap();
    setColumn(formData, ds.getTableFor(column), "", column, value);
    ds.applyFormData(formData);
  }

  /**
   * Makes sure the procedure table has a row with 0HBL 'yes', inserting one named "Blocking" if
   * none exists. Any failure is logged and rethrown as RuntimeException, which during class
   * initialisation stops the class from loading.
   */
  public static void createBlockingProcedure() {
   try {
       Statement stmtselect = IMEnv.getDB().createStatement();
       Statement stmtupdate = IMEnv.getDB().createStatement();
       String procTableName = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
       String block_colid = IMBaseFieldManager.staticGetDbName("0HBL");
       String name_colid = IMBaseFieldManager.staticGetDbName("0HNA");
       ResultSet rs = stmtselect.executeQuery("select * from " + procTableName + 
         " where " + block_colid + " = 'yes'");

       // With one or more matching rows nothing is inserted, so running this at each class load
       // adds at most one row.
       if(!rs.next()) {
	 stmtupdate.executeUpdate("insert into " + procTableName +
					 " (" + block_colid + "," + name_colid +
					 ")" + " values('yes','Blocking')");
       }
       stmtselect.close();
       stmtupdate.close();
       return;
   }
   catch(Throwable t) {
     Helper.DEBUG("SchedulerInterface.createBlockingProcedure", 
                   Helper.toString(t));
     throw new RuntimeException(Helper.throwable2String(t));
   }
  }


  /**
   * Links device devId to the blocking procedure by inserting a devproc row with that procedure's
   * id and devId. If no procedure has 0HBL 'yes', or its id is null, nothing is inserted. Errors
   * are logged and rethrown as RuntimeException.
   */
  public static void createBlockingDevProcRecord(String devId) {
   try {
       Statement stmtselect = IMEnv.getDB().createStatement();
       String procTableName = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
       String block_colid = IMBaseFieldManager.staticGetDbName("0HBL");
       String procID_colid = IMBaseFieldManager.staticGetDbName("0HID");
       ResultSet rs = stmtselect.executeQuery("select * from " + procTableName + 
         " where " + block_colid + " = 'yes'");

       // Only the first matching procedure row is used.
       if(rs.next()) {
         String blockProcID = rs.getString(procID_colid);
         if( blockProcID != null ) {
           // entry found
           String devProcTableName = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
           String procedure_colid =
	     IMBaseFieldManager.staticGetDbName("0EPI");
           String device_colid =
	     IMBaseFieldManager.staticGetDbName("0EDI");
           PreparedStatement stmtupdate = IMEnv.getDB().prepareStatement("insert into " + devProcTableName +
					 " (" + procedure_colid + "," + device_colid +
					 ")" + " values(?,?)");
           stmtupdate.setString(1, blockProcID);
           stmtupdate.setString(2, devId);
	   stmtupdate.executeUpdate();
           stmtupdate.close();
         }         
       }
       stmtselect.close();
       return;
   }
   catch(Throwable t) {
     Helper.DEBUG("SchedulerInterface.createBlockingDevProcRecord", 
                   Helper.toString(t));
     throw new RuntimeException(Helper.throwable2String(t));
   }
  }

  /**
   * Prints "#Reasons=" then each non-null 0ZRC value from the file 0ZRC.lst, each followed by a
   * tab, so the line ends with a tab before the newline.
   */
  public static void sendReasons(IMSession session) 
    throws IOException {
    session.out.print("#Reasons=");
    String colid = "0ZRC";
    Result result = new ConfigFileResult(colid, colid + ".lst", "", 
                                         true, false);
    while (result.next()) {
      String reason = result.getValue(colid);
      if (reason != null) {
        session.out.print(reason + "\t");
      }
    }
    session.out.println();
  }

  /**
   * Returns true when SendOrdersToPACS.cfg lists "All" or the display value of the given state; an
   * empty file or no match returns false.
   */
  public static boolean checkStatusToPACS(String currentOrderState){
    boolean ret = false;
    String dispValue = IMTypeos.getDisplayedValue(currentOrderState);
    Result statusForPACS = new ConfigFileResult("SendOrdersToPACS.cfg", IMEnv.getEnv("SCHEDULER_HOME") + "/cfg", 
                                          IMEnv.getEnv("SCHEDULER_CONFIG"));
    while(statusForPACS.next()) {
      String currentStatus = statusForPACS.getValue("");
      Helper.DEBUG("Send2PACSTest", "found: " + currentStatus);
      if("All".equals(currentStatus)){
          ret = true;
          break;
      }
      if(dispValue.equals(currentStatus)){
          ret = true;
          break;
      }
    }
    return ret;
  }
  /**
   * Chooses the PACS message from whether each state is listed for PACS: leaving the set sends
   * type 3, entering it sends type 1, staying in it sends type 2, and staying out sends nothing.
   * Each call reads the config file twice, once per state.
   */
  public static void sendOrderMessageToPacsBasedOnState(String newState, String oldState, 
                                                        String orderID, IMSession session){
    boolean newStateInSet = checkStatusToPACS(newState);
    boolean oldStateInSet = checkStatusToPACS(oldState);
    if (oldStateInSet && !newStateInSet) {
        sendOrderMessageToPacs(3, orderID, session);
    }
    else if(!oldStateInSet && newStateInSet) {
        sendOrderMessageToPacs(1, orderID, session);
    }
    else if(newStateInSet){
        sendOrderMessageToPacs(2, orderID, session);
    }
  }
}
