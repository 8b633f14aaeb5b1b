/*
 * Acts as the bundle's shared singleton and holds the run-wide feedback settings. The constructor
 * stores itself as the shared instance. It then reads system properties once to fix the crash,
 * username and hang flags, the silent-report flag and the username. earlyStartup records the start
 * time and, in modes that log crashes, registers a crashweb log listener. Product name, version,
 * build id and build date come lazily from the first loadable VersionInfoProvider contribution,
 * and each getter falls back to a placeholder. stop removes the listener and clears the shared
 * instance, so getDefault returns null afterwards.
 */
package com.bea.workshop.support.feedback;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.support.feedback.crashweb.CrashwebLogListener;
import com.bea.workshop.support.feedback.crashweb.ExceptionFilter;
import com.bea.workshop.support.feedback.crashweb.HangDetector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * This Class act as the entry point to contain application run wide objects.
 * 
 */
public class FeedbackPlugin extends AbstractUIPlugin implements IStartup
{
    // public constants
    public static final String PLUGIN_ID = "com.bea.workshop.support.feedback";

    // constants
    private static final String I_AM_A_DEV_FILENAME = "i_am_a_dev.txt";
    
    /**
     * Holds one of the ProdModes names; when the property is unset the constructor treats it as
     * production.
     */
    private static final String PROD_MODE_PROPERTY = "prodMode"; 
    /**
     * Read with Boolean.parseBoolean, so only "true" (in any case) turns silent reporting on; any
     * other value, or no value, means false.
     */
    private static final String SILENT_PROPERTY    = "crashweb.reportSilently"; 
    
    /**
     * The constructor compares each constant's toString with the property value, so matching is
     * exact and case-sensitive.
     */
    private static enum ProdModes {preProductionX, production, dev};
            
    // instance fields
    private final boolean _logCrashes;
    /**
     * These final flags are fixed once in the constructor by the run-time mode and never change
     * afterwards.
     */
    private final boolean _logUsername;
    private final boolean _logSlowHangs;
    /**
     * Not final because setReportSilently can change it after construction.
     */
    private boolean       _reportSilently;
    
    // name of system property for username
    private static final String USERNAME_PROP = "user.name";
    private static final String UNKNOWN_USER = "unknown";
    /**
     * Reported as the user whenever logUsername is false, which is the case in dev and production
     * modes.
     */
    private static final String PRODUCTION_USER = "Production User";
    
    // fallbacks when no version info provider supplies a value
    private static final String UNKNOWN_BUILD_ID = "<unknown build>";
    private static final String UNKNOWN_VERSION = "<unknown version>";
    private static final String UNKNOWN_PRODUCT_NAME = "<unknown product>";
    
    /**
     * initVersionInfoProvider reads contributions to this point; it counts only elements named
     * PROVIDER_ELEMENT that have a non-blank CLASS_ATTR.
     */
    private static final String PROVIDER_EXTENSION_POINT_ID =
        "com.bea.workshop.support.feedback.VersionInfoProvider";
    private static final String PROVIDER_ELEMENT = "provider";
    private static final String CLASS_ATTR = "class"; 
    /**
     * Set only by initVersionInfoProvider. If no contribution loads, it stays null, and each later
     * getter call scans the registry again.
     */
    private IVersionInfoProvider _versionInfoProvider;
    private CrashwebLogListener _logListener;
    private String _username;
    private HangDetector _detector;
    private ExceptionFilter _exceptionFilter;
    /**
     * Stays zero until earlyStartup runs, so getUsageTime called before then returns the whole
     * current epoch time in milliseconds.
     */
    private long _startupTime;

    // the shared instance
    private static FeedbackPlugin plugin;


    /** BundleContext instance to return to external classes if active. */
    private BundleContext _bundleContext;
    
    
    
