/*
 * Report dialog shown for problems outside the primary product, adding a warning icon, a message,
 * a stack-trace link and a "remember" checkbox to the shared ReportDialog layout. Its submit
 * checkbox starts from the stored submit-non-product preference. When a button is pressed, it
 * saves the user's choices back to that preference and to the show preference, and sends the crash
 * report only if submit is checked.
 */
package com.bea.workshop.support.feedback.crashweb;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.support.feedback.FeedbackPreferenceInitializer;
import com.bea.workshop.support.feedback.FeedbackReporter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class NonWorkshopReportDialog extends ReportDialog {

   /**
    * Looks up the dialog-title, main-message and remember-label strings for this class.
    */
   private static ResourceLoader _resourceLoader = new ResourceLoader(NonWorkshopReportDialog.class);

   public NonWorkshopReportDialog(Shell parentShell,
                                  String plugin, String reportId,
                                  String logMessage, String stackTrace) {
      // The stored preference sets the submit checkbox's starting state, although ReportDialog
      // forces it to false when FeedbackPlugin reports isWorkshopDev.
      super(parentShell, plugin, reportId, logMessage, stackTrace, _resourceLoader.resource("dialog-title"),
            FeedbackPreferenceInitializer.submitNonWorkshopReports());
   }

   @Override
   public void buttonPressed(int index) {
      // Widgets are read before super.buttonPressed, because closing the dialog disposes them. The
      // remember checkbox exists because createFooterArea always creates it while the dialog area
      // is built.
      boolean remember = getRememberCheckBox().getSelection();
      boolean submit = shouldSubmit();

      // The current submit choice becomes the preference, and so the checkbox's starting state,
      // for the next dialog of this kind.
      FeedbackPreferenceInitializer.setSubmitNonWorkshopReports(submit);
      // Ticking "remember" clears the show preference, so the user is not asked again.
      FeedbackPreferenceInitializer.setShowNonWorkshopReports(!remember);
      if (submit) {
         // Details and email come from the report area, which ReportDialog always builds, so these
         // values are non-null here.
         FeedbackReporter.reportCrash(getPlugin(), getDetails(), getEmail(),
                                      getReportId(), getLogMessage(),
                                      getStackTrace(), true);
      }
      // Called last so the base class can save the email text and close the dialog after the
      // report is sent.
      super.buttonPressed(index);
   }

   @Override
   protected Composite createMessageArea(Composite parent) {

      // Two columns: the warning icon on the left and the wrapping message text on the right.
      Composite area = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      layout.makeColumnsEqualWidth = false;
      layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
      layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
      layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
      layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
      area.setLayout(layout);

      final Shell shell = getShell();

      Display display = shell.getDisplay();

      Image img = display.getSystemImage(SWT.ICON_WARNING);

      Label imageLabel = new Label(area, SWT.NONE);
      imageLabel.setImage(img);
      GridData d = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING);
      imageLabel.setLayoutData(d);

      Label line1Label = new Label(area, SWT.LEFT | SWT.WRAP);
      line1Label.setText(_resourceLoader.resource("main-message"));
      d = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
      // A fixed width hint makes the wrapping label break its text at about 400 pixels instead of
      // growing as wide as the full message.
      d.widthHint = 400;
      line1Label.setLayoutData(d);

      // An empty label fills the icon column of the second row, so the stack-trace link lines up
      // under the message text.
      new Label(area, SWT.NULL); // Spacing

      createStackTraceLink(area);

      return area;
   }

   @Override
   protected Composite createFooterArea(Composite parent) {
      // Single-column layout holding only the remember checkbox, whose label is replaced by this
      // dialog's own text.
      Composite area = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      area.setLayout(layout);

      createRememberCheckBox(area);
      getRememberCheckBox().setText(_resourceLoader.resource("remember-label"));

      return area;

   }

}
