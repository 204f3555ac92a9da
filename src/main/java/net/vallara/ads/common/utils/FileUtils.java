/*
 * Static helpers that copy streams to files, write strings to files, and read files, raw resources
 * and streams into byte arrays, optionally passing the bytes through AcbEncrypt.decode. Every read
 * funnels through getOutputStream, which drains a stream fully into memory. Failures are mostly
 * logged and reported as null or false rather than thrown.
 */
package net.vallara.ads.common.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class FileUtils {

	public FileUtils() {
	}

	/**
	 * 把输入流的内容复制到指定文件
	 * 
	 * @param in
	 *            输入流
	 * @param outputPath
	 *            文件完整的保存路径和名称
	 */
	public static boolean copy(InputStream in, String outputPath) {
		// Returns false for a null stream. Whether the copy succeeds or not, the input stream is
		// closed in finally, so the caller must not reuse it.
		boolean isSuccess = false;
		if (in == null) {
			return isSuccess;
		}
		// 如果文件不存在，就新建空文件
		File f = new File(outputPath);
		if (!f.exists()) {
			// Missing parent directories are created first. A failure in createNewFile is only
			// logged; the FileOutputStream below then tries to open the path anyway.
			f.getParentFile().mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outputPath);
			byte[] buffer = new byte[1444];
			int bytes_read;
			while ((bytes_read = in.read(buffer)) != -1)
				out.write(buffer, 0, bytes_read);
			// Becomes true only after the whole stream has been copied without an exception.
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * 将raw中的文件内容作为字节返回。
	 */
	public static byte[] readRawFile(Context context, int resourceId, boolean isEncode) {
		// Returns null when the context is null or the read throws; exceptions here are swallowed
		// silently. When isEncode is set, the bytes are decoded after reading.
		byte[] buffer = null;
		if (context != null) {
			InputStream in = null;
			try {
				in = context.getResources().openRawResource(resourceId);
				if (in != null) {
					buffer = readFile(in);
					if (buffer != null && isEncode) {
						buffer = AcbEncrypt.decode(buffer);
					}
				}
			} catch (Exception e) {

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return buffer;
	}

	/**
	 * 将data文件中的文件内容作为字节返回。
	 */
	public static byte[] readFile(Context context, String file, boolean isEncode) {
		// The name is resolved relative to the app's internal files directory.
		File dataFile = new File(context.getFilesDir(), file);
		return readFile(dataFile, isEncode);
	}

	/**
	 * 将文件内容作为字节返回。
	 */
	public static byte[] readFile(File file, boolean isEncode) {

		byte[] buffer = null;
		FileInputStream in = null;
		try {
			// Directories and missing paths yield null. A read error raised as a RuntimeException
			// by getOutputStream is caught below and also yields null.
			if (file.isFile() && file.exists()) {
				in = new FileInputStream(file);
				buffer = readFile(in);
				if (isEncode) {
					buffer = AcbEncrypt.decode(buffer);
				}
			}
			else{
				AcbLog.d("找不到指定的文件");
			}
		}catch (Exception e){
			AcbLog.d("读取文件内容出错");
			e.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}

	/**
	 * Overwrites any existing content, because the stream is opened without append, and encodes
	 * with the platform default charset. Returns false only when opening or writing fails.
	 */
	public static boolean writeToFile(File file, String str) {
		if (!file.exists()) {
			File parentFile = file.getParentFile();
			if (parentFile != null)
				parentFile.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		boolean isWrite = true;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(str.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			isWrite = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return isWrite;
	}

	/**
	 * 读取输入流的内容
	 * 
	 * @return 读取到的字节
	 */
	private static byte[] readFile(InputStream in) {
		// Does not close the stream; callers close it in their own finally blocks.
		ByteArrayOutputStream outputStream = getOutputStream(in);
		return outputStream.toByteArray();
	}

	/**
	 * Returns null for an empty asset name; otherwise the asset is handed to AcbParser.parse.
	 */
	public static Map<String, ?> loadJsonFromAsset(Context context, String s) {
		if(!TextUtils.isEmpty(s)) {
			return AcbParser.parse(context.getAssets(), s);
		}
		return null;
	}

	/**
	 * Reads 1024-byte chunks until read returns -1. Any read error is rethrown as a
	 * RuntimeException, and the stream is left open.
	 */
	public static ByteArrayOutputStream getOutputStream(InputStream in) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte data[] = new byte[1024];
		int count = -1;
		do {
			try {
				count = in.read(data);
				if (count > 0) {
					outputStream.write(data, 0, count);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		} while (count != -1);
		return outputStream;
	}

}
