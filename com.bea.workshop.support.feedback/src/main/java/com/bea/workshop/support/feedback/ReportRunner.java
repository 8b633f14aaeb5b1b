package com.bea.workshop.support.feedback;

import com.bea.x2007.x09.Workshop.crashweb.SoapListenerSoapBindingStub;
import com.bea.x2007.x09.Workshop.crashweb.SoapListener_ServiceLocator;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ReportRunner is responsible for taking a report and sending it back to the 
 * central Crashwed SOAP service.
 */
public abstract class ReportRunner
{
    // System properties for the default network connect and read timeouts
    private static final String DEFAULT_CONNECT_TIMEOUT_PROP = "sun.net.client.defaultConnectTimeout";
    /**
     * These JVM-wide defaults affect URL connections across the whole process. They are therefore
     * changed only for the duration of reportToServer.
     */
    private static final String DEFAULT_READ_TIMEOUT_PROP = "sun.net.client.defaultReadTimeout";
    
    // turn on all the timeouts, setting them to 20 seconds
    private static final int DEFAULT_TIMEOUT_VALUE = 20 * 1000; 

    /**
     * System property that points reports at another service address than the one given.
     */
    private static final String WSDL_URI_PROP = "crashweb.wsdlUri";

    private final String _wsdlUri;

    /**
     * The URI is parsed on every reportToServer call. A malformed value surfaces there as
     * MalformedURLException, which is an IOException.
     */
    public ReportRunner(String wsdlUri)
    {
        _wsdlUri = System.getProperty(WSDL_URI_PROP, wsdlUri);
    }
    
    /**
     * Actually do the invocation of the report against the SOAP service. 
     */
    protected abstract void doReport(
            SoapListenerSoapBindingStub soap,
            IProgressMonitor pm) 
        throws RemoteException, IOException;
    
    /**
     * Establish a connection to the SOAP server, gather information about the problem
     * and report it.
     */
    public void reportToServer(IProgressMonitor pm) 
        throws ServiceException, RemoteException, IOException
    {        
        String oldDefaultConnectTimeout = null;
        String oldDefaultReadTimeout = null;
        try
        {
           // remember the current values so they can be restored afterwards
           oldDefaultConnectTimeout = System.getProperty(DEFAULT_CONNECT_TIMEOUT_PROP);
           oldDefaultReadTimeout = System.getProperty(DEFAULT_READ_TIMEOUT_PROP);
           // Values are in milliseconds: 20 * 1000 gives "20000".
           System.setProperty(DEFAULT_CONNECT_TIMEOUT_PROP, String.valueOf(DEFAULT_TIMEOUT_VALUE));
           System.setProperty(DEFAULT_READ_TIMEOUT_PROP, String.valueOf(DEFAULT_TIMEOUT_VALUE));
             
            // get access to the service
            SoapListener_ServiceLocator locator = new SoapListener_ServiceLocator();
            SoapListenerSoapBindingStub soap =
                    (SoapListenerSoapBindingStub) locator
                            .getSoapListenerSoap(new URL(_wsdlUri));

            // The stub gets its own 20-second call timeout, separate from the system properties.
            soap.setTimeout(DEFAULT_TIMEOUT_VALUE);

            doReport(soap, pm);
        }
        finally
        {
            // restore the previous timeout system properties, clearing those that were not set
            if (oldDefaultConnectTimeout != null)
                System.setProperty(DEFAULT_CONNECT_TIMEOUT_PROP, oldDefaultConnectTimeout);
            else
                System.clearProperty(DEFAULT_CONNECT_TIMEOUT_PROP);
            if (oldDefaultReadTimeout != null)
                System.setProperty(DEFAULT_READ_TIMEOUT_PROP, oldDefaultReadTimeout);
            else
                System.clearProperty(DEFAULT_READ_TIMEOUT_PROP);

            // done() runs even when sending fails; pm may be null.
            if (pm != null)
                pm.done();
            
        }
    }
}
