/*
 * Stand-in for the native map engine libtourmap behind ru.ralvivio.tourmap.TMEngine (JNI, one file).
 * It renders no real maps and checks no licence: Initialize refuses every key. It keeps the view
 * state, draws one plain colour with the loaded objects as small squares, the route as straight
 * segments and the GPS position as a larger square, searches the objects of the loaded map files,
 * and makes straight-line routes.
 *
 * File formats: UTF-8 text, one record per line; blank lines and lines starting with '#' are
 * ignored; fields are separated by '|'.
 *  - Map file (*.tmx, DemoMap.tmx), read by LoadMap:
 *      TMX|<code>|<title>|<version>                  first record, e.g. TMX|RU-LEN|Gatchina|20261201
 *      <name>|<TYPE>|<city>|<lat>|<lon>[|<details>]  one object; lat/lon in decimal degrees.
 *    TYPE is an object-type key without percent signs (GAS, PHARMACY, COFFEE SHOP, ...), STREET for
 *    a street, or HOUSE for a house: then name is its number and details the name of its street
 *    (same city). Houses are found only through their street (FindStreetObjectList). A map covers
 *    the bounds of its objects, which GetMapInfo gives as {top lat, left lon, bottom lat, right lon},
 *    and is centred on its first object.
 *  - Objects.txt, read by LoadObjects: first record OBJ|<version>, then object records as above;
 *    a SPEEDCAM object's details are its limit, "<n> km/h".
 *  - MapsPoly.dat: first record POLY|<version> (GetMapsPolyList(0,0,0,0,0)), then one map area a
 *    record, <code>|<minLat>|<minLon>|<maxLat>|<maxLon>.
 *  - TextInfo.dat: <key>|<value> records; GetTextInfo returns the value, the rest of the line.
 *  - Colour scheme (*.csc), read by LoadColorScheme: <NAME>|<AARRGGBB in hex> records. BACKGROUND,
 *    OBJECT, MARKER (markers, road events), ROUTE and POSITION (GPS) colour the drawing; GetColor
 *    answers any name (TEXTCOLOR, TEXTOLCOLOR, FRAMEDELIMCOLOR). STATUS|<n> is LoadColorScheme's answer
 *    (2 = night scheme, 1 = monochrome, 0 or absent = other).
 *  - TourMap.bin (Initialize) is not read.
 * A file name without '/' (LoadObjects("Objects.txt"), MapsPoly.dat) is taken from the data
 * directory given to GetLicenseID.
 *
 * Move data (GetMoveData): each real GPS fix as three ints, lat*1e6, lon*1e6 and speed in km/h,
 * kept until read (960 ints at most). GetDynamicEvent names the code of a road event within 300 m
 * of the GPS position. GetGPSInfo answers "<city>\n<street>" of the nearest street of the loaded
 * maps within 200 m of it, and a speed camera within 300 m as {its limit, 1}.
 *
 * Routes: CalculateRoute answers -3 when a waypoint or the destination lies outside every loaded
 * map; then GetMapsPolyList(fromLat, fromLon, toLat, toLon, 258) names, joined by ';', the codes
 * of the MapsPoly.dat areas that the leg crosses and whose map is not loaded.
 *
 * Projection: linear around the centre, mpp = 0.25 * 2^zoom metres per pixel, north pointing
 * angle degrees clockwise from up. Geo2Dev/Dev2Geo (and the 3D forms, the same) invert each other.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define J(type, name) JNIEXPORT type JNICALL Java_ru_ralvivio_tourmap_TMEngine_##name
#define RADIUS 6371000.0
#define RAD (3.14159265358979323846 / 180)
#define TAP 16 /* pixels around a tap that find an object */

typedef struct { char *name, *type, *city, *details, *uname, *ucity; double lat, lon; int owner; } Obj;
typedef struct { char *path, *text, *code, *title, *version; } Map;
typedef struct { char *s; size_t n, cap; } Buf;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int cancelled;
static char dataDir[1024];

static Obj *objs;                     /* objects of every loaded map (owner = map index) and of Objects.txt (owner -1) */
static int objCount;
static Map *maps;
static int mapCount, currentMap = -1;
static char *objectsText;
static int objectsVersion;
typedef struct { int obj, value; } Result;
static Result *results;               /* current search list; value = kind (1 object, 2 street) or distance */
static int resultCount;

static double centreLat, centreLon, angle, zoom = 3;
static int width = 480, height = 800, drawFlags, metric = 1;
static double gpsLat, gpsLon;
static double (*route)[2];            /* start, waypoints, destination */
static int routeCount, routeNext, routeWalk;
static double markers[50][2];
static int markerUsed[50];
static struct { char *text; double lat, lon; } *events;
static int eventCount;
static jint moves[960];
static int moveCount;

static const struct { const char *name; unsigned colour; } defaultColours[] = {
	{"BACKGROUND", 0xFFF2EFE9}, {"OBJECT", 0xFF2060C0}, {"MARKER", 0xFFD02020}, {"ROUTE", 0xFF8030E0}, {"POSITION", 0xFF00C000},
	{"TEXTCOLOR", 0xFFFFFFFF}, {"TEXTOLCOLOR", 0xFF000000}, {"FRAMEDELIMCOLOR", 0xFFCCCCCC},
};
static struct { char name[32]; unsigned colour; } colours[32];
static int colourCount;

