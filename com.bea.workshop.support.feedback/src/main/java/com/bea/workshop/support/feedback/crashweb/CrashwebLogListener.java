package com.bea.workshop.support.feedback.crashweb;

import com.bea.workshop.common.util.logging.IWlwStatus;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.support.feedback.FeedbackPlugin;
import com.bea.workshop.support.feedback.FeedbackPreferenceInitializer;
import com.bea.workshop.support.feedback.FeedbackReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Turns logged ERROR statuses that carry an exception into crash reports, either silently or
 * through a report dialog. At most MAX_COUNT reports are accepted per listener instance.
 */
public class CrashwebLogListener implements ILogListener {
    // ******************************************
    // Static Fields
    // ******************************************

    private static String REPORT_SILENTLY_MSG = "Silently reporting error";
    private static String REPORT_SILENTLY_PER_USER_MSG = "Silently reporting error at user request";

    // ******************************************
    // Instance Fields
    // ******************************************

    private List<LogEntryWrapper> _errors;
    private boolean _dialogShowing;

    // ******************************************
    // Constructors
    // ******************************************

    public CrashwebLogListener() {
        _errors = Collections.synchronizedList(new ArrayList<LogEntryWrapper>());
        _dialogShowing = false;
    }

    // ******************************************
    // Public Methods
    // ******************************************

