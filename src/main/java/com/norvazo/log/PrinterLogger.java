/*
 * Writes timestamped UTF-8 lines for a printer library to a log file on external storage, filtered
 * by a numeric threshold. setLogLevel must run first: it creates the folder chain, maps the public
 * level to a threshold, and picks one file per weekday, so logs rotate over seven files. Each log
 * method checks its own minimum against the threshold: 20 for starts, calls, property reads and
 * successes, 10 for errors, and 30 for parameter detail. Passing lines go through writeLine, which
 * appends them to the chosen file.
 */
package com.norvazo.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * プリンタライブラリのログ出力用クラス
 */
public final class PrinterLogger {

 	// ログファイル
	private File logFile = null;
	// ログレベル
	private int level = 0;

/******************************************************************************************************
 * コンストラクタ
 ******************************************************************************************************/

	/**
	 * コンストラクタ
	 */
	public PrinterLogger() {
	}

/******************************************************************************************************
 * publicメソッド
 ******************************************************************************************************/

	/**
	 * ログレベルの設定
	 * 
	 * @param level
	 *            ログレベル (0～3)
	 * @return 結果コード
	 */
	public int setLogLevel(int level) {

		// Each mkdir creates a single level, so parents come first; a folder that already exists
		// makes mkdir return false, and that result is ignored.
		String str_dirpath = Environment.getExternalStorageDirectory()
				.getPath()
				+ "/temp";
		new File(str_dirpath).mkdir();
		str_dirpath = Environment.getExternalStorageDirectory().getPath()
				+ "/temp/acmepos";
		new File(str_dirpath).mkdir();
		str_dirpath = Environment.getExternalStorageDirectory().getPath()
				+ "/temp/acmepos/Log";
		new File(str_dirpath).mkdir();

		int result = 0;

		// The mapping is inverted: level 1 gives threshold 30, the most output including parameter
		// detail, while level 3 gives 10, which records only errors.
		switch (level) {

		case 1:

			this.level = 30;

			break;

		case 2:

			this.level = 20;

			break;

		case 3:

			this.level = 10;

			break;

		case 0: // ログ出力しない

			this.level = 0;

			break;

		default:

			// 不正なレベル (現在のログレベルは変更しない)
			result = 1101;

			break;
		}

		// An invalid level keeps the old threshold; if that was nonzero, the file is reopened and
		// createLogFile's code (0 or 1104) is returned instead of 1101.
		if (this.level != 0) {
			// By now str_dirpath holds the deepest folder, .../temp/acmepos/Log.
			return this.createLogFile(str_dirpath);
		} else {
			// With a null file, writeLine returns before opening anything.
			this.logFile = null;
		}
		return result;
	}

	/**
	 * メソッド開始ログ出力処理
	 * 
	 * @param method
	 *            処理中のメソッド名
	 * @param parameter
	 *            メソッドのパラメータ
	 */
	public void logMethodStart(String method, String parameter) {
		if (level >= 20) {
			writeLine("METHOD start [" + method + "] " + parameter);
		}
	}

	/**
	 * メソッド開始詳細ログ出力処理
	 * 
	 * @param method
	 *            処理中のメソッド名
	 * @param parameterDetail
	 *            メソッドのパラメータ詳細（文字列で作成してください）
	 * @param parameter
	 *            メソッドのパラメータ
	 */
	public void logMethodStartDetail(String method, String parameterDetail,
			String parameter) {
		if (level >= 20) {
			String log = "METHOD start [" + method + "] " + parameter;
			// The detail block is added only at threshold 30, i.e. public level 1.
			if (level >= 30) {
				log += "\n-----------------Parameter Detail----------------------\n";
				log += parameterDetail;
				log += "\n-------------------------------------------------------";
			}
			writeLine(log);
		}
	}
	
	/**
	 * メソッド開始詳細ログ出力処理(データの16進出力)
	 * 
	 * @param method
	 *            処理中のメソッド名
	 * @param data
	 *            メソッドのData
	 */
	public void logMethodStartData(String method, byte[] data) {
		if (level >= 20) {
			String strData = "null";
			if(data != null){
				StringBuffer sb = new StringBuffer();
				for(byte b: data) {
					// Masking with 0xff maps negative bytes to 0–255, so (byte)-1 prints "ff";
					// values below 16 print one digit, such as "a", with no zero padding.
					String s = Integer.toHexString(b&0xff);
					sb.append(s+ " ");
				}
				strData = sb.toString();
			}
			// A null array is logged as "data=null".
			writeLine("METHOD start [" + method + "] data=" + strData );
		}
	}

	/**
	 * メソッド終了ログ出力処理
	 * 
	 * @param method
	 *            処理中のメソッド名
	 * @param result
	 *            処理結果
	 */
	public void logMethodEnd(String method, int result) {
		logMethodEndDetail(method, result, null);
	}

