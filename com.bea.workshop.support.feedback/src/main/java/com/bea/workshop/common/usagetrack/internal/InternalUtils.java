package com.bea.workshop.common.usagetrack.internal;

import java.util.UUID;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class InternalUtils
{
    private static final String NODE = "com.bea.workshop.common.usagetrack";
    private static final String SYS_ID_KEY = "sysId";

    /**
     * Returns this installation's id: made once, then kept in the configuration area, so every
     * call and every start give the same one.
     */
    public static synchronized String getSysId()
    {
        Preferences node = ConfigurationScope.INSTANCE.getNode(NODE);
        String id = node.get(SYS_ID_KEY, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            node.put(SYS_ID_KEY, id);
            try
            {
                node.flush();
            }
            catch (BackingStoreException e)
            {
                // kept for this session only
            }
        }
        return id;
    }
}