    /**
     * {@inheritDoc}
     */
    public void logging(IStatus status, String plugin)
    {
        // Every later step uses the plugin, so events logged while it is not available are
        // ignored.
        if (FeedbackPlugin.getDefault() == null)
            return;

        // Cheap early exit once the cap has been passed. The increment further down is what does
        // the counting.
        if (_count.get() > MAX_COUNT)
            return;

        Throwable ex = status.getException();
        // Statuses below ERROR, and errors without a throwable, are never reported.
        if (status.getSeverity() == IStatus.ERROR && ex != null)
        {
            boolean isFromWorkshop = (status instanceof IWlwStatus);
            // Only report exceptions caught at the top-level in Workshop.
            if (isFromWorkshop && !((IWlwStatus) status).isFatal())
                return;

            // The report dialog will grab values from both of these.
            String stackTrace = FeedbackReporter.getStackTrace(status.getException());
            String logMessage = status.getMessage();

            assert FeedbackPlugin.getDefault() != null : "Plugin was null.";
            assert FeedbackPlugin.getDefault().getExceptionFilter() != null : "Exception filter was null.";

            // Filtered exceptions return before the increment, so they do not count toward
            // MAX_COUNT.
            if (!FeedbackPlugin.getDefault().getExceptionFilter().shouldReport(status.getException()))
            {
                LoggingService.logDebug(FeedbackPlugin.getDefault(),
                                                  "Not reporting filtered exception: " + stackTrace);
                return;
            }

            // With MAX_COUNT 20, counts 1 to 20 proceed. The 21st accepted error makes _count 21
            // and is dropped, and every later call then stops at the early check.
            if (_count.incrementAndGet() > MAX_COUNT)
            {
                LoggingService.logDebug(FeedbackPlugin.getDefault(),
                                                  "Hit the max number of crashweb reports: " + MAX_COUNT);
                return;
            }

            // Silent mode skips all of the preference and dialog handling below.
            if (FeedbackPlugin.getDefault().reportSilently())
            {
                FeedbackReporter.reportCrash(plugin, REPORT_SILENTLY_MSG, null,
                                             FeedbackReporter.generateReportId(),
                                             logMessage, stackTrace, true);
                return;
            }

            // Filter out non-workshop stack traces unless they are runtime
            // exceptions or errors.
            boolean isError = isFromWorkshop ||
                              (ex instanceof Error) ||
                              (ex instanceof RuntimeException);
            // Checked exceptions from outside Workshop are never shown in a dialog here. The
            // preference decides whether they are submitted silently or dropped.
            if (!isError && !FeedbackPreferenceInitializer.showNonWorkshopReports())
            {
                if (FeedbackPreferenceInitializer.submitNonWorkshopReports())
                {
                    FeedbackReporter.reportCrash(plugin,
                                                 REPORT_SILENTLY_PER_USER_MSG, null,
                                                 FeedbackReporter.generateReportId(),
                                                 logMessage, stackTrace, true);
                }
                return;
            }

            // if the "remember" box was checked in the error dialog, don't
            // display another dialog
            if (ErrorReportDialog._doNotShowAgainForSession)
            {
                // These session flags are set by ErrorReportDialog.buttonPressed from the user's
                // last answer.
                if (ErrorReportDialog._shouldSubmit)
                {
                    FeedbackReporter.reportCrash(plugin, REPORT_SILENTLY_PER_USER_MSG, null,
                                                 FeedbackReporter.generateReportId(),
                                                 logMessage, stackTrace, true);
                }
                return;
            }

            // Ensure only a single listener thread enters this loop at a time
            // so we only spawn the stack trace dialog once.
            synchronized (this)
            {
                // Every error is queued, even while a dialog is up. The posted Runnable drains the
                // queue.
                _errors.add(new LogEntryWrapper(logMessage, stackTrace, isError, plugin));

                // If the dialog isn't already being displayed, display it.
                if (_dialogShowing)
                    return;
                // The flag is set while holding the lock, so at most one Runnable is pending or
                // running at a time.
                _dialogShowing = true;

                // This must be set up synchronously so that we can guarantee
                // that all of the variables are consistent at this point in
                // time.
                final IWorkbench workbench = PlatformUI.getWorkbench();
                final Display display = workbench.getDisplay();

                // asyncExec lets any thread log without touching widgets. The dialogs run later on
                // the UI thread, and the logging thread does not wait for them.
                display.asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Shell shell;
                        // This uses the same lock as the block above, so other threads cannot
                        // enqueue while the queue is being checked. It is not held while a dialog
                        // is open, so other threads can still log (and queue) meanwhile.
                        synchronized (CrashwebLogListener.this)
                        {
                            assert _dialogShowing;

                            // Grab any window: the active workbench window
                            // might be null at this point.
                            shell = display.getActiveShell();
                            if (null == shell)
                            {
                                IWorkbenchWindow ww = workbench.getActiveWorkbenchWindow();
                                if (ww == null)
                                {
                                    // With no shell to parent a dialog, the flag is cleared and
                                    // the entries stay queued. The next error posts a new Runnable
                                    // that shows them.
                                    _dialogShowing = false;
                                    return;
                                }
                                shell = ww.getShell();
                            }
                        }
                        // One dialog is shown per queued entry, in arrival order, each of the
                        // entry's own type and plugin.
                        while (true)
                        {
                            LogEntryWrapper entry;
                            synchronized (CrashwebLogListener.this)
                            {
                                // The flag is cleared only once the queue is empty, so the next
                                // error posts a fresh Runnable.
                                if (_errors.size() == 0)
                                {
                                    _dialogShowing = false;
                                    return;
                                }
                                entry = _errors.remove(0);
                            }
                            String reportId = FeedbackReporter.generateReportId();

                            ReportDialog dlg = entry.isError()
                                    ? new ErrorReportDialog(shell, entry.getPlugin(), reportId, entry.getLogMessage(), entry.getStackTrace())
                                    : new NonWorkshopReportDialog(shell, entry.getPlugin(), reportId, entry.getLogMessage(), entry.getStackTrace());
                            dlg.open();
                        }
                    }
                });
            }  // end synchronized(this)
        }  // end if error
    }

    // ******************************************
    // Private Helper Classes
    // ******************************************

    private static class LogEntryWrapper {

        // ******************************************
        // Instance Fields
        // ******************************************

        private String _logMessage;
        private String _stackTrace;
        private boolean _isError;
        private String _plugin;

        // ******************************************
        // Constructors
        // ******************************************

        public LogEntryWrapper(String logMessage, String stackTrace, boolean isError, String plugin) {
            _logMessage = logMessage;
            _stackTrace = stackTrace;
            _isError = isError;
            _plugin = plugin;
        }

        // ******************************************
        // Getter/Setter Methods
        // ******************************************

        public String getLogMessage() {
            return _logMessage;
        }

        public String getStackTrace() {
            return _stackTrace;
        }

        public boolean isError() {
            return _isError;
        }

        public String getPlugin() {
            return _plugin;
        }
    }

    // Limit the max number of crash reports submitted.
    private static final int MAX_COUNT = 20;
    /**
     * The count belongs to this instance and is never reset. Atomic, as threads log concurrently.
     */
    private final AtomicInteger _count = new AtomicInteger();
}
