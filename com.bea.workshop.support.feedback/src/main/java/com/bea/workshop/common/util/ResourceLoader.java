package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads a class's strings from the properties file beside it (Foo.properties for Foo.class).
 */
public class ResourceLoader
{
    private final ResourceBundle _bundle;

    public ResourceLoader(Class<?> owner)
    {
        _bundle = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(),
                owner.getClassLoader());
    }

    /**
     * Returns the string for key, with {0}, {1}... replaced by args when any are given.
     */
    public String resource(String key, Object... args)
    {
        String value = _bundle.getString(key);
        return args.length == 0 ? value : MessageFormat.format(value, args);
    }
}
