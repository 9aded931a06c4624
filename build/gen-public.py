#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that res/ defines to its number in R.java,
and values/ids.xml: the ids that layouts declare with @+id, which aapt needs as values before it can pin them.
Run from the project root after adding resources: python3 build/gen-public.py"""
import os, re, sys, xml.etree.ElementTree as ET

RJAVA = "src/main/java/com/ixsania/sleep/R.java"
RES = "src/main/res"
numbers, kind = {}, None
for line in open(RJAVA, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        numbers[(kind, m.group(1))] = m.group(2)

defined, layout_ids, value_ids = set(), set(), set()
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "array": "array", "string-array": "array",
              "integer-array": "array", "style": "style", "attr": "attr", "bool": "bool", "integer": "integer",
              "drawable": "drawable", "plurals": "plurals"}
for folder in sorted(os.listdir(RES)):
    base = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        path = os.path.join(RES, folder, name)
        if base == "values":
            if name in ("public.xml", "ids.xml"):
                continue
            for el in ET.parse(path).getroot().iter():
                tag = el.tag
                if tag == "item" and el.get("type"):
                    defined.add((el.get("type"), el.get("name")))
                    if el.get("type") == "id":
                        value_ids.add(el.get("name"))
                elif tag in VALUE_TAGS and el.get("name") and (tag != "attr" or el.get("format") or len(el)):
                    defined.add((VALUE_TAGS[tag], el.get("name")))
        else:
            defined.add((base, name.split(".")[0]))
            if name.endswith(".xml"):
                for m in re.finditer(r'@\+id/(\w+)', open(path, encoding="utf-8").read()):
                    defined.add(("id", m.group(1)))
                    layout_ids.add(m.group(1))

missing = sorted(d for d in defined if d not in numbers)
if missing:
    sys.exit("not in R.java: " + ", ".join(f"{t}/{n}" for t, n in missing))
ids = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by build/gen-public.py: the ids that layouts declare -->", "<resources>"]
ids += [f'    <item type="id" name="{n}"/>' for n in sorted(layout_ids - value_ids)]
open(os.path.join(RES, "values", "ids.xml"), "w", encoding="utf-8").write("\n".join(ids + ["</resources>"]) + "\n")
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by build/gen-public.py: pins each resource to its number in R.java -->", "<resources>"]
lines += [f'    <public type="{t}" name="{n}" id="{numbers[(t, n)]}"/>' for t, n in sorted(defined)]
lines.append("</resources>")
open(os.path.join(RES, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(lines) + "\n")
print(f"public.xml pins {len(defined)} resources")
