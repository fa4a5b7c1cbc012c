# Unpacks the AARs that Maven copied, makes Debian's aapt 1 read their resources, links the app's
# resources (library R classes and resources.ap_) and tells Robolectric where they are.
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
res_dirs, packages = [os.path.abspath("src/main/res")], []


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write(text)


def unzip_classes(jar, into):
    with zipfile.ZipFile(jar) as z:
        z.extractall(into, [n for n in z.namelist() if not n.endswith("/")])


for aar in sorted(glob.glob(T + "/aar/*/*.aar")):
    name, scope = os.path.basename(aar)[:-4], os.path.basename(os.path.dirname(aar))
    out = f"{T}/aar/x/{name}"
    zipfile.ZipFile(aar).extractall(out)
    for jar in glob.glob(out + "/classes.jar") + glob.glob(out + "/libs/*.jar"):
        unzip_classes(jar, T + ("/test-classes" if scope == "test" else "/classes"))
    if scope != "test" and glob.glob(out + "/res/*/*"):
        res = f"{T}/res/{name}"
        shutil.rmtree(res, ignore_errors=True)
        shutil.copytree(out + "/res", res)
        res_dirs.append(res)
        packages.append(re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read())[1])

# aapt 1 predates API 30 folders, <macro>, <id> tags, fraction dimens and formats on android: attrs.
macros = {}
for f in glob.glob(T + "/res/*/values/*.xml"):
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()))
for f in glob.glob(T + "/res/*/*"):
    m = re.search(r"-v(\d+)", f)
    if m and int(m[1]) > 29:
        shutil.rmtree(f)
for f in glob.glob(T + "/res/*/*/*.xml"):
    text = open(f).read()
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    while "@macro/" in text:
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m[1]], text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', "", m[0]), text)
    if "/layout" in f:
        text = text.replace('"@id/', '"@+id/')
    open(f, "w").write(text)

# android:lStar (API 31) is newer than framework-res.apk: a tiny "android" package declares it.
write(T + "/lstar/AndroidManifest.xml", '<manifest package="android"/>')
write(T + "/lstar/res/values/attrs.xml", '<resources><attr name="lStar" format="float"/>'
      '<public type="attr" name="lStar" id="0x01010647"/></resources>')
subprocess.run(["aapt", "package", "-f", "-x", "-M", T + "/lstar/AndroidManifest.xml", "-S", T + "/lstar/res",
                "-I", FRAMEWORK, "-F", T + "/lstar.apk"], check=True)

manifest, apk, gen = os.path.abspath("src/main/AndroidManifest.xml"), T + "/resources.ap_", T + "/gen"
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest,
           "-I", FRAMEWORK, "-I", T + "/lstar.apk", "-J", gen, "-F", apk, "-A", os.path.abspath("src/main/assets"),
           "--extra-packages", ":".join(packages)]
for res in res_dirs:
    command += ["-S", res]
linked = subprocess.run(command, stderr=subprocess.PIPE, text=True)  # its warnings are harmless
if linked.returncode:
    exit(linked.stderr)
# The committed R.java is the app's R: aapt's own copy is dropped, the libraries' R classes compiled.
os.remove(gen + "/fi/lansanor/voima/R.java")
subprocess.run(["javac", "-nowarn", "-d", T + "/classes"] + glob.glob(gen + "/**/*.java", recursive=True), check=True)
write(T + "/test-classes/com/android/tools/test_config.properties",
      f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package=fi.lansanor.voima\n")
