#!/usr/bin/env python3
"""Build step (exec-maven-plugin, generate-sources): unpacks the AAR dependencies, puts their classes on the
compile path, runs Debian's aapt over the app's and the libraries' resources (R = com.elrivik.kada.R, resources.ap_
for Robolectric) and writes each library's R class with the final ids."""
import glob, os, re, subprocess, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
T = "target"
unpacked = f"{T}/aars/unpacked"
res_dirs, lib_rtxt = [], {}
for kind, dest in (("main", f"{T}/classes"), ("test", f"{T}/test-classes")):
    os.makedirs(dest, exist_ok=True)
    for aar in sorted(glob.glob(f"{T}/aars/{kind}/*.aar")):
        d = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [f"{d}/classes.jar"] + glob.glob(f"{d}/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(dest, [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
        if kind != "main":
            continue
        if os.path.isdir(f"{d}/res"):
            res_dirs.append(f"{d}/res")
        manifest = open(f"{d}/AndroidManifest.xml", encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.exists(f"{d}/R.txt") and os.path.getsize(f"{d}/R.txt"):
            lib_rtxt.setdefault(package, []).append(f"{d}/R.txt")

# aapt2-only syntax in the libraries' resources, rewritten for aapt
ids = set()
for res in res_dirs:
    for path in glob.glob(f"{res}/**/*.xml", recursive=True):
        text = open(path, encoding="utf-8").read()
        ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', text))
        if "/values" in path:
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
ids_dir = f"{T}/aapt1-ids/res/values"
os.makedirs(ids_dir, exist_ok=True)
with open(f"{ids_dir}/aapt1_ids.xml", "w") as f:
    f.write("<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")

gen = f"{T}/generated-sources/r"
os.makedirs(gen, exist_ok=True)
os.makedirs(f"{T}/rtxt", exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
       "-S", "src/main/res"]
for res in res_dirs + [f"{T}/aapt1-ids/res"]:
    cmd += ["-S", res]
if os.path.isdir("src/main/assets"):
    cmd += ["-A", "src/main/assets"]
cmd += ["-J", gen, "--output-text-symbols", f"{T}/rtxt", "-F", f"{T}/resources.ap_"]
subprocess.run(cmd, check=True)

# library R classes from their R.txt with the final values
final = {}
for line in open(f"{T}/rtxt/R.txt", encoding="utf-8"):
    parts = line.split(" ", 3)
    final[(parts[1], parts[2])] = line.rstrip("\n")
for package, rtxts in lib_rtxt.items():
    if package == "com.elrivik.kada":
        continue
    by_type = {}
    for rtxt in rtxts:
        for line in open(rtxt, encoding="utf-8"):
            parts = line.split(" ", 3)
            if len(parts) < 3 or (parts[1], parts[2]) not in final:
                continue
            kind, rtype, name, value = final[(parts[1], parts[2])].split(" ", 3)
            java = "int[]" if kind == "int[]" else "int"
            by_type.setdefault(rtype, {})[name] = f"    public static {java} {name} = {value.replace('{', '{ ').strip()};"
    out = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for rtype, fields in sorted(by_type.items()):
            f.write(f"  public static final class {rtype} {{\n" + "\n".join(fields[n] for n in sorted(fields)) + "\n  }\n")
        f.write("}\n")
