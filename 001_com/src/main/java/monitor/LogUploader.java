/*
 * Selects the newest numbered log files from a directory, optionally zips them with metadata,
 * optionally AES-encrypts the result, and posts it to a log endpoint. Callers construct it, call
 * readConfig, then call upload. Upload runs collectFiles, sorts and trims the list, and builds a
 * temporary payload with zipFiles or a plain copy. It then runs encryptFile when encryption is on,
 * and sendZip. Failures are reported to ErrorReporter rather than thrown, and an optional
 * UploadListener hears when each attempt starts and how it ended.
 */
package monitor;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.FileUtil2;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.AesCipher;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.ReportSender;
import neterror.ErrorReporter;
import logupload.HttpPoster;
import logupload.TopicNames;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * 上传监控日志的类
 */
public class LogUploader
{
	public static final String TAG = "MonitorUploader";
	public static final String KEY_COMPRESS = "compress";	//是否压缩
	public static final String KEY_ENCRYPT = "encrypt";	//是否加密
	public static final String KEY_META_DATA = "metaData";	//不同日志的区分
	public static final String KEY_MAX_FILES = "maxFiles";	//最大文件数量
	public static final String KEY_MAX_SIZE = "maxSize";	//最大上传大小
	/**
	 * Public key passed to RsaCipher.encrypt in sendZip to wrap the per-upload AES key carried in
	 * the request header.
	 */
	public static final String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCoGH8Tu/s3vsV6EIcMwHjRP3ZcOoeWW+B+Sd+dM6ekcKTDfTZD2bCH+QtorYUHL7nDYgWluapPPeol7RClS/GYOaIc5iSusOZgu2CxILE5UijsUw5jjxeXDI5UbACbUNFIMrBn76Q15ycyK5IByhuo/eYXWZc1IXGQCQttzEblZwIDAQAB";
	/**
	 * Number of newest files kept when the config bundle gives no maxFiles value.
	 */
	public static final int DEFAULT_MAX_FILES = 2;
	protected static final String CHARSET = "utf-8";	//字符编码
	/**
	 * The payload is built under this name in the internal cache dir, while the encrypted copy
	 * uses ENC_ZIP_NAME in PATH.getCacheDir(); upload deletes the payload and the file it sent
	 * when it ends.
	 */
	public static final String TMP_ZIP_NAME = "mtmp.zip";
	public static final String ENC_ZIP_NAME = "menc.zip";
	/**
	 * Names of the two zip entries: the concatenated log bytes and the optional metadata text.
	 */
	protected static final String ENTRY_LOG_DATA = "LogData";
	protected static final String ENTRY_META_DATA = "MetaData";
	protected String topic;
	protected String uploadUrl;
	protected String logPath;
	protected String logSuffix;
	protected boolean compress;
	protected boolean encrypt;
	protected String metaData;
	/**
	 * Both limits are set by readConfig; maxSize is in bytes, and a maxSize of 0 turns the size
	 * cut off.
	 */
	protected int maxFiles;
	protected int maxSize;
	protected UploadListener listener;

	/**
	 * Topics other than the networking-exception topic ignore the given uploadUrl and build one
	 * from ReportSender.pickHost(), the account user name and the current time, so the ts value is
	 * fixed when the uploader is created. Throws IllegalArgumentException when logPath, topic or
	 * the resulting URL is empty.
	 */
	public LogUploader(String logPath, String logSuffix, String uploadUrl, String topic)
	{
		this.logPath = logPath;
		this.topic = topic;
		this.logSuffix = logSuffix;
		
		if (TopicNames.NETWORKING_EXCEPTION_TOPIC.equalsIgnoreCase(topic))
		{
			this.uploadUrl = uploadUrl;
		} else
		{
			this.uploadUrl = ReportSender.pickHost() + "log_agent/pflog?user_id=" + Account.getInstance().getUserName() + "&ts="
			+ System.currentTimeMillis();
		}
		if (TextUtils.isEmpty(this.logPath) || TextUtils.isEmpty(this.topic) || TextUtils.isEmpty(this.uploadUrl))
		{
			throw new IllegalArgumentException("MonitorUpload <init>");
		}
	}

