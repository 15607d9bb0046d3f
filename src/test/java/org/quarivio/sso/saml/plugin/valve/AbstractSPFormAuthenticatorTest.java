/*
 * Unit tests for the service provider authenticator's extended authentication decision, driven
 * through Mockito mocks of a Tomcat request and response. A RestoringAuthenticator subclass fixes
 * the restore result and request match and records whether register or the logout page ran. Each
 * test stubs a SAMLResponse, LLO parameter or user principal, calls doAuthenticateExtended, and
 * checks the result name, those flags and any 400 error. Some tests follow with the boolean
 * authenticate on the same objects to check that the result maps to the expected true or false.
 */
package org.quarivio.sso.saml.plugin.valve;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import junit.framework.TestCase;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.tomcat.util.descriptor.web.LoginConfig;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class AbstractSPFormAuthenticatorTest extends TestCase
{

   /**
    * Recreated by setUp before each test, so stubs never carry from one test into the next.
    */
   private Request request;

   private Response response;

   @Override
   protected void setUp() throws Exception
   {
      request = mock(Request.class);
      response = mock(Response.class);
      // Stubbed because unstubbed Mockito methods return null; code that reads the login config or
      // creates a session receives a real object.
      Context context = mock(Context.class);
      when(request.getContext()).thenReturn(context);
      when(context.getLoginConfig()).thenReturn(new LoginConfig());
      when(request.getSessionInternal(true)).thenReturn(mock(Session.class));
   }

   public void testRestoredRequestKeepsConstraintsRefresh() throws Exception
   {
      // With matches left at true the restore result decides: NEED_REFRESH must pass through
      // unchanged, register runs, no 400 is sent, and authenticate must then return true.
      RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED_CONSTRAINTS_NEED_REFRESH");

      assertEquals("PASSED_CONSTRAINTS_NEED_REFRESH", authenticator.authenticateExtended(request, response));
      assertTrue(authenticator.registered);
      verify(response, never()).sendError(HttpServletResponse.SC_BAD_REQUEST);

      assertTrue(authenticator.authenticate(request, response));
   }

   public void testRestoredRequestPassed() throws Exception
   {
      RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED");

      assertEquals("PASSED", authenticator.authenticateExtended(request, response));
      verify(response, never()).sendError(HttpServletResponse.SC_BAD_REQUEST);
   }

   /**
    * FAILED from restore must produce one 400 Bad Request by the time of the verify, and
    * authenticate must return false.
    */
   public void testRestoreFailureSendsBadRequest() throws Exception
   {
      RestoringAuthenticator authenticator = new RestoringAuthenticator("FAILED");

      assertEquals("FAILED", authenticator.authenticateExtended(request, response));
      verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST);
      assertFalse(authenticator.authenticate(request, response));
   }

   /**
    * matches false plus a deflated SAMLResponse parameter selects the SAML 1.1 path; NEED_REFRESH
    * from restore must still be returned as is, with registration.
    */
   public void testSaml11ResponseKeepsConstraintsRefresh() throws Exception
   {
      RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED_CONSTRAINTS_NEED_REFRESH");
      authenticator.matches = false;
      when(request.getParameter("SAMLResponse")).thenReturn(saml11Response());

      assertEquals("PASSED_CONSTRAINTS_NEED_REFRESH", authenticator.authenticateExtended(request, response));
      assertTrue(authenticator.registered);
      assertTrue(authenticator.authenticate(request, response));
   }

   public void testSaml11ResponsePassedWhenRestorePassed() throws Exception
   {
      RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED");
      authenticator.matches = false;
      when(request.getParameter("SAMLResponse")).thenReturn(saml11Response());

      assertEquals("PASSED", authenticator.authenticateExtended(request, response));
      assertTrue(authenticator.registered);
   }

   /**
    * Even when restore returns FAILED, a readable SAML response must yield PASSED and register the
    * user.
    */
   public void testSaml11ResponsePassedWhenRestoreFailed() throws Exception
   {
      RestoringAuthenticator authenticator = new RestoringAuthenticator("FAILED");
      authenticator.matches = false;
      when(request.getParameter("SAMLResponse")).thenReturn(saml11Response());

      assertEquals("PASSED", authenticator.authenticateExtended(request, response));
      assertTrue(authenticator.registered);
   }

   /**
    * An existing user principal must give PASSED without calling register, overriding the FAILED
    * restore result.
    */
   public void testAlreadyAuthenticatedRequestPassed() throws Exception
   {
      RestoringAuthenticator authenticator = new RestoringAuthenticator("FAILED");
      authenticator.matches = false;
      when(request.getUserPrincipal()).thenReturn(mock(Principal.class));

      assertEquals("PASSED", authenticator.authenticateExtended(request, response));
      assertFalse(authenticator.registered);
   }

   /**
    * LLO set to true must call the logout page hook; the extended result is FAILED and
    * authenticate returns false.
    */
   public void testLocalLogoutFailed() throws Exception
   {
      RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED");
      authenticator.matches = false;
      when(request.getParameter("LLO")).thenReturn("true");

      assertEquals("FAILED", authenticator.authenticateExtended(request, response));
      assertTrue(authenticator.loggedOut);
      assertFalse(authenticator.authenticate(request, response));
   }

   /**
    * Replaces the base class hooks with fixed answers and flags so only the base class decision
    * logic runs.
    */
   private static class RestoringAuthenticator extends ServiceProviderAuthenticator
   {
      private final AuthenticationResult restoreResult;

      private boolean registered;

      private boolean matches = true;

      private boolean loggedOut;

      RestoringAuthenticator(String restoreResult)
      {
         // valueOf throws IllegalArgumentException for unknown names, so a mistyped result fails
         // at construction.
         this.restoreResult = AuthenticationResult.valueOf(restoreResult);
      }

      String authenticateExtended(Request request, HttpServletResponse response) throws IOException
      {
         // Exposes the inherited doAuthenticateExtended and returns the enum constant's name for
         // string assertions.
         return doAuthenticateExtended(request, response).name();
      }

      @Override
      protected boolean matchRequest(Request request)
      {
         // Set to false by the SAML-response, principal and logout tests before calling.
         return matches;
      }

      @Override
      protected void sendToLogoutPage(Request request, Response response, Session session)
      {
         loggedOut = true;
      }

      @Override
      public AuthenticationResult restoreRequest(Request request, Session session)
      {
         // Ignores its arguments and returns the constructor's choice.
         return restoreResult;
      }

      @Override
      protected void register(Request request, HttpServletResponse response, Principal principal, String authType,
            String username, String password, boolean alwaysUseSession, boolean cache)
      {
         // Only records the call; the credentials and both session and cache flags are discarded.
         registered = true;
      }
   }

   /**
    * Builds a small SAML 1.1 protocol Response with one assertion, authentication statement and
    * subject, compresses it with raw DEFLATE and Base64-encodes it, the form the SAML tests expect
    * to be read.
    */
   private static String saml11Response() throws IOException
   {
      String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" "
            + "ResponseID=\"_response1\" MajorVersion=\"1\" MinorVersion=\"1\" IssueInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" "
            + "AssertionID=\"_assertion1\" MajorVersion=\"1\" MinorVersion=\"1\" Issuer=\"idp\" IssueInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" "
            + "AuthenticationInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:Subject><saml:NameIdentifier>john</saml:NameIdentifier></saml:Subject>"
            + "</saml:AuthenticationStatement></saml:Assertion></samlp:Response>";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // nowrap true gives raw DEFLATE output without a zlib header or checksum.
      try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true)))
      {
         deflater.write(xml.getBytes(StandardCharsets.UTF_8));
      }
      // Runs after the try block has closed the stream, which finishes compression, so the final
      // DEFLATE block is included.
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
   }
}
