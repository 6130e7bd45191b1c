/*
 * libRefCount.so - native side of mellevex.util.ReferenceCounter: counts who
 * refers to a study directory, a study's database entries, an object file...
 *
 * A reference <TYPE>/<id> (OBJECTFILE <study>/<file>, STUDYDIR <study>,
 * STUDYDB <study>, STORESCPREG <study>_<file>) is the rec file
 * $REFCOUNT_VAR/<TYPE>/<id> holding one REFERRER="<name>" line per reference
 * (a referrer counted n times has n lines) and optionally COMMENT="<text>".
 * REFCOUNT_VAR comes from IMEnv.getEnv. Changes are made under an exclusive
 * flock of $REFCOUNT_VAR/.lock and written through a temporary file.
 *
 * batch(type, id, addRef, creRef, remRef, comment, mode):
 *   addRef  adds one reference per name,
 *   creRef  adds a name only if it is not a referrer yet,
 *   remRef  removes one reference per name; a name that is not a referrer
 *           fails the whole batch (nothing written) unless mode is DONT_CHECK,
 *   comment replaces the comment when not null.
 *   mode CREATE_ONLY fails when the reference exists, EXISTING_ONLY when it
 *   does not; DEFAULT and DONT_CHECK take either.
 * When the last referrer is removed the file (and empty directories above it,
 * up to $REFCOUNT_VAR/<TYPE>) is deleted: the reference is released. A release
 * of STUDYDB or STUDYDIR queues the handler task through Helper.startTask:
 *   cases.OnStudyDbReleased -t STUDYDB -e RELEASED -i "<id>"
 *   cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i "<id>"
 * with priority 0100 into $TASKD_CPU_QUEUE. A release of OBJECTFILE <study>/<file>
 * removes the object file from the study directory
 * (RepositoryHandler.getLocation(RepositoryHandler.DATA, study)) and then the
 * referrer <file> from STUDYDIR <study> (whose last referrer releases it).
 * load() fills m_referrers (name -> count) and m_comment of the instance;
 * false when the reference does not exist.
 */
#include "mellevex_native.h"

#define MODE_CREATE_ONLY   1
#define MODE_EXISTING_ONLY 2
#define MODE_DONT_CHECK    3
#define LOCK_WAIT          60

/* $REFCOUNT_VAR/<type>/<id>, the type directory in *typedir, the lock in *lock */
static char *ref_path(JNIEnv *env, jstring jtype, jstring jid, char **typedir, char **lock)
{
	char *var = mv_getenv(env, "REFCOUNT_VAR"), *type = mv_utf(env, jtype), *id = mv_utf(env, jid), *p = NULL;
	*typedir = *lock = NULL;
	if (var && type && id && mv_safe_name(id) && mv_safe_name(type) && !strchr(type, '/')) {
		*typedir = mv_cat(var, "/", type);
		*lock = mv_cat(var, "/.lock", NULL);
		p = mv_cat(*typedir, "/", id);
		mv_mkdirs(*typedir);
	}
	free(var);
	free(type);
	free(id);
	return p;
}

static int count(const rec_list *l, const char *name)
{
	int i, n = 0;
	for (i = 0; i < l->n; i++)
		if (!strcmp(l->p[i].key, "REFERRER") && (name == NULL || !strcmp(l->p[i].val, name))) n++;
	return n;
}

static int remove_one(rec_list *l, const char *name)
{
	int i;
	for (i = l->n - 1; i >= 0; i--)
		if (!strcmp(l->p[i].key, "REFERRER") && !strcmp(l->p[i].val, name)) { rec_del_at(l, i); return 1; }
	return 0;
}

/* the names of a String[] (ISO-8859-1), NULL entries skipped; returns the count */
static int names(JNIEnv *env, jobjectArray a, char ***out)
{
	int i, n = a ? (*env)->GetArrayLength(env, a) : 0, k = 0;
	*out = calloc(n + 1, sizeof(char *));
	for (i = 0; i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
		if (s) (*out)[k++] = mv_latin1(env, s);
	}
	return k;
}

static void free_names(char **v, int n)
{
	while (n > 0) free(v[--n]);
	free(v);
}

