/*
 * Checks whether an index lies within a list; null lists have none.
 */
package com.priberex.common.utils;

import java.util.List;

public class ListUtils  {
    public static boolean isValidIndex(List mList, int index) {
        return mList != null && index >=0 && index < mList.size();
    }
}
