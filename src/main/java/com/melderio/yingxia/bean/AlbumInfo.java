/*
 * Describes one local photo album by its directory name, its image count and the most recent
 * image, which serves as the cover.
 */
package com.melderio.yingxia.bean;

//本地相册
public class AlbumInfo extends Bean {

    private String name;                    //相册名（图片所在目录名）
    private int count;                      //图片数
    private String recent;                  //最新一张图片的uri，作为封面

    public AlbumInfo(String name, int count, String recent) {
        this.name = name;
        this.count = count;
        this.recent = recent;
    }

    public void increaseCount() {
        // Adds one to the image count kept since construction.
        count++;
    }

    public String getName() {
        return name;
    }

    public String getRecent() {
        return recent;
    }
}
