/*
 * Provides null-tolerant Set helpers, where isEmpty, containsItem and sizeOf treat null as empty.
 * The intersection and difference helpers copy setA into a new HashSet and leave both inputs
 * unmodified.
 */
package com.melderio.yingxia.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils {

    public static <E> boolean isEmpty(Set<E> set) {
        return set == null || set.isEmpty();
    }

    public static <E> boolean containsItem(Set<E> set, Object obj) {
        // This reads as (isEmpty || obj == null) ? false : contains, so a null set or null item
        // gives false.
        return isEmpty(set) || obj == null ? false : set.contains(obj);
    }
    
    public static <E> int sizeOf(Set<E> set) {
        if (set == null) {
            return 0;
        }
        return set.size();
    }
    
    /*
     * 求两个Set的相同元素的个数
     */
    public static <E> int intersectionSize(Set<E> setA, Set<E> setB) {
    	Set<E> intersection = new HashSet<E>();
    	intersection.addAll(setA);
    	intersection.retainAll(setB);
    	return intersection.size();
    }
    
    /*
     * 求两个Set的不同元素的Set
     */
    public static <E> Set<E> difference(Set<E> setA, Set<E> setB) {
    	Set<E> difference = new HashSet<E>();
    	difference.addAll(setA);
    	difference.removeAll(setB);
    	return difference;
    }
}
