#!/usr/bin/env python3
"""Build step: packs the stand-in devkit (stubs/devkit/usr) for its host, writes the
devkit and gateway-runtime pins, and the app/FILES + app/TAG list of the merged assets.

usage: assets.py <assets dir> <devkit host dir> <devkit base url> <tag>
"""
import gzip, hashlib, io, json, os, sys, tarfile

assets, host, base, tag = sys.argv[1:5]
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..")
usr = os.path.join(root, "stubs", "devkit", "usr")


def sha(data):
    return hashlib.sha256(data).hexdigest()


def entry(name, path=None):
    info = tarfile.TarInfo(name)
    info.mtime = 1700000000
    if path is None:
        info.type, info.mode = tarfile.DIRTYPE, 0o755
        return info, None
    data = open(path, "rb").read()
    info.size = len(data)
    info.mode = 0o755 if "/bin/" in name else 0o644
    return info, io.BytesIO(data)


buf = io.BytesIO()
with tarfile.open(fileobj=buf, mode="w", format=tarfile.USTAR_FORMAT) as tar:
    for dirpath, dirs, files in os.walk(usr):
        dirs.sort()
        rel = os.path.relpath(dirpath, os.path.dirname(usr))
        tar.addfile(*entry(rel + "/"))
        for f in sorted(files):
            tar.addfile(*entry(rel + "/" + f, os.path.join(dirpath, f)))
tar_bytes = buf.getvalue()
gz_bytes = gzip.compress(tar_bytes, mtime=0)

out = os.path.join(host, tag)
os.makedirs(out, exist_ok=True)
gz_name = "devkit-" + tag + ".tar.gz"
open(os.path.join(out, gz_name), "wb").write(gz_bytes)
gz = {"file": gz_name, "sha256": sha(gz_bytes), "bytes": len(gz_bytes)}
tar_info = {"sha256": sha(tar_bytes), "bytes": len(tar_bytes)}
modules = json.dumps({"modules": [{"id": "base", "kind": "base", "required": True,
                                   "gz": gz, "tar": tar_info}]}, indent=1).encode()
open(os.path.join(out, "modules.json"), "wb").write(modules)

pin = {"target": "cc.cyvinor", "base": base, "tag": tag, "gz": gz, "tar": tar_info,
       "modules": {"file": "modules.json", "sha256": sha(modules)}}
json.dump(pin, open(os.path.join(assets, "devkitpin.json"), "w"), indent=1)
node = open(os.path.join(usr, "bin", "node"), "rb").read()
gwpin = {"target": "cc.cyvinor", "gw": {"node": {"src": "bin/node", "sha256": sha(node)}}, "glibc": {}}
json.dump(gwpin, open(os.path.join(assets, "gwpin.json"), "w"), indent=1)

# app/FILES: "<sha256> <path>" for every deployed file; app/TAG names this content.
app = os.path.join(assets, "app")
lines = []
for dirpath, dirs, files in os.walk(app):
    for f in files:
        rel = os.path.relpath(os.path.join(dirpath, f), app).replace(os.sep, "/")
        if rel not in ("FILES", "TAG"):
            lines.append(sha(open(os.path.join(dirpath, f), "rb").read()) + " " + rel)
lines.sort(key=lambda l: l[65:])
open(os.path.join(app, "TAG"), "w").write(sha("\n".join(lines).encode())[:12] + "\n")
lines.append(sha(open(os.path.join(app, "TAG"), "rb").read()) + " TAG")
open(os.path.join(app, "FILES"), "w").write("\n".join(lines) + "\n")
