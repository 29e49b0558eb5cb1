/*
 * embeditinerary stand-in: a small replacement for the embedded routing library (libembeditinerary)
 * behind com.ralnono.itinerary.embedded.EmbeddedItineraryJNI. It is not the real engine.
 *
 * Graph: init drops the graph and keeps the PMR mode; EmbeddedItinerary then pushes the vertices
 * and edges of graph.bin. Edges are walked both ways. The cost of an edge is its first cost, or its
 * second cost in PMR mode; blocking edges, and edges whose cost in the mode is negative, are never
 * used. Vertices of different levels are joined by edges (connectors). Lengths are euclidean, in
 * the units of the vertices' x and y; times are the edges' times in seconds.
 *
 * Routing: each point is attached to the nearest vertex of its level and one Dijkstra from all the
 * attached starts gives the cheapest start/destination pair (the first one on ties). Points whose
 * level has no vertex are left out. The route runs from the start vertex to the destination vertex.
 *
 * Itinerary: one Section per route edge (edge id, start point, length, time), then one at the route's
 * last vertex (vertex id, length and time 0), so that the sections run along the whole path. Edges
 * are grouped by the level where they start: one Instruction per run on a level, the last one
 * holding the end section, its id the run's number in the whole route, its text "Go to level N"
 * (the next run's level) or "Go to the destination".
 * setCurrentLocation makes the route edge nearest to the point (the first one on ties) the first
 * remaining edge: getItinerary, getRemainingDistance/Time (whole edges) and getFirstStepID follow
 * it; getInstructionIndexForPosition and getBoundingRect answer on the whole route.
 * optimizeRoute: nearest neighbour order from waypoint 0 on shortest-path costs, for every method.
 *
 * A computation that fails keeps the current route; only a successful one replaces it.
 * getLastError gives ItineraryError codes: 1 no destination reached, 2 / 3 no start / destination
 * could be attached, 6 a waypoint could not be attached, 255 anything else.
 * Java objects are built only inside the JNI calls, from classes found through the caller's loader.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_ralnono_itinerary_embedded_EmbeddedItineraryJNI_##name
#define ID_LEN 64

/* com.ralnono.itinerary.ItineraryError codes */
#define NO_ERROR 0
#define ERROR_UNREACHABLE_DESTINATION_POINT 1
#define ERROR_UNABLE_TO_ATTACH_START_POINT 2
#define ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT 3
#define ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH 6
#define ERROR_UNDEFINED 255

#define POSITION "com/ralnono/common/utils/geom/Position"

typedef struct {
	char id[ID_LEN];
	int level;
	double x, y;
	int head;	/* first edge of the vertex, the others follow through Edge.next */
	/* Dijkstra state */
	double dist;
	int prev;	/* edge reaching the vertex, -1 for a source */
	int origin;	/* index of the source point that reaches it */
	int done;
} Vertex;

typedef struct {
	char id[ID_LEN];
	int src, dest;
	int costF, costD, time;
	int blocking;
	int next[2];	/* next edge of src, of dest */
	double length;
} Edge;

typedef struct {
	int n;
	jint *level;
	jdouble *x, *y;
} Points;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Vertex *vertices;
static int vertexCount, vertexCap;
static Edge *edges;
static int edgeCount, edgeCap;
static int pmr;
static int lastError;

/* the route: routeVerts[0..routeLen], routeEdges[0..routeLen - 1]; current = first remaining edge */
static int *routeVerts, *routeEdges;
static int routeLen, current;

