#!/usr/bin/env python3
"""Dev tool (not committed): assemble BattleMenu pieces into one class.
usage: assemble.py SRC_DIR OUT_FILE   (reads BattleMenu.java, BattleMenu.2..10.java)
Keeps the first declaration of each field name (piece order P1..P10, PREFER overrides)."""
import re, sys, os
src, out = sys.argv[1], sys.argv[2]
PREFER = {}  # name -> piece index to keep
pf = os.path.join(os.path.dirname(__file__), 'prefer.txt')
if os.path.exists(pf):
    for l in open(pf):
        l = l.split('#')[0].split()
        if len(l) == 2: PREFER[l[0]] = int(l[1])
pieces = []
for i in range(1, 11):
    p = os.path.join(src, 'BattleMenu.java' if i == 1 else 'BattleMenu.%d.java' % i)
    if os.path.exists(p): pieces.append((i, open(p, encoding='utf-8').read().split('\n')))
import glob
for j, p in enumerate(sorted(glob.glob(os.path.join(src, 'BattleMenu.*.java')))):
    if re.search(r'BattleMenu\.\d+\.java$', p): continue
    pieces.append((100 + j, open(p, encoding='utf-8').read().split('\n')))

def scan(line, st):
    """update depth over a line; st = dict(depth, incomment). returns list of (pos, char) structural"""
    i = 0; n = len(line)
    while i < n:
        c = line[i]
        if st['cm']:
            if line.startswith('*/', i): st['cm'] = False; i += 2; continue
            i += 1; continue
        if line.startswith('//', i): break
        if line.startswith('/*', i): st['cm'] = True; i += 2; continue
        if c == '"' or c == "'":
            q = c; i += 1
            while i < n and line[i] != q:
                if line[i] == '\\': i += 1
                i += 1
            i += 1; continue
        if c == '{': st['d'] += 1
        elif c == '}': st['d'] -= 1
        elif c == ';': st['semi'] = st['d']
        i += 1

def code_of(text):
    text = re.sub(r'/\*.*?\*/', ' ', text, flags=re.S)
    text = re.sub(r'//[^\n]*', ' ', text)
    text = re.sub(r'"(\\.|[^"\\])*"', '""', text)
    return text

imports = []; members = []  # (piece, kind, name, sig, lines)
for pi, lines in pieces:
    st = {'d': 0, 'cm': False, 'semi': None}
    started = False; buf = []; pend = []
    for line in lines:
        if not started:
            s = line.strip()
            if s.startswith('import '):
                if s not in imports: imports.append(s)
            d0 = st['d']; scan(line, st)
            if st['d'] == 1: started = True
            continue
        d0 = st['d']; st['semi'] = None
        scan(line, st)
        if st['d'] == 0: break  # class end
        if d0 == 1 and not buf:
            s = line.strip()
            cmt_only = s.startswith('//') or s.startswith('/*') or s.startswith('*') or s == ''
            if cmt_only and st['d'] == 1 and st['semi'] is None and not (st['cm'] is False and s.startswith('/*') and False):
                pend.append(line); continue
        buf.append(line)
        if st['d'] == 1 and (st['semi'] == 1 or (d0 > 1 or '{' in code_of(line)) and not st['cm']):
            text = '\n'.join(buf); c = code_of(text).strip()
            if c == '' : pend += buf; buf = []; continue
            head = re.split(r'[={;]', c, 1)[0]
            if '(' in head:
                kind = 'method'
                m = re.search(r'(\w+)\s*\(', head); name = m.group(1)
                sig = re.sub(r'\s+', ' ', head)
            elif c.rstrip().endswith(';'):
                kind = 'field'; name = re.findall(r'\w+', head)[-1]; sig = re.sub(r'\s+', ' ', head)
            else:
                kind = 'block'; name = None; sig = head
            members.append((pi, kind, name, sig, pend + buf)); pend = []; buf = []
    if buf or [l for l in pend if l.strip()]:
        members.append((pi, 'tail', None, '', pend + buf))

keep = {}
for idx, (pi, kind, name, sig, ls) in enumerate(members):
    if kind != 'field': continue
    if name in PREFER:
        if PREFER[name] == pi and name not in keep: keep[name] = idx
    elif name not in keep: keep[name] = idx
for name, p in PREFER.items():
    if name not in keep:
        for idx, m in enumerate(members):
            if m[1] == 'field' and m[2] == name: keep[name] = idx; break
def norm(sig):
    s = re.sub(r'\b(public|private|protected|final)\b', '', sig)
    return ' '.join(s.split())
warn = []
for idx, (pi, kind, name, sig, ls) in enumerate(members):
    if kind == 'field' and keep[name] != idx:
        k = members[keep[name]]
        if norm(k[3]) != norm(sig):
            warn.append('conflict %s: kept P%d "%s" dropped P%d "%s"' % (name, k[0], k[3].strip(), pi, sig.strip()))
o = []
for s in imports: o.append(s)
o.append('')
o.append('public class BattleMenu {')
for idx, (pi, kind, name, sig, ls) in enumerate(members):
    if kind == 'field' and keep[name] != idx: continue
    o.extend(ls)
o.append('}')
open(out, 'w', encoding='utf-8').write('\n'.join(o) + '\n')
for w in warn: print(w, file=sys.stderr)
print('members %d fields kept %d' % (len(members), len(keep)), file=sys.stderr)
