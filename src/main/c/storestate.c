/*
 * libStoreState.so - native side of mellevex.util.StoreState: edits the
 * state file of a study, <study dir>/.info/storestate.rec, in the IMProperties
 * "rec" format that StoreState.load reads back (IMProperties.recRead).
 * The study directory is RepositoryHandler.getLocation(RepositoryHandler.DATA,
 * study), asked from the Java side.
 *
 * Attributes: Version, ProcessMode, StudyOwner (yes|no), OwnerDevice (device
 * or NULL), StagedDevices (space separated; absent when none), ForwardDevices,
 * SourceDevice, StageState (Staged|None), ArchiveDevice, Retrieved, DontEdit,
 * DontDelete, Folder. A new file starts with Version, StudyOwner=no,
 * OwnerDevice=NULL and StageState=None.
 *
 * modify(study, mode, av, locked): av holds pairs "--verb value", applied in order:
 *   --processmode M  ProcessMode=M       --archive D     ArchiveDevice=D
 *   --owner yes|no   StudyOwner (yes also clears OwnerDevice to NULL)
 *   --setowner D     OwnerDevice=D, StudyOwner=no
 *   --setstaged D    adds D to StagedDevices
 *   --remove D       removes D from StagedDevices
 *   --removedevice D removes D from OwnerDevice, StagedDevices and ForwardDevices
 *   --stagestate S   StageState=S ("" means None)
 *   --dontedit, --dontdelete, --retrieved, --folder   DontEdit, DontDelete, Retrieved, Folder
 * Modes: CREATE_ONLY (0) only when the file does not exist yet, EXISTING_ONLY (1)
 * only when it exists, EDIT_ANY (2) either way. An unknown verb changes nothing
 * and returns false.
 * convert(study, locked): brings the file to the current version
 * (StoreState.m_currentStorestateVersion) and adds missing default attributes.
 * lock(study)/unlock(study): an exclusive flock on $LOCK_VAR/storestate.<study>,
 * waited for up to 60 s, held until unlock; modify and convert take it themselves
 * unless 'locked' says the caller holds it.
 */
#include "mellevex_native.h"
#include <pthread.h>

#define CREATE_ONLY   0
#define EXISTING_ONLY 1
#define LOCK_WAIT     60

/* locks held through lock() until unlock(), by study */
struct held { char *study; int fd; char *path; struct held *next; };
static struct held *held;
static pthread_mutex_t held_mu = PTHREAD_MUTEX_INITIALIZER;

/* $LOCK_VAR/storestate.<study> (malloc'd) */
static char *lock_path(JNIEnv *env, const char *study)
{
	char *dir = mv_getenv(env, "LOCK_VAR"), *p;
	if (dir == NULL || !mv_safe_name(study) || strchr(study, '/')) { free(dir); return NULL; }
	mv_mkdirs(dir);
	p = mv_cat(dir, "/storestate.", study);
	free(dir);
	return p;
}

static int take(JNIEnv *env, const char *study, char **path)
{
	*path = lock_path(env, study);
	return *path ? mv_lock(*path, LOCK_EX, LOCK_WAIT) : -1;
}

static void release(int fd, char *path)
{
	unlink(path);
	close(fd);
	free(path);
}

