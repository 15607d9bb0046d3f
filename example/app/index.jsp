<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<p>Signed in as <%= request.getRemoteUser() %> (<%= request.getMethod() %>)</p>
</body>
</html>
