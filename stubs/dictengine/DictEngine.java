package dictengine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import enginecallback.EngineCallback;

/**
 * Stand-in for the native offline dictionary dictengine.DictEngine (its library and word data are
 * not available). It looks a word up in a plain word list "dict.txt" in the dictionary folder, one
 * "word<TAB>part<TAB>meaning" a line, and answers in the engine's JSON: status 1 with the word's
 * parts and meanings, or status 0 when the word is not in the list. Voice (cmd 1) is never found.
 */
public class DictEngine {
	private String mDictDir;

	public DictEngine(Context context) {
	}

	public void init(String xmlDir, String dictDir, long accessKey, boolean flag) {
		mDictDir = dictDir;
	}

	public void setOption(boolean option) {
	}

	public void search(String word, int cmd, int flag, String extra, int direction, EngineCallback callback) {
		JSONObject result = new JSONObject();
		try {
			JSONArray parts = cmd == 0 ? lookUp(word) : new JSONArray();
			result.put("status", parts.length() > 0 ? 1 : 0);
			if (parts.length() > 0) {
				JSONObject symbol = new JSONObject().put("parts", parts);
				JSONObject baseInfo = new JSONObject().put("symbols", new JSONArray().put(symbol));
				result.put("message", new JSONObject().put("baseInfo", baseInfo));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		callback.onResult(result.toString(), cmd);
	}

	private JSONArray lookUp(String word) throws Exception {
		JSONArray parts = new JSONArray();
		File list = new File(mDictDir, "dict.txt");
		if (!list.isFile()) {
			return parts;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(list), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split("\t");
				if (f.length >= 3 && f[0].equalsIgnoreCase(word)) {
					parts.put(new JSONObject().put("part", f[1]).put("means", new JSONArray().put(f[2])));
				}
			}
		} finally {
			in.close();
		}
		return parts;
	}
}
