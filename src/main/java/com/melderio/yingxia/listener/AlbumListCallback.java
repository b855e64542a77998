/*
 * Callback that hands a loaded list of AlbumInfo items to its implementer.
 */
package com.melderio.yingxia.listener;

import com.melderio.yingxia.bean.AlbumInfo;

import java.util.List;

public interface AlbumListCallback {
    void onAlbumsLoaded(List<AlbumInfo> albums);
}
