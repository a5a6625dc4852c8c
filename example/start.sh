#!/usr/bin/env bash
# Starts the platform stand-in (log: target/platform.log), then the example app on port 8080
# (log: target/example.log). Ctrl-C stops both.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -Pexample compile
mvn -B -q -Pexample exec:java -Dexec.mainClass=cn.melvoza.stubs.PlatformStub > target/platform.log 2>&1 &
platform=$!
trap 'kill $platform' EXIT
until grep -q "stand-in is up" target/platform.log; do kill -0 $platform; sleep 1; done
mvn -B -q -Pexample exec:java -Dexec.mainClass=cn.melvoza.example.ExampleApp 2>&1 | tee target/example.log
