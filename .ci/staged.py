#!/usr/bin/env python3
"""Staged build: finds the largest set of sources under src/main/java that compiles on its own
(with stubs/src and the served jars), and writes the others into pom.xml's <excludes>.
Run from the project root after `mvn dependency:resolve`; prints the excluded files."""
import os, re, subprocess, sys, tempfile

m2 = os.path.expanduser("~/.m2/repository/org/microemu/")
cp = ":".join([m2 + "microemulator/2.0.4/microemulator-2.0.4.jar",
               m2 + "microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar",
               m2 + "microemu-jsr-120/2.0.3/microemu-jsr-120-2.0.3.jar"])
def sources(root):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith(".java"))
stubs = sources("stubs/src")
todo = set(sources("src/main/java"))
while True:
    out = tempfile.mkdtemp()
    r = subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-source", "8", "-target", "8",
                        "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW", "-implicit:none",
                        "-sourcepath", "", "-cp", cp, "-d", out] + stubs + sorted(todo),
                       capture_output=True, text=True)
    subprocess.run(["rm", "-rf", out])
    bad = set(re.findall(r"^(\S+\.java):\d+: error:", r.stderr, re.M))
    if r.returncode == 0 and not bad:
        break
    if not bad & todo:
        sys.exit("stubs do not compile:\n" + r.stderr[:3000])
    todo -= bad
excluded = sorted(os.path.relpath(f, "src/main/java") for f in set(sources("src/main/java")) - todo)
pom = open("pom.xml").read()
body = "".join("            <exclude>%s</exclude>\n" % f for f in excluded)
pom = re.sub(r"(<!-- EXCLUDES -->\n)(.*?)(          </excludes>)", lambda m: m.group(1) + body + m.group(3), pom, flags=re.S)
open("pom.xml", "w").write(pom)
print("%d built, %d excluded" % (len(todo), len(excluded)))