static void copyId(JNIEnv *env, jstring s, char *dst)
{
	const char *c;

	dst[0] = '\0';
	if (s == NULL)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return;
	snprintf(dst, ID_LEN, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static int findVertex(const char *id)
{
	int i;

	for (i = 0; i < vertexCount; i++) {
		if (strcmp(vertices[i].id, id) == 0)
			return i;
	}
	return -1;
}

static void clearRoute(void)
{
	free(routeVerts);
	free(routeEdges);
	routeVerts = routeEdges = NULL;
	routeLen = current = 0;
}

static int cost(const Edge *e)
{
	return pmr ? e->costD : e->costF;
}

static int other(int e, int v)
{
	return edges[e].src == v ? edges[e].dest : edges[e].src;
}

static int nearestVertex(int level, double x, double y)
{
	int i, best = -1;
	double d, bestDist = 0;

	for (i = 0; i < vertexCount; i++) {
		if (vertices[i].level != level)
			continue;
		d = hypot(vertices[i].x - x, vertices[i].y - y);
		if (best == -1 || d < bestDist) {
			best = i;
			bestDist = d;
		}
	}
	return best;
}

/* sources[i]: the vertex of source point i, or -1 */
static void dijkstra(const int *sources, int n)
{
	int i, v, w, e;
	double c;

	for (v = 0; v < vertexCount; v++) {
		vertices[v].dist = HUGE_VAL;
		vertices[v].prev = -1;
		vertices[v].origin = -1;
		vertices[v].done = 0;
	}
	for (i = 0; i < n; i++) {
		if (sources[i] != -1 && vertices[sources[i]].origin == -1) {
			vertices[sources[i]].dist = 0;
			vertices[sources[i]].origin = i;
		}
	}
	for (;;) {
		v = -1;
		for (w = 0; w < vertexCount; w++) {
			if (!vertices[w].done && vertices[w].dist < HUGE_VAL
					&& (v == -1 || vertices[w].dist < vertices[v].dist))
				v = w;
		}
		if (v == -1)
			return;
		vertices[v].done = 1;
		for (e = vertices[v].head; e != -1; e = edges[e].next[edges[e].src == v ? 0 : 1]) {
			if (edges[e].blocking || cost(&edges[e]) < 0)
				continue;
			w = other(e, v);
			c = vertices[v].dist + cost(&edges[e]);
			if (c < vertices[w].dist) {
				vertices[w].dist = c;
				vertices[w].prev = e;
				vertices[w].origin = vertices[v].origin;
			}
		}
	}
}

/* After dijkstra: the path from its source to v; returns its edge count, -1 when out of memory */
static int pathTo(int v, int **vertsOut, int **edgesOut)
{
	int n = 0, w, i, *verts, *path;

	for (w = v; vertices[w].prev != -1; w = other(vertices[w].prev, w))
		n++;
	verts = malloc((n + 1) * sizeof(int));
	path = malloc((n + 1) * sizeof(int));
	if (verts == NULL || path == NULL) {
		free(verts);
		free(path);
		return -1;
	}
	verts[n] = v;
	for (i = n - 1, w = v; i >= 0; i--) {
		path[i] = vertices[w].prev;
		w = other(path[i], w);
		verts[i] = w;
	}
	*vertsOut = verts;
	*edgesOut = path;
	return n;
}

/* Keeps the cheapest route from a start to a destination; returns 0 with lastError set on failure */
static int route(const Points *starts, const Points *dests, int chosen[2])
{
	int *attach, *verts, *path, i, n, v, bestV = -1, attached = 0;

	attach = malloc((starts->n > 0 ? starts->n : 1) * sizeof(int));
	if (attach == NULL) {
		lastError = ERROR_UNDEFINED;
		return 0;
	}
	for (i = 0; i < starts->n; i++) {
		attach[i] = nearestVertex(starts->level[i], starts->x[i], starts->y[i]);
		if (attach[i] != -1)
			attached = 1;
	}
	lastError = ERROR_UNABLE_TO_ATTACH_START_POINT;
	if (attached) {
		dijkstra(attach, starts->n);
		lastError = ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT;
		for (i = 0; i < dests->n; i++) {
			v = nearestVertex(dests->level[i], dests->x[i], dests->y[i]);
			if (v == -1)
				continue;
			if (lastError == ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT)
				lastError = ERROR_UNREACHABLE_DESTINATION_POINT;
			if (vertices[v].dist < HUGE_VAL && (bestV == -1 || vertices[v].dist < vertices[bestV].dist)) {
				bestV = v;
				chosen[0] = vertices[v].origin;
				chosen[1] = i;
			}
		}
	}
	free(attach);
	if (bestV == -1)
		return 0;
	n = pathTo(bestV, &verts, &path);
	if (n < 0) {
		lastError = ERROR_UNDEFINED;
		return 0;
	}
	clearRoute();
	routeVerts = verts;
	routeEdges = path;
	routeLen = n;
	lastError = NO_ERROR;
	return 1;
}

/* Copies up to n points from the Java arrays; returns 0 when out of memory */
static int getPoints(JNIEnv *env, jint n, jintArray levels, jdoubleArray xs, jdoubleArray ys, Points *p)
{
	if (levels == NULL || xs == NULL || ys == NULL || n < 0)
		n = 0;
	if (n > 0 && (*env)->GetArrayLength(env, levels) < n)
		n = (*env)->GetArrayLength(env, levels);
	if (n > 0 && (*env)->GetArrayLength(env, xs) < n)
		n = (*env)->GetArrayLength(env, xs);
	if (n > 0 && (*env)->GetArrayLength(env, ys) < n)
		n = (*env)->GetArrayLength(env, ys);
	p->n = n;
	p->level = malloc((n > 0 ? n : 1) * sizeof(jint));
	p->x = malloc((n > 0 ? n : 1) * sizeof(jdouble));
	p->y = malloc((n > 0 ? n : 1) * sizeof(jdouble));
	if (p->level == NULL || p->x == NULL || p->y == NULL)
		return 0;
	if (n > 0) {
		(*env)->GetIntArrayRegion(env, levels, 0, n, p->level);
		(*env)->GetDoubleArrayRegion(env, xs, 0, n, p->x);
		(*env)->GetDoubleArrayRegion(env, ys, 0, n, p->y);
	}
	return 1;
}

static void freePoints(Points *p)
{
	free(p->level);
	free(p->x);
	free(p->y);
}

/* level where route edge k starts */
static int levelOf(int k)
{
	return vertices[routeVerts[k]].level;
}

static void grow(float box[4], const Vertex *v)
{
	if (v->x < box[0])
		box[0] = v->x;
	if (v->y < box[1])
		box[1] = v->y;
	if (v->x > box[2])
		box[2] = v->x;
	if (v->y > box[3])
		box[3] = v->y;
}

static jobject newRect(JNIEnv *env, const float box[4])
{
	jclass rectClass = (*env)->FindClass(env, "android/graphics/RectF");

	if (rectClass == NULL)
		return NULL;
	return (*env)->NewObject(env, rectClass, (*env)->GetMethodID(env, rectClass, "<init>", "(FFFF)V"),
			box[0], box[1], box[2], box[3]);
}

/* Distance from (x, y) to route edge k seen from level, -1 when neither end is on that level */
static double distToEdge(int k, int level, double x, double y)
{
	const Vertex *a = &vertices[routeVerts[k]], *b = &vertices[routeVerts[k + 1]];
	double dx = b->x - a->x, dy = b->y - a->y, t = 0;

	if (a->level != level && b->level != level)
		return -1;
	if (a->level != b->level) {
		if (b->level == level)
			a = b;
		return hypot(a->x - x, a->y - y);
	}
	if (dx != 0 || dy != 0)
		t = ((x - a->x) * dx + (y - a->y) * dy) / (dx * dx + dy * dy);
	t = t < 0 ? 0 : t > 1 ? 1 : t;
	return hypot(a->x + t * dx - x, a->y + t * dy - y);
}

static int nearestRouteEdge(int level, double x, double y, double *dist)
{
	int k, best = -1;
	double d;

	for (k = 0; k < routeLen; k++) {
		d = distToEdge(k, level, x, y);
		if (d >= 0 && (best == -1 || d < *dist)) {
			best = k;
			*dist = d;
		}
	}
	return best;
}

/* sections[i] = a Section at v; returns 0 on a Java error */
static int setSection(JNIEnv *env, jobjectArray sections, int i, jclass secClass, jmethodID secInit,
		const char *sid, const Vertex *v, double length, int time)
{
	jstring id = (*env)->NewStringUTF(env, sid);
	jobject obj;

	if (id == NULL)
		return 0;
	obj = (*env)->NewObject(env, secClass, secInit, id, (jint) v->level, v->x, v->y, length, (jint) time);
	if (obj == NULL)
		return 0;
	(*env)->SetObjectArrayElement(env, sections, i, obj);
	(*env)->DeleteLocalRef(env, obj);
	(*env)->DeleteLocalRef(env, id);
	return 1;
}

/* The remaining route as an Itinerary, under the lock */
static jobject buildItinerary(JNIEnv *env)
{
	jclass itiClass, insClass, secClass;
	jmethodID secInit, insInit;
	jobjectArray instructions, sections;
	jobject obj, rect;
	jstring id, info;
	char text[32];
	int runs = 0, run = 0, i, k, first, end, time, toDestTime = 0;
	double length, toDest = 0;
	float box[4];
	const Vertex *v;
	const Edge *e;

	itiClass = (*env)->FindClass(env, "com/ralnono/itinerary/entities/Itinerary");
	insClass = (*env)->FindClass(env, "com/ralnono/itinerary/entities/Instruction");
	secClass = (*env)->FindClass(env, "com/ralnono/itinerary/entities/Section");
	if (itiClass == NULL || insClass == NULL || secClass == NULL)
		return NULL;
	secInit = (*env)->GetMethodID(env, secClass, "<init>", "(Ljava/lang/String;IDDDI)V");
	insInit = (*env)->GetMethodID(env, insClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;IIIIL"
			"android/graphics/RectF;I[Lcom/ralnono/itinerary/entities/Section;Ljava/lang/String;"
			"Ljava/lang/String;)V");
	if (secInit == NULL || insInit == NULL)
		return NULL;

	for (k = 1; k <= current && k < routeLen; k++) {
		if (levelOf(k) != levelOf(k - 1))
			run++;
	}
	for (k = current; k < routeLen; k++) {
		if (k == current || levelOf(k) != levelOf(k - 1))
			runs++;
		toDest += edges[routeEdges[k]].length;
		toDestTime += edges[routeEdges[k]].time;
	}
	instructions = (*env)->NewObjectArray(env, runs, insClass, NULL);
	if (instructions == NULL)
		return NULL;
	for (i = 0, first = current; first < routeLen; i++, first = end) {
		for (end = first + 1; end < routeLen && levelOf(end) == levelOf(first); end++)
			;
		sections = (*env)->NewObjectArray(env, end - first + (end == routeLen), secClass, NULL);
		if (sections == NULL)
			return NULL;
		length = 0;
		time = 0;
		v = &vertices[routeVerts[first]];
		box[0] = box[2] = v->x;
		box[1] = box[3] = v->y;
		for (k = first; k < end; k++) {
			v = &vertices[routeVerts[k]];
			e = &edges[routeEdges[k]];
			if (!setSection(env, sections, k - first, secClass, secInit, e->id, v, e->length, e->time))
				return NULL;
			length += e->length;
			time += e->time;
			grow(box, v);
			if (vertices[routeVerts[k + 1]].level == v->level)
				grow(box, &vertices[routeVerts[k + 1]]);
		}
		v = &vertices[routeVerts[end]];
		if (end == routeLen && !setSection(env, sections, end - first, secClass, secInit, v->id, v, 0, 0))
			return NULL;
		if (end < routeLen)
			snprintf(text, sizeof(text), "Go to level %d", levelOf(end));
		else
			snprintf(text, sizeof(text), "Go to the destination");
		info = (*env)->NewStringUTF(env, text);
		snprintf(text, sizeof(text), "%d", run + i);
		id = (*env)->NewStringUTF(env, text);
		rect = newRect(env, box);
		if (info == NULL || id == NULL || rect == NULL)
			return NULL;
		obj = (*env)->NewObject(env, insClass, insInit, id, info, (jint) lround(length), (jint) lround(toDest),
				(jint) time, (jint) toDestTime, rect, (jint) levelOf(first), sections, NULL, NULL);
		if (obj == NULL)
			return NULL;
		(*env)->SetObjectArrayElement(env, instructions, i, obj);
		(*env)->DeleteLocalRef(env, obj);
		(*env)->DeleteLocalRef(env, rect);
		(*env)->DeleteLocalRef(env, id);
		(*env)->DeleteLocalRef(env, info);
		(*env)->DeleteLocalRef(env, sections);
		toDest -= length;
		toDestTime -= time;
	}
	return (*env)->NewObject(env, itiClass, (*env)->GetMethodID(env, itiClass, "<init>",
			"([Lcom/ralnono/itinerary/entities/Instruction;)V"), instructions);
}

static jobjectArray newPositions(JNIEnv *env, int n, const int *levels, const double *xs, const double *ys,
		const int *index)
{
	jclass posClass = (*env)->FindClass(env, POSITION);
	jmethodID posInit;
	jobjectArray result;
	jobject pos;
	int i, j;

	if (posClass == NULL)
		return NULL;
	posInit = (*env)->GetMethodID(env, posClass, "<init>", "(IDD)V");
	result = (*env)->NewObjectArray(env, n, posClass, NULL);
	for (i = 0; result != NULL && i < n; i++) {
		j = index != NULL ? index[i] : i;
		pos = (*env)->NewObject(env, posClass, posInit, (jint) levels[j], xs[j], ys[j]);
		if (pos == NULL)
			return NULL;
		(*env)->SetObjectArrayElement(env, result, i, pos);
		(*env)->DeleteLocalRef(env, pos);
	}
	return result;
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass cls, jstring dataPath, jboolean debug, jstring lang,
		jboolean pmrActivated)
{
	pthread_mutex_lock(&lock);
	clearRoute();
	free(vertices);
	free(edges);
	vertices = NULL;
	edges = NULL;
	vertexCount = vertexCap = edgeCount = edgeCap = 0;
	pmr = pmrActivated ? 1 : 0;
	lastError = NO_ERROR;
	pthread_mutex_unlock(&lock);
	return 1;
}

JNIEXPORT jint JNICALL FN(addVertex)(JNIEnv *env, jclass cls, jstring vertexId, jint level, jint x, jint y,
		jint category)
{
	Vertex *grown, *v;
	int ok = 1;

	pthread_mutex_lock(&lock);
	if (vertexCount == vertexCap) {
		grown = realloc(vertices, (vertexCap > 0 ? vertexCap * 2 : 64) * sizeof(Vertex));
		if (grown == NULL)
			ok = 0;
		else {
			vertices = grown;
			vertexCap = vertexCap > 0 ? vertexCap * 2 : 64;
		}
	}
	if (ok) {
		v = &vertices[vertexCount++];
		copyId(env, vertexId, v->id);
		v->level = level;
		v->x = x;
		v->y = y;
		v->head = -1;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

/* Returns 0 when an end is unknown (the edge is dropped), for a loop, or when out of memory */
JNIEXPORT jint JNICALL FN(addEdge)(JNIEnv *env, jclass cls, jstring edgeId, jstring srcId, jstring destId,
		jstring comment, jint costF, jint costD, jint costCategory, jint time, jstring costInfoSrc,
		jstring costInfoDest, jstring shape, jstring posSrc, jstring posMiddle, jstring posDest,
		jboolean blocking)
{
	char src[ID_LEN], dest[ID_LEN];
	Edge *grown, *e;
	int s, d, ok = 1;

	copyId(env, srcId, src);
	copyId(env, destId, dest);
	pthread_mutex_lock(&lock);
	s = findVertex(src);
	d = findVertex(dest);
	if (s == -1 || d == -1 || s == d)
		ok = 0;
	if (ok && edgeCount == edgeCap) {
		grown = realloc(edges, (edgeCap > 0 ? edgeCap * 2 : 64) * sizeof(Edge));
		if (grown == NULL)
			ok = 0;
		else {
			edges = grown;
			edgeCap = edgeCap > 0 ? edgeCap * 2 : 64;
		}
	}
	if (ok) {
		e = &edges[edgeCount];
		copyId(env, edgeId, e->id);
		e->src = s;
		e->dest = d;
		e->costF = costF;
		e->costD = costD;
		e->time = time;
		e->blocking = blocking ? 1 : 0;
		e->length = hypot(vertices[d].x - vertices[s].x, vertices[d].y - vertices[s].y);
		e->next[0] = vertices[s].head;
		e->next[1] = vertices[d].head;
		vertices[s].head = vertices[d].head = edgeCount++;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

/* {chosen start index, chosen destination index}, or null */
JNIEXPORT jintArray JNICALL FN(computeShortestPathMultiPoints)(JNIEnv *env, jclass cls, jint nStarts,
		jintArray startLevels, jdoubleArray startXs, jdoubleArray startYs, jint nDests, jintArray destLevels,
		jdoubleArray destXs, jdoubleArray destYs)
{
	Points starts, dests;
	jint chosen[2];
	jintArray result = NULL;
	int ok = 0, got;

	got = getPoints(env, nStarts, startLevels, startXs, startYs, &starts);
	got &= getPoints(env, nDests, destLevels, destXs, destYs, &dests);
	pthread_mutex_lock(&lock);
	if (got)
		ok = route(&starts, &dests, chosen);
	else
		lastError = ERROR_UNDEFINED;
	pthread_mutex_unlock(&lock);
	freePoints(&starts);
	freePoints(&dests);
	if (ok) {
		result = (*env)->NewIntArray(env, 2);
		if (result != NULL)
			(*env)->SetIntArrayRegion(env, result, 0, 2, chosen);
	}
	return result;
}

/* The remaining route; no instruction when there is none */
JNIEXPORT jobject JNICALL FN(getItinerary)(JNIEnv *env, jclass cls)
{
	jobject result;

	pthread_mutex_lock(&lock);
	result = buildItinerary(env);
	pthread_mutex_unlock(&lock);
	return result;
}

/* Distance from the point to the route, -1 when no route edge touches its level */
JNIEXPORT jdouble JNICALL FN(setCurrentLocation)(JNIEnv *env, jclass cls, jint level, jdouble x, jdouble y)
{
	double dist = -1;
	int k;

	pthread_mutex_lock(&lock);
	k = nearestRouteEdge(level, x, y, &dist);
	if (k != -1)
		current = k;
	pthread_mutex_unlock(&lock);
	return dist;
}

/* (instruction index, section index) of the route edge nearest to the point, or (-1, 0) */
JNIEXPORT jobject JNICALL FN(getInstructionIndexForPosition)(JNIEnv *env, jclass cls, jint level, jdouble x,
		jdouble y)
{
	jclass pointClass = (*env)->FindClass(env, "android/graphics/PointF");
	double dist = 0;
	int k, j, run = -1, start = 0;

	if (pointClass == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	k = nearestRouteEdge(level, x, y, &dist);
	if (k != -1) {
		run = 0;
		for (j = 1; j <= k; j++) {
			if (levelOf(j) != levelOf(j - 1)) {
				run++;
				start = j;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	return (*env)->NewObject(env, pointClass, (*env)->GetMethodID(env, pointClass, "<init>", "(FF)V"),
			(jfloat) run, (jfloat) (k != -1 ? k - start : 0));
}

JNIEXPORT jdouble JNICALL FN(getRemainingDistance)(JNIEnv *env, jclass cls)
{
	double sum = 0;
	int k;

	pthread_mutex_lock(&lock);
	for (k = current; k < routeLen; k++)
		sum += edges[routeEdges[k]].length;
	pthread_mutex_unlock(&lock);
	return sum;
}

JNIEXPORT jdouble JNICALL FN(getRemainingTime)(JNIEnv *env, jclass cls)
{
	double sum = 0;
	int k;

	pthread_mutex_lock(&lock);
	for (k = current; k < routeLen; k++)
		sum += edges[routeEdges[k]].time;
	pthread_mutex_unlock(&lock);
	return sum;
}

/* Id of the first remaining edge, "" without one (EmbeddedItinerary compares it with equals) */
JNIEXPORT jstring JNICALL FN(getFirstStepID)(JNIEnv *env, jclass cls)
{
	char id[ID_LEN] = "";

	pthread_mutex_lock(&lock);
	if (current < routeLen)
		strcpy(id, edges[routeEdges[current]].id);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, id);
}

/*
 * ArrayList {Position[] sorted waypoints, int[] their indexes, Position[] vertices of the path
 * through them}, or null with lastError set. a2pIndoorDistance and withVirtual are not used.
 */
JNIEXPORT jobject JNICALL FN(optimizeRoute)(JNIEnv *env, jclass cls, jint n, jintArray levels, jdoubleArray xs,
		jdoubleArray ys, jint method, jboolean a2pIndoorDistance, jboolean withVirtual)
{
	Points p;
	int *attach, *order, *visited, *path = NULL, *grown, *verts, *pathEdges;
	int i, j, m, pathLen = 0, error = NO_ERROR;
	int *pathLevels = NULL;
	double *pathX = NULL, *pathY = NULL;
	jclass listClass;
	jmethodID add;
	jobject list = NULL, item;

	if (!getPoints(env, n, levels, xs, ys, &p))
		p.n = 0;
	attach = malloc((p.n > 0 ? p.n : 1) * sizeof(int));
	order = malloc((p.n > 0 ? p.n : 1) * sizeof(int));
	visited = calloc(p.n > 0 ? p.n : 1, sizeof(int));
	if (p.n < 1 || attach == NULL || order == NULL || visited == NULL)
		error = ERROR_UNDEFINED;

	pthread_mutex_lock(&lock);
	for (i = 0; i < p.n && error == NO_ERROR; i++) {
		attach[i] = nearestVertex(p.level[i], p.x[i], p.y[i]);
		if (attach[i] == -1)
			error = ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH;
	}
	if (error == NO_ERROR) {
		order[0] = 0;
		visited[0] = 1;
		path = malloc(sizeof(int));
		if (path == NULL)
			error = ERROR_UNDEFINED;
		else
			path[pathLen++] = attach[0];
	}
	for (i = 1; i < p.n && error == NO_ERROR; i++) {
		dijkstra(&attach[order[i - 1]], 1);
		order[i] = -1;
		for (j = 0; j < p.n; j++) {
			if (!visited[j] && vertices[attach[j]].dist < HUGE_VAL
					&& (order[i] == -1 || vertices[attach[j]].dist < vertices[attach[order[i]]].dist))
				order[i] = j;
		}
		if (order[i] == -1) {
			error = ERROR_UNREACHABLE_DESTINATION_POINT;
			break;
		}
		visited[order[i]] = 1;
		m = pathTo(attach[order[i]], &verts, &pathEdges);
		grown = m < 0 ? NULL : realloc(path, (pathLen + m) * sizeof(int));
		if (grown == NULL)
			error = ERROR_UNDEFINED;
		else {
			path = grown;
			memcpy(path + pathLen, verts + 1, m * sizeof(int));
			pathLen += m;
		}
		if (m >= 0) {
			free(verts);
			free(pathEdges);
		}
	}
	if (error == NO_ERROR) {
		pathLevels = malloc(pathLen * sizeof(int));
		pathX = malloc(pathLen * sizeof(double));
		pathY = malloc(pathLen * sizeof(double));
		if (pathLevels == NULL || pathX == NULL || pathY == NULL)
			error = ERROR_UNDEFINED;
		for (i = 0; i < pathLen && error == NO_ERROR; i++) {
			pathLevels[i] = vertices[path[i]].level;
			pathX[i] = vertices[path[i]].x;
			pathY[i] = vertices[path[i]].y;
		}
	}
	lastError = error;
	pthread_mutex_unlock(&lock);

	listClass = error == NO_ERROR ? (*env)->FindClass(env, "java/util/ArrayList") : NULL;
	if (listClass != NULL) {
		add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
		list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
		for (i = 0; list != NULL && i < 3; i++) {
			if (i == 1) {
				item = (*env)->NewIntArray(env, p.n);
				if (item != NULL)
					(*env)->SetIntArrayRegion(env, item, 0, p.n, order);
			} else if (i == 0)
				item = newPositions(env, p.n, p.level, p.x, p.y, order);
			else
				item = newPositions(env, pathLen, pathLevels, pathX, pathY, NULL);
			if (item != NULL)
				(*env)->CallBooleanMethod(env, list, add, item);
			if (item == NULL || (*env)->ExceptionCheck(env))
				list = NULL;
		}
	}
	free(pathLevels);
	free(pathX);
	free(pathY);
	free(path);
	free(attach);
	free(order);
	free(visited);
	freePoints(&p);
	return list;
}

JNIEXPORT jobject JNICALL FN(getBoundingRect)(JNIEnv *env, jclass cls, jint level)
{
	float box[4];
	int k, found = 0;

	pthread_mutex_lock(&lock);
	for (k = 0; routeVerts != NULL && k <= routeLen; k++) {
		if (vertices[routeVerts[k]].level != level)
			continue;
		if (!found) {
			box[0] = box[2] = vertices[routeVerts[k]].x;
			box[1] = box[3] = vertices[routeVerts[k]].y;
			found = 1;
		}
		grow(box, &vertices[routeVerts[k]]);
	}
	pthread_mutex_unlock(&lock);
	return found ? newRect(env, box) : NULL;
}

JNIEXPORT jboolean JNICALL FN(isPMRActivated)(JNIEnv *env, jclass cls)
{
	jboolean result;

	pthread_mutex_lock(&lock);
	result = pmr ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL FN(getLastError)(JNIEnv *env, jclass cls)
{
	jint result;

	pthread_mutex_lock(&lock);
	result = lastError;
	pthread_mutex_unlock(&lock);
	return result;
}
