/*
 * Describes an item with an expanded flag, a level number and a list of sub-items of type T.
 */
package com.galdedex.splant.SystemDefinedLevel.LRecyclerview.interfaces;

import java.util.List;

public interface IExpandable<T> {

    boolean isExpanded();

    void setExpanded(boolean expanded);

    int getLevel();

    List<T> getSubItems();
}
