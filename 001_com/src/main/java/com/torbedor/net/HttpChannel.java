/*
 * Adds a file-backed response cache and a DNS step to the base HTTP client. requestWithCache,
 * requestWithCacheAsync and postWithCache store their flag bits in requestType2 and build
 * cacheKey. They may hand a cached body to the listener as event 5, then decide whether to hit the
 * network. Every network result passes through the CacheListener proxy, which forwards it to the
 * caller's listener and, when FLAG_CACHE_WRITE is set, stores event 5 or 6 payloads and flushes on
 * event 0. Each request URL is resolved through DnsManager, and rewriteUrl converts it to https
 * unless ignoreHttpsConf is set.
 */
package com.torbedor.net;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import dns.DnsManager;

/**
 * url的解析都要放在HttpChannel里做，解析成IP
 * 在基础http客户端上增加了缓存访问和https支持，作为走网络的主类使用
 */
public class HttpChannel extends HttpClientBase {
	
	/**
	 * 读取本地缓存
	 */
	public static final int FLAG_CACHE_READ		= 0x01;
	/**
	 * 始终进行网络请求
	 */
	public static final int FLAG_NET_REQUEST	= 0x02;
	/**
	 * 有缓存就不走网络，没缓存走网络
	 */
	public static final int FLAG_CACHE_ELSE_NET	= 0x04;
	/**
	 * 访问后是否存储请求结果到本地
	 */
	public static final int FLAG_CACHE_WRITE	= 0x08;

	/**
	 * Created by checkCache only when FLAG_CACHE_READ is set, otherwise created lazily by the
	 * proxy on the first write.
	 */
	private ResponseCache cache;
	private CacheValidator cacheValidator;
	/**
	 * Flags of the latest request call, read later by CacheListener to decide whether results are
	 * written to the cache.
	 */
	private int requestType2 = 0;
	private String cacheKey = "";
	private boolean ignoreHttpsConf = false;
	
	/**
	 * 请求方式
	 */
	public enum CacheMode {
		/**先读缓存，再请求网络*/
		CACHE_THEN_NET,
		/**有缓存读缓存，没缓存请求网络*/
		CACHE_ELSE_NET,
		/**只读缓存*/
		CACHE_ONLE,
		/**只请求网络*/
		NET_ONLY;
		
		/**
		 * Returns a combination of the FLAG_ bits: default 11 is read, net and write (1+2+8), 1 is
		 * read only, 10 is net and write, and 13 is read, cache-else-net and write.
		 */
		public int getRequstType() {
			int requestType = 11;
			switch (this) {
			case CACHE_ONLE:
				requestType = 1;
				break;
			case NET_ONLY:
				requestType = 10;
				break;
			case CACHE_ELSE_NET:
				requestType = 13;
				break;
			case CACHE_THEN_NET:
			default:
				break;
			}
			return requestType;
		}
	}
	
	@Override
	protected HttpLogger createLogger() {
		return new HttpLogger() {
			
			@Override
			public void info(String tag, String log) {
				LOG.I(tag, log);
			}
			
			@Override
			public void error(String tag, String log) {
				LOG.E(tag, log);
			}
		};
	}
	
	@Override
	protected NetworkState createNetworkState() {
		return new NetworkState() {
			
			@Override
			public int getNetworkType() {
				return Device.getNetType();
			}
		};
	}
	
	/**
	 * 带缓存参数的get请求
	 * @param url
	 * @param requestType 请求方式
	 * @param cacheVersion 缓存版本，参与缓存key
	 */
	public void requestWithCache(String url, int requestType, int cacheVersion) {
		requestType2 = requestType;
		boolean readed = checkCache(url, requestType, cacheVersion, "");
		// Goes to the network when FLAG_NET_REQUEST is set, even after a cache hit, or when
		// FLAG_CACHE_ELSE_NET is set and no usable cache was found. For example, with 13 and a
		// valid cache, 13&2 is 0 and readed is true, so no request is made.
		if ((requestType2 & FLAG_NET_REQUEST) == FLAG_NET_REQUEST ||
				((requestType2 & FLAG_CACHE_ELSE_NET) == FLAG_CACHE_ELSE_NET && !readed)) {
			// 如果读取了缓存，就不再访问网络
			get2(url);
		}
		
	}
	
