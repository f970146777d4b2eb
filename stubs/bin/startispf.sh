#!/bin/sh
# Stand-in for the ISPF gateway's startispf.sh: runs the packaging exec (BUZPKGZP and its
# positional arguments) as the Java class standin.IspfPackager on the z/OS-like JVM (zos-java,
# which the toolkit's own launcher has put on PATH).
exec zos-java standin.IspfPackager "$@"
