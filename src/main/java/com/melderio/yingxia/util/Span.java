/*
 * Holds one link match for Linkifier: the start and end offsets in the text and the URL used for
 * the href.
 */
package com.melderio.yingxia.util;

class Span {
    int start;
    int end;
    String html;

    Span() {}
}
