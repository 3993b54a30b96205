/* Stand-in for the native map engine libtourmap (first form): every native method of
 * ru.ralvivio.tourmap.TMEngine returning a plain value; Initialize refuses every licence key. */
#include <jni.h>
#include <unistd.h>

static jboolean exists(JNIEnv *env, jstring path)
{
	if (!path)
		return JNI_FALSE;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	jboolean r = p && access(p, R_OK) == 0;
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	return r;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_Version(JNIEnv *env, jclass cls)
{
	return 1000;
}

JNIEXPORT jboolean JNICALL Java_ru_ralvivio_tourmap_TMEngine_Initialize(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jstring a3, jstring a4)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_Close(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jboolean JNICALL Java_ru_ralvivio_tourmap_TMEngine_LoadAutoZoom(JNIEnv *env, jclass cls, jstring a0)
{
	return exists(env, a0);
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_LoadColorScheme(JNIEnv *env, jclass cls, jstring a0)
{
	return 0;
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_SetJamsData(JNIEnv *env, jclass cls, jbyteArray a0, jint a1)
{
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_SetDynamicEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1, jdouble a2, jdouble a3)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetDynamicEvent(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_Geo2Dev(JNIEnv *env, jclass cls, jdouble a0, jdouble a1, jintArray a2)
{
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_Geo2Dev3D(JNIEnv *env, jclass cls, jdouble a0, jdouble a1, jintArray a2)
{
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_Dev2Geo(JNIEnv *env, jclass cls, jint a0, jint a1, jdoubleArray a2)
{
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_Dev3D2Geo(JNIEnv *env, jclass cls, jint a0, jint a1, jdoubleArray a2)
{
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_CancelClearRoute(JNIEnv *env, jclass cls, jboolean a0)
{
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetZoomIndexLimits(JNIEnv *env, jclass cls, jdoubleArray a0)
{
	jdouble v[2] = {1, 16};
	if (a0 && (*env)->GetArrayLength(env, a0) >= 2)
		(*env)->SetDoubleArrayRegion(env, a0, 0, 2, v);
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_SetMapPosition(JNIEnv *env, jclass cls, jdouble a0, jdouble a1, jdouble a2)
{
}

JNIEXPORT jdouble JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetAutoZoomIndex(JNIEnv *env, jclass cls, jdouble a0, jdouble a1, jboolean a2)
{
	return a1;
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_Set3DPitch(JNIEnv *env, jclass cls, jdouble a0)
{
}

JNIEXPORT jboolean JNICALL Java_ru_ralvivio_tourmap_TMEngine_LoadMap(JNIEnv *env, jclass cls, jstring a0, jboolean a1)
{
	return exists(env, a0);
}

JNIEXPORT jboolean JNICALL Java_ru_ralvivio_tourmap_TMEngine_CheckMapFile(JNIEnv *env, jclass cls, jstring a0)
{
	return exists(env, a0);
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetMapsPolyList(JNIEnv *env, jclass cls, jdouble a0, jdouble a1, jdouble a2, jdouble a3, jint a4)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_CloseMaps(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_SetTurnLanesSignPosition(JNIEnv *env, jclass cls, jint a0, jint a1)
{
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetFindResult(JNIEnv *env, jclass cls, jint a0, jdoubleArray a1)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_TrafficLimitation(JNIEnv *env, jclass cls, jdoubleArray a0, jint a1)
{
	return a0 == NULL && a1 != -2 ? -1 : 0;
}

JNIEXPORT jdouble JNICALL Java_ru_ralvivio_tourmap_TMEngine_SetGPSPosition(JNIEnv *env, jclass cls, jdouble a0, jdouble a1, jdouble a2, jboolean a3, jdouble a4, jdouble a5)
{
	return -1;
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetGPSInfo(JNIEnv *env, jclass cls, jintArray a0, jdoubleArray a1)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jdouble JNICALL Java_ru_ralvivio_tourmap_TMEngine_CalculateRoute(JNIEnv *env, jclass cls, jdouble a0, jdouble a1, jdoubleArray a2, jdoubleArray a3, jint a4, jdouble a5, jint a6)
{
	return -3;
}

JNIEXPORT jdouble JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetRouteOverview(JNIEnv *env, jclass cls, jdoubleArray a0)
{
	return -1;
}

JNIEXPORT jdouble JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetGPSNextTurn(JNIEnv *env, jclass cls, jdoubleArray a0, jintArray a1, jint a2, jint a3)
{
	return -1;
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetGPSNextTurnStreetName(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetGPSRouteInfo(JNIEnv *env, jclass cls, jintArray a0)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_SetMetricUnits(JNIEnv *env, jclass cls, jboolean a0)
{
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetNearestCity(JNIEnv *env, jclass cls, jdouble a0, jdouble a1)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_AddMapMarker(JNIEnv *env, jclass cls, jint a0, jdouble a1, jdouble a2)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetReviewsCount(JNIEnv *env, jclass cls, jstring a0, jdouble a1, jdouble a2)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_FindNearestObjects(JNIEnv *env, jclass cls, jstring a0, jdouble a1, jdouble a2)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetColor(JNIEnv *env, jclass cls, jstring a0)
{
	return (jint) 0xFF000000;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetSkySize(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_SetVisibleObjects(JNIEnv *env, jclass cls, jint a0)
{
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetDayNightTimeInterval(JNIEnv *env, jclass cls, jdouble a0, jdouble a1)
{
	return 45;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_DrawMap(JNIEnv *env, jclass cls, jobject a0, jint a1, jint a2, jint a3, jint a4, jdouble a5)
{
	return 0;
}

JNIEXPORT jboolean JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetVisibleMapInfo(JNIEnv *env, jclass cls, jintArray a0)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_AddMapPassword(JNIEnv *env, jclass cls, jstring a0)
{
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetInfo(JNIEnv *env, jclass cls, jint a0, jint a1, jintArray a2, jdoubleArray a3)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_ru_ralvivio_tourmap_TMEngine_LoadObjects(JNIEnv *env, jclass cls, jstring a0)
{
	return exists(env, a0);
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetLicenseID(JNIEnv *env, jclass cls, jstring a0)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetObjectsVersion(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetObjectImage(JNIEnv *env, jclass cls, jstring a0, jintArray a1, jint a2)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_FindStreetsAndObjects(JNIEnv *env, jclass cls, jstring a0, jstring a1, jint a2)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetCitiesList(JNIEnv *env, jclass cls, jstring a0, jint a1)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_FindStreetObjectList(JNIEnv *env, jclass cls, jint a0)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetObjectTypesList(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetTextInfo(JNIEnv *env, jclass cls, jstring a0, jstring a1)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetMapInfo(JNIEnv *env, jclass cls, jintArray a0, jdoubleArray a1, jdoubleArray a2, jintArray a3)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_ru_ralvivio_tourmap_TMEngine_GetMoveData(JNIEnv *env, jclass cls, jintArray a0)
{
	return 0;
}

JNIEXPORT void JNICALL Java_ru_ralvivio_tourmap_TMEngine_SetDrivingMode(JNIEnv *env, jclass cls, jint a0)
{
}
