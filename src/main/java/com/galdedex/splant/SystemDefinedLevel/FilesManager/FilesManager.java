/*
 * Static and instance helpers that read, write and append files, addressed either by a full path
 * or by folder, name and suffix joined together. Text is turned into bytes with a charset the
 * caller names before writing. The write methods return an int status from FileErrorType instead
 * of throwing. Paths under external storage come from getSDcardPath, which returns null when no
 * storage is mounted. Deletion is handed to FileHelper.
 */
package com.galdedex.splant.SystemDefinedLevel.FilesManager;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * use for：用于文件操作
 */
public class FilesManager {
	/**系统固定的文件夹名**/
	private static final String SYSTEM_DIRECTORYPATH_NAME = "Nothing_Com";
	private Context curContext;
	private FileHelper fileHelper;
	/**
	 * 建议全局使用单例模式
	 * @param context
	 */
	public FilesManager(Context context){
		this.curContext = context;
		this.fileHelper = new FileHelper(curContext);
	}
	
	/**
	 * 获取SD卡存储路径
	 * @return 没有有效SD卡，返回null.
	 */
   public static String getSDcardPath() {
	   // Only the MEDIA_MOUNTED state counts, so read-only storage also returns null.
	   boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	     return sdCardExist?Environment.getExternalStorageDirectory().toString():null;
	} 
   
	/**
	 * 获取系统固定的文件夹路径
	 * @return 系统固定的文件夹路径。无可用SD卡时抛出NullPointerException。
	 */
	public static String getSystemDirectoryPath(){
		String sdCardPath = getSDcardPath();
		if(sdCardPath==null){
		throw new NullPointerException("未连接SD卡");
		}
		// For example, storage at /sdcard gives "/sdcard/Nothing_Com/". The trailing slash lets a
		// file name be appended directly.
		return sdCardPath + "/" +SYSTEM_DIRECTORYPATH_NAME + "/";
	}

	/**
	 * 保存文件
	 * @param filePath 文件路径。
	 * @param fileName 文件名称。
	 * @param fileSuffixName 文件后缀名称。
	 * @param fileContext 文件内容。
	 * @param charSetName 保存文件信息的转码字符集格式，常用"UTF-8"、”GBK"
	 * @return 文件保存的结果状态。
	 */
	public int saveFile(String filePath,String fileName,String fileSuffixName,String fileContext,String charSetName){
		// The suffix is appended as given, so it must include its dot: ("/a", "log", ".txt") gives
		// "/a/log.txt".
		String fileSrc = filePath + File.separator + fileName + fileSuffixName;
		return saveFile(fileSrc,fileContext,charSetName);
	}
	/**
	 * 保存文件
	 * @param fileSrc 文件路径。
	 * @param fileContext 文件内容。
	 * @param charSetName 保存文件信息的转码字符集格式，常用"UTF-8"、”GBK"
	 * @return 文件保存的结果状态。
	 */
	public int saveFile(String fileSrc,String fileContext,String charSetName){
		byte[] datas = null;
		try {
			// An unknown charset name is reported as Err_SAVEFAIL instead of being thrown.
			datas = fileContext.getBytes(charSetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return FileErrorType.Err_SAVEFAIL;
		}
		return saveFile(fileSrc,datas);
	}
	/**
	 * 保存文件
	 * @param fileSrc 文件路径。
	 * @param fileContext 文件内容。
	 * @return 文件保存的结果状态。
	 */
	public int saveFile(String fileSrc,byte[] fileContext){
		int result = FileErrorType.SUCCESS;
		try {
			 File file = new File(fileSrc);
			   // A missing parent directory makes createNewFile throw, which is reported as
			   // Err_SAVEFAIL. A path that names a directory fails the same way when the stream is
			   // opened.
			   if(!file.exists()||file.isDirectory()){//判断文件是否存在
				   file.createNewFile();
			   }
			   // Opened without append, so any existing content is replaced.
			   FileOutputStream fos = new FileOutputStream(file);
			   try {
				   fos.write(fileContext);
			   } finally {
				   fos.close();
			   }
		} catch (IOException e) {
			result = FileErrorType.Err_SAVEFAIL;
		} 
		return result;
		
	}
	 
	   /**
     * 删除文件。
     * @param fileSrc 操作文件的路径。
     * @return 删除是否成功。
     */
    public boolean deleteFile(String fileSrc){
    	return fileHelper.delFile(fileSrc);
    }
    
	/**
	 * 读取文件
	 * @param fileSrc 文件路径。
	 * @param charSetName 文件读取的字符集转码格式，常用"UTF-8"、”GBK"
	 * @return	读取文件内容信息。读取失败，返回""。
	 */
	public String openFile(String fileSrc,String charSetName){
		// Any IOException leaves the result as "". That includes a missing file and an unknown
		// charset name.
		String relStr = "";		
			File file = new File(fileSrc);
		try {
			 FileInputStream fis = new FileInputStream(file);   
			 try {
			  // The buffer is sized from available() and filled by a single read call.
			  int length = fis.available();   
			  byte [] buffer = new byte[length];   
			  fis.read(buffer); 
			  relStr = new String(buffer,charSetName);
			 } finally {
			   fis.close();
			 }
		} catch (IOException e) {		
		}
		return relStr;
		
	}
	
	/**
	 * 读取文件
	 * @param fileSrc 文件路径。
	 * @return 存储有该文件的二进制数据的字节数组.
	 */
	public static byte[] readFile(String fileSrc){
		// Returns null, after printing the stack trace, when the file cannot be opened or read.
		byte[] buffer = null;
		try {
			File file = new File(fileSrc);
			FileInputStream fis = new FileInputStream(file);
			try {
				int length = fis.available();
				buffer = new byte[length];
				fis.read(buffer);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}
	/**
	 * 文件内容添加
	 * @param filePath 文件保存路径。
  	 * @param fileName 文件名称。
  	 * @param fileSuffixName 文件后缀名称。
  	 * @param appendFileContext 追加的文件内容。
	 * @return 添加情况状态。添加正常，返回SUCCESS。添加异常，返回Err_APPENDFAIL。
	 */
	public int appendFileContext(String filePath,String fileName,String fileSuffixName,String appendFileContext){
		String fileSrc = filePath + File.separator + fileName + fileSuffixName;
		return appendFileContext(fileSrc,appendFileContext);
	}
	/**
	 * 文件内容添加
	 * @param fileSrc 文件保存路径。
	 * @param appendFileContext 追加的文件内容。
	 * @return 添加情况状态。添加正常，返回SUCCESS。添加异常，返回Err_APPENDFAIL。
	 */
	public int appendFileContext(String fileSrc,String appendFileContext){
		int relValue = FileErrorType.SUCCESS;
		try {
			// The true flag opens the file in append mode and creates it if absent. The text is
			// encoded with the platform's default charset.
			FileWriter fileWriter = new FileWriter(fileSrc, true);
			try {
				fileWriter.write(appendFileContext); 
			} finally {
				fileWriter.close();
			}
		} catch (IOException e) {
			relValue = FileErrorType.Err_APPENDFAIL;			
		}
		 return relValue;
	 }	
}
