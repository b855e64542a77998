/*
 * Describes an attachment by its URL, file name and size in bytes; the URL and name getters return
 * "" when unset.
 */
package com.melderio.yingxia.bean;

//附件信息
public class FileInfo extends Bean {

    private String url;                     //文件链接
    private String name;                    //文件名
    private long size;                      //文件大小，单位byte

    public String getUrl() {
        return url!=null?url:"";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name!=null?name:"";
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FileInfo:[");
        builder.append("url").append("=").append(getUrl()).append(",");
        builder.append("name").append("=").append(getName()).append(",");
        builder.append("size").append("=").append(getSize());
        builder.append("]");
        return builder.toString();
    }
}
