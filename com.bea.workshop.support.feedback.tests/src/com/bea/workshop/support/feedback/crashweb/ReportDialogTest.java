/*
 * Logs errors with Errors.log and drives the report dialogs the workbench opens for them. It
 * checks their defaults, remembered answers, queuing while a dialog is open, the outside-problem
 * preferences, silent mode, the stack trace dialog and the defaults for a developer install. setUp
 * points user.home at a new temporary directory and resets ErrorReportDialog's static answers,
 * with the private last radio choice cleared by reflection. tearDown restores user.home, the
 * answers and the preferences. Each test closes every dialog it opens, because awaitWindow would
 * also find one left open by an earlier test.
 */
package com.bea.workshop.support.feedback.crashweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.support.feedback.Errors;
import com.bea.workshop.support.feedback.FeedbackPlugin;
import com.bea.workshop.support.feedback.FeedbackPreferenceInitializer;
import com.bea.workshop.support.feedback.FeedbackReporter;
import com.bea.workshop.support.feedback.StandIn;
import com.bea.workshop.support.feedback.UI;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The report dialogs as the workbench shows them for errors logged to the platform log.
 */
public class ReportDialogTest
{
    private String _home;

    @Before
    public void setUp() throws Exception
    {
        StandIn.start();
        _home = System.getProperty("user.home");
        // A fresh home for each test keeps the i_am_a_dev.txt marker of the developer test away
        // from the others.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        ErrorReportDialog._doNotShowAgainForSession = false;
        ErrorReportDialog._shouldSubmit = true;
        // The dialog keeps the last radio choice for the next one, so clearing it gives every test
        // the dialog's own default radio.
        Field last = ErrorReportDialog.class.getDeclaredField("_lastRadioSelection");
        last.setAccessible(true);
        last.set(null, null);
    }

    @After
    public void tearDown()
    {
        System.setProperty("user.home", _home);
        ErrorReportDialog._doNotShowAgainForSession = false;
        ErrorReportDialog._shouldSubmit = true;
        FeedbackPreferenceInitializer.setSubmitNonWorkshopReports(true);
        FeedbackPreferenceInitializer.setShowNonWorkshopReports(true);
        FeedbackPlugin.getDefault().setReportSilently(false);
    }

    private static Button button(ReportDialog dlg, String name)
    {
        return UI.find(dlg.getShell(), Button.class, name);
    }

