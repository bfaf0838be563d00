/* Stand-in for the security framework's SecurityUtil: makes a JAXP DocumentBuilder. */
package com.adventnet.iam.security;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SecurityUtil
{
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, Object options) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        return factory.newDocumentBuilder();
    }
}
