/*
 * Abstract JFace dialog shared by crash reports. It shows a message area and a footer supplied by
 * subclasses around a common report area with a submit checkbox, a read-only report id, details
 * and email fields. Subclasses read the user's input through the protected getters while handling
 * the button press, before the dialog closes. The email typed last is kept in a static field and
 * refills the email field of every later dialog in the same JVM. Widgets are tagged with name
 * strings through setData so they can be found by name.
 */
package com.bea.workshop.support.feedback.crashweb;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.support.feedback.FeedbackPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * createDialogArea builds the content in a fixed order of message, report and footer, and the only
 * button is OK.
 */
abstract public class ReportDialog extends Dialog {

   private static ResourceLoader _resourceLoader = new ResourceLoader(ReportDialog.class);

   private String _plugin;
   private String _reportId;
   private String _stackTrace;
   private String _logMessage;
   private String _title;
   /**
    * Starting value for the submit checkbox, fixed at construction; createReportArea applies it.
    */
   private boolean _submitCheckBoxInitialState;

   private Button _submitReportCheckBox;
   private Text _details;
   private Text _email;
   private Button _rememberCheckBox;

   /**
    * Static and shared by every ReportDialog, so the email typed in one dialog refills the field
    * of the next one, even one of a different subclass.
    */
   private static String SAVED_EMAIL = "";

   /**
    * Key passed to setData on widgets; the *_NAME constants below are the values stored under it.
    */
   protected static final String ABBOT_NAME_TAG = "name";

   public static final String SUBMIT_REPORT_NAME = "submitReport";

   public static final String DETAILS_TEXT_NAME = "details";

   public static final String EMAIL_TEXT_NAME = "email";

   public static final String REMEMBER_NAME = "remember";

   /**
    * Create a new ReportDialog.
    *
    *
    * @param parentShell
    * @param submitCheckBoxInitialState - the initial state of the submit dialog checkbox (true for checked)
    */
   public ReportDialog(Shell parentShell, String plugin, String reportId, String logMessage, String stackTrace, String title, boolean submitCheckBoxInitialState) {
      super(parentShell);
      _plugin = plugin;
      _reportId = reportId;
      _logMessage = logMessage;
      _stackTrace = stackTrace;
      _title = title;
      _submitCheckBoxInitialState = submitCheckBoxInitialState;
      // On a development install, the submit box always starts unchecked, whatever the caller
      // passed.
      if (FeedbackPlugin.getDefault().isWorkshopDev()) {
         _submitCheckBoxInitialState = false;
      }
   }

   protected String getPlugin() {
      return _plugin;
   }

   protected String getReportId() {
      return _reportId;
   }

   protected String getStackTrace() {
      return _stackTrace;
   }

   protected String getLogMessage() {
      return _logMessage;
   }

   /**
    * Both text getters return null until createReportArea has created the widgets.
    */
   protected String getDetails() {
      return _details == null? null : _details.getText();
   }

   protected String getEmail() {
      return _email == null? null : _email.getText();
   }

   /**
    * @return true if the user checked to submit this report to Workshop Developers.
    */
   protected boolean shouldSubmit() {
      // False until the checkbox exists, so calls made before the dialog area is built read as "do
      // not submit".
      return _submitReportCheckBox == null? false : _submitReportCheckBox.getSelection();
   }

   /**
    * @return true if the user checked that this prompt should not be repeated.
    */
   protected boolean shouldRemember() {
      return _rememberCheckBox == null? false : _rememberCheckBox.getSelection();
   }

   protected Button getRememberCheckBox() {
      return _rememberCheckBox;
   }

