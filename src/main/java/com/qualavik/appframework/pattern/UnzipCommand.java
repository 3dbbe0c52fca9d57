package com.qualavik.appframework.pattern;

import com.qualavik.appframework.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 압축 파일을 푸는 명령어.
 * 멤버 변수에 압축 푸는데 필요한 내용을 설정하고 실행하면 된다.
 * 진행 상황을 전달받을 리스너를 설정할 수 있다.
 */
public class UnzipCommand extends ThreadCommand {
	
	/**
	 * These are the values reported by getErrorCode() after the command fires.
	 */
	public final int ERR_UNZIP_INVALID_FORMAT = 2001;
	public final int ERR_UNZIP_PATH_ERROR = 2002;
	
	/**
	 * 압축파일 이름
	 */
	String filename = null;
	
	/**
	 * 압축 풀 폴더 경로
	 */
	String targetPath = null;
	
	/**
	 * jpg, png, mp3 확장자를 다른 확장자(.daj, .dap, .dam)로 바꾸어서 복원할 지 여부.
	 */
	boolean changeExt = false;
	
	//--------------------------------- 내부 작업 영역 ---------------------------------//


	int totalFileCount = 0;
	
	/**
	 * 생성자.
	 * 반드시 먼저 zip 파일 경로와 대상 경로를 설정한 후 execute()를 호출한다.
	 */
	public UnzipCommand() {
		super();
	}
	
	/**
	 * 압축 파일 이름 설정.
	 * @param filename	압축 파일 이름
	 */
	public void setZipFilename(String filename) {
		this.filename = filename;
	}
	
	/**
	 * 압축 풀 폴더 경로 설정
	 * @param path	압축 푼 파일이 위치할 경로명
	 */
	public void setTargetPath(String path) {
		this.targetPath = path;
	}
	
	/**
	 * 확장자 변경에 대한 설정 변경.
	 * @param changeExt	jpg > daj, mp3 > dam, png > dap으로 변경할 지 여부 
	 */
	public void setChangeExt(boolean changeExt) {
		this.changeExt = changeExt;
	}
	
	OnUnzipFileListener onUnzipFileListener = null; 
	/**
	 * 압축 파일에서 하나의 파일을 풀 때 정보를 전달할 핸들러를 설정한다.
	 * @param listener	현재 풀고 있는 파일이름들을 전송하기 위한 listener
	 */
	public void setOnUnzipFileListener(OnUnzipFileListener listener) {
		synchronized(this) {
			onUnzipFileListener = listener;
		}
	}
	
	@Override
	public void handleCommand() {
		
		// 폴더 생성
		if (FileUtil.makeDirectory(targetPath) == false) {
			// The listener is still notified with this error, because run() always sends the fire
			// message.
			errorCode = ERR_UNZIP_PATH_ERROR;
			return;
		}
		ZipFile zipFile = null;
		InputStream is 	= null;
		FileOutputStream os	= null;
		
		try
		{	    	
			zipFile = new ZipFile(filename);
			int count = 0;
			
			// 파일이 몇개 있는지 체크 하고 
			totalFileCount = zipFile.size();
			
			// Enumeration을 통해서 iterate 한다.
			Enumeration<?> zipFileAll = zipFile.entries();
			byte[] buf = new byte[8192];
			// Every entry's resolved path must be the target itself or lie below it. For example,
			// "../x" fails, which raises an IOException that ends the whole extraction. Files
			// already written are kept.
			String canonicalTarget = new File(targetPath).getCanonicalPath();

			// Cancellation is checked only between entries, so a file already being written is
			// finished first.
			while(!isCancelled() && count < totalFileCount)
			{
				// 변수 선언
				ZipEntry zipEntry = null;
				int one = 0;
				int size = 0;
				int read = 0;
				
				zipEntry = (ZipEntry) zipFileAll.nextElement();
				if(null == zipEntry)
				{
					break;
				}
				
				// The extension is changed before the path check, so the check applies to the
				// final name.
				String filename = getTargetFilename(targetPath + "/" + zipEntry.getName());
				
				// 대상 폴더 밖으로 풀리는 항목은 허용하지 않는다.
				String canonicalFile = new File(filename).getCanonicalPath();
				if (!canonicalFile.equals(canonicalTarget) && !canonicalFile.startsWith(canonicalTarget + File.separator))
				{
					throw new IOException("Invalid Zip Entry Path");
				}
				
				// 진행 상황을 리스너에 알린다.
				synchronized (this) {
					if (onUnzipFileListener != null) {
						// This runs on the worker thread. count is the zero-based index of the
						// entry being extracted, so the first of 10 entries gives (name, 10, 0).
						onUnzipFileListener.onUnzipFile(filename, totalFileCount, count);
					}					
				}

				if(zipEntry.isDirectory())
				{
					// 파일경로 만들고
					FileUtil.makeDirectory(filename);
				}
				else
				{	
					// 하위 폴더가 있으면 먼저 만든다.
					FileUtil.makeDirectory(FileUtil.extractFilePath(filename));
					
					os = new FileOutputStream(filename);
					is = zipFile.getInputStream(zipEntry);
					
					// The size comes from the entry header. If the stream ends before that many
					// bytes, the archive is treated as corrupt. A size of -1 skips the loop and
					// leaves an empty file.
					size = (int) zipEntry.getSize();
					one = 0;

					while(one < size)
					{
						read = is.read(buf, 0, buf.length);
						if(read < 1)
						{
							throw new IOException("Invalid Zip File Format");
						}
						os.write(buf, 0, read);
						one += read;		
					}

					os.close();
					is.close();
					// The streams are nulled after closing so that finally does not close them
					// again.
					os = null;
					is = null;
				}
				count++;
				
				// 파일 하나를 풀 때마다 잠시 쉰다.
				Thread.sleep(1);
			}
		}
		catch (Throwable e)
		{
			// Any Throwable, including a rejected path or an interrupted sleep, stops extraction
			// and reports ERR_UNZIP_INVALID_FORMAT.
			e.printStackTrace();
			errorCode = ERR_UNZIP_INVALID_FORMAT;
		}
		finally
		{
			FileUtil.safeCloseOutputStream(os);
			FileUtil.safeCloseInputStream(is);
 			
	        FileUtil.safeCloseZipFile(zipFile);
		}
	}
	
	/**
	 * changeExt가 설정되어 있으면 확장자를 변경한다.
	 * @param filename	원래 파일이름
	 * @return			변경된 파일이름
	 */
	String getTargetFilename(String filename) {
		if (changeExt == false) {
			return filename;
		}
		else {
			// This replaces every occurrence anywhere in the path, not only the extension. For
			// example, "a.jpg.txt" becomes "a.daj.txt".
			return filename.replace(".jpg", ".daj").replace(".png", ".dap").replace(".mp3", ".dam");
		}
	}
	
	/**
	 * 핸들러 인터페이스.
	 * 압축 해제 진행 상황을 전달받기 위한 handler signature.
	 */
	public interface OnUnzipFileListener {
		/**
		 * 새로운 파일이 unzip되면 호출됨. 이 함수는 thread command 내부에서 동작한다.
		 * @param filename			현재 unzip된 파일의 이름
		 * @param totalFileCount	전체 파일 개수
		 * @param currentCount		현재 파일을 unzip하고 있는 진행 정도	  
		 */
		public void onUnzipFile(String filename, int totalFileCount, int currentCount);
	}
}
