/*
 * Gates Android logging behind one static switch and exports selected logcat output to a file. The
 * log methods write only when bEnableLogs is true, and it starts false, so nothing is logged until
 * logEnable(true) is called; logcatDump ignores the switch.
 */
package com.valvania.android.directorybind;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * Debug功能类
 *
 */
public class Debugger {
	
    public static boolean  bEnableLogs = false;
    /**
     * logcatDump puts this tag into its logcat filter argument, so changing it changes which lines
     * are exported.
     */
    public static String   LOGTAG      = "DirectoryBind";

    Debugger() {}
	
    /**
     * 启用/禁止Log
     * 
     * @param bEnable True=启用 False=禁止
     */
    public static void logEnable(boolean bEnable) {
    	bEnableLogs = bEnable;
    }
    
    /**
     * 统一桥接Android日志接口，可通过logEnable()管理
     * 
     * @param sTag    LOGTAG标记
     * @param sLogStr 要输出的LOG内容
     */
    public static void logDebug(String sTag, String sLogStr)
    {
    	 // The caller's tag is used as given; LOGTAG is not applied here.
    	 if (bEnableLogs)
    		 Log.d(sTag, sLogStr);
    }
    
    public static void logVerbose(String sTag, String sLogStr)
    {
    	 if (bEnableLogs)
    		 Log.v(sTag, sLogStr);
    }
    
    public static void logError(String sTag, String sLogStr)
    {
    	 if (bEnableLogs)
    		 Log.e(sTag, sLogStr);
    }
    
    public static void logWarn(String sTag, String sLogStr)
    {
    	 if (bEnableLogs)
    		 Log.w(sTag, sLogStr);
    }
    
    public static void logInfo(String sTag, String sLogStr)
    {
    	 if (bEnableLogs)
    		 Log.i(sTag, sLogStr);
    }
	
    /**
     * DEBUG功能函数，导出LOG
     * 
     * @param sFileName 输出LOG文件名
     * @return True=导出成功 False=导出失败
     */
	public static boolean logcatDump(String sFileName)
	{
		File extLogFile = new File(sFileName);
        FileWriter fw;
        BufferedWriter bw = null;
        Process mLogcatProc = null;
        BufferedReader reader = null;
        
		try {
            fw = new FileWriter(extLogFile);
            bw = new BufferedWriter(fw);
            // -d makes logcat print the current buffer and exit, so readLine eventually returns
            // null and the loop ends.
            mLogcatProc = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "AndroidRuntime:E " + LOGTAG + ":V *:S" });
            reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

            String line;
            // readLine strips line endings, so each line gets the platform separator back.
            final String separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) 
            {
                bw.write(line + separator);
            }
            bw.close();
            
		} catch (Exception e) {
			
			// Any failure returns false, but FileWriter may already have created an empty or
			// partly written file.
			return false;
		} finally {
			// The try block may already have closed bw; closing a BufferedWriter again does
			// nothing.
			if (reader != null) 
			try { reader.close(); } catch (Exception e) {}
			if (bw != null)
			try { bw.close(); } catch (Exception e) {}
		}
		
		return true;
	}
}
