/* Stand-in for the native MDF library: writes and reads a subset of MDF 4.10 files. */
#define _GNU_SOURCE
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "mdf4.h"
#include "xmlparser.h"

const char *mdf_dialects[4] = { "EP 2.0", "ControlDesk", "AutomationDesk", "EP 2.9" };
static const int sizes[] = { 1, 1, 1, 2, 2, 4, 4, 8, 8, 4, 8 };
static mdf_handle *handles;

typedef struct {
	unsigned char *b;
	uint64_t n;
} mem;

#define PUT(m, at, T, v) do { T v_ = (v); memcpy((m)->b + (at), &v_, sizeof v_); } while (0)

/* Appends a zeroed block and returns its offset. */
static uint64_t block(mem *m, const char *id, int links, uint64_t size)
{
	uint64_t at = m->n;
	size = (size + 7) & ~7ULL;
	m->b = realloc(m->b, m->n += size);
	memset(m->b + at, 0, size);
	memcpy(m->b + at, id, 4);
	PUT(m, at + 8, uint64_t, size);
	PUT(m, at + 16, uint64_t, links);
	return at;
}

static void link_to(mem *m, uint64_t at, int i, uint64_t to)
{
	PUT(m, at + 24 + 8 * i, uint64_t, to);
}

/* A TX or MD block of text, which it frees. */
static uint64_t text(mem *m, const char *id, char *s)
{
	uint64_t at = block(m, id, 0, 24 + strlen(s) + 1);
	memcpy(m->b + at + 24, s, strlen(s));
	free(s);
	return at;
}

/* An <e> element of common_properties, "" for no value. */
static char *property(const char *name, const char *value)
{
	char *v = xml_escape(value), *x;
	if (value)
		asprintf(&x, "<e name=\"%s\">%s</e>", name, v);
	else
		x = strdup("");
	free(v);
	return x;
}

static mdf_handle *opened(mdf_handle *h)
{
	h->next = handles;
	return handles = h;
}

mdf_handle *mdf_create(const char *path, int n, const int *types, char **names, char **lsbs, char **offsets,
		char *author, char *organization, char *project, char *subject, int dialect)
{
	int i;
	for (i = 0; i < n; i++)
		if (types[i] < 0 || types[i] > 10)
			return NULL;
	FILE *f = fopen(path, "wb+");
	if (!f)
		return NULL;
	mdf_handle *h = calloc(1, sizeof *h);
	mem m = { calloc(64, 1), 64 };
	memcpy(m.b, "UnFinMF 4.10    ct      ", 24);
	PUT(&m, 28, uint16_t, 410);
	PUT(&m, 60, uint16_t, 5);
	uint64_t now = (uint64_t)time(NULL) * 1000000000, hd = block(&m, "##HD", 6, 104), fh = block(&m, "##FH", 2, 56);
	char *x, *p[4] = { property("author", author), property("department", organization),
			property("project", project), property("subject", subject) };
	PUT(&m, hd + 72, uint64_t, now);
	PUT(&m, fh + 40, uint64_t, now);
	link_to(&m, hd, 1, fh);
	asprintf(&x, "<FHcomment><TX>created</TX><tool_id>%s</tool_id><tool_vendor>ct</tool_vendor>"
			"<tool_version>1.0</tool_version></FHcomment>", dialect >= 0 && dialect < 4 ? mdf_dialects[dialect] : "");
	link_to(&m, fh, 1, text(&m, "##MD", x));
	asprintf(&x, "<HDcomment><TX></TX><common_properties>%s%s%s%s</common_properties></HDcomment>", p[0], p[1], p[2], p[3]);
	link_to(&m, hd, 5, text(&m, "##MD", x));
	for (i = 0; i < 4; i++)
		free(p[i]);
	uint64_t dg = block(&m, "##DG", 4, 64), prev;
	link_to(&m, hd, 0, dg);
	h->cg = prev = block(&m, "##CG", 6, 104);
	link_to(&m, dg, 1, h->cg);
	h->sig = calloc(n, sizeof *h->sig);
	for (i = 0; i < n; i++) {
		int t = types[i];
		uint64_t cn = block(&m, "##CN", 8, 160);
		/* the first CN hangs at the CG's link 1, the others at the link 0 of the CN before */
		link_to(&m, prev, prev == h->cg, cn);
		prev = cn;
		m.b[cn + 90] = t >= 9 ? 4 : t & 1 ? 2 : 0;
		PUT(&m, cn + 92, uint32_t, h->recsize);
		PUT(&m, cn + 96, uint32_t, t ? sizes[t] * 8 : 1);
		PUT(&m, cn + 100, uint32_t, 2);
		PUT(&m, cn + 104, uint32_t, i);
		link_to(&m, cn, 2, text(&m, "##TX", strdup(names[i] ? names[i] : "")));
		char *lsb = property("lsb", lsbs ? lsbs[i] : NULL), *offset = property("offset", offsets ? offsets[i] : NULL);
		if (*lsb || *offset) {
			asprintf(&x, "<CNcomment><TX></TX><common_properties>%s%s</common_properties></CNcomment>", lsb, offset);
			link_to(&m, cn, 7, text(&m, "##MD", x));
		}
		free(lsb);
		free(offset);
		h->sig[i].type = t;
		h->sig[i].byte = h->recsize;
		h->recsize += sizes[t];
	}
	h->invbytes = (n + 7) / 8;
	PUT(&m, h->cg + 96, uint32_t, h->recsize);
	PUT(&m, h->cg + 100, uint32_t, h->invbytes);
	h->dt = block(&m, "##DT", 0, 24);
	link_to(&m, dg, 2, h->dt);
	fwrite(m.b, 1, m.n, f);
	free(m.b);
	h->f = f;
	h->n = n;
	return opened(h);
}

