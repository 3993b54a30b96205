# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
BACKGROUND|FFF0EEE4
OBJECT|FF1060A0
MARKER|FFE03030
ROUTE|FF9020D0
