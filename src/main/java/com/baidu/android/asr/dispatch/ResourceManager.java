/*
 * Tracks slot data for LocalSpeechRecognitionCore. setItems queues every item and observes each
 * one's Observable, so a later change queues that item again, and takePending hands over and
 * clears the queue. The synchronized methods and the observer's update all lock the manager
 * itself, so change notifications from other threads never interleave with takePending. takeConfig
 * returns a copy of the config at most once for each time pendingConfig is set.
 */
package com.baidu.android.asr.dispatch;

import com.baidu.android.asr.log.LogUtils;
import com.baidu.android.slot.SlotSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public final class ResourceManager {
    public static final class ResourceInfo {
        public String checksum;
        public String path;
        public String key;


        /**
         * Copies all three fields from config. A null argument or the object itself leaves them
         * null.
         */
        public ResourceInfo(ResourceInfo config) {
            if (config != null && this != config) {
                this.path = config.path;
                this.key = config.key;
                this.checksum = config.checksum;
            }
        }
    }

    /**
     * 最新的配置信息副本
     */
    private ResourceInfo config;
    /**
     * 有改动、尚未取走的 slot 数据
     */
    private List<SlotSource> pending = new ArrayList<SlotSource>();
    private List<SlotSource> items;
    private ResourceObserver observer;

    /**
     * 是否有更新的配置信息副本
     */
    private boolean pendingConfig = false;

    private class ResourceObserver implements Observer {

        private ResourceManager rm;

        private ResourceObserver(ResourceManager _rm) {
            rm = _rm;
        }

        @Override
        public void update(Observable observable, Object data) {
            LogUtils.debug("ResManager", "update data " + data);
            synchronized (rm) {
                // Duplicates are found by identity, so a slot that changes twice before
                // takePending is queued once.
                if (data != null && data instanceof SlotSource) {
                    boolean hasItem = false;
                    SlotSource changed = (SlotSource) data;
                    int length = rm.pending.size();
                    for (int i = 0; i < length; i++) {
                        SlotSource item = rm.pending.get(i);
                        if (changed == item) {
                            hasItem = true;
                            break;
                        }
                    }

                    if (!hasItem) {

                        rm.pending.add(changed);
                    }

                }
            }
        }
    }

    public final synchronized List<SlotSource> takePending() {
        List<SlotSource> result = new ArrayList<SlotSource>();

        int length = pending.size();
        for (int i = 0; i < length; i++) {
            result.add(pending.get(i));
        }
        pending.clear();

        return result;
    }

    /**
     * A null list is ignored. Every non-null item is queued as pending without the identity check
     * that update uses. One observer instance is shared by all items so unregister can remove it.
     */
    public final synchronized void setItems(List<SlotSource> _items) {
        if (_items != null) {
            items = _items;
            observer = new ResourceObserver(this);

            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    SlotSource item = items.get(i);
                    if (item != null) {
                        pending.add(item);
                        Observable observable = item.getObservable();
                        if (observable != null) {

                            observable.addObserver(observer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null unless a new config is flagged. The flag is cleared on every call, so an
     * immediate second call returns null.
     */
    public final synchronized ResourceInfo takeConfig() {
        ResourceInfo _config = null;

        if (pendingConfig) {
            _config = new ResourceInfo(config);
        }
        pendingConfig = false;

        return _config;
    }

    /**
     * Removes the current observer from each item and leaves the pending list and items in place.
     */
    public final synchronized void unregister() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                SlotSource item = items.get(i);
                if (item != null) {
                    Observable observable = item.getObservable();
                    if (observable != null) {
                        observable.deleteObserver(observer);
                    }
                }
            }
        }
    }


}
