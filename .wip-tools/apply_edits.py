#!/usr/bin/env python3
"""Dev tool: copy pristine pieces to OUT dir and apply every /work/tools/edits/*.py in name order.
Each edits file defines EDITS = [(piece, kind, old, new), ...]
 piece: 1..10 (BattleMenu piece number; 1 = BattleMenu.java)
 kind: 'w'  replace every whole-word/expression match of old (regex-escaped, \\b added at word ends)
       's'  replace every exact substring occurrence (must occur at least once)
       's1' replace exactly one occurrence (must occur exactly once)
       're' old is a regex (re.M), replace all (must match at least once)"""
import re, sys, os, glob
src, out = sys.argv[1], sys.argv[2]
os.makedirs(out, exist_ok=True)
txt = {}
for i in range(1, 11):
    n = 'BattleMenu.java' if i == 1 else 'BattleMenu.%d.java' % i
    p = os.path.join(src, n)
    if os.path.exists(p): txt[i] = open(p, encoding='utf-8').read()
bad = 0
for f in sorted(glob.glob('/work/tools/edits/*.py')):
    g = {}
    try: exec(open(f, encoding='utf-8').read(), g)
    except Exception as e: print('EDITFILE ERROR %s: %s' % (f, e)); bad += 1; continue
    for e in g.get('EDITS', []):
        piece, kind, old, new = e
        t = txt[piece]
        if kind == 'w':
            pat = re.escape(old)
            if re.match(r'\w', old): pat = r'(?:(?<=this\.)|(?<=BattleMenu\.)|(?<![\w.]))' + pat
            if re.search(r'\w$', old): pat = pat + r'\b'
            t2, k = re.subn(pat, lambda m: new, t)
        elif kind == 's':
            k = t.count(old); t2 = t.replace(old, new)
        elif kind == 's1':
            k = t.count(old); t2 = t.replace(old, new) if k == 1 else t
            if k != 1: print('EDIT %s P%d s1 %r occurs %d times' % (os.path.basename(f), piece, old[:60], k)); bad += 1; continue
        elif kind == 're':
            t2, k = re.subn(old, new, t, flags=re.M)
        else: raise SystemExit('bad kind ' + kind)
        if k == 0: print('EDIT %s P%d %s %r: no match' % (os.path.basename(f), piece, kind, old[:60])); bad += 1
        txt[piece] = t2
for i, t in txt.items():
    open(os.path.join(out, 'BattleMenu.java' if i == 1 else 'BattleMenu.%d.java' % i), 'w', encoding='utf-8').write(t)
print('edits applied, %d problems' % bad)
