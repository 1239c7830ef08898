#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml (every R.id that the code or a layout names) and
src/main/res/values/public.xml: every resource defined under src/main/res gets the id
that R.java gives it, so the built resources and R.java cannot drift.
Run it after adding or removing a resource or an R.id use: python3 tools/gen_public.py"""
import os
import re
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/obvotix/ble/mydo/R.java")

ids = {}
kind = None
for line in open(R_JAVA, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

defined = set()
for top, _, files in os.walk(os.path.join(ROOT, "src/main/java")):
    for name in files:
        text = open(os.path.join(top, name), encoding="utf-8").read()
        defined.update(("id", n) for n in re.findall(r"\bR\.id\.(\w+)", text))
for folder in sorted(os.listdir(RES)):
    base = folder.split("-")[0]
    path = os.path.join(RES, folder)
    for name in sorted(os.listdir(path)):
        text = open(os.path.join(path, name), encoding="utf-8").read()
        if base == "values":
            if name in ("public.xml", "ids.xml"):
                continue
            for tag, res_name in re.findall(r"<(string|color|dimen|style|attr|integer|bool)\s+name=\"([\w.]+)\"", text):
                defined.add((tag, res_name.replace(".", "_")))
            for res_type, res_name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"(\w+)\"", text):
                defined.add((res_type, res_name))
            for res_type, res_name in re.findall(r"<item\s+name=\"(\w+)\"\s+type=\"(\w+)\"", text):
                defined.add((res_name, res_type))
        else:
            defined.add((base, name.split(".")[0]))
        defined.update(("id", n) for n in re.findall(r"@\+id/(\w+)", text))

missing = sorted(d for d in defined if d not in ids)
if missing:
    sys.exit("not in R.java: " + ", ".join("%s/%s" % d for d in missing))
with open(os.path.join(RES, "values/ids.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(n for t, n in defined if t == "id"):
        out.write('    <item type="id" name="%s"/>\n' % name)
    out.write("</resources>\n")
with open(os.path.join(RES, "values/public.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for res_type, name in sorted(defined, key=lambda d: ids[d]):
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (res_type, name, ids[(res_type, name)]))
    out.write("</resources>\n")
print("public.xml: %d resources" % len(defined))
