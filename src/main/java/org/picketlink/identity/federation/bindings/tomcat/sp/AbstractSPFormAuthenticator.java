/*
 * Decides how each request is signed in, checking cases in a fixed order. A request matching the
 * saved one after sign-in is restored. An LLO=true parameter expires the session and redirects to
 * the logout page. A request with a principal passes. A SAMLResponse parameter is decoded,
 * inflated and parsed for its first NameIdentifier, which becomes the principal. Anything else
 * goes to Tomcat's FORM handling. Subclasses supply the context path used in the logout redirect.
 */
package org.picketlink.identity.federation.bindings.tomcat.sp;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.Session;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * FORM authenticator of a SAML service provider. A request that carries a SAML 1.1 response signs
 * its user in under the asserted name; other requests go through Tomcat's FORM login.
 */
public abstract class AbstractSPFormAuthenticator extends FormAuthenticator {

    /**
     * Matched together with the local name NameIdentifier, so elements of that name from other
     * namespaces are ignored.
     */
    private static final String SAML11_ASSERTION_NS = "urn:oasis:names:tc:SAML:1.0:assertion";

    @Override
    protected AuthenticationResult doAuthenticateExtended(Request request, HttpServletResponse response) throws IOException {
        if (matchRequest(request)) {
            // Back at the saved request after signing in: put it back in place of this one.
            register(request, response, request.getUserPrincipal(), request.getAuthType(), null, null);
            // Passing true creates the session if it is missing, so restoreRequest always gets a
            // session.
            AuthenticationResult result = restoreRequest(request, request.getSessionInternal(true));
            if (result == AuthenticationResult.FAILED) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
            return result;
        }
        // The logout check comes before the principal check, so a signed-in user can still log
        // out; FAILED stops the request here.
        if ("true".equals(request.getParameter("LLO"))) {
            sendToLogoutPage(request, response, request.getSessionInternal(true));
            return AuthenticationResult.FAILED;
        }
        // A request that is already authenticated skips SAML parsing entirely.
        if (request.getUserPrincipal() != null) {
            return AuthenticationResult.PASSED;
        }
        String samlResponse = request.getParameter("SAMLResponse");
        if (samlResponse != null) {
            // Null covers bad Base64, bad deflate data, unparsable XML, and a missing or empty
            // name; each ends in a 400.
            String name = nameIdentifier(samlResponse);
            if (name == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return AuthenticationResult.FAILED;
            }
            // The principal carries the name only, with no roles, and is registered under this
            // authenticator's auth method with a null password.
            register(request, response, new GenericPrincipal(name), getAuthMethod(), name, null);
            AuthenticationResult result = restoreRequest(request, request.getSessionInternal(true));
            // With no saved request the response alone signs the user in.
            return result == AuthenticationResult.FAILED ? AuthenticationResult.PASSED : result;
        }
        // Only requests with no saved match, no logout flag, no principal and no SAMLResponse
        // reach the FORM login.
        return super.doAuthenticateExtended(request, response);
    }

    /**
     * The context path that the logout page lies under.
     */
    protected abstract String getContextPath();

    /**
     * Ends the session and redirects to the logout page.
     */
    protected void sendToLogoutPage(Request request, HttpServletResponse response, Session session) throws IOException {
        // The session is expired before the redirect, so it is already gone when the browser loads
        // the logout page.
        session.expire();
        // A context path of "/app" gives "/app/logout.html", and the root context "" gives
        // "/logout.html".
        response.sendRedirect(getContextPath() + "/logout.html");
    }

    /**
     * The first SAML 1.x NameIdentifier of a Base64-encoded, raw-deflated response, or null when
     * it can't be read or names nobody.
     */
    private static String nameIdentifier(String samlResponse) {
        // Inflater(true) reads raw DEFLATE data with no zlib header or checksum;
        // try-with-resources closes the stream on every path.
        try (InputStream xml = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(samlResponse)),
                new Inflater(true))) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getElementsByTagNameNS would match nothing.
            factory.setNamespaceAware(true);
            NodeList names = factory.newDocumentBuilder().parse(xml).getElementsByTagNameNS(SAML11_ASSERTION_NS, "NameIdentifier");
            // getTextContent joins all descendant text of the first match in document order.
            String name = names.getLength() == 0 ? null : names.item(0).getTextContent();
            // An empty name counts as no name.
            return name == null || name.isEmpty() ? null : name;
        } catch (IllegalArgumentException | IOException | ParserConfigurationException | SAXException e) {
            return null;
        }
    }
}