static char *jstr(JNIEnv *env, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *r = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static void setInts(JNIEnv *env, jintArray a, int n, const jint *v)
{
	if (a && (n = n < (*env)->GetArrayLength(env, a) ? n : (*env)->GetArrayLength(env, a)) > 0)
		(*env)->SetIntArrayRegion(env, a, 0, n, v);
}

static void setDoubles(JNIEnv *env, jdoubleArray a, int n, const double *v)
{
	if (a && (n = n < (*env)->GetArrayLength(env, a) ? n : (*env)->GetArrayLength(env, a)) > 0)
		(*env)->SetDoubleArrayRegion(env, a, 0, n, v);
}

static void add(Buf *b, const char *s)
{
	size_t l = strlen(s);
	if (b->n + l + 1 > b->cap && (b->s = realloc(b->s, b->cap = 2 * (b->n + l + 1))) == NULL)
		abort();
	memcpy(b->s + b->n, s, l + 1);
	b->n += l;
}

static jstring takeString(JNIEnv *env, Buf *b)
{
	jstring r = str(env, b->s ? b->s : "");
	free(b->s);
	return r;
}

/* The path of a file: as given when it holds a '/', else in the data directory. */
static const char *resolve(const char *name, char *buf, size_t size)
{
	if (strchr(name, '/'))
		return name;
	pthread_mutex_lock(&lock);
	snprintf(buf, size, "%s%s", dataDir, name);
	pthread_mutex_unlock(&lock);
	return buf;
}

static char *readPath(const char *name)
{
	char buf[2048], *text = NULL;
	FILE *f = fopen(resolve(name, buf, sizeof buf), "rb");
	if (f && fseek(f, 0, SEEK_END) == 0) {
		long size = ftell(f);
		if (size >= 0 && (text = malloc(size + 1)) != NULL) {
			rewind(f);
			text[fread(text, 1, size, f)] = 0;
		}
	}
	if (f)
		fclose(f);
	return text;
}

static long fileSize(JNIEnv *env, jstring name)
{
	char *n = jstr(env, name), buf[2048];
	struct stat st;
	long size = stat(resolve(n, buf, sizeof buf), &st) == 0 ? (long) st.st_size : -1;
	free(n);
	return size;
}

static char *readFile(JNIEnv *env, jstring name)
{
	char *n = jstr(env, name), *text = readPath(n);
	free(n);
	return text;
}

/* Splits the next record of *p in place into at most max fields (the last one takes the rest). */
static int nextRecord(char **p, char **f, int max)
{
	while (**p) {
		char *line = *p, *end = strchr(line, '\n');
		*p = end ? end + 1 : line + strlen(line);
		if (end)
			*end = 0;
		if (end > line && end[-1] == '\r')
			end[-1] = 0;
		if (!*line || *line == '#')
			continue;
		int n = 1;
		f[0] = line;
		for (char *s = line; n < max && (s = strchr(s, '|')) != NULL; )
			*s++ = 0, f[n++] = s;
		return n;
	}
	return 0;
}

/* A decimal number, not depending on the C locale; NAN when there is none. */
static double number(const char *s)
{
	double v = 0, scale = 1;
	int sign = *s == '-' ? -1 : 1, digits = 0;
	s += *s == '-' || *s == '+';
	for (; *s >= '0' && *s <= '9'; s++, digits++)
		v = v * 10 + (*s - '0');
	if (*s == '.')
		for (s++; *s >= '0' && *s <= '9'; s++, digits++)
			v += (*s - '0') * (scale /= 10);
	return digits && !*s ? sign * v : NAN;
}

static char *upper(JNIEnv *env, const char *s)
{
	jstring js = str(env, s);
	jclass c = (*env)->GetObjectClass(env, js);
	jstring u = (*env)->CallObjectMethod(env, js, (*env)->GetMethodID(env, c, "toUpperCase", "()Ljava/lang/String;"));
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	char *r = jstr(env, u);
	(*env)->DeleteLocalRef(env, u);
	(*env)->DeleteLocalRef(env, c);
	(*env)->DeleteLocalRef(env, js);
	return r;
}

/* Reads the object records after the first one (which must be head with n fields) into *out. */
static int parseObjects(JNIEnv *env, char *text, const char *head, int n, char **h, Obj **out)
{
	char *p = text, *f[6];
	int count = 0;
	*out = NULL;
	if (!text || nextRecord(&p, h, n) != n || strcmp(h[0], head))
		return -1;
	for (int k; (k = nextRecord(&p, f, 6)) > 0; ) {
		double lat = k >= 5 ? number(f[3]) : NAN, lon = k >= 5 ? number(f[4]) : NAN;
		if (isnan(lat) || isnan(lon))
			continue;
		if ((count & 15) == 0 && (*out = realloc(*out, (count + 16) * sizeof **out)) == NULL)
			abort();
		(*out)[count++] = (Obj) { f[0], f[1], f[2], k > 5 ? f[5] : "", upper(env, f[0]), upper(env, f[2]), lat, lon, 0 };
	}
	return count;
}

/* Replaces the objects of owner by list (caller holds the lock). */
static void replaceObjects(int owner, Obj *list, int count)
{
	int j = 0;
	for (int i = 0; i < objCount; i++)
		if (objs[i].owner == owner)
			free(objs[i].uname), free(objs[i].ucity);
		else
			objs[j++] = objs[i];
	if ((objs = realloc(objs, (j + count + 1) * sizeof *objs)) == NULL || (results = realloc(results, (j + count + 1) * sizeof *results)) == NULL)
		abort();
	for (int i = 0; i < count; i++)
		objs[j] = list[i], objs[j++].owner = owner;
	objCount = j;
	resultCount = 0;
}

static int isType(const Obj *o, const char *type) { return strcmp(o->type, type) == 0; }
static int isPlace(const Obj *o) { return isType(o, "STREET") || isType(o, "HOUSE"); }

/* The bounds {minLat, minLon, maxLat, maxLon} of the objects of loaded map m (caller holds the lock); 0 if it has none. */
static int mapBox(int m, double *box)
{
	int n = 0;
	box[0] = box[1] = INFINITY, box[2] = box[3] = -INFINITY;
	for (int i = 0; m >= 0 && i < objCount; i++)
		if (objs[i].owner == m) {
			box[0] = fmin(box[0], objs[i].lat), box[1] = fmin(box[1], objs[i].lon);
			box[2] = fmax(box[2], objs[i].lat), box[3] = fmax(box[3], objs[i].lon), n++;
		}
	return n;
}

/* Whether a loaded map covers the point (caller holds the lock). */
static int onMap(double lat, double lon)
{
	double box[4];
	for (int m = 0; m < mapCount; m++)
		if (mapBox(m, box) && lat >= box[0] && lat <= box[2] && lon >= box[1] && lon <= box[3])
			return 1;
	return 0;
}

static double distance(double lat1, double lon1, double lat2, double lon2)
{
	double a = sin((lat2 - lat1) * RAD / 2), b = sin((lon2 - lon1) * RAD / 2);
	return 2 * RADIUS * asin(sqrt(a * a + cos(lat1 * RAD) * cos(lat2 * RAD) * b * b));
}

static double metresPerPixel(void) { return 0.25 * pow(2, zoom); }
static double theta(void) { return (drawFlags & 0x4000 ? 0 : angle) * RAD; }

static void geoToDev(double lat, double lon, double *x, double *y)
{
	double e = (lon - centreLon) * RADIUS * RAD * cos(centreLat * RAD), n = (lat - centreLat) * RADIUS * RAD, m = metresPerPixel();
	*x = width / 2 + (e * cos(theta()) + n * sin(theta())) / m;
	*y = height / 2 + (e * sin(theta()) - n * cos(theta())) / m;
}

static void devToGeo(double x, double y, double *ll)
{
	double dx = (x - width / 2) * metresPerPixel(), dy = (y - height / 2) * metresPerPixel();
	ll[0] = centreLat + (dx * sin(theta()) - dy * cos(theta())) / (RADIUS * RAD);
	ll[1] = centreLon + (dx * cos(theta()) + dy * sin(theta())) / (RADIUS * RAD * cos(centreLat * RAD));
}

/* Point i of the markers (0-49), the road events and the objects, in that order; 0 for a free marker. */
static int point(int i, double *lat, double *lon)
{
	if (i < 50) {
		*lat = markers[i][0], *lon = markers[i][1];
		return markerUsed[i];
	}
	if ((i -= 50) < eventCount) {
		*lat = events[i].lat, *lon = events[i].lon;
		return 1;
	}
	*lat = objs[i - eventCount].lat, *lon = objs[i - eventCount].lon;
	return 1;
}

/* A colour of the loaded scheme, else its default. */
static unsigned colour(const char *name)
{
	for (int i = 0; i < colourCount; i++)
		if (strcmp(colours[i].name, name) == 0)
			return colours[i].colour;
	for (size_t i = 0; i < sizeof defaultColours / sizeof *defaultColours; i++)
		if (strcmp(defaultColours[i].name, name) == 0)
			return defaultColours[i].colour;
	return 0xFF000000;
}

static void pixel(unsigned char *px, int bpp, int x, int y, unsigned c)
{
	if (x < 0 || y < 0 || x >= width || y >= height)
		return;
	unsigned char *p = px + ((size_t) y * width + x) * bpp;
	if (bpp == 4) {
		p[0] = c >> 16, p[1] = c >> 8, p[2] = c, p[3] = c >> 24;
	} else {
		unsigned v = (c >> 8 & 0xF800) | (c >> 5 & 0x07E0) | (c >> 3 & 0x1F);
		p[0] = v, p[1] = v >> 8;
	}
}

static void square(unsigned char *px, int bpp, double x, double y, int r, unsigned c)
{
	if (x < -r || y < -r || x > width + r || y > height + r)
		return;
	for (int dy = -r; dy <= r; dy++)
		for (int dx = -r; dx <= r; dx++)
			pixel(px, bpp, (int) lround(x) + dx, (int) lround(y) + dy, c);
}

/* The part t0..t1 of the segment (x0,y0)-(x1,y1) inside box {minX, minY, maxX, maxY} (Liang-Barsky); 0 if none. */
static int clip(double x0, double y0, double x1, double y1, const double *box, double *t0, double *t1)
{
	double d[4] = {x0 - x1, x1 - x0, y0 - y1, y1 - y0}, q[4] = {x0 - box[0], box[2] - x0, y0 - box[1], box[3] - y0};
	*t0 = 0, *t1 = 1;
	for (int i = 0; i < 4; i++) {
		if (d[i] == 0) {
			if (q[i] < 0)
				return 0;
		} else if (d[i] < 0) {
			*t0 = fmax(*t0, q[i] / d[i]);
		} else {
			*t1 = fmin(*t1, q[i] / d[i]);
		}
	}
	return *t0 <= *t1;
}

/* A straight segment, clipped to the screen first, drawn 3 pixels wide. */
static void segment(unsigned char *px, int bpp, double x0, double y0, double x1, double y1, unsigned c)
{
	double t0, t1, screen[4] = {-2, -2, width + 1, height + 1};
	if (!clip(x0, y0, x1, y1, screen, &t0, &t1))
		return;
	double ax = x0 + t0 * (x1 - x0), ay = y0 + t0 * (y1 - y0), bx = x0 + t1 * (x1 - x0), by = y0 + t1 * (y1 - y0);
	int steps = (int) fmax(fabs(bx - ax), fabs(by - ay)) + 1;
	for (int i = 0; i <= steps; i++)
		square(px, bpp, ax + (bx - ax) * i / steps, ay + (by - ay) * i / steps, 1, c);
}

/* No licence key can be checked here, so every key is refused. */
J(jboolean, Initialize)(JNIEnv *env, jclass cls, jint memory, jint textSize, jint params, jstring key, jstring path) { return JNI_FALSE; }

J(void, CloseMaps)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	for (int i = 0; i < mapCount; i++) {
		replaceObjects(i, NULL, 0);
		free(maps[i].path), free(maps[i].text);
	}
	mapCount = 0, currentMap = -1;
	pthread_mutex_unlock(&lock);
}

