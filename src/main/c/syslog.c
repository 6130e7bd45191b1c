/*
 * libSyslogNative.so - native side of mellevex.util.Syslog: openLog, sysLog
 * and closeLog are the C library's openlog(3), syslog(3) and closelog(3).
 * The option, facility and priority numbers of the Java class are the ones of
 * <syslog.h> and are passed on unchanged.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>

/* openlog keeps the pointer to its ident: it lives here until the next openLog */
static char *ident;

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_openLog(JNIEnv *env, jclass cls, jstring jident, jint opt, jint facility)
{
	char *old = ident;
	const char *c = jident ? (*env)->GetStringUTFChars(env, jident, NULL) : NULL;
	ident = c ? strdup(c) : NULL;
	if (c) (*env)->ReleaseStringUTFChars(env, jident, c);
	openlog(ident, opt, facility);
	free(old);
}

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_sysLog(JNIEnv *env, jclass cls, jint priority, jstring msg)
{
	const char *c;
	if (msg == NULL) return;
	c = (*env)->GetStringUTFChars(env, msg, NULL);
	if (c == NULL) return;
	syslog(priority, "%s", c);
	(*env)->ReleaseStringUTFChars(env, msg, c);
}

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_closeLog(JNIEnv *env, jclass cls)
{
	closelog();
}
