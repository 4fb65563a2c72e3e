/*
 * Holds the chat room topic list and a map from topic id to topic, fills them from full server
 * fetches and merges incremental updates into them, and tells registered observers about new
 * topics and about single topic changes. getTopics requests the full list and retries through a
 * Handler after a failure, while onNewTopics applies removals, updates and additions on that
 * Handler's thread. Every path that changes the list ends in updateNewTopicsNumber, which counts
 * the topics marked new and notifies observers, and that notification also sends a badge broadcast
 * for the chat rooms feature. The topic id set by a topic screen lets getTopicChangeNumber look up
 * that topic's change number in the map.
 */
package com.valvobex.controller;

import android.os.Handler;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValvobexChatroomController {
    
    /**
     * Created with the shared instance, so retries and merges run on the looper of the thread that
     * first loaded this class.
     */
    private Handler handler = new Handler();
    private List<ValvobexTopic> curTopics = new ArrayList<ValvobexTopic>();
    /**
     * Can hold topics that are absent from curTopics, such as those added by addObjectTopic.
     */
    private Map<Integer, ValvobexTopic> topicMap = new HashMap<Integer, ValvobexTopic>();
    private List<ValvobexChatroomControllerObserver> controllerObservers = new ArrayList<ValvobexChatroomControllerObserver>();
    /**
     * -1 means no topic is currently selected.
     */
    private int topicId = -1;
    private boolean gotData;
    private int nNewTopicsNumber;
    
    public static ValvobexChatroomController instance = new ValvobexChatroomController();
    
    public static void registerObserver(ValvobexChatroomControllerObserver o) {
        instance.controllerObservers.add(o);
    }
    
    public static void unregisterObserver(ValvobexChatroomControllerObserver o) {
        instance.controllerObservers.remove(o);
    }
    
    public static void notifyNewTopicsObservers() {
        for (ValvobexChatroomControllerObserver o : instance.controllerObservers) {
            o.gotNewTopics();
        }
        ValvobexController.sendBadgeBroadcast(Valvobex.ValvobexFeature.CHAT_ROOMS);
    }
    
    public static void notifyTopicUpdateObservers(ValvobexTopic t) {
        for (ValvobexChatroomControllerObserver o : instance.controllerObservers) {
            o.gotTopicUpdate(t);
        }
    }
    
    public boolean getGotData() {
        return gotData;
    }
    
    public void resetGotData() {
        gotData = false;
    }
    
    public void getDataIfNecessary() {
        if (!gotData) {
            // send request to server
            getTopics(false);
        }
    }
    
    public void getTopics(final boolean forceGetData) {
        // Unless forced, any cached list is reused; the new count is recomputed and observers are
        // still notified.
        if (!forceGetData && curTopics.size() > 0) {
            updateNewTopicsNumber();
            return;
        }

        ValvobexEventListener listener = new ValvobexEventListener() {
            @Override
            public void gotTopics(int changeNumber, List<ValvobexTopic> topics) {
                gotData = true;
                curTopics = topics;
                // The server's change number is saved with the user info.
                ValvobexPreferences.instance.userInfo.topicsChangeNumber = changeNumber;
                
                // for likes
                for (int i = 0; i < topics.size(); i++) {
                    ValvobexTopic t = topics.get(i);
                    ValvobexTopic known = topicMap.get(t.id);
                    // A known topic keeps its object, which an open topic screen holds with the
                    // change number the update loop asks with; it takes the fetched fields.
                    if (known != null) {
                        update(known, t);
                        known.contentType = t.contentType;
                        known.hasNew = t.hasNew;
                        topics.set(i, t = known);
                    }
                    // Like state comes from preferences for every topic, including reused ones.
                    t.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(t);
                    topicMap.put(t.id, t);
                }
                
                updateNewTopicsNumber();
            }
            
            @Override
            public void onError(String error) {
                // A server error retries after 3 s, and a request that could not be sent retries
                // after 1 s; each failed attempt schedules another one with the same force flag.
                retry(3000, forceGetData);
            }
        };
        
        boolean res = new ValvobexProtocolWrapper(listener).getTopics();
        if (res == false) {
            retry(1000, forceGetData);
        }
    }
    
    public void updateNewTopicsNumber() {
        // Recounted from scratch each time, so removed topics and cleared flags are reflected.
        nNewTopicsNumber = 0;
        if (curTopics != null) {
            for (ValvobexTopic t : curTopics) {
                if (t.hasNew) {
                    nNewTopicsNumber++;
                }
            }
        }
        notifyNewTopicsObservers();
    }
    
    private void retry(int time, final boolean forceGetData) {
        // retry with timer
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ValvobexChatroomController.this.getTopics(forceGetData);
            } 
        }, time);
    }
    
    /**
     * The known topic takes the listed fields of the fetched one.
     */
    private static void update(ValvobexTopic known, ValvobexTopic t) {
        known.title = t.title;
        known.time = t.time;
        known.text = t.text;
        known.nComments = t.nComments;
        known.nLikes = t.nLikes;
        known.photoUrl = t.photoUrl;
        known.user = t.user;
    }
    
    public List<ValvobexTopic> getTopics() {
        return curTopics;
    }
    
    public int getNewTopicsNumber() {
        return nNewTopicsNumber;
    }
    
    public ValvobexTopic getTopicById(int id) {
        // Returns null while curTopics is null; otherwise the lookup goes to topicMap, so it can
        // find topics that are not in the list.
        if (curTopics == null)
            return null;
        
        synchronized (curTopics) {
            return topicMap.get(id);
        }
    }
    
    public void onNewTopics(final List<ValvobexTopic> topics) {
        // Set before the merge runs, so getDataIfNecessary skips a full fetch even while the
        // posted merge is still pending.
        gotData = true;
        
        handler.post(new Runnable() {
            @Override
            public void run() {
                // remove deleted topics, update known ones, add new ones
                for (ValvobexTopic t : topics) {
                    if (t.removed) {
                        if (topicMap.containsKey(t.id)) {
                            ValvobexTopic curT = topicMap.get(t.id);
                            if (curTopics != null) {
                                curTopics.remove(curT);
                            }
                            topicMap.remove(t.id);
                        }
                    } else {
                        if (topicMap.containsKey(t.id)) {
                            ValvobexTopic curT = topicMap.get(t.id);
                            
                            // A topic is marked new only when its comment count grows, for example
                            // from 4 to 6; edits that leave the count unchanged do not mark it.
                            if (t.nComments > curT.nComments) {
                                curT.hasNew = true;
                            }
                            update(curT, t);
                        } else {
                            // Added topics are appended and always marked new, so the badge count
                            // rises even if the sort below is skipped.
                            curTopics.add(t);
                            t.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(t);
                            t.hasNew = true;
                            topicMap.put(t.id, t);
                        }
                    }
                }
                
                if (ValvobexPreferences.instance.applicationData.fixedTopicsOrder == false) {
                    Collections.sort(curTopics, new Comparator<ValvobexTopic>() {
                        @Override
                        public int compare(ValvobexTopic t1, ValvobexTopic t2) {
                            // Newest first: a later time sorts earlier, and equal times compare as
                            // 0.
                            if (t1.time.after(t2.time))
                                return -1;
                            else
                                return t1.time.equals(t2.time) ? 0 : 1;
                        }
                    });
                }
                
                updateNewTopicsNumber();
            }
        });
    }
    
    public void addObjectTopic(ValvobexTopic t) {
        if (t.text != null) {
            // Like state for these topics is looked up by their text; a topic without text keeps
            // its current value.
            t.localIsLike = ValvobexPreferences.instance.userInfo.getObjectLiked(t.text);
        }
        topicMap.put(t.id, t);
    }
    
    public void setTopicId(int aTopicId) {
        topicId = aTopicId;
    }
    
    public int getTopicId() {
        return topicId;
    }
    
    public void resetTopicId() {
        topicId = -1;
    }
    
    public int getTopicChangeNumber() {
        // Gives -1 both when no topic is selected and when the selected id is not in the map.
        if (topicId == -1)
            return -1;
        
        ValvobexTopic t = topicMap.get(topicId);
        if (t == null)
            return -1;
        else
            return t.changeNumber;
    }
    
    public void onTopicUpdate(ValvobexTopic t, int topicChangeNumber) {
        // Passes only the topic to each observer.
        notifyTopicUpdateObservers(t);
    }
    
}
