/*
 * RepositoryHandler.so - native side of mellevex.util.RepositoryHandler.
 *
 * A repository (REPOSITORY_DICOM_DATA, REPOSITORY_CACHE, REPOSITORY_PROCESSED)
 * is a directory; a resource (a study directory such as <StudyUID>, a file
 * such as <StudyUID>.ima) lives at <repository>/<resource>. The relative-path
 * flag of the Java API places the name the same way. Resource names may not
 * be absolute or contain "..".
 *
 * Every call leaves its result in the Java field 'status' (0 = success,
 * otherwise an errno value); the int calls return it as well:
 *  createDirectoryNative  mkdir -p <repo>/<dir>, returns its path (null on error)
 *  createLocationNative   creates the parent directories of <repo>/<file>,
 *                         returns the path of the file (null on error)
 *  getLocationNative      returns <repo>/<resource>, existing or not; status
 *                         tells whether it exists (0) or not (ENOENT)
 *  getRepositoryStatusNative   0 when the repository is a writable directory
 *  checkResourceStatusNative   0 when the resource exists
 *  removeResourceNative   removes the resource (recursively, links not followed)
 *  listFilesNative / listDirsNative   absolute paths of the files / directories,
 *                         optionally recursive, sorted
 */
#include "mellevex_native.h"
#include <dirent.h>

static void set_status(JNIEnv *env, jobject self, int status)
{
	jclass c = (*env)->GetObjectClass(env, self);
	jfieldID f = (*env)->GetFieldID(env, c, "status", "I");
	if (f) (*env)->SetIntField(env, self, f, status);
	else mv_exception(env);
}

/* <repo>/<name> (malloc'd) or NULL with *err set */
static char *location(JNIEnv *env, jstring repo, jstring name, int *err)
{
	char *r = mv_utf(env, repo), *n = mv_utf(env, name), *p = NULL;
	*err = EINVAL;
	if (r && *r && n && mv_safe_name(n)) {
		size_t lr = strlen(r);
		while (lr > 1 && r[lr - 1] == '/') r[--lr] = 0;
		p = mv_cat(r, "/", n);
		*err = 0;
	}
	free(r);
	free(n);
	return p;
}

static jstring result(JNIEnv *env, jobject self, char *path, int err)
{
	jstring r = (err == 0 && path) ? (*env)->NewStringUTF(env, path) : NULL;
	set_status(env, self, err);
	free(path);
	return r;
}

JNIEXPORT jstring JNICALL Java_mellevex_util_RepositoryHandler_createDirectoryNative(JNIEnv *env, jobject self, jstring repo, jstring dir, jboolean relative)
{
	int err;
	struct stat st;
	char *p = location(env, repo, dir, &err);
	if (p) {
		mv_mkdirs(p);
		if (stat(p, &st) != 0) err = errno;
		else if (!S_ISDIR(st.st_mode)) err = ENOTDIR;
	}
	return result(env, self, p, err);
}

JNIEXPORT jstring JNICALL Java_mellevex_util_RepositoryHandler_createLocationNative(JNIEnv *env, jobject self, jstring repo, jstring file, jboolean relative)
{
	int err;
	char *p = location(env, repo, file, &err);
	if (p) {
		char *parent = strdup(p);
		*strrchr(parent, '/') = 0;
		if (mv_mkdirs(parent) != 0) err = errno;
		free(parent);
	}
	return result(env, self, p, err);
}