int mdf_append(mdf_handle *h, const int64_t *l, const double *d, const char *undef)
{
	uint32_t size = h->recsize + h->invbytes;
	unsigned char r[size + 1];
	if (h->finished)
		return -1;
	memset(r, 0, size);
	for (int i = 0; i < h->n; i++) {
		mdf_signal *s = &h->sig[i];
		float f = d[i];
		int64_t v = s->type ? l[i] : l[i] != 0;
		if (undef[i])
			r[h->recsize + i / 8] |= 1 << i % 8;
		else
			memcpy(r + s->byte, s->type == 9 ? (void *)&f : s->type == 10 ? (void *)&d[i] : (void *)&v, sizes[s->type]);
	}
	h->steps++;
	return fwrite(r, 1, size, h->f) == size ? 0 : -1;
}

static void write_at(FILE *f, long at, const void *v, size_t n)
{
	fseek(f, at, SEEK_SET);
	fwrite(v, 1, n, f);
}

int mdf_finish(mdf_handle *h)
{
	uint64_t length = 24 + h->steps * (h->recsize + h->invbytes);
	uint16_t flags = 0;
	write_at(h->f, h->cg + 80, &h->steps, 8);
	write_at(h->f, h->dt + 8, &length, 8);
	write_at(h->f, 0, "MDF     ", 8);
	write_at(h->f, 60, &flags, 2);
	h->finished = 1;
	return fflush(h->f);
}

static uint64_t u64(mdf_handle *h, uint64_t at)
{
	uint64_t v;
	memcpy(&v, h->data + at, 8);
	return v;
}

static uint32_t u32(mdf_handle *h, uint64_t at)
{
	uint32_t v;
	memcpy(&v, h->data + at, 4);
	return v;
}

#define LINK(h, at, i) u64(h, (at) + 24 + 8 * (i))

static uint64_t data_of(mdf_handle *h, uint64_t at)
{
	return at + 24 + 8 * u64(h, at + 16);
}

static int is(mdf_handle *h, uint64_t at, const char *id)
{
	return at && at + 24 <= h->size && !memcmp(h->data + at, id, 4);
}

static const char *text_at(mdf_handle *h, uint64_t at)
{
	return at ? (char *)h->data + at + 24 : "";
}

