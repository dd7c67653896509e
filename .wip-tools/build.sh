#!/bin/bash
# Dev build (not committed): pristine pieces + edits + extras -> one BattleMenu; compile everything.
# usage: build.sh [--materialize]   (materialize writes the merged BattleMenu.java into main and removes pieces)
set -u
M=/work/main; B=/work/build
rm -rf $B/pieces $B/src $B/classes; mkdir -p $B/pieces $B/src $B/classes
python3 /work/tools/apply_edits.py $M/src/main/java $B/pieces
for f in /work/tools/extra/*.java; do [ -e "$f" ] || continue; n=$(basename $f .java); cp $f $B/pieces/BattleMenu.$n.java; done
python3 /work/tools/assemble.py $B/pieces $B/src/BattleMenu.java 2> $B/assemble.log; tail -1 $B/assemble.log
for f in $M/src/main/java/*.java; do case $(basename $f) in BattleMenu*) ;; *) cp $f $B/src/;; esac; done
STUBS=""; [ -d $M/stubs ] && STUBS=$(find $M/stubs -name '*.java')
CP=$(cat /tmp/deps/cp.txt)
javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xmaxerrs 5000 -cp "$CP" -d $B/classes $B/src/*.java $STUBS > $B/javac.log 2>&1
echo "javac rc=$? errors: $(grep -c ': error:' $B/javac.log)"
