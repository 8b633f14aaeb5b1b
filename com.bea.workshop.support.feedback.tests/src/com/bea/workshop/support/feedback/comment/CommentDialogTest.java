/*
 * Opens the Send Feedback dialog through CommentAction as the workbench would, then tests a
 * successful send, the check for an empty comment and a failed send. The action runs through
 * UI.later because the dialog is modal, and the test thread waits for the window. tearDown closes
 * it on the display thread. Controls are found by type and order, since the fields are not named.
 */
package com.bea.workshop.support.feedback.comment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.support.feedback.StandIn;
import com.bea.workshop.support.feedback.UI;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Help > Send Feedback... as the action opens it.
 */
public class CommentDialogTest
{
    private CommentDialog _dialog;

    @Before
    public void setUp() throws Exception
    {
        StandIn.start();
        CommentAction action = new CommentAction();
        UI.run(() -> action.init(PlatformUI.getWorkbench().getWorkbenchWindows()[0]));
        // Queued with asyncExec, because a syncExec would block until the modal dialog closed.
        UI.later(() -> action.run(null));
        _dialog = UI.awaitWindow(CommentDialog.class);
    }

    @After
    public void tearDown()
    {
        UI.run(() -> _dialog.close());
    }

    private Text comment()
    {
        // The first Text in creation order is taken as the comment field.
        return UI.find(_dialog.getShell(), Text.class, null);
    }

    private Text email(Composite root)
    {
        for (Control c : root.getChildren())
        {
            // The e-mail field is the first Text without SWT.MULTI, which tells it apart from the
            // multi-line comment.
            if (c instanceof Text && (c.getStyle() & SWT.MULTI) == 0)
                return (Text) c;
            Text found = c instanceof Composite ? email((Composite) c) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** Presses OK and returns the text of the error dialog it shows, closing that. */
    private String okShowsError()
    {
        // okPressed is queued because the error it shows is modal; the test thread then reads that
        // dialog's labels and closes it.
        UI.later(() -> _dialog.okPressed());
        MessageDialog error = UI.awaitWindow(MessageDialog.class);
        String text = UI.sync(() -> UI.labels(error.getShell()));
        UI.run(() -> error.close());
        // A non-null shell shows that OK with an error leaves the feedback dialog open.
        assertTrue(UI.sync(() -> _dialog.getShell() != null));
        return text;
    }

    @Test
    public void feedbackIsSentAndTheDialogCloses()
    {
        UI.run(() -> {
            Combo products = UI.find(_dialog.getShell(), Combo.class, null);
            // The list starts with "(unspecified)" selected, and index 2 picks Example Studio.
            assertArrayEquals(new String[] { "(unspecified)", "Example Server Tools", "Example Studio" },
                    products.getItems());
            assertEquals(0, products.getSelectionIndex());
            products.select(2);
            comment().setText("six comment");
            email(_dialog.getShell()).setText("six@example.org");
            _dialog.okPressed();
        });
        StandIn.await("acceptFeedback ", "product=Example Studio", "comment=six comment",
                "email=six@example.org", "productName=Example Studio", "productVersion=2.1",
                "productChangelist=EX-2107", "com.example.product 1.0.0");
        // A null shell means the dialog closed after sending.
        assertEquals(null, UI.sync(() -> _dialog.getShell()));
    }

    @Test
    public void emptyCommentShowsErrorAndKeepsTheDialog()
    {
        assertTrue(okShowsError().contains("Please enter a comment"));
    }

    @Test
    public void failedSendShowsErrorAndKeepsTheText() throws Exception
    {
        StandIn.stop();
        UI.run(() -> comment().setText("not sent"));
        String error = okShowsError();
        // The error text also carries the send's exception message.
        assertTrue(error, error.contains("could not be sent") && error.contains("Connection refused"));
        assertEquals("not sent", UI.sync(() -> comment().getText()));
    }
}
