/*
 * Keeps the inbox for the user id in preferences as a list of chats sorted newest first, plus a
 * map from user identifier to chat, and mirrors both to serialized files in a private directory
 * named after that id. loadInbox fills the list from those files, or from a server request that is
 * retried after a delay when no list file can be read; handleInboxChats then indexes, sorts and
 * counts the chats. onNewMessages merges incoming batches into existing or new chats, saves them,
 * re-sorts and recounts. Observers register statically on the single shared instance and are
 * called after recounts, incoming batches and finished updates.
 */
package com.valvobex.controller;

import android.content.Context;
import android.os.Handler;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValvobexInboxController {
    
    /**
     * The single shared instance; the static register, unregister and notify methods all act on
     * its observer list.
     */
    public static ValvobexInboxController instance = new ValvobexInboxController();
    /**
     * Number of held chats that preferences report as having new messages; updateNewChatsNumber
     * recomputes it from zero each time.
     */
    protected int nNewChatsNumber;
    /**
     * Set once chats are held, whether from files, from the server or from an incoming batch; only
     * resetGotData clears it.
     */
    private boolean gotData;
    /**
     * True when the current list was read from the files, so handleInboxChats does not write those
     * same files back.
     */
    private boolean gotDataFromFile;

    private List<ValvobexInboxControllerObserver> controllerObservers = new ArrayList<ValvobexInboxControllerObserver>();

    /**
     * Built with the no-argument constructor while the singleton is created, so retries are posted
     * to the Looper of the thread that first loads this class.
     */
    private Handler handler = new Handler();

    public int getNewChatsNumber()
    {
        return nNewChatsNumber;
    }
    
    /**
     * The list accepts duplicates, so an observer registered twice is called twice for each event.
     */
    public static void registerObserver(ValvobexInboxControllerObserver observer)
    {
        instance.controllerObservers.add(observer);
    }

    public static void unregisterObserver(ValvobexInboxControllerObserver observer)
    {
        instance.controllerObservers.remove(observer);
    }

    /**
     * Besides the observer callbacks, this sends the inbox badge broadcast, so each recount also
     * refreshes the badge.
     */
    public static void notifyNewChatsObservers()
    {
        for (ValvobexInboxControllerObserver observer : instance.controllerObservers) {
            observer.gotNewChats();
        }
        
        ValvobexController.sendBadgeBroadcast(Valvobex.ValvobexFeature.INBOX);
    }
    
    public static void notifyNewMessagesObservers(List<ValvobexMessage> messages)
    {
        for (ValvobexInboxControllerObserver observer : instance.controllerObservers) {
            observer.gotNewMessages(messages);
        }
    }

    public static void notifyUpdateDoneObservers()
    {
        for (ValvobexInboxControllerObserver observer : instance.controllerObservers) {
            observer.onUpdateDone();
        }
    }

    public boolean getGotData () {
        return gotData;
    }

    /**
     * After this, getDataIfNecessary calls getInbox(false) again; the held chats stay, so that
     * call only recounts unless no list is held.
     */
    public void resetGotData() {
        gotData = false;
        gotDataFromFile = false;
    }

    public void getDataIfNecessary()
    {
        if (!gotData) {
            getInbox(false);
        }
    }

    //////////
    // Inbox
    
    private List<ValvobexChat> curChats = null;
    /**
     * Lets onNewMessages find each sender's chat, so every held chat must be stored here under its
     * userIdentifier.
     */
    private HashMap<ValvobexUserIdentifier, ValvobexChat> userToChatHash = new HashMap<ValvobexUserIdentifier, ValvobexChat>();
    
    /**
     * With force it always reloads, from the files or else the server; without force it reloads
     * only when no list is held and otherwise just recounts.
     */
    public void getInbox(boolean force)
    {
        if (force || curChats == null) {
            loadInbox(force);
        }
        else {
            updateNewChatsNumber();
        }
    }

    /**
     * With no list held the count stays 0, and observers are still notified.
     */
    public void updateNewChatsNumber()
    {
        nNewChatsNumber = 0;
        if (curChats != null) {
            for (ValvobexChat valvobexChat : curChats) {
                if (ValvobexPreferences.instance.userInfo.hasNewMessages(valvobexChat)) {
                    nNewChatsNumber++;
                }
            }
        }
        
        // Notify observers
        notifyNewChatsObservers();
    }
    
    public void onNewMessages(List<ValvobexMessage> messages)
    {
        // Set first, so a batch that arrives before any inbox load still counts as data.
        gotData = true;

        List<ValvobexChat> newChats = new ArrayList<ValvobexChat>();
        Set<ValvobexChat> modifiedChats = new HashSet<ValvobexChat>();
        Set<ValvobexUserIdentifier> updatedUsers = new HashSet<ValvobexUserIdentifier>();

        // The saved chats are loaded first, so the batch joins them and the list file keeps them.
        if (curChats == null) {
            loadInbox(false);
        }
        if (curChats == null) {
            // When loadInbox had to go to the server, no list is set yet, so the batch starts a
            // fresh one that the server reply may later replace.
            curChats = new ArrayList<ValvobexChat>();
        }

        // The list lock is held through merging, saving and sorting, so updateChat,
        // handleInboxChats and saveChats cannot run their locked sections in between.
        synchronized (curChats) {
            // Walks the batch from its end and inserts each message at index 0, so for a batch
            // [m3, m2, m1] an existing chat ends as [m3, m2, m1, older...]; each check compares
            // against the message just added, so each id must exceed the next one toward the
            // batch's end (m3 > m2 > m1) or that message is skipped.
            for (int i = messages.size(); i > 0; i--) {
                ValvobexMessage valvobexMessage = messages.get(i - 1);
                ValvobexChat foundChat = userToChatHash.get(valvobexMessage.senderIdentifier);
    
                updatedUsers.add(valvobexMessage.senderIdentifier);
                
                if (foundChat != null) {
                    // Check if the message was already added: the head may be one this user sent
                    if (valvobexMessage.messageId > maxChatChangeNumber(foundChat)) {
                        // Add the message to the chat, under the lock the chat screen reads it with
                        synchronized (foundChat.messages) {
                            foundChat.messages.add(0, valvobexMessage);
                        }
                    }
                    else {
                        // Already held, so the chat is neither changed nor marked as new
                        continue;
                    }
                }
                else {
                    // Create new chat
                    foundChat = new ValvobexChat();
                    // A new chat takes the sender as its user and the message's system flag; later
                    // messages from the same sender in this batch find it through the map entry
                    // added below.
                    foundChat.isSystem = valvobexMessage.isSystem;
                    foundChat.userIdentifier = valvobexMessage.senderIdentifier;
                    foundChat.messages.add(valvobexMessage);
                    
                    // Add the chat
                    newChats.add(foundChat);
                    userToChatHash.put(foundChat.userIdentifier, foundChat);
                }
    
                // Mark as modified chat
                modifiedChats.add(foundChat);
                
                // Mark as new message
                ValvobexPreferences.instance.userInfo.addNewMessage(foundChat);
            }
            
            // Save the new messages map
            ValvobexPreferences.instance.userInfo.writeNewMessagesMap();
            
            // Add the new chats
            curChats.addAll(0, newChats);
            
            // Save modified chats
            if (modifiedChats.size() > 0) {
                // Each changed chat has its own file rewritten, and the list file is rewritten so
                // chats created in this batch are found on the next load; a batch made only of
                // already held messages writes nothing.
                for (ValvobexChat chat : modifiedChats) {
                    saveChat(chat);
                }
                
                saveChatsList();
            }

            // Sort the chats by time, with the newest on top
            Collections.sort(curChats, new Comparator<ValvobexChat>() {
                @Override
                public int compare(ValvobexChat object1, ValvobexChat object2) {
                    // Ordering uses the time of each chat's first message, which this class keeps
                    // as the newest.
                    if (newestTime(object1).after(newestTime(object2))) {
                        return -1;
                    }
    
                    // Ties give 0 and an older head gives 1; for example, heads at 5000 ms and
                    // 3000 ms order the 5000 ms chat first, and a chat with no messages sorts
                    // above both.
                    return newestTime(object1).equals(newestTime(object2)) ? 0 : 1;
                }
            });
        }
        
        // Update notifications icon
        updateNewChatsNumber();
        
        // Notify new message observers
        notifyNewMessagesObservers(messages);
    }
    
    /**
     * Only forwards to observers; no inbox state changes here.
     */
    public void onUpdateDone()
    {        
        // Notify observers
        notifyUpdateDoneObservers();
    }
    
    /**
     * Runs getInbox(force) after the delay on the handler; a retried attempt that fails again
     * schedules another through the same path.
     */
    private void retry(int millis, final boolean force) {
        
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Retry...
                getInbox(force);
            }
        }, millis);
    }

    /**
     * Returns the held list itself, null before any load; onNewMessages, updateChat and
     * handleInboxChats change it while holding its lock.
     */
    public List<ValvobexChat> getChats()
    {
        return curChats;
    }
    
    /**
     * Null when no chat with that user is held.
     */
    public ValvobexChat getChatForUser(ValvobexUserIdentifier identifier)
    {
        return userToChatHash.get(identifier);
    }
    
    /**
     * The message goes to the head, where newestTime reads it for sorting; maxChatChangeNumber
     * looks past head messages whose sender is not the chat user. Only the chat file is written,
     * and the sort expects a list to be held.
     */
    public void addSentMessage(ValvobexChat chat, ValvobexMessage message)
    {
        if (chat == null) {
            return;
        }
        
        // Add the message to the start of the chat messages
        chat.messages.add(0, message);
        
        // Save the chat
        saveChat(chat);
        
        // Sort the chats by time, with the newest on top
        Collections.sort(curChats, new Comparator<ValvobexChat>() {
            @Override
            public int compare(ValvobexChat object1, ValvobexChat object2) {
                if (newestTime(object1).after(newestTime(object2))) {
                    return -1;
                }

                return newestTime(object1).equals(newestTime(object2)) ? 0 : 1;
            }
        });
    }
    
    /**
     * Swaps in a replacement chat instance for its user; because the test is by identity, passing
     * the instance already held does nothing, not even a save.
     */
    public void updateChat(ValvobexChat chat)
    {
        ValvobexChat origChat = userToChatHash.get(chat.userIdentifier);
        
        if (origChat == chat) {
            return;
        }
        
        synchronized (curChats) {
            if (origChat != null) {
                curChats.remove(origChat);
            }
            
            // Appended at the end, then the sort below moves it into place by the time of its
            // newest message.
            curChats.add(chat);
            userToChatHash.put(chat.userIdentifier, chat);
            
            Collections.sort(curChats, new Comparator<ValvobexChat>() {
                @Override
                public int compare(ValvobexChat object1, ValvobexChat object2) {
                    if (newestTime(object1).after(newestTime(object2))) {
                        return -1;
                    }

                    return newestTime(object1).equals(newestTime(object2)) ? 0 : 1;
                }
            });
        }
        
        // The flag is set before saving, so it is written into the chat file.
        chat.updated = true;
        saveChat(chat);
        saveChatsList();
    }
    
    /**
     * Replaces the whole held list with the given chats, indexes and sorts them, and stores the
     * highest received-message id across all chats; for example, chats whose newest received ids
     * are 42 and 17 store 42, and no chats store 0.
     */
    private void handleInboxChats(List<ValvobexChat> chats)
    {
        // Mark that we got the inbox content
        gotData = true;

        curChats = chats;
        
        int maxChangeNumber = 0;

        if (curChats != null) {
            synchronized (curChats) {
                for (ValvobexChat valvobexChat : chats) {
                    userToChatHash.put(valvobexChat.userIdentifier, valvobexChat);
                    
                    // Track the highest change number
                    int chatMaxChangeNumber = maxChatChangeNumber(valvobexChat);
                    if (maxChangeNumber < chatMaxChangeNumber) {
                       maxChangeNumber = chatMaxChangeNumber;
                    }
                }
                         
                // Sort the chats by time, with the newest on top
                Collections.sort(curChats, new Comparator<ValvobexChat>() {
                    @Override
                    public int compare(ValvobexChat object1, ValvobexChat object2) {
                        if (newestTime(object1).after(newestTime(object2))) {
                            return -1;
                        }
                        
                        return newestTime(object1).equals(newestTime(object2)) ? 0 : 1;
                    }
                });
            }
        }
        
        // Save the chats
        if (!gotDataFromFile) {
            // Chats that came from the server are written out so the next load can read them from
            // the files.
            saveChats();
        }

        // Set the max change number
        ValvobexPreferences.instance.userInfo.messagesChangeNumber = maxChangeNumber;
        // Writes the preferences out so the new change number is stored.
        ValvobexPreferences.instance.write();
        
        // Update notifications icon
        updateNewChatsNumber();
    }

    /**
     * The time of the chat's newest message. A chat just opened with no message yet, which
     * updateChat keeps, counts as the newest.
     */
    private static Date newestTime(ValvobexChat chat)
    {
        return chat.messages.size() == 0 ? new Date(Long.MAX_VALUE) : chat.messages.get(0).time;
    }

    /**
     * Scans from the head and returns the id of the first message whose sender equals the chat
     * user, or 0 when there is no user, no message or none from the user; for example, ids [50
     * from another sender, 42 from the user, 40 from the user] give 42.
     */
    private int maxChatChangeNumber(ValvobexChat chat)
    {
        int maxChangeNumber = 0;
        
        if (chat.userIdentifier == null || chat.messages == null || chat.messages.size() == 0) {
            return maxChangeNumber;
        }
        
        // Take the id of the first message sent by the chat user
        for (ValvobexMessage message : chat.messages) {
            if (message.senderIdentifier != null && message.senderIdentifier.equals(chat.userIdentifier)) {
                maxChangeNumber = message.messageId;
                break;
            }
        }
        
        return maxChangeNumber;
    }
    
    /**
     * Tries the list file first and asks the server only when that file is absent or cannot be
     * read, so a broken file falls back to a full fetch.
     */
    private void loadInbox(boolean force)
    {
        // Load the chats list from internal storage
        ArrayList<ValvobexUserIdentifier> chatsList = null;
        
        // getDir creates the directory when it is missing; each user id has its own directory, so
        // another user id reads a different inbox.
        File path = ValvobexController.instance.context.getDir(ValvobexPreferences.instance.userInfo.userId, Context.MODE_PRIVATE);
        if (path.isDirectory()) {
            File chatsListFile = new File(path, "persist_valvobex_chat_list.dat");
            if (chatsListFile.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(chatsListFile);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // The file holds a serialized list of user identifiers in inbox order, as
                    // written by saveChatsList; the cast is unchecked.
                    chatsList = (ArrayList<ValvobexUserIdentifier>)ois.readObject();
                    ois.close();
                }
                catch (Exception e) {
                    ValvobexLogger.e("Failed loading inbox from internal storage", e);
                    // Any read error is treated like a missing file, so the server path below
                    // runs.
                    chatsList = null;
                }
            }
        }
        
        if (chatsList != null) {
            // Read the chats from internal storage
            ArrayList<ValvobexChat> chats = new ArrayList<ValvobexChat>(chatsList.size());
            for (ValvobexUserIdentifier userIdentifier : chatsList) {
                // Chats whose files are missing or unreadable are left out rather than failing the
                // whole load.
                ValvobexChat chat = loadChat(userIdentifier);
                if (chat != null) {
                    chats.add(chat);
                }
            }
            
            // Set before handleInboxChats runs so that it skips rewriting the files just read.
            gotDataFromFile = true;
            
            handleInboxChats(chats);
        }
        else {
            // Get the inbox from the server
            ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
    
                @Override
                public void onError(String error) {
                    // An error callback retries after 3 s with the same force flag.
                    retry(3000, force);
                }
                
                @Override
                public void gotChats(List<ValvobexChat> chats) {
                    handleInboxChats(chats);
                }
                
            });
            
            // A false return from getInbox schedules a retry after 1 s, sooner than the 3 s used
            // after an error callback.
            if (!protocolWrapper.getInbox()) {
                retry(1000, force);
            }
        }
    }
    
    /**
     * Returns null when the directory or the chat file is missing or reading fails; loadInbox then
     * leaves that chat out.
     */
    private ValvobexChat loadChat(ValvobexUserIdentifier userIdentifier)
    {
        ValvobexChat chat = null;
        
        File path = ValvobexController.instance.context.getDir(ValvobexPreferences.instance.userInfo.userId, Context.MODE_PRIVATE);
        if (!path.isDirectory()) {
            ValvobexLogger.e("Failed creating directory for user '" + ValvobexPreferences.instance.userInfo.userId + "'");
            return chat;
        }

        // One file per chat partner, named by the partner's userId; saveChat writes the same name.
        File chatFile = new File(path, "persist_valvobex_chat_" + userIdentifier.userId + ".dat");
        if (!chatFile.exists()) {
            return chat;
        }

        try {
            FileInputStream fis = new FileInputStream(chatFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            chat = (ValvobexChat)ois.readObject();
            ois.close();
        }
        catch (Exception e) {
            ValvobexLogger.e("Failed loading chat for user " + userIdentifier.userId + " from internal storage", e);
            chat = null;
        }
        
        return chat;
    }
    
    /**
     * Writes every held chat and then the list file, all under the list lock; does nothing when no
     * list is held.
     */
    private void saveChats()
    {
        if (curChats == null) {
            return;
        }
        
        synchronized (curChats) {
            for (ValvobexChat chat : curChats) {
                saveChat(chat);
            }
            
            saveChatsList();
        }
    }
    
    /**
     * Writes the user identifiers of the held chats in their current order, which loadInbox later
     * uses to find the chat files; a list must be held.
     */
    public void saveChatsList()
    {
        File path = ValvobexController.instance.context.getDir(ValvobexPreferences.instance.userInfo.userId, Context.MODE_PRIVATE);
        if (!path.isDirectory()) {
            ValvobexLogger.e("Failed creating directory for user '" + ValvobexPreferences.instance.userInfo.userId + "'");
            return;
        }
        
        ArrayList<ValvobexUserIdentifier> chatsList = new ArrayList<ValvobexUserIdentifier>(curChats.size());
        for (ValvobexChat chat : curChats) {
            chatsList.add(chat.userIdentifier);
        }
         
        File chatsListFile = new File(path, "persist_valvobex_chat_list.dat");
        
        try {
            FileOutputStream fos = new FileOutputStream(chatsListFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(chatsList);
            oos.close();
        }
        catch (Exception e) {
            // Failures are only logged; the caller is not told.
            ValvobexLogger.e("Failed saving inbox data", e);
        }
    }
    
    /**
     * Serializes the whole chat, all its messages included, over that chat's file.
     */
    public void saveChat(ValvobexChat chat)
    {
        File path = ValvobexController.instance.context.getDir(ValvobexPreferences.instance.userInfo.userId, Context.MODE_PRIVATE);
        if (!path.isDirectory()) {
            ValvobexLogger.e("Failed creating directory for user '" + ValvobexPreferences.instance.userInfo.userId + "'");
            return;
        }
        
        File chatFile = new File(path, "persist_valvobex_chat_" + chat.userIdentifier.userId + ".dat");
        
        try {
            FileOutputStream fos = new FileOutputStream(chatFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(chat);
            oos.close();
        }
        catch (Exception e) {
            ValvobexLogger.e("Failed saving chat with user '" + chat.userIdentifier.userId + "'", e);
        }
    }
    
}
