#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml so that aapt gives every resource the project (and the
pull-to-refresh library merged with it) defines the id that the committed R.java names.
Run from the project's root after `mvn generate-sources` has unpacked the library:
    python3 tools/pin-resources.py src/main/res target/pulltorefresh/res
"""
import glob, os, re, sys

r_java = open('src/main/java/com/syrevio/luzhoulj/R.java', encoding='utf-8').read()
ids = {}
for m in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', r_java, re.S):
    for name, value in re.findall(r'int (\w+) = (\d+);', m.group(2)):
        ids[(m.group(1), name)] = int(value)

out = os.path.join(sys.argv[1], 'values')
defined, layout_ids, value_ids, dotted = set(), set(), set(), {}
for res in sys.argv[1:]:
    for path in glob.glob(os.path.join(res, '*', '*.*')):
        folder, name = os.path.basename(os.path.dirname(path)), os.path.basename(path)
        kind = folder.split('-')[0]
        if kind != 'values':
            defined.add((kind, name.split('.')[0]))
            if kind == 'layout':
                layout_ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()))
            continue
        if os.path.abspath(path) in (os.path.abspath(os.path.join(out, n)) for n in ('public.xml', 'ids.xml')):
            continue
        text = open(path, encoding='utf-8').read()
        for tag, attrs in re.findall(r'<(string-array|integer-array|array|string|color|dimen|style|attr|item|enum|flag)\b([^>]*)>', text):
            name = re.search(r'name="([\w.]+)"', attrs)
            if not name:
                continue
            kind = re.search(r'type="(\w+)"', attrs)
            kind = kind.group(1) if kind else {'string-array': 'array', 'integer-array': 'array', 'enum': 'id', 'flag': 'id'}.get(tag, tag)
            if tag == 'item' and 'type=' not in attrs:
                continue
            dotted[name.group(1).replace('.', '_')] = name.group(1)
            defined.add((kind, name.group(1).replace('.', '_')))
            if kind == 'id':
                value_ids.add(name.group(1))

for name in layout_ids - value_ids:
    defined.add(('id', name))
pinned = sorted((ids[k], k) for k in defined if k in ids)
with open(os.path.join(out, 'ids.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(n for n in layout_ids - value_ids if ('id', n) in ids):
        f.write('    <item type="id" name="%s" />\n' % name)
    f.write('</resources>\n')
with open(os.path.join(out, 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin-resources.py: the ids R.java names. -->\n<resources>\n')
    for value, (kind, name) in pinned:
        f.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (kind, dotted.get(name, name), value))
    f.write('</resources>\n')
missing = sorted(k for k in defined if k not in ids)
if missing:
    print('not in R.java (left to aapt):', ' '.join('%s/%s' % k for k in missing))
