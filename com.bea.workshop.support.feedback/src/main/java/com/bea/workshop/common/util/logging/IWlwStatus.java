package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;

/**
 * A status logged by the product's own code. Only a fatal one is an error caught at the top level.
 */
public interface IWlwStatus extends IStatus
{
    boolean isFatal();
}