    /**
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        // The superclass starts first; the context kept here is what getInstalledBundles uses.
        super.start(context);
        _bundleContext = context;
    }

    /**
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
        Platform.removeLogListener(_logListener);
        _logListener = null;

        // Clearing the shared instance makes getDefault return null, so callers such as
        // FeedbackPreferenceInitializer must not run after stop.
        plugin = null;
        _bundleContext = null;

        super.stop(context);
    }

    
    public FeedbackPlugin()
    {
        // Assigned before anything else so that getDefault already works during construction and
        // before start is called.
        plugin = this;

        // determine run-time mode
        String prodMode = System.getProperty(PROD_MODE_PROPERTY,
                ProdModes.production.toString());
        // For example, -DprodMode=preProductionX logs crashes and the real username, but not slow
        // hangs.
        if (prodMode.equals(ProdModes.preProductionX.toString()))
        {
            _logCrashes = true;
            _logUsername = true;
            _logSlowHangs = false;
        }
        else if (prodMode.equals(ProdModes.dev.toString()))
        {
            // booting up in dev mode
            _logCrashes = false;  
            // Dev mode turns off crash logging, so earlyStartup registers no log listener.
            _logUsername = false;
            _logSlowHangs = false;
        }
        else // default is production mode
        {
            // A value such as "Production", which differs only in case, fails this check; it logs
            // the warning and falls through to the production flags.
            if (!prodMode.equals(ProdModes.production.toString()))
            {
                LoggingService.logWarning(
                        this, 
                        "Unknown value for "+PROD_MODE_PROPERTY+" ("+prodMode
                        +"), defaulting to: "+ProdModes.production);
            }
            _logCrashes = true;  
            _logUsername = false;
            _logSlowHangs = false;
        }
        
        // determine whether or not reports are to be shown to the user
        _reportSilently 
            = Boolean.parseBoolean(System.getProperty(SILENT_PROPERTY, "false"));
        
        // if logging the username, read it from the system properties
        if (logUsername())
        {
            // System.getProperty returns null when user.name is not set, so the next line puts the
            // UNKNOWN_USER placeholder in its place.
            _username = System.getProperty(USERNAME_PROP);
            if (_username == null)
                _username = UNKNOWN_USER;
        }
        else
        {
            _username = PRODUCTION_USER;
        }
    }
    
    /**
     * Returns the shared instance.
     */
    public static FeedbackPlugin getDefault()
    {
        return plugin;
    }

    /**
     * Returns the installed bundles, or an empty array if the plugin
     * has no bundle context.
     */
    public Bundle[] getInstalledBundles()
    {
        Bundle[] bundles;
        // Before start or after stop there is no context, and callers get an empty array instead
        // of null.
        if ( _bundleContext == null)
        {
            bundles = new Bundle[0]; 
        }
        else
        {
            bundles = _bundleContext.getBundles();
        }
        return bundles;
    }
    
    
    /**
     * Returns an image descriptor for the image file at the given
     * plug-in relative path.
     *
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        // Resolves the path inside this bundle by its PLUGIN_ID.
        return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    /**
     * IStartup implementation 
     */
    public void earlyStartup()
    {
        // Time is measured from workbench early startup, not from construction or start, and
        // getUsageTime subtracts this value.
        _startupTime = System.currentTimeMillis();
        if (logCrashes())
        {
            // Building this message calls getProductVersion, getBuildId and getBuildDate, so the
            // first provider lookup from the extension registry happens here.
            LoggingService.logDebug(
                    getDefault(), 
                    "Registering crashweb listener [version=" + getProductVersion()
                    + "; buildId=" + getBuildId() 
                    + "; buildDate="  + new SimpleDateFormat("MM/dd/yyyy")
                            .format(getBuildDate().getTime()) + "]");
            if (reportSilently())
            {
                LoggingService.logDebug(getDefault(), "Errors will be reported silently");
            }
            _logListener = new CrashwebLogListener();
            // From this point the crashweb listener receives every entry written to the platform
            // log, until stop removes it.
            Platform.addLogListener(_logListener);
        }
        if (logSlowHangs())
        {
            LoggingService.logDebug(getDefault(), "Starting hang detector");
            _detector = new HangDetector();
            _detector.start();
        }
    }
    
    /**
     * Returns how much time has elapsed since the plugin was started.
     */
    public long getUsageTime()
    {
        // Elapsed milliseconds since earlyStartup; for example, 90000 means 90 seconds of use.
        return System.currentTimeMillis() - _startupTime;
    }
    
    /**
     * Synchronized so that concurrent first callers do not both run initVersionInfoProvider and
     * scan the registry twice.
     */
    private synchronized IVersionInfoProvider getVersionInfoProvider()
    {
        if (_versionInfoProvider == null)
            initVersionInfoProvider();

        return _versionInfoProvider;
    }
    
    /**
     * Returns a unique identifier for the current product build.
     */
    public String getBuildId()
    {
        IVersionInfoProvider provider = getVersionInfoProvider();
        String buildId = null;
        if (provider != null)
            buildId = provider.getBuildId();
        
        // Either a missing provider or a provider that returns null gives the placeholder, so
        // callers never get null. The other three getters follow the same pattern.
        if (buildId == null)
            buildId = UNKNOWN_BUILD_ID;

        return buildId;
    }
    
    /**
     * Returns a calendar pointing to the build date of the product.
     */
    public Calendar getBuildDate()
    {
        IVersionInfoProvider provider = getVersionInfoProvider();
        Calendar buildDate = null;
        if (provider != null)
            buildDate = provider.getBuildDate();
        
        if (buildDate == null)
        {
            // Calendar.getInstance holds the current moment; only month, day and year are replaced
            // with fixed values, so the hour and minute still come from the current time.
            buildDate = Calendar.getInstance();
            buildDate.set(Calendar.MONTH, 0);
            buildDate.set(Calendar.DATE, 1);
            buildDate.set(Calendar.YEAR, 1970);
        }
        return buildDate;
    }