/* <study dir>/.info/storestate.rec (malloc'd), the directory in *dir */
static char *rec_path(JNIEnv *env, jstring study, char **dir)
{
	jclass c = (*env)->FindClass(env, "mellevex/util/RepositoryHandler");
	jfieldID f;
	jmethodID m;
	jstring loc;
	char *d, *p;
	*dir = NULL;
	if (c == NULL) { mv_exception(env); return NULL; }
	f = (*env)->GetStaticFieldID(env, c, "DATA", "Ljava/lang/String;");
	m = (*env)->GetStaticMethodID(env, c, "getLocation", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	if (f == NULL || m == NULL) { mv_exception(env); return NULL; }
	loc = (jstring) (*env)->CallStaticObjectMethod(env, c, m, (*env)->GetStaticObjectField(env, c, f), study);
	if (mv_exception(env) || loc == NULL) return NULL;
	d = mv_utf(env, loc);
	p = mv_cat(d, "/.info/storestate.rec", NULL);
	*dir = mv_cat(d, "/.info", NULL);
	free(d);
	return p;
}

static char *current_version(JNIEnv *env, jclass cls)
{
	jfieldID f = (*env)->GetStaticFieldID(env, cls, "m_currentStorestateVersion", "Ljava/lang/String;");
	jstring v;
	if (f == NULL) { mv_exception(env); return strdup("1"); }
	v = (jstring) (*env)->GetStaticObjectField(env, cls, f);
	return v ? mv_latin1(env, v) : strdup("1");
}

static void defaults(rec_list *l, const char *version)
{
	rec_set(l, "Version", version);
	if (!rec_get(l, "StudyOwner")) rec_set(l, "StudyOwner", "no");
	if (!rec_get(l, "OwnerDevice")) rec_set(l, "OwnerDevice", "NULL");
	if (!rec_get(l, "StageState")) rec_set(l, "StageState", "None");
}

/* adds or removes a device of a space separated list attribute */
static void list_edit(rec_list *l, const char *key, const char *dev, int add)
{
	const char *old = rec_get(l, key);
	char *copy = strdup(old ? old : ""), *tok, *save = NULL;
	size_t cap = strlen(copy) + strlen(dev) + 2;
	char *out = calloc(1, cap);
	int found = 0;
	for (tok = strtok_r(copy, " \t", &save); tok; tok = strtok_r(NULL, " \t", &save)) {
		if (!strcmp(tok, "NULL")) continue;
		if (!strcmp(tok, dev)) { found = 1; if (!add) continue; }
		if (*out) strcat(out, " ");
		strcat(out, tok);
	}
	if (add && !found && *dev && strcmp(dev, "NULL")) {
		if (*out) strcat(out, " ");
		strcat(out, dev);
	}
	if (*out) rec_set(l, key, out); else rec_del(l, key);
	free(copy);
	free(out);
}

/* applies one verb; -1 if unknown */
static int apply(rec_list *l, const char *verb, const char *val)
{
	static const char *plain[][2] = {
		{"--processmode", "ProcessMode"}, {"--archive", "ArchiveDevice"},
		{"--dontedit", "DontEdit"}, {"--dontdelete", "DontDelete"},
		{"--retrieved", "Retrieved"}, {"--folder", "Folder"}};
	size_t i;
	for (i = 0; i < sizeof(plain) / sizeof(plain[0]); i++)
		if (!strcmp(verb, plain[i][0])) { rec_set(l, plain[i][1], val); return 0; }
	if (!strcmp(verb, "--owner")) {
		rec_set(l, "StudyOwner", val);
		if (!strcmp(val, "yes")) rec_set(l, "OwnerDevice", "NULL");
	} else if (!strcmp(verb, "--setowner")) {
		rec_set(l, "OwnerDevice", *val ? val : "NULL");
		rec_set(l, "StudyOwner", "no");
	} else if (!strcmp(verb, "--setstaged")) {
		list_edit(l, "StagedDevices", val, 1);
	} else if (!strcmp(verb, "--remove")) {
		list_edit(l, "StagedDevices", val, 0);
	} else if (!strcmp(verb, "--removedevice")) {
		const char *o = rec_get(l, "OwnerDevice");
		if (o && !strcmp(o, val)) rec_set(l, "OwnerDevice", "NULL");
		list_edit(l, "StagedDevices", val, 0);
		list_edit(l, "ForwardDevices", val, 0);
	} else if (!strcmp(verb, "--stagestate")) {
		rec_set(l, "StageState", *val ? val : "None");
	} else return -1;
	return 0;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_StoreState_modify(JNIEnv *env, jclass cls, jstring jstudy, jint mode, jobjectArray av, jboolean locked)
{
	char *study = mv_utf(env, jstudy), *dir = NULL, *file, *lpath = NULL, *version;
	rec_list l = {0};
	int fd = -1, ok = 0, exists, i, n = av ? (*env)->GetArrayLength(env, av) : 0;
	if (study == NULL || n % 2) { free(study); return JNI_FALSE; }
	file = rec_path(env, jstudy, &dir);
	if (file && (locked || (fd = take(env, study, &lpath)) >= 0)) {
		exists = rec_read(file, &l) == 0;
		if (!(mode == CREATE_ONLY && exists) && !(mode == EXISTING_ONLY && !exists)) {
			version = current_version(env, cls);
			if (!exists) defaults(&l, version);
			free(version);
			ok = 1;
			for (i = 0; ok && i < n; i += 2) {
				jstring jv = (jstring) (*env)->GetObjectArrayElement(env, av, i);
				jstring jw = (jstring) (*env)->GetObjectArrayElement(env, av, i + 1);
				char *verb = mv_latin1(env, jv), *val = mv_latin1(env, jw);
				ok = verb && apply(&l, verb, val ? val : "") == 0;
				free(verb);
				free(val);
			}
			if (ok) ok = mv_mkdirs(dir) == 0 && rec_write(file, &l) == 0;
		}
		if (fd >= 0) release(fd, lpath);
	}
	rec_free(&l);
	free(file);
	free(dir);
	free(study);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_StoreState_convert(JNIEnv *env, jclass cls, jstring jstudy, jboolean locked)
{
	char *study = mv_utf(env, jstudy), *dir = NULL, *file, *lpath = NULL, *version;
	rec_list l = {0};
	int fd = -1, ok = 0;
	if (study == NULL) return JNI_FALSE;
	file = rec_path(env, jstudy, &dir);
	if (file && (locked || (fd = take(env, study, &lpath)) >= 0)) {
		if (rec_read(file, &l) == 0) {
			version = current_version(env, cls);
			defaults(&l, version);
			free(version);
			ok = rec_write(file, &l) == 0;
		}
		if (fd >= 0) release(fd, lpath);
	}
	rec_free(&l);
	free(file);
	free(dir);
	free(study);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_StoreState_lock(JNIEnv *env, jclass cls, jstring jstudy)
{
	char *study = mv_utf(env, jstudy), *path;
	struct held *h;
	int fd;
	if (study == NULL) return JNI_FALSE;
	fd = take(env, study, &path);
	if (fd < 0) { free(path); free(study); return JNI_FALSE; }
	h = malloc(sizeof *h);
	h->study = study;
	h->fd = fd;
	h->path = path;
	pthread_mutex_lock(&held_mu);
	h->next = held;
	held = h;
	pthread_mutex_unlock(&held_mu);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_StoreState_unlock(JNIEnv *env, jclass cls, jstring jstudy)
{
	char *study = mv_utf(env, jstudy);
	struct held **p, *h = NULL;
	if (study == NULL) return JNI_FALSE;
	pthread_mutex_lock(&held_mu);
	for (p = &held; *p; p = &(*p)->next)
		if (!strcmp((*p)->study, study)) { h = *p; *p = h->next; break; }
	pthread_mutex_unlock(&held_mu);
	free(study);
	if (h == NULL) return JNI_FALSE;
	release(h->fd, h->path);
	free(h->study);
	free(h);
	return JNI_TRUE;
}
