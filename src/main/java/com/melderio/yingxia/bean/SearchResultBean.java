package com.melderio.yingxia.bean;

//搜索结果类型的标记接口
public interface SearchResultBean {

}
