package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes messages to the Eclipse platform log, under the bundle of the source object (or of this
 * class when the source is null). Debug messages are written only when the platform runs with
 * -debug.
 */
public class LoggingService
{
    public static void logDebug(Object source, String message)
    {
        if (Platform.inDebugMode())
            log(source, IStatus.INFO, message, null);
    }

    public static void logWarning(Object source, String message)
    {
        log(source, IStatus.WARNING, message, null);
    }

    public static void logError(Object source, String message)
    {
        log(source, IStatus.ERROR, message, null);
    }

    public static void logException(Object source, Throwable t)
    {
        logException(source, t, String.valueOf(t));
    }

    public static void logException(Object source, Throwable t, String message)
    {
        log(source, IStatus.ERROR, message, t);
    }

    private static void log(Object source, int severity, String message, Throwable t)
    {
        Bundle bundle = FrameworkUtil.getBundle(source == null ? LoggingService.class : source.getClass());
        ILog log = Platform.getLog(bundle);
        log.log(new WlwStatus(severity, bundle.getSymbolicName(), message, t));
    }

    /**
     * The statuses logged here are never fatal: CrashwebLogListener leaves them out.
     */
    private static class WlwStatus extends Status implements IWlwStatus
    {
        WlwStatus(int severity, String pluginId, String message, Throwable t)
        {
            super(severity, pluginId, message, t);
        }

        public boolean isFatal()
        {
            return false;
        }
    }
}
