/*
 * Opens the feedback dialog from a workbench window action. init stores the window's shell, run
 * opens a new CommentDialog on it, and dispose drops the reference, so run needs init to have been
 * called and not yet undone by dispose. Selection changes are ignored.
 */
package com.bea.workshop.support.feedback.comment;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action class for the send feedback action
 */
public class CommentAction extends Action implements
                                         IWorkbenchWindowActionDelegate
{
    // ******************************************
    // IWorkbenchWindowActionDelegate implementation
    // ******************************************

    public void dispose()
    {
        _shell = null;
    }

    public void init(IWorkbenchWindow window)
    {
        _shell = window.getShell();
    }

    public void run(IAction action)
    {
        assert _shell != null;
        CommentDialog dlg = new CommentDialog(_shell);
        // Each run builds a fresh dialog, so no entered text carries over between openings.
        dlg.open();
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        // no-op
    }

    // ******************************************
    // Fields
    // ******************************************

    Shell _shell;
}