	/**
	 * 带缓存参数的getIdentity请求
	 * @param url
	 * @param requestType 请求方式
	 * @param cacheVersion 缓存版本，参与缓存key
	 */
	public void requestWithCacheAsync(String url, int requestType, int cacheVersion) {
		requestType2 = requestType;
		// Same decision as requestWithCache, but the request is sent with getIdentity.
		boolean readed = checkCache(url, requestType, cacheVersion, "");
		if ((requestType & FLAG_NET_REQUEST) == FLAG_NET_REQUEST ||
				((requestType & FLAG_CACHE_ELSE_NET) == FLAG_CACHE_ELSE_NET && !readed)) {
			// 如果读取了缓存，就不再访问网络
			getIdentity(url);
		}
		
	}
	
	/**
	 * 带缓存参数的post请求
	 * @param url 请求地址
	 * @param postBytes Post请求参数
	 * @param requestType 请求方式
	 * @param cacheVersion 缓存版本，参与缓存key
	 */
	public void postWithCache(String url, byte[] postBytes, int requestType,
			int cacheVersion) {
		requestType2 = requestType;
		// 根据参数适配本地缓存
		boolean readed = checkCache(url, requestType, cacheVersion, "" + java.util.Arrays.hashCode(postBytes));
		if ((requestType2 & FLAG_NET_REQUEST) == FLAG_NET_REQUEST ||
				((requestType2 & FLAG_CACHE_ELSE_NET) == FLAG_CACHE_ELSE_NET && !readed)) {
			// 如果读取了缓存，就不再访问网络
			postBytes(url, postBytes);
		}
	}
	
	/**
	 * 根据入参读取本地适配缓存
	 * @param url
	 * @param requestType
	 * @param cacheVersion
	 * @param otherArg 附加到缓存key的参数
	 * @return 缓存是否可用
	 */
	private boolean checkCache(String url, int requestType, int cacheVersion, String otherArg) {
		boolean readed = false;
		// For example, a normalized URL, version 3 and an empty otherArg give a key ending in the
		// user name followed by "3".
		cacheKey = buildCacheKey(url) + cacheVersion + otherArg;
		if ((requestType & FLAG_CACHE_READ) == FLAG_CACHE_READ) {
			cache = new FileResponseCache(cacheKey);
			String cache2 = cache.read(); 
			// A null or empty read counts as a miss and leaves readed false.
			if (!TextUtils.isEmpty(cache2)) {
				if (cacheValidator != null && !cacheValidator.isCacheAvailable(cache2)) {
					readed = false;
				} else {
					readed = true;
				}
				// A cache entry rejected by the validator is deleted. An accepted entry is only
				// reported as usable and is not delivered here when a validator is set.
				if (!readed) {
					cache.remove();
				} else if (cacheValidator == null && listenerProxy.listener != null) {
					// 没有校验器接收缓存时，缓存作为结果交给监听者
					listenerProxy.listener.onHttpEvent(this, 5, cache2);
				}
			}
		}
		
		return readed;
	}
	
	/**
	 * Returns cache.getTime() for the cache object of the latest lookup or write, or 0 if none was
	 * created.
	 */
	public long isCanceled() {
		if (cache != null) {
			return cache.getTime();
		}
			return 0;
	}
	/**
	 * Proxy registered with the base client. It forwards every event unchanged and then applies
	 * the caching rules.
	 */
	class CacheListener implements HttpEventListener {

		HttpEventListener listener;

		public void setListener(HttpEventListener listener) {
			this.listener = listener;
		}

		@Override
		public void onHttpEvent(HttpClientBase http, int event, Object data) {
			if (listener != null) {
				listener.onHttpEvent(http, event, data);

				try {
					// Caching runs only after a non-null listener has been notified, and any
					// failure in it is logged rather than thrown.
					if ((event == 5 || event == 6)
							&& (requestType2 & FLAG_CACHE_WRITE) == FLAG_CACHE_WRITE) {
						if (cache == null) {
							cache = new FileResponseCache(cacheKey);
						}
						if (data instanceof String) {
							cache.write((String) data);
						} else if (data instanceof byte[]) {
							try {
								// Byte payloads are decoded as UTF-8 before storing, because the
								// cache holds strings.
								String cache2 = new String((byte[]) data, "UTF-8");
								cache.write(cache2);
							} catch (Throwable e) {
								LOG.e(e);
							}

						}
					} else if (event == 0) {
						if (cache != null) {
							cache.flush();
						}
					}
				} catch (Throwable e) {
					LOG.e(e);
				}
			}
		}

	}


