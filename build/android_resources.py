#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied, links the app's resources with theirs through Debian's aapt
(one R per package, one set of ids) and writes the file through which Robolectric finds them.

Usage: android_resources.py <project dir> <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

# Packages whose R the app's own code reads; each AAR's package is added to them.
APP_PACKAGE = "com.elmevex.royalq"
OWN_PACKAGES = ["io.dcloud.component", "com.netease.nim.uikit", "net.gardavex.nim", "com.royalq.royalq"]


def unpack(aar_dir, out, jars, classes):
    """Unpacks each AAR of aar_dir into out/<name>; its jars go to jars/, their classes to classes/."""
    unpacked = []
    for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        if not name.endswith(".aar"):
            continue
        base = name[:-4]
        dest = os.path.join(out, base)
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            z.extractall(dest)
        inner = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        if os.path.isdir(libs):
            inner += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for i, jar in enumerate(j for j in inner if os.path.exists(j)):
            shutil.copy(jar, os.path.join(jars, "%s%s.jar" % (base, "-%d" % i if i else "")))
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
        unpacked.append(dest)
    return unpacked


def fix_ids(res):
    """aapt v1 takes no <id name="x"/> inside <resources>: it wants <item type="id" name="x"/>."""
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def main(project, target, framework):
    aar = os.path.join(target, "aar")
    for d in ("unpacked", "jars", "classes", "test-unpacked", "test-jars", "test-classes"):
        shutil.rmtree(os.path.join(aar, d), ignore_errors=True)
        os.makedirs(os.path.join(aar, d))
    libraries = unpack(os.path.join(aar, "files"), os.path.join(aar, "unpacked"),
                       os.path.join(aar, "jars"), os.path.join(aar, "classes"))
    unpack(os.path.join(aar, "test-files"), os.path.join(aar, "test-unpacked"),
           os.path.join(aar, "test-jars"), os.path.join(aar, "test-classes"))

    packages = list(OWN_PACKAGES)
    res_args = ["-S", os.path.join(project, "src/main/res")]
    for lib in libraries:
        manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_ids(res)
            res_args += ["-S", res]
            if package not in packages and package != APP_PACKAGE:
                packages.append(package)

    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = os.path.join(project, "src/main/AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest] + res_args + [
        "-I", framework, "-J", r_dir, "-F", apk, "--extra-packages", ":".join(packages)]
    assets = os.path.join(project, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, "robolectric-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, manifest, APP_PACKAGE))


if __name__ == "__main__":
    main(*sys.argv[1:4])
