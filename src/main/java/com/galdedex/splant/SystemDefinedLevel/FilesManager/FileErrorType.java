package com.galdedex.splant.SystemDefinedLevel.FilesManager;

/**
 * use for：文件操作错误码对应类
 *
 */
public class FileErrorType {
	/**
	 * 操作成功
	 */
	public static final int SUCCESS = 0;
	/**
	 * 文件不存在。
	 */
	public static final int Err_NOFILE = -1;
	/**
	 * 创建文件失败。
	 */
	public static final int Err_CREATEFILEFAIL = -2;
	/**
	 * 保存文件失败。
	 */
	public static final int Err_SAVEFAIL = -3;
	/**
	 * 打开文件失败。
	 */
	public static final int Err_OPENFAIL = -4;
	/**
	 * 读取文件内容失败。
	 */
	public static final int Err_READFAIL = -5;
	/**
	 * 往文件添加内容错误。
	 */
	public static final int Err_APPENDFAIL = -6;
	/**
	 * 文件已经存在。
	 */
	public static final int Err_HAVEDFILE = -7;
	
}