   @Override
   public void buttonPressed(int index) {
      // Captured before super.buttonPressed closes and disposes the text widget.
      SAVED_EMAIL = getEmail();
      super.buttonPressed(index);
   }


   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(_title);
   }

   /* (non-Javadoc)
    * Method declared on Dialog.
    */
   @Override
   protected Control createDialogArea(Composite parent) {
      // Subclass message and footer areas are built in the same parent as the report area, so the
      // footer, and the remember checkbox it may create, sits below the report fields.
      Composite area = (Composite) super.createDialogArea(parent);

      createMessageArea(area);
      createReportArea(area);
      createFooterArea(area);

      return area;
   }

   abstract protected Composite createMessageArea(Composite parent);

   abstract protected Composite createFooterArea(Composite parent);

   /**
    * Empty hook called by ButtonLabelSelectionListener after it changes a radio selection;
    * subclasses override it to update enablement.
    */
   protected void radioButtonSelectionChanged() {
   }


   /***
    * Creates the standard remember check box.  To have a check box with a different label, call getRememberCheckBox.setText()
    * @param area The dialog area to create the check box in
    * @return the created check box
    */
   final protected Button createRememberCheckBox(Composite area) {

      assert area != null : "Parent composite is null.";

      // Replaces any earlier checkbox; getRememberCheckBox and shouldRemember return null and
      // false respectively until this is called.
      _rememberCheckBox    = new Button(area, SWT.CHECK | SWT.LEFT | SWT.WRAP);

      _rememberCheckBox.setData(ABBOT_NAME_TAG, REMEMBER_NAME);

      return _rememberCheckBox;

   }


   /**
    * Only OK is created, with OK as the default button, so no Cancel button is offered.
    */
   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      // create OK Button
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
   }


   /**
    * Two-column grid: checkbox and label on the first row, a blank cell and the disclosure text on
    * the second, then the report id row and the details and email fields each spanning both
    * columns.
    */
   protected Composite createReportArea(Composite parent) {
      Composite area = new Composite(parent, SWT.NONE);

      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      layout.makeColumnsEqualWidth = false;
      layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
      layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
      layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
      area.setLayout(layout);
      GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
      area.setLayoutData(gd);

      _submitReportCheckBox = new Button(area, SWT.CHECK | SWT.LEFT | SWT.WRAP);
      _submitReportCheckBox.setSelection(_submitCheckBoxInitialState);
      _submitReportCheckBox.setData(ABBOT_NAME_TAG, SUBMIT_REPORT_NAME);
      // Details and email are enabled only while the submit box is checked, since they are sent
      // only with a report.
      _submitReportCheckBox.addSelectionListener(new SelectionListener() {

         public void widgetSelected(SelectionEvent e) {
            updateEnablement();
         }

         public void widgetDefaultSelected(SelectionEvent e) {
            updateEnablement();
         }

         private void updateEnablement() {
            boolean submit = _submitReportCheckBox.getSelection();
            _details.setEnabled(submit);
            _email.setEnabled(submit);
         }
      });

      Label checkLabel = new Label(area, SWT.LEFT);
      checkLabel.setText(_resourceLoader.resource("send-report-label"));
      // Clicking the text label toggles the checkbox as well. setSelection on an SWT Button does
      // not fire selection events, so the enablement is updated here directly rather than through
      // the listener above.
      checkLabel.addMouseListener(new MouseListener() {

         /**
          *  On mouse up toggle the check box
          */
         public void mouseUp(MouseEvent e) {
            // Only the first (usually left) mouse button toggles; other buttons are ignored.
            if (e.button == 1) {
               boolean submit = !_submitReportCheckBox.getSelection();
               _submitReportCheckBox.setSelection(submit);
               _details.setEnabled(submit);
               _email.setEnabled(submit);
            }
         }

         public void mouseDoubleClick(MouseEvent e) {
         }

         public void mouseDown(MouseEvent e) {
         }
      });
      // Fills the checkbox column so the disclosure text lines up under the checkbox label.
      new Label(area, SWT.LEFT); // Dummy spacer


      Label disclosureLabel = new Label(area, SWT.LEFT);
      disclosureLabel.setText(_resourceLoader.resource("disclosure-label"));

      Composite comp = new Composite(area, SWT.LEFT);
      gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
      gd.horizontalSpan = 2;
      comp.setLayoutData(gd);
      GridLayout compLayout = new GridLayout();
      compLayout.makeColumnsEqualWidth = false;
      compLayout.marginWidth = 0;
      compLayout.numColumns = 2;
      comp.setLayout(compLayout);

      Label reportIdLabel = new Label(comp, SWT.LEFT);
      reportIdLabel.setText(_resourceLoader.resource("report-id-label"));

      // Enabled but not editable, so the id can still be selected and copied.
      Text reportIdText = new Text(comp, SWT.LEFT | SWT.BORDER);
      reportIdText.setText(getReportId());
      reportIdText.setEnabled(true);
      reportIdText.setEditable(false);
      reportIdText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

      Label detailsLabel = new Label(area, SWT.LEFT);
      detailsLabel.setText(_resourceLoader.resource("details-label"));
      GridData d0 = new GridData(GridData.FILL, GridData.CENTER, true, false);
      d0.horizontalSpan = 2;
      detailsLabel.setLayoutData(d0);

      // Fixed height of 50 pixels; the text wraps inside it.
      _details = new Text(area, SWT.MULTI | SWT.WRAP | SWT.BORDER);
      _details.setData(ABBOT_NAME_TAG, DETAILS_TEXT_NAME);
      GridData d1 = new GridData(GridData.FILL, GridData.CENTER, true, false);
      d1.horizontalSpan = 2;
      d1.heightHint = 50;
      _details.setLayoutData(d1);

      Label emailLabel = new Label(area, SWT.LEFT);
      emailLabel.setText(_resourceLoader.resource("email-label"));
      GridData d2 = new GridData(GridData.FILL, GridData.CENTER, true, false);
      d2.horizontalSpan = 2;
      emailLabel.setLayoutData(d2);

      _email = new Text(area, SWT.BORDER);
      // Input is capped at 255 characters, and the field starts with the email typed in the last
      // dialog.
      _email.setTextLimit(255);
      _email.setText(SAVED_EMAIL);
      _email.setData(ABBOT_NAME_TAG, EMAIL_TEXT_NAME);
      GridData d3 = new GridData(GridData.FILL, GridData.CENTER, true, false);
      d3.horizontalSpan = 2;
      _email.setLayoutData(d3);

      // Sets the starting enablement from the starting checkbox state, since the selection
      // listener fires only on user changes.
      _details.setEnabled(_submitReportCheckBox.getSelection());
      _email.setEnabled(_submitReportCheckBox.getSelection());

      return area;
   }

   /***
    * Use this method in the areas method to create a "stack trace" link etc
    *
    * @return the created link
    */
   protected Hyperlink createStackTraceLink(Composite parent) {

      // Styled blue and underlined to look like a web link; activating it opens a StackTraceDialog
      // over this dialog's shell showing the stored stack trace.
      Hyperlink stackTraceLink = new Hyperlink(parent, SWT.LEFT);
      stackTraceLink.setText(_resourceLoader.resource("link-label"));
      stackTraceLink.setUnderlined(true);
      stackTraceLink.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));

      stackTraceLink.addHyperlinkListener(new IHyperlinkListener() {

         public void linkEntered(HyperlinkEvent e) {
         }

         public void linkExited(HyperlinkEvent e) {
         }

         public void linkActivated(HyperlinkEvent e) {
            StackTraceDialog dlg = new StackTraceDialog(getShell(), getStackTrace());
            dlg.open();
         }
      });

      return stackTraceLink;
   }

   /***
    * This listener is added to a label.  The label selects its radio button.
    *
    */
   protected static class ButtonLabelSelectionListener implements MouseListener {

      /**
       * The radio button this label stands for; its siblings in the same parent form the radio
       * group.
       */
      private Button _button;

      public ButtonLabelSelectionListener(Button b) {
         super();
         _button = b;
      }

      public void mouseDoubleClick(MouseEvent e) {
      }

      public void mouseDown(MouseEvent e) {
      }

      /**
       * Left-click handling: clears every radio button among the button's siblings, selects this
       * one and then calls the dialog's hook. Setting selection from code fires no SWT events, so
       * the hook is called directly. The cast needs the shell's data to be the owning
       * ReportDialog, which JFace sets when it creates a window's shell.
       */
      public void mouseUp(MouseEvent e) {
         if (e.button == 1) {
            // Select this one and deselect all others.
            Control[] controls = _button.getParent().getChildren();
            for (Control c : controls) {
               if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0) {
                  ((Button) c).setSelection(false);
               }
            }
            _button.setSelection(true);

            // Notify the dialog of the new selection so it can update its own enablement state.
            ((ReportDialog) _button.getShell().getData()).radioButtonSelectionChanged();
         }
      }

   }
}
