// Stand-in for the CMS's global settings: read from system properties.
package com.hp.mx.database;

public class GlobalSettings {

    public static String getProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
