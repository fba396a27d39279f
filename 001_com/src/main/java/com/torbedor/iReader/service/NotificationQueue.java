/*
 * Keeps pending NotificationItem objects in first-in, first-out lists grouped by an int action
 * key, inside one shared instance obtained through getInstance. Items are appended with addItem or
 * whole lists installed with putItems, then read with pollItem from the head, checked with
 * hasItems or hasAnyItems, and dropped one at a time, in bulk, or per action. The map is static
 * but is created in the private constructor, so it exists once getInstance has run. An int flag,
 * disableNext, is stored alongside it. The methods that change the map or the flag lock on the
 * instance, but most read methods and clearAll do not.
 */
package com.torbedor.iReader.service;

import android.content.Context;

import com.torbedor.iReader.thirdplatform.push.PushManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class NotificationQueue {
    
    /**
     * Insertion-ordered map from action to its list. Each list holds items in arrival order
     * because addItem appends with addLast.
     */
    private static LinkedHashMap<Integer, LinkedList<NotificationItem>> itemsByAction;
    private static NotificationQueue instance;
    
    /**
     * Only set and returned here. No method of this class reads it when queuing or polling.
     */
    private int disableNext = 0; // 禁止下次推送

    private NotificationQueue() {
        itemsByAction = new LinkedHashMap<Integer, LinkedList<NotificationItem>>();       
    }
    
    /**
     * Creates the instance on the first call while holding the class lock, so callers that race on
     * the first call still share one object.
     */
    public static NotificationQueue getInstance() {
        synchronized (NotificationQueue.class) {
            if (instance != null) {
                return instance;
            }
            instance = new NotificationQueue();
            return instance;
        }
    }
    
    /**
     * The context is only tested for null and is not passed on. All the work is done by
     * PushManager.checkPushCid.
     */
    public void stopPush(Context context) {
        if (context != null) {
            PushManager.getInstance().checkPushCid();
        }
    }
    
    /**
     * Replaces any list already held for this action, together with its items.
     */
    public synchronized void putItems(int action, LinkedList<NotificationItem> items) {
        itemsByAction.put(action, items);
    }
    
    /**
     * Null items are ignored. The first item for an action creates that action's list.
     */
    public synchronized void addItem(int action, NotificationItem item) {
        if (item == null) return;
        if (itemsByAction.containsKey(action)) {
            itemsByAction.get(action).addLast(item);
        } else {
            LinkedList<NotificationItem> temp = new LinkedList<NotificationItem>();
            temp.addLast(item);
            itemsByAction.put(action, temp);
        }
    }
    
    /**
     * Does nothing when the action has no list or the item is absent. Otherwise LinkedList.remove
     * drops the first element equal to the item.
     */
    public synchronized void removeItem(int action, NotificationItem item) {
        LinkedList<NotificationItem> items;
        if ((items = itemsByAction.get(action)) != null 
                && items.contains(item)) {
            items.remove(item);
        }
    }
    
    /**
     * Takes from the head, so items come out in the order addItem queued them. For example, after
     * adding A and then B, the first call returns A. Returns null when the action has no list or
     * its list is empty.
     */
    public synchronized NotificationItem pollItem(int action) {
        LinkedList<NotificationItem> items;
        if ((items = itemsByAction.get(action)) == null 
                || items.size() == 0) {
            return null;
        }
        return items.poll();
    }
    
    public void clearAll() {
        itemsByAction.clear();
    }
    
    /**
     * True only when a list exists for the action and holds at least one item.
     */
    public boolean hasItems(int action) {
        LinkedList<NotificationItem> items;
        if ((items = itemsByAction.get(action)) != null) {
            if (items.size() != 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Hands back the map's own list rather than a copy, so the caller's changes show up in the
     * queue.
     */
    public LinkedList<NotificationItem> getItems(int action) {
        return itemsByAction == null ? null : itemsByAction.get(action);
    }
    
    /**
     * False when the action has no list. Otherwise returns removeAll's result, which is true if at
     * least one matching item was removed.
     */
    public boolean removeItems(int action, Collection<NotificationItem> subItems) {
        return itemsByAction == null
                || itemsByAction.get(action) == null
                ? false
                : itemsByAction.get(action).removeAll(subItems);
    }
    
    public synchronized void removeAction(int action) {
        itemsByAction.remove(action);
    }
    
    public LinkedHashMap<Integer, LinkedList<NotificationItem>> getItemsByAction() {
        return itemsByAction;
    }
    
    public synchronized void setDisableNext(int disable) {
        disableNext = disable;
    }
    
    public int getDisableNext() {
        return disableNext;
    }
    
    /**
     * Stops at the first non-empty list and skips null lists. An empty map gives false.
     */
    public boolean hasAnyItems() {
        boolean hasAny = false;
        if (itemsByAction == null || itemsByAction.size() == 0) {
            return hasAny;
        }
        Iterator<Map.Entry<Integer, LinkedList<NotificationItem>>> iterator 
                = itemsByAction.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, LinkedList<NotificationItem>> entry = iterator.next();
            LinkedList<NotificationItem> tmp = entry.getValue();
            if (tmp != null && tmp.size() > 0) {
                hasAny = true;
                break;
            }
        }
        return hasAny;
    }
}
