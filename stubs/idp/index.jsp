<%--
  Stand-in for a SAML 1.1 identity provider, a sign-in service that is not rebuilt here: it asks
  for nothing but a user name, checks no password and signs nothing. It sends the browser back to
  target with a SAMLResponse asserting that name, Base64-encoded and raw-deflated.
--%>
<%@ page contentType="text/html; charset=UTF-8" import="java.io.ByteArrayOutputStream, java.net.URLEncoder, java.nio.charset.StandardCharsets, java.time.Instant, java.util.Base64, java.util.UUID, java.util.zip.Deflater, java.util.zip.DeflaterOutputStream" %>
<%
    String target = request.getParameter("target") == null ? "/" : request.getParameter("target");
    String user = request.getParameter("user");
    if (user == null || user.isEmpty()) {
%>
<html>
<body>
<form method="get">
    <input type="hidden" name="target" value="<%= target.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") %>">
    User name: <input name="user"> <input type="submit" value="Sign in">
</form>
</body>
</html>
<%
        return;
    }
    String now = Instant.now().toString();
    String name = user.replace("&", "&amp;").replace("<", "&lt;");
    String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" ResponseID=\"_" + UUID.randomUUID()
            + "\" MajorVersion=\"1\" MinorVersion=\"1\" IssueInstant=\"" + now + "\">"
            + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" AssertionID=\"_" + UUID.randomUUID()
            + "\" MajorVersion=\"1\" MinorVersion=\"1\" Issuer=\"idp\" IssueInstant=\"" + now + "\">"
            + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" AuthenticationInstant=\""
            + now + "\"><saml:Subject><saml:NameIdentifier>" + name + "</saml:NameIdentifier></saml:Subject>"
            + "</saml:AuthenticationStatement></saml:Assertion></samlp:Response>";
    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
        deflater.write(xml.getBytes(StandardCharsets.UTF_8));
    }
    String samlResponse = Base64.getEncoder().encodeToString(deflated.toByteArray());
    response.sendRedirect(target + (target.contains("?") ? "&" : "?") + "SAMLResponse="
            + URLEncoder.encode(samlResponse, StandardCharsets.UTF_8));
%>
