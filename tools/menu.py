#!/usr/bin/env python3
"""Writes the menu script resource "m" that ScriptScreen reads, from tools/menu.txt.

Run from the project root: python3 tools/menu.py  (writes src/main/resources/m).
The layout is the one ScriptScreen's comments give: a screen count byte and one short offset
per screen, nine colour ints, a skip short, ten key label strings, then one record per screen.
"""
import struct

screens, colors, keys, records = 0, [], [], {}


def args(words):
    return dict(w.split("=", 1) for w in words)


def ints(text):
    return [int(v, 0) for v in text.split(",")] if text else []


def commands(a):
    out = b""
    cmds = [c.split(":") for c in a.get("cmd", "").split(",") if c]
    out += struct.pack(">bB", 0, len(cmds))
    for label, kind in cmds:
        out += struct.pack(">hB", int(label), int(kind))
    return out


def head(mode, a):
    return struct.pack(">BBB", mode, int(a.get("ok", 0)), int(a.get("back", 0)))


for line in open("tools/menu.txt", encoding="utf-8"):
    words = line.split("#")[0].split()
    if not words:
        continue
    if words[0] == "screens":
        screens = int(words[1])
    elif words[0] == "colors":
        colors = [int(v, 0) for v in words[1:]]
    elif words[0] == "keys":
        keys = words[1:]
    elif words[0] == "screen":
        number, kind, a = int(words[1]), words[2], args(words[3:])
        if kind == "game":
            rec = head(4, a)
        elif kind == "branch":
            rec = struct.pack(">BBB", 7, 0, int(a["var"])) + bytes(ints(a["to"]))
        elif kind == "panel":
            rec = head(2, a) + struct.pack(">Bh", int(a.get("align", 0)), int(a["text"]))
        else:
            rec = head(0 if kind == "list" else 1, a)
            rec += struct.pack(">Bhi", int(a.get("align", 0)), int(a["title"]), 0) + commands(a)
            if kind == "message":
                sets = ints(a.get("set", ""))
                rec += struct.pack(">hBB", int(a["text"]), int(a.get("act", 1)), len(sets)) + bytes(sets)
        records[number] = [rec, []]
        current = records[number]
    elif words[0] == "row":
        current[1].append(args(words[1:]))

out = b""
offsets = {}
for number in sorted(records):
    rec, rows = records[number]
    if rows:
        labels = sum(len(ints(r.get("opts", ""))) for r in rows)
        indices = sum(len(ints(r.get("set", ""))) for r in rows)
        rec += struct.pack(">BBB", len(rows), labels, indices)
        for r in rows:
            opts, sets = ints(r.get("opts", "")), ints(r.get("set", ""))
            flag = "flag" in r
            rec += struct.pack(">BBhiBBB", int(r.get("flag", 0)), int(flag), int(r["label"]), 0,
                               int(r.get("to", 0)), int(r.get("act", 1)), len(opts))
            if opts:
                rec += struct.pack(">B", int(r["var"])) + b"".join(struct.pack(">h", o) for o in opts)
            rec += struct.pack(">B", len(sets)) + bytes(sets)
    offsets[number] = len(out)
    out += rec

header = b"".join(struct.pack(">i", c) for c in colors) + struct.pack(">h", 0)
header += b"".join(struct.pack(">B", len(k)) + k.encode("latin-1") for k in keys)
table_end = 1 + 2 * screens
start = table_end + len(header)
table = struct.pack(">B", screens)
for s in range(1, screens + 1):
    table += struct.pack(">h", start + offsets[s] - (2 * s + 1) if s in offsets else 0)
open("src/main/resources/m", "wb").write(table + header + out)