/* Queues the release handler of STUDYDB / STUDYDIR; 0 on success */
static int released(JNIEnv *env, const char *type, jstring jid)
{
	const char *cls = !strcmp(type, "STUDYDB") ? "cases.OnStudyDbReleased" : !strcmp(type, "STUDYDIR") ? "cases.OnStudydirReleased" : NULL;
	char *id, *queue, *cmd;
	size_t n;
	jclass h;
	jmethodID m;
	if (cls == NULL) return 0;
	h = (*env)->FindClass(env, "mellevex/util/Helper");
	if (h == NULL) { mv_exception(env); return -1; }
	m = (*env)->GetStaticMethodID(env, h, "startTask", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	if (m == NULL) { mv_exception(env); return -1; }
	id = mv_latin1(env, jid);
	queue = mv_getenv(env, "TASKD_CPU_QUEUE");
	n = strlen(cls) + strlen(type) + strlen(id) + 64;
	cmd = malloc(n);
	strcat(strcat(strcat(strcat(strcat(strcpy(cmd, cls), " -t "), type), " -e RELEASED -i \""), id), "\"");
	(*env)->CallStaticVoidMethod(env, h, m, mv_jlatin1(env, cmd), (*env)->NewStringUTF(env, "0100"),
		(*env)->NewStringUTF(env, "class"), queue ? (*env)->NewStringUTF(env, queue) : NULL);
	free(cmd);
	free(queue);
	free(id);
	return mv_exception(env) ? -1 : 0;
}

/* Frees the object file <study>/<file> of a released OBJECTFILE; 0 on success */
static int object_released(JNIEnv *env, jclass rc, jstring jid)
{
	jclass c = (*env)->FindClass(env, "mellevex/util/RepositoryHandler");
	jfieldID f;
	jmethodID m, r;
	jstring study, loc;
	char *id = mv_utf(env, jid), *file = strrchr(id, '/'), *dir, *path;
	int ok;
	if (c == NULL || file == NULL) { mv_exception(env); free(id); return -1; }
	f = (*env)->GetStaticFieldID(env, c, "DATA", "Ljava/lang/String;");
	m = (*env)->GetStaticMethodID(env, c, "getLocation", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	r = (*env)->GetStaticMethodID(env, rc, "removeReference", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
	if (f == NULL || m == NULL || r == NULL) { mv_exception(env); free(id); return -1; }
	*file++ = 0;
	study = (*env)->NewStringUTF(env, id);
	loc = (jstring) (*env)->CallStaticObjectMethod(env, c, m, (*env)->GetStaticObjectField(env, c, f), study);
	if (mv_exception(env) || loc == NULL) { free(id); return -1; }
	dir = mv_utf(env, loc);
	path = mv_cat(dir, "/", file);
	ok = unlink(path) == 0 || errno == ENOENT;
	if (ok) (*env)->CallStaticBooleanMethod(env, rc, r, (*env)->NewStringUTF(env, "STUDYDIR"), study, (*env)->NewStringUTF(env, file));
	free(path);
	free(dir);
	free(id);
	return !mv_exception(env) && ok ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_ReferenceCounter_batch(JNIEnv *env, jclass cls, jstring jtype, jstring jid,
	jobjectArray add, jobjectArray cre, jobjectArray rem, jstring jcomment, jint mode)
{
	char *typedir, *lock, *file = ref_path(env, jtype, jid, &typedir, &lock), *type = mv_utf(env, jtype);
	char **a, **c, **r, *comment = mv_latin1(env, jcomment);
	int na = names(env, add, &a), nc = names(env, cre, &c), nr = names(env, rem, &r);
	rec_list l = {0};
	int fd = -1, ok = 0, exists, i, release = 0;
	if (file && (fd = mv_lock(lock, LOCK_EX, LOCK_WAIT)) >= 0) {
		exists = rec_read(file, &l) == 0;
		if (!(mode == MODE_CREATE_ONLY && exists) && !(mode == MODE_EXISTING_ONLY && !exists)) {
			ok = 1;
			for (i = 0; i < na; i++) rec_add(&l, "REFERRER", a[i]);
			for (i = 0; i < nc; i++) if (!count(&l, c[i])) rec_add(&l, "REFERRER", c[i]);
			for (i = 0; i < nr; i++) if (!remove_one(&l, r[i]) && mode != MODE_DONT_CHECK) ok = 0;
			if (comment) rec_set(&l, "COMMENT", comment);
			if (ok && count(&l, NULL) > 0) {
				char *parent = strdup(file);
				*strrchr(parent, '/') = 0;
				ok = mv_mkdirs(parent) == 0 && rec_write(file, &l) == 0;
				free(parent);
			} else if (ok && exists) {
				/* last referrer gone: release */
				char *p = strdup(file), *s;
				ok = unlink(file) == 0;
				release = ok;
				while ((s = strrchr(p, '/')) != NULL && (*s = 0, strcmp(p, typedir)) && rmdir(p) == 0)
					;
				free(p);
			}
		}
		close(fd);
	}
	if (release && (strcmp(type, "OBJECTFILE") ? released(env, type, jid) : object_released(env, cls, jid)) != 0) ok = 0;
	rec_free(&l);
	free_names(a, na);
	free_names(c, nc);
	free_names(r, nr);
	free(comment);
	free(type);
	free(file);
	free(typedir);
	free(lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_ReferenceCounter_load(JNIEnv *env, jobject self)
{
	jclass oc = (*env)->GetObjectClass(env, self);
	jfieldID ft = (*env)->GetFieldID(env, oc, "m_type", "Ljava/lang/String;");
	jfieldID fi = (*env)->GetFieldID(env, oc, "m_id", "Ljava/lang/String;");
	jfieldID fr = (*env)->GetFieldID(env, oc, "m_referrers", "Ljava/util/Hashtable;");
	jfieldID fc = (*env)->GetFieldID(env, oc, "m_comment", "Ljava/lang/String;");
	jclass hc = (*env)->FindClass(env, "java/util/Hashtable");
	jclass ic = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID hnew, hclear, hput, ival;
	jobject table;
	char *typedir = NULL, *lock = NULL, *file;
	rec_list l = {0};
	const char *comment;
	int fd, exists = 0, i;
	if (!ft || !fi || !fr || !fc || !hc || !ic) { mv_exception(env); return JNI_FALSE; }
	hnew = (*env)->GetMethodID(env, hc, "<init>", "()V");
	hclear = (*env)->GetMethodID(env, hc, "clear", "()V");
	hput = (*env)->GetMethodID(env, hc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	ival = (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;");
	table = (*env)->GetObjectField(env, self, fr);
	if (table == NULL) {
		table = (*env)->NewObject(env, hc, hnew);
		(*env)->SetObjectField(env, self, fr, table);
	}
	(*env)->CallVoidMethod(env, table, hclear);
	if (mv_exception(env)) return JNI_FALSE;
	(*env)->SetObjectField(env, self, fc, NULL);

	file = ref_path(env, (jstring) (*env)->GetObjectField(env, self, ft), (jstring) (*env)->GetObjectField(env, self, fi), &typedir, &lock);
	if (file && (fd = mv_lock(lock, LOCK_SH, LOCK_WAIT)) >= 0) {
		exists = rec_read(file, &l) == 0;
		close(fd);
	}
	for (i = 0; i < l.n && !(*env)->ExceptionCheck(env); i++) {
		jstring name;
		jobject n, old;
		if (strcmp(l.p[i].key, "REFERRER")) continue;
		name = mv_jlatin1(env, l.p[i].val);
		n = (*env)->CallStaticObjectMethod(env, ic, ival, (jint) count(&l, l.p[i].val));
		old = (*env)->ExceptionCheck(env) ? NULL : (*env)->CallObjectMethod(env, table, hput, name, n);
		if (!(*env)->ExceptionCheck(env) && old) (*env)->DeleteLocalRef(env, old);
		(*env)->DeleteLocalRef(env, n);
		(*env)->DeleteLocalRef(env, name);
	}
	if ((comment = rec_get(&l, "COMMENT")) != NULL)
		(*env)->SetObjectField(env, self, fc, mv_jlatin1(env, comment));
	rec_free(&l);
	free(file);
	free(typedir);
	free(lock);
	return exists && !mv_exception(env) ? JNI_TRUE : JNI_FALSE;
}
