package com.bea.workshop.common.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class DialogService
{
    /**
     * Shows a modal error dialog over the active shell; call it on the display thread.
     */
    public static void showErrorDialog(String message)
    {
        MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", message);
    }
}
