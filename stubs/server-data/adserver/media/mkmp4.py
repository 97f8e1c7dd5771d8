#!/usr/bin/env python3
"""Writes ad.mp4: an MP4 header only (ftyp, moov with mvhd and one avc1 video track, no media
data), enough for the player stand-in to read the duration and the video size.
Usage: python3 mkmp4.py [seconds] [width] [height] > ad.mp4"""
import struct, sys

def box(kind, payload):
    return struct.pack(">I4s", 8 + len(payload), kind) + payload

def full(kind, version_flags, payload):
    return box(kind, struct.pack(">I", version_flags) + payload)

seconds, width, height = (int(a) for a in (sys.argv[1:4] or (8, 320, 180)))
timescale, duration = 1000, seconds * 1000
matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
mvhd = full(b"mvhd", 0, struct.pack(">IIII", 0, 0, timescale, duration) + struct.pack(">IH10x", 0x10000, 0x100)
            + matrix + bytes(24) + struct.pack(">I", 2))
tkhd = full(b"tkhd", 3, struct.pack(">IIIII8xHHH2x", 0, 0, 1, 0, duration, 0, 0, 0) + matrix
            + struct.pack(">II", width << 16, height << 16))
avc1 = box(b"avc1", bytes(6) + struct.pack(">H16xHH", 1, width, height) + bytes(50))
stbl = box(b"stbl", full(b"stsd", 0, struct.pack(">I", 1) + avc1))
mdia = box(b"mdia", full(b"mdhd", 0, struct.pack(">IIIIHH", 0, 0, timescale, duration, 0x55c4, 0))
           + box(b"minf", stbl))
moov = box(b"moov", mvhd + box(b"trak", tkhd + mdia))
sys.stdout.buffer.write(box(b"ftyp", b"isom" + struct.pack(">I", 512) + b"isomavc1") + moov)
