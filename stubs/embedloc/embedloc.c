/*
 * embedloc stand-in: a small replacement for the embedded positioning library (libembedloc)
 * behind com.ralnono.location.embedded.EmbeddedLocJNI. It is not the real engine: it places the
 * user at the RSSI-weighted centroid of the known access points heard in each scan.
 *
 * Data read from the data directory given to init (the location package folder):
 *   wap.txt  Wi-Fi access points, one a line: id;bssid;mapId;x;y
 *   Bap.txt  BLE beacons, one a line:         id;tagName;mapId;x;y
 * EmbeddedFileParser reads the first two fields; the stand-in takes map id, x and y from the
 * further ones. Ids are compared trimmed and ignoring case. terminals.csv is read by Java only.
 * init fails (-1) when neither file can be read, else returns the map id of the first line (the
 * floor). Scans of a technology that init or changeLocConfig marks unavailable are ignored; GPS
 * fixes, motion values and the default map are only kept.
 *
 * Each scan (setRssi) keeps the known access points heard on the map of the strongest one and
 * reports a location of type WIFI (2) or BLE (3):
 *   weight   w = 10^(rssi / 20)
 *   position (x, y) = sum(w * ap) / sum(w)
 *   accuracy = max(1.0, sum(w * distance(ap, position)) / sum(w))
 * A scan with no known access point reports onLocationLost(last location) when the last location
 * came from that technology; a BLE scan with no registered beacon reports isUserOnSite(false).
 * Java is called back only from inside the JNI call, after the state lock is released.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define FN(name) Java_com_ralnono_location_embedded_EmbeddedLocJNI_##name
#define ID_LEN 128

typedef struct {
	char id[ID_LEN];
	int map;
	double x, y;
} AccessPoint;

typedef struct {
	AccessPoint *aps;
	int count;
} ApTable;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* tables[0] Wi-Fi (wap.txt), tables[1] BLE (Bap.txt), indexed by the scan type */
static ApTable tables[2];
static int started;
static jboolean sensors[7];
static int motion;
static int defaultMap = -1;
static int forceDefaultMap;
static double gps[5];
static float accel[3], gyro[3], orient[9], magnet[3], pressure;

static int hasLast;
static int lastMap, lastType;
static double lastX, lastY;
static float lastAccuracy;

static jobject listener;
static jclass locationClass;
static jmethodID locationInit, onReceived, onLost, onSite;

static void trim(char *s)
{
	char *start = s;
	size_t n;

	while (*start == ' ' || *start == '\t')
		start++;
	memmove(s, start, strlen(start) + 1);
	n = strlen(s);
	while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == '\t' || s[n - 1] == '\r' || s[n - 1] == '\n'))
		s[--n] = '\0';
}

/* Returns 0 when the file cannot be opened; lines without map id, x and y are skipped */
static int readTable(const char *dir, const char *name, ApTable *table, int *firstMap)
{
	char path[4096], line[512];
	AccessPoint ap, *grown;
	FILE *f;

	snprintf(path, sizeof(path), "%s/%s", dir, name);
	f = fopen(path, "r");
	if (f == NULL)
		return 0;
	while (fgets(line, sizeof(line), f) != NULL) {
		if (sscanf(line, "%*[^;];%127[^;];%d;%lf;%lf", ap.id, &ap.map, &ap.x, &ap.y) != 4)
			continue;
		trim(ap.id);
		grown = realloc(table->aps, (table->count + 1) * sizeof(AccessPoint));
		if (grown == NULL)
			break;
		table->aps = grown;
		table->aps[table->count++] = ap;
		if (*firstMap == -1)
			*firstMap = ap.map;
	}
	fclose(f);
	return 1;
}

static void clearTables(void)
{
	int i;

	for (i = 0; i < 2; i++) {
		free(tables[i].aps);
		tables[i].aps = NULL;
		tables[i].count = 0;
	}
}

static void keepSensors(JNIEnv *env, jbooleanArray available)
{
	jsize n;

	memset(sensors, 0, sizeof(sensors));
	if (available == NULL)
		return;
	n = (*env)->GetArrayLength(env, available);
	(*env)->GetBooleanArrayRegion(env, available, 0, n < 7 ? n : 7, sensors);
}

static void keepFloats(JNIEnv *env, jfloatArray values, float *dst, jsize max)
{
	jsize n;

	if (values == NULL)
		return;
	n = (*env)->GetArrayLength(env, values);
	pthread_mutex_lock(&lock);
	(*env)->GetFloatArrayRegion(env, values, 0, n < max ? n : max, dst);
	pthread_mutex_unlock(&lock);
}

static const AccessPoint *findAp(int type, const char *id)
{
	int i;

	for (i = 0; i < tables[type].count; i++) {
		if (strcasecmp(tables[type].aps[i].id, id) == 0)
			return &tables[type].aps[i];
	}
	return NULL;
}

