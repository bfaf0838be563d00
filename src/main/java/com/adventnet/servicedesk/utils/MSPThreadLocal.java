/*
 * Keeps one HashMap per thread, so code far from the servlet can read the current request's
 * details without being passed them.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Holds the account details of the request that this thread serves, by key: "1" account id
 * ("0" is all accounts), "10" page, "11" is admin, "12" page parameters, "13" technician's
 * accounts, "14" may view all, "15" request, "17" its SDRequestWrapper.
 */
public class MSPThreadLocal
{
    private static final ThreadLocal<HashMap> RESOURCES = new ThreadLocal<HashMap>();

    public static HashMap get()
    {
        return RESOURCES.get();
    }

    public static void set(HashMap resources)
    {
        RESOURCES.set(resources);
    }

    public static Long getAccountId()
    {
        // Throws NullPointerException if set was not called on this thread. Throws
        // NumberFormatException when key "1" is absent or not a number.
        return Long.valueOf((String) get().get("1"));
    }
}
