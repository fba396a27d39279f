/*
 * Implements dictionary lookup on top of a DictEngine: init builds the engine from directories
 * under a root, and translateWord and pronounceWord hand a trimmed, lower-cased word to the engine
 * together with a ResultCallback. The callback branches on the command code it receives: for 0 it
 * parses the JSON reply into a DictParaphrasisInfo through parseParaphrasis and its helpers and
 * notifies the listener, for 1 it decodes Base64 audio, writes it to voicePath and plays it with
 * MediaPlayer. The engine and the directory fields are shared state set by init; until init has
 * built the engine, lookups do nothing. Exceptions are caught and dropped throughout, so failures
 * surface only as a missing callback or a TranslateError.
 */
package com.torbedor.iReader.dict;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.dict.DictParaphrasisInfo.CCMeanInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.CCSpell;
import com.torbedor.iReader.dict.DictParaphrasisInfo.DictBxInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.DictCxsInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.DictYbsInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dictengine.DictEngine;
import enginecallback.EngineCallback;

/**
 * 
 * 查字典接口的实现
 */
public class DictServiceImpl implements DictService {

	private static final long accessKey = 0L; // placeholder
	private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String defaultXmlDir = externalStorageRoot + File.separator + "searchword/xml";
	private static final String defaultDictDir = externalStorageRoot + File.separator + "searchword/dict";
	private static final String defaultVoicePath = externalStorageRoot + File.separator + "searchword/voice/viki.amr";

	private String dictDir = defaultDictDir;
	private String xmlDir = defaultXmlDir;
	private String voicePath = defaultVoicePath;
	private boolean cToEEnabled = false;
	
	/**
	 * Null until initEngine constructs it; fetchVoice and queryTranslation check it and silently
	 * skip the lookup while it is null.
	 */
	private DictEngine searcher;

	@Override
	public void init(String dictRoot, boolean cToEEnabled) {
		this.cToEEnabled = cToEEnabled;
		this.dictDir = dictRoot + File.separator + "dict";
		this.xmlDir = dictRoot + File.separator + "xml";
		this.voicePath = dictRoot + File.separator + "voice/viki.amr";
		initEngine();
	}

	@Override
	public String icibaSearchUrl(String word) {
		return String.format("http://wap.iciba.com/cword/%s", Uri.encode((word == null ? "" : word).trim()));
	}

