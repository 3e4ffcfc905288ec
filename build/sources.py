#!/usr/bin/env python3
"""Lays out the app's sources for the build.

prepare SRC EXCLUDED OUT KAPT [TESTS TESTS_OUT]: copies SRC into OUT, less the files that EXCLUDED lists
(the part of the first commit still outside the build), then copies OUT into KAPT less the checked-in
generated Java, so that kapt generates those anew beside the sources it reads; the tests of TESTS go into
TESTS_OUT less the same list.
prune OUT GENERATED: deletes each file under GENERATED that OUT holds a checked-in copy of, so that the
checked-in one is the one compiled.
"""
import fnmatch, os, re, shutil, sys

# Checked-in processor output that kapt would write again ("duplicate class" otherwise).
GENERATED = re.compile(r"(_HiltModules.*|_HiltModule|_HiltComponents|_GeneratedInjector|_MembersInjector"
                       r"|_AssistedFactory.*|Dao_Impl|Database_Impl|Module_Provide.*Factory)\.java$"
                       r"|(^|/)(HiltWrapper_|Hilt_)[^/]*\.java$")


def patterns(path):
    with open(path) as f:
        return [l.split("#", 1)[0].strip() for l in f if l.split("#", 1)[0].strip()]


def excluded(rel, pats):
    for p in pats:
        if p.endswith("/**"):
            if rel.startswith(p[:-2]):
                return True
        elif fnmatch.fnmatchcase(rel, p):
            return True
    return False


def copy_tree(src, out, keep):
    if os.path.isdir(out):
        shutil.rmtree(out)
    for root, _, files in os.walk(src):
        for name in files:
            full = os.path.join(root, name)
            rel = os.path.relpath(full, src).replace(os.sep, "/")
            if keep(rel):
                dest = os.path.join(out, rel)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copy2(full, dest)


def main(cmd, *args):
    if cmd == "prepare":
        src, excl, out, kapt = args[:4]
        pats = patterns(excl)
        copy_tree(src, out, lambda rel: not excluded(rel, pats))
        copy_tree(out, kapt, lambda rel: not GENERATED.search(rel))
        if len(args) == 6:
            copy_tree(args[4], args[5], lambda rel: not excluded(rel, pats))
    elif cmd == "prune":
        out, generated = args
        for root, _, files in os.walk(generated):
            for name in files:
                full = os.path.join(root, name)
                if os.path.exists(os.path.join(out, os.path.relpath(full, generated))):
                    os.remove(full)
    else:
        sys.exit("usage: sources.py prepare|prune ...")


if __name__ == "__main__":
    main(*sys.argv[1:])
