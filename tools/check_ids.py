#!/usr/bin/env python3
"""Checks a packaged resource file against R.java: every resource in it has the id R.java gives
it, and every R.<type>.<name> that the code (src/main/java) uses is in it.

Usage, from the repository root: python3 tools/check_ids.py target/resources.ap_
Prints each problem and exits with 1 if there is any.
"""
import os
import re
import subprocess
import sys

R_JAVA = 'src/main/java/com/evdarix/tq/R.java'

r_ids = {}
rtype = None
for line in open(R_JAVA):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        rtype = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
    if m and rtype != 'styleable':
        r_ids[(rtype, m.group(1))] = int(m.group(2))

dump = subprocess.run(['aapt', 'dump', 'resources', sys.argv[1]], capture_output=True, text=True, check=True).stdout
apk_ids = {}
for m in re.finditer(r'spec resource 0x([0-9a-f]{8}) [\w.]+:(\w+)/([\w.]+):', dump):
    apk_ids[(m.group(2), m.group(3).replace('.', '_'))] = int(m.group(1), 16)

problems = []
for key, value in sorted(apk_ids.items()):
    if key not in r_ids:
        problems.append('%s/%s is packaged as 0x%08x but R.java lacks it' % (key + (value,)))
    elif r_ids[key] != value:
        problems.append('%s/%s is packaged as 0x%08x, R.java says 0x%08x' % (key + (value, r_ids[key])))

used = set()
for root, dirs, files in os.walk('src/main/java'):
    for file in files:
        if file.endswith('.java') and os.path.join(root, file) != R_JAVA:
            text = open(os.path.join(root, file), encoding='utf-8', errors='replace').read()
            used.update(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', text))
for key in sorted(used):
    if key in r_ids and key not in apk_ids:
        problems.append('%s/%s is used by the code but not packaged' % key)

for p in problems:
    print(p)
sys.exit(1 if problems else 0)
