# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
STATUS|1
BACKGROUND|FFFFFFFF
OBJECT|FF000000
MARKER|FF404040
ROUTE|FF808080
