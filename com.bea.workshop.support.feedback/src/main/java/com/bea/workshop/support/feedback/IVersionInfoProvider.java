package com.bea.workshop.support.feedback;

import java.util.Calendar;

/**
 * This exension point provides support for version/build information for a
 * product.
 * <p>
 * Integrators of Crashweb can provide an implementation of this interface
 * with the correct information for their product. To enable that, the
 * integrator would add an extension like this to their product.xml:</br>
 * <code>
* <extension point="com.bea.workshop.support.feedback.VersionInfoProvider">
*  <provider class="com.example.product.ProductInfo"/>
* </extension>
 * </code>
 */
public interface IVersionInfoProvider
{
    /** Returns the product name */
    String getProductName();
    /** Returns the main product version. */
    String getProductVersion();
    /** Returns the unique build identifier for the current build version. */
    String getBuildId();
    /** Returns the date the current build was created. */
    Calendar getBuildDate();
}
