/*
 * Works out the conf directory under the server home.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

public class SDDataManager
{
    private static SDDataManager instance = new SDDataManager();

    public static SDDataManager getInstance()
    {
        return instance;
    }

    /** The conf folder of the server home (system property server.home, else the working directory). */
    public String getConfDir()
    {
        // server.home takes precedence over user.dir. Either way, "conf" is appended with the
        // platform's file separator.
        return System.getProperty("server.home", System.getProperty("user.dir")) + File.separator + "conf";
    }
}
