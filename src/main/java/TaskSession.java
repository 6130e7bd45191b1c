/*
 * Serves one client connection on its own thread, reading newline-terminated commands and
 * answering each with one line. The control words ping, ping2, exit, kill, gc, clear and restart
 * are handled directly, most of them closing the connection afterwards. Any other line is parsed
 * into a mode, a script class name and arguments; the script comes from TaskHelper's cache and is
 * run, and the reply is OK with a number or ERROR with the exception text. When the loop ends,
 * TaskHelper's connection count is decremented.
 */
import mellevex.util.DrWatson;
import mellevex.util.IMScript;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

// TCP Communication
//  0. start
//  1. sends an end line
//  2. sends 'OK' end line and , if needed, more arguments
//     if there is an error, 'ERROR' and string describing
//     error

class TaskSession implements Runnable
{

  Socket           m_socket;
  String           m_threadName;

  TaskSession(Socket socket)
  {
   m_socket = socket;
   m_threadName = "??";
  }


  @Override
  protected void finalize()
  {
    TaskHelper.debugPrint("TaskSession of ["+m_threadName+"] finalized");
  }



  public void  run()
  {
    try
    {
      TaskHelper.debugPrint("Thread starts");

      // readLine throws SocketTimeoutException after a minute without input, which ends the
      // session through the IOException handler; linger makes close wait up to 60 seconds for
      // unsent output.
      m_socket.setSoTimeout(60000); // 1 minute timeout
      m_socket.setSoLinger(true,60);

      BufferedReader in   = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
      BufferedWriter out  = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));

      // Stop flags are only checked between commands, so a session blocked in readLine notices a
      // stop only when a line arrives, its timeout fires or the client closes.
      while (!TaskHelper.isStopped())
      {
        String line = in.readLine();
        if (line == null) break;

        TaskHelper.debugPrint("START command: "+line);
        if ("ping".equals(line))
        {
          TaskHelper.debugPrint("Ping");
          out.write("OK\n");
          out.flush();
          m_socket.close();
          break;
        }
        else if ("ping2".equals(line))
         {
          // Unlike ping, ping2 keeps the connection open for further commands.
          TaskHelper.debugPrint("Ping 2");
          out.write("OK\n");
          out.flush();
          continue;
         }
        else if ("exit".equals(line))
        {
          TaskHelper.debugPrint("Exit");
          m_socket.close();
          break;
        }
        else if ("kill".equals(line))
        {
          TaskHelper.debugPrint("Kill");
          m_socket.close();
          // Sets the hard stop, which makes the accept loop exit without waiting for other
          // sessions.
          TaskHelper.stop();
          break;
        }
        else if (line.startsWith("gc"))
        {
          TaskHelper.debugPrint("Call Garbage collector");
          System.gc();
          out.write("OK\n");
          out.flush();
          m_socket.close();
          break;
        }
        else if (line.startsWith("clear"))
        {
          TaskHelper.debugPrint("Clear tasks");
          // Passes whatever follows the five letters of clear, e.g. "clear Foo Bar" gives " Foo
          // Bar".
          TaskHelper.clearTasks(line.substring(5));
          out.write("OK\n");
          out.flush();
          m_socket.close();
          break;
        }
        else if (line.equals("restart"))
        {
          TaskHelper.debugPrint("Restart (soft)");
          m_socket.close();
          TaskHelper.softStop(true);
          break;
        }

        String msg = null;
        int ret = -1;
        String scriptname="??";

        try
        {
          String args[] = IMScript.parseCommandLine(line);
          if (args == null) throw new Throwable("Error when parsing commandline.");

          boolean onlyPrint   = false;
          boolean isCleanUp   = false;
          int mode = 0;

          // The first field selects print, cleanup, or a run with a numeric mode; a non-numeric
          // field other than those two leaves mode at 0.
          if ("print".equals(args[0]))
          {
            onlyPrint = true;
          }
          else if ("cleanup".equals(args[0]))
          {
            isCleanUp = true;
          }
          else
          {
           try
           {
            mode = Integer.parseInt(args[0]);
           }
           catch(Throwable t) {}
          }

          // A line with fewer than two fields throws ArrayIndexOutOfBoundsException here, which
          // the Throwable handler turns into an ERROR reply.
          scriptname = args[1];
          if (scriptname == null) throw new Throwable("Missing scriptname.");

          String [] ar = new String[args.length - 2];
          for (int i=0;i<ar.length;i++)
            ar[i] = args[i+2];

          IMScript script = TaskHelper.getScript(scriptname);
          if (onlyPrint)
          {
             // The script writes its output straight to the client, ahead of the OK 0 line.
             script.print(out,ar);
             ret = 0;
          }
          else
           if (isCleanUp)
           {
            script.cleanup(ar);
            ret = 0;
           }
           else
           {
            ret = script.run(ar,mode);
            DrWatson drw = script.getWatsonMessage(ar,mode,ret);
            if (drw != null)
             drw.CheckAndSend();
            // Zero is followed by cleanup and reported as OK 0; a negative code is reported
            // unchanged.
            if (ret == 0)
             script.cleanup(ar);
            else
             if (ret > 0)
             {
              ret = script.getRetrySec(mode); // for retries send retry seconds instead of error code
             }
           }
        }
        catch(Throwable t)
        {
          msg = t.toString();
          if (msg == null) msg = "Exception caught.";
        }

        TaskHelper.debugPrint("END command: "+line);
        if (msg == null)
         out.write("OK "+ret+"\n");
        else
         out.write("ERROR "+msg+"\n");
        out.flush();
      }
    }
    catch(IOException io)
    {
      TaskHelper.debugPrint("IO Exception"+io);
    }
    // Reached after a normal loop exit or an IOException, balancing the addThread call the accept
    // loop made before starting this session.
    TaskHelper.removeThread();
    TaskHelper.debugPrint("Thread ends");
    try
    {
      m_socket.close();
    }
    catch(IOException ioo)
    {
     TaskHelper.debugPrint("Error closing socket");
    }
  }

}
