# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
BACKGROUND|FFF2EFE9
OBJECT|FF2060C0
MARKER|FFD02020
ROUTE|FF8030E0
