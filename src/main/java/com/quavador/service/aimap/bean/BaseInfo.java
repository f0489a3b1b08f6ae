package com.quavador.service.aimap.bean;

/**
 * 可按名称、T9 数字或拼音首字母匹配的条目，由 PoiMatchComparator 排序
 */
public interface BaseInfo {
    /**
     * 匹配类型：0 中文匹配，1 T9 数字匹配，2 拼音首字母匹配
     */
    int getMatchType();

    /**
     * 匹配位置，值越小优先级越高
     */
    int getMatchPosition();

    String getName();

    /**
     * 名称各字首字母对应的 T9 数字串
     */
    String getFirstLetterT9Number();

    /**
     * 名称各字的拼音首字母
     */
    String getFirstPinyin();
}
