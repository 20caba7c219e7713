/*
 * Stand-in for the camera driver library VsIj_Native, which can't be had here. It simulates
 * cameras with a 640x480 sensor so that every path of the Java class Camera can run: settings
 * "Frame size", "Binning", "Trigger", "Exposure" (ms or µs) and "ROI", and a moving 16-bit gray
 * pattern whose brightness follows the exposure. It is not the real driver.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define MAX_CAMERAS 64
#define SENSOR_W 640
#define SENSOR_H 480

/* Setting type codes of Camera.STID_*. */
#define STID_NONE 0x1000
#define STID_ENUM 0x1001
#define STID_RECT 0x1002
#define STID_SCALAR 0x1003
#define STID_STRING 0x1004

/* Setting ids, in display order. */
enum { ST_FRAME_SIZE = 1, ST_BINNING, ST_TRIGGER, ST_EXPOSURE, ST_ROI, ST_COUNT = ST_ROI };

enum { TRIGGER_FREE_RUN = 0, TRIGGER_SOFT_START = 1 };
enum { UNIT_MS = 0, UNIT_US = 1 };

#define EXPOSURE_MIN_US 10000
#define EXPOSURE_MAX_US 1000000

typedef struct {
	int used;
	int binning;
	int trigger;
	int exposureUs;
	int unit;
	int softStarts;
	long long lastFrameUs;
	int frameNumber;
} Device;

static Device devices[MAX_CAMERAS];
/* getFrame runs on the grabber thread while the Swing thread changes settings. */
static pthread_mutex_t devicesLock = PTHREAD_MUTEX_INITIALIZER;

