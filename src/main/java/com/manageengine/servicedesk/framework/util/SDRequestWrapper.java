/*
 * Wraps a request and passes every call through to it; the handlers read request parameters
 * through this wrapper.
 */
package com.manageengine.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SDRequestWrapper extends HttpServletRequestWrapper
{
    public SDRequestWrapper(HttpServletRequest request)
    {
        super(request);
    }
}
