/*
 * Writes each raw byte buffer to a new file under a fixed external-storage log folder, named with
 * a millisecond timestamp and the .prn extension. The constructor resolves the folder path once
 * but does not create the folder. If resolving fails, logDir stays null and every later writeDump
 * call returns without writing. Writes are synchronized on the instance, and write errors are
 * swallowed.
 */
package com.norvazo.log;

import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ダンプデータをファイル出力するためのクラス
 */
public final class DumpWriter {

	// ログ出力フォルダパス
	private String logDir;

/******************************************************************************************************
 * コンストラクタ
 ******************************************************************************************************/

	/**
	 * コンストラクタ
	 */
	public DumpWriter() {
		try {
			logDir = Environment.getExternalStorageDirectory().getPath()
					+ "/temp/acmepos/Log/";
		} catch (Exception e) {
			Log.e("CSJPOSLib", e.getMessage(), e);
			logDir = null;
		}
	}

/******************************************************************************************************
 * publicメソッド
 ******************************************************************************************************/

	/**
	 * ダンプ出力処理
	 * 
	 * @param data
	 *            ダンプデータ
	 */
	public synchronized void writeDump(byte[] data){
		if (logDir == null) return;
		FileOutputStream outStream = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
			String nowTimestamp = sdf.format(new Date());
			// Two dumps in the same millisecond get the same name, and append mode then adds the
			// second after the first.
			outStream = new FileOutputStream(
					logDir + "DumpData" + nowTimestamp + ".prn", true);
			outStream.write(data);
		} catch (Exception e) {
			if (outStream == null)
				return;
		} finally {
			try {
				outStream.close();
			} catch (Exception e) {
			}
		}
	}
}