static long long nowUs(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

/* Locks and returns the device of this id, or NULL for an unknown id. */
static Device *lockDevice(jint id) {
	Device *d;
	if (id < 1 || id > MAX_CAMERAS) {
		return NULL;
	}
	d = &devices[id - 1];
	pthread_mutex_lock(&devicesLock);
	if (!d->used) {
		pthread_mutex_unlock(&devicesLock);
		return NULL;
	}
	return d;
}

static void unlockDevices(void) {
	pthread_mutex_unlock(&devicesLock);
}

static int unitScale(const Device *d) {
	return d->unit == UNIT_MS ? 1000 : 1;
}

static jobjectArray newPairs(JNIEnv *env, int count, const int ids[], const char *names[]) {
	jclass pairClass = (*env)->FindClass(env, "Pair");
	jmethodID init;
	jobjectArray pairs;
	int i;
	if (pairClass == NULL) {
		return NULL;
	}
	init = (*env)->GetMethodID(env, pairClass, "<init>", "(ILjava/lang/String;)V");
	pairs = (*env)->NewObjectArray(env, count, pairClass, NULL);
	for (i = 0; pairs != NULL && i < count; i++) {
		jobject pair = (*env)->NewObject(env, pairClass, init, ids[i], (*env)->NewStringUTF(env, names[i]));
		(*env)->SetObjectArrayElement(env, pairs, i, pair);
	}
	return pairs;
}

JNIEXPORT jint JNICALL Java_Camera_createDevice(JNIEnv *env, jobject self) {
	jint id = 0;
	int i;
	pthread_mutex_lock(&devicesLock);
	for (i = 0; i < MAX_CAMERAS && id == 0; i++) {
		Device *d = &devices[i];
		if (d->used) {
			continue;
		}
		d->used = 1;
		d->binning = 1;
		d->trigger = TRIGGER_FREE_RUN;
		d->exposureUs = 20000;
		d->unit = UNIT_MS;
		d->softStarts = 0;
		d->lastFrameUs = 0;
		d->frameNumber = 0;
		id = i + 1;
	}
	pthread_mutex_unlock(&devicesLock);
	/* Java never assigns Camera._id: the library does. */
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_id", "I"), id);
	return id;
}

JNIEXPORT void JNICALL Java_Camera_destroyDevice(JNIEnv *env, jobject self, jint id) {
	Device *d = lockDevice(id);
	if (d != NULL) {
		d->used = 0;
		unlockDevices();
	}
}

JNIEXPORT jintArray JNICALL Java_Camera_getSettingList(JNIEnv *env, jobject self, jint id) {
	jint ids[ST_COUNT];
	jintArray list;
	int i;
	Device *d = lockDevice(id);
	if (d == NULL) {
		return NULL;
	}
	unlockDevices();
	for (i = 0; i < ST_COUNT; i++) {
		ids[i] = ST_FRAME_SIZE + i;
	}
	list = (*env)->NewIntArray(env, ST_COUNT);
	if (list != NULL) {
		(*env)->SetIntArrayRegion(env, list, 0, ST_COUNT, ids);
	}
	return list;
}

JNIEXPORT jint JNICALL Java_Camera_getSettingType(JNIEnv *env, jobject self, jint id, jint stId) {
	switch (stId) {
	case ST_FRAME_SIZE: return STID_STRING;
	case ST_BINNING: return STID_ENUM;
	case ST_TRIGGER: return STID_ENUM;
	case ST_EXPOSURE: return STID_SCALAR;
	case ST_ROI: return STID_RECT;
	}
	return STID_NONE;
}

JNIEXPORT jstring JNICALL Java_Camera_getSettingName(JNIEnv *env, jobject self, jint id, jint stId) {
	static const char *names[] = { "Frame size", "Binning", "Trigger", "Exposure", "ROI" };
	if (stId < ST_FRAME_SIZE || stId > ST_ROI) {
		return NULL;
	}
	return (*env)->NewStringUTF(env, names[stId - ST_FRAME_SIZE]);
}

JNIEXPORT jstring JNICALL Java_Camera_getStringSetting_1Value(JNIEnv *env, jobject self, jint id, jint stId) {
	char text[32];
	Device *d;
	if (stId != ST_FRAME_SIZE || (d = lockDevice(id)) == NULL) {
		return NULL;
	}
	snprintf(text, sizeof text, "%d x %d", SENSOR_W / d->binning, SENSOR_H / d->binning);
	unlockDevices();
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jobjectArray JNICALL Java_Camera_getEnumSetting_1ValueList(JNIEnv *env, jobject self, jint id, jint stId) {
	static const int binnings[] = { 1, 2, 4 };
	static const char *binningNames[] = { "1x1", "2x2", "4x4" };
	static const int triggers[] = { TRIGGER_FREE_RUN, TRIGGER_SOFT_START };
	static const char *triggerNames[] = { "Free run", "Soft start" };
	if (stId == ST_BINNING) {
		return newPairs(env, 3, binnings, binningNames);
	}
	if (stId == ST_TRIGGER) {
		return newPairs(env, 2, triggers, triggerNames);
	}
	return NULL;
}

JNIEXPORT jint JNICALL Java_Camera_getEnumSetting_1ValueId(JNIEnv *env, jobject self, jint id, jint stId) {
	jint value = -1;
	Device *d = lockDevice(id);
	if (d == NULL) {
		return value;
	}
	if (stId == ST_BINNING) {
		value = d->binning;
	} else if (stId == ST_TRIGGER) {
		value = d->trigger;
	}
	unlockDevices();
	return value;
}

JNIEXPORT void JNICALL Java_Camera_setEnumSetting_1ValueId(JNIEnv *env, jobject self, jint id, jint stId, jint vid) {
	Device *d = lockDevice(id);
	if (d == NULL) {
		return;
	}
	if (stId == ST_BINNING && (vid == 1 || vid == 2 || vid == 4)) {
		d->binning = vid;
	} else if (stId == ST_TRIGGER && (vid == TRIGGER_FREE_RUN || vid == TRIGGER_SOFT_START)) {
		d->trigger = vid;
		d->softStarts = 0;
	}
	unlockDevices();
}

JNIEXPORT jobjectArray JNICALL Java_Camera_getScalarSetting_1UnitList(JNIEnv *env, jobject self, jint id, jint stId) {
	static const int units[] = { UNIT_MS, UNIT_US };
	static const char *unitNames[] = { "ms", "µs" };
	return stId == ST_EXPOSURE ? newPairs(env, 2, units, unitNames) : NULL;
}

/* Reads one exposure quantity in the current unit; which: 0 value, 1 minimum, 2 maximum. */
static jint getExposure(jint id, jint stId, int which) {
	jint value = 0;
	Device *d;
	if (stId != ST_EXPOSURE || (d = lockDevice(id)) == NULL) {
		return value;
	}
	if (which == 0) {
		value = d->exposureUs / unitScale(d);
	} else if (which == 1) {
		value = EXPOSURE_MIN_US / unitScale(d);
	} else {
		value = EXPOSURE_MAX_US / unitScale(d);
	}
	unlockDevices();
	return value;
}

JNIEXPORT jint JNICALL Java_Camera_getScalarSetting_1UnitId(JNIEnv *env, jobject self, jint id, jint stId) {
	jint unit = -1;
	Device *d;
	if (stId != ST_EXPOSURE || (d = lockDevice(id)) == NULL) {
		return unit;
	}
	unit = d->unit;
	unlockDevices();
	return unit;
}

JNIEXPORT jint JNICALL Java_Camera_getScalarSetting_1MinValue(JNIEnv *env, jobject self, jint id, jint stId) {
	return getExposure(id, stId, 1);
}

JNIEXPORT jint JNICALL Java_Camera_getScalarSetting_1MaxValue(JNIEnv *env, jobject self, jint id, jint stId) {
	return getExposure(id, stId, 2);
}

JNIEXPORT jint JNICALL Java_Camera_getScalarSetting_1Value(JNIEnv *env, jobject self, jint id, jint stId) {
	return getExposure(id, stId, 0);
}

JNIEXPORT void JNICALL Java_Camera_setScalarSetting_1Value(JNIEnv *env, jobject self, jint id, jint stId, jint val) {
	long long us;
	Device *d;
	if (stId != ST_EXPOSURE || (d = lockDevice(id)) == NULL) {
		return;
	}
	us = (long long) val * unitScale(d);
	if (us >= EXPOSURE_MIN_US && us <= EXPOSURE_MAX_US) {
		d->exposureUs = (int) us;
	}
	unlockDevices();
}

JNIEXPORT void JNICALL Java_Camera_setScalarSetting_1UnitId(JNIEnv *env, jobject self, jint id, jint stId, jint unit) {
	Device *d;
	if (stId != ST_EXPOSURE || (d = lockDevice(id)) == NULL) {
		return;
	}
	if (unit == UNIT_MS || unit == UNIT_US) {
		d->unit = unit;
	}
	unlockDevices();
}

JNIEXPORT jobject JNICALL Java_Camera_getFrame(JNIEnv *env, jobject self, jint id) {
	int w, h, bin, x, y, frameNumber;
	long long exposureUs, now;
	jshort *pixels;
	jshortArray array;
	jclass frameClass;
	Device *d = lockDevice(id);
	if (d == NULL) {
		return NULL;
	}
	now = nowUs();
	if (d->trigger == TRIGGER_SOFT_START ? d->softStarts == 0 : now - d->lastFrameUs < d->exposureUs) {
		unlockDevices();
		return NULL;
	}
	if (d->softStarts > 0) {
		d->softStarts--;
	}
	d->lastFrameUs = now;
	frameNumber = d->frameNumber++;
	bin = d->binning;
	exposureUs = d->exposureUs;
	unlockDevices();

	w = SENSOR_W / bin;
	h = SENSOR_H / bin;
	pixels = malloc(sizeof(jshort) * w * h);
	if (pixels == NULL) {
		return NULL;
	}
	/* Diagonal stripes that move with every frame; 40 ms of exposure reaches full scale. */
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			long long level = ((x + y) * bin + frameNumber * 4) % 256;
			level = level * 256 * exposureUs / 40000;
			pixels[y * w + x] = (jshort) (level > 65535 ? 65535 : level);
		}
	}
	array = (*env)->NewShortArray(env, w * h);
	if (array != NULL) {
		(*env)->SetShortArrayRegion(env, array, 0, w * h, pixels);
	}
	free(pixels);
	frameClass = (*env)->FindClass(env, "Frame");
	if (array == NULL || frameClass == NULL) {
		return NULL;
	}
	return (*env)->NewObject(env, frameClass, (*env)->GetMethodID(env, frameClass, "<init>", "([SIII)V"), array, w, h, 16);
}

JNIEXPORT void JNICALL Java_Camera_softStart(JNIEnv *env, jobject self, jint id) {
	Device *d = lockDevice(id);
	if (d != NULL) {
		if (d->trigger == TRIGGER_SOFT_START) {
			d->softStarts++;
		}
		unlockDevices();
	}
}
