#!/usr/bin/env python3
"""Android build steps that the Android Gradle plugin would do, for a plain Maven build.

Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin has copied every
AAR dependency into --aars. Python 3 standard library only, plus Debian's `aapt` and `javap`.

  1. unpack every AAR (classes.jar, libs/*.jar, res/, AndroidManifest.xml, R.txt)
  2. extract all AAR classes into --classes (target/classes), so that kotlinc, javac and
     surefire see them without any class path configuration
  3. copy the library res/ trees, rewriting what Debian's aapt (v1, Android 10) cannot read
  4. build a small supplement of the `android` package with the framework resources that
     libraries use but Android 10's framework-res.apk lacks (ids read from the android-all jar)
  5. merge the manifests (a simplified manifest merger)
  6. generate res/values/public.xml from the app's own R.java, so aapt gives the app's
     resources exactly the ids that the hand-written R.java declares
  7. run aapt: resources.ap_ (what Robolectric loads) and R.txt
  8. check every id in the app's R.java against R.txt
  9. write an R.java for every library package, from the library's R.txt and the final ids
"""
import argparse
import hashlib
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID_NS = 'http://schemas.android.com/apk/res/android'
TOOLS_NS = 'http://schemas.android.com/tools'
A = '{%s}' % ANDROID_NS


def log(msg):
    print('[android-prep] ' + msg, flush=True)


def run(cmd, **kw):
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True, **kw)
    return r.returncode, r.stdout


