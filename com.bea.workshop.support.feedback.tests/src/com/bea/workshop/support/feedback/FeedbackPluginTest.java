/*
 * Checks the started FeedbackPlugin from outside: its early startup and preference defaults, how
 * the prodMode system property sets crash logging and the user name, and which version data wins
 * when several VersionInfoProvider contributions exist. Other test classes reuse logged to look
 * for expected messages. It reads the whole platform log file, so a match can come from any
 * earlier entry of the run.
 */
package com.bea.workshop.support.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;

public class FeedbackPluginTest
{
    /** Whether the workspace log holds the text. */
    public static boolean logged(String text)
    {
        // A missing or unreadable log file counts as not logged, so an assertion built on this
        // fails instead of throwing.
        try
        {
            return Files.readString(Platform.getLogFileLocation().toFile().toPath()).contains(text);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Test
    public void startedActivatorGetsEarlyStartupAndPreferenceDefaults()
    {
        FeedbackPlugin plugin = FeedbackPlugin.getDefault();
        // Polls at most 300 times at 100 ms, about 30 s, until the usage time is under one hour
        // (3600000 ms), and stops at once if it already is.
        for (int i = 0; i < 300 && plugin.getUsageTime() > 3600000; i++)
            UI.pause(100);
        assertTrue("earlyStartup did not run on the started activator", plugin.getUsageTime() < 3600000);
        IPreferenceStore store = plugin.getPreferenceStore();
        assertTrue(store.getDefaultBoolean(FeedbackPreferenceInitializer.PREF_SUBMIT_NON_WORKSHOP_REPORTS));
        assertTrue(store.getDefaultBoolean(FeedbackPreferenceInitializer.PREF_SHOW_NON_WORKSHOP_REPORTS));
    }

    @Test
    public void prodModeChoosesWhatIsLogged() throws Exception
    {
        // The static plugin field is saved here and restored in the finally block, so the started
        // instance is what getDefault returns after the constructors below.
        Field shared = FeedbackPlugin.class.getDeclaredField("plugin");
        shared.setAccessible(true);
        Object started = shared.get(null);
        try
        {
            System.setProperty("prodMode", "preProductionX");
            FeedbackPlugin p = new FeedbackPlugin();
            assertTrue(p.logCrashes());
            assertEquals(System.getProperty("user.name"), p.getUsername());

            System.setProperty("prodMode", "dev");
            assertFalse(new FeedbackPlugin().logCrashes());

            // "Production" with a capital P is not accepted; the plug-in logs that it falls back
            // to production and reports the fixed user name.
            System.setProperty("prodMode", "Production");
            p = new FeedbackPlugin();
            assertTrue(p.logCrashes());
            assertEquals("Production User", p.getUsername());
            assertTrue(logged("Unknown value for prodMode (Production), defaulting to: production"));
        }
        finally
        {
            // Clearing prodMode keeps it from reaching plug-ins that later tests create.
            System.clearProperty("prodMode");
            shared.set(null, started);
        }
    }

    @Test
    public void validProviderIsUsedAmongSeveral()
    {
        // fragment.xml contributes java.lang.String beside the example's provider
        assertEquals("Example Studio", FeedbackPlugin.getDefault().getProductName());
        assertEquals("EX-2107", FeedbackPlugin.getDefault().getBuildId());
        assertTrue(logged("Multiple entries found for VersionInfoProvider extension point"));
    }
}
