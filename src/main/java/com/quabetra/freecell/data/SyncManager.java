package com.quabetra.freecell.data;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.DeleteSolitaireStats;
import com.quabetra.freecell.server.PostSolitaireGames;
import com.quabetra.freecell.server.ServerBase;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * maintains a cache of games waiting to get synced to the server.
 * please note that the cache is NOT thread safe (objects are used by reference),
 * so it's important to create copies when storing local variables. 
 */

public class SyncManager extends DataCache {
	/**
	 * Queue of games not yet posted. It is persisted to synccache.xml by write().
	 */
	private final ArrayList<SyncItem> mItems = new ArrayList<SyncItem>();
	/**
	 * Ids whose delete was requested while offline, sent at the next sync. They are held in memory
	 * only and are never written.
	 */
	private final ArrayList<String> mDelete = new ArrayList<String>();

	private static SyncManager _SingleInstance = null; 
	private static final Object mLock = new Object();

	private SyncManager() {
	}

	/**
	 * Created lazily under the lock and loaded from the cache file on first access.
	 */
	public static SyncManager getInstance() {
		synchronized (mLock) {
			if (_SingleInstance == null) {
				_SingleInstance = new SyncManager();
				_SingleInstance.LoadFromCache();
			}
			return _SingleInstance;
		}
	}

	@Override
	protected void onSaveInstance() {
		synchronized (mLock) {
			// Replaces the singleton with this instance only if one already exists.
			if (_SingleInstance != null)
				_SingleInstance = this;
		}
	}

	public void clear() {
		Debugging.d(TAG(), "clear()");
		// An empty queue skips the file rewrite.
		if (mItems.size() > 0) {
			mItems.clear();
			write();
		}
	}

	/*
	 * delete an individual stats record from the server
	 */
	public void deleteStats(int id) {
		if (Utils.isOnline(QuabetraApp.getAppContext())) {
			(new Thread(new DeleteSolitaireStats(id, null))).start();
			// The delete runs on its own thread, and "synced-<id>" is reset to 0 as soon as the
			// thread starts.
			Utils.setSimplePref("synced-" + id, 0L);
		} else {
			mDelete.add(Integer.toString(id));
		}
	}

	public void syncGame(SyncItem item) {
		Debugging.d(TAG(), "syncGame()");
		mItems.add(item);
		// Written to disk before posting, so the item survives a failed post or a process exit.
		write();
		if (Utils.isOnline(QuabetraApp.getAppContext()))
			syncGamesToServer();
	}

	public boolean needsSync() {
		return mItems.size() > 0;
	}
	
	public void syncGamesToServer() {
		Debugging.w(TAG(), "SyncManager.syncGamesToServer()");
		if (Utils.isOnline(QuabetraApp.getAppContext())) {
			final ArrayList<String> deletes = new ArrayList<String>(mDelete);
			mDelete.clear();
			// The games in this post; others queued while it is in flight wait for the next one.
			final ArrayList<SyncItem> posted = new ArrayList<SyncItem>(mItems);
			final PostSolitaireGames post = new PostSolitaireGames(toJSON(), new SimpleHttpListener() {
				@Override
				public void onFinishedProgress(ServerBase task, int total) {
					// Only a successful response takes the posted games off the queue and rewrites
					// the file. On error the items stay for the next attempt.
					if (!task.isResponseError()) {
						mItems.removeAll(posted);
						write();
					}
				}
			});
			// The deletes go first, on the same thread, so they reach the server before the games.
			(new Thread(() -> {
				for (String id : deletes) {
					new DeleteSolitaireStats(Integer.parseInt(id), null).run();
					Utils.setSimplePref("synced-" + id, 0L);
				}
				post.run();
			})).start();
		}
	}

	public void write() {
		Debugging.d(TAG(), "write()");
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<syncCache>");
			for (SyncItem si : mItems) {
				sb.append(si.toXmlElement());
			}
			sb.append("</syncCache>");
			save(sb.toString().getBytes());
		} catch (Exception e) {
			Debugging.reportError(e);
		}
	}

	/**
	 * Appends each syncItem element to mItems, adding to whatever is already there.
	 */
	class xmlHandler extends DefaultHandler
	{
	    @Override 
		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
	        if (("syncItem").equals(localName)) {
				mItems.add(SyncItem.fromXmlAttributes(attributes));
			}
	    }
	}
	
	@Override
	public DefaultHandler getParser() {
		return new xmlHandler();
	}

	@Override
	public void onContentParsed(Object obj) {
	}

	public int size() { return mItems.size(); }

	/**
	 * Envelope shape: {"app":"quabetra-free", "userId":"...", "games":[item, item]}. An empty queue
	 * gives "games":[].
	 */
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"app\":\"quabetra-free\", ");
		sb.append("\"userId\":\"");
		sb.append(Utils.getUserid());
		sb.append("\", ");
		sb.append("\"games\":[");
		int i = 0;
		for (SyncItem si : mItems) {
			if (i > 0) sb.append(", ");
			sb.append(si.toJSON());
			i++;
		}
		sb.append("]}");
		return(sb.toString());
	}

	@Override
	protected String TAG() {
		return "SyncManager";
	}

	@Override
	protected String getFilename() {
		return "synccache.xml";
	}
}
