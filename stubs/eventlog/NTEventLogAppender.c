/*
 * Stand-in for the Windows Event Log: the native part of log4j 1.2.17's
 * org.apache.log4j.nt.NTEventLogAppender (its three JNI methods), for Linux.
 * Each reported event is appended as one text line to eventlog.txt in the
 * working folder: "<date time> <level> <source>: <message>" (line breaks in
 * the message become spaces).
 * Built by 002_channelserver's Maven build into libNTEventLogAppender.so here;
 * the server is started with -Djava.library.path pointing at this folder.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_SOURCES 64

static char *sources[MAX_SOURCES];
static int source_count = 0;

static const char *level_name(jint level) {
    if (level >= 50000) return "FATAL";
    if (level >= 40000) return "ERROR";
    if (level >= 30000) return "WARN";
    if (level >= 20000) return "INFO";
    return "DEBUG";
}

JNIEXPORT jint JNICALL Java_org_apache_log4j_nt_NTEventLogAppender_registerEventSource
        (JNIEnv *env, jobject self, jstring server, jstring source) {
    const char *s;
    if (source_count >= MAX_SOURCES) return 0;
    s = source ? (*env)->GetStringUTFChars(env, source, NULL) : NULL;
    sources[source_count] = strdup(s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, source, s);
    return ++source_count;
}

JNIEXPORT void JNICALL Java_org_apache_log4j_nt_NTEventLogAppender_reportEvent
        (JNIEnv *env, jobject self, jint handle, jstring message, jint level) {
    const char *m;
    size_t len, i;
    char stamp[32];
    time_t now = time(NULL);
    FILE *f = fopen("eventlog.txt", "a");
    if (f == NULL) return;
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
    m = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
    len = m ? strlen(m) : 0;
    while (len > 0 && (m[len - 1] == '\n' || m[len - 1] == '\r')) len--;
    fprintf(f, "%s %s %s: ", stamp, level_name(level),
            handle > 0 && handle <= source_count ? sources[handle - 1] : "");
    for (i = 0; i < len; i++) fputc(m[i] == '\n' || m[i] == '\r' ? ' ' : m[i], f);
    fputc('\n', f);
    if (m) (*env)->ReleaseStringUTFChars(env, message, m);
    fclose(f);
}

JNIEXPORT void JNICALL Java_org_apache_log4j_nt_NTEventLogAppender_deregisterEventSource
        (JNIEnv *env, jobject self, jint handle) {
}
