/*
 * Starts the task manager: parses options and a port, binds a server socket on localhost with
 * retries, then accepts connections and runs each in its own TaskSession thread. Between short
 * accept timeouts the loop polls TaskHelper's stop flags; on a hard stop it exits at once, and on
 * a soft stop it waits briefly for session threads to finish, then either exits or clears the soft
 * stop and resumes. When a soft stop that asked for a restart succeeds, an empty restart marker
 * file is written in the TMP directory before the socket closes.
 */
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Taskman
{

  static void usage()
  {
    System.err.println("Usage: Taskman [options] port\n"+
                       " Options:\n"+
                       " -n XX    maximum number of connections \n"+
                       " -b XX    max connections in backlog queue\n"+
                       " -v       debug mode\n"
                      );
  }

  public static void main(String args[])
  {
    int          port = 5555;
    int          backlog = 10;
    int          max_connections = 4;
    boolean      debug = false;


    for (int i=0;i<args.length;i++)
    {
      // Options take their number either attached, as -n8, or as the next argument, as -n 8; any
      // argument not starting with a dash is the port, and the last one given wins.
      if (args[i].charAt(0) == '-')
      {
        switch(args[i].charAt(1))
        {
          case 'v': debug = true;
                        break;
          case 'n':
          case 'b':
                    String nums;
                    char opt = args[i].charAt(1);
                    if (args[i].length() > 2)
                    {
                     nums = args[i].substring(2);
                    }
                    else
                    {
                     i++; if (i>=args.length) { usage(); return; }
                     nums = args[i];
                    }
                    int num;
                    try
                    {
                     num = Integer.parseInt(nums);
                    }
                    catch(NumberFormatException ne)
                    {
                      usage(); return;
                    }
                    if (opt == 'n')
                      max_connections = num;
                    else
                      backlog = num;
                   break;
          default:  usage(); return;
        }
      }
      else
      {
       try
       {
        port = Integer.parseInt(args[i]);
       }
       catch(NumberFormatException ne)
       {
        usage(); return;
       }
      }
    }

    if (debug)
    {
     System.out.println("Taskman v1.0 started");
     System.out.println("Port: "+port);
     System.out.println("Max Connections: "+max_connections);
     System.out.println("Max Backlog: "+backlog);
     System.out.println("Debug: "+(debug?"On":"Off"));
     System.out.println("-----------");
    }

    // Now try to create server
    //
    ServerSocket serv = null;
    int retries_before_wait = 10;
    int retries = 0;
    while (serv == null)
    {
      try
      {
        serv = new ServerSocket(port,backlog,InetAddress.getByName("localhost"));
        // Accept blocks for at most 2 ms and then throws SocketTimeoutException, which the empty
        // catch below swallows, so the loop rechecks the stop flags almost continuously.
        serv.setSoTimeout(2);
      }
      catch(BindException bind)
      {
       System.err.println("Cannot bind:"+bind);
       // retries is incremented inside the test, so the first ten failures wait 2^retries*5 ms:
       // 10, 20, 40, up to 5120 ms.
       if (retries++ < retries_before_wait)
       {
        int msec = (int)(Math.pow(2,retries) * 5);
        System.err.println("Retry binding after "+msec+" msecs");
        try { Thread.sleep(msec); } catch(InterruptedException ie) {}
       }
       else
       {
        // From here each failure increments retries twice, so one-second waits follow for checks
        // at 11, 13, ... 299, about 145 of them, before the program gives up.
        if (retries++ < 300)
        {
         System.err.println("Retry binding after 1000 msecs");
         try { Thread.sleep(1000); } catch(InterruptedException ie) {}
        }
        else
        {
         System.err.println("Cannot bind for "+retries+" time. Exiting");
         return;
        }
       }
      }
      catch(IOException io)
      {
        System.err.println("Cannot create socket:"+io);
        return;
      }
    }

    TaskHelper.setDebug(debug);

    while (true)
    {
     if (!TaskHelper.isStopped())
     {
      try
      {
        Socket client = serv.accept();

        TaskHelper.debugPrint("New connection");
        // Counted before the thread starts; the session decrements the count when it ends.
        TaskHelper.addThread();
        TaskSession ss = new TaskSession(client);
        Thread t=new Thread(ss);
        t.start();
        client = null;
        t=null;
        ss=null;
      }
      catch(IOException io)
      {
      }
     }
     else
     {
      System.out.println("Java Task Manager has been stopped [isSoft: "+TaskHelper.isSoftStopped()+"]");
      if (!TaskHelper.isSoftStopped())
       break;

      // Here we have to handle waiting for softstop
      //
      int waitCount = 9;
      System.out.println("Waiting for the threads to be finished ["+Thread.activeCount()+"]");
      try
      {
       while (Thread.activeCount() > 1)
       {
        if (waitCount-- <= 0 ) break;
        System.out.println("Waiting "+waitCount);
        Thread.sleep(100);
       }
      }
      catch(InterruptedException ie)
      {
        System.out.println("Interrupted Exception has been caught");
      }

      if (Thread.activeCount() <= 1)
      {
        System.out.println("Successfull Soft Stop");
        break;
      }
      System.out.println("Unsuccessfull Soft Stop");
      // Clearing also drops the restart request, and accepting resumes with the same restart
      // limit.
      TaskHelper.clearSoftStop(0);
     }
    }

    // Only a successful soft stop can leave this true, because stop and clearSoftStop both reset
    // it.
    if (TaskHelper.doRestart())
    {
     System.out.println("Prepare for restart");
     Helper.writeTextFile(IMEnv.getEnv("TMP")+"/restart.javataskman","");
    }
    try
    {
      serv.close();
    }
    catch(IOException o)
    {
    }
    System.gc();
    TaskHelper.debugPrint("Taskman shutdown");
  }
}
