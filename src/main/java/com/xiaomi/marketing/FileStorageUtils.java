/*
 * Uploads local files to a remote file store over HTTP, asks whether stored files exist, removes
 * or recovers them, and builds download, issue and thumbnail URL bases. An upload first hashes the
 * file with SHA-1 and asks a check endpoint whether the store already holds that content. If the
 * check ends with an empty body, doUpload picks a starting server and internalUpload posts the
 * file in 2 MiB Content-Range slices. The final reply is parsed as a JSON array. Each
 * server-facing method walks the upload server list once from a starting index, wrapping to zero,
 * until one server answers conclusively. The server lists and the shared Random are static and are
 * filled only in the static initializer.
 */
package com.xiaomi.marketing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.sf.json.JSONArray;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class FileStorageUtils
{
	/**
	 * Digits indexed by a nibble value 0–15 in getHex, so the output is lowercase hex.
	 */
	private static final String HEXES                           = "0123456789abcdef";
	public static final String STORE_SERVER_DCF_FILE_DOWNLOAD_URL_BASE = "http://file.store.example/issue/";
	public static final String STORE_SERVER_DOWNLOAD_URL_BASE   = "http://file.store.example/download/";
	/**
	 * Endpoint suffixes appended to an upload server prefix, or to TEMP_SERVER_URL_BASE in
	 * temporary mode.
	 */
	public static final String STORE_SERVER_CHECK_URI_SUFFIX = "/check";
	public static final String STORE_SERVER_UPLOAD_URI_SUFFIX = "/upload";
	public static final String STORE_SERVER_FILE_EXIST_URI_SUFFIX = "/file_exist";
	public static final String STORE_SERVER_REMOVE_URI_SUFFIX = "/remove";
	public static final String STORE_SERVER_RECOVER_URI_SUFFIX = "/recover";
	public static final String STORE_SERVER_DOWNLOAD_INTERNAL_URL_BASE   = "http://file.store.internal.example/download/";
	public static final String TEMP_SERVER_URL_BASE= "http://temp.file.store.internal.example:80";

	public static final String THUMBNAIL_SERVER_URL_BASE = "http://file.store.example/thumbnail/";
	public static final String THUMBNAIL_SERVER_INTERNAL_URL_BASE = "http://file.store.internal.example/thumbnail/";
	public static final String HTTPS_THUMBNAIL_SERVER_URL_BASE = "https://ts.store-img.example/thumbnail/";
	public static final String THUMBNAIL_SERVER_URL_INTERNAL = "http://t1.store.example/thumbnail/";
	
	/**
	 * 2 * 1024 * 1024 = 2097152 bytes, the most any single upload POST carries; only the last
	 * slice of a file may be shorter.
	 */
	private static final int UPLOAD_SLICE_SIZE = 2 * 1024 * 1024; // 2M
	/**
	 * Holds copies of multipart uploads; the static initializer creates it if it is absent.
	 */
	private static final File saveFileTempDir = new File("/tmp/market/upload");
	private static final Logger LOG = LoggerFactory.getLogger(FileStorageUtils.class);
	/**
	 * One Random shared by every caller; it picks start indexes for the retry loops and the hosts
	 * for the random URL bases.
	 */
	private static final Random rand = new Random();
	private static final List<String> UPLOAD_URL_PREFIX_LIST = new ArrayList<String>();
	private static final List<String> DOWNLOAD_URL_PREFIX_LIST = new ArrayList<String>();
	private static final List<String> THUMBNAIL_URL_PREFIX_LIST = new ArrayList<String>();
	/**
	 * Set once the upload list is filled, and used as the bound for rand.nextInt and as the
	 * modulus in doUpload; a value of zero would make nextInt throw IllegalArgumentException and
	 * the modulus divide by zero.
	 */
	public static int        UPLOAD_URL_LIST_SIZE                   = 0;
	
    private static final String FILE_POST_FIELD     = "file";
	static
	{
		if (!saveFileTempDir.exists()) {
			saveFileTempDir.mkdirs();
		}
		UPLOAD_URL_PREFIX_LIST.add("http://u1.file.store.internal.example:8756");
		UPLOAD_URL_PREFIX_LIST.add("http://u2.file.store.internal.example:8756");
		
		DOWNLOAD_URL_PREFIX_LIST.add("http://f1.store.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f2.store.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f3.store.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f4.store.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f5.store.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f1.store-img.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f2.store-img.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f3.store-img.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f4.store-img.example");
		DOWNLOAD_URL_PREFIX_LIST.add("http://f5.store-img.example");
		
		THUMBNAIL_URL_PREFIX_LIST.add("http://t1.store.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t2.store.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t3.store.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t4.store.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t5.store.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t1.store-img.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t2.store-img.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t3.store-img.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t4.store-img.example");
		THUMBNAIL_URL_PREFIX_LIST.add("http://t5.store-img.example");
		
		// Must run after the adds above, since it records the final count of two upload servers.
		UPLOAD_URL_LIST_SIZE  = UPLOAD_URL_PREFIX_LIST.size();
	}
	
	
	/**
	 * Streams the file through SHA-1 in 4096-byte chunks and returns the raw 20-byte digest; a
	 * null argument fails Validate.notNull with IllegalArgumentException.
	 */
	public static byte[] getFileSha1Digest( File fileName )
		throws
		IllegalArgumentException,
		NoSuchAlgorithmException,
		IOException
	{
		Validate.notNull(fileName, "fileName is null");
		MessageDigest md = MessageDigest.getInstance("SHA1");

		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(fileName);
			byte[] buffer = new byte[4096];
			while (true)
			{
				int readCount = inStream.read(buffer);
				if (readCount == -1) {
					break;
				}
				// Only readCount bytes are hashed, because the last read usually fills only part
				// of the buffer.
				md.update(buffer, 0, readCount);
			}
		}
		finally {
			// Closing in finally releases the file handle even when a read throws midway.
			if (inStream != null) inStream.close();
		}

		return md.digest();
	}
	
	
	/**
	 * Turns each byte into two hex digits, high nibble first; a null array gives null and an empty
	 * array gives "".
	 */
	public static String getHex( byte[] raw )
	{
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw)
		{
			// Masking before the shift avoids sign extension: byte 0xA7 (-89) gives (b & 0xF0) >>
			// 4 = 10 → 'a' and b & 0x0F = 7 → '7', so "a7".
			hex.append(HEXES.charAt((b & 0xF0) >> 4))
			.append(HEXES.charAt((b & 0x0F)));
		}

		return hex.toString();
	}
	
	/**
	 * Gives 40 lowercase hex characters; doCheck sends this as the sha1 query value, and
	 * internalUpload builds its Session-ID from it.
	 */
	public static String getFileSha1sumString(File fileName)
		throws IllegalArgumentException, NoSuchAlgorithmException, IOException
	{
		return getHex(getFileSha1Digest(fileName));
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset; if MD5 is unavailable it returns "", which removeFile and recoverFile treat as
	 * failure.
	 */
	private static String getMD5(String sourceStr)
	{
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sourceStr.getBytes());
			byte b[] = md.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			for ( int offset = 0; offset < b.length; offset++) {
				i      = b[offset];
				// Maps a signed byte to 0–255 and pads to two digits: byte -1 becomes 255 → "ff",
				// and byte 5 becomes "0" + "5" = "05".
				if (i<0) i+=256;
				if (i<16) buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			result = buf.toString();
		}
		catch (NoSuchAlgorithmException e) {}
		
		return result;
	}
	
	public static String getRandomDownloadUrlBase() {
		// Draws a uniform index over the ten download hosts on each call, so repeated calls may
		// give different hosts.
		return DOWNLOAD_URL_PREFIX_LIST.get(rand.nextInt(DOWNLOAD_URL_PREFIX_LIST.size())) + "/download/";
	}
	
	public static String getRandomTempDownloadUrlBase() {
		// Always returns the single temporary server base; no random choice happens here.
		return TEMP_SERVER_URL_BASE + "/download/";
	}
	
	public static String getRandomThumbnailUrlBase() {
		// Same uniform draw as the download base, over the ten thumbnail hosts.
		return THUMBNAIL_URL_PREFIX_LIST.get(rand.nextInt(THUMBNAIL_URL_PREFIX_LIST.size())) + "/thumbnail/";	
	}

	public static String getRandomTempThumbnailUrlBase() {
		return TEMP_SERVER_URL_BASE + "/thumbnail/";	
	}
	
	public static String getRandomIssueUrlBase() {
		// Uses the download host list, but with the "/issue/" path.
		return DOWNLOAD_URL_PREFIX_LIST.get(rand.nextInt(DOWNLOAD_URL_PREFIX_LIST.size())) + "/issue/";
	}
	
	/**
	 * POSTs to url with no body and returns the HTTP status, or -1 if no status was obtained. The
	 * response body is read only for 2xx, and its lines are appended to the caller's buffer
	 * without line breaks. The buffer is never cleared here, so callers control whether answers
	 * pile up across attempts.
	 */
	public static int doHttpRequest( String url, StringBuffer bodyBuilder )
	{
		int status = -1;
		HttpClient client = null;
		PostMethod checkPost = null;
		try {
			client = new HttpClient();
			final HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
			// 30-second connect timeout and 600-second read timeout.
			params.setConnectionTimeout(30000);
			params.setSoTimeout(600000);
			
			try {
				checkPost = new PostMethod(url);
				status = client.executeMethod(checkPost);
				LOG.debug("http status:" + status);

				// Integer division groups statuses by class: 204 → 2, 404 → 4, and the failure
				// value -1 → 0.
				if (2 == status / 100) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(checkPost.getResponseBodyAsStream(), "UTF-8"));
					String data = null;
					while ((data = reader.readLine()) != null) {
						bodyBuilder.append(data);
					}
					LOG.debug("Response: {}", bodyBuilder.toString());
				}
			}
			catch (Exception e) {
				LOG.info("Failed to check {}", e);
			}
			finally {
				// Releasing returns the connection to the client's manager before the idle
				// connections are closed in the outer finally.
				if (checkPost != null) checkPost.releaseConnection();
			}
		}
		catch (Exception e) {
			LOG.error("{}", e);
		}
		finally {
			if (client != null) {
				client.getHttpConnectionManager().closeIdleConnections(0);
			}
		}
		return status;
	}
	

	/**
	 * 查看文件是否存在
	 */
	public static boolean fileExist( String exloc )
	{
		boolean succeed = false;
		// The starting server is random, so load spreads across the upload servers; the loop then
		// visits each server at most once.
		final int startIndex = rand.nextInt(UPLOAD_URL_LIST_SIZE);
		
		int index = startIndex;
		while (true)
		{
			String fileExistUri = UPLOAD_URL_PREFIX_LIST.get(index) + STORE_SERVER_FILE_EXIST_URI_SUFFIX;
			// Encodes exloc but keeps its slashes, then turns every "/" into "&id=": "abc/def"
			// becomes "?channel=abc&id=def", and "a/b/c" becomes "?channel=a&id=b&id=c".
			String fileExLoc = URLEncoder.encode(exloc, StandardCharsets.UTF_8).replace("%2F", "/");
			fileExLoc = new StringBuffer(fileExLoc).insert(0, "?channel=").toString().replace("/", "&id=");
			String fileExistUrl =  fileExistUri + fileExLoc;
			
			StringBuffer bodyBuilder = new StringBuffer();
			int status = doHttpRequest(fileExistUrl, bodyBuilder);
			// Only 2xx with a non-empty body means the file exists. A 4xx stops at once with
			// false. Any other status, including 2xx with an empty body or -1, moves on to the
			// next server.
			if (2 == status/100) {
				if (bodyBuilder.length() != 0) {
					succeed = true;
					break;
				}
			}
			else if (4 == status/100) {
				succeed = false;
				break;
			}
			else {
				LOG.debug("Can not connect to the server {} return code {}", UPLOAD_URL_PREFIX_LIST.get(index), status);
			}
			// Wraps to zero and stops on returning to the start: with two servers and start 1, it
			// tries 1, then 0, then stops.
			if (++index >= UPLOAD_URL_LIST_SIZE) {
				index = 0;
			}
			if (index == startIndex) {
				break;
			}
		}
		return succeed;
	}
	
	/**
	 * 在服务器段检查文件是否存在
	 */
	private static boolean doCheck(String path, String channel, boolean tmpUpload, StringBuffer bodyBuilder)
	{
		File file = null;
		String sha1 = null;
		try {
			file = new File(path);
			LOG.debug("Check file {}, local file exists: {}}", path, file.exists());
			// File.length() is 0 for a file that does not exist as well as for an empty one, so
			// both return false here.
			if (0L == file.length()) {
				LOG.debug("Checking file is empty {}", path);
				return false;
			}

			sha1 = getFileSha1sumString(file);
		}
		catch (Exception e) {
			LOG.error("{}", e);
			return false;
		}
		
		final int startIndex = rand.nextInt(UPLOAD_URL_LIST_SIZE);
		
		int index = startIndex;
		boolean found = false;
		while (true)
		{
			String checkUriPrefix = null;
			// In temporary mode every attempt goes to the same temporary server, but index still
			// advances, so the loop still ends after UPLOAD_URL_LIST_SIZE attempts.
			if (tmpUpload) {
				checkUriPrefix = TEMP_SERVER_URL_BASE;
			}
			else {
				checkUriPrefix = UPLOAD_URL_PREFIX_LIST.get(index);
			}
			String checkUri = checkUriPrefix + STORE_SERVER_CHECK_URI_SUFFIX;
			// The channel is put into the query as given, without URL encoding.
			String checkUrl =  checkUri + "?channel=" + channel + "&sha1=" + sha1;
			
			int status = doHttpRequest(checkUrl, bodyBuilder);
			if (2 == status/100) {
				// bodyBuilder is shared across attempts; a 2xx with an empty body leaves it empty,
				// so the next attempt's body is the only content it gets.
				if (bodyBuilder.length() != 0) {
					found = true;
					break;
				}
			}
			else if (4 == status/100) {
				found = true;
				break;
			}
			else {
				LOG.debug("Can not connect to the server {} return code {}", UPLOAD_URL_PREFIX_LIST.get(index), status);
			}
			if (++index >= UPLOAD_URL_LIST_SIZE) {
				index = 0;
			}
			if (index == startIndex) {
				break;
			}
		}
		return found;
	}
	
	/**
	 * Throws on an empty file, hashes the content, and tries internalUpload on each server in
	 * turn, starting at one chosen from the hash. The first non-null reply is returned as a
	 * String; if every server fails, it throws HttpException.
	 */
	private static String doUpload( String path, String channel, boolean tmpUpload, ProgressCallback callback)
		throws
		HttpException,
		IOException,
		IllegalArgumentException,
		NoSuchAlgorithmException
	{
		File file = new File(path);
		LOG.debug("Upload file {}, local file exists: {}}", path, file.exists());
		if (0L == file.length()) {
			throw new NoSuchAlgorithmException("Upload file failed for empty file.");
		}
		
		String sha1 = getFileSha1sumString(file);
		// Identical content always starts at the same server: a hashCode of -7 with two servers
		// gives 7 % 2 = 1.
		int startIndex = Math.abs(sha1.hashCode()) % UPLOAD_URL_LIST_SIZE;
		
		int index = startIndex;
		StringBuffer bodyBuilder = null;
		while (true)
		{
			String uploadUriPrefix = null;
			if (tmpUpload) {
				uploadUriPrefix = TEMP_SERVER_URL_BASE;
			}
			else {
				uploadUriPrefix = UPLOAD_URL_PREFIX_LIST.get(index);
			}
			String uploadUri = uploadUriPrefix + STORE_SERVER_UPLOAD_URI_SUFFIX;
			String uploadUrl =  uploadUri + "?channel=" + channel;

			// internalUpload returns null on any failed slice, and the next server then receives
			// the whole file again from byte 0.
			bodyBuilder = internalUpload(file, uploadUrl, sha1, callback);
			if (bodyBuilder != null) {
				break;
			}
			if (++index >= UPLOAD_URL_LIST_SIZE) {
				index = 0;
			}
			if (index == startIndex) {
				break;
			}
		}
		
		if (bodyBuilder == null) {
			throw new HttpException("Upload failed");
		}
		
		return bodyBuilder.toString();
	}
	
	/**
	 * Sends the file as consecutive slices in separate POSTs to one URL. Each slice carries a
	 * "bytes first-last/total" Content-Range and a shared Session-ID made of the SHA-1 and
	 * System.nanoTime(), so the slices of one attempt can be tied together. It returns the final
	 * slice's response body, or null if a slice fails.
	 */
	private static StringBuffer internalUpload( File file, String uploadUrl, String sha1, ProgressCallback callback)
		throws
		HttpException,
		IOException,
		IllegalArgumentException,
		NoSuchAlgorithmException
	{
		FileInputStream input = null;
		HttpClient client = null;
		PostMethod filePost = null;
		StringBuffer bodyBuilder = null;
		
		try {
			String name = file.getName();
			long total = file.length();
			LOG.debug("Total length: {}", total);
			
			byte[] buffer = null;
			input = new FileInputStream(file);
			client = new HttpClient();
			final HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
			params.setConnectionTimeout(30000);
			params.setSoTimeout(600000);
			
			String sessionId = sha1 + "-" + System.nanoTime();
			boolean eof = false;
			long prev = 0L;
			// Example with total 5000000: slices are 0-2097151 and 2097152-4194303; the third has
			// unalignedNext 6291456 ≥ total, so eof is set and it covers 4194304-4999999, which is
			// 805696 bytes.
			while (prev < total)
			{
				long unalignedNext = prev + UPLOAD_SLICE_SIZE;
				eof = unalignedNext >= total;
				// 实际读取不能超过最大大小
				if (eof) {
					unalignedNext = total;
				}
				long next = unalignedNext - 1;
				try {
					filePost = new PostMethod(uploadUrl);
					filePost.setRequestHeader("Content-Range", String.format("bytes %d-%d/%d", prev, next, total));
					filePost.setRequestHeader("Session-ID", sessionId);
					filePost.setRequestHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
					filePost.setRequestHeader("Content-Type", "application/octet-stream");

					LOG.debug("Upload range: {}", String.format("bytes %d-%d/%d", prev, next, total));
					int currentSliceSize = (int)(next - prev + 1L);
					// The first slice allocates the buffer, and a new one is made only when the
					// slice is shorter than the buffer. The whole array is the request entity, so
					// the short last slice gets an array of its exact size.
					if (buffer == null || buffer.length > currentSliceSize) {
						buffer = new byte[currentSliceSize];
					}
					input.read(buffer);
					filePost.setRequestEntity(new ByteArrayRequestEntity(buffer));
					
					int status = client.executeMethod(filePost);
					if (null != callback)
					{
						// Reports next/total capped at 1.0: the first slice above reports
						// 2097151/5000000 ≈ 0.419, and the last reports 4999999/5000000, just
						// under 1.0. The report happens before the status check.
						callback.report(Math.min(1.0D, (double)next / (double)total));
					}
					LOG.debug("Upload status:" + status);
					
					// A non-2xx slice throws here and is caught below, which returns null so
					// doUpload moves to the next server.
					if (2 != status/100)
						throw new HttpException("Upload failed for file " + name + "(status: " + status + ")");
					

					// The body is read only for the last slice unless debug logging is on; each
					// read replaces bodyBuilder, so the returned value is always the last slice's
					// reply.
					if (eof || LOG.isDebugEnabled()) {
						bodyBuilder = new StringBuffer();
						BufferedReader reader = null;
						String data = null;
						try {
							reader = new BufferedReader(new InputStreamReader(filePost.getResponseBodyAsStream(), "UTF-8"));
							while ((data = reader.readLine()) != null)
							{
								bodyBuilder.append(data);
							}
						}
						finally
						{
							if (reader != null) {								
								reader.close();
							}
						}
						LOG.debug("Response: {}", bodyBuilder.toString());
					}
				}
				catch (Exception e)
				{
					LOG.info("Failed to upload {}", e);
					// Returning here still runs the outer finally, which closes idle connections
					// and the file stream.
					return null;
				}
				finally {
					if (filePost != null) {
						filePost.releaseConnection();
						filePost = null;
					}
				}
				// Advancing by the full slice size makes prev ≥ total after the eof slice, which
				// ends the loop.
				prev += UPLOAD_SLICE_SIZE;
			}
		}
		catch (Exception e)
		{
			// Errors outside the per-slice block, such as opening the file, are only logged;
			// bodyBuilder is then returned as it stands.
			LOG.error("{}", e);
		}
		finally
		{
			if (client != null)
			{
				client.getHttpConnectionManager().closeIdleConnections(0);
			}
			if (input != null)
			{
				input.close();
			}
		}
		return bodyBuilder;
	}
	
	/**
	 * Returns the "exloc" of the first JSON element, taken either from the check body when the
	 * content is already stored or from the upload reply; it returns null and prints a message
	 * when the check fails.
	 */
	private static String checkAndUpload(String path, String channel, boolean tmpUpload, ProgressCallback callback)
		throws
		HttpException,
		IOException,
		IllegalArgumentException,
		NoSuchAlgorithmException
	{
		String internalUrl = null;
		StringBuffer uploadResult = new StringBuffer();
		if (doCheck(path, channel, tmpUpload, uploadResult)) {
			String result = uploadResult.toString();
			// An empty body after a successful check means no stored copy was reported, so the
			// file is uploaded.
			if (uploadResult.length() == 0) {
				result = doUpload(path, channel, tmpUpload, callback);
				if (result == null) {
					return internalUrl;
				}
			}
			
			LOG.debug("uploadResult: {}", result);
			JSONArray uploadResultList = JSONArray.fromObject(result);
			internalUrl = uploadResultList.getJSONObject(0).getString("exloc");
		}
		else {
			System.out.println("Check file failed");
		}
		return internalUrl;
	}
	
	/**
	 * Permanent upload with progress reporting; the result is the stored file's exloc, or null.
	 */
	public static String upload(String path, String channel, ProgressCallback callback)
		throws
		HttpException,
		IOException,
		IllegalArgumentException,
		NoSuchAlgorithmException
	{
		return checkAndUpload(path, channel, false, callback);
	}
	
	public static String upload(String path, String channel)
		throws
		HttpException,
		IOException,
		IllegalArgumentException,
		NoSuchAlgorithmException
	{
		return upload(path, channel, null);
	}
	
	/**
	 * Sends both the check and the upload to the temporary server, without progress reporting.
	 */
	public static String tempUpload(String path, String channel)
		throws
		HttpException,
		IOException,
		IllegalArgumentException,
		NoSuchAlgorithmException
	{
		return checkAndUpload(path, channel, true, null);
	}
	
	/**
	 * Copies the multipart stream into a temporary file and uploads it by path; a null file or
	 * size 0 gives null. The temporary file is deleted in finally whether the upload succeeds or
	 * throws.
	 */
	public static String upload(MultipartFile multipartFile, String channel)
		throws NoSuchAlgorithmException, IOException
	{
		if (multipartFile == null)
		{
			return null;
		}
		String filename = multipartFile.getOriginalFilename();
		long size = multipartFile.getSize();
		LOG.info("上传文件名称=[" + filename + "],大小=" + size);
		if (size == 0) {
			return null;
		}
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		File tempFile = null;
		try {
			inputStream = multipartFile.getInputStream();
			//按照当前时间和文件名称建立文件
			String baseName = new File(String.valueOf(filename)).getName();
			// The prefix adds the current millis and a random 0–999 to the base name, so it always
			// meets createTempFile's three-character minimum. The empty suffix adds no extension.
			tempFile = File.createTempFile(baseName + System.currentTimeMillis() + (long)(Math.random() * 1000), "", saveFileTempDir);
			tempFile.deleteOnExit();
			outputStream = new FileOutputStream(tempFile);
			byte[] b = new byte[512];
			// 循环读取文件流并写入文件
			while (size > 0) {
				int len = inputStream.read(b);
				if (len == -1) {
					break; // 上传文件异常
				}
				size -= len;
				outputStream.write(b, 0, len);
			}
			// Closed before upload so every byte is on disk before the file is hashed and read;
			// the second close in finally then has nothing left to do.
			outputStream.close();
			String serverPath = tempFile.getCanonicalPath();
			return upload(serverPath, channel);
		} catch (IllegalArgumentException e) {
			LOG.error("文件上传异常" , e);
			throw e;
		} catch (IOException e) {
			LOG.error("文件上传异常" , e);
			throw e;
		}
		catch (NoSuchAlgorithmException e) {
			LOG.error("文件上传异常" , e);
			throw e;
		}
		catch (Error e) {
			LOG.error("文件上传错误" , e);
			throw e;
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}
	
	
	/**
	 * Outcome of uploadFile: success is true only when a JSON reply was parsed, and the three
	 * strings come from its first element's "inloc", "exloc" and "sha1"; otherwise they stay null.
	 */
	public class FileStorageUtilsResult {
		public boolean success = false;
		public String internalUrl;
		public String externalUrl;
		public String sha1;
	}
	/**
	 * Runs the same check-then-upload flow as checkAndUpload against the permanent servers. It
	 * returns all three locations, not just exloc.
	 */
	public static FileStorageUtilsResult uploadFile(String filePath, String channel)
		throws
		HttpException,
		NoSuchAlgorithmException,
		IOException
	{
		StringBuffer uploadBuilder = new StringBuffer();
		// FileStorageUtilsResult is a non-static inner class, so creating one needs an enclosing
		// FileStorageUtils instance.
		FileStorageUtilsResult result = new FileStorageUtils().new FileStorageUtilsResult();
		if (doCheck(filePath, channel, false, uploadBuilder)) {
			String  upload = uploadBuilder.toString();
			if (uploadBuilder.length() == 0) {
				upload = doUpload(filePath, channel, false, null);
				if (upload == null) return result;
			}
			
			LOG.debug("上传返回： {}", upload);
			JSONArray uploadResult = JSONArray.fromObject(upload);
			result.success = true;
			result.internalUrl = uploadResult.getJSONObject(0).getString("inloc");
			result.externalUrl = uploadResult.getJSONObject(0).getString("exloc");
			result.sha1 = uploadResult.getJSONObject(0).getString("sha1");
		}
		else {
			System.out.println("Check file failed");
		}
		return result;
	}

	
	public static boolean removeFile( String exloc, String passwd )
	{
		boolean succeed = false;
		final int startIndex = rand.nextInt(UPLOAD_URL_LIST_SIZE);
		
		int index = startIndex;
		// Takes the text after the last "/": "ch/abc123" gives "abc123", and an exloc ending in
		// "/" gives "" and is rejected. A null exloc or passwd throws NullPointerException.
		String fileId = exloc.substring(exloc.lastIndexOf("/") + 1);
		if (fileId.length() == 0) {
			LOG.debug("Invalid file exloc: {}", exloc);
			return false;
		}
		if (passwd.length() == 0) {
			LOG.debug("Invalid password: {}", passwd);
			return false;
		}
		// The signature is the MD5 hex of fileId followed by passwd, sent as the sig parameter.
		String signature = getMD5(fileId + passwd);
		if (signature.length() == 0) {
			LOG.debug("Failed to get signature");
			return false;
		}
		while (true)
		{
			String fileRemoveUri = UPLOAD_URL_PREFIX_LIST.get(index) + STORE_SERVER_REMOVE_URI_SUFFIX;
			// sig is appended before slashes become "&id=", which is harmless because hex contains
			// no "/": "ch/abc" becomes "?channel=ch&id=abc&sig=" plus the MD5.
			String fileExLoc = URLEncoder.encode(exloc, StandardCharsets.UTF_8).replace("%2F", "/") + "&sig=" + signature;
			fileExLoc = new StringBuffer(fileExLoc).insert(0, "?channel=").toString().replace("/", "&id=");
			String fileRemoveUrl =  fileRemoveUri + fileExLoc;
			
			StringBuffer bodyBuilder = new StringBuffer();
			int status = doHttpRequest(fileRemoveUrl, bodyBuilder);
			// Same outcome rules as fileExist: 2xx with a body succeeds, 4xx fails at once, and
			// anything else tries the next server.
			if (2 == status/100) {
				if (bodyBuilder.length() != 0) {
					succeed = true;
					break;
				}
			}
			else if (4 == status/100) {
				succeed = false;
				break;
			}
			else {
				LOG.debug("Can not connect to the server {} return code {}", UPLOAD_URL_PREFIX_LIST.get(index), status);
			}
			
			if (++index >= UPLOAD_URL_LIST_SIZE) {
				index = 0;
			}
			if (index == startIndex) {
				break;
			}
		}
		return succeed;
	}
	
	
	/**
	 * Mirrors removeFile, including validation, signing and the retry rules, but calls the recover
	 * endpoint.
	 */
	public static boolean recoverFile( String exloc, String passwd )
	{
		boolean succeed = false;
		final int startIndex = rand.nextInt(UPLOAD_URL_LIST_SIZE);
		
		int index = startIndex;
		String fileId = exloc.substring(exloc.lastIndexOf("/") + 1);
		if (fileId.length() == 0) {
			LOG.debug("Invalid file exloc: {}", exloc);
			return false;
		}
		if (passwd.length() == 0) {
			LOG.debug("Invalid password: {}", passwd);
			return false;
		}
		String signature = getMD5(fileId + passwd);
		if (signature.length() == 0) {
			LOG.debug("Failed to get signature");
			return false;
		}
		while (true)
		{
			String fileRecoverUri = UPLOAD_URL_PREFIX_LIST.get(index) + STORE_SERVER_RECOVER_URI_SUFFIX;
			String fileExLoc = URLEncoder.encode(exloc, StandardCharsets.UTF_8).replace("%2F", "/") + "&sig=" + signature;
			fileExLoc = new StringBuffer(fileExLoc).insert(0, "?channel=").toString().replace("/", "&id=");
			String fileRecoverUrl =  fileRecoverUri + fileExLoc;
			
			StringBuffer bodyBuilder = new StringBuffer();
			int status = doHttpRequest(fileRecoverUrl, bodyBuilder);
			if (2 == status/100) {
				if (bodyBuilder.length() != 0) {
					succeed = true;
					break;
				}
			}
			else if (4 == status/100) {
				succeed = false;
				break;
			}
			else {
				LOG.debug("Can not connect to the server {} return code {}", UPLOAD_URL_PREFIX_LIST.get(index), status);
			}
			
			if (++index >= UPLOAD_URL_LIST_SIZE) {
				index = 0;
			}
			if (index == startIndex) {
				break;
			}
		}
		return succeed;
	}
	
	/**
	 * Command-line driver: args[0] picks the action and args[1] is the target, and every action
	 * uses the fixed channel string shown. Any Throwable is printed rather than rethrown.
	 */
	public static void main(String[] args)
	{
		try {
			String action = "";
			if (args.length > 0) {
				action = args[0];
			}
			// With no arguments the action is "", which matches no branch and prints the usage
			// line.
			if (action.equals("upload") || action.equals("tmp_upload"))
			{
				if (args.length > 1)
				{
					String target = args[1];
					System.out.println("Uploading file: " + target);
					if (action.equals("tmp_upload")) {
						System.out.println(tempUpload(target, "GurzrZnexrg"));
					}
					else {
						System.out.println(upload(target, "GurzrZnexrg", new ProgressCallback()
						{
							public void report(double percent)
							{
								System.out.println(percent);
							}
						}));
						
						// After the plain upload, the same file is also passed to
						// FileUploader.uploadToPrivateStorage, and the result's file id, size and
						// hex SHA-1 are printed.
						FileUploader.UploadingResult  result = new FileUploader().uploadToPrivateStorage(target, "GurzrZnexrg");
						System.out.println(result.internalFileId);
						System.out.println(result.size);
						System.out.println(getHex(result.sha1));
					
					}
				}
				else {
					System.out.println("Please specified the uploaded target");
				}
			}
			else if (action.equals("file_exist")) {
				if (args.length > 1) {
					String internalFileid = args[1];
					System.out.println(internalFileid);
					if (fileExist(internalFileid))
					{
						System.out.println("File exist");
					}
					else {
						System.out.println("File not exist");
					}
				}
				else {
					System.out.println("Please specified the internal fileid, e.g channel/fileid");
				}
			}
			else if (action.equals("file_check") || action.equals("tmp_file_check"))
			{
				if (args.length > 1)
				{
					String target = args[1];
					StringBuffer bodyBuilder = new StringBuffer();
					boolean tmpUpload = action.equals("tmp_file_check");
					// An empty body after a true check means no stored copy was reported; a
					// non-empty body is the stored file's JSON.
					if (doCheck(target, "GurzrZnexrg", tmpUpload, bodyBuilder)) {
						if (bodyBuilder.length() == 0) {
							System.out.println("Check file succeed and file not exist");
						}
						else {
							System.out.println(bodyBuilder.toString());
							System.out.println("Check file succeed and file exist");
						}
					}
					else {
						System.out.println("Check file failed");
					}
				}
				else {
					System.out.println("Please specified the target and channel");
				}
			}
			else if (action.equals("remove")) {
				if (args.length > 1)
				{
					String target = args[1];
					if (removeFile(target, "GurzrZnexrg")) {
						System.out.println("Remove file succeed");
					}
					else {
						System.out.println("remove file failed");
					}
				}
				else {
					System.out.println("Please specified the target and channel");
				}
			}
			else if (action.equals("recover")) {
				if (args.length > 1)
				{
					String target = args[1];
					if (recoverFile(target, "GurzrZnexrg")) {
						System.out.println("recover file succeed.");
					}
					else {
						System.out.println("recover file failed");
					}
				}
				else {
					System.out.println("Please specified the target and channel");
				}
			}
			else {
				System.out.println("Please specified the action, e.g upload, file_exist, file_check, tmp_upload, tmp_file_check, remove, recover");
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Receives a fraction from 0.0 up to 1.0 after each slice's POST returns during a permanent
	 * upload.
	 */
	public interface ProgressCallback
	{
		void report( double percent );
	}
}