JNIEXPORT jstring JNICALL FN(getVersion)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "embedloc stand-in 1.0 (weighted centroid)");
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass cls, jlong timeStamp, jobject callback,
		jstring dataDirectory, jboolean debug, jint terminalIndex, jbooleanArray availableSensors,
		jint scanCount, jint motionType)
{
	jclass listenerClass, found;
	const char *dir;
	int floor = -1, read;

	if (callback == NULL || dataDirectory == NULL)
		return -1;
	listenerClass = (*env)->GetObjectClass(env, callback);
	found = (*env)->FindClass(env, "com/ralnono/location/embedded/EmbeddedLocation");
	if (found == NULL)
		return -1;

	pthread_mutex_lock(&lock);
	if (listener != NULL)
		(*env)->DeleteGlobalRef(env, listener);
	if (locationClass != NULL)
		(*env)->DeleteGlobalRef(env, locationClass);
	listener = (*env)->NewGlobalRef(env, callback);
	locationClass = (*env)->NewGlobalRef(env, found);
	locationInit = (*env)->GetMethodID(env, found, "<init>", "(IDDFIZ)V");
	onReceived = (*env)->GetMethodID(env, listenerClass, "onLocationReceived",
			"(Lcom/ralnono/location/embedded/EmbeddedLocation;)V");
	onLost = (*env)->GetMethodID(env, listenerClass, "onLocationLost",
			"(Lcom/ralnono/location/embedded/EmbeddedLocation;)V");
	onSite = (*env)->GetMethodID(env, listenerClass, "isUserOnSite", "(Z)V");

	clearTables();
	dir = (*env)->GetStringUTFChars(env, dataDirectory, NULL);
	read = readTable(dir, "wap.txt", &tables[0], &floor);
	read |= readTable(dir, "Bap.txt", &tables[1], &floor);
	(*env)->ReleaseStringUTFChars(env, dataDirectory, dir);

	keepSensors(env, availableSensors);
	motion = motionType;
	hasLast = 0;
	if (!read)
		floor = -1;
	else if (floor == -1)
		floor = 0;
	started = (floor != -1);
	pthread_mutex_unlock(&lock);
	return floor;
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	started = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	started = 0;
	hasLast = 0;
	clearTables();
	if (listener != NULL)
		(*env)->DeleteGlobalRef(env, listener);
	listener = NULL;
	pthread_mutex_unlock(&lock);
}

/* {wifi, ble}: -1 when the technology's file is missing; LocationService prefers BLE when both exist */
JNIEXPORT jintArray JNICALL FN(getLocationTechnoPriorities)(JNIEnv *env, jclass cls,
		jstring workspacePath, jstring os, jstring manufacturer, jstring model, jint apiVersion)
{
	char path[4096];
	jint priorities[2] = { -1, -1 };
	jintArray result;
	const char *dir;

	if (workspacePath != NULL) {
		dir = (*env)->GetStringUTFChars(env, workspacePath, NULL);
		snprintf(path, sizeof(path), "%s/wap.txt", dir);
		if (access(path, F_OK) == 0)
			priorities[0] = 1;
		snprintf(path, sizeof(path), "%s/Bap.txt", dir);
		if (access(path, F_OK) == 0)
			priorities[1] = 2;
		(*env)->ReleaseStringUTFChars(env, workspacePath, dir);
	}
	result = (*env)->NewIntArray(env, 2);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, 2, priorities);
	return result;
}

