# Colour scheme for the map engine stand-in (format: stubs/tourmap/tourmap.c)
BACKGROUND|FFE8EED8
OBJECT|FF4A6A2A
MARKER|FFC04020
ROUTE|FF3070C0
