#!/usr/bin/env python3
"""Build step: unpacks the AARs that Maven copied, puts their classes on the class path, links the app's and the
libraries' resources with Debian's aapt into the resource APK that Robolectric loads, and writes Robolectric's
test_config.properties. The app's resources keep the ids that the hand-written R.java gives them (a generated
public.xml); aapt's own R.java for the app is dropped, the libraries' R classes are kept."""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/com/dm/dmplayer/R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# aapt 1 wants attr at type 0x01, where R.java puts anim: those keep aapt's ids
UNPINNED = {"anim", "attr", "styleable"}


def unpack_aars():
    classes = os.path.join(OUT, "classes")
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(OUT, "aar-files", "*.aar"))):
        dest = os.path.join(OUT, "aar", os.path.basename(aar)[:-4])
        if not os.path.isdir(dest):
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for name in z.namelist():
                            if name != "META-INF/MANIFEST.MF" and not name.endswith("/"):
                                z.extract(name, classes)
            patch_library_res(os.path.join(dest, "res"))
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            with open(os.path.join(dest, "AndroidManifest.xml")) as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res_dirs, packages


def patch_library_res(res):
    """aapt 1 (API 29) can't read a few newer forms in the libraries' values."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        patched = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        patched = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', patched)
        patched = patched.replace('<attr name="android:lStar"/>', "")
        if patched != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(patched)


def defined_resources():
    """(type, name) of every resource in src/main/res."""
    found = set()
    for folder in glob.glob(os.path.join(RES, "*")):
        kind = os.path.basename(folder).split("-")[0]
        for path in glob.glob(os.path.join(folder, "*")):
            if kind == "values":
                with open(path, encoding="utf-8") as f:
                    for tag, name in re.findall(r'<(\w+)[^>]*?name="([^"]+)"', f.read()):
                        if tag == "item":
                            continue
                        found.add(({"declare-styleable": "styleable"}.get(tag, tag), name))
            else:
                found.add((kind, os.path.basename(path).split(".")[0]))
    return found


def write_public_xml(gen_res):
    with open(R_JAVA, encoding="utf-8") as f:
        source = f.read()
    defined = defined_resources()
    lines = []
    for kind, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", source, re.S):
        if kind in UNPINNED:
            continue
        for name, value in re.findall(r"public static int (\w+) = (\d+);", body):
            res_name = name.replace("_", ".") if kind == "style" else name
            if kind == "id":
                lines.append(f'    <item type="id" name="{name}"/>')
            elif (kind, res_name) not in defined:
                continue
            lines.append(f'    <public type="{kind}" name="{res_name}" id="0x{int(value):08x}"/>')
    os.makedirs(os.path.join(gen_res, "values"), exist_ok=True)
    with open(os.path.join(gen_res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + "\n".join(lines) + "\n</resources>\n")


def main():
    res_dirs, packages = unpack_aars()
    gen_res = os.path.join(OUT, "generated-res")
    write_public_xml(gen_res)
    r_dir = os.path.join(OUT, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(OUT, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", MANIFEST,
           "-S", RES, "-S", gen_res]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "--extra-packages", ":".join(packages), "-F", apk]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(r_dir, "com", "dm", "dmplayer", "R.java"))
    config = os.path.join(OUT, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={apk}\n"
                "android_custom_package=com.dm.dmplayer\n")


if __name__ == "__main__":
    main()
