# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
BACKGROUND|FFFFF4D6
OBJECT|FF1E90FF
MARKER|FFE0218A
ROUTE|FF20B020
