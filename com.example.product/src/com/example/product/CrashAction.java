package com.example.product;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Logs an ERROR to the platform log with an exception thrown here: a runtime exception (an
 * internal error) or, for the checkedError action, a checked one.
 */
public class CrashAction implements IWorkbenchWindowActionDelegate
{
    public void run(IAction action)
    {
        try
        {
            fail(action.getId().endsWith("checkedError"));
        }
        catch (Exception e)
        {
            Platform.getLog(getClass()).log(new Status(IStatus.ERROR, "com.example.product",
                    "Example action failed", e));
        }
    }

    private void fail(boolean checked) throws IOException
    {
        if (checked)
            throw new IOException("example file could not be read");
        throw new IllegalStateException("example state is broken");
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    public void init(IWorkbenchWindow window)
    {
    }

    public void dispose()
    {
    }
}
