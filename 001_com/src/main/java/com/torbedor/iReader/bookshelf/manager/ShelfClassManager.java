/*
 * Holds an in-memory set of keys marked with state 1, and reads and writes the list of bookshelf
 * classes kept as JSON in the general config. setState keeps only entries whose value is 1 and
 * reports the new count to ObserverRegistry after every call. The class list goes out through
 * saveShelfClasses and back through getShelfClasses as objects with className and classType.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.bookshelf.item.ShelfBookState;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.pop.item.ObserverRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShelfClassManager {
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_FIRST = 1;
    public static final byte TYPE_SECOND = 2;

    public final static byte TYPE_THIRD = 3;
    public final static byte TYPE_FIRST_ALT = 1;

    class ShelfClassKeys {
        final static String KEY_CLASS_NAME = "className";
        final static String KEY_CLASS_TYPE = "classType";
    }

    /**
     * Keeps insertion order and holds only keys whose value was 1.
     */
    private LinkedHashMap<String, Integer> states = new LinkedHashMap<String, Integer>();
    private static ShelfClassManager instance;

    private ShelfClassManager() {

    }

    /**
     * Every call takes the class lock, not only the first one.
     */
    public static ShelfClassManager getInstance() {
        synchronized (ShelfClassManager.class) {
            if (instance == null) {
                instance = new ShelfClassManager();
            }
            return instance;
        }
    }

    public synchronized void clear() {
        if (states != null) {
            states.clear();
        }
    }

    public synchronized void setState(String key, Integer value) {
        // Removing and then adding again moves a key to the end of the insertion order; any value
        // other than 1 only removes the key. value must not be null, because it is unboxed for the
        // comparison.
        if (states.containsKey(key)) {
            states.remove(key);
        }
        if (value == 1) {
            states.put(key, value);
        }
        ObserverRegistry.getInstance().notifyListeners(states.size());
    }

    public synchronized void removeState(String key) {
        if (states.containsKey(key)) {
            states.remove(key);
        }
    }

    public synchronized int getState(String key) {
        if (states.containsKey(key)) {
            return states.get(key);
        }
        // A stored key reports 1, and an absent key reports TYPE_SECOND (2).
        return TYPE_SECOND;
    }

    public Set<String> keys() {
        // Returns null rather than an empty set when nothing is stored; otherwise it returns the
        // map's live key view.
        return states.isEmpty() ? null : states.keySet();
    }


    public synchronized boolean hasEntries() {
        return states.size() > 0;
    }


    public synchronized int size() {
        return states.size();
    }

    public List<ShelfBookState> getShelfClasses() {
        String jsonSt = ConfigMgr.getInstance().getGeneralConfig().mBookShlefClassList;
        List<ShelfBookState> items = new ArrayList<ShelfBookState>();
        try {
            // A parse error stops the loop and returns the items read so far, so config that
            // cannot be parsed yields an empty list.
            JSONArray jsonArray = new JSONArray(jsonSt);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                ShelfBookState item = new ShelfBookState();
                JSONObject json = (JSONObject) jsonArray.get(i);
                item.name = json.getString(ShelfClassKeys.KEY_CLASS_NAME);
                item.flag = Byte.parseByte(json.getString(ShelfClassKeys.KEY_CLASS_TYPE));
                // type comes from the name's hashCode, so two classes with the same name get the
                // same type.
                item.type = item.name.hashCode();
                items.add(item);
            }
        } catch (Exception e) {

        }
        return items;
    }

    public void saveShelfClasses(List<ShelfBookState> list) {
        // A null list saves an empty array, and items with an empty name are skipped.
        int size = list == null ? 0 : list.size();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < size; i++) {
                ShelfBookState item = list.get(i);
                if (!TextUtils.isEmpty(item.name)) {
                    JSONObject object = new JSONObject();
                    object.put(ShelfClassKeys.KEY_CLASS_NAME, item.name);
                    object.put(ShelfClassKeys.KEY_CLASS_TYPE, item.flag);
                    jsonArray.put(object);
                }
            }
        } catch (Exception e) {

        }
        ConfigMgr.getInstance().getGeneralConfig().changeBookShelfClassList(jsonArray.toString());
    }

}
