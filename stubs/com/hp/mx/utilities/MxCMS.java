// Stand-in for the CMS's platform facts.
package com.hp.mx.utilities;

public class MxCMS {

    /** The OS that the CMS runs on: the system property mx.cms.os where set, else os.name. */
    public static boolean isWindows() {
        return System.getProperty("mx.cms.os", System.getProperty("os.name")).startsWith("Windows");
    }
}