mdf_handle *mdf_open(const char *path, mdf_warnings *w)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	mdf_handle *h = calloc(1, sizeof *h);
	fseek(f, 0, SEEK_END);
	h->size = ftell(f);
	h->data = calloc(h->size + 64, 1);
	rewind(f);
	h->size = fread(h->data, 1, h->size, f);
	fclose(f);
	int unfinished = !memcmp(h->data, "UnFinMF ", 8);
	uint64_t hd = 64, dg = is(h, hd, "##HD") ? LINK(h, hd, 0) : 0, cg = is(h, dg, "##DG") ? LINK(h, dg, 1) : 0, fh, cn;
	/* one DG without record ids, one CG, its data in one DT block */
	if ((memcmp(h->data, "MDF     ", 8) && !unfinished) || memcmp(h->data + 8, "4.", 2) || !is(h, cg, "##CG")
			|| LINK(h, dg, 0) || h->data[data_of(h, dg)] || LINK(h, cg, 0) || !is(h, h->dt = LINK(h, dg, 2), "##DT")) {
		mdf_close(h);
		return NULL;
	}
	uint64_t cgd = data_of(h, cg);
	h->steps = u64(h, cgd + 8);
	h->recsize = u32(h, cgd + 24);
	h->invbytes = u32(h, cgd + 28);
	h->records = h->data + h->dt + 24;
	if (unfinished) {
		uint32_t size = h->recsize + h->invbytes;
		h->steps = size ? (h->size - h->dt - 24) / size : 0;
		if (w) {
			w->codes = realloc(w->codes, ++w->n * sizeof *w->codes);
			w->codes[w->n - 1] = 1;
		}
	}
	h->hd = text_at(h, LINK(h, hd, 5));
	h->fh = is(h, fh = LINK(h, hd, 1), "##FH") ? text_at(h, LINK(h, fh, 1)) : "";
	for (cn = LINK(h, cg, 1); is(h, cn, "##CN"); cn = LINK(h, cn, 0)) {
		uint64_t d = data_of(h, cn), ca = LINK(h, cn, 1);
		h->sig = realloc(h->sig, (h->n + 1) * sizeof *h->sig);
		mdf_signal *s = &h->sig[h->n++];
		s->dtype = h->data[d + 2];
		s->byte = u32(h, d + 4);
		s->bits = u32(h, d + 8);
		s->flags = u32(h, d + 12);
		s->inval = u32(h, d + 16);
		s->name = text_at(h, LINK(h, cn, 2));
		s->comment = text_at(h, LINK(h, cn, 7));
		s->elem = s->dtype == 4 ? (s->bits == 32 ? 9 : 10) : s->bits == 1 ? 0
				: (s->bits == 8 ? 1 : s->bits == 16 ? 3 : s->bits == 32 ? 5 : 7) + !s->dtype;
		s->ca = is(h, ca, "##CA") ? data_of(h, ca) : 0;
		s->type = s->ca ? 11 : s->elem;
	}
	return opened(h);
}

int mdf_value(mdf_handle *h, int signal, uint64_t step, int64_t *l, double *d)
{
	mdf_signal *s = &h->sig[signal];
	uint64_t u = 0;
	float f;
	double g;
	*l = 0;
	*d = 0;
	if (step >= h->steps)
		return 1;
	unsigned char *r = h->records + step * (h->recsize + h->invbytes);
	memcpy(&u, r + s->byte, (s->bits + 7) / 8);
	if (s->bits < 64)
		u &= (1ULL << s->bits) - 1;
	if (s->dtype == 2 && s->bits < 64 && u >> (s->bits - 1))
		u |= ~0ULL << s->bits;
	memcpy(&f, &u, 4);
	memcpy(&g, &u, 8);
	*l = u;
	*d = s->dtype == 4 ? (s->bits == 32 ? f : g) : s->dtype ? (double)*l : (double)u;
	return s->flags & 2 && r[h->recsize + s->inval / 8] >> s->inval % 8 & 1;
}

void mdf_close(mdf_handle *h)
{
	mdf_handle **p = &handles;
	while (*p && *p != h)
		p = &(*p)->next;
	if (*p)
		*p = h->next;
	if (h->f)
		fclose(h->f);
	free(h->sig);
	free(h->data);
	free(h->vals);
	free(h->undef);
	free(h);
}

void mdf_cleanup(void)
{
	while (handles)
		mdf_close(handles);
}
