package com.bea.workshop.support.feedback;

import com.bea.workshop.common.usagetrack.internal.InternalUtils;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.x2007.x09.Workshop.crashweb.CrashDetail;
import com.bea.x2007.x09.Workshop.crashweb.FeedbackDetail;
import com.bea.x2007.x09.Workshop.crashweb.SoapListenerSoapBindingStub;
import com.bea.x2007.x09.Workshop.crashweb.VersionInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.xml.rpc.ServiceException;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * FeedbackReporter is the main interface that other Workshop bundles use to
 * submit feedback reports (not just crashes). It also supports sending information 
 * about hangs and slow UI operations. 
 *
 * FeedbackReporter posts a lightweight Job to a background thread. That job in
 * turn submits the report to the Crashweb SOAP service.
 */
public class FeedbackReporter
{
    private static ResourceLoader _resourceLoader = new ResourceLoader(FeedbackReporter.class);
    
    /**
     * Shared by the synchronous and background paths. reportToServer drains it from the front, so
     * reports are sent in the order they were added.
     */
    private static final List<CrashDetail> _reports 
        = Collections.synchronizedList(new ArrayList<CrashDetail>());
    /**
     * Limit on queued, unsent reports. Further reports are dropped with a warning, not blocked,
     * until sending brings the queue below 5.
     */
    private static final int MAX_REPORTS = 5; // maximum reports in a list

    // this job makes sure that the report is sent 
    private static Job _reportJob = null;

    // held while reports are sent, so that one drain runs at a time; getReportJob does not wait for it
    private static final Object _sendLock = new Object();

    // this is used to track errors while in development
    // it records the number of times the report() call is called.
    private static int count = 0;
    
    // WSDL location
    private static final String WSDL_URI = 
        "https://feedback.example/workshop/crashweb/ws200709/SoapListener?WSDL";

    
    /**
     * XORs a value from a fresh Random with one from the shared Random and prints the absolute
     * value in decimal.
     */
    public static String generateReportId()
    {
        Random r = new Random();
        return Long.toString(Math.abs(_random.nextLong() ^ r.nextLong()));  
    }
    
    /**
     * Reports an uncaught exception.
     * @param plugin The plugin that caused the problem, determined by looking
     * at the top element of the stack trace.
     * @param details Details describing the problem.
     * @param stackTrace The whole stack trace.
     * @param reportId The report id.
     * @param logMessage Any log message that should go along with the exception.
     * @param async If true, send the report in the background.
     * If false, wait for it to finish before continuing.
     */
    public static void reportCrash(String plugin, String details, String email,
            String reportId, String logMessage, String stackTrace, boolean async)
    {
        // mark crashes reported while the workbench is not running or shutting down
        if (!PlatformUI.isWorkbenchRunning())
        {
            // getWorkbench() may only be used while the workbench runs, so that check comes first.
            details = "<<Reported when workbench is not running>>\n"
                    + details;
        }
        else if (PlatformUI.getWorkbench().isClosing())
        {
            details = "<<Reported during workbench shutdown>>\n"
                    + details;
        }
        report( FeedbackType.crash,
                logMessage, 
                stackTrace, 
                plugin, 
                details, 
                email, 
                reportId,
                async);
    }

    /**
     * Reports an application hang (i.e. not a slowdown).
     * @param threadDump A thread dump of the application.
     * @param reportId The report id.
     */
    public static void reportHang(String threadDump, String reportId)
    {
        // Hangs are always attributed to "com.bea.wlw.common" and sent in the background.
        report( FeedbackType.hang,
                null, 
                threadDump, 
                "com.bea.wlw.common", 
                "<no details>", 
                null, 
                reportId, 
                true);
    }

    public static void reportSlow(String reportId)
    {
        // Slow reports carry no stack trace, only the run time and version data filled in by
        // report().
        report( FeedbackType.slow,
                null, 
                null, 
                "com.bea.wlw.common", 
                "<no details>", 
                null, 
                reportId, 
                true);
    }

