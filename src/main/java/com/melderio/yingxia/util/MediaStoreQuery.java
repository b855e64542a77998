package com.melderio.yingxia.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melderio.yingxia.bean.AlbumInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries external image storage through MediaStore. Each method returns null when the cursor
 * fails CursorUtils.hasRows or the query throws. It returns an empty list when no row passes the
 * filters.
 */
public class MediaStoreQuery {

    // Images of this many bytes or fewer are skipped.
    public static final int MIN_IMAGE_SIZE = 10240;

    public static List<AlbumInfo> getAlbums(Context context) {
        Cursor cursor = null;
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        String asc = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, asc);
            if (CursorUtils.hasRows(cursor)) {
                List<AlbumInfo> allAlbums = new ArrayList<AlbumInfo>();

                Map<String, AlbumInfo> dateMap = new HashMap<String, AlbumInfo>();
                AlbumInfo allImagesAlbum = null;
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                while (cursor.moveToNext()) {
                    long imageSize = cursor.getLong(sizeColumn);
                    // Size is in bytes, so a 10240-byte image is skipped and a 10241-byte one is
                    // kept.
                    if (imageSize <= MIN_IMAGE_SIZE) continue;

                    String uri = cursor.getString(dataColumn);
                    String bucketName = cursor.getString(bucketNameColumn);

                    if (!TextUtils.isEmpty(uri)) {
                        // The all-images album is made on the first kept row and placed first in
                        // the list. Since rows come newest first, its cover is the newest image
                        // overall.
                        if (allImagesAlbum == null) {
                            allImagesAlbum = new AlbumInfo("所有图片", 0, "file://" + uri);
                            allAlbums.add(allImagesAlbum);
                        }
                        // This album starts at 0 and is increased for every image, the first one
                        // included. A bucket album starts at 1 and is increased only for later
                        // images.
                        allImagesAlbum.increaseCount();
                        // Buckets are keyed by display name, so folders that share a name are
                        // merged. A null name forms its own group, since HashMap accepts a null
                        // key.
                        if (dateMap.keySet().contains(bucketName)) {
                            AlbumInfo alb = dateMap.get(bucketName);
                            alb.increaseCount();
                        } else {
                            AlbumInfo alb = new AlbumInfo(bucketName, 1, "file://" + uri);
                            dateMap.put(bucketName, alb);
                            // Bucket albums follow in the order their newest image appears. For
                            // example, rows Camera 50 KB, Screenshots 5 KB, Camera 20 KB give [all
                            // images, Camera], each with two images and the first Camera file as
                            // cover. The 5 KB screenshot is filtered out.
                            allAlbums.add(alb);
                        }
                    }
                }
                return allAlbums;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            CursorUtils.close(cursor);
        }
        // Reached only when CursorUtils.hasRows rejects the cursor; by then the finally block has
        // already passed the cursor to CursorUtils.close.
        return null;
    }

    public static List<String> getImagePaths(Context context) {
        Cursor cursor = null;
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE};
        String asc = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, asc);
            if (CursorUtils.hasRows(cursor)) {
                List<String> allPaths = new ArrayList<String>();

                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                while (cursor.moveToNext()) {
                    long imageSize = cursor.getLong(sizeColumn);
                    if (imageSize <= MIN_IMAGE_SIZE) continue;

                    String uri = cursor.getString(dataColumn);

                    if (!TextUtils.isEmpty(uri)) {
                        allPaths.add("file://" + uri);
                    }
                }
                return allPaths;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            CursorUtils.close(cursor);
        }
        return null;
    }

    public static List<String> getBucketImagePaths(Context context, String albumName) {
        Cursor cursor = null;
        String[] projection = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE};
        String asc = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try {
            // The album name is bound through the ? placeholder instead of being spliced into the
            // SQL, so quotes in a name need no escaping. The match on the display name is exact.
            String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            String[] arg = {albumName};

            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, arg, asc);
            if (CursorUtils.hasRows(cursor)) {
                List<String> images = new ArrayList<>();

                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                while (cursor.moveToNext()) {
                    long imageSize = cursor.getLong(sizeColumn);
                    if (imageSize <= MIN_IMAGE_SIZE) continue;

                    String uri = cursor.getString(dataColumn);
                    if (!TextUtils.isEmpty(uri)) {
                        images.add("file://" + uri);
                    }
                }
                return images;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            CursorUtils.close(cursor);
        }
        return null;
    }
}
