/*
 * Base class for the application's worker threads: it keeps running instances in a shared set,
 * lets shutdown code flag all of them to stop and wait for them, and sends uncaught exceptions to
 * a new AppTerminator thread. A subclass calls register at the start of run, polls stopRequest,
 * and calls unregister at the end; after requestAllThreadsToStop, register returns false so late
 * starters exit at once. Threads are ordered and matched by thread id.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.Bool;
import de.ei.eas2.common.Constants;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

import java.util.TreeSet;

public class Eas2Thread extends Thread implements Thread.UncaughtExceptionHandler, Comparable<Eas2Thread>
{
   private static Throwable lastCaughtException = null;

   public static Throwable getLastCaughtException()
   {
      return lastCaughtException;
   }

   private static boolean panicShutdown = false;

   public static boolean isPanicShutdown()
   {
      return panicShutdown;
   }

   /**
    * Sets the flag, reports through the handler when called on an Eas2Thread, prints the stack
    * trace and exits the JVM with status 1.
    */
   public static void doPanicShutdown(Throwable causingException)
   {
      Eas2Thread.panicShutdown = true;
      Thread th = Thread.currentThread();
      if (th instanceof Eas2Thread)
      {
         Eas2Thread eth = (Eas2Thread) th;
         eth.uncaughtException(th, causingException);
      }
      System.err.println("===========");
      causingException.printStackTrace();
      System.err.println("===========");
      System.exit(1);
   }

   @Override
   public void uncaughtException(Thread t, Throwable e)
   {
      e.printStackTrace();
      lastCaughtException = e;

      AppTerminator appTerminator = new AppTerminator();
      appTerminator.start();
   }

   /**
    * Ordered by compareTo on thread id; every access synchronizes on the set itself.
    */
   protected static final TreeSet<Eas2Thread> runningThreads = new TreeSet<Eas2Thread>();
   private static boolean dontAcceptNewThreadRegistrations = false;

   protected Bool stopRequest = new Bool();

   protected boolean register()
   {
      synchronized (runningThreads)
      {
         if (dontAcceptNewThreadRegistrations)
            return false;

         runningThreads.add(this);
         setName(getThreadName());
         return true;
      }
   }

   protected void unregister()
   {
      synchronized (runningThreads)
      {
         runningThreads.remove(this);
      }
   }

   protected String getThreadName()
   {
      return this.getName();
   }

   public static int getThreadCount()
   {
      synchronized (runningThreads)
      {
         return runningThreads.size();
      }
   }

   public static void requestAllThreadsToStop()
   {
      synchronized (runningThreads)
      {
         dontAcceptNewThreadRegistrations = true;
         for (Eas2Thread th : runningThreads)
         {
            th.stopRequest.set(true);
         }
      }
   }

   public static void waitForThreadsToStop() throws InterruptedException
   {
      // The timeout property is in seconds; the loop runs at least one round, even with a zero
      // timeout.
      long shutdownTimeoutMillis = PropertyReader.getShutdownTimeout() * 1000L;
      long startTime = System.currentTimeMillis();
      do
      {
         waitOneSecondForEveryThread();
      }
      while ((getThreadCount() > 0) && ((System.currentTimeMillis() - startTime) < shutdownTimeoutMillis));
   }

   public static void waitOneSecondForEveryThread() throws InterruptedException
   {
      // Joining happens on a copy outside the lock, because unregister needs the lock and exiting
      // threads would otherwise block until each join timed out.
      TreeSet<Eas2Thread> waiting = new TreeSet<Eas2Thread>();
      synchronized (runningThreads)
      {
         waiting.addAll(runningThreads);
      }
      for (Eas2Thread th : waiting)
      {
         th.join(1000L);
      }
   }

   public Eas2Thread()
   {
      // Each thread is its own handler, so uncaught exceptions reach uncaughtException above.
      this.setUncaughtExceptionHandler(this);
   }

   @Override
   public int compareTo(Eas2Thread th)
   {
      if (this.getId() < th.getId())
         return -1;
      else if (this.getId() > th.getId())
         return 1;
      else
         return 0;
   }

   @Override
   public boolean equals(Object o)
   {
      Eas2Thread th = (Eas2Thread) o;
      return (this.getId() == th.getId());
   }

   protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language(), false);

   protected String buildServerStatusMessage(String modeText, String state)
   {
      return msg.getString("Server.Server.Server") + " " + Constants.APP_VERSION + " (" + modeText + ") " + msg.getString("Server.State." + state);
   }
}
