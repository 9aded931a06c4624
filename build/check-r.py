#!/usr/bin/env python3
"""Fails the build when aapt's R.java gives any defined name another value than the committed R.java."""
import glob, re, sys

def parse(path):
    text = open(path, encoding="utf-8").read()
    values, kind = {}, None
    for line in text.splitlines():
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int(\[\])? (\w+)\s*=\s*(.*?);?\s*$", line)
        if m and kind:
            value = re.sub(r"\s+", "", m.group(3)).rstrip(";")
            values[kind + "." + m.group(2)] = value.lower()
    # array initialisers may run over several lines
    for m in re.finditer(r"public static final int\[\] (\w+) = \{([^}]*)\}", text):
        values["styleable." + m.group(1)] = re.sub(r"\s+", "", m.group(2)).lower()
    return values

generated_path = (glob.glob(sys.argv[2] + "/**/R.java", recursive=True) + [sys.argv[2] + "/R.java"])[0]
committed, generated = parse(sys.argv[1]), parse(generated_path)
bad = [f"{k}: committed {committed.get(k)} but aapt gives {v}"
       for k, v in sorted(generated.items()) if committed.get(k) != v]
if bad:
    print("R.java differs from aapt's R for defined names:\n  " + "\n  ".join(bad))
    sys.exit(1)
print(f"R.java matches aapt for all {len(generated)} defined names")
