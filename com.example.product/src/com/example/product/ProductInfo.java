/*
 * Answers each version query with a fixed value; only the build date is made anew on each call, so
 * a caller changing it affects no later call.
 */
package com.example.product;

import com.bea.workshop.support.feedback.IVersionInfoProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The example product's version data, sent with every report.
 */
public class ProductInfo implements IVersionInfoProvider
{
    public String getProductName()
    {
        return "Example Studio";
    }

    public String getProductVersion()
    {
        return "2.1";
    }

    public String getBuildId()
    {
        return "EX-2107";
    }

    public Calendar getBuildDate()
    {
        // GregorianCalendar counts months from zero, hence the Calendar constant rather than a
        // plain number.
        return new GregorianCalendar(2026, Calendar.NOVEMBER, 30);
    }
}
