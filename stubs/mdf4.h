/* Stand-in for the native MDF library: writes and reads a subset of MDF 4.10 files. */
#ifndef MDF4_H
#define MDF4_H

#include <stdint.h>
#include <stdio.h>

typedef struct {
	int n;
	int *codes;
} mdf_warnings;

typedef struct {
	int type, elem, flags;      /* type code 0 to 11, element type code of an array */
	uint32_t byte, bits, dtype, inval;
	const char *name, *comment; /* in the file's data */
	uint64_t ca;                /* the data of an array's CA block, else 0 */
} mdf_signal;

typedef struct mdf_handle {
	struct mdf_handle *next;
	FILE *f;                    /* writer */
	int n, finished;
	mdf_signal *sig;
	uint32_t recsize, invbytes; /* data bytes and invalidation bytes of a record */
	uint64_t steps, cg, dt, size; /* cg: writer; size: reader, of the file */
	unsigned char *data, *records; /* reader: the whole file, the DT data in it */
	const char *hd, *fh;        /* reader: HD and FH comments */
	void *vals, *undef;         /* reader: arrays handed to Java */
} mdf_handle;

extern const char *mdf_dialects[4];

mdf_handle *mdf_create(const char *path, int n, const int *types, char **names, char **lsbs, char **offsets,
		char *author, char *organization, char *project, char *subject, int dialect);
/* Undefined values are written as 0 with their invalidation bit set; -1 after mdf_finish. */
int mdf_append(mdf_handle *h, const int64_t *l, const double *d, const char *undef);
int mdf_finish(mdf_handle *h);
mdf_handle *mdf_open(const char *path, mdf_warnings *w);
/* Reads a value as integer and double; returns 1 where it is undefined or past the last step. */
int mdf_value(mdf_handle *h, int signal, uint64_t step, int64_t *l, double *d);
void mdf_close(mdf_handle *h);
void mdf_cleanup(void);

#endif
