/*
 * Unit tests for the authenticator's extended authentication decision, run against Mockito mocks
 * of a Tomcat request and response. Each test builds a RestoringAuthenticator whose restore result
 * and request match are fixed and whose hook calls are recorded, stubs a request parameter or
 * principal, and calls doAuthenticateExtended through a wrapper. It then checks the returned
 * result name, whether register or the logout page ran, and whether a 400 error was sent. Some
 * tests also call the boolean authenticate on the same objects to see how that result maps to true
 * or false.
 */
package org.picketlink.identity.federation.bindings.tomcat.sp;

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

public class AbstractSPFormAuthenticatorTest extends TestCase {

    /**
     * Replaced by setUp before every test, so stubs added in one test never carry into the next.
     */
    private Request request;

    private Response response;

    @Override
    protected void setUp() throws Exception {
        request = mock(Request.class);
        response = mock(Response.class);
        // Context and session are stubbed because unstubbed Mockito methods return null; code that
        // asks for the login config or creates a session gets a real object instead.
        Context context = mock(Context.class);
        when(request.getContext()).thenReturn(context);
        // A freshly built LoginConfig rather than a mock, so its getters return real default
        // values.
        when(context.getLoginConfig()).thenReturn(new LoginConfig());
        when(request.getSessionInternal(true)).thenReturn(mock(Session.class));
    }

    /**
     * With matches left true, the restore result drives the outcome:
     * PASSED_CONSTRAINTS_NEED_REFRESH must come back unchanged, the principal is registered, no
     * 400 is sent, and authenticate must count that result as success.
     */
    public void testRestoredRequestKeepsConstraintsRefresh() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED_CONSTRAINTS_NEED_REFRESH");

        assertEquals("PASSED_CONSTRAINTS_NEED_REFRESH", authenticator.authenticateExtended(request, response));
        assertTrue(authenticator.registered);
        verify(response, never()).sendError(HttpServletResponse.SC_BAD_REQUEST);