JNIEXPORT jstring JNICALL Java_mellevex_util_RepositoryHandler_getLocationNative(JNIEnv *env, jobject self, jstring repo, jstring res)
{
	int err;
	struct stat st;
	char *p = location(env, repo, res, &err);
	jstring r = p ? (*env)->NewStringUTF(env, p) : NULL;
	set_status(env, self, p ? (stat(p, &st) == 0 ? 0 : errno) : err);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_getRepositoryStatusNative(JNIEnv *env, jobject self, jstring repo)
{
	char *r = mv_utf(env, repo);
	struct stat st;
	int err = EINVAL;
	if (r && *r) {
		if (stat(r, &st) != 0) err = errno;
		else if (!S_ISDIR(st.st_mode)) err = ENOTDIR;
		else err = access(r, W_OK | X_OK) == 0 ? 0 : errno;
	}
	free(r);
	set_status(env, self, err);
	return err;
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_checkResourceStatusNative(JNIEnv *env, jobject self, jstring repo, jstring res)
{
	int err;
	struct stat st;
	char *p = location(env, repo, res, &err);
	if (p && lstat(p, &st) != 0) err = errno;
	free(p);
	set_status(env, self, err);
	return err;
}

/* rm -r without following links; 0 or errno */
static int remove_tree(const char *path)
{
	struct stat st;
	int err = 0;
	if (lstat(path, &st) != 0) return errno;
	if (S_ISDIR(st.st_mode)) {
		DIR *d = opendir(path);
		struct dirent *e;
		if (d == NULL) return errno;
		while ((e = readdir(d)) != NULL) {
			char *c;
			int r;
			if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
			c = mv_cat(path, "/", e->d_name);
			r = remove_tree(c);
			if (r && !err) err = r;
			free(c);
		}
		closedir(d);
		if (rmdir(path) != 0 && !err) err = errno;
	} else if (unlink(path) != 0) err = errno;
	return err;
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_removeResourceNative(JNIEnv *env, jobject self, jstring repo, jstring res)
{
	int err;
	char *p = location(env, repo, res, &err);
	if (p) err = remove_tree(p);
	free(p);
	set_status(env, self, err);
	return err;
}

typedef struct { char **v; int n, cap; } names;

static void walk(const char *dir, int want_dirs, int recurse, names *out)
{
	DIR *d = opendir(dir);
	struct dirent *e;
	if (d == NULL) return;
	while ((e = readdir(d)) != NULL) {
		struct stat st, lst;
		char *c;
		if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
		c = mv_cat(dir, "/", e->d_name);
		if (stat(c, &st) == 0 && (S_ISDIR(st.st_mode) ? want_dirs : (!want_dirs && S_ISREG(st.st_mode)))) {
			if (out->n == out->cap) { out->cap = out->cap ? 2 * out->cap : 64; out->v = realloc(out->v, out->cap * sizeof(char *)); }
			out->v[out->n++] = strdup(c);
		}
		/* real directories only: a link to a directory is listed, not entered */
		if (recurse && lstat(c, &lst) == 0 && S_ISDIR(lst.st_mode)) walk(c, want_dirs, recurse, out);
		free(c);
	}
	closedir(d);
}

static int by_name(const void *a, const void *b)
{
	return strcmp(*(char *const *) a, *(char *const *) b);
}

static jobjectArray list(JNIEnv *env, jobject self, jstring repo, jboolean recurse, int want_dirs)
{
	char *r = mv_utf(env, repo);
	names out = {0};
	jobjectArray a;
	jclass sc;
	struct stat st;
	int i, err;
	if (r == NULL || stat(r, &st) != 0 || !S_ISDIR(st.st_mode)) {
		err = r == NULL ? EINVAL : (errno ? errno : ENOTDIR);
		free(r);
		set_status(env, self, err);
		return NULL;
	}
	walk(r, want_dirs, recurse, &out);
	qsort(out.v, out.n, sizeof(char *), by_name);
	sc = (*env)->FindClass(env, "java/lang/String");
	a = (*env)->NewObjectArray(env, out.n, sc, NULL);
	for (i = 0; i < out.n; i++) {
		jstring s = (*env)->NewStringUTF(env, out.v[i]);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
		free(out.v[i]);
	}
	free(out.v);
	free(r);
	set_status(env, self, 0);
	return a;
}

JNIEXPORT jobjectArray JNICALL Java_mellevex_util_RepositoryHandler_listFilesNative(JNIEnv *env, jobject self, jstring repo, jboolean recurse)
{
	return list(env, self, repo, recurse, 0);
}

JNIEXPORT jobjectArray JNICALL Java_mellevex_util_RepositoryHandler_listDirsNative(JNIEnv *env, jobject self, jstring repo, jboolean recurse)
{
	return list(env, self, repo, recurse, 1);
}