	@Override
	public void setEventListener(HttpEventListener listener) {
		// The caller's listener is kept inside the proxy, and the proxy is what the base client
		// sees.
		listenerProxy.setListener(listener);
		super.setEventListener(listenerProxy);
	}
	
	/**
	 * 用户自定义缓存过期规则
	 * @param listener
	 */
	public void setCacheValidator(CacheValidator listener) {
		this.cacheValidator = listener;
	}

	private CacheListener listenerProxy = new CacheListener();


	/**
	 * 将URL处理成通用可以作为READER缓存的key
	 * @param url
	 * @return
	 */
	protected String buildCacheKey(String url) {
		StringBuilder strbKey = new StringBuilder();
		try {
			int position = url.indexOf("?");
			int length = url.length();
			// 获取url的主体部分拼接。
			String headUrl = position >= 0 ? url.substring(0, position) : url;
			strbKey.append(headUrl);
			strbKey.append("?");
			if (position > 0) {
				// 获取url的参数部分
				String partUrl = url.substring(position + 1, length);
				String[] paramsArray = partUrl.split("&");
				int size = paramsArray.length; 
				for (int i = 0; i < size; i++) {
					String itemString = paramsArray[i];
					// Prefix match, so any parameter starting with "usr", "rgt", "zysid" or
					// "zyeid" is dropped, whatever follows.
					if (itemString.startsWith("usr") || itemString.startsWith("rgt") || itemString.startsWith("zysid") || itemString.startsWith("zyeid")
							|| itemString.startsWith("p1=") || itemString.startsWith("p3=") || itemString.startsWith("p21=") || itemString.startsWith("timestamp=")
							|| itemString.startsWith("sign=") || itemString.startsWith("zysign=")) {
						// 排除所有动态参数
						continue;
					}
					strbKey.append(itemString);
					strbKey.append("&");
				}
			}
			//拼接登录信息
			strbKey.append(Account.getInstance().getUserName());
		} catch (Exception e) {
			// On any exception, the key falls back to the raw URL.
			strbKey.setLength(0);
			strbKey.append(url);
		}
		return strbKey.toString();
	}
	
	//dns 解析 
	@Override
	public void get2(String url) {
		// The cache key comes from the unresolved URL, because checkCache runs before this
		// resolution.
		url = DnsManager.getInstance().resolveUrl(url);
		super.get2(url);
	}

	@Override
	public void uploadFileWithData(String urlStr, byte[] data, String fileName) {
		urlStr = DnsManager.getInstance().resolveUrl(urlStr);
		super.uploadFileWithData(urlStr, data, fileName);
	}

	@Override
	public void postBytes(String url, byte[] data) {
		url = DnsManager.getInstance().resolveUrl(url);
		super.postBytes(url, data);
	}

	@Override
	public void getIdentity(String url) {
		url = DnsManager.getInstance().resolveUrl(url);
		super.getIdentity(url);
	}

	@Override
	public void postBytesWithoutEncoding(String url, byte[] data) {
		url = DnsManager.getInstance().resolveUrl(url);
		super.postBytesWithoutEncoding(url, data);
	}

	@Override
	public void head(String urlStr) {
		urlStr = DnsManager.getInstance().resolveUrl(urlStr);
		super.head(urlStr);
	}
	
	@Override
	public void postBytesSync(String url, byte[] data){
		url = DnsManager.getInstance().resolveUrl(url);
		super.postBytesSync(url, data);
	}


	@Override
	protected String rewriteUrl(String url) {
		// Unless ignoreHttpsConf is true, every URL passes through
		// UrlSchemeConverter.convertToHttps.
		return ignoreHttpsConf ? url : UrlSchemeConverter.convertToHttps(url);
	}

	/**
	 * 是否忽略https配置
	 * @param is 是否忽略https配置
	 */
	public void setIgnoreHttpsConf(boolean is) {
		this.ignoreHttpsConf = is;
	}
}