	@Override
	public String baikeSearchUrl(String word) {
		return String.format("http://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode((word == null ? "" : word)
				.trim()));
	}

	@Override
	public void translateWord(String word, TranslateWordListener listener) {
		queryTranslation(word, listener);
	}

	@Override
	public void pronounceWord(String word) {
		fetchVoice(word);
	}

	private void initEngine() {
		// If the constructor throws, searcher stays null; if a later step throws, the already
		// assigned engine is kept. In both cases the exception is swallowed.
		try {
			searcher = new DictEngine(APP.getAppContext());

			// 设置字典目录
			searcher.init(xmlDir, dictDir, accessKey, false);
			searcher.setOption(false);
		} catch (Exception e) {
		}
	}

	private void fetchVoice(String word) {
		// A null word throws inside the try and is dropped. The callback has no listener, so only
		// its command 1 branch can act on the reply, by saving and playing audio.
		try {
			if (null != searcher) {
				searcher.search(word.trim().toLowerCase(), 1, 0, null, -1, new ResultCallback(null));
			}
		} catch (Exception e) {
		}

	}

	private void saveAndPlayVoice(JSONObject json, String result) {
		String voice_data = "";

		File voiceFile;
		// A missing "voice_data" key makes getString throw and returns before the file is touched.
		// An existing file is deleted so the new audio replaces it; otherwise its parent directory
		// is created.
		try {
			voice_data = json.getString("voice_data");

			voiceFile = new File(voicePath);
			if (voiceFile.exists()) {
				voiceFile.delete();
			} else {
				// 创建上级目录，而不是把文件路径本身建成目录
				File parentDir = voiceFile.getParentFile();
				if (parentDir != null) {
					parentDir.mkdirs();
				}
			}

		} catch (Exception e) {
			return;
		}

		// The audio is Base64-decoded with default flags and written out; a write failure is
		// swallowed and playback is still attempted, and the player step then catches its own
		// failure.
		try {
			FileOutputStream fos = new FileOutputStream(voiceFile);
			byte[] tmpVoiceData = null;
			tmpVoiceData = Base64.decode((voice_data.getBytes("ascii")), 0);
			fos.write(tmpVoiceData);
			fos.flush();
			fos.close();
		} catch (Exception e) {
		}
		MediaPlayer player = null;
		try {
			// A new player is made per call and released when playback completes or fails.
			player = new MediaPlayer();
			player.reset();
			player.setDataSource(voicePath);
			// prepare() blocks until the file is ready, which lets start() follow directly.
			player.prepare();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			if (player != null) {
				player.release();
			}
		}
	}

	private void queryTranslation(String word, TranslateWordListener listener) {
		// The listener is only ever called from ResultCallback, so if searcher is null or search
		// throws (for example on a null word) the listener hears nothing. The fifth argument is -1
		// when cToEEnabled is set and 1 otherwise.
		try {
			if (null != searcher) {
				searcher.search(word.trim().toLowerCase(), 0, 1, null, cToEEnabled ? -1 : 1, new ResultCallback(listener));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null for an empty reply, for any status other than 1 (a missing status counts as 0)
	 * and for any JSON error; ResultCallback turns that null into TranslateError. A status 1 reply
	 * with neither "baseInfo" nor "cc_mean" still yields a non-null info whose fields are all
	 * null.
	 */
	private DictParaphrasisInfo parseParaphrasis(String result) {
		if (TextUtils.isEmpty(result)) {
			return null;
		}

		DictParaphrasisInfo info = new DictParaphrasisInfo();

		try {
			JSONObject json = new JSONObject(result);
			int state = json.optInt("status", 0);

			if (state == 1) {

				JSONObject message = json.getJSONObject("message");

				JSONObject baseInfo = message.optJSONObject("baseInfo");
				if (baseInfo != null) {
					// When baseInfo is present, "symbols" is required: its absence throws and the
					// whole parse returns null. Entries that are not objects are skipped, so
					// mYbsInfos can be shorter than the array, or empty.
					JSONArray symbols = baseInfo.getJSONArray("symbols");
					LinkedList<DictYbsInfo> dictYbsInfos = new LinkedList<DictYbsInfo>();
					for (int index = 0; index < symbols.length(); ++index) {
						// Inner classes need an enclosing instance; a throwaway
						// DictParaphrasisInfo supplies it and is not the info being returned.
						DictYbsInfo ybsInfo = new DictParaphrasisInfo().new DictYbsInfo();
						JSONObject jobj = symbols.optJSONObject(index);
						if (jobj != null) {
							parseSymbol(jobj, ybsInfo);
							JSONArray parts = jobj.optJSONArray("parts");
							if (parts != null)
								parseParts(parts, ybsInfo);

							dictYbsInfos.add(ybsInfo);
						}
					}

					info.mYbsInfos = dictYbsInfos.toArray(new DictYbsInfo[0]);

					JSONObject exchange = baseInfo.optJSONObject("exchange");
					if (exchange != null) {
						parseExchange(exchange, info);
					}
				}
				
				// 解析汉字信息
				JSONObject ccMean = message.optJSONObject("cc_mean");
				if ( null != ccMean )
				{
					parseCcMean(ccMean, info);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return info;
	}

	
	private void parseCcMean(JSONObject json, DictParaphrasisInfo info) throws JSONException
	{

		CCMeanInfo ccInfo = new DictParaphrasisInfo().new CCMeanInfo();
		ccInfo.mType = json.getInt("type");
		ccInfo.mRadical = json.optString("radical");
		ccInfo.mCompose = json.optString("compose");
		ccInfo.mStrokes = json.optString("strokes");
		ccInfo.mWord = json.optString("word");
		ccInfo.mWubi = json.optString("wubi");
		ccInfo.mStructure = json.optString("structure");
		
		JSONArray spellArray = json.optJSONArray("spells");
		if ( null != spellArray )
		{
			ccInfo.mSpells = parseSpells(spellArray);
		}
		
		info.mCCInfo = ccInfo;
	}
	
	private CCSpell [] parseSpells(JSONArray spellArray) throws JSONException
	{
		LinkedList<CCSpell> spellList = new LinkedList<DictParaphrasisInfo.CCSpell>();
		for( int index = 0; index < spellArray.length(); ++index )
		{
			CCSpell spell = new DictParaphrasisInfo().new CCSpell();
			JSONObject object = spellArray.getJSONObject(index);
			
			spell.mSpell = object.optString("spell");
			spell.mPhrase = object.optString("phrase");
			
			JSONArray meanArray = object.optJSONArray("means");
			if ( null != meanArray && meanArray.length() > 0 )
			{
				spell.mMeans = new String[meanArray.length()];
				for( int mIndex = 0; mIndex < meanArray.length(); ++mIndex)
				{
					spell.mMeans[mIndex] = meanArray.getString(mIndex);
				}
			}
			
			spell.mAntonym = object.optString("antonym");
			spell.mSynonym = object.optString("synonym");
			
			JSONArray wordsArray = object.optJSONArray("words");
			if ( null != wordsArray && wordsArray.length() > 0 )
			{
				spell.mWords = new String[wordsArray.length()];
				for( int wIndex = 0; wIndex < wordsArray.length(); ++wIndex)
				{
					spell.mWords[wIndex] = wordsArray.getString(wIndex);
				}
			}
			
			spell.mSentences = object.optString("sentences");
			spell.mUsage = object.optString("usage");
			
			spellList.add(spell);
		}
		
		
		return spellList.toArray(new CCSpell[0]);
	}
	
	private void parseSymbol(JSONObject symbol, DictYbsInfo ybsInfo) {
		// optString yields an empty string for a missing key, so these fields are never null once
		// parsed.
		ybsInfo.mKkFy = symbol.optString("ph_am");
		ybsInfo.mDjFy = symbol.optString("ph_en");
		ybsInfo.mCoFy = symbol.optString("word_symbol");
	}

	private void parseParts(JSONArray parts, DictYbsInfo ybsInfo) throws JSONException {
		// Unlike parseSpells, an empty "means" array gives a zero-length mJxs; only a missing one
		// leaves it null. Each part must be an object, else the exception aborts the whole parse.
		LinkedList<DictCxsInfo> cxsList = new LinkedList<DictCxsInfo>();
		for (int index = 0; index < parts.length(); ++index) {
			DictCxsInfo dictCxsInfo = new DictParaphrasisInfo().new DictCxsInfo();
			JSONObject part = parts.getJSONObject(index);
			dictCxsInfo.mCx = part.optString("part");

			JSONArray mean = part.optJSONArray("means");
			if (mean != null) {
				LinkedList<String> jxsList = new LinkedList<String>();
				for (int i = 0; i < mean.length(); ++i) {
					String word = mean.getString(i);
					jxsList.add(word);
				}

				dictCxsInfo.mJxs = jxsList.toArray(new String[0]);
			}
			cxsList.add(dictCxsInfo);
		}

		ybsInfo.mCxsInfo = cxsList.toArray(new DictCxsInfo[0]);
	}

	private void parseExchange(JSONObject exchange, DictParaphrasisInfo info) throws JSONException {
		// Every form key is optional; missing ones end up as empty strings through
		// joinExchangeWords.
		DictBxInfo bxInfo = new DictParaphrasisInfo().new DictBxInfo();
		bxInfo.mPast = joinExchangeWords(exchange, "word_past");
		bxInfo.mIng = joinExchangeWords(exchange, "word_ing");
		bxInfo.mDone = joinExchangeWords(exchange, "word_done");
		bxInfo.mThird = joinExchangeWords(exchange, "word_third");
		bxInfo.mPl = joinExchangeWords(exchange, "word_pl");
		bxInfo.mEr = joinExchangeWords(exchange, "word_er");
		bxInfo.mEst = joinExchangeWords(exchange, "word_est");

		info.mBxInfo = bxInfo;
	}

	/**
	 * Joins the array with "; " between elements: ["swam","swum"] gives "swam; swum", a single
	 * element comes back as is, and a missing or empty array gives "".
	 */
	private String joinExchangeWords(JSONObject exchange, String key) throws JSONException {
		JSONArray words = exchange.optJSONArray(key);
		String combined = "";
		if (words != null && words.length() > 0) {
			StringBuffer sb = new StringBuffer();
			// All but the last element get a trailing separator; the last is appended alone so
			// none trails the result.
			for (int index = 0; index < words.length() - 1; ++index) {
				sb.append(words.get(index)).append("; ");
			}
			sb.append(words.get(words.length() - 1));
			combined = sb.toString();
		}
		return combined;
	}

	/**
	 * Routes engine replies by command code; one instance is made per search and carries that
	 * search's listener, which may be null.
	 */
	private class ResultCallback implements EngineCallback {

		private final TranslateWordListener listener;

		public ResultCallback(TranslateWordListener listener) {
			this.listener = listener;
		}

		@Override
		public void onResult(Object obj, int _cmd) {
			// Command 0 is a translation reply; a null or non-String result notifies no one, and
			// with a null listener the parsed info is discarded.
			if (_cmd == 0) {
				if (obj != null && obj instanceof String) {
					DictParaphrasisInfo info = parseParaphrasis((String) obj);
					if (listener != null) {
						if (info == null) {
							listener.TranslateError();
						} else {
							listener.TranslateOk(info);
						}
					}
				}
			} else if (1 == _cmd) {
				if (obj != null && obj instanceof String) {
					String result = (String) obj;
					try {
						// Status 0 ends quietly; a missing "status", "message", "baseInfo" or
						// "type" throws JSONException, which is only printed. "type" is read from
						// the top-level object, and only type 2 plays audio.
						JSONObject json = new JSONObject(result);
						int state = json.getInt("status");
						if (0 == state) {
							return;
						}

						JSONObject message = json.getJSONObject("message");
						JSONObject baseInfo = message.getJSONObject("baseInfo");
						int type = json.getInt("type");
						if (2 == type) {
							saveAndPlayVoice(baseInfo, result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

}
