# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
BACKGROUND|FFFFE9B0
OBJECT|FF0040C0
MARKER|FFE00000
ROUTE|FFB000FF