JNIEXPORT jint JNICALL FN(changeLocConfig)(JNIEnv *env, jclass cls, jlong timeStamp,
		jbooleanArray availableSensors, jint motionType)
{
	pthread_mutex_lock(&lock);
	keepSensors(env, availableSensors);
	motion = motionType;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL FN(setDefaultMap)(JNIEnv *env, jclass cls, jint mapID, jboolean isDefault)
{
	pthread_mutex_lock(&lock);
	defaultMap = mapID;
	forceDefaultMap = isDefault;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(setRssi)(JNIEnv *env, jclass cls, jlong timeStamp, jint length, jint type,
		jobjectArray ids, jintArray frequencys, jlongArray timeStamps, jintArray rssis)
{
	const AccessPoint **known;
	const char *s;
	double sw = 0, sx = 0, sy = 0, sd = 0, w, x = 0, y = 0;
	float accuracy = 0;
	int i, n, best = -1, map = 0, locType = type == 0 ? 2 : 3;
	jmethodID report = NULL;
	jobject callback, location;
	jstring id;
	jint *levels;

	if (ids == NULL || rssis == NULL || (type != 0 && type != 1))
		return;
	n = (*env)->GetArrayLength(env, ids);
	if ((*env)->GetArrayLength(env, rssis) < n)
		n = (*env)->GetArrayLength(env, rssis);
	if (length < n)
		n = length;
	levels = (*env)->GetIntArrayElements(env, rssis, NULL);
	known = malloc((n > 0 ? n : 1) * sizeof(AccessPoint *));
	if (levels == NULL || known == NULL) {
		free(known);
		if (levels != NULL)
			(*env)->ReleaseIntArrayElements(env, rssis, levels, JNI_ABORT);
		return;
	}

	pthread_mutex_lock(&lock);
	if (!started || listener == NULL || !sensors[type])
		n = -1;
	/* the known access points heard, and the strongest of them */
	for (i = 0; i < n; i++) {
		known[i] = NULL;
		id = (*env)->GetObjectArrayElement(env, ids, i);
		if (id == NULL)
			continue;
		s = (*env)->GetStringUTFChars(env, id, NULL);
		known[i] = findAp(type, s);
		(*env)->ReleaseStringUTFChars(env, id, s);
		(*env)->DeleteLocalRef(env, id);
		if (known[i] != NULL && (best == -1 || levels[i] > levels[best]))
			best = i;
	}
	if (best != -1) {
		/* weighted centroid of those on the map of the strongest, then weighted mean distance */
		map = known[best]->map;
		for (i = 0; i < n; i++) {
			if (known[i] != NULL && known[i]->map == map) {
				w = pow(10.0, levels[i] / 20.0);
				sw += w;
				sx += w * known[i]->x;
				sy += w * known[i]->y;
			}
		}
		x = sx / sw;
		y = sy / sw;
		for (i = 0; i < n; i++) {
			if (known[i] != NULL && known[i]->map == map)
				sd += pow(10.0, levels[i] / 20.0) * hypot(known[i]->x - x, known[i]->y - y);
		}
		accuracy = (float) (sd / sw < 1.0 ? 1.0 : sd / sw);
		hasLast = 1;
		lastMap = map;
		lastX = x;
		lastY = y;
		lastAccuracy = accuracy;
		lastType = locType;
		report = onReceived;
	} else if (n >= 0 && hasLast && lastType == locType) {
		map = lastMap;
		x = lastX;
		y = lastY;
		accuracy = lastAccuracy;
		hasLast = 0;
		report = onLost;
	}
	callback = n >= 0 ? (*env)->NewLocalRef(env, listener) : NULL;
	pthread_mutex_unlock(&lock);
	free(known);
	(*env)->ReleaseIntArrayElements(env, rssis, levels, JNI_ABORT);

	if (callback == NULL)
		return;
	if (report != NULL) {
		location = (*env)->NewObject(env, locationClass, locationInit, (jint) map, x, y, accuracy,
				(jint) locType, JNI_FALSE);
		if (location == NULL)
			return;
		(*env)->CallVoidMethod(env, callback, report, location);
		if ((*env)->ExceptionCheck(env))
			return;
	}
	/* Java dispatches any isUserOnSite call as noRegisteredBeaconDetected: only when none is heard */
	if (type == 1 && best == -1)
		(*env)->CallVoidMethod(env, callback, onSite, JNI_FALSE);
}

JNIEXPORT void JNICALL FN(setGps)(JNIEnv *env, jclass cls, jlong timeStamp, jdoubleArray data,
		jint svCount, jdoubleArray azimuths, jdoubleArray elevations, jintArray cn0s, jintArray usedInFix)
{
	jsize n;

	if (data == NULL)
		return;
	n = (*env)->GetArrayLength(env, data);
	pthread_mutex_lock(&lock);
	(*env)->GetDoubleArrayRegion(env, data, 0, n < 5 ? n : 5, gps);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(setAccelerometer)(JNIEnv *env, jclass cls, jlong timeStamp, jfloatArray values,
		jint accuracy)
{
	keepFloats(env, values, accel, 3);
}

JNIEXPORT void JNICALL FN(setBarometer)(JNIEnv *env, jclass cls, jlong timeStamp, jfloat value, jint accuracy)
{
	pthread_mutex_lock(&lock);
	pressure = value;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(setGyroscope)(JNIEnv *env, jclass cls, jlong timeStamp, jfloatArray values,
		jint accuracy)
{
	keepFloats(env, values, gyro, 3);
}

JNIEXPORT void JNICALL FN(setOrientation)(JNIEnv *env, jclass cls, jlong timeStamp, jfloatArray values,
		jint accuracy)
{
	keepFloats(env, values, orient, 9);
}

JNIEXPORT void JNICALL FN(setMagnetism)(JNIEnv *env, jclass cls, jfloatArray values, jint accuracy)
{
	keepFloats(env, values, magnet, 3);
}
