/*
 * Describes a release through plain accessors: an int version code, a version name, update notes
 * and a download address. The three string getters return an empty string when unset, while
 * version_code stays 0 until set.
 */
package com.melderio.yingxia.bean;

//版本信息
public class VersionInfo extends Bean {

    private int version_code;               //版本号
    private String version_name;            //版本名称
    private String detail;                  //更新说明
    private String url;                     //下载地址

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public String getVersion_name() {
        return version_name!=null?version_name:"";
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public String getDetail() {
        return detail!=null?detail:"";
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getUrl() {
        return url!=null?url:"";
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