J(void, Close)(JNIEnv *env, jclass cls)
{
	Java_ru_ralvivio_tourmap_TMEngine_CloseMaps(env, cls);
	pthread_mutex_lock(&lock);
	replaceObjects(-1, NULL, 0);
	free(objectsText), free(route);
	objectsText = NULL, route = NULL, routeCount = 0, objectsVersion = 0;
	pthread_mutex_unlock(&lock);
}

J(jboolean, LoadAutoZoom)(JNIEnv *env, jclass cls, jstring path) { return fileSize(env, path) >= 0; }

J(jint, LoadColorScheme)(JNIEnv *env, jclass cls, jstring path)
{
	char *text = readFile(env, path), *p = text, *f[2];
	int status = 0;
	if (!text)
		return 0;
	pthread_mutex_lock(&lock);
	for (colourCount = 0; colourCount < 32 && nextRecord(&p, f, 2) == 2; colourCount++) {
		snprintf(colours[colourCount].name, sizeof colours[colourCount].name, "%s", f[0]);
		colours[colourCount].colour = (unsigned) strtoul(f[1], NULL, 16);
		if (strcmp(f[0], "STATUS") == 0)
			status = (int) colours[colourCount].colour;
	}
	pthread_mutex_unlock(&lock);
	free(text);
	return status;
}

