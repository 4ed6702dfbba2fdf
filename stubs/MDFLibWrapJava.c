/* Stand-in for the native MDF library: the JNI functions of ct.core.mdf.MDFLibWrapJava over libmdf4. */
#include <jni.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include "mdf4.h"
#include "xmlparser.h"

#define J(type, name, ...) JNIEXPORT type JNICALL Java_ct_core_mdf_MDFLibWrapJava_##name(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define H(handle) ((mdf_handle *)(intptr_t)(handle))

static jlong fail(JNIEnv *e, const char *message)
{
	(*e)->ThrowNew(e, (*e)->FindClass(e, "java/io/IOException"), message);
	return 0;
}

static char *str(JNIEnv *e, jstring s)
{
	if (!s)
		return NULL;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	char *r = strdup(c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return r;
}

/* NULL for a null array. */
static char **strs(JNIEnv *e, jobjectArray a, jsize n)
{
	if (!a)
		return NULL;
	char **r = calloc(n + 1, sizeof *r);
	for (jsize i = 0; i < n; i++) {
		jobject s = (*e)->GetObjectArrayElement(e, a, i);
		r[i] = str(e, s);
		(*e)->DeleteLocalRef(e, s);
	}
	return r;
}

static void free_strs(char **r, jsize n)
{
	for (jsize i = 0; r && i < n; i++)
		free(r[i]);
	free(r);
}

/* Frees text; "" for NULL. */
static jstring jtext(JNIEnv *e, char *text)
{
	jstring s = (*e)->NewStringUTF(e, text ? text : "");
	free(text);
	return s;
}

static int slot(int type)
{
	return type == 7 || type == 8 || type == 10 ? 8 : 4;
}

static jlong create(JNIEnv *e, jstring file, jintArray types, jobjectArray names, jobjectArray lsbs, jobjectArray offsets,
		jstring author, jstring organization, jstring project, jstring subject, jint dialect)
{
	jsize n = (*e)->GetArrayLength(e, types);
	if ((*e)->GetArrayLength(e, names) != n || (lsbs && (*e)->GetArrayLength(e, lsbs) != n)
			|| (offsets && (*e)->GetArrayLength(e, offsets) != n))
		return fail(e, "the arrays' lengths differ");
	char *s[5] = { str(e, file), str(e, author), str(e, organization), str(e, project), str(e, subject) };
	char **nm = strs(e, names, n), **l = strs(e, lsbs, n), **o = strs(e, offsets, n);
	jint *t = (*e)->GetIntArrayElements(e, types, NULL);
	mdf_handle *h = mdf_create(s[0], n, t, nm, l, o, s[1], s[2], s[3], s[4], dialect);
	(*e)->ReleaseIntArrayElements(e, types, t, JNI_ABORT);
	free_strs(nm, n);
	free_strs(l, n);
	free_strs(o, n);
	for (int i = 0; i < 5; i++)
		free(s[i]);
	return h ? (jlong)(intptr_t)h : fail(e, "cannot create the file, or a type code is not 0 to 10");
}

J(jlong, createMdfFileForWrite, jstring file, jintArray types, jobjectArray names,
		jstring author, jstring organization, jstring project, jstring subject)
{
	return create(e, file, types, names, NULL, NULL, author, organization, project, subject, 0);
}

J(jlong, createMdfDialectFileForWrite, jstring file, jintArray types, jobjectArray names,
		jobjectArray lsbs, jobjectArray offsets, jstring author, jstring organization, jstring project, jstring subject,
		jint dialect)
{
	return create(e, file, types, names, lsbs, offsets, author, organization, project, subject, dialect);
}

static void append(JNIEnv *e, jlong handle, jobjectArray rows, const char *cls, const char *getLong, const char *getDouble)
{
	mdf_handle *h = H(handle);
	jclass c = (*e)->FindClass(e, cls);
	jmethodID ml = (*e)->GetMethodID(e, c, getLong, "()J"), md = (*e)->GetMethodID(e, c, getDouble, "()D");
	int64_t *l = calloc(h->n + 1, sizeof *l);
	double *d = calloc(h->n + 1, sizeof *d);
	char *undef = calloc(h->n + 1, 1);
	jsize steps = (*e)->GetArrayLength(e, rows);
	for (jsize s = 0; s < steps && !(*e)->ExceptionCheck(e); s++) {
		jobjectArray row = (*e)->GetObjectArrayElement(e, rows, s);
		if ((*e)->GetArrayLength(e, row) != h->n)
			fail(e, "a row's width is not the signal count");
		for (int i = 0; i < h->n && !(*e)->ExceptionCheck(e); i++) {
			jobject v = (*e)->GetObjectArrayElement(e, row, i);
			undef[i] = !v;
			if (v && h->sig[i].type >= 9)
				d[i] = (*e)->CallDoubleMethod(e, v, md);
			else if (v)
				l[i] = (*e)->CallLongMethod(e, v, ml);
			(*e)->DeleteLocalRef(e, v);
		}
		if (!(*e)->ExceptionCheck(e) && mdf_append(h, l, d, undef))
			fail(e, "the file is finished or can't be written");
		(*e)->DeleteLocalRef(e, row);
	}
	free(l);
	free(d);
	free(undef);
}

J(void, appendStepsAsMdfValueToMdf, jlong h, jobjectArray values) { append(e, h, values, "ct/core/mdf/MDFValue", "getLongValue", "getDoubleValue"); }
J(void, appendStepsAsNumberToMdf, jlong h, jobjectArray values) { append(e, h, values, "java/lang/Number", "longValue", "doubleValue"); }

J(void, finishWriting, jlong h)
{
	if (mdf_finish(H(h)))
		fail(e, "cannot finish the file");
}

J(void, closeMdfHandle, jlong h) { mdf_close(H(h)); }
J(void, cleanupMdfLib) { mdf_cleanup(); }
J(jlong, mdfwarning_1allocate) { return (jlong)(intptr_t)calloc(1, sizeof(mdf_warnings)); }

J(void, mdfwarning_1free, jlong warnings)
{
	free(((mdf_warnings *)(intptr_t)warnings)->codes);
	free((mdf_warnings *)(intptr_t)warnings);
}

J(jint, mdfwarning_1get_1front, jlong warnings)
{
	mdf_warnings *w = (mdf_warnings *)(intptr_t)warnings;
	return w->n ? w->codes[0] : 0;
}

J(jlong, loadMdfFileForRead, jstring file, jlong warnings)
{
	char *path = str(e, file);
	mdf_handle *h = mdf_open(path, (mdf_warnings *)(intptr_t)warnings);
	free(path);
	return h ? (jlong)(intptr_t)h : fail(e, "cannot read the file as MDF 4 of the subset");
}

J(jlong, getNumberStepsFromMdf, jlong h) { return H(h)->steps; }
J(jlong, getNumberSignalsFromMdf, jlong h) { return H(h)->n; }
J(jstring, getMetaDataFromMdf, jlong h) { return (*e)->NewStringUTF(e, H(h)->hd); }
J(jstring, getScopeFromMdf, jlong h) { return jtext(e, xml_text(H(h)->hd, "<e name=\"project\">")); }
J(jstring, getNameFromMdf, jlong h) { return jtext(e, xml_text(H(h)->hd, "<e name=\"subject\">")); }
J(jstring, getToolVersionFromMdf, jlong h) { return jtext(e, xml_text(H(h)->fh, "<tool_version>")); }

J(jint, getDialectFromMdf, jlong h)
{
	char *tool = xml_text(H(h)->fh, "<tool_id>");
	int d = 3;
	while (d >= 0 && (!tool || strcmp(tool, mdf_dialects[d])))
		d--;
	free(tool);
	return d;
}

/* The signals' names, or the texts of a tag in their comments. */
static jobjectArray strings(JNIEnv *e, mdf_handle *h, const char *tag)
{
	jobjectArray a = (*e)->NewObjectArray(e, h->n, (*e)->FindClass(e, "java/lang/String"), NULL);
	for (int i = 0; i < h->n; i++) {
		jstring s = tag ? jtext(e, xml_text(h->sig[i].comment, tag)) : (*e)->NewStringUTF(e, h->sig[i].name);
		(*e)->SetObjectArrayElement(e, a, i, s);
		(*e)->DeleteLocalRef(e, s);
	}
	return a;
}

J(jobjectArray, getSignalNamesFromMdf, jlong h) { return strings(e, H(h), NULL); }
J(jobjectArray, getSignalLSBsFromMdf, jlong h) { return strings(e, H(h), "<e name=\"lsb\">"); }
J(jobjectArray, getSignalOFFSETsFromMdf, jlong h) { return strings(e, H(h), "<e name=\"offset\">"); }

/* The int field at offset field of every signal. */
static jintArray ints(JNIEnv *e, mdf_handle *h, size_t field)
{
	jintArray a = (*e)->NewIntArray(e, h->n);
	for (int i = 0; i < h->n; i++)
		(*e)->SetIntArrayRegion(e, a, i, 1, (jint *)((char *)&h->sig[i] + field));
	return a;
}

J(jintArray, getSignalTypesFromMdf, jlong h) { return ints(e, H(h), offsetof(mdf_signal, type)); }
J(jintArray, getSignalFlagsFromMdf, jlong h) { return ints(e, H(h), offsetof(mdf_signal, flags)); }

J(jintArray, getSizeOfDimensionsOfArraySignalFromMdf, jlong handle, jint nr)
{
	mdf_handle *h = H(handle);
	if (nr < 0 || nr >= h->n || !h->sig[nr].ca)
		return (jintArray)(intptr_t)fail(e, "the signal is no array");
	uint16_t ndim;
	memcpy(&ndim, h->data + h->sig[nr].ca + 2, 2);
	jintArray a = (*e)->NewIntArray(e, ndim);
	for (int i = 0; i < ndim; i++) {
		uint64_t size;
		memcpy(&size, h->data + h->sig[nr].ca + 16 + 8 * i, 8);
		jint v = size;
		(*e)->SetIntArrayRegion(e, a, i, 1, &v);
	}
	return a;
}

J(jint, getArrayElementTypeOfArraySignalFromMdf, jlong handle, jint nr)
{
	mdf_handle *h = H(handle);
	return nr >= 0 && nr < h->n && h->sig[nr].ca ? h->sig[nr].elem : -1;
}

/* The requested signals, or NULL with an IOException for one out of range or an array. */
static jint *signals(JNIEnv *e, mdf_handle *h, jintArray a, jsize *k)
{
	*k = (*e)->GetArrayLength(e, a);
	jint *s = malloc((*k + 1) * sizeof *s);
	(*e)->GetIntArrayRegion(e, a, 0, *k, s);
	for (jsize i = 0; i < *k; i++)
		if (s[i] < 0 || s[i] >= h->n || h->sig[s[i]].ca) {
			free(s);
			fail(e, "a signal is out of range or an array");
			return NULL;
		}
	return s;
}

static jobjectArray table(JNIEnv *e, jlong handle, jintArray a, jlong start, jlong count, jlong stride, int numbers)
{
	mdf_handle *h = H(handle);
	jsize k;
	if (stride < 1)
		return (jobjectArray)(intptr_t)fail(e, "the step offset is below 1");
	jint *s = signals(e, h, a, &k);
	if (!s)
		return NULL;
	jlong rows = (uint64_t)start < h->steps ? (h->steps - 1 - start) / stride + 1 : 0;
	if (rows > count)
		rows = count;
	jclass cl = (*e)->FindClass(e, "java/lang/Long"), cd = (*e)->FindClass(e, "java/lang/Double");
	jclass cv = (*e)->FindClass(e, "ct/core/mdf/MDFValue"), cn = (*e)->FindClass(e, "java/lang/Number");
	jmethodID ml = (*e)->GetStaticMethodID(e, cl, "valueOf", "(J)Ljava/lang/Long;");
	jmethodID md = (*e)->GetStaticMethodID(e, cd, "valueOf", "(D)Ljava/lang/Double;");
	jmethodID mv = (*e)->GetMethodID(e, cv, "<init>", "(JD)V");
	jobjectArray t = (*e)->NewObjectArray(e, rows,
			(*e)->FindClass(e, numbers ? "[Ljava/lang/Number;" : "[Lct/core/mdf/MDFValue;"), NULL);
	for (jlong r = 0; r < rows; r++) {
		jobjectArray row = (*e)->NewObjectArray(e, k, numbers ? cn : cv, NULL);
		for (jsize i = 0; i < k; i++) {
			int64_t l;
			double d;
			int fl = h->sig[s[i]].type >= 9;
			if (mdf_value(h, s[i], start + r * stride, &l, &d))
				continue;
			jobject v = !numbers ? (*e)->NewObject(e, cv, mv, fl ? (jlong)d : l, d)
					: fl ? (*e)->CallStaticObjectMethod(e, cd, md, d) : (*e)->CallStaticObjectMethod(e, cl, ml, l);
			(*e)->SetObjectArrayElement(e, row, i, v);
			(*e)->DeleteLocalRef(e, v);
		}
		(*e)->SetObjectArrayElement(e, t, r, row);
		(*e)->DeleteLocalRef(e, row);
	}
	free(s);
	return t;
}

J(jobjectArray, getValuesAsMdfValueFromMdf, jlong h, jintArray signals, jlong start, jlong count,
		jlong stride)
{
	return table(e, h, signals, start, count, stride, 0);
}

J(jobjectArray, getValuesAsNumberFromMdf, jlong h, jintArray signals, jlong start, jlong count,
		jlong stride)
{
	return table(e, h, signals, start, count, stride, 1);
}

/* One pointer a signal, each to count values from start; the handle owns them until the next call. */
J(jobject, getValuesAsByteBufferFromMdf, jlong handle, jintArray a, jlong start, jlong count)
{
	mdf_handle *h = H(handle);
	jsize k;
	jint *s = signals(e, h, a, &k);
	if (!s)
		return NULL;
	free(h->vals);
	char **p = h->vals = malloc(k * 8 * (count + 1));
	for (jsize i = 0; i < k; i++) {
		int t = h->sig[s[i]].type;
		p[i] = (char *)(p + k) + i * count * 8;
		for (jlong j = 0; j < count; j++) {
			int64_t l;
			double d;
			mdf_value(h, s[i], start + j, &l, &d);
			float f = d;
			int32_t w = l;
			memcpy(p[i] + j * slot(t), t == 9 ? (void *)&f : t == 10 ? (void *)&d : slot(t) == 8 ? (void *)&l : (void *)&w,
					slot(t));
		}
	}
	free(s);
	return (*e)->NewDirectByteBuffer(e, p, k * 8);
}

/* One pointer per 64 signals, each to count words of undefined bits; the handle owns them until the next call. */
J(jobject, getUndefFlagsAsByteBufferFromMdf, jlong handle, jlong start, jlong count)
{
	mdf_handle *h = H(handle);
	int i, words = (h->n + 63) / 64, any = 0;
	for (i = 0; i < h->n; i++)
		any |= h->sig[i].flags & 2;
	if (!any)
		return NULL;
	free(h->undef);
	uint64_t **p = h->undef = calloc(words * (count + 1), 8);
	for (i = 0; i < words; i++)
		p[i] = (uint64_t *)(p + words) + i * count;
	for (jlong j = 0; j < count; j++)
		for (i = 0; i < h->n; i++) {
			int64_t l;
			double d;
			if (mdf_value(h, i, start + j, &l, &d))
				p[i / 64][j] |= 1ULL << i % 64;
		}
	return (*e)->NewDirectByteBuffer(e, p, words * 8);
}

J(jobject, getValueBufferFromValueArray, jlong pointer, jint encoding, jlong n) { return (*e)->NewDirectByteBuffer(e, (void *)(intptr_t)pointer, n * slot(encoding)); }
