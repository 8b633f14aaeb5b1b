package com.bea.workshop.common.ui.util;

import java.util.Map;

/**
 * Prints threads as name, state and stack frames, one frame a line.
 */
public class ThreadUtil
{
    /** Appends a dump of every live thread. */
    public static void generateThreadDump(StringBuilder sb)
    {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            generateThreadDump(e.getKey(), e.getValue(), sb);
    }

    public static void generateThreadDump(Thread t, StackTraceElement[] frames, StringBuilder sb)
    {
        sb.append('"').append(t.getName()).append("\" ").append(t.getState()).append('\n');
        for (StackTraceElement frame : frames)
            sb.append("\tat ").append(frame).append('\n');
        sb.append('\n');
    }
}
