package com.bea.workshop.support.feedback;

import org.eclipse.core.runtime.IExecutableExtensionFactory;

/**
 * Named by the org.eclipse.ui.startup contribution, so that earlyStartup runs on the started
 * activator instead of on a second FeedbackPlugin that the registry would construct.
 */
public class FeedbackStartup implements IExecutableExtensionFactory
{
    public Object create()
    {
        return FeedbackPlugin.getDefault();
    }
}
