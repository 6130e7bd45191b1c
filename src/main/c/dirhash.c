/*
 * libDirHashNative.so - native side of mellevex.util.DirHash: spreads
 * directories over a hashed tree so that no directory grows too large.
 *
 * hash("a/b/")        -> "hh/ll/a/b/": hh and ll are the two low bytes (hex)
 *                        of the 32-bit FNV-1a hash of "a/b"; the trailing '/'
 *                        of the argument is kept.
 * createDir(src, dst, physDN)
 *                     -> creates dst/hash(physDN) and, when src is given, the
 *                        symbolic link src/physDN pointing at it.
 * removeDir(src, dst, physDN)
 *                     -> removes the link src/physDN and the hashed directory
 *                        with its empty hash levels; a hashed directory that
 *                        still has content is moved back to src/physDN.
 * All three take the normalized paths of the Java side (ending with '/').
 */
#include "mellevex_native.h"

static char *strip_slash(char *s)
{
	size_t n = strlen(s);
	while (n > 1 && s[n - 1] == '/') s[--n] = 0;
	return s;
}

/* hashed relative path of 'path' (malloc'd) */
static char *hashed(const char *path)
{
	char *p = strip_slash(strdup(path)), *r;
	unsigned int h = 2166136261u;
	const unsigned char *c;
	size_t n = strlen(path);
	for (c = (const unsigned char *) p; *c; c++) { h ^= *c; h *= 16777619u; }
	r = malloc(strlen(p) + 16);
	sprintf(r, "%02x/%02x/%s%s", (h >> 8) & 0xff, h & 0xff, p, (n > 0 && path[n - 1] == '/') ? "/" : "");
	free(p);
	return r;
}

JNIEXPORT jstring JNICALL Java_mellevex_util_DirHash_hash(JNIEnv *env, jclass cls, jstring pattern)
{
	char *p = mv_utf(env, pattern), *h;
	jstring r;
	if (p == NULL) return NULL;
	h = hashed(p);
	r = (*env)->NewStringUTF(env, h);
	free(h);
	free(p);
	return r;
}

/* src/physDN, dst/hash(physDN) without trailing '/' */
static void paths(JNIEnv *env, jstring src, jstring dst, jstring phys, char **link, char **dir, char **top)
{
	char *s = mv_utf(env, src), *d = mv_utf(env, dst), *p = mv_utf(env, phys), *h;
	*link = *dir = *top = NULL;
	if (d && p && mv_safe_name(p)) {
		strip_slash(d);
		h = hashed(p);
		*dir = strip_slash(mv_cat(d, "/", h));
		h[5] = 0; /* "hh/ll" */
		*top = mv_cat(d, "/", h);
		free(h);
		if (s) *link = strip_slash(mv_cat(strip_slash(s), "/", p));
	}
	free(s);
	free(d);
	free(p);
}

JNIEXPORT void JNICALL Java_mellevex_util_DirHash_createDir(JNIEnv *env, jclass cls, jstring src, jstring dst, jstring phys)
{
	char *link, *dir, *top;
	struct stat st;
	paths(env, src, dst, phys, &link, &dir, &top);
	if (dir) mv_mkdirs(dir);
	if (link && lstat(link, &st) != 0) {
		char *parent = strdup(link), *slash = strrchr(parent, '/');
		if (slash && slash != parent) { *slash = 0; mv_mkdirs(parent); }
		symlink(dir, link);
		free(parent);
	}
	free(link);
	free(dir);
	free(top);
}

JNIEXPORT void JNICALL Java_mellevex_util_DirHash_removeDir(JNIEnv *env, jclass cls, jstring src, jstring dst, jstring phys)
{
	char *link, *dir, *top;
	struct stat st;
	paths(env, src, dst, phys, &link, &dir, &top);
	if (dir) {
		if (link && lstat(link, &st) == 0 && S_ISLNK(st.st_mode)) unlink(link);
		if (rmdir(dir) != 0 && errno == ENOTEMPTY && link && lstat(link, &st) != 0)
			rename(dir, link); /* keep the content, unhashed */
		/* drop the hash levels hh/ll and hh when empty */
		if (rmdir(top) == 0) { *strrchr(top, '/') = 0; rmdir(top); }
	}
	free(link);
	free(dir);
	free(top);
}
