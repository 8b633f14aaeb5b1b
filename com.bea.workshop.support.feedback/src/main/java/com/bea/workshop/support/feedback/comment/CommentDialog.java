/*
 * Collects a product, comments and an optional email in a JFace dialog and submits them through
 * FeedbackReporter. createDialogArea builds four stacked sections and keeps their input widgets in
 * fields that okPressed later reads, so submission depends on the area having been built. Product
 * choices come from extension contributions, sorted and headed by a localized unspecified entry.
 * The dialog closes only on a successful submission; empty comments or a failed report keep it
 * open with an error shown.
 */
package com.bea.workshop.support.feedback.comment;

import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.support.feedback.FeedbackReporter;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to prompt the user for feedback information.
 */
public class CommentDialog extends Dialog
{
    // ******************************************
    // Constructor
    // ******************************************

    protected CommentDialog(Shell parentShell)
    {
        super(parentShell);
    }

    // ******************************************
    // Dialog overrides
    // ******************************************

    /**
     * {@inheritDoc}
     */
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        // The title, like every visible string here, is looked up by key through the static
        // ResourceLoader.
        newShell.setText(_resourceLoader.resource("dialog-title"));
    }

    /**
     * {@inheritDoc}
     */
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite) super.createDialogArea(parent);
        // The area from the base class stacks its children in one column, so the order of these
        // calls is the order of the sections on screen.
        createMessageArea(area);
        createProductArea(area);
        createFormArea(area);
        createEmailArea(area);
        return area;
    }

    /**
     * Submits the entered feedback through the FeedbackReporter.
     */
    public void okPressed()
    {
        String product = _productCombo.getText();
        String comments = _commentText.getText();
        String email = _emailText.getText();
        // Comments are the only required input. When they are empty, an error is shown and
        // super.okPressed is skipped, so the dialog stays open with the entries intact.
        if (StringUtil.isEmpty(comments))
        {
            DialogService.showErrorDialog(_resourceLoader.resource("no-comment-msg"));
        }
        else
        {
            try
            {
                // An empty email is sent as null rather than as an empty string. Reporting happens
                // before super.okPressed, so any of the failures below leaves the dialog open for
                // another try.
                FeedbackReporter.reportFeedback(product, comments,
                        StringUtil.isEmpty(email) ? null : email);
                super.okPressed();
            }
            catch (ServiceException se)
            {
                // All three failure types are shown alike, with the exception message filled into
                // the error-msg resource.
                DialogService.showErrorDialog(_resourceLoader.resource("error-msg",
                        se.getMessage()));
            }
            catch (RemoteException re)
            {
                DialogService.showErrorDialog(_resourceLoader.resource("error-msg",
                        re.getMessage()));
            }
            catch (IOException ioe)
            {
                DialogService.showErrorDialog(_resourceLoader.resource("error-msg",
                        ioe.getMessage()));
            }

        }
    }

    // ******************************************
    // Private Methods
    // ******************************************

    private Composite createProductArea(Composite parent)
    {
        Composite productArea = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        productArea.setLayout(layout);
        productArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label productLabel = new Label(productArea, SWT.LEAD);
        productLabel.setText(_resourceLoader.resource("product-label"));

        // READ_ONLY prevents free typing, so getText returns one of the listed names.
        _productCombo = new Combo(productArea, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
        _productCombo.setItems(getProductNames());
        // Index 0 is always the unspecified entry that getProductNames puts first, so that entry
        // is the default.
        _productCombo.select(0);
        return productArea;

    }

    private Composite createEmailArea(Composite parent)
    {
        Composite emailArea = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        emailArea.setLayout(layout);
        emailArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label emailLabel = new Label(emailArea, SWT.LEAD);
        emailLabel.setText(_resourceLoader.resource("email-label"));

        _emailText = new Text(emailArea, SWT.BORDER);
        _emailText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return emailArea;
    }

    private Composite createMessageArea(Composite parent)
    {
        Composite area = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Spacing between the message labels is given in dialog units and converted to pixels for
        // the dialog font.
        layout.verticalSpacing = convertHorizontalDLUsToPixels(12);
        area.setLayout(layout);
        area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Label line1Label = new Label(area, SWT.WRAP | SWT.LEAD);
        line1Label.setText(_resourceLoader.resource("message1"));
        GridData d1 = new GridData(SWT.FILL, SWT.FILL, true, false);
        // With SWT.WRAP, the width hint limits the preferred width, so long messages wrap at 450
        // pixels instead of widening the dialog.
        d1.widthHint = WIDTH_HINT;
        line1Label.setLayoutData(d1);

        Label line2Label = new Label(area, SWT.WRAP | SWT.LEAD);
        line2Label.setText(_resourceLoader.resource("message2"));
        GridData d2 = new GridData(SWT.FILL, SWT.FILL, true, false);
        d2.widthHint = WIDTH_HINT;
        line2Label.setLayoutData(d2);

        Label line3Label = new Label(area, SWT.WRAP | SWT.LEAD);
        line3Label.setText(_resourceLoader.resource("message3"));
        GridData d3 = new GridData(SWT.FILL, SWT.FILL, true, false);
        d3.widthHint = WIDTH_HINT;
        line3Label.setLayoutData(d3);

        return area;
    }

    private Composite createFormArea(Composite parent)
    {
        Composite area = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        area.setLayout(layout);
        area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label detailsLabel = new Label(area, SWT.LEAD);
        detailsLabel.setText(_resourceLoader.resource("comments-label"));

        _commentText = new Text(area, SWT.MULTI | SWT.WRAP | SWT.BORDER);
        // Input is capped at 16 * 1024 = 16384 characters.
        _commentText.setTextLimit(COMMENT_LIMIT);

        GridData d1 = new GridData(SWT.FILL, GridData.CENTER, false, false);
        // Preferred size is 150 pixels high by 450 wide. Since the layout data grabs no excess
        // space, enlarging the dialog does not enlarge the box.
        d1.heightHint = 150;
        d1.widthHint = WIDTH_HINT;
        _commentText.setLayoutData(d1);

        return area;
    }

    private String[] getProductNames()
    {
        List<String> names = new ArrayList<String>();
        IExtensionRegistry extensionReg = Platform.getExtensionRegistry();
        IConfigurationElement[] contributions = extensionReg.getConfigurationElementsFor(PRODUCT_EXTENSION_POINT_ID);
        for (IConfigurationElement elt : contributions)
        {
            // Only elements named name with non-empty text become products; other elements and
            // blank values from the contributions are skipped.
            if (elt.getName().equals(NAME_ELT))
            {
                String s = elt.getValue();
                if (!StringUtil.isEmpty(s))
                    names.add(s);
            }
        }
        // Sorting uses the default locale's Collator rather than raw char order, so in an English
        // locale the contributions Zeta and alpha come out as alpha, Zeta. The unspecified label
        // is then inserted ahead of both.
        Collections.sort(names, Collator.getInstance());
        names.add(0, _resourceLoader.resource("unspecified-product"));
        // With no contributions the array holds only the unspecified entry, so the combo always
        // has an item at index 0.
        return names.toArray(new String[names.size()]);
    }

    // ******************************************
    // Fields
    // ******************************************

    private static ResourceLoader _resourceLoader = new ResourceLoader(CommentDialog.class);

    /**
     * Preferred width in pixels shared by the message labels and the comment box.
     */
    private static final int WIDTH_HINT = 450;
    private static final int COMMENT_LIMIT = 16 * 1024;
    private static final String PRODUCT_EXTENSION_POINT_ID = "com.bea.workshop.support.feedback.ProductNames";
    private static final String NAME_ELT = "name";

    private Combo _productCombo;
    private Text _commentText;
    private Text _emailText;
}
