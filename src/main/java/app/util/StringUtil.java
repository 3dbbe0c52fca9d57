/*
 * Text helpers for pulling a value out of a "key=value;" parameter string, reading a whole UTF-8
 * file or stream into a String, and stripping chosen characters from both ends of a string. The
 * two readers share the same 8192-char read loop and return an empty string when anything throws,
 * so a failed read looks the same as an empty input.
 */
package app.util;

import com.qualavik.appframework.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {

	public static String getStringValue(String params, String key, String defValue) {
		// Returned unchanged when the key is absent.
		String ret = defValue;
		int keyOffset = params.indexOf(key+"=");
		if (keyOffset != -1) {
			// Moves past the key and its "=", so for params "a=1;b=22" and key "b" the match at 4
			// becomes 6, no ';' follows, and "22" is returned.
			keyOffset += (key.length()+1);
			int delimiterOffset = params.indexOf(";", keyOffset);
			if (delimiterOffset == -1) {
				ret = params.substring(keyOffset);
			} else {
				ret = params.substring(keyOffset, delimiterOffset);
			}
		}
		return ret;
	}
	
	public static String readFromUTF8File(String fileName) {
		long fileSize = FileUtil.getFileSize(fileName);
        // The byte size only sizes the builder; the decoded text may hold fewer chars than bytes.
        StringBuilder sb = new StringBuilder((int)fileSize);
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try 
         {
        	File f = new File(fileName);
            fis = new FileInputStream(f);
            isr = new InputStreamReader(fis, "utf8");
        	// One slot larger than the 8192 read limit, so writing at index nReaded on the next
        	// lines stays in range.
        	char[] cBuf = new char[8193];
        	int nReaded = 0;
        	while( (nReaded = isr.read(cBuf, 0, 8192)) > 0 )
        	{
        		// The marker lies past the nReaded chars that append copies, so it never reaches
        		// the result.
        		cBuf[nReaded] = '\0';
        		sb.append(cBuf, 0, nReaded);
        	}
        	isr.close();
        	// Cleared so that, if fis.close throws, the catch block does not close the reader a
        	// second time.
        	isr = null;
        	fis.close();
    	} 
        catch(Exception e)
        {
        	e.printStackTrace();
        	if (isr != null) {
        		try {
					isr.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
        	}
        	if (fis != null) {
        		try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
        	}
        	return "";
        }
        return sb.substring(0);
	}
	
	/**
	 * Closes the given stream through the reader on success; a negative sizeHint makes the
	 * StringBuilder constructor throw before the try, so that error reaches the caller.
	 */
	public static String readFromUTF8Stream(InputStream in, int sizeHint) {
        StringBuilder sb = new StringBuilder(sizeHint);
        InputStreamReader streamReader = null;
        try 
         {
            streamReader = new InputStreamReader(in, "utf8");
        	char[] cBuf = new char[8193];
        	int nReaded = 0;
        	while( (nReaded = streamReader.read(cBuf, 0, 8192)) > 0 )
        	{
        		cBuf[nReaded] = '\0';
        		sb.append(cBuf, 0, nReaded);
        	}
        	streamReader.close();
    	} 
        catch(Exception e)
        {
        	e.printStackTrace();
        	if (streamReader != null) {
        		try {
        			streamReader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
        	}
        	return "";
        }
        return sb.substring(0);
	
	}
	
	// Strips every character of trimStr from both ends of source, one character at a time.
	public static String trim(String source, String trimStr) {
		String ret = source; 
		for(int i=0; i<trimStr.length(); i++) {
			char c = trimStr.charAt(i);
			// indexOf(c) == 0 holds exactly when the first character is c.
			while (ret.indexOf(c) == 0) {
				ret = ret.substring(1);
			} 
			// Example: trim("yxy", "xy") removes nothing on the 'x' pass, then strips both y's on
			// the 'y' pass, leaving "x", because each character is stripped only in its own pass.
			while (true) {
				int tail = ret.lastIndexOf(c);
				if (tail != -1 && tail == ret.length()-1) {
					ret = ret.substring(0, tail);
				} else {
					break;
				}
			} 
		}
		return ret;
	}
}