# ---------------------------------------------------------------------------------------------
# 1 + 2: AARs
# ---------------------------------------------------------------------------------------------
def unpack_aars(aar_dir, out_dir, classes_dir, skip=()):
    """Unpack the AARs in aar_dir (but those in skip); extract their classes into classes_dir."""
    libs = []
    if not os.path.isdir(aar_dir):
        return libs
    os.makedirs(classes_dir, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith('.aar') or name in skip:
            continue
        src = os.path.join(aar_dir, name)
        dest = os.path.join(out_dir, 'aar', name[:-4])
        stamp = os.path.join(dest, '.stamp')
        sig = '%d-%d' % (os.path.getsize(src), int(os.path.getmtime(src)))
        if not (os.path.exists(stamp) and open(stamp).read() == sig):
            shutil.rmtree(dest, ignore_errors=True)
            os.makedirs(dest)
            with zipfile.ZipFile(src) as z:
                for e in z.namelist():
                    if e.endswith('/'):
                        continue
                    if e in ('classes.jar', 'AndroidManifest.xml', 'R.txt') or \
                            e.startswith(('res/', 'libs/', 'assets/')):
                        z.extract(e, dest)
            open(stamp, 'w').write(sig)
        libs.append(dest)
    n = 0
    for lib in libs:
        jars = [os.path.join(lib, 'classes.jar')]
        if os.path.isdir(os.path.join(lib, 'libs')):
            jars += [os.path.join(lib, 'libs', j) for j in sorted(os.listdir(os.path.join(lib, 'libs')))
                     if j.endswith('.jar')]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for e in z.infolist():
                    if e.is_dir() or e.filename == 'META-INF/MANIFEST.MF':
                        continue
                    target = os.path.join(classes_dir, e.filename)
                    if os.path.exists(target) and os.path.getsize(target) == e.file_size:
                        continue
                    z.extract(e, classes_dir)
                    n += 1
    log('%d AARs from %s: %d class files (re)extracted into %s' % (len(libs), aar_dir, n, classes_dir))
    return libs


def manifest_package(path):
    return ET.parse(path).getroot().get('package')


# ---------------------------------------------------------------------------------------------
# 3 + 4: library resources and the framework supplement
# ---------------------------------------------------------------------------------------------
def framework_names(framework_res, cache):
    if not os.path.exists(cache):
        rc, out = run(['aapt', 'dump', 'resources', framework_res])
        names = sorted(set(re.findall(r'spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)', out)))
        open(cache, 'w').write('\n'.join(names) + '\n')
    return set(open(cache).read().split())


def android_ids(android_jar, types, cache):
    """type/name -> id of the public framework resources of the SDK we run on (android.R.*)."""
    if not os.path.exists(cache):
        lines = []
        rc, out = run(['javap', '-constants', '-classpath', android_jar] + ['android.R$' + t for t in types])
        t = None
        for line in out.splitlines():
            m = re.search(r'class android\.R\$(\w+)', line)
            if m:
                t = m.group(1)
            m = re.search(r'int (\w+) = (-?\d+);', line)
            if m and t:
                lines.append('%s/%s %d' % (t, m.group(1), int(m.group(2)) & 0xffffffff))
        open(cache, 'w').write('\n'.join(lines) + '\n')
    ids = {}
    for line in open(cache):
        k, v = line.split()
        ids[k] = int(v)
    return ids


ID_TAG = re.compile(r'<id\s+name=')
FW_REF = re.compile(r'[@?]\*?android:([a-z]+)/([A-Za-z0-9_.]+)')
FW_ATTR = re.compile(r'(?<![\w:])android:([A-Za-z_][A-Za-z0-9_]*)\s*=')
FW_ITEM = re.compile(r'<(?:item|attr)\s+name="android:([A-Za-z0-9_]+)"')


def copy_library_res(libs, out_dir):
    """Copy each library's res/ tree; returns [(res_dir, package)] and the framework names used."""
    res_dirs = []
    used = set()
    for lib in libs:
        src = os.path.join(lib, 'res')
        if not os.path.isdir(src) or not any(os.scandir(src)):
            continue
        dest = os.path.join(out_dir, 'res-libs', os.path.basename(lib))
        shutil.rmtree(dest, ignore_errors=True)
        for root, dirs, files in os.walk(src):
            rel = os.path.relpath(root, src)
            os.makedirs(os.path.join(dest, rel), exist_ok=True)
            for f in files:
                s, d = os.path.join(root, f), os.path.join(dest, rel, f)
                if not f.endswith('.xml'):
                    shutil.copyfile(s, d)
                    continue
                text = open(s, encoding='utf-8').read()
                # aapt v1 knows <item type="id" name="x"/>, not the <id name="x"/> shorthand
                text = ID_TAG.sub('<item type="id" name=', text)
                for t, n in FW_REF.findall(text):
                    used.add('%s/%s' % (t, n))
                for n in FW_ATTR.findall(text) + FW_ITEM.findall(text):
                    used.add('attr/' + n)
                open(d, 'w', encoding='utf-8').write(text)
        res_dirs.append(dest)
    return res_dirs, used


def build_framework_supplement(used, fw_known, fw35, out_dir, framework_res):
    """An extra `android` package with the resources fw_known lacks, at their real ids."""
    missing = sorted(n for n in used if n not in fw_known)
    sup = os.path.join(out_dir, 'framework-supplement')
    apk = os.path.join(sup, 'supplement.apk')
    shutil.rmtree(sup, ignore_errors=True)
    os.makedirs(os.path.join(sup, 'res', 'values'))
    defs, pubs, unknown = [], [], []
    dummy = {'color': '#ff000000', 'dimen': '0dp', 'integer': '0', 'bool': 'false', 'string': ''}
    for n in missing:
        t, name = n.split('/')
        if n not in fw35:
            unknown.append(n)
            continue
        if t == 'attr':
            defs.append('  <attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>' % name)
        elif t in dummy:
            defs.append('  <%s name="%s">%s</%s>' % (t, name, dummy[t], t))
        elif t == 'style':
            defs.append('  <style name="%s"/>' % name)
        else:
            unknown.append(n)
            continue
        pubs.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, name, fw35[n]))
    if unknown:
        log('WARNING: framework resources neither in framework-res.apk nor in android.R: %s' % unknown)
    if not defs:
        return None
    open(os.path.join(sup, 'res', 'values', 'values.xml'), 'w').write(
        '<resources>\n' + '\n'.join(defs) + '\n</resources>\n')
    open(os.path.join(sup, 'res', 'values', 'public.xml'), 'w').write(
        '<resources>\n' + '\n'.join(pubs) + '\n</resources>\n')
    open(os.path.join(sup, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="%s" package="android"/>\n' % ANDROID_NS)
    rc, out = run(['aapt', 'package', '-f', '-x', '-M', os.path.join(sup, 'AndroidManifest.xml'),
                   '-S', os.path.join(sup, 'res'), '-F', apk])
    if rc != 0:
        sys.exit('aapt failed on the framework supplement:\n' + out)
    log('framework supplement: %d resources newer than framework-res.apk (%s)'
        % (len(pubs), ', '.join(sorted(set(n.split('/')[0] for n in missing)))))
    return apk


# ---------------------------------------------------------------------------------------------
# 5: manifests
# ---------------------------------------------------------------------------------------------
def merge_manifests(app_manifest, libs, out_path, min_sdk, target_sdk):
    ET.register_namespace('android', ANDROID_NS)
    ET.register_namespace('tools', TOOLS_NS)
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    pkg = root.get('package')
    app = root.find('application')
    if app is None:
        app = ET.SubElement(root, 'application')
    if root.find('uses-sdk') is None:
        sdk = ET.Element('uses-sdk')
        sdk.set(A + 'minSdkVersion', str(min_sdk))
        sdk.set(A + 'targetSdkVersion', str(target_sdk))
        root.insert(0, sdk)
    have = {(e.tag, e.get(A + 'name')): e for e in app}
    perms = {e.get(A + 'name') for e in root.findall('uses-permission')}

    def strip_tools(e):
        for k in [k for k in e.attrib if k.startswith('{%s}' % TOOLS_NS)]:
            del e.attrib[k]
        for k, v in list(e.attrib.items()):
            e.attrib[k] = v.replace('${applicationId}', pkg)
        for c in e:
            strip_tools(c)

    for lib in libs:
        m = os.path.join(lib, 'AndroidManifest.xml')
        lroot = ET.parse(m).getroot()
        for p in lroot.findall('uses-permission'):
            if p.get(A + 'name') not in perms:
                perms.add(p.get(A + 'name'))
                strip_tools(p)
                root.insert(list(root).index(app), p)
        lapp = lroot.find('application')
        if lapp is None:
            continue
        for e in lapp:
            key = (e.tag, e.get(A + 'name'))
            strip_tools(e)
            if key in have:          # same component twice (androidx.startup's provider): merge children
                names = {(c.tag, c.get(A + 'name')) for c in have[key]}
                for c in e:
                    if (c.tag, c.get(A + 'name')) not in names:
                        have[key].append(c)
            else:
                app.append(e)
                have[key] = e
    tree.write(out_path, encoding='utf-8', xml_declaration=True)
    return pkg


# ---------------------------------------------------------------------------------------------
# 6 + 8: the app's fixed ids
# ---------------------------------------------------------------------------------------------
def read_app_r(path):
    """{(type, name): id} from a hand-written R.java."""
    ids = {}
    cur = None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class\s+(\w+)\s*\{', line)
        if m and m.group(1) != 'R':
            cur = m.group(1)
        m = re.search(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and cur:
            ids[(cur, m.group(1))] = int(m.group(2), 0)
    return ids


def defined_app_resources(res_dir):
    """(type, name) of the resources in the app's res/ (files and values)."""
    out = set()
    if not os.path.isdir(res_dir):
        return out
    for d in os.listdir(res_dir):
        t = d.split('-')[0]
        for f in os.listdir(os.path.join(res_dir, d)):
            if t != 'values':
                out.add((t, f.split('.')[0]))
                continue
            if f == 'public.xml':
                continue
            for e in ET.parse(os.path.join(res_dir, d, f)).getroot():
                tag = e.tag if e.tag != 'item' else e.get('type')
                tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                if e.get('name'):
                    out.add((tag, e.get('name').replace('.', '_')))
    return out


def write_public_xml(app_ids, defined, res_copy):
    """public.xml from R.java. R.java names styles with '_' where resources use '.'."""
    by_key = {}
    for (t, n) in defined:
        by_key[(t, n)] = n
    lines, skipped = [], []
    names_in_res = {}
    for d in os.listdir(res_copy):
        if d.startswith('values'):
            for f in os.listdir(os.path.join(res_copy, d)):
                for e in ET.parse(os.path.join(res_copy, d, f)).getroot():
                    if e.get('name'):
                        names_in_res[e.get('name').replace('.', '_')] = e.get('name')
    for (t, n), v in sorted(app_ids.items(), key=lambda kv: kv[1]):
        if (t, n) not in defined:
            skipped.append('%s/%s' % (t, n))
            continue
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, names_in_res.get(n, n), v))
    path = os.path.join(res_copy, 'values', 'public.xml')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
    return skipped


def read_r_txt(path):
    """aapt's R.txt -> {(type, name): int or [ints]}"""
    vals = {}
    for line in open(path):
        m = re.match(r'int\[\] (\w+) (\w+) \{ ?(.*?) ?\}', line)
        if m:
            vals[(m.group(1), m.group(2))] = [int(x, 16) for x in m.group(3).replace(',', ' ').split()]
            continue
        m = re.match(r'int (\w+) (\w+) (\S+)', line)
        if m:
            vals[(m.group(1), m.group(2))] = int(m.group(3), 0)
    return vals


# ---------------------------------------------------------------------------------------------
# 9: library R classes
# ---------------------------------------------------------------------------------------------
def library_r_classes(libs, app_r, gen_dir):
    """One R class per library package, holding that library's symbols with the final ids."""
    per_pkg = {}
    for lib in libs:
        rtxt = os.path.join(lib, 'R.txt')
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = manifest_package(os.path.join(lib, 'AndroidManifest.xml'))
        per_pkg.setdefault(pkg, []).append(rtxt)
    missing = []
    for pkg, files in per_pkg.items():
        simple, arrays, children = {}, {}, {}
        for f in files:
            lib_vals = read_r_txt(f)
            for (t, n), v in lib_vals.items():
                if isinstance(v, list):
                    arrays[n] = v
                elif t == 'styleable':
                    children.setdefault(n, v)
                else:
                    fv = app_r.get((t, n))
                    if fv is None:
                        missing.append('%s:%s/%s' % (pkg, t, n))
                        fv = 0
                    simple.setdefault(t, {})[n] = fv
        styleables = {}
        for s, lib_ids in arrays.items():
            kids = sorted((idx, c[len(s) + 1:]) for c, idx in children.items()
                          if c.startswith(s + '_') and not any(c.startswith(o + '_') and len(o) > len(s)
                                                               for o in arrays))
            entries = []
            for idx, child in kids:
                if child.startswith('android_') and idx < len(lib_ids) and lib_ids[idx] >> 24 == 0x01:
                    entries.append((lib_ids[idx], child))       # framework attr: id is in the library
                else:
                    fv = app_r.get(('attr', child))
                    if fv is None:
                        missing.append('%s:attr/%s (styleable %s)' % (pkg, child, s))
                        fv = 0
                    entries.append((fv, child))
            entries.sort()
            styleables[s] = entries
        out = ['package %s;' % pkg, '', '/** Generated by tools/android_prep.py from the library R.txt and aapt\'s ids. */',
               'public final class R {', '  private R() {}']
        for t in sorted(simple):
            out.append('  public static final class %s {' % t)
            out.append('    private %s() {}' % t)
            for n, v in sorted(simple[t].items()):
                out.append('    public static final int %s = 0x%08x;' % (n, v))
            out.append('  }')
        if styleables:
            out.append('  public static final class styleable {')
            out.append('    private styleable() {}')
            for s, entries in sorted(styleables.items()):
                out.append('    public static final int[] %s = { %s };' % (s, ', '.join('0x%08x' % i for i, _ in entries)))
                for i, (_, child) in enumerate(entries):
                    out.append('    public static final int %s_%s = %d;' % (s, child, i))
            out.append('  }')
        out.append('}')
        d = os.path.join(gen_dir, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, 'R.java'), 'w').write('\n'.join(out) + '\n')
    if missing:
        log('WARNING: %d library symbols have no resource: %s' % (len(missing), missing[:10]))
    log('library R classes: %d packages' % len(per_pkg))


# ---------------------------------------------------------------------------------------------
def main():
    p = argparse.ArgumentParser()
    p.add_argument('--aars', required=True, help='AARs of the main class path')
    p.add_argument('--test-aars', help='AARs that only tests use')
    p.add_argument('--out', required=True)
    p.add_argument('--classes', required=True, help='where the main AARs\' classes go (target/classes)')
    p.add_argument('--test-classes', help='where the test-only AARs\' classes go (target/test-classes)')
    p.add_argument('--gen', required=True)
    p.add_argument('--manifest', required=True)
    p.add_argument('--res', required=True)
    p.add_argument('--assets')
    p.add_argument('--app-r', required=True)
    p.add_argument('--android-jar', required=True)
    p.add_argument('--framework-res', default='/usr/share/android-framework-res/framework-res.apk')
    p.add_argument('--min-sdk', default='26')
    p.add_argument('--target-sdk', default='35')
    p.add_argument('--strict-ids', action='store_true',
                   help='fail when an id of the app R.java has no resource')
    a = p.parse_args()
    if not shutil.which('aapt') or not os.path.exists(a.framework_res):
        sys.exit('aapt or %s is missing: apt-get install aapt android-framework-res' % a.framework_res)
    if not shutil.which('javap'):
        sys.exit('javap (from the JDK) is missing')
    out = a.out
    os.makedirs(out, exist_ok=True)

    libs = unpack_aars(a.aars, out, a.classes)
    if a.test_aars:
        main = set(os.listdir(a.aars)) if os.path.isdir(a.aars) else set()
        libs += unpack_aars(a.test_aars, out, a.test_classes or a.classes, skip=main)
    lib_res, used = copy_library_res(libs, out)

    # the app's res/, copied so that a public.xml made from R.java can be added
    app_res = os.path.join(out, 'res-app')
    shutil.rmtree(app_res, ignore_errors=True)
    if os.path.isdir(a.res):
        shutil.copytree(a.res, app_res)
    else:
        os.makedirs(app_res)
    for root, _, files in os.walk(app_res):
        for f in files:
            if f.endswith('.xml'):
                text = open(os.path.join(root, f), encoding='utf-8').read()
                for t, n in FW_REF.findall(text):
                    used.add('%s/%s' % (t, n))
                for n in FW_ATTR.findall(text) + FW_ITEM.findall(text):
                    used.add('attr/' + n)
    # the manifest may use framework attributes newer than framework-res.apk too
    used.update('attr/' + n for n in re.findall(r'android:(\w+)=', open(a.manifest, encoding='utf-8').read()))
    app_ids = read_app_r(a.app_r)
    skipped = write_public_xml(app_ids, defined_app_resources(app_res), app_res)
    if skipped:
        msg = 'ids in %s without a resource in %s: %s' % (a.app_r, a.res, ', '.join(skipped))
        if a.strict_ids:
            sys.exit(msg)
        log('WARNING: ' + msg)

    fw_known = framework_names(a.framework_res, os.path.join(out, 'framework-res-names.txt'))
    fw35 = android_ids(a.android_jar, ['attr', 'color', 'dimen', 'style', 'integer', 'bool', 'string'],
                       os.path.join(out, 'android-jar-ids.txt'))
    sup = build_framework_supplement(used, fw_known, fw35, out, a.framework_res)

    merged = os.path.join(out, 'AndroidManifest.xml')
    pkg = merge_manifests(a.manifest, libs, merged, a.min_sdk, a.target_sdk)

    # aapt: the app's res first, libraries as overlays
    rdir = os.path.join(out, 'aapt-r')
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    apk = os.path.join(out, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-crunch',
           '--min-sdk-version', a.min_sdk, '--target-sdk-version', a.target_sdk,
           '-M', merged, '-I', a.framework_res]
    if sup:
        cmd += ['-I', sup]
    cmd += ['-S', app_res]
    for d in lib_res:
        cmd += ['-S', d]
    if a.assets and os.path.isdir(a.assets):
        cmd += ['-A', a.assets]
    cmd += ['-F', apk, '-J', rdir, '--output-text-symbols', out]
    open(os.path.join(out, 'aapt-command.txt'), 'w').write(' '.join(cmd) + '\n')
    rc, text = run(cmd)
    noise = re.compile(r'^(ResourceType W .*(entry count inconsistent|beyond type entryCount|is larger than entry count).*'
                       r'|warning: Package not found for resource #01.*)$')
    shown = [l for l in text.splitlines() if l.strip() and not noise.match(l)]
    if shown:
        print('\n'.join(shown[:200]))
    if rc != 0:
        sys.exit('aapt failed (command in %s)' % os.path.join(out, 'aapt-command.txt'))
    app_r = read_r_txt(os.path.join(out, 'R.txt'))
    log('aapt: %s (%d resources)' % (apk, len(app_r)))

    bad = ['%s/%s: R.java 0x%08x, aapt 0x%08x' % (t, n, v, app_r[(t, n)])
           for (t, n), v in sorted(app_ids.items()) if (t, n) in app_r and app_r[(t, n)] != v]
    if bad:
        sys.exit('resource ids differ from %s:\n  %s' % (a.app_r, '\n  '.join(bad)))
    # an id of R.java whose resource is missing may have gone to a library resource
    by_id = {v: k for k, v in app_r.items() if isinstance(v, int) and k[0] != 'styleable'}
    taken = ['%s/%s 0x%08x is %s/%s' % (t, n, v, by_id[v][0], by_id[v][1])
             for (t, n), v in sorted(app_ids.items()) if (t, n) not in app_r and v in by_id]
    if taken:
        msg = 'ids of %s given to other resources (define the missing resources): %s' % (a.app_r, '; '.join(taken))
        if a.strict_ids:
            sys.exit(msg)
        log('WARNING: ' + msg)
    log('app ids: %d of %d in R.java match the resource table' %
        (sum(1 for k in app_ids if k in app_r), len(app_ids)))

    shutil.rmtree(a.gen, ignore_errors=True)
    library_r_classes(libs, app_r, a.gen)


if __name__ == '__main__':
    main()
