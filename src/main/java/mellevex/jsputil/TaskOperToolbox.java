/*
 * Builds the admin web pages for a task daemon's queues and carries out the operations offered on
 * them: listing one queue directory as a sortable, filterable table, and deleting, rescheduling,
 * suspending or re-prioritizing task files. Each handle*Request method first checks which
 * subdirectory it was asked to act on. It then resolves the queue's base directory from a cached
 * configuration file. If forced is false it prints a confirmation or edit page and returns true;
 * otherwise it deletes or renames the named files, removes the operation parameters from the
 * request, saves the context and returns false so the caller goes on to the table. The parsed
 * configuration, its load time and the sorted queue names are static state shared by every call.
 */
package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.ComboAction;
import mellevex.imtables.TaskQueueFieldManager;
import mellevex.imtables.TaskQueueResult;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.BatchHeader;
import mellevex.tables.CheckboxAction;
import mellevex.tables.Column;
import mellevex.tables.FiltersTopCell;
import mellevex.tables.PageTopCell;
import mellevex.tables.SimpleTopCell;
import mellevex.tables.SortsTopCell;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.tables.TitleTopCell;
import mellevex.tables.TopCell;
import mellevex.types.IMType;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class TaskOperToolbox
{
 /**
  * Fills a table descriptor for one queue directory and adds an optional leading selection column
  * and five top cells. It then writes the page script, the closing HEAD tag, the BODY tag, the
  * tabs, the table top and the rows, so the caller must already have opened the document head.
  */
 public static void printTable(IMSession s, String strQueue, String strDir) throws Exception
  {
    String strCaller = "/imadmin/taskd.jsp";
    TableDescriptor tableDescr = new TableDescriptor(strCaller);
    TableProperties tableProperties = new TableProperties();
    TaskQueueFieldManager fieldManager =  new TaskQueueFieldManager();
    TableParams tableParams = new TableParams(s.imRequest);
    tableParams.setDefaults(strCaller, s);
    tableDescr.setFieldManager(fieldManager);
    tableDescr.setTableParams(tableParams);
    tableDescr.setTableProperties(tableProperties);
    tableDescr.setSortDepth(3);
    // Any user gets the selection column on .failed; on other directories it appears only when the
    // rights string contains "@" or "A".
    if (".failed".equals(strDir) ||
        s.regRights.indexOf("@") != -1 ||
        s.regRights.indexOf("A") != -1
        )
     {
      String strO = "";
      String strOD = "";
      // The same letters go to the row combo in lowercase and to the batch combo in uppercase;
      // which letters depends on the directory and, for .failed, on the rights checked above.
      if (strDir.equals(".failed"))
       {
        // On .failed a user without "@" and "A" gets "rd", while one with either gets "rsd"; the
        // added "s" is the only letter offered on non-suspended directories, which require those
        // rights.
        if (s.regRights.indexOf("@") == -1 &&
            s.regRights.indexOf("A") == -1
           )
         {
          strO  = "rd";
          strOD = "RD";
         }
        else
         {
          strO  = "rsd";
          strOD = "RSD";
         }
       }
      else
       if (strDir.equals(".suspended"))
        {
         strO  = "er";
         strOD = "ER";
        }
       else
        {
         strO  = "s";
         strOD = "S";
        }
      Action[] aArray = new Action[2];
      // Checked rows are submitted under cGr, the same name the confirmation and edit forms use
      // for file names and that the handlers remove once they have acted.
      String strField = "TSKF";
      aArray[0] = new CheckboxAction(tableProperties, strField, "cGr", null);
      aArray[1] = new ComboAction(tableDescr, 8, strO);
      Action[] bArray = new Action[1];
      bArray[0] = new ComboAction(tableDescr, 9, strOD);
      BatchHeader bh = new BatchHeader(bArray);
      ActionCell actionsCell = new ActionCell(strField, aArray);
      Column col = new Column(bh, actionsCell, strField);
      tableDescr.addExtraColumn("_FIRST", col);
     }
    Properties linkStyle = new Properties();
    linkStyle.setProperty("align", "right");
    linkStyle.setProperty("width", "100%");
    TopCell topCells[] = new TopCell[5];
    // For queue "MAIL" and directory ".failed" the title reads "Tasks (MAILQUEUE/.failed)".
    String strTitle = "Tasks (" + strQueue + "QUEUE" + "/" + strDir + ")";
    topCells[0] = new TitleTopCell(tableProperties, strTitle);
    topCells[1] = new FiltersTopCell(tableDescr, null, false, new String[0], false);
    topCells[2] = new SortsTopCell(tableDescr, null, false, false);
    // The Back link returns to taskd.jsp and passes the current context as cDisposableContext.
    String linksPart =
      "<A HREF=\"taskd.jsp?cDisposableContext=" + s.imRequest.m_context
      + "\" onMouseOver=\"window.status='Back'; return true;\">"
      + Button.getJsButton(s, "backButton", "") + "</A>";
    topCells[3] = new SimpleTopCell(tableProperties, linksPart, linkStyle);
    topCells[4] = new PageTopCell(tableProperties, tableParams);
    tableDescr.setTopCells(topCells);
    // Sets the form to post and adds a hidden cOper field preset to "unset"; its closing bracket
    // is left to whatever text follows formParams.
    tableDescr.formParams += " method=post" + ">\n"
                        + "<input type=hidden name=\"cOper\" value=\"unset\"";
    TaskQueueResult result = new TaskQueueResult(tableDescr, strQueue, strDir);
    tableDescr.setResult(result);
    Table table = new Table(tableDescr);
    // pageContext exposes the request context to the page's JavaScript before the table script is
    // written.
    s.out.println(
        "<SCRIPT Language=\"JavaScript\">\n");
    s.out.println(
        " \tvar pageContext=\"" + s.imRequest.m_context + "\";\n");
    s.out.println(
        "</script>\n");
    table.printScript(tableParams, s);
    s.out.println("</HEAD>\n");
    s.out.println("<BODY bgcolor=\"white\" text=\"black\" link=\"#0000FF\" vlink=\"#0000FF\" alink=\"#0000FF\">\n");
    TabToolbox.makeTabs(s, s.tabbean, "imadmin/srvinfo.jsp", "White");
    table.printTableTop(s);
    table.print(s);
  }

 
 /**
  * Prints one HTML row for a task file: id, schedule seconds, type letter, scheduled time, created
  * time, then the file's full text. Names are read as id.created_seconds.ext; for example
  * "42.<created>_30.so" gives id 42, seconds "30" and type "C".
  */
 public static void printTaskRow(IMSession si, File f) throws IOException
  {
    String fileName = f.getName();
    String text = Helper.readTextFile(f.getPath());
    String taskId = "-1";
    String taskType = "S";
    String tmCreated = "";
    String tmScheduled = Helper.longToDateTime(f.lastModified());
    String tmCreatedRead = null;
    String tmScheduledRead = null;
    String sched_sec = null;
    try
     {
      // A missing separator makes a substring call throw; values assigned before that call are
      // kept and the rest keep their defaults.
      int pt1 = fileName.indexOf('.');
      int pt2 = fileName.indexOf('_', pt1 + 1);
      int pt3 = fileName.indexOf('.', pt2 + 1);
      taskId       = fileName.substring(0, pt1);
      tmCreated    = fileName.substring(pt1 + 1, pt2);
      sched_sec    = fileName.substring(pt2 + 1, pt3);
     }
    catch(Throwable t)
     {
      // do nothing
     }
    // A name without a seconds part is shown with 0.
    if (null == sched_sec) sched_sec = "0";
    try
     {
      // The text after the last dot chooses the type: "class" gives J, "so" gives C, and any other
      // ending keeps S.
      String strEnding =
        fileName.substring(fileName.lastIndexOf('.') + 1);
      if ("class".equals(strEnding))
       {
        taskType =  "J";
       }
      else if ("so".equals(strEnding))
       {
        taskType =  "C";
       }
     }
    catch(Throwable t)
     {
      // skip
     }
    try
     {
      // The first eight characters and the rest are joined with an underscore before DA_TM formats
      // them; an empty or short value throws, leaving the read value null.
      tmCreatedRead = IMType.getTypeFor("DA_TM").display(
        tmCreated.substring(0, 8) + "_" +
        tmCreated.substring(8)
        );
     }
    catch(Throwable t)
     {
      // skip
     }
    try
     {
      // The scheduled time comes from the file's modification time via longToDateTime and is split
      // the same way.
      tmScheduledRead = IMType.getTypeFor("DA_TM").display(
        tmScheduled.substring(0, 8) + "_" +
        tmScheduled.substring(8)
        );
     }
    catch(Throwable t)
     {
      // skip
     }
    // Times that could not be formatted are shown as "-".
    if (null == tmCreatedRead) tmCreatedRead = "-";
    if (null == tmScheduledRead) tmScheduledRead = "-";
    si.out.print("<TR>");
    si.out.println("<TD align=right><code>");
    // Leading zeros vanish, so "007" prints as 7; a name without a dot keeps the default "-1",
    // while a non-numeric prefix makes parseInt throw out of this method after the row has been
    // opened.
    si.out.println(Integer.parseInt(taskId));
    si.out.println("</code></TD><TD align=right><code>");
    si.out.println(sched_sec);
    si.out.println("</code></TD><TD align=center>");
    si.out.println(taskType);
    si.out.println("</TD><TD align=center>");
    si.out.println(tmScheduledRead);
    si.out.println("</TD><TD align=center>");
    si.out.println(tmCreatedRead);
    si.out.println("</TD><TD><font size=-1><code>");
    si.out.println(text);
    si.out.println("</code></font></TD></TR>");
  }

  // reloads the taskd configuration only when the file has changed since the last load
  private static void fillPrpTaskdRC()
   {
    // The configuration path comes from the TASKD_RC environment entry.
    File fTaskdRC = new File( IMEnv.getEnv("TASKD_RC") );
    // A missing file reports 0, which never beats the initial load time of 0, so nothing is loaded
    // until the file exists.
    if (! (fTaskdRC.lastModified()  > dateTaskdRC) )
      return;
    // Clearing first drops keys removed from the file; if loading fails, the load time is not
    // advanced, so the next call tries again.
    prpTaskdRC.clear();
    try
     {
      prpTaskdRC.recLoad(new FileInputStream( fTaskdRC ));
      dateTaskdRC = fTaskdRC.lastModified();
     }
    catch(IOException ioe)
     {
      //skip
     }
    // Each key starting with QUEUE_ yields a queue name with the prefix cut off, so QUEUE_MAIL
    // becomes MAIL; the names are then sorted.
    Vector vQueues = new Vector();
    for(Enumeration e = prpTaskdRC.propertyNames(); e.hasMoreElements(); )
      {
       String sProp = (String) e.nextElement();
       if (sProp.startsWith(PROP_QUEUE_))
         vQueues.add(sProp.substring(PROP_QUEUE_LENGTH));
      }
    strQueues = (String[]) vQueues.toArray(new String[0]);
    Arrays.sort(strQueues);
   }
  
  /**
   * Deletes failed task files after confirmation; any other directory raises an "Illegal
   * operation" error before anything is read.
   */
  public static boolean handleDeleteRequest
    (IMSession s, boolean forced, String strQueue, String strDir, String[] records
    ) throws Exception
   {
    if(!".failed".equals(strDir))
     {
      throw new IMGeneralException
        ("Deleting tasks is permitted only for failed tasks."
        , "imadmin/srvinfo.jsp"
        , "Illegal operation"
        , null
        );
     }
    fillPrpTaskdRC();
    String strQueueDir = null;
    try
     {
      // Only the first space-separated token of the queue's value is the base directory: "/q/mail
      // 5" becomes "/q/mail/.failed". A queue without an entry throws inside the try, and the
      // exception is ignored.
      strQueueDir = prpTaskdRC.getProperty(PROP_QUEUE_ + strQueue);
      int firstColumn = strQueueDir.indexOf(" ");
      if (firstColumn != -1)
        strQueueDir = strQueueDir.substring(0, firstColumn);
      strQueueDir += "/" + strDir;
     }
    catch(Throwable t)
     {
      //skip
     }
    if (forced)
     {
      // Only plain names are deleted, so a record cannot point outside the directory; delete
      // results are not checked.
      for (int idx = 0; idx < records.length; idx ++)
       {
        if (isPlainName(records[idx]))
          (new File(strQueueDir + "/" + records[idx]) ).delete();
       }
      // Removing the operation, force flag and selection before saving the context means the
      // request that goes on to print the table no longer carries them.
      s.imRequest.delProperty("cOper");
      s.imRequest.delProperty("cForce");
      s.imRequest.delProperty("cGr");
      updateContext(s);
      return false; // proceed to table
     }
    printConfirmPage(s, "Delete", records, strQueueDir);
    return true; //display confirmation
   }

  /**
   * Moves failed or suspended files back into the queue's base directory, resetting the schedule
   * seconds of failed ones to 0.
   */
  public static boolean handleRescheduleRequest
    (IMSession s, boolean forced, String strQueue, String strDir, String[] records
    ) throws Exception
   {
    if(!".failed".equals(strDir)
       && !".suspended".equals(strDir)
      )
     {
      throw new IMGeneralException
        ("Rescheduling tasks is permitted only for failed or suspended tasks."
        , "imadmin/srvinfo.jsp"
        , "Illegal operation"
        , null
        );
     }
    // strQueueDir is the source subdirectory, strQueueDirQ the queue's base directory where
    // rescheduled files land.
    String strQueueDir = null;
    fillPrpTaskdRC();
    String strQueueDirQ = null;
    try
     {
      strQueueDirQ = prpTaskdRC.getProperty(PROP_QUEUE_ + strQueue);
      int firstColumn = strQueueDirQ.indexOf(" ");
      if (firstColumn != -1)
        strQueueDirQ = strQueueDirQ.substring(0, firstColumn);
      strQueueDir = strQueueDirQ + "/" + strDir;
     }
    catch(Throwable t)
     {
      //skip
     }
    if (forced)
     {
      for (int idx = 0; idx < records.length; idx ++)
       {
        if (!isPlainName(records[idx]))
          continue;
        File f = new File(strQueueDir + "/" + records[idx]);
        String strZeroRecord = null;
        // Files in .suspended already carry "_0" from suspension, so they move under their current
        // names.
        if (".suspended".equals(strDir))
         strZeroRecord = records[idx];
        else
         {
          try
           {
            // With an underscore, "42.X_30.sh" becomes "42.X_0.sh"; without one, "42.X.sh" splits
            // at its second dot and also becomes "42.X_0.sh". Names with fewer than two dots throw
            // and are kept unchanged.
            int pt1 = records[idx].indexOf('_');
            if (-1 == pt1)
              {
              int pt2 = records[idx].indexOf('.');
              if (-1 != pt2)
                pt1 = records[idx].indexOf('.', pt2 + 1);
              strZeroRecord = records[idx].substring(0, pt1) +
                                "_0" + records[idx].substring(pt1);
              }
            else
              {
              int pt2 = records[idx].indexOf('.', pt1 + 1);
              strZeroRecord = records[idx].substring(0, pt1) +
                                "_0" + records[idx].substring(pt2);
              }
           }
          catch(Throwable t)
           {
            //skip (don't reset schedule timestamp)
           }
          if (null == strZeroRecord) strZeroRecord = records[idx];
         }
        // The result of renameTo is not checked, so a file that cannot be moved stays where it
        // was.
        f.renameTo(new File(strQueueDirQ + "/" + strZeroRecord));
       }
      s.imRequest.delProperty("cOper");
      s.imRequest.delProperty("cForce");
      s.imRequest.delProperty("cGr");
      updateContext(s);
      return false; // proceed to table
     }
    printConfirmPage(s, "Reschedule", records, strQueueDir);
    return true; //display confirmation
   }

  /**
   * Moves task files into the queue's .suspended directory with the schedule seconds reset to 0;
   * the daemon is soft-stopped for the move unless the source is .failed.
   */
  public static boolean handleSuspendRequest
    (IMSession s, boolean forced, String strQueue, String strDir, String[] records
    ) throws Exception
   {
    if(".suspended".equals(strDir))
     {
      throw new IMGeneralException
        ("This tasks are already suspended."
        , "imadmin/srvinfo.jsp"
        , "Illegal operation"
        , null
        );
     }
    String strQueueDir = null;
    fillPrpTaskdRC();
    String strQueueDirQ = null;
    try
     {
      strQueueDirQ = prpTaskdRC.getProperty(PROP_QUEUE_ + strQueue);
      int firstColumn = strQueueDirQ.indexOf(" ");
      if (firstColumn != -1)
        strQueueDirQ = strQueueDirQ.substring(0, firstColumn);
      strQueueDir = strQueueDirQ + "/" + strDir;
     }
    catch(Throwable t)
     {
      //skip
     }
    if (forced)
     {
      List vExceptions = new ArrayList();
      // An exit code of 1 from the soft stop ends the request with an error before any file is
      // touched.
      if (!".failed".equals(strDir))
       {
        RunCommandResult rcR = Helper.runCommandEx(
            new String[]{IMEnv.getEnv("TASKD_HOME") + "/ctrl", "stop", "soft"}, null
            );
        if (1 == rcR.getExitCode())
          {
           throw new IMGeneralException
             ("Suspend error"
             , "imadmin/srvinfo.jsp"
             , "Taskd could not be stopped, try again in a few minutes."
             , "/imadmin/taskd.jsp"
               + "?cQueue=" + strQueue
               + "&cDir=" + TaskQueueResult.getNameForDir(strDir)
             );
          }
       }
      // idx lives outside the loop so the catch can record every record from the failing one
      // onward as not suspended.
      int idx = 0;
      try
       {
        for (; idx < records.length; idx ++)
         {
          if (!isPlainName(records[idx]))
           {
            vExceptions.add(records[idx]);
            continue;
           }
          // A name that already failed is skipped; a repeat of a name that was moved finds no file
          // and is recorded as failed.
          if (vExceptions.contains(records[idx]))
            continue;
          File f = new File(strQueueDir + "/" + records[idx]);
          // A missing source file is recorded instead of being renamed.
          if (! f.exists() )
          {
            vExceptions.add(records[idx]);
            continue;
          }
          String strZeroRecord = null;
            try
             {
              // Same "_0" rewriting as in handleRescheduleRequest: "42.X_30.sh" becomes
              // "42.X_0.sh", and names it cannot split keep their own names.
              int pt1 = records[idx].indexOf('_');
              if (-1 == pt1)
                {
                int pt2 = records[idx].indexOf('.');
                if (-1 != pt2)
                  pt1 = records[idx].indexOf('.', pt2 + 1);
                strZeroRecord = records[idx].substring(0, pt1) +
                                  "_0" + records[idx].substring(pt1);
                }
              else
                {
                int pt2 = records[idx].indexOf('.', pt1 + 1);
                strZeroRecord = records[idx].substring(0, pt1) +
                                  "_0" + records[idx].substring(pt2);
                }
             }
            catch(Throwable t)
             {
              //skip (don't reset schedule timestamp)
             }
            if (null == strZeroRecord) strZeroRecord = records[idx];
          // The target is the queue's base directory plus .suspended, whose folders mkdirs creates
          // if they are missing.
          File destF =  new File(strQueueDirQ + "/" +
            ".suspended" + "/" + strZeroRecord);
          destF.getParentFile().mkdirs();
          // The rename result is not checked, so only a missing source or a thrown error counts as
          // a failure.
          f.renameTo(destF);
         }
       }
      catch(Throwable tidx)
       {
        // The inner try keeps a problem while listing the rest from hiding the original error,
        // which is logged after it.
        try
         {
          for (; idx < records.length; idx ++)
           {
            vExceptions.add(records[idx]);
           }
         }
        catch(Throwable t)
         {
           Helper.DEBUG("TaskOperToolbox.handleSuspendRequest",
             Helper.throwable2String(t));
         }
        Helper.DEBUG("TaskOperToolbox.handleSuspendRequest",
           Helper.throwable2String(tidx));
       }
      // The daemon is restarted whenever it was stopped, even after failures, before any error is
      // raised.
      if (!".failed".equals(strDir))
       {
        Helper.runCommand(new String[]{IMEnv.getEnv("TASKD_HOME") + "/ctrl", "start"});
       }
      // Any recorded failure ends in an error page linking back to this directory's listing; the
      // request parameters are not cleared in that case.
      if (!vExceptions.isEmpty()) // some tasks could not be suspended
       {
        throw new IMGeneralException
          ("Suspend error"
          , "imadmin/srvinfo.jsp"
          , "Suspending some task(s) failed."
          , "/imadmin/taskd.jsp"
            + "?cQueue=" + strQueue
            + "&cDir=" + TaskQueueResult.getNameForDir(strDir)
          );
       }
      s.imRequest.delProperty("cOper");
      s.imRequest.delProperty("cForce");
      s.imRequest.delProperty("cGr");
      updateContext(s);
      return false; // proceed to table
     }
    printConfirmPage(s, "Suspend", records, strQueueDir);
    return true; //display confirmation
   }

  /**
   * Changes the part before the first dot of suspended task files to a priority number. Without
   * forced it prints a form that posts back with cForce set and an empty cPriority field.
   */
  public static boolean handleEditRequest
    (IMSession s, boolean forced, String strQueue, String strDir, String[] records
    ) throws Exception
   {
    if(!".suspended".equals(strDir))
     {
      throw new IMGeneralException
        ("Editing tasks is permitted only for suspended tasks."
        , "imadmin/srvinfo.jsp"
        , "Illegal operation"
        , null
        );
     }
    String strQueueDir = null;
    fillPrpTaskdRC();
    String strQueueDirQ = null;
    try
     {
      strQueueDirQ = prpTaskdRC.getProperty(PROP_QUEUE_ + strQueue);
      strQueueDir = strQueueDirQ;
      int firstColumn = strQueueDir.indexOf(" ");
      if (firstColumn != -1)
        strQueueDir = strQueueDir.substring(0, firstColumn);
      strQueueDir += "/" + strDir;
     }
    catch(Throwable t)
     {
      //skip
     }
    if (forced)
     {
      String newPriority = s.imRequest.getVal("cPriority");
      // Only an all-digit priority renames files; otherwise nothing is renamed, but the parameters
      // are still cleared and the table follows.
      if (newPriority != null && newPriority.length() > 0 && newPriority.matches("[0-9]+"))
       {
        for (int idx = 0; idx < records.length; idx ++)
         {
          if (!isPlainName(records[idx]))
            continue;
          File f0 = new File(strQueueDir, records[idx]);
          String name0 = f0.getName();
          // With priority 7, "42.X_0.sh" becomes "7.X_0.sh"; a name without a dot is left alone.
          int dotPos = name0.indexOf(".");
          if(dotPos >= 0)
           {
             String newName = newPriority + name0.substring(dotPos);
             f0.renameTo(new File(strQueueDir, newName));
           }
         }
       }
      s.imRequest.delProperty("cOper");
      s.imRequest.delProperty("cForce");
      s.imRequest.delProperty("cGr");
      s.imRequest.delProperty("cPriority");
      updateContext(s);
      return false; // proceed to table
     }
    else
     {
      // The form has no action attribute, so it posts back to the address of the current page.
      Table.printCommonScript(s);
      s.out.println("</HEAD>");
      s.out.println("<BODY bgcolor=\"white\" text=\"black\" link=\"#0000FF\" vlink=\"#0000FF\" alink=\"#0000FF\">");
      TabToolbox.makeTabs(s, s.tabbean, "imadmin/srvinfo.jsp", "White");
      s.out.println("<CENTER>");
      s.out.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
      s.out.println(Helper.header3D("Edit tasks"));
      s.out.println("<FORM method=\"POST\" name=\"forceForm\">");
      s.out.println("<INPUT TYPE=HIDDEN NAME=\"cContext\" value=\""
        + s.imRequest.m_context
        + "\">");
      s.out.println("<INPUT TYPE=HIDDEN NAME=\"cOper\" value=\"Edit\">");
      for (int idx = 0; idx < records.length; idx ++)
       {
        // Names are HTML-encoded in the hidden fields so they return unchanged with the posted
        // form.
        s.out.println("<INPUT TYPE=HIDDEN NAME=\"cGr\" value=\"" + Helper.htmlEncode(records[idx]) + "\">");
       }
      s.out.println("<INPUT TYPE=HIDDEN NAME=\"cForce\" value=\"true\">");
      s.out.println(
        "<TR><TD><BR><H3>Enter new priority for the tasks listed below: " +
         "<input type=text size=4 name=\"cPriority\" value=\"\""
        + "></h3><BR><BR></TD></TR>");
      s.out.println(
        "<TR><TD bgcolor=\"#cccccc\" align=\"right\">");
      s.out.println("<BR>");
      s.out.println("<A href=\"javascript:self.document.forceForm.submit()\">"
               + Button.getJsButton(s, "Apply", "")
               + "</A>&nbsp;&nbsp;");
      s.out.println("<A href=\"javascript:self.history.back()\">"
               + Button.getJsButton(s, "Cancel", "")
               + "</A>&nbsp;&nbsp;");
      s.out.println("</TD></TR>");
      s.out.println("<TR><TD height=18 bgcolor=\"#cccccc\" background=\""
        + "/cases/art/fieldblock.gif"
        + "\">&nbsp;</TD></TR>");
      s.out.println("</TABLE>");
      s.out.println("</FORM>");
      s.out.println("<BR><BR>");
      s.out.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=100%>");
      // Below the form, each selected plain name is shown as a task row.
      for (int idx = 0; idx < records.length; idx ++)
       {
        if (isPlainName(records[idx]))
          printTaskRow(s,  new File(strQueueDir + "/" + records[idx]));
       }
      s.out.println("</TABLE></CENTER></BODY></HTML>");
     }

    // Reached only on the non-forced path, after the edit page has been printed.
    return true; //display confirmation
   }

  /**
   * Parsed taskd configuration, reloaded by fillPrpTaskdRC when the file changes.
   */
  private static IMProperties prpTaskdRC = new IMProperties();

  /**
   * Modification time of the last successful load; 0 means not yet loaded.
   */
  private static long dateTaskdRC = 0;

  /**
   * Sorted queue names taken from the QUEUE_ keys; null until the first load.
   */
  private static String[] strQueues = null;

  private static final String PROP_QUEUE_ = "QUEUE_";
  private static final int PROP_QUEUE_LENGTH = PROP_QUEUE_.length();

  /**
   * True only for a non-empty name with no directory part (File.getName returns it unchanged) that
   * is not "." or "..": "a.sh" passes, "x/a.sh" and ".." fail.
   */
  private static boolean isPlainName(String name)
   {
    return name != null && name.length() > 0
      && name.equals(new File(name).getName())
      && !".".equals(name) && !"..".equals(name);
   }

  /**
   * Runs ctrl stop with HOME passed through, then runs checkTaskd.sh up to 20 times, 500 ms apart
   * (about ten seconds). Exit code 1 is taken as stopped and returns true; if it never appears,
   * the result is false.
   */
  public static boolean stopTaskd() throws IOException
   {
    String taskdHomeSh = IMEnv.getEnv("TASKD_HOME");
    String[] envP = {"HOME=" + IMEnv.getEnv("HOME")};
    Helper.runCommand(new String[]{taskdHomeSh + "/ctrl", "stop"}, envP);

    for(int idx = 0; idx < 20; idx++)
     {
      RunCommandResult psom = Helper.runCommandEx(new String[] { IMEnv.getEnv("IMADMIN_HOME") + "/checkTaskd.sh"}, envP);
      if (1 == psom.getExitCode())
        {
         Helper.DEBUG("TaskOperToolbox.stopTaskd",
            "ps call returned: " + psom);
         return true;
        }
      Helper.DEBUG("TaskOperToolbox.stopTaskd",
            "ps call returned: " + psom);
      try
        {
         // An interrupt only ends the current pause; polling goes on.
         Thread.sleep(500);
        }
      catch(InterruptedException ignoreEx)
        {
        }
     }
      return false;
   }

  /**
   * Runs ctrl start with only HOME in its environment; the result is not checked.
   */
  public static void startTaskd() throws IOException
   {
    String taskdHomeSh = IMEnv.getEnv("TASKD_HOME");
    String[] envP = {"HOME=" + IMEnv.getEnv("HOME")};
    Helper.runCommand(new String[]{taskdHomeSh + "/ctrl", "start"}, envP);
   }

 /**
  * A non-empty context is passed to passAsFile and returned as it is; otherwise the value from
  * backupContext is returned.
  */
 public static String updateContext( IMSession si )
  {
    IMRequest ir = si.imRequest;
    String strContext = ir.m_context;
    if(strContext != null && strContext.length() != 0 )
     {
      ir.passAsFile( strContext );
     }
    else
     {
      strContext = ir.backupContext();
     }
    return strContext;
  }

 /**
  * Removes cOper and cGr before saving the context, so the stored context holds no selection. It
  * then prints a hidden form that posts the operation, the encoded names and cForce=true to
  * taskd.jsp, and a question with Yes (submit) and Cancel (history back).
  */
 public static void printConfirmPage(IMSession s, String strOp, String[] records, String strQueueDir) throws Exception
  {
        s.imRequest.delProperty("cOper");
        s.imRequest.delProperty("cGr");
        String strContext = updateContext(s);
        Table.printCommonScript(s);
        s.out.println("</HEAD>");
        s.out.println("<BODY bgcolor=\"white\" text=\"black\" link=\"#0000FF\" vlink=\"#0000FF\" alink=\"#0000FF\">");
        TabToolbox.makeTabs(s, s.tabbean, "imadmin/srvinfo.jsp", "White");
        s.out.println("<CENTER>");

        s.out.println("<FORM action=\"/imadmin/taskd.jsp\" method=\"POST\" name=\"forceForm\">");
        s.out.println("<INPUT TYPE=HIDDEN NAME=\"cContext\" value=\""
          + strContext
          + "\">");
        s.out.println("<INPUT TYPE=HIDDEN NAME=\"cOper\" value=\"" + strOp + "\">");
        for (int idx = 0; idx < records.length; idx ++)
         {
          s.out.println("<INPUT TYPE=HIDDEN NAME=\"cGr\" value=\"" + Helper.htmlEncode(records[idx]) + "\">");
         }
        s.out.println("<INPUT TYPE=HIDDEN NAME=\"cForce\" value=\"true\">");
        s.out.println("</FORM>");

        s.out.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
        s.out.println(Helper.header3D("Confirmation"));

        // strOp names the operation in the question, as in "Are you sure you want to Delete the
        // task(s) listed below?".
        s.out.println(
          "<TR><TD><BR><H3>Are you sure you want to "
          + strOp
          + " the task(s) listed below?</h3><BR><BR></TD></TR>");

        s.out.println("<TR><TD bgcolor=\"#cccccc\" align=\"right\">");
        s.out.println("<BR>");
        s.out.println("<A href=\"javascript:self.document.forceForm.submit()\">"
                 + "<IMG src=\"/cases/art/yesb.gif\" border=\"none\"></A>&nbsp;&nbsp;"
        );
        s.out.println("<A href=\"javascript:self.history.back()\">"
                 + Button.getJsButton(s, "Cancel", "")
                 + "</A>&nbsp;&nbsp;");
        s.out.println("</TD></TR>");
        s.out.println("<TR><TD height=18 bgcolor=\"#cccccc\" background=\""
          + "/cases/art/fieldblock.gif"
          + "\">&nbsp;</TD></TR>");
        s.out.println("</TABLE>");
        s.out.println("<BR><BR>");
        s.out.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=100%>");
        // Rows are built from the given directory, so only plain names are shown.
        for (int idx = 0; idx < records.length; idx ++)
         {
          if (isPlainName(records[idx]))
            printTaskRow(s,  new File(strQueueDir + "/" + records[idx]));
         }
        s.out.println("</TABLE></CENTER></BODY></HTML>");
   }
}