J(jint, GetColor)(JNIEnv *env, jclass cls, jstring name)
{
	char *n = jstr(env, name);
	pthread_mutex_lock(&lock);
	unsigned c = colour(n) | 0xFF000000;
	pthread_mutex_unlock(&lock);
	free(n);
	return (jint) c;
}

J(jint, SetDynamicEvent)(JNIEnv *env, jclass cls, jstring code, jstring details, jdouble lat, jdouble lon)
{
	char *c = jstr(env, code);
	pthread_mutex_lock(&lock);
	if (!*c) {
		while (eventCount > 0)
			free(events[--eventCount].text);
	} else {
		if ((events = realloc(events, (eventCount + 1) * sizeof *events)) == NULL)
			abort();
		Buf b = {0};
		add(&b, "%"), add(&b, c), add(&b, "%");
		events[eventCount].text = b.s, events[eventCount].lat = lat, events[eventCount++].lon = lon;
	}
	pthread_mutex_unlock(&lock);
	free(c);
	return 0;
}

J(void, Geo2Dev)(JNIEnv *env, jclass cls, jdouble lat, jdouble lon, jintArray xy)
{
	double x, y;
	pthread_mutex_lock(&lock);
	geoToDev(lat, lon, &x, &y);
	pthread_mutex_unlock(&lock);
	jint v[2] = {(jint) lround(fmax(-0x40000000, fmin(0x40000000, x))), (jint) lround(fmax(-0x40000000, fmin(0x40000000, y)))};
	setInts(env, xy, 2, v);
}

J(void, Geo2Dev3D)(JNIEnv *env, jclass cls, jdouble lat, jdouble lon, jintArray xy) { Java_ru_ralvivio_tourmap_TMEngine_Geo2Dev(env, cls, lat, lon, xy); }

J(void, Dev2Geo)(JNIEnv *env, jclass cls, jint x, jint y, jdoubleArray ll)
{
	double v[2];
	pthread_mutex_lock(&lock);
	devToGeo(x, y, v);
	pthread_mutex_unlock(&lock);
	setDoubles(env, ll, 2, v);
}

J(void, Dev3D2Geo)(JNIEnv *env, jclass cls, jint x, jint y, jdoubleArray ll) { Java_ru_ralvivio_tourmap_TMEngine_Dev2Geo(env, cls, x, y, ll); }

J(void, CancelClearRoute)(JNIEnv *env, jclass cls, jboolean clear)
{
	__atomic_store_n(&cancelled, 1, __ATOMIC_SEQ_CST);
	if (clear) {
		pthread_mutex_lock(&lock);
		free(route);
		route = NULL, routeCount = 0;
		pthread_mutex_unlock(&lock);
	}
}

J(void, GetZoomIndexLimits)(JNIEnv *env, jclass cls, jdoubleArray limits) { setDoubles(env, limits, 2, (double[]) {1, 16}); }

J(void, SetMapPosition)(JNIEnv *env, jclass cls, jdouble lat, jdouble lon, jdouble angleDeg)
{
	pthread_mutex_lock(&lock);
	centreLat = lat, centreLon = lon, angle = angleDeg;
	pthread_mutex_unlock(&lock);
}

J(jboolean, LoadMap)(JNIEnv *env, jclass cls, jstring file, jboolean flag)
{
	char *text = readFile(env, file), *h[4];
	Obj *list;
	int count = parseObjects(env, text, "TMX", 4, h, &list);
	if (count < 0) {
		free(text);
		return JNI_FALSE;
	}
	char *path = jstr(env, file);
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < mapCount && strcmp(maps[i].path, path))
		i++;
	if (i == mapCount) {
		if ((maps = realloc(maps, (mapCount + 1) * sizeof *maps)) == NULL)
			abort();
		mapCount++;
	} else {
		free(maps[i].path), free(maps[i].text);
	}
	maps[i] = (Map) { path, text, h[1], h[2], h[3] };
	replaceObjects(i, list, count);
	currentMap = i;
	pthread_mutex_unlock(&lock);
	free(list);
	return JNI_TRUE;
}

J(jboolean, CheckMapFile)(JNIEnv *env, jclass cls, jstring file) { return fileSize(env, file) > 0; }

/* Mode 0: the version of MapsPoly.dat; mode 258: the areas that the leg (a,b)-(c,d) crosses and no loaded map has. */
J(jstring, GetMapsPolyList)(JNIEnv *env, jclass cls, jdouble a, jdouble b, jdouble c, jdouble d, jint mode)
{
	char *text = mode == 0 || mode == 258 ? readPath("MapsPoly.dat") : NULL, *p = text, *f[5];
	Buf list = {0};
	int ok = text && nextRecord(&p, f, 2) == 2 && strcmp(f[0], "POLY") == 0;
	if (ok && mode == 0)
		add(&list, f[1]);
	while (ok && mode == 258 && nextRecord(&p, f, 5) == 5) {
		double box[4] = {number(f[1]), number(f[2]), number(f[3]), number(f[4])}, t0, t1;
		int m = 0;
		pthread_mutex_lock(&lock);
		while (m < mapCount && strcmp(maps[m].code, f[0]))
			m++;
		pthread_mutex_unlock(&lock);
		if (m == mapCount && clip(a, b, c, d, box, &t0, &t1))
			add(&list, list.n ? ";" : ""), add(&list, f[0]);
	}
	free(text);
	return takeString(env, &list);
}

