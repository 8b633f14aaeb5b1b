/*
 * Exercises FeedbackReporter's static API as another bundle would, and checks each report by the
 * line the StandIn server prints for it. Every test first points the plug-in at that server.
 * Failures are made by pointing it at a closed port, or at a socket that accepts a connection and
 * never answers. The tests cover the fields of crash, hang and slow reports, sync and async
 * sending, logging of a failed send, the limit on queued reports, and that an async report returns
 * while a send is blocked.
 */
package com.bea.workshop.support.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.Before;
import org.junit.Test;

/**
 * The reporting API as another bundle calls it.
 */
public class FeedbackReporterTest
{
    @Before
    public void setUp() throws Exception
    {
        StandIn.start();
    }

    /**
     * Makes a crash report with a fresh id and the stack of a new exception, and returns the id so
     * the caller can find that report's line.
     */
    private static String crash(String details, boolean async)
    {
        String id = FeedbackReporter.generateReportId();
        FeedbackReporter.reportCrash("com.example.product", details, "api@example.org", id, "api log",
                FeedbackReporter.getStackTrace(new IllegalStateException("api")), async);
        return id;
    }

    @Test
    public void reportsArriveWithTheProvidersVersionData()
    {
        String line = StandIn.await("sessionId=" + crash("async details", true), "feedbackType=crash",
                "details=async details", "email=api@example.org", "logMessage=api log",
                "stackDump=java.lang.IllegalStateException: api\\n\tat ", "productName=Example Studio",
                "productVersion=2.1", "productChangelist=EX-2107");
        assertTrue(line, line.contains("versionInfos=[tests.feature.first 2.1, com.example.product 1.0.0."));

        // sync: sent when the call returns
        String id = UI.sync(() -> crash("sync details", false));
        assertNotNull(StandIn.find("sessionId=" + id, "details=sync details"));
        // the 20 s timeouts were set for the send alone
        assertNull(System.getProperty("sun.net.client.defaultReadTimeout"));

        // The slow report reuses the hang report's id, so the two are matched by sessionId.
        String hangId = FeedbackReporter.generateReportId();
        FeedbackReporter.reportHang("the dump", hangId);
        StandIn.await("sessionId=" + hangId, "feedbackType=hang", "stackDump=the dump");
        FeedbackReporter.reportSlow(hangId);
        StandIn.await("sessionId=" + hangId, "feedbackType=slow");
    }

    @Test
    public void sendFailureIsLoggedNotThrown() throws Exception
    {
        StandIn.stop();
        // Sent synchronously, so the failure is already logged when the next line reads the log.
        String id = UI.sync(() -> crash("unsent", false));
        assertTrue(FeedbackPluginTest.logged("java.net.ConnectException: Connection refused"));
        StandIn.start();
        StandIn.await("sessionId=" + crash("sent again", true));
        // By the time the later report has arrived, the failed one has not been sent again.
        assertNull(StandIn.find("sessionId=" + id));
    }

    @Test
    public void atMostFiveUnsentReportsAreQueued() throws Exception
    {
        // Starts from an empty queue with no sending job, so the reports below are the only ones
        // queued.
        StandIn.drained();
        int before = FeedbackReporter.getCount();
        String[] ids = new String[7];
        // With the job manager suspended the sending job cannot run, so all seven reports pile up;
        // resume is in finally so other tests' jobs still run.
        Job.getJobManager().suspend();
        try
        {
            for (int i = 0; i < ids.length; i++)
                ids[i] = crash("queued " + i, true);
        }
        finally
        {
            Job.getJobManager().resume();
        }
        // The count grows by one for each call, including reports that are dropped.
        assertEquals(7, FeedbackReporter.getCount() - before);
        // The first five arrive; ids 5 and 6 are checked only after a later report has arrived, so
        // their absence means they were dropped, not delayed.
        for (int i = 0; i < 5; i++)
            StandIn.await("sessionId=" + ids[i]);
        StandIn.await("sessionId=" + crash("after", true));
        assertNull(StandIn.find("sessionId=" + ids[5]));
        assertNull(StandIn.find("sessionId=" + ids[6]));
    }

    @Test
    public void asyncReportDoesNotWaitForASendInProgress() throws Exception
    {
        StandIn.drained();
        // Listens on loopback but never replies, so a send to it blocks.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            System.setProperty("crashweb.wsdlUri", "http://127.0.0.1:" + silent.getLocalPort() + "/crashweb");
            crash("held", true);
            // Accepting the connection shows the first report's job is now inside its send.
            try (Socket held = silent.accept())
            {
                // the job's send now waits for an answer until its 20 s read timeout
                crash("not held", true);
                // Had the second call waited for the blocked send, the read timeout would already
                // be in the log.
                assertFalse("the report waited for the send", FeedbackPluginTest.logged("Read timed out"));
            }
        }
        // Waits up to 40 s for the blocked job to end, so later tests start with an empty queue.
        StandIn.drained();
    }
}
