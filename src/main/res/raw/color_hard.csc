# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
BACKGROUND|FFE0E0E0
OBJECT|FF000080
MARKER|FFC00000
ROUTE|FF800080
