# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
BACKGROUND|FFDCE6F5
OBJECT|FF1F3F8F
MARKER|FFD02020
ROUTE|FF2050D0
