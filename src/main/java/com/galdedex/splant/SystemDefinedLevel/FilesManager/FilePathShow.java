/*
 * Holds one path and formats it for display: a root directory shows as "Root", and any entry that
 * is not top-level gets " >>" appended.
 */
package com.galdedex.splant.SystemDefinedLevel.FilesManager;

/**
 * use for：用于说明文件夹路径或者返回新的文件路径记录
 */

public class FilePathShow {
	/**isTopDir:是否为顶层目录;isRootDir:是否为根目录*/
	public boolean isTopDir = false,isRootDir = false;
	/**filePathValue:文件夹路径或者返回的文件路径*/
	public String filePathValue = "";
	/**获取路径信息*/
	public String getFilePathValueTxt(){
		String txt = filePathValue;
		if(isRootDir) txt = "Root";
		if(!isTopDir) txt +=" >>";
		return txt;
	}
}
