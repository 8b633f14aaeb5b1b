package com.bea.workshop.support.feedback;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Errors as the example product raises them: thrown from its code (which its CrashwebFilter
 * includes) and logged to the platform log.
 */
public class Errors
{
    public static <T extends Throwable> T fromExample(T t)
    {
        t.setStackTrace(new StackTraceElement[] {
            new StackTraceElement("com.example.product.CrashAction", "run", "CrashAction.java", 23),
            new StackTraceElement("java.lang.Thread", "run", "Thread.java", 833) });
        return t;
    }

    public static IStatus status(Throwable t, String message)
    {
        return new Status(IStatus.ERROR, "com.example.product", message, fromExample(t));
    }

    /** Logs an ERROR with t to the platform log and returns its unique message. */
    public static String log(Throwable t)
    {
        String message = "logged " + t + " " + System.nanoTime();
        Platform.getLog(FeedbackPlugin.getDefault().getBundle()).log(status(t, message));
        return message;
    }
}
