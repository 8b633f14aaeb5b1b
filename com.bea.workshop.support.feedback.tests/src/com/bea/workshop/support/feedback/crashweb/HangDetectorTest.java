/*
 * Starts a HangDetector on the real display thread, blocks that thread, then checks the hang
 * report, the slow report and the two log lines that share its id. A second test takes
 * ThreadDumpHistory snapshots before, during and after a helper thread's life. It checks that the
 * first dump is full and that later dumps record only the changes.
 */
package com.bea.workshop.support.feedback.crashweb;

import static org.junit.Assert.assertTrue;

import com.bea.workshop.support.feedback.StandIn;
import com.bea.workshop.support.feedback.UI;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;

public class HangDetectorTest
{
    @Test
    public void blockedDisplayGivesHangThenSlowReport() throws Exception
    {
        StandIn.start();
        new HangDetector().start();
        // A queued 24 s sleep blocks the display thread, and its return is what the slow report
        // follows.
        UI.later(() -> UI.pause(24000));
        String hang = StandIn.await("feedbackType=hang", "Thread dump after ", "\"main\" ");
        // The hang report's sessionId ties it to the slow report and to both log lines.
        Matcher id = Pattern.compile("sessionId=(\\d+)").matcher(hang);
        assertTrue(id.find());
        StandIn.await("feedbackType=slow", "sessionId=" + id.group(1));
        String log = Files.readString(Platform.getLogFileLocation().toFile().toPath());
        assertTrue(log.matches("(?s).*DISPLAY THREAD BLOCKED FOR \\(\\d+ \\) SECONDS \\(ID=" + id.group(1)
                + "\\).*DISPLAY THREAD RETURNED AFTER \\( \\d+ \\) SECONDS \\(ID=" + id.group(1) + "\\).*"));
    }

    @Test
    public void laterDumpsAreDiffs() throws Exception
    {
        ThreadDumpHistory history = new ThreadDumpHistory();
        history.takeSnapshot();
        CountDownLatch release = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            try
            {
                release.await();
            }
            catch (InterruptedException e)
            {
            }
        }, "dump-test-thread");
        t.start();
        // Waits until the thread is parked in await, so the second snapshot catches it there.
        while (t.getState() != Thread.State.WAITING)
            UI.pause(10);
        history.takeSnapshot();
        release.countDown();
        t.join();
        history.takeSnapshot();
        String report = history.generateReport();
        // The search for the next heading starts at index 40, so a heading at the very start is
        // skipped and the first dump ends where the second begins.
        String first = report.substring(0, report.indexOf("Thread dump after", 40));
        assertTrue(first.contains("\"" + Thread.currentThread().getName() + "\" RUNNABLE\n\tat "));
        // The later dumps record added and no-longer-live threads, not full copies.
        assertTrue(report.contains("> Thread has been added: Thread[dump-test-thread"));
        assertTrue(report.contains("java.util.concurrent.CountDownLatch.await("));
        assertTrue(report.contains("> Thread is no longer live: Thread[dump-test-thread"));
    }
}