        assertTrue(authenticator.authenticate(request, response));
    }

    public void testRestoredRequestPassed() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED");

        assertEquals("PASSED", authenticator.authenticateExtended(request, response));
        verify(response, never()).sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * A FAILED restore must send 400 Bad Request exactly once by the time of the verify, and the
     * boolean authenticate must then report false.
     */
    public void testRestoreFailureSendsBadRequest() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("FAILED");

        assertEquals("FAILED", authenticator.authenticateExtended(request, response));
        verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST);
        assertFalse(authenticator.authenticate(request, response));
    }

    /**
     * Setting matches to false and supplying a deflated SAMLResponse parameter exercises the SAML
     * 1.1 response path; a NEED_REFRESH restore result must still pass through as is, with the
     * user registered.
     */
    public void testSaml11ResponseKeepsConstraintsRefresh() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED_CONSTRAINTS_NEED_REFRESH");
        authenticator.matches = false;
        when(request.getParameter("SAMLResponse")).thenReturn(saml11Response());

        assertEquals("PASSED_CONSTRAINTS_NEED_REFRESH", authenticator.authenticateExtended(request, response));
        assertTrue(authenticator.registered);
        assertTrue(authenticator.authenticate(request, response));
    }

    public void testSaml11ResponsePassedWhenRestorePassed() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED");
        authenticator.matches = false;
        when(request.getParameter("SAMLResponse")).thenReturn(saml11Response());

        assertEquals("PASSED", authenticator.authenticateExtended(request, response));
        assertTrue(authenticator.registered);
    }

    /**
     * A FAILED restore must not fail a readable SAML response: PASSED is expected and the user is
     * still registered.
     */
    public void testSaml11ResponsePassedWhenRestoreFailed() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("FAILED");
        authenticator.matches = false;
        when(request.getParameter("SAMLResponse")).thenReturn(saml11Response());

        assertEquals("PASSED", authenticator.authenticateExtended(request, response));
        assertTrue(authenticator.registered);
    }

    /**
     * Same SAML path, but the parameter is only Base64-encoded; the test expects FAILED, a single
     * 400 and no registration.
     */
    public void testUnreadableSamlResponseSendsBadRequest() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED");
        authenticator.matches = false;
        // Base64 of XML that was never deflated, so inflating it fails.
        when(request.getParameter("SAMLResponse")).thenReturn(
                Base64.getEncoder().encodeToString("<samlp:Response/>".getBytes(StandardCharsets.UTF_8)));

        assertEquals("FAILED", authenticator.authenticateExtended(request, response));
        verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST);
        assertFalse(authenticator.registered);
    }

    /**
     * A non-null user principal must give PASSED even though restore would return FAILED, and
     * register must not be called.
     */
    public void testAlreadyAuthenticatedRequestPassed() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("FAILED");
        authenticator.matches = false;
        when(request.getUserPrincipal()).thenReturn(mock(Principal.class));

        assertEquals("PASSED", authenticator.authenticateExtended(request, response));
        assertFalse(authenticator.registered);
    }

    /**
     * LLO set to true must run the logout page hook, and both calls then report failure: FAILED,
     * then false.
     */
    public void testLocalLogoutFailed() throws Exception {
        RestoringAuthenticator authenticator = new RestoringAuthenticator("PASSED");
        authenticator.matches = false;
        when(request.getParameter("LLO")).thenReturn("true");

        assertEquals("FAILED", authenticator.authenticateExtended(request, response));
        assertTrue(authenticator.loggedOut);
        assertFalse(authenticator.authenticate(request, response));
    }

    /**
     * Test double that swaps the base class hooks for fixed answers and flags, so only the base
     * class decision logic runs and the flags show which hooks it reached.
     */
    private static class RestoringAuthenticator extends AbstractSPFormAuthenticator {
        private final AuthenticationResult restoreResult;

        private boolean registered;

        private boolean matches = true;

        private boolean loggedOut;

        RestoringAuthenticator(String restoreResult) {
            // valueOf throws IllegalArgumentException for a name not in AuthenticationResult, so a
            // mistyped name fails at construction.
            this.restoreResult = AuthenticationResult.valueOf(restoreResult);
        }

        String authenticateExtended(Request request, HttpServletResponse response) throws IOException {
            // Wraps the inherited doAuthenticateExtended and returns the enum constant's name, so
            // the tests compare plain strings.
            return doAuthenticateExtended(request, response).name();
        }

        @Override
        protected String getContextPath() {
            return "/portal";
        }

        @Override
        protected boolean matchRequest(Request request) {
            // Tests for SAML responses, existing principals and logout set this to false before
            // calling.
            return matches;
        }

        @Override
        protected void sendToLogoutPage(Request request, HttpServletResponse response, Session session) {
            loggedOut = true;
        }

        @Override
        public AuthenticationResult restoreRequest(Request request, Session session) {
            // Ignores the request and session and returns the result chosen in the constructor.
            return restoreResult;
        }

        @Override
        public void register(Request request, HttpServletResponse response, Principal principal, String authType, String username,
                String password) {
            // Records only that registration happened; the principal, auth type and credentials
            // are discarded.
            registered = true;
        }
    }

    /**
     * Builds a minimal SAML 1.1 protocol Response holding one assertion with an authentication
     * statement and subject, compresses it with raw DEFLATE and Base64-encodes it; the SAML tests
     * expect this form to be read, unlike the plain Base64 in the unreadable-response test.
     */
    private static String saml11Response() throws IOException {
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" "
                + "ResponseID=\"_response1\" MajorVersion=\"1\" MinorVersion=\"1\" IssueInstant=\"2026-01-01T00:00:00Z\">"
                + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" "
                + "AssertionID=\"_assertion1\" MajorVersion=\"1\" MinorVersion=\"1\" Issuer=\"idp\" IssueInstant=\"2026-01-01T00:00:00Z\">"
                + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" "
                + "AuthenticationInstant=\"2026-01-01T00:00:00Z\">"
                + "<saml:Subject><saml:NameIdentifier>john</saml:NameIdentifier></saml:Subject>"
                + "</saml:AuthenticationStatement></saml:Assertion></samlp:Response>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The second Deflater argument, nowrap true, writes raw DEFLATE with no zlib header or
        // checksum.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            deflater.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // toByteArray runs only after try-with-resources has closed the stream, which finishes
        // compression; reading earlier would miss the final DEFLATE block.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