    /**
     * Reports feedback from the user.
     * @param product The product in which the feedback occured.
     * @param comment The feedback comment
     * @param email The user's email
     * @throws ServiceException, RemoteException, IOException If the report can't be sent.
     */
    public static void reportFeedback(
            final String product,
            final String comment,
            final String email) 
        throws ServiceException, RemoteException, IOException
    {
        // Checked only when assertions are enabled; email may be null.
        assert product != null;
        assert comment != null;

        final FeedbackDetail detail = new FeedbackDetail();
        detail.setProductChangelist(FeedbackPlugin.getDefault().getBuildId());
        detail.setProductName(FeedbackPlugin.getDefault().getProductName());
        detail.setProductVersion(FeedbackPlugin.getDefault().getProductVersion());
        detail.setProduct(product);
        detail.setComment(comment);
        detail.setEmail(email);
        
        detail.setVersionInfos(getVersionInfo());

       
        // Unlike crash reports, feedback is sent synchronously under a busy cursor and bypasses
        // the queue and its limit.
        IProgressService ps = PlatformUI.getWorkbench().getProgressService();
        try
        {
            ps.busyCursorWhile(new IRunnableWithProgress()
            {
                public void run(IProgressMonitor pm) 
                    throws InvocationTargetException, InterruptedException
                {
                    ReportRunner runner =
                        new ReportRunner(WSDL_URI)
                        {
                            protected void doReport(SoapListenerSoapBindingStub soap, IProgressMonitor pm) 
                                throws RemoteException, IOException
                            {
                                soap.acceptFeedback(detail);
                            }
                        };
                    try
                    {
                        runner.reportToServer(pm);
                    }
                    catch (ServiceException se)
                    {
                        // The runnable may throw only InvocationTargetException or
                        // InterruptedException. Checked failures are therefore wrapped here and
                        // unwrapped below, so the caller receives their original type.
                        throw new InvocationTargetException(se);
                    }
                    catch (RemoteException re)
                    {
                        throw new InvocationTargetException(re);
                    }
                    catch (IOException ioe)
                    {
                        throw new InvocationTargetException(ioe);
                    }
                }
            });
            
        }
        catch (InvocationTargetException e)
        {
            // Only the three declared types are rethrown; any other cause is logged and the method
            // returns normally.
            Throwable root = e.getCause();
            if (root instanceof ServiceException)
                throw (ServiceException) root; 
            else if (root instanceof RemoteException)
                throw (RemoteException) root;
            else if (root instanceof IOException)
                throw (IOException) root;
            else
                LoggingService.logException(FeedbackPlugin.getDefault(), root);
        }
        catch (InterruptedException e)
        {
            // An interruption is logged, and the caller sees a normal return.
            LoggingService.logException(FeedbackPlugin.getDefault(), e);
        }
    }
    
    
    

    private static void report(
            final FeedbackType type,
            String logMessage,
            String stackTrace,
            String plugin,
            String details,
            String email,
            String reportId,
            boolean async)
    {
        // count the number of times we get called, this should be incremented regardless of
        // whether or not we actually report the problem
        count ++;
        // Counted before the queue-limit check, so dropped reports are counted too.
        LoggingService.logDebug(
                FeedbackPlugin.getDefault(), 
                "crashweb count( "+count+" ), async( "+async+" )");

        // if the report is full then skip this report
        if (_reports.size() >= MAX_REPORTS)
        {
            LoggingService.logWarning(
                    FeedbackPlugin.getDefault(), 
                    "Max number of crash reports are queued; skipping report");
            return;
        }

        // Details are captured now, so run time and version data reflect the moment of reporting,
        // not of sending.
        final CrashDetail detail = new CrashDetail();
        detail.setEndUser(FeedbackPlugin.getDefault().getUsername());    
        detail.setSessionId(reportId);    
        detail.setLogMessage(logMessage);
        detail.setStackDump(stackTrace);
        detail.setRunTime(FeedbackPlugin.getDefault().getUsageTime());
        detail.setDetails(details);
        detail.setEmail(email);
        detail.setFeedbackType(type.toString());
        detail.setSystemGuid(InternalUtils.getSysId());
        
        detail.setProductChangelist(FeedbackPlugin.getDefault().getBuildId());
        detail.setProductName(FeedbackPlugin.getDefault().getProductName());
        detail.setProductVersion(FeedbackPlugin.getDefault().getProductVersion());
        detail.setVersionInfos(getVersionInfo());
        
        // Queued before sending. A synchronous send drains every queued report, including ones
        // waiting for the background job.
        _reports.add(detail);

        if (async)
        {
            // All background reports share one job, and each run sends everything queued at that
            // time.
            Job job = getReportJob();
            job.schedule();
        }
        else if (!PlatformUI.isWorkbenchRunning())
        {
            // without a workbench there is no progress service: send on this thread
            reportToServer(null);
        }
        else
        {
            IProgressService ps = PlatformUI.getWorkbench().getProgressService();
            try
            {
                ps.busyCursorWhile(new IRunnableWithProgress()
                {
                    public void run(IProgressMonitor pm) 
                        throws InvocationTargetException, InterruptedException
                    {
                        reportToServer(pm);
                    }
                });
                
            }
            catch (InvocationTargetException e)
            {
                // reportToServer logs its own service and I/O failures. This catch only sees other
                // errors wrapped by the progress service.
                LoggingService.logException(FeedbackPlugin.getDefault(), e);
            }
            catch (InterruptedException e)
            {
                // sync feedback was interrupted
                LoggingService.logException(FeedbackPlugin.getDefault(), e,
                        "sync crashweb interrupted");
            }
        }
    }

