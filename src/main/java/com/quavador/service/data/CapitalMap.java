/*
 * Maps each province name to its capital city, filling itself once in the constructor. Keys are
 * taken by index from ProvinceCapitals.provinces, so each capital is paired with the name at the
 * same position; reordering or inserting into that array shifts every pairing after it. All 28
 * array elements get an entry, so every name capitalOf can match has a capital.
 */
package com.quavador.service.data;

final class CapitalMap extends java.util.HashMap<String, String> {
    CapitalMap() {
        put(ProvinceCapitals.provinces[0], "哈尔滨");
        put(ProvinceCapitals.provinces[1], "长春");
        put(ProvinceCapitals.provinces[2], "沈阳");
        put(ProvinceCapitals.provinces[3], "呼和浩特");
        put(ProvinceCapitals.provinces[4], "石家庄");
        put(ProvinceCapitals.provinces[5], "乌鲁木齐");
        put(ProvinceCapitals.provinces[6], "兰州");
        put(ProvinceCapitals.provinces[7], "西宁");
        put(ProvinceCapitals.provinces[8], "西安");
        put(ProvinceCapitals.provinces[9], "银川");
        put(ProvinceCapitals.provinces[10], "郑州");
        put(ProvinceCapitals.provinces[11], "济南");
        put(ProvinceCapitals.provinces[12], "太原");
        put(ProvinceCapitals.provinces[13], "合肥");
        put(ProvinceCapitals.provinces[14], "武汉");
        put(ProvinceCapitals.provinces[15], "长沙");
        put(ProvinceCapitals.provinces[16], "南京");
        put(ProvinceCapitals.provinces[17], "杭州");
        put(ProvinceCapitals.provinces[18], "成都");
        put(ProvinceCapitals.provinces[19], "昆明");
        put(ProvinceCapitals.provinces[20], "贵阳");
        put(ProvinceCapitals.provinces[21], "拉萨");
        put(ProvinceCapitals.provinces[22], "海口");
        put(ProvinceCapitals.provinces[23], "南宁");
        put(ProvinceCapitals.provinces[24], "广州");
        put(ProvinceCapitals.provinces[25], "南昌");
        put(ProvinceCapitals.provinces[26], "福州");
        put(ProvinceCapitals.provinces[27], "台北");
    }
}
