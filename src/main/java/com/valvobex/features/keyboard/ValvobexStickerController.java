/*
 * Process-wide singleton that keeps the installed sticker packs keyed by id, a local recent pack,
 * and the install and price states shown for packs. read(context) must run first: it loads both
 * Java-serialized files and stores the context that write, writeRecent and cachePack need. Packs
 * arrive through ValvobexProtocolWrapper callbacks, which update the map, rebuild the list, queue
 * image prefetches on a five-thread pool, save to disk and, for single installs, notify registered
 * observers.
 */
package com.valvobex.features.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSticker;
import com.valvobex.api.ValvobexStickerPack;
import com.valvobex.utils.ValvobexCachedImageFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ValvobexStickerController {
	
	public enum StickerStatus { NONE, INSTALLING, INSTALLED, GETTING_PRICE }
	
	private static final String STICKER_DATA_FILE_NAME = "stickerPacks.dat";
	private static final String RECENT_STICKER_DATA_FILE_NAME = "recentStickerPack.dat";
	private List<ValvobexStickerControllerObserver> controllerObservers = new ArrayList<ValvobexStickerControllerObserver>();
	public static ValvobexStickerController instance = new ValvobexStickerController();
	/**
	 * Installed packs by id; getStickerPacks hands out a list of its values that
	 * updateStickerPackList rebuilds after each change.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, ValvobexStickerPack> stickerPacksMap = new HashMap<Integer, ValvobexStickerPack>();
	/**
	 * Prices and pack ids by store product id; a pack id stays in pendingPriceStickerPacks from
	 * setPackWithProductId until gotStickerPrice stores its price.
	 */
	private Map<String, String> productId2PriceMap = new HashMap<String, String>();
	private Map<String, Integer> productId2IdMap = new HashMap<String, Integer>();
	private List<ValvobexStickerPack> stickerPacks;
	private ValvobexStickerPack recentStickerPack;
	private Set<Integer> pendingStickerPacks = new HashSet<Integer>();
	private Set<Integer> pendingPriceStickerPacks = new HashSet<Integer>();
	private Context context;
	private ThreadPoolExecutor threadPool;
	private LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	private ValvobexStickerController() {
		// Five core and five maximum threads with an unbounded queue, so prefetches beyond five
		// wait in the queue instead of being rejected.
		threadPool = new ThreadPoolExecutor(5, 5, 10, TimeUnit.SECONDS, workQueue);	
		recentStickerPack = new ValvobexStickerPack();
		recentStickerPack.stickers = new ArrayList<ValvobexSticker>();
	}

	/**
	 * Refreshes everything from the server only when at least one given id is not installed; an
	 * empty list or a list of known ids does nothing.
	 */
	public void update(List<Integer> stickerPackIds) {
		for (int packId : stickerPackIds) {
			if (!stickerPacksMap.containsKey(packId)) {
				doUpdate();
				return;
			}
		}
	}

	private void doUpdate() {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotStickerPacks(List<ValvobexStickerPack> stickerPacksList) {
				// The server list replaces the map entirely, so packs it omits are dropped;
				// observers are not notified on this path.
				stickerPacksMap.clear();
				for (ValvobexStickerPack stickerPack : stickerPacksList) {
					stickerPacksMap.put(stickerPack.id, stickerPack);
					cachePack(stickerPack);
				}
				updateStickerPackList();
				write();
			}
		}).getStickerData();		
	}

	@SuppressWarnings("unchecked")
	public void read(Context context) {
		this.context = context;

		ObjectInputStream in = null;
		// The recent pack is read in the same try, so it loads only if the packs file was read
		// first; a missing file is ignored and the current defaults stay.
		try {
			in = new ObjectInputStream(context.openFileInput(STICKER_DATA_FILE_NAME));
			stickerPacksMap = (Map<Integer, ValvobexStickerPack>) in.readObject();
			updateStickerPackList();
			in.close();

			in = new ObjectInputStream(context.openFileInput(RECENT_STICKER_DATA_FILE_NAME));
			recentStickerPack = (ValvobexStickerPack) in.readObject();
			in.close();
		}catch (StreamCorruptedException e) {
			e.printStackTrace();
		}catch (FileNotFoundException e) {

		}catch (IOException e) {
			e.printStackTrace();
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
		}finally {
			// A read that throws leaves its stream open, so it is closed here.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public void write() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(STICKER_DATA_FILE_NAME, Context.MODE_PRIVATE));
			synchronized (stickerPacksMap) {
				out.writeObject(stickerPacksMap);				
			}
			out.flush();
			out.close();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	public void writeRecent() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(RECENT_STICKER_DATA_FILE_NAME, Context.MODE_PRIVATE));
			synchronized (recentStickerPack) {
				out.writeObject(recentStickerPack);				
			}
			out.flush();
			out.close();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the pack as installing and notifies observers at once, before any reply. The gotId
	 * reply then triggers a second request, and the id it reports is used both to fetch the pack
	 * and to clear the pending entry; the pack's arrival installs, caches, saves and notifies
	 * again.
	 */
	public void addStickerPack(final int packId) {
		pendingStickerPacks.add(packId);
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotId(int packId) {
				new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void gotStickerPack(ValvobexStickerPack stickerPack)	{
						stickerPacksMap.put(stickerPack.id, stickerPack);
						pendingStickerPacks.remove(packId);
						cachePack(stickerPack);
						updateStickerPackList();
						write();
						notifyObservers();
					}}).getStickerPack(packId);
			}
		}).addStickerPack(packId);
		
		notifyObservers();
	}

	public void cachePack(ValvobexStickerPack stickerPack) {
		// The fetchers have no listener and only fill the image cache: the icon first, then each
		// sticker's url.
		ValvobexCachedImageFetcher fetcher = new ValvobexCachedImageFetcher(context, stickerPack.icon, null, false);
		threadPool.execute(fetcher);
		for (ValvobexSticker sticker : stickerPack.stickers) {
			fetcher = new ValvobexCachedImageFetcher(context, sticker.url, null, false);
			threadPool.execute(fetcher);
		}		
	}

	public List<ValvobexStickerPack> getStickerPacks() {
		return stickerPacks;
	}

	private void updateStickerPackList() {
		// The order follows HashMap iteration, which is not sorted by id, so the keyboard's first
		// pack is whichever the map yields first.
		stickerPacks = new ArrayList<ValvobexStickerPack>(stickerPacksMap.values());		
	}

	public StickerStatus getStatus(int packId) {
		// Checked in this order, so an installed pack reads INSTALLED even if its id is still in a
		// pending set.
		if (stickerPacksMap.containsKey(packId)) {
			return StickerStatus.INSTALLED;
		} else if (pendingStickerPacks.contains(packId)) {
			return StickerStatus.INSTALLING;
		} else if (pendingPriceStickerPacks.contains(packId)) {
			return StickerStatus.GETTING_PRICE;
		} else {
			return StickerStatus.NONE;
		}
	}
	
	public static void registerObserver(ValvobexStickerControllerObserver observer) {
		instance.controllerObservers.add(observer);
	}
	
	public static void unregisterObserver(ValvobexStickerControllerObserver observer) {
		instance.controllerObservers.remove(observer);
	}

	/**
	 * Static so that protocol callbacks can reach the singleton's observers; statusChanged runs on
	 * the calling thread.
	 */
	public static void notifyObservers() {
		for (ValvobexStickerControllerObserver observer : instance.controllerObservers) {
			observer.statusChanged();
		}
	}

	public void addStickerToRecent(ValvobexSticker newSticker) {
		// Stickers are matched by url: a new one is appended at the end and the file is rewritten,
		// while a duplicate changes nothing.
		boolean found = false;
		for (ValvobexSticker curSticker : recentStickerPack.stickers) {
			if (curSticker.url.equals(newSticker.url)) {
				found = true;
			}
		}
		if (!found) {
			recentStickerPack.stickers.add(newSticker);
			writeRecent();
		}
	}

	public ValvobexStickerPack getRecentStickerPack() {
		return recentStickerPack;
	}
	
	/**
	 * Always records the product-to-pack mapping; it returns true and marks the pack GETTING_PRICE
	 * only when no price is known yet for that product.
	 */
	public boolean setPackWithProductId(ValvobexStickerPack pack) {
		productId2IdMap.put(pack.productId, pack.id);
		
		if (productId2PriceMap.containsKey(pack.productId)) {
			return false;
		}
		
		pendingPriceStickerPacks.add(pack.id);
		return true;
	}
	
	public String getPriceByProductId(String productId) {
		if (productId == null) {
			return null;
		}
		
		return productId2PriceMap.get(productId);
	}
	
	public void gotStickerPrice(String productId, String price) {
		// A product id never passed to setPackWithProductId is ignored, and its price is not
		// stored.
		Integer packId = getPackIdFromProductId(productId);
		
		if (packId == null) {
			return;
		} else {
			pendingPriceStickerPacks.remove(packId);
		}
		
		productId2PriceMap.put(productId, price);
	}
	
	public Integer getPackIdFromProductId(String productId) {
		Integer packId = productId2IdMap.get(productId);
		return packId;
	}
}
