/*
 * Calls CrashwebLogListener.logging directly with hand-made statuses and counts reports by how
 * much FeedbackReporter.getCount grows. Silent reporting, ErrorReportDialog's static answers and
 * the two preferences for outside problems are shared static state. Tests set them and tearDown
 * resets them, so a silent mode or a remembered answer never reaches the next test. JUnit makes a
 * new test instance for each test, so each test also gets a fresh listener and its own report
 * limit.
 */
package com.bea.workshop.support.feedback.crashweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bea.workshop.common.util.logging.IWlwStatus;
import com.bea.workshop.support.feedback.Errors;
import com.bea.workshop.support.feedback.FeedbackPlugin;
import com.bea.workshop.support.feedback.FeedbackPreferenceInitializer;
import com.bea.workshop.support.feedback.FeedbackReporter;
import com.bea.workshop.support.feedback.StandIn;
import com.bea.workshop.support.feedback.UI;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Which logged errors a listener turns into reports, and how.
 */
public class CrashwebLogListenerTest
{
    private final CrashwebLogListener _listener = new CrashwebLogListener();

    @Before
    public void setUp() throws Exception
    {
        StandIn.start();
    }

    @After
    public void tearDown()
    {
        FeedbackPlugin.getDefault().setReportSilently(false);
        ErrorReportDialog._doNotShowAgainForSession = false;
        ErrorReportDialog._shouldSubmit = true;
        FeedbackPreferenceInitializer.setSubmitNonWorkshopReports(true);
        FeedbackPreferenceInitializer.setShowNonWorkshopReports(true);
    }

    /** How many reports logging the status makes. */
    private int reportsFor(IStatus status)
    {
        // Works only if nothing else reports between the two reads of the count.
        int before = FeedbackReporter.getCount();
        _listener.logging(status, "com.example.product");
        return FeedbackReporter.getCount() - before;
    }

    private static IStatus wlwStatus(Throwable t, boolean fatal)
    {
        // A local Status that also implements IWlwStatus, so the listener can read the fatal flag;
        // its exception carries the example product's stack.
        class WlwStatus extends Status implements IWlwStatus
        {
            WlwStatus()
            {
                super(IStatus.ERROR, "com.example.product", "wlw", Errors.fromExample(t));
            }

            public boolean isFatal()
            {
                return fatal;
            }
        }
        return new WlwStatus();
    }

    @Test
    public void onlyFatalOrUnfilteredErrorsWithAnExceptionAreReported()
    {
        FeedbackPlugin.getDefault().setReportSilently(true);
        Exception notIncluded = new IllegalStateException("elsewhere");
        // A single frame outside com.example.product, so the filter does not include this stack.
        notIncluded.setStackTrace(new StackTraceElement[] { new StackTraceElement("org.other.Code", "run", null, 1) });
        // Each of the next four lacks one thing: an included stack, ERROR severity, an exception,
        // or (for an IWlwStatus) the fatal flag; only the fatal one gives a report.
        assertEquals(0, reportsFor(new Status(IStatus.ERROR, "org.other", "x", notIncluded)));
        assertEquals(0, reportsFor(new Status(IStatus.WARNING, "com.example.product", "x", Errors.fromExample(new IllegalStateException()))));
        assertEquals(0, reportsFor(new Status(IStatus.ERROR, "com.example.product", "no exception")));
        assertEquals(0, reportsFor(wlwStatus(new IllegalStateException(), false)));
        assertEquals(1, reportsFor(wlwStatus(new IOException(), true)));
    }

    @Test
    public void atMostTwentyReportsPerListener() throws Exception
    {
        FeedbackPlugin.getDefault().setReportSilently(true);
        int made = 0;
        // 25 errors are logged but only 20 give reports, so the listener stops reporting at 20.
        for (int i = 0; i < 25; i++)
            made += reportsFor(Errors.status(new IllegalStateException(), "cap " + i));
        assertEquals(20, made);
        // Waits until those 20 are sent, so later tests start with an empty queue.
        StandIn.drained();
    }

    @Test
    public void rememberedAnswerIsAppliedWithoutDialog()
    {
        // With the answer remembered for the session, _shouldSubmit decides on its own: false
        // gives no report, true gives one, and no dialog opens.
        ErrorReportDialog._doNotShowAgainForSession = true;
        ErrorReportDialog._shouldSubmit = false;
        assertEquals(0, reportsFor(Errors.status(new IllegalStateException(), "remembered no")));
        ErrorReportDialog._shouldSubmit = true;
        assertEquals(1, reportsFor(Errors.status(new IllegalStateException(), "remembered yes")));
        assertNull(UI.window(ReportDialog.class));
    }

    @Test
    public void outsideProblemsFollowThePreferencesOnceNotShown()
    {
        // The IOException errors here go the outside-problem way; with its dialog turned off, the
        // submit preference decides: true sends with the fixed silent details text, false sends
        // nothing.
        FeedbackPreferenceInitializer.setShowNonWorkshopReports(false);
        assertEquals(1, reportsFor(Errors.status(new IOException(), "outside sent")));
        StandIn.await("logMessage=outside sent", "details=Silently reporting error at user request");
        FeedbackPreferenceInitializer.setSubmitNonWorkshopReports(false);
        assertEquals(0, reportsFor(Errors.status(new IOException(), "outside dropped")));
        assertNull(UI.window(ReportDialog.class));
    }
}
