#!/usr/bin/env python3
"""Android build steps Maven has no plugin for (run by exec-maven-plugin in generate-sources).

1. Copies src/main/java into target/src-included, leaving out the files named in build-excludes.txt, and the
   library stand-ins of stubs/ beside them (not stubs/servers: the replacement servers build with the tests).
2. Unpacks each AAR on the class path: classes into target/classes (test AARs into target/test-classes),
   resources into target/aar/<name>/res, patched where Debian's aapt v1 can't read aapt2 syntax.
3. Links src/main/res with the AARs' res against framework-res.apk (aapt v1): R.java for the app,
   an R class for each library package from its R.txt, and target/resources.ap_.
4. Writes com/android/tools/test_config.properties for Robolectric's binary resources.
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
TARGET = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(ROOT, "target")
APP_PACKAGE = "allen.town.focus.reader"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GEN = os.path.join(TARGET, "generated-sources", "aapt")


def read_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def copy_sources():
    excludes = set()
    for line in open(os.path.join(ROOT, "build-excludes.txt")):
        line = line.split("#")[0].strip()
        if line:
            excludes.add(line)
    out = os.path.join(TARGET, "src-included")
    shutil.rmtree(out, ignore_errors=True)
    # the library stand-ins in stubs/ compile with the app; the replacement servers (stubs/servers) do not
    for src, skip in ((os.path.join(ROOT, "src", "main", "java"), excludes), (os.path.join(ROOT, "stubs"), set())):
        for d, _, files in os.walk(src):
            for f in files:
                rel = os.path.relpath(os.path.join(d, f), src)
                if rel in skip or rel.startswith("servers" + os.sep):
                    continue
                dst = os.path.join(out, rel)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(os.path.join(d, f), dst)


def patch_res(res):
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    for d, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(d, f)
            s = open(p, encoding="utf-8").read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", t)
            t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", t)
            t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                       r'<item type="dimen" name="\1" format="fraction">\2</item>', t)
            if os.path.basename(d).startswith("layout"):
                t = t.replace('"@id/', '"@+id/')
            if t != s:
                open(p, "w", encoding="utf-8").write(t)


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(TARGET, "aar", name)
    stamp = os.path.join(out, ".done")
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        if os.path.isdir(os.path.join(out, "res")):
            patch_res(os.path.join(out, "res"))
        open(stamp, "w").close()
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    cstamp = os.path.join(classes_dir, ".aar-" + name)
    if not os.path.exists(cstamp):
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    for member in z.namelist():
                        if member.endswith(".class") or not (member.endswith("/") or member.startswith("META-INF/")):
                            z.extract(member, classes_dir)
        open(cstamp, "w").close()
    return out


def aar_package(out):
    manifest = os.path.join(out, "AndroidManifest.xml")
    if not os.path.exists(manifest):
        return None
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def tree_hash(paths):
    h = hashlib.sha1()
    for base in paths:
        if os.path.isfile(base):
            h.update(("%s %d" % (base, os.path.getmtime(base))).encode())
            continue
        for d, _, files in sorted(os.walk(base)):
            for f in sorted(files):
                p = os.path.join(d, f)
                h.update(("%s %d %d" % (p, os.path.getmtime(p), os.path.getsize(p))).encode())
    return h.hexdigest()


def parse_rtxt(path):
    """R.txt lines: 'int type name 0x7f..' and 'int[] styleable Name { 0x.., .. }'."""
    entries = []
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return entries


def write_r(package, wanted, values, path):
    types = {}
    for kind, rtype, name, _ in wanted:
        key = (rtype, name)
        if key in values:
            types.setdefault(rtype, []).append((kind, name, values[key][1]))
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(types):
        lines.append("  public static final class %s {" % rtype)
        for kind, name, value in types[rtype]:
            lines.append("    public static %s %s = %s;" % (kind, name, value if kind == "int" else "new int[]" + value))
        lines.append("  }")
    lines.append("}")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write("\n".join(lines) + "\n")


def link(aar_dirs):
    res_dirs = [os.path.join(ROOT, "src", "main", "res")]
    res_dirs += [os.path.join(d, "res") for d in aar_dirs if os.path.isdir(os.path.join(d, "res"))]
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(ROOT, "src", "main", "assets")
    apk = os.path.join(TARGET, "resources.ap_")
    stamp = os.path.join(TARGET, "aapt.stamp")
    digest = tree_hash(res_dirs[:1] + [manifest, assets, os.path.abspath(__file__)]) + str(len(res_dirs))
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.exists(apk):
        return
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", GEN, "-F", apk, "--output-text-symbols", TARGET]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for r in res_dirs:
        cmd += ["-S", r]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    values = {(t, n): (k, v) for k, t, n, v in parse_rtxt(os.path.join(TARGET, "R.txt"))}
    done = {APP_PACKAGE}
    for d in aar_dirs:
        package = aar_package(d)
        rtxt = os.path.join(d, "R.txt")
        if not package or package in done or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        done.add(package)
        write_r(package, parse_rtxt(rtxt), values, os.path.join(GEN, *package.split("."), "R.java"))
    open(stamp, "w").write(digest)


def test_config():
    out = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(out, exist_ok=True)
    assets = os.path.join(ROOT, "src", "main", "assets")
    props = {
        "android_merged_manifest": os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
        "android_merged_assets": assets,
        "android_resource_apk": os.path.join(TARGET, "resources.ap_"),
        "android_custom_package": APP_PACKAGE,
    }
    with open(os.path.join(out, "test_config.properties"), "w") as f:
        for k, v in props.items():
            f.write("%s=%s\n" % (k, v))


def main():
    copy_sources()
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = read_list("aars.txt")
    aar_dirs = [unpack(a, classes) for a in main_aars]
    for a in read_list("test-aars.txt"):
        if a not in main_aars:
            unpack(a, test_classes)
    # the most specific library first: the first -S wins
    order = ["material", "preference", "appcompat"]
    aar_dirs.sort(key=lambda d: next((i for i, n in enumerate(order) if os.path.basename(d).startswith(n + "-")), len(order)))
    link(aar_dirs)
    test_config()


if __name__ == "__main__":
    main()
