/*
 * Displays a given stack trace in a JFace dialog with a scrollable read-only text field and two
 * buttons: one copies the trace to the system clipboard and the other closes the dialog. JFace
 * calls configureShell, createDialogArea and createButtonsForButtonBar while building the window.
 * It then routes each button click through buttonPressed, which handles the copy id itself and
 * passes every other id to the base class.
 */
package com.bea.workshop.support.feedback.crashweb;

import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class StackTraceDialog extends Dialog {
    private static ResourceLoader _resourceLoader = new ResourceLoader(
            StackTraceDialog.class);
    /**
     * Custom button id that buttonPressed handles entirely and never passes to the base class, so
     * copying leaves the dialog open.
     */
    private static final int COPY_TO_CLIPBOARD_ID = -1;

    /**
     * The one string that both fills the text field and is put on the clipboard.
     */
    private String _stackTrace;
    
    public StackTraceDialog(Shell shell, String stackTrace) {
        super(shell);

        _stackTrace = stackTrace;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(_resourceLoader.resource("dialog-title"));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout();
        // Replaces the area's layout with a default one-column GridLayout whose single child is
        // the text field.
        area.setLayout(layout);

        // Text field for the stack trace
        Text stackTraceArea = new Text(area, SWT.MULTI | SWT.READ_ONLY
                | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        stackTraceArea.setText(_stackTrace);
        // Set explicitly so the read-only field shows a white background.
        stackTraceArea.setBackground(getShell().getDisplay().getSystemColor(
                SWT.COLOR_WHITE));

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL
                | GridData.VERTICAL_ALIGN_BEGINNING);
        // Asks for a 600 by 400 pixel text area, and the scroll bars cover longer or wider traces.
        gridData.widthHint = 600;
        gridData.heightHint = 400;
        stackTraceArea.setLayoutData(gridData);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, COPY_TO_CLIPBOARD_ID, _resourceLoader
                .resource("copy-to-clipboard-label"), false);
        // Close is the default button (last argument true), and its OK_ID lets the base class
        // close the dialog.
        createButton(parent, IDialogConstants.OK_ID, _resourceLoader
                .resource("close-label"), true);
    }

    @Override
    protected void buttonPressed(int id) {
        if (id == COPY_TO_CLIPBOARD_ID) {
            Clipboard clipboard = new Clipboard(getShell().getDisplay());
            clipboard.setContents(new Object[] { _stackTrace },
                    new Transfer[] { TextTransfer.getInstance() });
            // the copied text stays on the system clipboard once this one is disposed
            clipboard.dispose();
        } else {
            // OK and any other id fall through to the base class's standard handling.
            super.buttonPressed(id);
        }
    }
}
