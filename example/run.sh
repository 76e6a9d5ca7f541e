#!/bin/bash
# Builds the library and the example, makes the caller's encrypted class and file and the update
# server's archives, serves those on localhost, and runs the example against the stand-ins.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
B=build/example
KEY=000102030405060708090a0b0c0d0e0f
rm -rf $B && mkdir -p $B/classes $B/encrypted $B/updates $B/app $B/shared
javac -cp target/classes -d $B/classes example/Example.java
openssl enc -aes-128-ecb -K $KEY -in $B/classes/Secret.class -out $B/encrypted/Secret.class
rm $B/classes/Secret.class
echo "a secret file" > $B/secret.txt
openssl enc -aes-128-ecb -K $KEY -in $B/secret.txt -out $B/secret.txt.enc
echo "auxiliary data" > $B/extras.txt
gcc -shared -fPIC -o $B/libJWNativeAPI.so stubs/JWNativeAPI.c
(cd $B && python3 -m zipfile -c updates/extras.zip extras.txt && python3 -m zipfile -c updates/linux-amd64.zip libJWNativeAPI.so)
python3 -m http.server 8765 --bind 127.0.0.1 --directory $B/updates > $B/http.log 2>&1 &
trap "kill $!" EXIT
sleep 1
java -javaagent:target/security-1.0-SNAPSHOT.jar -cp target/security-1.0-SNAPSHOT.jar:$B/classes:$B/encrypted -Djava.awt.headless=true \
    -Ddortanix.appFolder=$B/app -Ddortanix.sharedFolder=$B/shared -Ddortanix.appName=example \
    -Ddortanix.bundleName=Examples -Ddortanix.updateURL=http://localhost:8765 \
    -Ddortanix.serviceManager=$PWD/stubs/systemctl \
    Example $KEY $B/secret.txt.enc
