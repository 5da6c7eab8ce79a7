/*
 * Marks an item that reports an int type code through getItemType.
 */
package com.galdedex.splant.SystemDefinedLevel.LRecyclerview.bean;

public interface MultiItemEntity {

    int getItemType();
}
