/* Stand-in for the native MDF library: the XML parser it links to. */
#ifndef XMLPARSER_H
#define XMLPARSER_H

/* Both return text that the caller frees. */
char *xml_escape(const char *text);
/* The unescaped text after the first start tag, NULL where xml has none. */
char *xml_text(const char *xml, const char *tag);

#endif
