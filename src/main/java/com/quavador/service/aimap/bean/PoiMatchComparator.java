/*
 * Orders BaseInfo match results so better matches sort first: the lower match type wins, and on a
 * tie the match position plus the length of the field matched for that type decides, smaller
 * first.
 */
package com.quavador.service.aimap.bean;

import java.util.Comparator;

/**
 * BaseInfo 匹配结果比较器
 */
final class PoiMatchComparator implements Comparator<BaseInfo> {


    /**
     * Returns a negative value when o1 should come before o2, and 0 when both the type and the
     * adjusted position are equal.
     */
    @Override
    public int compare(BaseInfo o1, BaseInfo o2) {
        // 根据匹配类型、匹配位置多字段比较
        int info1MatchType = o1.getMatchType();
        int info2MatchType = o2.getMatchType();
        int result;
        if (info1MatchType > info2MatchType) {
            result = 1;
        } else if (info1MatchType < info2MatchType) {
            result = -1;
        } else {
            // 类型相同时，继续后面的比较
            int info1MatchPosition = o1.getMatchPosition();
            int info2MatchPosition = o2.getMatchPosition();

            // Both types are equal here, so o1's type picks the field for both sides; types other
            // than 0, 1 and 2 compare the raw positions, and a null field adds nothing.
            if (info1MatchType == 0) {  // 中文匹配，需要将 name 长度加上匹配位置
                if (o1.getName() != null) {
                    info1MatchPosition += o1.getName().length();
                }
                if (o2.getName() != null) {
                    info2MatchPosition += o2.getName().length();
                }
            } else if (info1MatchType == 1) {  // 数字匹配，需要将 firstLetterT9Number 长度加上匹配位置
                if (o1.getFirstLetterT9Number() != null) {
                    info1MatchPosition += o1.getFirstLetterT9Number().length();
                }
                if (o2.getFirstLetterT9Number() != null) {
                    info2MatchPosition += o2.getFirstLetterT9Number().length();
                }
            } else if (info1MatchType == 2) {   // 拼音首字母匹配，需要将 firstPinyin 长度加上匹配位置
                if (o1.getFirstPinyin() != null) {
                    info1MatchPosition += o1.getFirstPinyin().length();
                }
                if (o2.getFirstPinyin() != null) {
                    info2MatchPosition += o2.getFirstPinyin().length();
                }
            }

            // Example for type 0: position 2 with name "ab" gives 4 and position 0 with name
            // "abcde" gives 5, so the first item sorts earlier.
            if (info1MatchPosition == info2MatchPosition) {
                result = 0;
            } else {
                // 匹配位置值越小，优先级越高
                result = info1MatchPosition < info2MatchPosition ? -1 : 1;
            }
        }

        return result;
    }
}
