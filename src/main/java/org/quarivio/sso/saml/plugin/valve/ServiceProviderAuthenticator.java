/*
 * Ties the base authenticator to its Tomcat context: logout redirects under this context's path,
 * and always through the request's own Catalina response, whatever response object was passed in.
 */
package org.quarivio.sso.saml.plugin.valve;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.picketlink.identity.federation.bindings.tomcat.sp.AbstractSPFormAuthenticator;

/**
 * The SAML service-provider FORM authenticator that a web application names as a valve in its
 * META-INF/context.xml.
 */
public class ServiceProviderAuthenticator extends AbstractSPFormAuthenticator
{

   @Override
   protected String getContextPath()
   {
      // Uses the context field inherited from Tomcat's authenticator base.
      return context.getPath();
   }

   @Override
   protected void sendToLogoutPage(Request request, HttpServletResponse response, Session session) throws IOException
   {
      // request.getResponse() has the Catalina Response type, so this call resolves to the
      // overload below instead of recursing.
      sendToLogoutPage(request, request.getResponse(), session);
   }

   /**
    * Ends the session and redirects the Catalina response to the logout page.
    */
   protected void sendToLogoutPage(Request request, Response response, Session session) throws IOException
   {
      // A super call binds directly to the base implementation, so it never loops back into the
      // override above.
      super.sendToLogoutPage(request, response, session);
   }
}
