/*
 * mellevex_native.h - small helpers shared (by inclusion) by the MelleVex JNI
 * libraries in this directory:
 *  - Java strings to C strings: UTF-8 for paths and ids, ISO-8859-1 for file
 *    content (the "rec" files are read by Java as ISO-8859-1),
 *  - settings of the installation through mellevex.imsession.IMEnv.getEnv,
 *  - mkdir -p, exclusive/shared lock files (flock),
 *  - the IMProperties "rec" format: one KEY=<d>value<d> per line, where <d>
 *    is the first character after '=' (chosen per value as IMProperties
 *    does), lines starting with '#' are comments.
 */
#ifndef MELLEVEX_NATIVE_H
#define MELLEVEX_NATIVE_H

#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* ---- strings ---- */

/* Java string as malloc'd UTF-8 (NULL for null) */
static inline char *mv_utf(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL) return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL) return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* Java string as malloc'd ISO-8859-1 ('?' for other characters) */
static inline char *mv_latin1(JNIEnv *env, jstring s)
{
	jsize i, n;
	const jchar *c;
	char *r;
	if (s == NULL) return NULL;
	n = (*env)->GetStringLength(env, s);
	c = (*env)->GetStringChars(env, s, NULL);
	if (c == NULL) return NULL;
	r = malloc(n + 1);
	for (i = 0; i < n; i++) r[i] = c[i] < 256 ? (char) c[i] : '?';
	r[n] = 0;
	(*env)->ReleaseStringChars(env, s, c);
	return r;
}

static inline jstring mv_jlatin1(JNIEnv *env, const char *s)
{
	size_t i, n = strlen(s);
	jchar *c = malloc((n + 1) * sizeof(jchar));
	jstring r;
	for (i = 0; i < n; i++) c[i] = (unsigned char) s[i];
	r = (*env)->NewString(env, c, (jsize) n);
	free(c);
	return r;
}

static inline char *mv_cat(const char *a, const char *b, const char *c)
{
	size_t la = strlen(a), lb = strlen(b), lc = c ? strlen(c) : 0;
	char *r = malloc(la + lb + lc + 1);
	memcpy(r, a, la);
	memcpy(r + la, b, lb);
	if (c) memcpy(r + la + lb, c, lc);
	r[la + lb + lc] = 0;
	return r;
}

/* an id or relative name must not leave its directory */
static inline int mv_safe_name(const char *s)
{
	const char *p = s;
	if (s == NULL || *s == 0 || *s == '/') return 0;
	while (p) {
		if (p[0] == '.' && p[1] == '.' && (p[2] == '/' || p[2] == 0)) return 0;
		p = strchr(p, '/');
		if (p) p++;
	}
	return 1;
}

/* Drops a pending Java exception, printing it; returns 1 if there was one */
static inline int mv_exception(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env)) return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

/* IMEnv.getEnv(name) as malloc'd UTF-8, NULL if unset */
static inline char *mv_getenv(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, "mellevex/imsession/IMEnv");
	jmethodID m;
	jstring r;
	char *s;
	if (c == NULL) { mv_exception(env); return NULL; }
	m = (*env)->GetStaticMethodID(env, c, "getEnv", "(Ljava/lang/String;)Ljava/lang/String;");
	if (m == NULL) { mv_exception(env); return NULL; }
	r = (jstring) (*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, name));
	if (mv_exception(env)) return NULL;
	s = mv_utf(env, r);
	(*env)->DeleteLocalRef(env, c);
	if (r) (*env)->DeleteLocalRef(env, r);
	return s;
}

/* ---- files ---- */

/* mkdir -p; 0 on success */
static inline int mv_mkdirs(const char *path)
{
	char *p = strdup(path), *s;
	int rc = 0;
	for (s = p + 1; ; s++) {
		if (*s == '/' || *s == 0) {
			char c = *s;
			*s = 0;
			if (mkdir(p, 0777) != 0 && errno != EEXIST) rc = -1;
			*s = c;
			if (c == 0) break;
		}
	}
	free(p);
	return rc;
}

/* Takes an flock (LOCK_EX or LOCK_SH) on the lock file 'path', waiting up to
 * 'seconds'. Returns the fd, or -1. A lock file removed by its holder meanwhile
 * is detected and opened anew. */
static inline int mv_lock(const char *path, int how, int seconds)
{
	time_t end = time(NULL) + seconds;
	for (;;) {
		struct stat a, b;
		int fd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0666);
		if (fd < 0) return -1;
		if (flock(fd, how | LOCK_NB) == 0) {
			if (fstat(fd, &a) == 0 && stat(path, &b) == 0 && a.st_ino == b.st_ino && a.st_dev == b.st_dev)
				return fd;
		}
		close(fd);
		if (time(NULL) > end) return -1;
		usleep(50000);
	}
}

/* ---- rec format ---- */

