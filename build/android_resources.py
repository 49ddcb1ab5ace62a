#!/usr/bin/env python3
"""Build step (generate-sources): what Android's own build would do before javac.

1. Unpacks each AAR's classes (classes.jar, libs/*.jar) into target/classes (test AARs into target/test-classes).
2. Copies each AAR's res/ to target/libres, rewritten so that Debian's aapt (v1) accepts it.
3. Builds target/supplement.apk: a second `android` package with the API 30-35 resource names and ids that
   framework-res.apk (API 29) lacks, read from the android-all jar.
4. Runs aapt over the app's res and the libraries' res: R.java for the app and each library package, and the
   resource package target/resources.ap_.
5. Writes Robolectric's test_config.properties.

Usage: android_resources.py <project dir> <android-all jar>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.velbeto.extremetour"

base, android_all = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
log = open(os.path.join(target, "aapt.log"), "a")


def run(cmd, quiet=False):
    proc = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    log.write("$ " + " ".join(cmd) + "\n" + ("" if quiet else proc.stdout) + "\n")
    if proc.returncode != 0:
        errors = [l for l in proc.stdout.splitlines() if "error" in l.lower() or "ERROR" in l]
        sys.exit("aapt failed (full log in target/aapt.log):\n" + "\n".join(errors[:60]))
    return proc.stdout


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.endswith("module-info.class") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(jar.read(name))


def unpack_aars(folder, dest):
    """Returns [(aar name, its package, path of its res dir or None)]."""
    libs = []
    if not os.path.isdir(folder):
        return libs
    for aar in sorted(os.listdir(folder)):
        if not aar.endswith(".aar"):
            continue
        name = aar[:-4]
        with zipfile.ZipFile(os.path.join(folder, aar)) as z:
            names = z.namelist()
            for entry in names:
                if entry == "classes.jar" or re.match(r"libs/[^/]+\.jar$", entry):
                    unpack_jar(z.read(entry), dest)
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8")).group(1)
            res = None
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                res = os.path.join(target, "libres", name, "res")
                shutil.rmtree(os.path.dirname(res), ignore_errors=True)
                for entry in names:
                    if entry.startswith("res/") and not entry.endswith("/"):
                        path = os.path.join(os.path.dirname(res), entry)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, "wb") as out:
                            out.write(z.read(entry))
                prepare_res(res)
        libs.append((name, package, res))
    return libs


def xml_files(res):
    for folder in sorted(os.listdir(res)):
        for f in sorted(os.listdir(os.path.join(res, folder))):
            if f.endswith(".xml"):
                yield folder, os.path.join(res, folder, f)


def prepare_res(res):
    """Rewrites a library's res so that aapt v1 accepts it (see notes in the README)."""
    texts = {path: open(path, encoding="utf-8").read() for _, path in xml_files(res)}
    macros = {}
    for text in texts.values():
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()

    def expand(value):
        while value.startswith("@macro/"):
            value = macros[value[len("@macro/"):]]
        return value

    declared, used = set(), set()
    for path, text in texts.items():
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: expand("@macro/" + m.group(1)), text)
        text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr\s[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        texts[path] = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
            declared.update(re.findall(r'<item name="([^"]+)" type="id"', text))
        used.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', text))
    for path, text in texts.items():
        with open(path, "w", encoding="utf-8") as out:
            out.write(text)
    missing = sorted(used - declared)
    if missing:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_declared_ids.xml"), "w") as out:
            out.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i for i in missing) + "</resources>\n")


SUPPLEMENT_VALUES = {
    "attr": '<attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>',
    "color": '<color name="%s">#00000000</color>',
    "dimen": '<dimen name="%s">0dp</dimen>',
    "drawable": '<drawable name="%s">#00000000</drawable>',
    "string": '<string name="%s"></string>',
    "integer": '<integer name="%s">0</integer>',
    "bool": '<bool name="%s">false</bool>',
    "id": '<item type="id" name="%s"/>',
    "style": '<style name="%s"/>',
}


def build_supplement():
    """The `android` resources of API 30-35 that framework-res 29 lacks, with their real ids."""
    apk = os.path.join(target, "supplement", "supplement.apk")
    if os.path.exists(apk):
        return apk
    known = set()
    for line in run(["aapt", "dump", "resources", FRAMEWORK_RES], quiet=True).splitlines():
        m = re.search(r"spec resource 0x[0-9a-f]+ android:(\w+)/(\S+):", line)
        if m:
            known.add((m.group(1), m.group(2).replace(".", "_")))
    classes = ["android.R$" + t for t in SUPPLEMENT_VALUES]
    out = subprocess.run(["javap", "-constants", "-cp", android_all] + classes,
                         stdout=subprocess.PIPE, text=True, check=True).stdout
    public, values = [], []
    kind = None
    for line in out.splitlines():
        m = re.match(r"public final class android\.R\$(\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"public static final int (\w+) = (-?\d+);", line)
        if m and kind and (kind, m.group(1)) not in known:
            name = m.group(1) if kind != "style" else m.group(1).replace("_", ".")
            public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(m.group(2)) & 0xffffffff))
            values.append("  " + SUPPLEMENT_VALUES[kind] % name)
    folder = os.path.join(target, "supplement")
    os.makedirs(os.path.join(folder, "res", "values"), exist_ok=True)
    with open(os.path.join(folder, "res", "values", "public.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(public) + "\n</resources>\n")
    with open(os.path.join(folder, "res", "values", "values.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(values) + "\n</resources>\n")
    with open(os.path.join(folder, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run(["aapt", "package", "-f", "-x", "-M", os.path.join(folder, "AndroidManifest.xml"),
         "-S", os.path.join(folder, "res"), "-F", apk])
    return apk


def main():
    classes = os.path.join(target, "classes")
    stamp = os.path.join(target, "aars", "unpacked.stamp")
    listing = os.path.join(target, "aars", "libs.txt")
    if os.path.exists(stamp):
        libs = [tuple(None if v == "-" else v for v in l.split("\t")) for l in open(listing).read().splitlines()]
    else:
        libs = unpack_aars(os.path.join(target, "aars", "main"), classes)
        unpack_aars(os.path.join(target, "aars", "test"), os.path.join(target, "test-classes"))
        with open(listing, "w") as f:
            f.write("\n".join("\t".join(v or "-" for v in lib) for lib in libs))
        open(stamp, "w").close()
    supplement = build_supplement()

    main_dir = os.path.join(base, "src", "main")
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(main_dir, "AndroidManifest.xml"), "-I", FRAMEWORK_RES, "-I", supplement,
           "-S", os.path.join(main_dir, "res")]
    for _, _, res in libs:
        if res:
            cmd += ["-S", res]
    assets = os.path.join(main_dir, "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    packages = sorted({p for _, p, res in libs if res and p != APP_PACKAGE})
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
    run(cmd)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(main_dir, "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


main()
