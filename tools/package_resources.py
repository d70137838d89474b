#!/usr/bin/env python3
"""Packages AndroidManifest.xml and res/ with aapt into target/alviza.ap_, with the ids of the
committed R.java: a first pass finds the names res/ holds, public.xml pins each to its R.java id in
an overlay, a second pass packages with it, and the build fails when a packaged id differs.
Usage: package_resources.py FRAMEWORK_RES_APK"""
import os, re, subprocess, sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
overlay = os.path.join(target, "res-overlay")
framework = sys.argv[1]

r_ids = {}
kind = None
for line in open(os.path.join(base, "src/main/java/com/alviza/openvpn/R.java")):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
    if m:
        r_ids[(kind, m.group(1))] = int(m.group(2), 16)


def package(apk, *extra):
    subprocess.run(["aapt", "package", "-f", "--auto-add-overlay", "-M", os.path.join(base, "AndroidManifest.xml"),
                    *extra, "-S", os.path.join(base, "res"), "-I", framework, "-F", apk], check=True)
    dump = subprocess.run(["aapt", "dump", "resources", apk], check=True, capture_output=True, text=True).stdout
    return {(t, n): int(i, 16) for i, t, n in re.findall(r"spec resource (0x[0-9a-f]+) [\w.]+:(\w+)/(\w+):", dump)}


os.makedirs(os.path.join(overlay, "values"), exist_ok=True)
first = package(os.path.join(target, "first.ap_"))
missing = sorted(f"{t}/{n}" for t, n in first if (t, n) not in r_ids)
if missing:
    sys.exit("resources that R.java lacks: " + ", ".join(missing))
with open(os.path.join(overlay, "values", "public.xml"), "w") as out:
    out.write("<resources>\n")
    for t, n in sorted(first):
        if t == "id":
            out.write(f'\t<item type="id" name="{n}"/>\n')
        out.write(f'\t<public type="{t}" name="{n}" id="0x{r_ids[(t, n)]:08x}"/>\n')
    out.write("</resources>\n")
final = package(os.path.join(target, "alviza.ap_"), "-S", overlay)
wrong = [f"{t}/{n}" for (t, n), i in final.items() if r_ids.get((t, n)) != i]
if wrong:
    sys.exit("packaged ids differ from R.java: " + ", ".join(sorted(wrong)))
