/*
 * Shows an error report dialog after a crash and lets the user save and exit, exit without saving,
 * or continue, optionally submitting a report. Choices persist in static fields for the rest of
 * the session. _shouldSubmit and _doNotShowAgainForSession are read by CrashwebLogListener to skip
 * later dialogs, and _lastRadioSelection preselects the same radio button next time.
 * createFooterArea builds the radios and the remember checkbox, which is enabled only while
 * Continue is selected. buttonPressed captures the choice, reports if asked, then closes the
 * workbench when an exit option was picked.
 */
package com.bea.workshop.support.feedback.crashweb;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.support.feedback.FeedbackPlugin;
import com.bea.workshop.support.feedback.FeedbackReporter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog to prompt the user for feedback information when exceptions are
 * thrown.
 */
public class ErrorReportDialog extends ReportDialog {

    // ******************************************
    // Static Fields
    // ******************************************

    private static ResourceLoader _resourceLoader = new ResourceLoader(ErrorReportDialog.class);

    // Session-wide choices remembered from the last dialog.
    static boolean _doNotShowAgainForSession = false;
    /**
     * Starts true, so the first dialog of a session is built with submitting on; each
     * buttonPressed overwrites it.
     */
    static boolean _shouldSubmit = true;

    // ******************************************
    // Static Inner Classes
    // ******************************************

    private enum RadioSelection {
        /**
         * One value per radio button built in createFooterArea.
         */
        SaveAndExit,
        Exit,
        Continue;
    }

    // ******************************************
    // Static Fields
    // ******************************************

    private static RadioSelection _lastRadioSelection = null;

    // ******************************************
    // Instance Fields
    // ******************************************

    private Button _saveAndExitButton;
    private Button _exitButton;
    private Button _continueButton;

    /**
     * Public names stored on each radio button under ABBOT_NAME_TAG, so the buttons can be found
     * by a fixed key rather than by their localized labels.
     */
    public static final String SAVE_AND_EXIT_NAME = "saveAndExit";
    public static final String EXIT_NAME = "exit";
    public static final String CONTINUE_NAME = "continue";

    // ******************************************
    // Constructor
    // ******************************************

    public ErrorReportDialog(Shell parentShell, String plugin,
                             String reportId, String logMessage, String stackTrace)
    {
        // Hands the session's last submit choice to the base dialog as its starting value.
        super(parentShell, plugin, reportId, logMessage, stackTrace,
              _resourceLoader.resource("dialog-title"),
              _shouldSubmit);
    }

    // ******************************************
    // Dialog Overrides
    // ******************************************

    /**
     * {@inheritDoc}
     */
    public void buttonPressed(int index)
    {
        // Widget state is read before super.buttonPressed, which can close the dialog and dispose
        // these buttons.
        boolean exit = _saveAndExitButton.getSelection() ||
                       _exitButton.getSelection();

        boolean save = _saveAndExitButton.getSelection();

        // set class fields
        _shouldSubmit    = shouldSubmit();
        // Both session flags are stored whichever button was pressed. CrashwebLogListener checks
        // them before opening any later dialog.
        _doNotShowAgainForSession = shouldRemember();

        if (_shouldSubmit)
        {
            String details = getDetails();
            // The last argument is !exit, so it is false only when the workbench is about to
            // close.
            FeedbackReporter.reportCrash(getPlugin(), details, getEmail(),
                                         getReportId(),
                                         getLogMessage(), getStackTrace(), !exit);
        }

        super.buttonPressed(index);

        // perform requested action
        if (exit)
        {
            if (save)
            {
                // The false argument saves dirty editors without asking for confirmation before
                // the workbench is closed.
                PlatformUI.getWorkbench().saveAllEditors(false);
            }
            PlatformUI.getWorkbench().close();
        }
    }

