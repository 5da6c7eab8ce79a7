/*
 * Plain data for one menu entry: a name, an int icon and a class bound to it.
 */
package com.galdedex.splant.SystemDefinedLevel.Menu;

public class Menu {
    public String menuName;
    //菜单图标
    public int menuIcon;
    //菜单绑定Class
    public Class cls;
}
