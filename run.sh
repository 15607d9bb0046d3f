#!/usr/bin/env bash
# Starts Tomcat 10.1.59 in the foreground on port 8080 with the valve in its lib/, the example
# application as /app and the stand-in identity provider as /idp.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
tomcat=target/apache-tomcat-10.1.59
if [ ! -d "$tomcat" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
        -Dartifact=org.apache.tomcat:tomcat:10.1.59:tar.gz -DoutputDirectory=target
fi
cp target/*.jar "$tomcat/lib/"
rm -rf "$tomcat/webapps/app" "$tomcat/webapps/idp" "$tomcat/work/Catalina/localhost/app" "$tomcat/work/Catalina/localhost/idp"
cp -r example/app "$tomcat/webapps/app"
cp -r stubs/idp "$tomcat/webapps/idp"
exec "$tomcat/bin/catalina.sh" run