	/**
	 * メソッド終了詳細ログ出力処理
	 * 
	 * @param method
	 *            処理中のメソッド名
	 * @param result
	 *            処理結果
	 * @param errorDetail
	 *            エラー詳細
	 */
	public void logMethodEndDetail(String method, int result, String errorDetail) {

		String log = "METHOD end   [" + method + "] ";
		// Successes need threshold 20, but errors need only 10, so public level 3 still records a
		// line such as Error(1101).
		if (result == 0) {
			if (level < 20) {
				return;
			}
			log += "Success(0)";
		} else {
			if (level < 10) {
				return;
			}
			log += "Error(" + Integer.toString(result) + ")";
			// Detail text is appended only when it is non-null and non-empty.
			if (errorDetail != null && errorDetail.length() != 0) {
				log += " , " + errorDetail;
			}
		}
		writeLine(log);
	}

	/**
	 * メソッドコールログ出力処理
	 * 
	 * @param method
	 *            処理中のメソッド名
	 * @param parameter
	 *            メソッドのパラメータ
	 */
	public void logMethodCall(String method, String parameter) {
		if (level >= 20) {
			writeLine("METHOD       [" + method + "] " + parameter);
		}
	}

	/**
	 * プロパティ取得結果ログ出力処理
	 * 
	 * @param property
	 *            プロパティ名
	 * @param value
	 *            プロパティ値
	 */
	public void logPropertyGet(String property, String value) {
		if (level >= 20) {
			writeLine("PROPERTY get [" + property + "] -> " + value);
		}
	}

	/**
	 * プロパティ設定結果ログ出力処理
	 * 
	 * @param property
	 *            プロパティ名
	 * @param value
	 *            プロパティ値
	 * @param result
	 *            処理結果
	 */
	public void logPropertySet(String property, String value, int result) {

		String log = "PROPERTY set [" + property + "] <- " + value + " : Result=";
		// The same thresholds as logMethodEndDetail apply: 20 for success and 10 for an error.
		if (result == 0) {
			if (level >= 20) {
				log += "Success(0)";
				writeLine(log);
			}
		} else {
			if (level >= 10) {
				log += "Error(" + Integer.toString(result) + ")";
				writeLine(log);
			}
		}
	}

/******************************************************************************************************
 * privateメソッド
 ******************************************************************************************************/

	/**
	 * ログ出力ファイル生成
	 * @param dirpath ログファイル出力ディレクトリパス
	 * @return 結果コード
	 */
	private synchronized int createLogFile(String dirpath) {

		int result = 0;
		try {
			String suffix = ".log";
			Calendar cal = Calendar.getInstance();
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), giving ESCPOSPrinter.1.log through
			// ESCPOSPrinter.7.log; each weekday reuses the file from the week before.
			String str_cdow = Integer.toString(cal.get(Calendar.DAY_OF_WEEK));
			String filename = "ESCPOSPrinter." + str_cdow + suffix;

			File logDir = new File(dirpath);
			logDir.mkdir();

			logFile = new File(logDir.getPath() + "/" + filename);

			// lastModified returns 0 for a missing file, so its age is large and the truncation
			// below creates an empty file.
			Date date = new Date(logFile.lastModified());
			long time_logfile = date.getTime();

			date = new Date();
			long time_now = date.getTime();

			// 1日以上更新されてない場合はファイルを初期化
			if (((time_now - time_logfile) / (1000 * 60 * 60 * 24)) != 0) {
				FileOutputStream outStream = new FileOutputStream(logFile, false);
				outStream.close();
			}
		}
		catch (Exception e) {
			// A null file makes later writes no-ops until setLogLevel succeeds again.
			logFile = null;
			result = 1104;
			Log.e("CSJPOSLib", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * ログ出力処理
	 * 
	 * @param text
	 *            出力ログ文字列
	 */
	private synchronized void writeLine(String text){

		if (logFile == null) {
			return;
		}
		FileOutputStream outStream = null;
		try {
			// The trailing space in the pattern separates the timestamp from the text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
			String nowTimestamp = sdf.format(new Date());
			// The file is opened in append mode and closed on every line, so nothing stays
			// buffered if the process stops. Write errors are dropped, the file closed.
			outStream = new FileOutputStream(logFile, true);
			// The explicit UTF-8 charset keeps the file encoding independent of the platform
			// default.
			OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream, "UTF-8");
			BufferedWriter writer = new BufferedWriter(outStreamWriter);
			writer.write(nowTimestamp + text);
			writer.newLine();
			writer.flush();
			// Closing the BufferedWriter also closes the streams beneath it, so the two close
			// calls after it have no further effect.
			writer.close();
			outStreamWriter.close();
			outStream.close();
		} catch (Exception e) {
			try { if (outStream != null) outStream.close(); } catch (Exception ee) {}
		}

	}
}