    /**
     * Returns the version identifier for the current product build.
     */
    public String getProductVersion()
    {
        IVersionInfoProvider provider = getVersionInfoProvider();
        String version = null;
        if (provider != null)
            version = provider.getProductVersion();
        
        if (version == null)
        {
            version = UNKNOWN_VERSION;
        }
        
        return version;
    }

    /**
     * Returns the name of the current product.
     */
    public String getProductName()
    {
        IVersionInfoProvider provider = getVersionInfoProvider();
        String productName = null;
        if (provider != null)
            productName = provider.getProductName();
        
        if (productName == null)
        {
            productName = UNKNOWN_PRODUCT_NAME;
        }

        return productName;
    }

    /**
     * Returns the system username, UNKNOWN_USER or PRODUCTION_USER, depending on the mode chosen
     * in the constructor.
     */
    public String getUsername()
    {
        return _username; 
    }
    
    
    public boolean logCrashes()
    {
        return _logCrashes;
    }
    
    public boolean logUsername()
    {
        return _logUsername;
    }

    public boolean logSlowHangs()
    {
        return _logSlowHangs;
    }

    public boolean reportSilently()
    {
        return _reportSilently;
    }
    
    /**
     * Changes the flag after construction; earlyStartup reads it only to write a debug message.
     */
    public void setReportSilently(boolean reportSilently)
    {
        _reportSilently = reportSilently;
    }
    
    public synchronized ExceptionFilter getExceptionFilter()
    {
        // Checked only when assertions are enabled; otherwise a filter is still created after
        // stop.
        assert plugin != null : "Asking for a filter from a stopped plugin.";
        // Created lazily from its extension once, then kept for the lifetime of this plugin
        // instance.
        if (_exceptionFilter == null)
            _exceptionFilter = ExceptionFilter.createFromExtension();

        return _exceptionFilter;
    }
    
    /**
     * Checks the file system on every call without caching; the result is true only if a file with
     * this name exists directly in user.home.
     */
    public boolean isWorkshopDev()
    {
        boolean isDev = false;

        String homeDirPath = System.getProperty("user.home");
        if (homeDirPath != null)
        {
            File devFile = new File(homeDirPath + File.separatorChar
                    + I_AM_A_DEV_FILENAME);
            isDev = devFile.exists();
        }

        return isDev;
    }

    private void initVersionInfoProvider()
    {
        IExtensionRegistry extensionReg = Platform.getExtensionRegistry(); 
        IConfigurationElement contributions[] = 
            extensionReg.getConfigurationElementsFor(PROVIDER_EXTENSION_POINT_ID);
        // Only a warning; the loop below still tries each contribution in order until one
        // succeeds.
        if (contributions.length > 1)
        {
            LoggingService.logWarning(getDefault(), 
                    "Multiple entries found for VersionInfoProvider extension point"
                    + "; only the first one will be used");
        }
        
        for (IConfigurationElement contribution : contributions)
        {
            // Skips child elements with any other name.
            if (!PROVIDER_ELEMENT.equals(contribution.getName()))
                continue;
            
            String className = contribution.getAttribute(CLASS_ATTR);
            // Blank class names are skipped without logging anything.
            if (className == null || className.trim().length() == 0)
                continue;
            
            className = className.trim();
            
            // The class is loaded through the contributing bundle so that its own class loader
            // resolves the name.
            Bundle bundle = 
                Platform.getBundle(contribution.getNamespaceIdentifier());
            if (bundle == null)
                continue;
            
            try
            {
                Class providerClass = bundle.loadClass(className);
                if (providerClass == null)
                {
                    LoggingService.logError(getDefault(), 
                            "Could not load VersionInfoProvider class: " + className);
                }
                else
                {
                    // Checked before newInstance so that a wrong class is logged instead of
                    // failing later on the cast.
                    if (IVersionInfoProvider.class.isAssignableFrom(providerClass))
                    {
                        _versionInfoProvider = (IVersionInfoProvider) providerClass.newInstance();
                        // Stops at the first instance created; later contributions are not loaded.
                        break;  // Only use the first one that succeeds
                    }
                    else
                    {
                        LoggingService.logError(getDefault(), 
                                "VersionInfoProvider class does not implement IVersionInfoProvider: " 
                                + className);
                    }
                }
            }
            catch (ClassNotFoundException cnfe)
            {
                // Each failure is logged and the loop goes on to the next contribution.
                LoggingService.logException(getDefault(), cnfe, 
                        "Could not find registered VersionInfoProvider class: " 
                        + className);
            }
            catch (InstantiationException e)
            {
                LoggingService.logException(getDefault(), e, 
                        "Caught InstantiationException creating registered VersionInfoProvider class: " 
                        + className);
            }
            catch (IllegalAccessException e)
            {
                LoggingService.logException(getDefault(), e, 
                        "Caught IllegalAccessException creating registered VersionInfoProvider class: " 
                        + className);
            }
        }
        
        // Logged after every attempt has failed; the getters then return their placeholders.
        if (_versionInfoProvider == null)
            LoggingService.logWarning(getDefault(), "No valid VersionInfoProvider found");
    }
}
