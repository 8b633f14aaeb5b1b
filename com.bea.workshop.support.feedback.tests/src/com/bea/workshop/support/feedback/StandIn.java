package com.bea.workshop.support.feedback;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs the Crashweb stand-in from stubs/ on 127.0.0.1 for the tests, points the plug-in at it
 * (crashweb.wsdlUri) and collects the lines it prints, one per report received.
 */
public class StandIn
{
    private static final List<String> _lines = Collections.synchronizedList(new ArrayList<String>());
    private static String _uri;

    public static synchronized void start() throws IOException
    {
        if (_uri == null)
        {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            final Process process = new ProcessBuilder(java, System.getProperty("crashweb.stub"), "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String first = out.readLine();
            _uri = first.substring(first.indexOf("http"));
            Thread reader = new Thread(() -> {
                try
                {
                    for (String line = out.readLine(); line != null; line = out.readLine())
                        _lines.add(line);
                }
                catch (IOException e)
                {
                    // the stand-in ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
        System.setProperty("crashweb.wsdlUri", _uri);
    }

    /** Points the plug-in at a port of this machine where nothing listens. */
    public static void stop() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            System.setProperty("crashweb.wsdlUri", "http://127.0.0.1:" + s.getLocalPort() + "/crashweb");
        }
    }

    /** Waits up to 40 s until the plug-in has no report queued and its background job has ended. */
    public static void drained() throws Exception
    {
        Field queue = FeedbackReporter.class.getDeclaredField("_reports");
        queue.setAccessible(true);
        List<?> reports = (List<?>) queue.get(null);
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; UI.pause(100))
        {
            if (reports.isEmpty() && Arrays.stream(Job.getJobManager().find(null))
                    .noneMatch(job -> job.getName().equals("Sending problem reports")))
                return;
        }
        fail("The plug-in still has " + reports.size() + " reports queued or is sending");
    }

    /** Waits up to 40 s for a report line that holds every part, and returns it. */
    public static String await(String... parts)
    {
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; UI.pause(100))
        {
            String line = find(parts);
            if (line != null)
                return line;
        }
        fail("The stand-in received no report with " + String.join(", ", parts) + "; it had " + _lines);
        return null;
    }

    /** The report line received so far that holds every part, or null. */
    public static String find(String... parts)
    {
        synchronized (_lines)
        {
            next: for (String line : _lines)
            {
                for (String part : parts)
                {
                    if (!line.contains(part))
                        continue next;
                }
                return line;
            }
        }
        return null;
    }
}
