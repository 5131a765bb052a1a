/*
 * Runs logcat through a shell on a background thread and keeps the latest 2000 nonblank lines that
 * contain this process id in a shared circular buffer. startLogcat starts the reader once, and
 * stopLogcat stops it and resets the buffer position, both writes happening under the class lock.
 */
package com.briralin.camera.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.briralin.camera.main.CameraApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatCollector {
	private String versionName = "";
	private String packageName;
	public static String[] logBuffer = new String[2000];
	public static int bufferIndex = 0;
	public static boolean bufferFull;

	private static LogcatCollector instance = null;
	private LogcatReader logcatThread = null;

	private int pid = android.os.Process.myPid();//当前进程id

	private LogcatCollector() {
		Context context = CameraApplication.getInstance().getApplicationContext();
		packageName = context.getPackageName();
		try{
			versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		}catch(PackageManager.NameNotFoundException ex){
			ex.printStackTrace();
		}

	}

	public static LogcatCollector getInstance() {
		if (instance == null) {
			synchronized (LogcatCollector.class) {
				if ( instance == null ) {
					instance = new LogcatCollector();
				}
			}
		}
		return instance;
	}

	public void startLogcat(){
		if(logcatThread == null){
			logcatThread = new LogcatReader();
		}
		if(!logcatThread.started){
			logcatThread.started = true;
			logcatThread.start();
		}
	}

	public void stopLogcat(){
		synchronized (LogcatCollector.class) {
		if(logcatThread != null){
			logcatThread.stopReading();
			logcatThread = null;
			bufferIndex = 0;
			bufferFull = false;
		}
		}
	}

	private class LogcatReader extends Thread {
		private Process process;
		private BufferedReader reader = null;
		private volatile boolean keepRunning = true;

		private boolean started = false; //初始化状态是线程没有启动
		String command = null;

		public LogcatReader(){
			// The command goes through "sh -c" so the pipe to grep works; grep keeps lines
			// containing the digits of the process id.
			this.command = "logcat " + " *:i *:d | grep " + pid;
		}

		public void stopReading(){
			this.started = false;
			this.keepRunning = false;
		}

		@Override
		public void run (){
			try{
				started = true; //线程已经启动

				process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});

				reader = new BufferedReader(new InputStreamReader(process.getInputStream()),1024);
				while(keepRunning){
					String line = reader.readLine();
					// Null means the logcat output ended; the flag is checked again because
					// stopReading can be called while readLine blocks.
					if(line == null || (!keepRunning))
						break;

					if((line.length() == 0)){ //move to next line
						continue;
					}

					// Uses the same lock as stopLogcat, and keepRunning is checked again inside
					// it, so a line read before a stop is not stored after the index was reset.
					synchronized (LogcatCollector.class) {
						if(!keepRunning)
							break;
						logBuffer[bufferIndex++] = line;
						// Wraps to slot 0 and marks the buffer full, e.g. after 2003 lines
						// bufferIndex is 3, bufferFull is true and slots 0 to 2 hold the newest
						// lines.
						if(bufferIndex >= 2000){
							bufferFull = true;
							bufferIndex %= 2000;
						}
					}
				}
			}catch(IOException ex){
				ex.printStackTrace();
			}finally{
				if(process != null){
					process.destroy();
					process = null;
				}
				if(reader != null){
					try{
						reader.close();
						reader = null;
					}catch(IOException ex){
						ex.printStackTrace();
					}
				}
			}

		}
	}
}
