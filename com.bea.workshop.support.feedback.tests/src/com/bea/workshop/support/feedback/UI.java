package com.bea.workshop.support.feedback;

import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the workbench's display thread from the test thread.
 */
public class UI
{
    public static Display display()
    {
        return Display.getDefault();
    }

    public static <T> T sync(Supplier<T> s)
    {
        AtomicReference<T> result = new AtomicReference<T>();
        display().syncExec(() -> result.set(s.get()));
        return result.get();
    }

    public static void run(Runnable r)
    {
        display().syncExec(r);
    }

    /** Runs r later on the display thread; for what opens a modal dialog. */
    public static void later(Runnable r)
    {
        display().asyncExec(r);
    }

    public static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits up to 30 s for an open shell whose window is of the given type, and returns it. */
    public static <T> T awaitWindow(Class<T> type)
    {
        for (int i = 0; i < 300; i++, pause(100))
        {
            T window = window(type);
            if (window != null)
                return window;
        }
        fail("No " + type.getSimpleName() + " opened");
        return null;
    }

    /** The window of that type open now, or null. */
    public static <T> T window(Class<T> type)
    {
        return sync(() -> {
            for (Shell shell : display().getShells())
            {
                if (!shell.isDisposed() && type.isInstance(shell.getData()))
                    return type.cast(shell.getData());
            }
            return null;
        });
    }

    /** The texts of every label below root, one a line. */
    public static String labels(Composite root)
    {
        StringBuilder sb = new StringBuilder();
        for (Control c : root.getChildren())
        {
            if (c instanceof Label)
                sb.append(((Label) c).getText()).append('\n');
            if (c instanceof Composite)
                sb.append(labels((Composite) c));
        }
        return sb.toString();
    }

    /** The first control below root, in creation order, that is of the given type and, if a name is given, is tagged with it. */
    public static <T extends Control> T find(Composite root, Class<T> type, String name)
    {
        for (Control c : root.getChildren())
        {
            if (type.isInstance(c) && (name == null || name.equals(c.getData("name"))))
                return type.cast(c);
            if (c instanceof Composite)
            {
                T found = find((Composite) c, type, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
