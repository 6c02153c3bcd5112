#!/usr/bin/env python3
"""Android's part of the build, run by Maven before compiling (see pom.xml).

From the libraries that Maven copied into target/libs it:
  - puts every jar's classes, and every aar's classes.jar and libs/*.jar, into target/classes;
  - puts the classes of Robolectric's own aars (target/test-libs) into target/test-classes;
  - merges the aars' manifests into the app's, as Android's manifest merger does;
  - compiles the app's and the aars' resources with Debian's aapt into target/finzo-res.apk, with
    the ids pinned by src/main/res/values/public.xml, and compiles the libraries' R classes
    (the committed src/main/java/com/melsazo/app/R.java stays the app's R);
  - writes com/android/tools/test_config.properties, where Robolectric finds the resources.
"""
import glob
import io
import os
import shutil
import subprocess
import xml.etree.ElementTree as ET
import zipfile

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.melsazo.app"

os.chdir(os.path.dirname(os.path.abspath(__file__)) + "/..")
target = os.path.abspath("target")
classes = f"{target}/classes"
aars = f"{target}/aars"
shutil.rmtree(aars, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)


def extract_jar(jar_file, into=classes):
    with zipfile.ZipFile(jar_file) as jar:
        jar.extractall(into, [n for n in jar.namelist() if not n.startswith("META-INF/MANIFEST")])


def name_of(element):
    return element.get(f"{{{ANDROID}}}name")


def merge(into, source):
    """Adds source's attributes and children to into; a child of the same tag and name merges."""
    for key, value in source.attrib.items():
        into.attrib.setdefault(key, value)
    for child in source:
        same = [c for c in into if c.tag == child.tag and name_of(c) == name_of(child)]
        if same and child.tag != "intent-filter":
            merge(same[0], child)
        else:
            into.append(child)


def read_manifest(text):
    root = ET.fromstring(text.replace("${applicationId}", PACKAGE))
    for element in root.iter():
        for key in [k for k in element.attrib if k.startswith(f"{{{TOOLS}}}")]:
            del element.attrib[key]
    return root


for path in glob.glob(f"{target}/test-libs/*.aar"):
    with zipfile.ZipFile(path) as aar:
        extract_jar(io.BytesIO(aar.read("classes.jar")), f"{target}/test-classes")

manifest = read_manifest(open("src/main/AndroidManifest.xml").read())
resource_dirs = ["src/main/res"]
packages = []

for path in sorted(glob.glob(f"{target}/libs/*")):
    if path.endswith(".jar"):
        extract_jar(path)
        continue
    folder = f"{aars}/{os.path.basename(path)[:-4]}"
    with zipfile.ZipFile(path) as aar:
        aar.extractall(folder, [n for n in aar.namelist() if n.startswith("res/")])
        extract_jar(io.BytesIO(aar.read("classes.jar")))
        for name in aar.namelist():
            if name.startswith("libs/") and name.endswith(".jar"):
                extract_jar(io.BytesIO(aar.read(name)))
        library = read_manifest(aar.read("AndroidManifest.xml").decode())
    packages.append(library.get("package"))
    for sdk in library.findall("uses-sdk"):
        library.remove(sdk)
    merge(manifest, library)
    if os.path.isdir(f"{folder}/res"):
        resource_dirs.append(f"{folder}/res")
        for values in glob.glob(f"{folder}/res/values*/*.xml"):
            # aapt 1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31, after
            # Debian's framework-res). R.styleable.ColorStateListItem_android_lStar, which
            # androidx.core reads, is kept under that name by a plain attribute.
            text = open(values).read()
            fixed = text.replace("<id name=", '<item type="id" name=')
            fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if fixed != text:
                open(values, "w").write(fixed)

# android:dataExtractionRules is API 31, after Debian's framework-res that aapt compiles against.
manifest.find("application").attrib.pop(f"{{{ANDROID}}}dataExtractionRules")
ET.ElementTree(manifest).write(f"{target}/AndroidManifest.xml", xml_declaration=True, encoding="utf-8")

generated = f"{target}/generated-r"
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(generated)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", f"{target}/AndroidManifest.xml",
           "-I", FRAMEWORK, "-J", generated, "-F", f"{target}/finzo-res.apk",
           "--extra-packages", ":".join(sorted(set(packages)))]
for folder in resource_dirs:
    command += ["-S", folder]
subprocess.run(command, check=True)
os.remove(f"{generated}/{PACKAGE.replace('.', '/')}/R.java")
subprocess.run(["javac", "-nowarn", "-d", classes] + glob.glob(f"{generated}/**/R.java", recursive=True), check=True)

os.makedirs(f"{classes}/com/android/tools", exist_ok=True)
with open(f"{classes}/com/android/tools/test_config.properties", "w") as config:
    config.write(f"android_resource_apk={target}/finzo-res.apk\n"
                 f"android_merged_manifest={target}/AndroidManifest.xml\n"
                 f"android_custom_package={PACKAGE}\n")
