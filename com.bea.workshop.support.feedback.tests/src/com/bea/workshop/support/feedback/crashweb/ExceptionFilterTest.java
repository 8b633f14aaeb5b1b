/*
 * Tests the ExceptionFilter that the plug-in builds from its CrashwebFilter contributions. Each
 * test feeds it exceptions whose stacks consist of named frames. The checks cover include, exclude
 * and ignore matching, the choice of primary feature, the bundles to report, and the log messages
 * for invalid contributions.
 */
package com.bea.workshop.support.feedback.crashweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.support.feedback.FeedbackPlugin;
import com.bea.workshop.support.feedback.FeedbackPluginTest;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The filter built from the CrashwebFilter contributions of com.example.product and of this
 * fragment (fragment.xml).
 */
public class ExceptionFilterTest
{
    private final ExceptionFilter _filter = FeedbackPlugin.getDefault().getExceptionFilter();

    private boolean reports(String... frames)
    {
        Exception e = new Exception();
        StackTraceElement[] stack = new StackTraceElement[frames.length];
        for (int i = 0; i < frames.length; i++)
            stack[i] = new StackTraceElement(frames[i], "run", frames[i] + ".java", 10);
        e.setStackTrace(stack);
        return _filter.shouldReport(e);
    }

    @Test
    public void includeExcludeAndIgnoreRules()
    {
        // A report needs an included frame; java.lang.Thread alone has none.
        assertTrue(reports("java.lang.Thread", "com.example.product.CrashAction"));
        assertFalse(reports("java.lang.Thread"));
        // an exclude anywhere wins over an include above it
        assertFalse(reports("com.example.product.CrashAction", "org.eclipse.core.runtime.SafeRunner"));
        assertFalse(reports("com.example.product.CrashAction", "com.bea.workshop.support.feedback.Any"));
        // an ignored frame cannot give the include match, another frame can
        assertFalse(reports("com.bea.wstudio.javabuilderx.JavaBuilderX"));
        assertTrue(reports("com.bea.wstudio.javabuilderx.JavaBuilderX", "com.bea.wstudio.Other"));
        // The invalid pattern is left out and logged, and the other rules still apply.
        assertTrue(FeedbackPluginTest.logged("Ignoring invalid crashweb filter pattern: com\\.broken[pattern"));
    }

    @Test
    public void highestPriorityFeatureFirstOfTiesWins()
    {
        // tests.feature.bad is left out because its priority, "high", is not a number.
        assertEquals("tests.feature.first", _filter.getPrimaryFeatureId());
        assertTrue(FeedbackPluginTest.logged("Ignoring primary feature id (tests.feature.bad) with invalid priority: high"));
    }

    @Test
    public void reportPluginsAreTheMatchingInstalledBundles()
    {
        // Of the installed bundles, only com.example.product matches.
        assertEquals(1, _filter.getBundlesToReport().size());
        Bundle b = _filter.getBundlesToReport().get(0);
        assertEquals("com.example.product", b.getSymbolicName());
    }
}
