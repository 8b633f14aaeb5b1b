/*
 * Registers true as the default for two boolean preferences in the plugin's preference store and
 * offers static getters and setters for them. Every method goes through
 * FeedbackPlugin.getDefault(), so it needs the shared plugin instance to exist.
 */
package com.bea.workshop.support.feedback;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class FeedbackPreferenceInitializer extends AbstractPreferenceInitializer
{
    public static final String PREF_SUBMIT_NON_WORKSHOP_REPORTS =
        "feedback.submitNonWorkshopReports";
    
    public static final String PREF_SHOW_NON_WORKSHOP_REPORTS =
        "feedback.showNonWorkshopReports";

    
    public void initializeDefaultPreferences()
    {
        IPreferenceStore store = FeedbackPlugin.getDefault().getPreferenceStore();
        // Only defaults are set here; a value already stored by a setter takes precedence over
        // them.
        store.setDefault(PREF_SUBMIT_NON_WORKSHOP_REPORTS, true);
        store.setDefault(PREF_SHOW_NON_WORKSHOP_REPORTS, true);
    }
    
    public static boolean submitNonWorkshopReports()
    {
        IPreferenceStore store = FeedbackPlugin.getDefault().getPreferenceStore();
        // Returns the default of true when no value has been stored.
        return store.getBoolean(PREF_SUBMIT_NON_WORKSHOP_REPORTS);
    }
    
    public static void setSubmitNonWorkshopReports(boolean submit)
    {
        IPreferenceStore store = FeedbackPlugin.getDefault().getPreferenceStore();
        // Writes the value into the plugin's store; it applies to later submitNonWorkshopReports
        // calls.
        store.setValue(PREF_SUBMIT_NON_WORKSHOP_REPORTS, submit);
    }
    
    public static boolean showNonWorkshopReports()
    {
        IPreferenceStore store = FeedbackPlugin.getDefault().getPreferenceStore();
        return store.getBoolean(PREF_SHOW_NON_WORKSHOP_REPORTS);
    }
    
    public static void setShowNonWorkshopReports(boolean show)
    {
        IPreferenceStore store = FeedbackPlugin.getDefault().getPreferenceStore();
        store.setValue(PREF_SHOW_NON_WORKSHOP_REPORTS, show);
    }
}
