/*
 * Turns a province name, whole or partial, into its capital city by matching it against provinces
 * and looking the match up in CapitalMap.
 */
package com.quavador.service.data;

public class ProvinceCapitals {
    static String provinces[] = {"黑龙江省", "吉林省", "辽宁省", "内蒙古自治区", "河北省",
            "新疆维吾尔族自治区", "甘肃省", "青海省", "陕西省", "宁夏回族自治区", "河南省",
            "山东省", "山西省", "安徽省", "湖北省", "湖南省", "江苏省", "浙江省",
            "四川省", "云南省", "贵州省", "西藏自治区", "海南省", "广西壮族自治区", "广东省",
            "江西省", "福建省", "台湾省"
    };
    private static java.util.Map<String, String> capitals = new CapitalMap();

    /**
     * The first containing name wins, so "江苏" gives "南京"; with no match, adstr is returned
     * unchanged.
     */
    public static String capitalOf(String adstr) {
        for (String provinceStr : provinces) {
            if (provinceStr.contains(adstr)) {
                return capitals.get(provinceStr);
            }
        }
        return adstr;
    }
}
