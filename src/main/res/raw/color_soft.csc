# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
BACKGROUND|FFF5F0EB
OBJECT|FF7090B0
MARKER|FFD08080
ROUTE|FFA080C0
