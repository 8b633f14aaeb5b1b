/*
 * Watches the SWT display thread from a background daemon thread and reports when it stops
 * responding. Each cycle posts a DisplayNotifier through asyncExec and then sleeps in stages,
 * taking thread-dump snapshots while the notifier has not yet run. If it still has not run after
 * all the stages, the hang is logged and reported, and a full thread dump is logged each minute
 * until the display thread catches up. A "slow" report with the same id then closes the episode.
 * The _hasRun flag, written under _lock and volatile for the reads outside it, is the only state
 * shared between the two threads.
 */
package com.bea.workshop.support.feedback.crashweb;

import com.bea.workshop.common.ui.util.ThreadUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.support.feedback.FeedbackPlugin;
import com.bea.workshop.support.feedback.FeedbackReporter;

import org.eclipse.swt.widgets.Display;

/***
 * Convenience thread that checks to see if display thread is stopped or hung.  If it is determined to be stopped or hung, then it
 * is reported.
 *
 */
public class HangDetector extends Thread {

   /***
    * The amounts to sleep between checks during the earlier part of a hang.  Possibly hang is only short term,
    * so the the earlier times are shorter.
    */

   private static final int[] INTERVALS  = {4500, 4500, 6000};

   /**
    * Equals the sum of INTERVALS (4500 + 4500 + 6000 = 15000 ms).
    */
   private static final int TOTAL_WAIT_TIME = 15000;

   /**
    * Set to false by this thread before each probe and to true by DisplayNotifier on the display
    * thread.
    */
   private volatile boolean _hasRun;

   /***
    *  Internal lock used to wait for the display thread to respond.
    */
   private Object _lock = new Object();

   public HangDetector() {
      super();
      // As a daemon, the watcher never keeps the JVM alive; the name identifies it in thread
      // dumps.
      setDaemon(true);
      setName("CrashWeb Hang Detector");
   }

   /***
    * Provides the main thread loop.
    */
   public void run() {

      // Endless cycle: each probe is posted only after the previous one has run, because
      // waitForNotification returns only once _hasRun is true.
      while (true) {
         // The reset and the post happen under the same lock the notifier takes, so the notifier's
         // true cannot be overwritten by a reset from this cycle.
         synchronized (_lock) {
            _hasRun = false;
            Display.getDefault().asyncExec(new DisplayNotifier());
         }
         waitForNotification();
      }
   }

   /***
    * Waits for the display thread to respond, reporting a hang if it does not.
    */
   private void waitForNotification() {
      // A fresh history per probe, so elapsed times and snapshots cover only the current wait.
      ThreadDumpHistory history = new ThreadDumpHistory();
      // At most three sleeps. A snapshot is taken only after a sleep in which the display thread
      // stayed silent, so a full hang collects three snapshots at about 4.5, 9 and 15 seconds.
      for (int i = 0; i < INTERVALS.length; i++) {
         deepSleep(INTERVALS[i]);
         if (_hasRun) {
            break;
         }
         history.takeSnapshot();
      }
      if (_hasRun) {
         return;
      }
      // Report hang
      String reportId = FeedbackReporter.generateReportId();
      // The report holds the snapshots gathered during the staged waits; the same reportId ties
      // together the log lines, the hang report and the later slow report.
      String dump = history.generateReport();
      LoggingService.logError(FeedbackPlugin.getDefault(), "DISPLAY THREAD BLOCKED FOR (" + (history.getElapsedTime() / 1000) + " ) SECONDS (ID=" + reportId + ")" + dump);
      FeedbackReporter.reportHang(dump, reportId);
      // Waits in one-minute slices until the display thread finally runs the notifier, logging a
      // fresh full thread dump after each silent minute.
      while (!_hasRun) {
         try {
            synchronized (_lock) {
               // Checking the flag under the lock before waiting prevents a lost wakeup. The
               // notifier sets it and notifies only while holding the lock, so it either ran
               // already, and the loop breaks, or it will notify during the wait.
               if (_hasRun) {
                  break;
               }
               _lock.wait(1 * 60 * 1000);
            }
            if (!_hasRun) {
               StringBuilder sb = new StringBuilder(8096);
               ThreadUtil.generateThreadDump(sb);
               LoggingService.logError(FeedbackPlugin.getDefault(), "DISPLAY THREAD STILL BLOCKED AFTER ( " + (history.getElapsedTime() / 1000)+ " ) SECONDS (ID=" + reportId + "): " + sb.toString());
            }
         } catch (InterruptedException e) {
         }
      }
      LoggingService.logError(FeedbackPlugin.getDefault(), "DISPLAY THREAD RETURNED AFTER ( " + (history.getElapsedTime() / 1000)+ " ) SECONDS (ID=" + reportId + ")");
      // Reached only after a reported hang, once the display thread has responded.
      FeedbackReporter.reportSlow(reportId);
   }
   
   /***
    * This runnable is run by the display thread.
    */
   private class DisplayNotifier implements Runnable {

      /**
       * Runs on the display thread; running at all shows the event loop is processing again.
       */
      public void run() {
         synchronized (_lock) {
            _hasRun = true;
            _lock.notify();
         }
      }
   }

   /***
    * Make sure that sleep actually gets the right amount of time.
    * @param sleepMilli the time to sleep
    */
   public void deepSleep(long sleepMilli) {
      // Repeats the sleep until the wall-clock time really elapsed reaches the request. For
      // example, if a 4500 ms sleep is interrupted after 1000 ms, remaining becomes 3500 and the
      // loop sleeps again, so interrupts never shorten the wait.
      long start = System.currentTimeMillis();
      long slept = 0;
      long remaining = sleepMilli;
      while (remaining > 0) {
         try {
            sleep(remaining);
         } catch (InterruptedException e) {
            // ignore
         }
         slept = System.currentTimeMillis() - start;
         remaining = sleepMilli - slept;
      }
   }
}
