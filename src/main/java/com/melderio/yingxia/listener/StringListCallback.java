/*
 * Callback that hands a loaded list of strings to its implementer.
 */
package com.melderio.yingxia.listener;

import java.util.List;

public interface StringListCallback {
    void onStringsLoaded(List<String> strings);
}
