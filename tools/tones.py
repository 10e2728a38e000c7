#!/usr/bin/env python3
# Writes the tiny tone WAVs the audio screens ship as their tracks (run once; the files are committed).
import math, os, struct, wave
base = os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets")
for screen, tones in (("165599", (440, 660)), ("165604", (523, 784))):
    folder = os.path.join(base, "Audio%s" % screen, "playlist_638091_647135_%s" % screen)
    os.makedirs(folder, exist_ok=True)
    for n, hz in enumerate(tones, 1):
        with wave.open(os.path.join(folder, "track%d.wav" % n), "wb") as w:
            w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
            w.writeframes(bytes(128 + int(60 * math.sin(2 * math.pi * hz * i / 8000)) for i in range(4000)))