    /**
     * The first entry is the primary feature, or, when it is not installed, its id with the
     * product version. One entry per bundle from the exception filter follows, and all share the
     * product build date and build id.
     */
    private static VersionInfo[] getVersionInfo()
    {
        List<VersionInfo> versionList = new ArrayList<VersionInfo>();
        VersionInfo featureVersion = null;
        Calendar buildDate = FeedbackPlugin.getDefault().getBuildDate(); 
        String changeList = FeedbackPlugin.getDefault().getBuildId();
        
        IBundleGroup feature = FeedbackPlugin.getDefault().getExceptionFilter().getPrimaryFeature();
        
        // add a version record for the master feature for this product
        if (feature != null)
        {
            featureVersion = new VersionInfo();
            featureVersion.setPlugin(feature.getIdentifier());
            featureVersion.setVersion(feature.getVersion());
            featureVersion.setBuildDate(buildDate);
            featureVersion.setChangelist(changeList);
            versionList.add(featureVersion);
        }
        else
        {
            // set the feature identifier to the default feature name and simply 
            // use the product version for the feature version if we fall out here
            featureVersion = new VersionInfo();
            featureVersion.setPlugin(FeedbackPlugin.getDefault().getExceptionFilter().getPrimaryFeatureId());
            featureVersion.setVersion(FeedbackPlugin.getDefault().getProductVersion());
            featureVersion.setBuildDate(buildDate);
            featureVersion.setChangelist(changeList);
            versionList.add(featureVersion);
        }
        
        
        // Send the version info for each plugin if necessary
        List<Bundle> bundles = FeedbackPlugin.getDefault().getExceptionFilter().getBundlesToReport();
        for (Bundle b : bundles)
        {
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.setBuildDate(buildDate);
            versionInfo.setChangelist(changeList);
            versionInfo.setPlugin(b.getSymbolicName());
            versionInfo.setVersion(b.getHeaders().get(Constants.BUNDLE_VERSION).toString());
            versionList.add(versionInfo);
        }
        
        return versionList.toArray(new VersionInfo[ versionList.size()]);
    }

    private static void reportToServer(final IProgressMonitor pm)
    {
        ReportRunner runner =
            new ReportRunner(WSDL_URI)
            {
                protected void doReport(SoapListenerSoapBindingStub soap, IProgressMonitor pm) 
                    throws RemoteException, IOException
                {
                    // Each report is removed before it is sent. If accept throws, that report is
                    // not queued again, and the remaining ones wait for the next run. Only one
                    // drain runs at a time (under _sendLock).
                    while (!_reports.isEmpty())
                    {
                        CrashDetail crashDetail = _reports.remove(0);
                        
                        LoggingService.logDebug(
                                FeedbackPlugin.getDefault(), 
                                "CRASHWEB: about to report: "+crashDetail.getSessionId());

                        soap.accept(crashDetail);
                        
                        LoggingService.logDebug(
                                FeedbackPlugin.getDefault(), 
                                "CRASHWEB: finished reporting: "+crashDetail.getSessionId());
                    }
                }
            };
        // Failures are logged and swallowed, so both callers continue normally.
        try
        {
            synchronized (_sendLock)
            {
                runner.reportToServer(pm);
            }
        }
        catch (ServiceException se)
        {
            LoggingService.logException(FeedbackPlugin.getDefault(), se);
        }
        catch (RemoteException re)
        {
            LoggingService.logException(FeedbackPlugin.getDefault(), re);
        }
        catch (IOException ioe)
        {
            LoggingService.logException(FeedbackPlugin.getDefault(), ioe);
        }
    }
    

    /**
     * Synchronized so that only one job instance is ever created. Its name comes from the
     * "job-name" resource.
     */
    private static synchronized Job getReportJob()
    {
        if (_reportJob == null)
        {
            _reportJob = new Job(_resourceLoader.resource("job-name", new Object[0]))
            {
                public IStatus run(IProgressMonitor pm)
                {
                    reportToServer(pm);
                    // Returns OK even after a failed send, which reportToServer has already
                    // logged.
                    return Status.OK_STATUS;
                }
            };
        }
        return _reportJob;
    }

    public static int getCount()
    {
        return count;
    }
        
    /**
     * Returns the stack trace of the given throwable as a string.
     */
    public static String getStackTrace(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Constant names are sent as the feedback type string, so renaming one changes the reported
     * value.
     */
    private enum FeedbackType { crash, hang, slow};
    /**
     * Declared last but still initialised during class initialisation, before any static method of
     * this class can run.
     */
    private static Random _random = new Random();
}