    /** Selects a radio button as a click does, deselecting the others. */
    private static void choose(ReportDialog dlg, String name)
    {
        // Only radios whose state must change are touched; each gets setSelection and then a
        // Selection event, because setSelection fires no listeners and the dialog reacts to the
        // event.
        for (String radio : new String[] { ErrorReportDialog.SAVE_AND_EXIT_NAME,
                ErrorReportDialog.EXIT_NAME, ErrorReportDialog.CONTINUE_NAME })
        {
            Button b = button(dlg, radio);
            if (b.getSelection() != radio.equals(name))
            {
                b.setSelection(radio.equals(name));
                b.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    @Test
    public void errorDialogSendsCrashReportAndRemembersTheAnswer()
    {
        // The returned message is unique, so it identifies this error's report line.
        String message = Errors.log(new IllegalStateException("broken"));
        ErrorReportDialog dlg = UI.awaitWindow(ErrorReportDialog.class);
        String reportId = UI.sync(() -> {
            // Defaults: submit checked, save-and-exit selected, and remember disabled until
            // Continue is chosen.
            assertTrue(button(dlg, ReportDialog.SUBMIT_REPORT_NAME).getSelection());
            assertTrue(button(dlg, ErrorReportDialog.SAVE_AND_EXIT_NAME).getSelection());
            assertFalse(button(dlg, ReportDialog.REMEMBER_NAME).getEnabled());
            choose(dlg, ErrorReportDialog.CONTINUE_NAME);
            assertTrue(button(dlg, ReportDialog.REMEMBER_NAME).getEnabled());
            UI.find(dlg.getShell(), Text.class, ReportDialog.DETAILS_TEXT_NAME).setText("while saving");
            UI.find(dlg.getShell(), Text.class, ReportDialog.EMAIL_TEXT_NAME).setText("two@example.org");
            // The id is read before OK, because OK closes the dialog.
            String id = dlg.getReportId();
            dlg.buttonPressed(IDialogConstants.OK_ID);
            return id;
        });
        StandIn.await("accept ", "sessionId=" + reportId, "feedbackType=crash", "details=while saving",
                "email=two@example.org", "logMessage=" + message,
                "stackDump=java.lang.IllegalStateException: broken", "productName=Example Studio",
                "com.example.product 1.0.0");

        // the next dialog keeps the e-mail and the radio; remember this answer
        Errors.log(new IllegalStateException("again"));
        ErrorReportDialog next = UI.awaitWindow(ErrorReportDialog.class);
        UI.run(() -> {
            // The second dialog starts with the e-mail and the Continue radio from the first.
            assertEquals("two@example.org", UI.find(next.getShell(), Text.class, ReportDialog.EMAIL_TEXT_NAME).getText());
            assertTrue(button(next, ErrorReportDialog.CONTINUE_NAME).getSelection());
            // Remember with Continue and submit makes later errors of the session go out without a
            // dialog, marked by the fixed silent details text.
            button(next, ReportDialog.REMEMBER_NAME).setSelection(true);
            next.buttonPressed(IDialogConstants.OK_ID);
        });

        // later errors of the session are sent with no dialog
        String third = Errors.log(new IllegalStateException("third"));
        StandIn.await("logMessage=" + third, "details=Silently reporting error at user request");
        assertNull(UI.window(ReportDialog.class));
    }

    @Test
    public void errorLoggedWhileADialogIsOpenIsQueuedAndGetsItsOwnDialog() throws InterruptedException
    {
        Errors.log(new IllegalStateException("first"));
        ErrorReportDialog first = UI.awaitWindow(ErrorReportDialog.class);
        // Logs from another thread while the first dialog is open; the 10 s join and the isAlive
        // check show that logging returned without waiting for it.
        Thread other = new Thread(() -> Errors.log(new IOException("second")));
        other.start();
        other.join(10000);
        assertFalse("logging waited for the open dialog", other.isAlive());
        UI.run(() -> {
            choose(first, ErrorReportDialog.CONTINUE_NAME);
            // Submit is unchecked, so closing this dialog sends nothing.
            button(first, ReportDialog.SUBMIT_REPORT_NAME).setSelection(false);
            first.buttonPressed(IDialogConstants.OK_ID);
        });
        // The queued IOException gets its own outside-problem dialog once the first one closes.
        NonWorkshopReportDialog second = UI.awaitWindow(NonWorkshopReportDialog.class);
        UI.run(() -> {
            button(second, ReportDialog.SUBMIT_REPORT_NAME).setSelection(false);
            second.buttonPressed(IDialogConstants.OK_ID);
        });
    }

    @Test
    public void outsideProblemDialogStoresTheAnswerInBothPreferences()
    {
        String message = Errors.log(new IOException("outside"));
        NonWorkshopReportDialog dlg = UI.awaitWindow(NonWorkshopReportDialog.class);
        UI.run(() -> {
            assertTrue(button(dlg, ReportDialog.SUBMIT_REPORT_NAME).getSelection());
            // Unchecked submit plus remember stores false in both the submit and the show
            // preference.
            button(dlg, ReportDialog.SUBMIT_REPORT_NAME).setSelection(false);
            button(dlg, ReportDialog.REMEMBER_NAME).setSelection(true);
            dlg.buttonPressed(IDialogConstants.OK_ID);
        });
        assertFalse(FeedbackPreferenceInitializer.submitNonWorkshopReports());
        assertFalse(FeedbackPreferenceInitializer.showNonWorkshopReports());

        // Once this later marker report has arrived, the missing line for the outside error shows
        // that it was not sent.
        String marker = FeedbackReporter.generateReportId();
        FeedbackReporter.reportCrash("test", "marker", null, marker, "marker", null, true);
        StandIn.await("sessionId=" + marker);
        assertNull(StandIn.find("logMessage=" + message));
    }

    @Test
    public void silentModeSendsWithoutDialog()
    {
        // In silent mode an error is sent with the fixed details text and no dialog opens.
        FeedbackPlugin.getDefault().setReportSilently(true);
        String message = Errors.log(new IllegalStateException("silent"));
        StandIn.await("logMessage=" + message, "details=Silently reporting error ");
        assertNull(UI.window(ReportDialog.class));
    }

    @Test
    public void stackTraceLinkOpensDialogThatCopiesAndCloses()
    {
        Errors.log(new IllegalStateException("trace me"));
        ErrorReportDialog dlg = UI.awaitWindow(ErrorReportDialog.class);
        // Queued because the stack trace dialog it opens is modal; Enter on the hyperlink opens
        // it.
        UI.later(() -> {
            Event enter = new Event();
            enter.character = '\r';
            UI.find(dlg.getShell(), Hyperlink.class, null).notifyListeners(SWT.KeyDown, enter);
        });
        StackTraceDialog trace = UI.awaitWindow(StackTraceDialog.class);
        UI.run(() -> {
            // Button id -1 copies the trace to the clipboard and leaves the dialog open; OK then
            // closes it, which leaves a null shell.
            trace.buttonPressed(-1);
            Object copied = new Clipboard(UI.display()).getContents(TextTransfer.getInstance());
            assertTrue(String.valueOf(copied).startsWith("java.lang.IllegalStateException: trace me"));
            assertFalse(trace.getShell().isDisposed());
            trace.buttonPressed(IDialogConstants.OK_ID);
            assertNull(trace.getShell());
            // Closes the error dialog without sending, so no report leaves this test.
            choose(dlg, ErrorReportDialog.CONTINUE_NAME);
            button(dlg, ReportDialog.SUBMIT_REPORT_NAME).setSelection(false);
            dlg.buttonPressed(IDialogConstants.OK_ID);
        });
    }

    @Test
    public void developerInstallStartsUnsubmittedWithContinue() throws IOException
    {
        // The marker file in the temporary home makes the dialog open with submit unchecked and
        // Continue selected.
        new File(System.getProperty("user.home"), "i_am_a_dev.txt").createNewFile();
        Errors.log(new IllegalStateException("dev"));
        ErrorReportDialog dlg = UI.awaitWindow(ErrorReportDialog.class);
        UI.run(() -> {
            assertFalse(button(dlg, ReportDialog.SUBMIT_REPORT_NAME).getSelection());
            assertTrue(button(dlg, ErrorReportDialog.CONTINUE_NAME).getSelection());
            dlg.buttonPressed(IDialogConstants.OK_ID);
        });
    }
}