    /** {@inheritDoc} */
    protected Composite createMessageArea(Composite parent)
    {
        Composite area = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Two columns: the error icon on the left and wrapped text on the right.
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        area.setLayout(layout);

        Shell shell = getShell();
        Display display = shell.getDisplay();
        Image img = display.getSystemImage(SWT.ICON_ERROR);

        Label imageLabel = new Label(area, SWT.NONE);
        imageLabel.setImage(img);
        imageLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING));

        Label line1Label = new Label(area, SWT.WRAP | SWT.LEAD);
        line1Label.setText(_resourceLoader.resource("main-error-message-line1"));
        GridData d1 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
        // A width hint of 400 pixels makes the wrapped label break lines instead of stretching the
        // dialog.
        d1.widthHint = 400;
        line1Label.setLayoutData(d1);

        // Empty filler in the icon column, so the next label lands in the text column under the
        // first line.
        new Label(area, SWT.NONE);

        Label line2Label = new Label(area, SWT.WRAP | SWT.LEAD);
        line2Label.setText(_resourceLoader.resource("main-error-message-line2"));
        GridData d2 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
        d2.widthHint = 400;
        line2Label.setLayoutData(d2);

        // Another filler in the icon column, so the next control added to this area goes to the
        // text column.
        new Label(area, SWT.NONE);

        createStackTraceLink(area);
        return area;
    }

    /** {@inheritDoc} */
    protected Composite createFooterArea(Composite parent)
    {
        Composite area = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        area.setLayout(layout);

        Label warningMessage = new Label(area, SWT.LEAD);
        warningMessage.setText(_resourceLoader.resource("warning-message"));
        GridData gd = new GridData();
        // Spans both columns so the warning sits above the radio rows.
        gd.horizontalSpan = 2;
        warningMessage.setLayoutData(gd);

        // Save & Exit button and label
        _saveAndExitButton = new Button(area, SWT.RADIO | SWT.WRAP | SWT.LEAD);
        _saveAndExitButton.setData(ABBOT_NAME_TAG, SAVE_AND_EXIT_NAME);

        Label saveAndExitButtonLabel = new Label(area, SWT.LEAD);
        saveAndExitButtonLabel.setText(_resourceLoader.resource("save-exit-label"));
        saveAndExitButtonLabel.addMouseListener(new ButtonLabelSelectionListener(_saveAndExitButton));

        // Exit button and label
        _exitButton = new Button(area, SWT.RADIO | SWT.WRAP | SWT.LEAD);
        _exitButton.setData(ABBOT_NAME_TAG, EXIT_NAME);

        Label exitLabel = new Label(area, SWT.LEAD);
        exitLabel.setText(_resourceLoader.resource("nosave-exit-label"));
        exitLabel.addMouseListener(new ButtonLabelSelectionListener(_exitButton));

        // Continue button and label
        _continueButton = new Button(area, SWT.RADIO | SWT.WRAP | SWT.LEAD);
        _continueButton.setData(ABBOT_NAME_TAG, CONTINUE_NAME);

        Label continueLabelLine = new Label(area, SWT.LEAD);
        continueLabelLine.setText(_resourceLoader.resource("continue-label-line"));
        continueLabelLine.addMouseListener(new ButtonLabelSelectionListener(_continueButton));

        // blank label for layout
        new Label(area, SWT.LEAD);

        // "Don't show this message again" button and label
        createRememberCheckBox(area);

        getRememberCheckBox().setText(_resourceLoader.resource("remember-label"));
        // Starts disabled; setDefaultRadioButtonSelection enables it when Continue ends up
        // preselected.
        getRememberCheckBox().setEnabled(false);

        // Only Continue gets this listener. SWT notifies a radio button both when it gains and
        // when it loses selection, so this fires whenever Continue is chosen or left.
        SelectionListener continueListener = new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent evt)
            {
                radioButtonSelectionChanged();
            }

            public void widgetSelected(SelectionEvent evt)
            {
                radioButtonSelectionChanged();
            }
        };

        _continueButton.addSelectionListener(continueListener);
        // Must run after the remember checkbox exists, because it sets that box's enabled state.
        setDefaultRadioButtonSelection();

        return area;
    }

    // ******************************************
    // Private Methods
    // ******************************************

    /** {@inheritDoc} */
    @Override
    protected void radioButtonSelectionChanged()
    {
        // The remember option applies only to continuing, so it is enabled solely while Continue
        // is selected.
        getRememberCheckBox().setEnabled(_continueButton.getSelection());

        // Records the current choice in the static field so the next dialog preselects it.
        if (_saveAndExitButton.getSelection())
            _lastRadioSelection = RadioSelection.SaveAndExit;
        else if (_exitButton.getSelection())
            _lastRadioSelection = RadioSelection.Exit;
        else if (_continueButton.getSelection())
            _lastRadioSelection = RadioSelection.Continue;
        else
            assert false : "Something should be selected.";
    }

    private RadioSelection getLastRadioSelection()
    {
        // On first use in a session, picks the default: Continue when isWorkshopDev is true,
        // SaveAndExit otherwise. The pick is stored, so later calls return it.
        if (_lastRadioSelection == null)
        {
            boolean isWorkshopDev = FeedbackPlugin.getDefault().isWorkshopDev();
            if (isWorkshopDev)
                _lastRadioSelection = RadioSelection.Continue;
            else
                _lastRadioSelection = RadioSelection.SaveAndExit;
        }

        assert _lastRadioSelection != null : "Last radio selection was null.";
        return _lastRadioSelection;
    }

    private void setDefaultRadioButtonSelection()
    {
        // All three buttons are set explicitly because a programmatic setSelection on an SWT radio
        // button does not clear its siblings.
        switch (getLastRadioSelection())
        {
        case SaveAndExit:
            _saveAndExitButton.setSelection(true);
            _exitButton.setSelection(false);
            _continueButton.setSelection(false);
            break;
        case Exit:
            _saveAndExitButton.setSelection(false);
            _exitButton.setSelection(true);
            _continueButton.setSelection(false);
            break;
        case Continue:
            _saveAndExitButton.setSelection(false);
            _exitButton.setSelection(false);
            _continueButton.setSelection(true);
            break;
        default:
            assert false : "Case statement didn't handle option: " + getLastRadioSelection();
        }

        // re-enable remember checkbox if continue button is selected
        getRememberCheckBox().setEnabled(_continueButton.getSelection());
    }

}