typedef struct { char *key, *val; } rec_pair;
typedef struct { rec_pair *p; int n, cap; } rec_list;
typedef struct { char *s; size_t n, cap; } mv_buf;

static inline void buf_add(mv_buf *b, char c)
{
	if (b->n + 1 >= b->cap) { b->cap = b->cap ? 2 * b->cap : 64; b->s = realloc(b->s, b->cap); }
	b->s[b->n++] = c;
	b->s[b->n] = 0;
}

/* appends key=val (duplicate keys allowed) */
static inline void rec_add(rec_list *l, const char *key, const char *val)
{
	if (l->n == l->cap) { l->cap = l->cap ? 2 * l->cap : 16; l->p = realloc(l->p, l->cap * sizeof(rec_pair)); }
	l->p[l->n].key = strdup(key);
	l->p[l->n].val = strdup(val);
	l->n++;
}

static inline const char *rec_get(const rec_list *l, const char *key)
{
	int i;
	for (i = l->n - 1; i >= 0; i--) if (!strcmp(l->p[i].key, key)) return l->p[i].val;
	return NULL;
}

static inline void rec_del_at(rec_list *l, int i)
{
	free(l->p[i].key);
	free(l->p[i].val);
	memmove(l->p + i, l->p + i + 1, (l->n - i - 1) * sizeof(rec_pair));
	l->n--;
}

static inline void rec_del(rec_list *l, const char *key)
{
	int i;
	for (i = l->n - 1; i >= 0; i--) if (!strcmp(l->p[i].key, key)) rec_del_at(l, i);
}

/* sets key=val, replacing an existing value */
static inline void rec_set(rec_list *l, const char *key, const char *val)
{
	int i;
	for (i = 0; i < l->n; i++) if (!strcmp(l->p[i].key, key)) {
		free(l->p[i].val);
		l->p[i].val = strdup(val);
		return;
	}
	rec_add(l, key, val);
}

static inline void rec_free(rec_list *l)
{
	while (l->n > 0) rec_del_at(l, l->n - 1);
	free(l->p);
	l->p = NULL;
	l->cap = 0;
}

/* Reads a rec file as IMProperties.IMLoad does; 0 if read, -1 if missing */
static inline int rec_read(const char *file, rec_list *l)
{
	FILE *f = fopen(file, "r");
	mv_buf key = {0}, val = {0};
	int c, state = 0, delim = '"';
	if (f == NULL) return -1;
	buf_add(&key, 0); key.n = 0;
	buf_add(&val, 0); val.n = 0;
	while ((c = getc(f)) != EOF) {
		switch (state) {
		case 0: /* looking for a key */
			if (c == '#') state = 4;
			else if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\f' && c != '\v') { state = 1; buf_add(&key, (char) c); }
			break;
		case 1: /* key up to '=' */
			if (c == '=') state = 2; else buf_add(&key, (char) c);
			break;
		case 2: /* the delimiter of the value */
			delim = c; state = 3;
			break;
		case 3: /* value up to the delimiter */
			if (c == delim) {
				rec_add(l, key.s, val.s);
				key.n = 0; key.s[0] = 0;
				val.n = 0; val.s[0] = 0;
				state = 4;
			} else buf_add(&val, (char) c);
			break;
		case 4: /* rest of the line */
			if (c == '\n') state = 0;
			break;
		}
	}
	fclose(f);
	free(key.s);
	free(val.s);
	return 0;
}

/* the delimiter IMProperties would choose for a value */
static inline char rec_delim(const char *v)
{
	int used[64 - 33 + 1] = {0}, i;
	const unsigned char *p;
	for (p = (const unsigned char *) v; *p; p++) if (*p >= 33 && *p <= 64) used[*p - 33] = 1;
	if (!used['"' - 33]) return '"';
	if (!used['\'' - 33]) return '\'';
	for (i = 0; i <= 64 - 33; i++) if (!used[i]) return (char) (i + 33);
	return 0;
}

/* Writes the list to 'file' (temporary file + rename); 0 on success */
static inline int rec_write(const char *file, const rec_list *l)
{
	char *tmp = mv_cat(file, ".XXXXXX", NULL);
	int fd = mkstemp(tmp), i, ok;
	FILE *f;
	if (fd < 0) { free(tmp); return -1; }
	fchmod(fd, 0644);
	f = fdopen(fd, "w");
	fputs("# THIS IS A GENERATED FILE. DO NOT EDIT !!!\n", f);
	for (i = 0; i < l->n; i++) {
		char d = rec_delim(l->p[i].val);
		fprintf(f, "%s=%c%s%c\n", l->p[i].key, d, l->p[i].val, d);
	}
	ok = fflush(f) == 0 && fsync(fd) == 0;
	ok = (fclose(f) == 0) && ok && rename(tmp, file) == 0;
	if (!ok) unlink(tmp);
	free(tmp);
	return ok ? 0 : -1;
}

#endif