J(jstring, GetFindResult)(JNIEnv *env, jclass cls, jint index, jdoubleArray ll)
{
	Buf b = {0};
	double v[2];
	char n[16];
	pthread_mutex_lock(&lock);
	if (index < 0 || index >= resultCount) {
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	Obj *o = &objs[results[index].obj];
	int plain = isPlace(o);
	snprintf(n, sizeof n, "%d", results[index].value);
	add(&b, o->name), add(&b, plain ? "" : "_\001"), add(&b, plain ? "" : o->type);
	add(&b, "\n"), add(&b, isType(o, "HOUSE") ? "" : o->city), add(&b, "\n"), add(&b, n);
	v[0] = o->lat, v[1] = o->lon;
	pthread_mutex_unlock(&lock);
	setDoubles(env, ll, 2, v);
	return takeString(env, &b);
}

J(jdouble, SetGPSPosition)(JNIEnv *env, jclass cls, jdouble lat, jdouble lon, jdouble altitude, jboolean hasBearing, jdouble bearing, jdouble speed)
{
	double r = -1;
	if (speed < 0)
		return 0;
	if (lat == 0 && lon == 0)
		return -1;
	pthread_mutex_lock(&lock);
	gpsLat = centreLat = lat, gpsLon = centreLon = lon;
	if (moveCount + 3 <= 960) {
		moves[moveCount++] = (jint) lround(lat * 1e6);
		moves[moveCount++] = (jint) lround(lon * 1e6);
		moves[moveCount++] = (jint) speed;
	}
	if (hasBearing) {
		angle = r = fmod(360 - fmod(bearing, 360), 360);
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/* The nearest street of the loaded maps within 200 m, "<city>\n<street>", and a speed camera within
 * 300 m: intInfo {its limit (mph when metric is off), 1}. */
J(jstring, GetGPSInfo)(JNIEnv *env, jclass cls, jintArray info, jdoubleArray ll)
{
	jint v[2] = {0, 0};
	Buf b = {0};
	double street = 200, camera = 300;
	pthread_mutex_lock(&lock);
	double p[2] = {gpsLat, gpsLon};
	for (int i = 0; i < objCount; i++) {
		double d = distance(gpsLat, gpsLon, objs[i].lat, objs[i].lon);
		if (objs[i].owner >= 0 && isType(&objs[i], "STREET") && d < street)
			street = d, b.n = 0, add(&b, objs[i].city), add(&b, "\n"), add(&b, objs[i].name);
		if (isType(&objs[i], "SPEEDCAM") && d < camera)
			camera = d, v[0] = (jint) lround(strtol(objs[i].details, NULL, 10) / (metric ? 1 : 1.609344)), v[1] = 1;
	}
	pthread_mutex_unlock(&lock);
	setInts(env, info, 2, v);
	setDoubles(env, ll, 2, p);
	return takeString(env, &b);
}

J(jdouble, CalculateRoute)(JNIEnv *env, jclass cls, jdouble lat0, jdouble lon0, jdoubleArray lats, jdoubleArray lons, jint count, jdouble t, jint flags)
{
	__atomic_store_n(&cancelled, 0, __ATOMIC_SEQ_CST);
	if (lat0 == 0 && lon0 == 0)
		return -1;
	if (count < 1 || !lats || !lons || (*env)->GetArrayLength(env, lats) < count || (*env)->GetArrayLength(env, lons) < count)
		return -2;
	double (*p)[2] = malloc((count + 1) * sizeof *p), length = 0;
	if (!p)
		abort();
	p[0][0] = lat0, p[0][1] = lon0;
	for (int i = 1; i <= count; i++) {
		(*env)->GetDoubleArrayRegion(env, lats, i - 1, 1, &p[i][0]);
		(*env)->GetDoubleArrayRegion(env, lons, i - 1, 1, &p[i][1]);
		if (p[i][0] == 0 && p[i][1] == 0) {
			free(p);
			return -2;
		}
		length += distance(p[i - 1][0], p[i - 1][1], p[i][0], p[i][1]);
	}
	if (__atomic_load_n(&cancelled, __ATOMIC_SEQ_CST)) {
		free(p);
		return -4;
	}
	pthread_mutex_lock(&lock);
	int i = 1;
	while (i <= count && onMap(p[i][0], p[i][1]))
		i++;
	if (i <= count) {
		pthread_mutex_unlock(&lock);
		free(p);
		return -3;
	}
	free(route);
	route = p, routeCount = count + 1, routeNext = 1, routeWalk = flags & 1;
	gpsLat = lat0, gpsLon = lon0;
	pthread_mutex_unlock(&lock);
	return length < 1 ? 1 : length;
}

J(jdouble, GetRouteOverview)(JNIEnv *env, jclass cls, jdoubleArray ll)
{
	double box[4], z = -1;
	pthread_mutex_lock(&lock);
	box[0] = box[2] = gpsLat, box[1] = box[3] = gpsLon;
	for (int i = routeNext; i < routeCount; i++)
		for (int k = 0; k < 2; k++)
			box[k] = fmin(box[k], route[i][k]), box[k + 2] = fmax(box[k + 2], route[i][k]);
	if (routeCount > 0) {
		double e = (box[3] - box[1]) * RADIUS * RAD * cos((box[0] + box[2]) / 2 * RAD), n = (box[2] - box[0]) * RADIUS * RAD;
		z = fmax(1, ceil(log2(fmax(e / width, n / height) * 1.25 / 0.25)));
	}
	pthread_mutex_unlock(&lock);
	if (z > 0) {
		double v[2] = {(box[0] + box[2]) / 2, (box[1] + box[3]) / 2};
		setDoubles(env, ll, 2, v);
	}
	return z;
}

J(jdouble, GetGPSNextTurn)(JNIEnv *env, jclass cls, jdoubleArray ll, jintArray pixels, jint w, jint h)
{
	double v[2], r = -1;
	pthread_mutex_lock(&lock);
	if (routeCount > 0) {
		v[0] = route[routeNext][0], v[1] = route[routeNext][1];
		double bearing = atan2((v[1] - gpsLon) * cos(gpsLat * RAD), v[0] - gpsLat) / RAD;
		r = fmod(720 - bearing, 360);
	}
	pthread_mutex_unlock(&lock);
	if (r < 0)
		return r;
	setDoubles(env, ll, 2, v);
	if (pixels && w > 0 && h > 0) {
		int n = (*env)->GetArrayLength(env, pixels) < w * h ? (*env)->GetArrayLength(env, pixels) : w * h;
		jint *zero = calloc(n + 1, sizeof *zero);
		if (!zero)
			abort();
		setInts(env, pixels, n, zero);
		free(zero);
	}
	return r;
}

/* Metres from the GPS position to the route leg that ends at the next point (flat near the leg). */
static double offLeg(void)
{
	double *a = route[routeNext - 1], *b = route[routeNext], k = RADIUS * RAD * cos(a[0] * RAD);
	double bx = (b[1] - a[1]) * k, by = (b[0] - a[0]) * RADIUS * RAD, px = (gpsLon - a[1]) * k, py = (gpsLat - a[0]) * RADIUS * RAD;
	double t = bx * bx + by * by > 0 ? fmax(0, fmin(1, (px * bx + py * by) / (bx * bx + by * by))) : 0;
	return hypot(px - t * bx, py - t * by);
}

/* Route progress from the GPS position: the next point is passed within 30 m; more than 50 m off
 * the leg to it is off route (bit 2), which makes the Java side reroute. */
J(jstring, GetGPSRouteInfo)(JNIEnv *env, jclass cls, jintArray info)
{
	jint v[5] = {0};
	const char *say = "";
	int n = 1;
	pthread_mutex_lock(&lock);
	if (routeCount > 0) {
		int last = routeNext == routeCount - 1;
		if (distance(gpsLat, gpsLon, route[routeNext][0], route[routeNext][1]) < 30)
			say = last ? "finish" : "waypoint", routeNext += !last;
		double d = distance(gpsLat, gpsLon, route[routeNext][0], route[routeNext][1]), rest = d;
		for (int i = routeNext + 1; i < routeCount; i++)
			rest += distance(route[i - 1][0], route[i - 1][1], route[i][0], route[i][1]);
		v[0] = 1 | (routeNext == routeCount - 1 ? 192 : 176) | (offLeg() > 50 ? 2 : 0);
		v[1] = (jint) lround(d), v[2] = (jint) lround(rest);
		v[3] = (jint) lround(rest / (routeWalk ? 5000.0 : 50000.0) * 60);
		v[4] = routeCount - routeNext;
		n = 5;
		if (last && *say) {
			free(route);
			route = NULL, routeCount = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	setInts(env, info, n, v);
	return str(env, say);
}

J(void, SetMetricUnits)(JNIEnv *env, jclass cls, jboolean m) { pthread_mutex_lock(&lock); metric = m; pthread_mutex_unlock(&lock); }

J(jstring, GetNearestCity)(JNIEnv *env, jclass cls, jdouble lat, jdouble lon)
{
	Buf b = {0};
	double best = INFINITY;
	int found = -1;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < objCount; i++) {
		double d = distance(lat, lon, objs[i].lat, objs[i].lon);
		if (*objs[i].city && d < best)
			best = d, found = i;
	}
	add(&b, found < 0 ? "" : objs[found].city);
	pthread_mutex_unlock(&lock);
	return takeString(env, &b);
}

J(jint, AddMapMarker)(JNIEnv *env, jclass cls, jint index, jdouble lat, jdouble lon)
{
	pthread_mutex_lock(&lock);
	if (index == -1)
		memset(markerUsed, 0, sizeof markerUsed);
	else if (index >= 0 && index < 50)
		markers[index][0] = lat, markers[index][1] = lon, markerUsed[index] = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

static int byValue(const void *a, const void *b) { return ((const Result *) a)->value - ((const Result *) b)->value; }

/* Objects of one type ("%KEY%"), nearest first; (0,0) stands for the GPS position. */
J(jint, FindNearestObjects)(JNIEnv *env, jclass cls, jstring key, jdouble lat, jdouble lon)
{
	char *k = jstr(env, key), *type = k + (*k == '%');
	if (*type && type[strlen(type) - 1] == '%')
		type[strlen(type) - 1] = 0;
	pthread_mutex_lock(&lock);
	if (lat == 0 && lon == 0)
		lat = gpsLat, lon = gpsLon;
	resultCount = 0;
	for (int i = 0; i < objCount; i++)
		if (isType(&objs[i], type)) {
			double d = distance(lat, lon, objs[i].lat, objs[i].lon);
			results[resultCount].obj = i;
			results[resultCount++].value = (int) lround(metric ? d : d / 1.609344);
		}
	qsort(results, resultCount, sizeof *results, byValue);
	int n = resultCount;
	pthread_mutex_unlock(&lock);
	free(k);
	return n;
}

/* buffer is a direct ByteBuffer of w*h pixels: RGB_565 (2 bytes, little endian) when flags has 0x1000,
 * else ARGB_8888 (bytes R, G, B, A). Returns 0: no 3D projection. */
J(jint, DrawMap)(JNIEnv *env, jclass cls, jobject buffer, jint w, jint h, jint flags, jint margin, jdouble z)
{
	unsigned char *px = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	jlong capacity = px ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
	int bpp = flags & 0x1000 ? 2 : 4;
	double x, y, x1, y1;
	pthread_mutex_lock(&lock);
	if (w > 0 && h > 0)
		width = w, height = h;
	zoom = z, drawFlags = flags;
	if (px && w > 0 && h > 0 && capacity >= (jlong) w * h * bpp) {
		unsigned c = colour("BACKGROUND");
		for (int i = 0; i < w; i++)
			pixel(px, bpp, i, 0, c);
		for (int j = 1; j < h; j++)
			memcpy(px + (size_t) j * w * bpp, px, (size_t) w * bpp);
		for (int i = 1; i < routeCount; i++) {
			geoToDev(route[i - 1][0], route[i - 1][1], &x, &y);
			geoToDev(route[i][0], route[i][1], &x1, &y1);
			segment(px, bpp, x, y, x1, y1, colour("ROUTE"));
		}
		for (int i = 0; i < 50 + eventCount + objCount; i++)
			if (point(i, &x1, &y1)) {
				geoToDev(x1, y1, &x, &y);
				square(px, bpp, x, y, i < 50 + eventCount ? 4 : 3, colour(i < 50 + eventCount ? "MARKER" : "OBJECT"));
			}
		if (gpsLat != 0 || gpsLon != 0) {
			geoToDev(gpsLat, gpsLon, &x, &y);
			square(px, bpp, x, y, 6, colour("POSITION"));
		}
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

/* What lies at a tapped point: a marker, a road event or an object (before a marker at its spot), else "". */
J(jstring, GetInfo)(JNIEnv *env, jclass cls, jint x, jint y, jintArray intInfo, jdoubleArray ll)
{
	Buf b = {0};
	double best = TAP * TAP, lat, lon, px, py, v[2];
	int found = -1;
	char n[24];
	pthread_mutex_lock(&lock);
	for (int i = 0; i < 50 + eventCount + objCount; i++)
		if (point(i, &lat, &lon)) {
			geoToDev(lat, lon, &px, &py);
			double d = (px - x) * (px - x) + (py - y) * (py - y);
			if (d < best || (d == best && found >= 0 && found < 50))
				best = d, found = i, v[0] = lat, v[1] = lon;
		}
	jint kind = found < 50 ? 0 : found < 50 + eventCount ? 1 : 3;
	if (found >= 0 && kind == 0) {
		snprintf(n, sizeof n, "_mapmarker%d", found);
		add(&b, n);
	} else if (kind == 1) {
		add(&b, events[found - 50].text);
	} else if (found >= 0) {
		Obj *o = &objs[found - 50 - eventCount];
		add(&b, o->name);
		if (*o->details)
			add(&b, "\n"), add(&b, o->details);
		add(&b, "\n"), add(&b, o->city);
		if (!isPlace(o))
			add(&b, "\n%"), add(&b, o->type), add(&b, "%");
	}
	pthread_mutex_unlock(&lock);
	if (found >= 0) {
		setInts(env, intInfo, 1, &kind);
		setDoubles(env, ll, 2, v);
	}
	return takeString(env, &b);
}

J(jboolean, LoadObjects)(JNIEnv *env, jclass cls, jstring file)
{
	char *text = readFile(env, file), *h[2];
	Obj *list;
	int count = parseObjects(env, text, "OBJ", 2, h, &list);
	if (count < 0) {
		free(text);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&lock);
	replaceObjects(-1, list, count);
	free(objectsText);
	objectsText = text;
	objectsVersion = atoi(h[1]);
	pthread_mutex_unlock(&lock);
	free(list);
	return JNI_TRUE;
}

/* Remembers the data directory; the id is a hash of it. */
J(jint, GetLicenseID)(JNIEnv *env, jclass cls, jstring storagePath)
{
	char *p = jstr(env, storagePath);
	unsigned h = 2166136261u;
	for (char *s = p; *s; s++)
		h = (h ^ (unsigned char) *s) * 16777619u;
	pthread_mutex_lock(&lock);
	snprintf(dataDir, sizeof dataDir, "%s%s", p, *p && p[strlen(p) - 1] != '/' ? "/" : "");
	pthread_mutex_unlock(&lock);
	free(p);
	return (jint) (h & 0x7FFFFFFF);
}

J(jint, GetObjectsVersion)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int v = objectsVersion;
	pthread_mutex_unlock(&lock);
	return v;
}

/* Streets and objects (not houses) of a city ("" = all) whose upper-case name contains text. */
J(jint, FindStreetsAndObjects)(JNIEnv *env, jclass cls, jstring city, jstring text, jint limit)
{
	char *c = jstr(env, city), *t = jstr(env, text);
	pthread_mutex_lock(&lock);
	resultCount = 0;
	for (int i = 0; *t && i < objCount && (limit <= 0 || resultCount < limit); i++)
		if (!isType(&objs[i], "HOUSE") && (!*c || strcmp(objs[i].ucity, c) == 0) && strstr(objs[i].uname, t)) {
			results[resultCount].obj = i;
			results[resultCount++].value = isType(&objs[i], "STREET") ? 2 : 1;
		}
	int n = resultCount;
	pthread_mutex_unlock(&lock);
	free(c), free(t);
	return n;
}

/* Distinct cities whose upper-case name starts with prefix, one a line, in the order of the objects. */
J(jstring, GetCitiesList)(JNIEnv *env, jclass cls, jstring prefix, jint limit)
{
	char *p = jstr(env, prefix);
	Buf b = {0};
	int n = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < objCount && (limit <= 0 || n < limit); i++) {
		int j = 0;
		while (j < i && strcmp(objs[j].city, objs[i].city))
			j++;
		if (j == i && *objs[i].city && strncmp(objs[i].ucity, p, strlen(p)) == 0)
			add(&b, n++ ? "\n" : ""), add(&b, objs[i].city);
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return takeString(env, &b);
}

/* Replaces the search list by result index itself followed, for a street, by its houses. */
J(jint, FindStreetObjectList)(JNIEnv *env, jclass cls, jint index)
{
	pthread_mutex_lock(&lock);
	if (index < 0 || index >= resultCount) {
		resultCount = 0;
	} else {
		Obj *o = &objs[results[index].obj];
		results[0] = results[index];
		resultCount = 1;
		for (int i = 0; isType(o, "STREET") && i < objCount; i++)
			if (isType(&objs[i], "HOUSE") && strcmp(objs[i].details, o->name) == 0 && strcmp(objs[i].city, o->city) == 0) {
				results[resultCount].obj = i;
				results[resultCount++].value = 1;
			}
	}
	int n = resultCount;
	pthread_mutex_unlock(&lock);
	return n;
}

J(jstring, GetObjectTypesList)(JNIEnv *env, jclass cls)
{
	Buf b = {0};
	pthread_mutex_lock(&lock);
	for (int i = 0; i < objCount; i++) {
		int j = 0;
		while (j < i && strcmp(objs[j].type, objs[i].type))
			j++;
		if (j == i && !isPlace(&objs[i]))
			add(&b, b.n ? "\n%" : "%"), add(&b, objs[i].type), add(&b, "%");
	}
	pthread_mutex_unlock(&lock);
	return takeString(env, &b);
}

J(jstring, GetTextInfo)(JNIEnv *env, jclass cls, jstring path, jstring key)
{
	char *text = readFile(env, path), *k = jstr(env, key), *p = text, *f[2];
	const char *value = "";
	while (text && !*value && nextRecord(&p, f, 2) == 2)
		if (strcmp(f[0], k) == 0)
			value = f[1];
	jstring r = str(env, value);
	free(text), free(k);
	return r;
}

/* The last map given to LoadMap: bounds {minLat, minLon, maxLat, maxLon}, centre {lat, lon} (its first object) and
 * "<title>\n<code>\n<version>" ("" when no map is loaded). */
J(jstring, GetMapInfo)(JNIEnv *env, jclass cls, jintArray mapInfo, jdoubleArray mapRect, jdoubleArray middlePoint, jintArray options)
{
	double box[4], mid[2] = {0, 0}, rect[4];
	jint zero[6] = {0};
	Buf b = {0};
	pthread_mutex_lock(&lock);
	if (!mapBox(currentMap, box))
		box[0] = box[1] = box[2] = box[3] = 0;
	for (int i = 0; currentMap >= 0 && i < objCount; i++)
		if (objs[i].owner == currentMap) {
			mid[0] = objs[i].lat, mid[1] = objs[i].lon;
			break;
		}
	if (currentMap >= 0)
		add(&b, maps[currentMap].title), add(&b, "\n"), add(&b, maps[currentMap].code), add(&b, "\n"), add(&b, maps[currentMap].version);
	pthread_mutex_unlock(&lock);
	setInts(env, mapInfo, 6, zero);
	setInts(env, options, 6, zero);
	rect[0] = box[2], rect[1] = box[1], rect[2] = box[0], rect[3] = box[3];
	setDoubles(env, mapRect, 4, rect);
	setDoubles(env, middlePoint, 2, mid);
	return takeString(env, &b);
}

/* Calls with plain answers: nothing of the real engine behind them is needed by the app here. */
J(jint, Version)(JNIEnv *env, jclass cls) { return 1000; }
J(void, SetJamsData)(JNIEnv *env, jclass cls, jbyteArray data, jint length) {}
J(jstring, GetDynamicEvent)(JNIEnv *env, jclass cls)
{
	char code[32] = "";
	pthread_mutex_lock(&lock);
	for (int i = 0; i < eventCount && !*code; i++)
		if (distance(gpsLat, gpsLon, events[i].lat, events[i].lon) <= 300)
			sscanf(events[i].text, "%%%31[^%]", code);
	pthread_mutex_unlock(&lock);
	return str(env, code);
}
J(jdouble, GetAutoZoomIndex)(JNIEnv *env, jclass cls, jdouble speed, jdouble currentZoom, jboolean is3D) { return currentZoom; }
J(void, Set3DPitch)(JNIEnv *env, jclass cls, jdouble pitch) {}
J(void, SetTurnLanesSignPosition)(JNIEnv *env, jclass cls, jint x, jint y) {}
J(jstring, GetGPSNextTurnStreetName)(JNIEnv *env, jclass cls) { return str(env, ""); }
J(jint, GetReviewsCount)(JNIEnv *env, jclass cls, jstring id, jdouble lat, jdouble lon) { return 0; }
J(jint, GetSkySize)(JNIEnv *env, jclass cls) { return 0; }
J(void, SetVisibleObjects)(JNIEnv *env, jclass cls, jint level) {}
J(jint, GetDayNightTimeInterval)(JNIEnv *env, jclass cls, jdouble lat, jdouble lon) { return 45; }
J(jboolean, GetVisibleMapInfo)(JNIEnv *env, jclass cls, jintArray info) { return JNI_FALSE; }
J(void, AddMapPassword)(JNIEnv *env, jclass cls, jstring password) {}
J(jint, GetObjectImage)(JNIEnv *env, jclass cls, jstring key, jintArray pixels, jint size) { return 0; }
J(jint, GetMoveData)(JNIEnv *env, jclass cls, jintArray data)
{
	pthread_mutex_lock(&lock);
	int n = moveCount;
	if (data) {
		if (n > (*env)->GetArrayLength(env, data))
			n = (*env)->GetArrayLength(env, data);
		(*env)->SetIntArrayRegion(env, data, 0, n, moves);
		memmove(moves, moves + n, (moveCount - n) * sizeof *moves);
		moveCount -= n;
	}
	pthread_mutex_unlock(&lock);
	return n;
}
J(void, SetDrivingMode)(JNIEnv *env, jclass cls, jint mode) {}
J(jint, TrafficLimitation)(JNIEnv *env, jclass cls, jdoubleArray latLon, jint type) { return latLon == NULL && type != -2 ? -1 : 0; }
