/*
 * Callbacks for a spinner, each taking an item position: select the item, click it, or long click
 * it.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.Spiner;

public interface ISpiner{
    void selectItem(int location);
    //点击下拉popwindow的item后接口回调
    void showAsDrop_Chick(int location);

    void showAsDrop_LongChick(int location);
//如果有长点击的话。。。
}
