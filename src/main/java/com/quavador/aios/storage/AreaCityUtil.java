package com.quavador.aios.storage;

/**
 * Maps a district or county to its city, named as ProvinceCapitals names cities (no "市").
 */
public class AreaCityUtil {
    private static final String[][] AREAS = {
            {"东城区", "北京"}, {"西城区", "北京"}, {"朝阳区", "北京"}, {"海淀区", "北京"},
            {"丰台区", "北京"}, {"石景山区", "北京"}, {"通州区", "北京"}, {"顺义区", "北京"},
            {"昌平区", "北京"}, {"大兴区", "北京"}, {"房山区", "北京"}, {"滨海新区", "天津"},
            {"南开区", "天津"}, {"浦东新区", "上海"}, {"徐汇区", "上海"}, {"闵行区", "上海"},
            {"天河区", "广州"}, {"番禺区", "广州"}, {"福田区", "深圳"}, {"南山区", "深圳"},
            {"西湖区", "杭州"}, {"萧山区", "杭州"}, {"武侯区", "成都"}, {"锦江区", "成都"}
    };
    private static AreaCityUtil instance;

    public static synchronized AreaCityUtil getInstance() {
        if (instance == null) {
            instance = new AreaCityUtil();
        }
        return instance;
    }

    /**
     * Matches when area is part of a listed name ("朝阳" finds 朝阳区), first match winning. An
     * area not listed is returned unchanged.
     */
    public String getCityByArea(String area) {
        for (String[] pair : AREAS) {
            if (pair[0].contains(area)) {
                return pair[1];
            }
        }
        return area;
    }
}