	/**
	 * Must run before upload; otherwise maxFiles stays 0 and upload reports an empty selection.
	 * Missing keys give compress and encrypt false, metaData null, maxFiles DEFAULT_MAX_FILES and
	 * maxSize 0.
	 */
	public void readConfig(Bundle bundle)
	{
		this.compress = bundle.getBoolean(KEY_COMPRESS);
		this.encrypt = bundle.getBoolean(KEY_ENCRYPT);
		this.metaData = bundle.getString(KEY_META_DATA);
		this.maxFiles = bundle.getInt(KEY_MAX_FILES, DEFAULT_MAX_FILES);
		this.maxSize = bundle.getInt(KEY_MAX_SIZE, 0);
	}

	/**
	 * Blocks the calling thread through the whole post. onUploadFinish is called from finally on
	 * every path, including the early returns, with success true only when sendZip got a code 0
	 * response.
	 */
	public void upload()
	{
		boolean success = false;
		// A nonzero maxSize turns on the size cut below.
		boolean zip = maxSize != 0;
		LOG.E("LOG", "MonitorLogPath:" + logPath);
		LOG.E("LOG", "MonitorLogUploadUrl:" + uploadUrl);
		LOG.E("LOG", "MonitorLogMaxSize:" + maxSize);
		LOG.E("LOG", "MonitorLogCompress:" + compress);
		LOG.E("LOG", "MonitorLogEncrypt:" + encrypt);

		String dstFile = PATH.getCacheDirInternal() + TMP_ZIP_NAME;
		String encFile = PATH.getCacheDir() + ENC_ZIP_NAME;
		String sendFile = null;
		try
		{
			if (listener != null)
			{
				listener.onUploadStart(this);
			}

			List<File> files = collectFiles();
			// collectFiles returns null when the log directory does not exist; both null and empty
			// are reported and end the attempt.
			if (files == null || files.isEmpty())
			{
				LOG.E("LOG", "No file to upload");
				ErrorReporter.getInstance().report(this.uploadUrl, new NullPointerException("No file to upload"), 0);
				return;
			}
			// Sorts ascending by the integer value of each file name, so the highest-numbered
			// files end up last. Parsing stops at the first name that is not an integer, and any
			// value not parsed stays 0.
			Collections.sort(files, new Comparator<File>()
			{
				@Override
				public int compare(File lhs, File rhs)
				{
					return compareByNumber(lhs, rhs);
				}
				
				public int compareByNumber(File lhs, File rhs)
				{
					int left = 0;
					int right = 0;
					try
					{
						left = Integer.parseInt(lhs.getName());
						right = Integer.parseInt(rhs.getName());
					} catch (Exception e)
					{
					}
					return lhs.equals(rhs) ? 0 : left - right;
				}
			});
			int count = files.size();
			// Keeps the last min(count, maxFiles) entries; for example names 1 to 5 with maxFiles
			// 2 give files 4 and 5, and maxFiles 0 leaves the sublist empty.
			int limitCount = count > this.maxFiles ? this.maxFiles : count;
			List<File> sortedFileList = files.subList(count - limitCount, count);

			if (sortedFileList.isEmpty())
			{
				ErrorReporter.getInstance().report(this.uploadUrl, new NullPointerException("sizeableFiles.isEmpty()"), 0);
				return;
			}
			//根据大小来取文件，大于固定值的不取
			int size = 0;
			int sizableCount = 0;
			count = sortedFileList.size();
			// Walks back from the newest file adding lengths and stops at the first file that
			// pushes the total past maxSize. Example: maxSize 300 and newest-first sizes 100, 150,
			// 200 give totals 100, 250, 450, so sizableCount is 2. With no size limit every
			// selected file counts.
			for (int i = sortedFileList.size() - 1; i >= 0; i--)
			{
				size += sortedFileList.get(i).length();
				if (zip && size > maxSize)
				{
					break;
				}
				sizableCount++;
			}
			if (sizableCount == 0)
			{
				LOG.E("LOG", "file is too large for upload");
				ErrorReporter.getInstance().report(this.uploadUrl, new IllegalArgumentException("file is too large for upload"), 0);
				return;
			}
			// Keeps the sizableCount newest files, still in ascending order.
			sortedFileList = sortedFileList.subList(count - sizableCount, count);
			if (compress)
			{
				if (!zipFiles(sortedFileList, dstFile))
				{
					LOG.E("LOG", "file compress fail for upload");
					ErrorReporter.getInstance().report(this.uploadUrl, new IllegalArgumentException("file compress fail for upload"), 0);
					return;
				}
			} else
			{
				// Without compression only the first entry of the kept range, its lowest-numbered
				// file, is copied, and the metadata is not included.
				if (sortedFileList.size() > 0)
				{
					FILE.copyFileUsingFileChannels(sortedFileList.get(0).getAbsolutePath(), dstFile);
				}
			}
			
			
			//加密则发送经过加密后文件，否则就发送dstFile
			if (encrypt)
			{
				// A fresh AES key is generated for each upload; sendZip wraps it with the RSA key
				// into the request header.
				String aesKey = AesCipher.generateKey();
				if (encryptFile(dstFile, encFile, aesKey))
				{
					sendFile = encFile;
					success = sendZip(sendFile, aesKey);
				} else
				{
					// When encryption fails nothing is sent, sendFile stays null and success stays
					// false.
					LOG.E("LOG", "file encrypt fail for upload");
					ErrorReporter.getInstance().report(this.uploadUrl, new IllegalArgumentException("file encrypt fail for upload"), 0);
				}
			} else
			{
				sendFile = dstFile;
				success = sendZip(sendFile, null);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			ErrorReporter.getInstance().report(this.uploadUrl, e, 0);
		} finally
		{
			// Without encryption sendFile is the same path as dstFile; after a failed encryption
			// sendFile is null.
			FILE.delete(dstFile);
			FILE.delete(sendFile);
			if (listener != null)
			{
				listener.onUploadFinish(this, success);
			}
		}
	}

	public void setListener(UploadListener listener)
	{
		this.listener = listener;
	}

	/**
	 * 取出日志目录下后缀匹配、非空且可读的文件，目录不存在时返回 null
	 */
	protected List<File> collectFiles()
	{
		// The filter adds each accepted file to fileList as a side effect, and the array returned
		// by listFiles is not used.
		File monitorDir = new File(logPath);
		List<File> fileList = monitorDir.exists() ? new ArrayList<File>() : null;
		if (fileList != null)
		{
			monitorDir.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					// Empty files, unreadable files and files whose names do not end with
					// logSuffix are skipped.
					if (pathname != null && pathname.length() > 0 && pathname.getName().endsWith(logSuffix) && pathname.canRead())
					{
						fileList.add(pathname);
						return true;
					}
					return false;
				}
			});
		}
		return fileList;
	}
	
	/**
	 * 发送压缩包
	 */
	private boolean sendZip(String zipFile, String zipAesKey)
	{
		// Reads the whole file into memory, posts it under topic, and returns true only for a code
		// 0 response; a missing file, empty data, empty URL or any exception is reported and
		// yields false.
		boolean success = false;
		String postUrl = uploadUrl;
		String topic = this.topic;
		int bufferlen = 1024 * 4;
		byte[] buffer = new byte[bufferlen];
		int realLength = 0;

		BufferedInputStream bis = null;
		ByteArrayOutputStream bao = null;
		try
		{
			File file = new File(zipFile);
			if (file.exists())
			{
				bao = new ByteArrayOutputStream();
				bis = new BufferedInputStream(new FileInputStream(file));
				while ((realLength = bis.read(buffer, 0, bufferlen)) > 0)
				{
					bao.write(buffer, 0, realLength);
				}
				// 获取实际需要上传的明文内容实际大小
				if (bao.size() > 0)
				{
					if (!FileUtil2.isEmpty(postUrl))
					{
						// 上传数据到服务器
						HttpPoster httpPoster = new HttpPoster();
						// With an AES key the body becomes a frame: header length, header JSON
						// holding the RSA-encrypted key and encrypt_method 1, data length, then
						// the data, with both lengths encoded by HttpPoster.intToBytes. The URL
						// also gets &encrypt_method=1 appended.
						if (!TextUtils.isEmpty(zipAesKey))
						{
							postUrl += "&encrypt_method=1";
							LOG.log2File(postUrl);
							String encryptKey = RsaCipher.encrypt(zipAesKey, RSA_PUBLIC_KEY);
							LOG.d("aes2 doUpload encryptKey: " + encryptKey);
							
							JSONObject headJSON = new JSONObject();
							headJSON.put("AesKey", encryptKey);
							headJSON.put("encrypt_method", "1");
							String head = headJSON.toString();

							byte[] headBytes = head.getBytes();
							byte[] headBytesLength = HttpPoster.intToBytes(headBytes.length);
							
							byte[] memBytes = bao.toByteArray();
							byte[] memeBytesLength = HttpPoster.intToBytes(memBytes.length);
							// The raw bytes were already copied into memBytes, so reset lets the
							// frame replace them in the same buffer.
							bao.reset();
							bao.write(headBytesLength);
							bao.write(headBytes);
							bao.write(memeBytesLength);
							bao.write(memBytes);
						}
						String content = httpPoster.postAndGetBody(topic, postUrl, bao.toByteArray());
						LOG.E("MonitorUploader", "RESPONSE:" + content);
						success = isSuccessResponse(content);
					} else
					{
						LOG.E("MonitorUploader", "Upload url error!");
						ErrorReporter.getInstance().report(this.uploadUrl, new IllegalArgumentException("Upload url error!"), 0);
					}
				} else
				{
					LOG.E("MonitorUploader", "Upload empty data!");
					ErrorReporter.getInstance().report(this.uploadUrl, new IllegalArgumentException("Upload empty data!"), 0);
				}
			} else
			{
				ErrorReporter.getInstance().report(this.uploadUrl, new NullPointerException("zip file no exists"), 0);
			}
		} catch (Exception e)
		{
			ErrorReporter.getInstance().report(this.uploadUrl, e, 0);
			e.printStackTrace();
		} finally
		{
			Util.close(bis);
			Util.close(bao);
		}
		return success;
	}
	
	/**
	 * 压缩
	 */
	private boolean zipFiles(List<File> files, String dstFile)
	{
		// Writes the files back to back, in list order, into the single LogData entry, then adds
		// the metadata as a MetaData entry when present; putNextEntry closes the previous entry.
		// Any exception returns false.
		BufferedInputStream bis = null;
		ZipOutputStream zos = null;

		try
		{
			byte[] bytes = new byte[1024 * 4];
			zos = new ZipOutputStream(new FileOutputStream(dstFile));
			zos.putNextEntry(new ZipEntry(LogUploader.ENTRY_LOG_DATA));
			for (File file : files)
			{
				LOG.E("LOG", "Write File:" + file.getAbsolutePath());
				// bis is closed after each file and again in finally, which covers a file whose
				// read fails midway.
				bis = new BufferedInputStream(new FileInputStream(file), 1024 * 4);
				int realLength;
				// while循环直到该文件的所有数据都已经写入zip中
				while ((realLength = bis.read(bytes)) != -1)
				{
					zos.write(bytes, 0, realLength);
				}
				zos.flush();
				FILE.close(bis);
			}
			if (!TextUtils.isEmpty(metaData))
			{
				zos.putNextEntry(new ZipEntry(LogUploader.ENTRY_META_DATA));
				zos.write(metaData.getBytes(LogUploader.CHARSET));
				zos.flush();
			}
			zos.closeEntry();
		} catch (Exception e)
		{
			return false;
		} finally
		{
			FILE.close(zos);
			FILE.close(bis);
		}
		return true;
	}
	
	/**
	 * 调用 加密解密的类，加密文件
	 */
	private boolean encryptFile(String srcFile, String dstFile, String aesKey) throws Exception
	{
		// Returns the result of AesCipher.encryptFile; exceptions propagate to the catch in
		// upload.
		return AesCipher.encryptFile(aesKey, srcFile, dstFile);
	}
	
	/**
	 *  上传文件，是否成功取决于 返回值
	 */
	private boolean isSuccessResponse(String response)
	{
		// Empty or unparsable responses, a missing code and any nonzero code all count as failure.
		if (!TextUtils.isEmpty(response))
		{
			try
			{
				JSONObject jsonObject = new JSONObject(response);
				int code = jsonObject.getInt("code");
				if (code == 0)
				{
					return true;
				}
			} catch (Exception e)
			{
			}
		}

		return false;
	}

	public String getUploadUrl()
	{
		return this.uploadUrl;
	}

	/**
	 * Both callbacks run on the thread that called upload: onUploadStart before any file work, and
	 * onUploadFinish once at the end.
	 */
	public interface UploadListener
	{
		void onUploadStart(LogUploader uploader);
		void onUploadFinish(LogUploader uploader, boolean success);
	}
}
