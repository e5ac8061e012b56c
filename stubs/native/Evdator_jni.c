/*
 * Stand-in for the maker's native library Evdator_jni, which is not rebuilt. It implements the native
 * methods that evdator declares, with the plainest behaviour: it keeps the install folder and the
 * resource folders it is told, keeps the progress buffer a navigation-mesh build is handed, and answers
 * a navigation-mesh request with an empty result (the stand-in builds no meshes).
 * Built by the Maven build with gcc and the JDK's JNI headers (see pom.xml).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RESOURCE_DIRS 64
#define MAX_PROGRESS 256

static char *s_installDir = NULL;
static char *s_resourceDirs[MAX_RESOURCE_DIRS];
static int s_numResourceDirs = 0;
static jobject s_progress[MAX_PROGRESS];

static char *copyString(JNIEnv *env, jstring str)
{
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	return copy;
}

JNIEXPORT void JNICALL Java_evdator_EvdatorApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dirname)
{
	free(s_installDir);
	s_installDir = copyString(env, dirname);
}

JNIEXPORT void JNICALL Java_evdator_EvdatorApp_addNativeResourceDir(JNIEnv *env, jclass cls, jstring dirname)
{
	if (s_numResourceDirs < MAX_RESOURCE_DIRS)
		s_resourceDirs[s_numResourceDirs++] = copyString(env, dirname);
}

JNIEXPORT void JNICALL Java_evdator_actions_NavMeshGen_setTaskProgress(JNIEnv *env, jobject obj, jint key, jobject buffer)
{
	if (key < 0 || key >= MAX_PROGRESS)
		return;
	if (s_progress[key] != NULL)
		(*env)->DeleteGlobalRef(env, s_progress[key]);
	s_progress[key] = (*env)->NewGlobalRef(env, buffer);
}

JNIEXPORT jobject JNICALL Java_evdator_actions_NavMeshGen_getResult(JNIEnv *env, jobject obj, jint key)
{
	jclass cls = (*env)->FindClass(env, "evdator/actions/NavMeshGen$Result");
	if (cls == NULL)
		return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	return ctor == NULL ? NULL : (*env)->NewObject(env, cls, ctor);
}
