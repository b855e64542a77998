package com.melderio.yingxia.bean;

import java.io.Serializable;

/**
 * 数据对象
 */
public class Bean implements Serializable {
}
