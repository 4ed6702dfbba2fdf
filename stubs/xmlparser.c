/* Stand-in for the native MDF library: escapes text into XML and reads it back. */
#include <stdlib.h>
#include <string.h>
#include "xmlparser.h"

static const char chars[] = "&<>\"";
static const char *entities[] = { "&amp;", "&lt;", "&gt;", "&quot;" };

char *xml_escape(const char *text)
{
	if (!text)
		text = "";
	char *out = malloc(strlen(text) * 6 + 1), *o = out;
	for (; *text; text++) {
		const char *c = strchr(chars, *text);
		if (c)
			o = stpcpy(o, entities[c - chars]);
		else
			*o++ = *text;
	}
	*o = 0;
	return out;
}

char *xml_text(const char *xml, const char *tag)
{
	const char *p = xml ? strstr(xml, tag) : NULL;
	if (!p)
		return NULL;
	p += strlen(tag);
	const char *end = p + strcspn(p, "<");
	char *out = malloc(end - p + 1), *o = out;
	while (p < end) {
		int i = 0;
		while (i < 4 && strncmp(p, entities[i], strlen(entities[i])))
			i++;
		if (i < 4) {
			*o++ = chars[i];
			p += strlen(entities[i]);
		} else
			*o++ = *p++;
	}
	*o = 0;
	return out;
}
