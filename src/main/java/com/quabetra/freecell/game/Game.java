package com.quabetra.freecell.game;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.GameItem;
import com.quabetra.freecell.data.GameListCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.data.RandomDeal;
import com.quabetra.freecell.data.SettingItem;
import com.quabetra.freecell.data.SyncItem;
import com.quabetra.freecell.data.SyncManager;
import com.quabetra.freecell.data.WinningDeal;
import com.quabetra.freecell.helper.RunnableHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class Game
{
	/**
	 * Disables all animations when set to true.
	 */
	public static boolean AnimationsDisabled = false;
	
	/**
	 * Guards the undo history and the restoring of saved game state.
	 */
	protected final Object csLock = new Object();
	
	
	
	/**
	 * The deck for this game. Will be reset for new games, replayed, or restarted
	 */
	protected Deck deck;

	/**
	 * Points earned within the current deal.
	 */
	protected int dealpoints = 0;
	
	/**
	 * Score for the players game so far
	 */
	protected int score = 0;
	
	/**
	 * Number of moves taken within the current deal
	 */
	protected int moves = 0;
	
	/**
	 * Number of times the player has restarted a deal.
	 */
	protected int restarts = 0;
	
	/**
	 * Number of times the player has used the Undo feature
	 */
	protected int undocount = 0;
	
	/**
	 * Becomes true after winning the game. The actual algorithm used to determine this
	 * varies for each game
	 */
	protected boolean isWon;
	
	/**
	 * Set when the game was ended through the win hack, which prevents the game
	 * from submitting the score to the server.
	 */
	protected boolean isWinHack;
	
	
	/**
	 * A list of all stacks. A "stack" is where cards can move to and from.
	 */
	ArrayList<Stack> stacks = new ArrayList<Stack>();
	
	/**
	 * The next id handed out by createStackWithPlaceholder, which counts up with each new stack.
	 */
	protected int nextStackID = 0;
	
	
	protected Card selectedCard;
	protected boolean tapToPlay;

	/**
	 * mTimeStarted is 0 while the clock is stopped. mElapsedTime holds the milliseconds
	 * accumulated before the current run.
	 */
	protected long mTimeStarted = 0;
	protected long mElapsedTime = 0;
	protected boolean mIsPaused = false;
	protected boolean mIsEnded = false;
	
	/**
	 * This is the XML restoreGame parses. It is set by isGameSaved, saveGameState and
	 * undoLastMove.
	 */
	private String mSavedGameXml;
	/**
	 * This is kept for setSignature while the XML handler runs.
	 */
	private Context mContext;
	private GameItem mGameItem;
	
	protected ArrayList<Card> mHintCards = new ArrayList<Card>();
	
	
	public Game()
	{
		QuabetraApp.resetAnimatingObjects();
		// This runs from the base constructor, before subclass constructors. getGameType and TAG
		// must therefore not depend on subclass fields.
		loadUndos();
	}

	// Expose the game item that we're currently playing.
	public GameItem getGameItem() {
		if (null == mGameItem) {
			mGameItem = GameListCache.getInstance().getItemFromGameType(getGameType());
		}
		
		return mGameItem;
	}

	/**
	 * This builds a game from header attributes only; stacks and cards are not restored. A missing
	 * or non-numeric gameType throws NumberFormatException.
	 */
	public static Game fromXmlAttributes(Attributes attributes) {
		
		Game game = GameFactory.gameFromType(Integer.parseInt(attributes.getValue("gameType")));
		
		Debugging.d(game.TAG(), "fromXmlAttributes()");
		
		
		game.dealpoints = GameItem.getInt(attributes, "dealpoints");
		game.moves = GameItem.getInt(attributes, "moves");
		game.score = GameItem.getInt(attributes, "score");		
		game.restarts = GameItem.getInt(attributes, "restarts");
		game.undocount = GameItem.getInt(attributes, "undocount");
		game.mElapsedTime = GameItem.getInt(attributes, "elapsedTime");
		game.isWon = GameItem.getInt(attributes, "isWon") == 1;
		game.mIsEnded = GameItem.getInt(attributes, "isEnded") == 1;
		
		game.onParseXmlAttributes(attributes);
		
		return game;
	}
	
	protected void onParseXmlAttributes(Attributes attributes) {
		
	}
	
	
	abstract public int getGameType();
	
	public int getNumDecks() { return 1; }
	
	public int getNumTableColumns() {return 7; }
	
	
	/**
	 * The default is 16 density-independent pixels, converted to pixels.
	 */
	public int getTapSensitivity() {
		int dips = Utils.getSimplePref("prefTapSensitivity" + getGameType(), 16);		
		return Utils.getDIP(dips);
	}
	
	public double getScaleFactor() { return 1; }
	
	
	public boolean isWinningDeal() {
		
		if (null != deck) {
			return deck.isWinningDeal();
		}
		
		return false;
	}
	
	public Deck getDeck() { return deck; }
	
	public String getDesc() {
		return getGameNameFromType(getGameType());
	}
	
	abstract protected String TAG();
	
	
	public boolean isAutoPlayEnabled() { return true; }

	public ArrayList<SettingItem> getSettings() { 
		ArrayList<SettingItem> settings = new ArrayList<SettingItem>();
		
		settings.add(new SettingItem("Mute Sound", "prefMuteSound", "boolean", "false"));	
		settings.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
		settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
		settings.add(new SettingItem("Deal Preview", "prefDealPreview" + getGameType(), "boolean", "true"));
		
		return settings;
	}


	
	public boolean isTapToPlayEnabled() {
		return Utils.getSimplePref("prefTapToPlay" + getGameType(), true);
	}
	
	public boolean isTapToReserveEnabled() { 
		return Utils.getSimplePref("prefTapToReserve" + getGameType(), true); 
	}
	
	public boolean isLayoutReversed() {
		return Utils.getSimplePref("prefReverseLayout", false);
	}
	
	public boolean isUndoDisabled() {
		return Utils.getSimplePref("prefDisableUndo" + getGameType(), false);
	}
	
	public boolean isDealPreviewEnabled() {
		return Utils.getSimplePref("prefDealPreview", true);
	}
    	
	
	/**
	 * Marks the game as win-hacked, which prevents the game from submitting
	 * the score to the server, and ends it as won.
	 */
	public void winHackPressed() {
		this.isWinHack = true;
		
		// end the game as won
		this.endGame(true);
	}
	
	public void enabledDealPreview(boolean enabled) {
		Utils.setSimplePref("prefDealPreview", enabled);
	}
	
	public boolean autoplay() {
		return false;
	}
	
	public boolean canAutoplay() {
		return false;
	}
	
	public boolean canAutoplay(final Card card) {
		return false;
	}
	
	public boolean canAutoplayToWin() {
		return false;
	}

	public void showCardHints() {}
	

	protected void notifyStartGame()
	{
		Intent i = new Intent(Constants.ACTION_START_GAME);
		QuabetraApp.getAppContext().sendBroadcast(i);
	}

	
	// this sets the card backs to match the currently selected card set
	public void updateCardSet(final Context context)
	{
		if (null != this.deck) {
			this.deck.updateCardSet(context);
			this.updatePlaceholders(context);

		}
	}
	
	public void updatePlaceholders(final Context context) {
		
		for (final Stack stack : stacks)
		{
			stack.updatePlaceholder(context);
		}				
	}
	
	public boolean isEnded() { return mIsEnded; }
	public boolean isStarted() { return (0 != mTimeStarted || 0 != mElapsedTime); }
	public boolean isPaused() { return mIsPaused; }
	public boolean isWon() { return isWon; }
	
	public boolean undoLastMove(final Context context) {
		
		synchronized(csLock)
		{
			if (undos.size() > 0) {
				
				// This is a static flag, so it affects every game instance. While set, moveCard
				// skips flips, delays, sounds and auto-flips, so the snapshot is rebuilt
				// instantly.
				Game.AnimationsDisabled = true;
				
				// pause the game so that the timer is frozen
				pauseGameplay();

				// preserve current settings
				long elapsed = mElapsedTime;
				// restoreGame overwrites undocount with the value stored in the snapshot, so it is
				// saved here and bumped afterwards. Otherwise undoing would never raise the count.
				int undoCountSave = this.undocount;
				
				QuabetraApp.resetAnimatingObjects(); 
				
				// clean up the whole game and start over
				layoutGame();

				// restore old settings
				this.mSavedGameXml = undos.pop();
				
				// Parsing leaves a started game paused with mTimeStarted 0, which is what lets
				// resumeGame below restart the clock from the preserved elapsed time.
				restoreGame(context);
				
				// count this undo
				this.undocount = undoCountSave + 1;
				
				// pausing the game got us this far.  Now restore 
				// the old value before falling through to resumeGame();
				this.mElapsedTime = elapsed;

				// turn animations back on
				Game.AnimationsDisabled = false;

				// resume gameplay (enable timer, etc)
				resumeGame();
				
				return true;
			}
		}
		
		return false;
	}

	public static boolean savedGameExists(int gameType) {
		String xml = Utils.getSimplePref("savedgame-" + gameType, null);
		
		return !Utils.isNullOrEmpty(xml);
	}
	
	/**
	 * Besides answering the question, this loads the saved XML into mSavedGameXml, which
	 * restoreGame then parses.
	 */
	public boolean isGameSaved() {
		mSavedGameXml = Utils.getSimplePref("savedgame-" + getGameType(), null);
		
		return !Utils.isNullOrEmpty(mSavedGameXml);
	}

	
	public void restoreGame(final Context context) {
		
		synchronized(csLock)
		{
			Debugging.d(TAG(), "restoreGame()");
			mContext = context;
			
			try
			{
				// make sure the positions are reset
				QuabetraApp.resetAnimatingObjects();
				
				// repopulate the stacks with the saved state
				if (null != mSavedGameXml) {
					parseXmlBytes(mSavedGameXml.getBytes());
				}
				
			}
			catch (Exception e) {		
				Debugging.reportError(e);
			}
		}
	}
	
	protected void parseXmlBytes(final byte[] buffer) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();        
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		xmlGameHandler handler = new xmlGameHandler();
		xr.setContentHandler(handler);
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
		xr.parse(new InputSource(byteStream));
	}
	
	
	/*
		Start a new game from the dealpile
	*/
	public void startGame()
	{
		Debugging.d(TAG(), "startGame()");
		
		// reset the timer for new games
		this.mTimeStarted = System.currentTimeMillis();
		this.mIsPaused = false;
		this.mElapsedTime = 0;
	}
	
	
	
	
	/**
	 * Replay resets everything, including restarts and the timer. It redeals the same deck object,
	 * which loadDeck resets.
	 */
	public void replayGame(final Context context)
	{
		try
		{
			Debugging.d(TAG(), "replayGame()");
			
			// first reset the amnount of dealpoints
			this.dealpoints = 0;
			this.score = 0;
			this.moves = 0;
			
			this.restarts = 0;
			this.undocount = 0;
			
			this.mTimeStarted = 0;
			this.mElapsedTime = 0;
			
			this.mIsEnded = false;
			this.isWon = false;
			
			// revent all stacks to their original empty state
			QuabetraApp.resetAnimatingObjects();
			this.layoutGame();
			
			// reload the deck and play the cards
			this.loadDeck(context, deck);
			
			// and trash our undo history
			this.deleteUndos();
		}
		catch (Exception e) {
			
			Debugging.reportError(e);
		}
	}
	

	/* 
		Restart from the current deal.  This increments the restarts counter
		and takes away additional points.
	*/
	public void restartGame(final Context context)
	{
		try
		{
			Debugging.d(TAG(), "restartGame()");
			
			// A game that was never started is left untouched. The timer keeps running and
			// restarts is increased by one.
			if (this.isStarted())
			{		
				// first reset the amnount of dealpoints
				this.dealpoints = 0;
				this.score = 0;
				this.moves = 0;
				
				this.undocount = 0;				
				this.restarts = this.restarts + 1;
			
				// revent all stacks to their original empty state
				QuabetraApp.resetAnimatingObjects();
				this.layoutGame();
				
				// reload the deck and play the cards
				this.loadDeck(context, deck);
								
				// and trash our undo history
				this.deleteUndos();
			}
		}
		catch (Exception e) {
			
			Debugging.reportError(e);
		}
	}
	
	
	
	public void resumeGame() {
		
		if (isPaused()) {
		
			// when the game is resumed then we take a new value for "time started."
			// otherwise, when resumed the pausing time is taken as part of game time;
			// that is what happens when the device is suspended.
			this.mTimeStarted = System.currentTimeMillis();
			this.mIsPaused = false;
		}
	}
	
	public void pauseGame() {
		
		pauseGameplay();
		
		saveGameState();
		saveUndos();
	}
	
	public void saveGameState() {
		
		// save to memory first
		this.mSavedGameXml = toXmlElement(true);
		
		// then persist it to the preferences
		Utils.setSimplePref("savedgame-" + getGameType(), this.mSavedGameXml);
	}
	
	// pausing of gameplay
	private void pauseGameplay() {		
		
		// stop the clock or we're going to get credit for it while the game isn't paused
		if (isStarted()) {
			// Elapsed time must be read before mTimeStarted is zeroed, because getTimeElapsed adds
			// the running span only while mTimeStarted is nonzero.
			mElapsedTime = getTimeElapsed();
			mTimeStarted = 0;
			mIsPaused = true;
		}
	}
	
	public void endGame(boolean isWon) {
		
		if (!mIsEnded) {

			mIsEnded = true;
			this.isWon = isWon;
			
			// mIsEnded is already true here, so the save inside pauseGame gets null from
			// toXmlElement(true). That clears the saved game instead of storing a finished one.
			if (!isPaused()) {
				pauseGame();
			}
			
			// These are whole seconds. A game ending in under one second is logged, but it updates
			// no daily tallies, stats or sync.
			long elapsed = getTimeElapsed() / 1000;
			
			HashMap<String, String> idList = new HashMap<String, String>();
			idList.put("result", isWon ? "won" : "lost");
			idList.put("elapsed", Long.toString(elapsed));
			
			
			QuabetraApp.logEvent(getDesc(), idList);

			
			if (elapsed > 0) {
			
				// save play stats for this date
				long lastgametime = Utils.getSimplePref("lastgametime", 0L);
				long now = System.currentTimeMillis();
				
				// is the last game time within the current day?
				if (!Utils.isSameDay(now, lastgametime)) {
					Utils.setSimplePref("winstoday", 0);
					Utils.setSimplePref("secondsplayedtoday", 0L);
					Utils.setSimplePref("played30min", false);
				}
				
				// this is the centralized place to tally up all play time across all games.
				// Increment it first then see if we can do anything useful with it
				long secondsplayed = Utils.getSimplePref("secondsplayedtoday", 0L);
				boolean thirtymin = Utils.getSimplePref("played30min", false);
				
				// add this game and save
				secondsplayed += elapsed;
				Utils.setSimplePref("secondsplayedtoday", secondsplayed);
				Utils.setSimplePref("lastgametime", now);
				
				// now see if this counts for anything
				if (!thirtymin && secondsplayed >= (30 * 60)) {
					
					// report 30 minutes of play only once per day
					idList = new HashMap<String, String>();
					idList.put("secondsplayed", Long.toString(secondsplayed));
					QuabetraApp.logFirebaseEvent("thirty_minutes", idList);
					
					Utils.setSimplePref("played30min", true);
				}
				
				// bump up the number of wins
				if (isWon) {
					
					int winstoday = Utils.getSimplePref("winstoday", 0) + 1;
					
					// Only the exact counts 5, 10 and 20 are reported. Since the count only rises
					// until the daily reset, each fires at most once a day.
					switch (winstoday) {
					case 5:
						idList = new HashMap<String, String>();
						idList.put("winstoday", Integer.toString(winstoday));
						QuabetraApp.logFirebaseEvent("five_wins", idList);
						break;
						
					case 10:
						idList = new HashMap<String, String>();
						idList.put("winstoday", Integer.toString(winstoday));
						QuabetraApp.logFirebaseEvent("ten_wins", idList);
						break;
						
					case 20:
						idList = new HashMap<String, String>();
						idList.put("winstoday", Integer.toString(winstoday));
						QuabetraApp.logFirebaseEvent("twenty_wins", idList);
						break;
					}
					
					Utils.setSimplePref("winstoday", winstoday);
				}
				
				
				// Update local game stats
				getGameItem().getStats().update(
						this.moves,							// moves
						(int)elapsed,						// time
						this.score,							// score
						this.getDealpoints(),				// dealpoints
						isWon,								// win
						this.undocount > 0					// is_cheating - undoing isn't cool
					);
				
				
				// and we need to sync with the server, as well
				if (Preferences.syncPlayerStatsEnabled()) {
					
					// games ended through the win hack are not synced
					if (!isWinHack) {
						
						SyncManager.getInstance().syncGame(
								new SyncItem(this)
								);
					}
				}
			}
			
			// trash the saved game and undo history now that the game has ended
			Utils.setSimplePref("savedgame-" + getGameType(), null);
			deleteUndos();
		}
	}


	public void clearCardHints() {
		
		Debugging.d(TAG(), "clearCardHints()");
		
		for(Card card : mHintCards) {
			
			card.clearHint();
		}
		
		mHintCards.clear();
	}

	java.util.Stack<String> undos = new java.util.Stack<String>();
	
	
	private String getUndosFilename() {
		return "undos-" + getGameType() + ".xml";
	}
	
	private void loadUndos() {
		
		Debugging.d(TAG(), "loadUndos()");
	
		
		synchronized(csLock)
		{
			// time the load
			long start_time = System.currentTimeMillis();
			long read_time = 0;
			
			Context context = QuabetraApp.getAppContext();
			
			File file = context.getFileStreamPath(getUndosFilename());
			
			// is there a saved undo file?
			if (file.exists())
			{
				try
				{
					byte[] buffer = new byte[(int)file.length()];
					
					Debugging.d(TAG(), "byte_count=" + buffer.length);
					
					try (DataInputStream dataIO = new DataInputStream(new FileInputStream(file))) {
						dataIO.read(buffer);
					}

					if (Debugging.isEnabled(4)) {
						
						read_time = System.currentTimeMillis();
						
						Debugging.e(TAG(), "read undos cache in " + (read_time - start_time) + "ms");
					}				
					
					parseUndoBytes(buffer);
				}
				catch (OutOfMemoryError oome) {						
					Debugging.reportError(oome);
				}
				catch (Throwable e) {
					Debugging.reportError(e);
				}
			}
			
			if (Debugging.isEnabled(4)) {
				
				if (0 != read_time) {
					long end_time = System.currentTimeMillis();
					Debugging.e(TAG(), "parsed undo data in " + (end_time - read_time) + "ms");
				}
				
				long end_time = System.currentTimeMillis();
				Debugging.e(TAG(), "finished loading undos in " + (end_time - start_time) + "ms");				
			}			
		}// end sync block
	}
			
	
	/**
	 * This captures the state before a move. undoCancel drops it if the move does not happen.
	 */
	public void undoSave()
	{
		synchronized(csLock)
		{
			Debugging.i(TAG(), "undoSave()");
			
			// capture the full current game state
			String state = toXmlElement(true);
			
			undos.push(state);
		}
	}
	
	public void undoCancel()
	{
		synchronized(csLock)
		{
			Debugging.i(TAG(), "undoCancel()");
			
			if (!undos.isEmpty()) {
				
				// discard the most recently saved state
				undos.pop();
			}
		}
	}
	
	/**
	 * This runs later from the RunnableManager queue and writes whatever the history holds at that
	 * time. An empty history removes the file instead.
	 */
	private void saveUndos() {
		
		Debugging.d(TAG(), "saveUndos()");	
		
		// see if we can push this to the background
		RunnableHelper.getInstance().pushRequest(
				new Runnable() {
					@Override
					public void run() {
						
						synchronized(csLock)
						{
							try
							{
								if (!undos.isEmpty()) {
								
									StringBuilder xml_str = new StringBuilder();
									xml_str.append("<undos>");
									
									// java.util.Stack iterates bottom first. Reloading pushes
									// items in file order, so the newest snapshot stays on top.
									for (final String undo_xml : undos) {
										
										xml_str.append("<item>");	
										
										// Each snapshot is itself XML, so it is Base64-encoded to
										// keep it as plain text inside an item instead of nested
										// markup.
										xml_str.append(Base64.encodeToString(undo_xml.getBytes(), Base64.DEFAULT));
										
										xml_str.append("</item>");
									}			
		
									xml_str.append("</undos>");
									final byte[] buffer = xml_str.toString().getBytes();
									
									Context context = QuabetraApp.getAppContext();
									
									try (DataOutputStream undoFile = new DataOutputStream(
											context.openFileOutput(getUndosFilename(), Context.MODE_PRIVATE))) {
									
										undoFile.write(buffer);
									
										undoFile.flush();
									}
								}
								else {
									// nothing to save, so remove any existing undo file
									deleteUndos();
								}
							}
							catch (Throwable e) {
								
								e.printStackTrace();
							}
						}
					}
				}
				);
	}
	
	/**
	 * The in-memory history is cleared only when the queued request runs, not when this method
	 * returns.
	 */
	public void deleteUndos() {
		
		RunnableHelper.getInstance().pushRequest(
			new Runnable() {
				@Override
				public void run() {
					
					synchronized(csLock)
					{
						Debugging.d(TAG(), "deleteUndos()");
						
						// trash everything
						undos.clear();
						
						Context context = QuabetraApp.getAppContext();
						
						File file = context.getFileStreamPath(getUndosFilename());
						
						if (file.exists()) {
							
							try
							{
								file.delete();
							}
							catch (Throwable e) {
								
								Debugging.reportError(e);
							}											
						}
					}
				}
			});		
	}
	
	// This should be implemented by subclasses, if they wish to persist any additional
	// data to the saved game
	protected void onSaveGameParams(StringBuilder xml_string)
	{
		
	}
	
	public String toXmlElement(boolean full)
	{		
		// only save the game if the deck has actually been shuffled and the game isn't over.
		if (full) {

			if (null == deck || isEnded()) {
				return null;
			}
		}
		
		StringBuilder xml_str = new StringBuilder();
		
		xml_str.append("<game");
		
		xml_str.append(" gameType=\"" + this.getGameType() + "\"");
		xml_str.append(" moves=\"" + this.moves + "\"");
		xml_str.append(" score=\"" + this.score + "\"");
		xml_str.append(" restarts=\"" + this.restarts + "\"");
		xml_str.append(" undocount=\"" + this.undocount + "\"");
		xml_str.append(" dealpoints=\"" + this.dealpoints + "\"");
		
		xml_str.append(" elapsedTime=\"" + mElapsedTime + "\"");			
		xml_str.append(" isWon=\"" + (this.isWon ? 1 : 0) + "\"");
		xml_str.append(" isEnded=\"" + (this.mIsEnded ? 1 : 0) + "\"");
		
		// save params
		this.onSaveGameParams(xml_str);
		
		if (full) {
			
			xml_str.append(">");
			
			if (null != deck) {
				xml_str.append(deck.toXmlElement());
			}
			
			for (Stack stack : this.stacks) {
				xml_str.append(stack.toXmlElement());
			}
			
			xml_str.append("</game>");
		}
		else {
			// The short form is the header only: a self-closing game element with the attributes
			// fromXmlAttributes reads, and no deck or stacks.
			xml_str.append("/>");
		}
		
		return xml_str.toString();
	}
	
	
	public void dropCard(Card card, Stack target) {
		
	}
	
	public boolean checkForWin(boolean changed) {
		
		return false;
	}
	
	public void deselectCard() {
		
		Card card = selectedCard;
		
		// The selection is the linked run from selectedCard down through nextCard.
		while (card != null) {
			card.deselect();
			card = card.nextCard;
		}
		
		selectedCard = null;
	}
	
	public void selectCard(Card card) {
		
		deselectCard();
		
		selectedCard = card;		
		
		Card el = card;
		
		while (el != null) {
			el.select();
			el = el.nextCard;
		}
		
		// tapToPlay only changes when updateTapToPlay is called.
		if (tapToPlay) {
			doTapToPlay();
		}
	}
	
	public boolean canDropCard(Card card, Stack target) {
		
		return false;
	}
	
	
	public void touchOnStack(Stack stack, Card card) {
		
	}
	
	public boolean canBeginDrag(Card card) {
		return false;
	}
	
	public void updateTapToPlay() {
		tapToPlay = isTapToPlayEnabled();
	}
	
	public void doTapToPlay() {
		
	}
	
	public int calculateWidth()
	{
		return 0;
	}

	public void layoutGame() {
		
	}
	
	public int getMaxDealPoints()
	{
		// 52 cards at 10 dealpoints each (see addCardToDealpoints) gives 520 per deck.
		return getNumDecks() * 520;
	}
	
	/**
	 * For example, 300 dealpoints with 2 undos (-10) and 1 restart (-50) gives 240. A win in 60 s
	 * and 100 moves adds 416 + 250, for 906.
	 */
	public int getDealpoints()
	{
		// start with the points earned in this deal
		int points = this.dealpoints;
		
		// subtract for use of undos and restarts
		points += this.getUndoPenalty();
		points += this.getRestartPenalty();
		
		if (isWon()) {
		
			// add bonus for quick win.  
			// Takes the game time and divides it into 25,000.
			// So, 60 seconds = 416 points
			// 30 seconds = 833 points
			// 15 seconds = 1666 points
			points += this.getTimeBonus();
			
			// ...and same thing for number of moves.
			// 100 moves = 250 points
			points += this.getMovesBonus();			
		}
		
		return points;
	}
	
	public int getScore()	{ return this.score; }
	
	public int getMoves()	{ 	return this.moves; }
	
	public int getUndoCount() {	return this.undocount; }
	
	public int getRestartCount() { return this.restarts; }
	
	/**
	 * Penalties are returned as negative numbers so callers add them.
	 */
	public int getUndoPenalty() { return (-this.undocount * 5); }
	
	public int getRestartPenalty() { return (-this.restarts * 50); }
	
	public int getTimeBonus() {
		int bonus = 0;
		
		long elapsed = this.getTimeElapsed() / 1000;
		
		if (elapsed > 0) {
		
			// This is integer division on seconds. 25000 s or more gives no bonus, and zero
			// seconds is skipped to avoid dividing by zero.
			bonus = (int)(25000 / elapsed);
		}
		
		return bonus;
	}
	
	public int getMovesBonus() {
		int bonus = 0;
		
		if (this.moves > 0) {
			// No moves means no bonus, which also avoids dividing by zero.
			bonus = (int)(25000 / this.moves);
		}
		
		return bonus;
	}
	
	public void updateStatusBar() {
		Intent i = new Intent(Constants.ACTION_STATUS_UPDATED);
		QuabetraApp.getAppContext().sendBroadcast(i);
	}
	
	
	public void addCardMove()	{ 
		this.moves++;
	}
	
	public void addCardToDealpoints()	{ 
		this.dealpoints+=10;
	}
	
	public void subtractCardFromDealpoints()	{
		this.dealpoints = this.dealpoints - 10;
	}
	
	
	/**
	 * Each card played is worth 3 score and 10 dealpoints. subtractCardFromScore reverses both.
	 */
	public void addCardToScore()	{ 
		this.score+=3;
		addCardToDealpoints();
	}
	
	public void subtractCardFromScore()	{
		this.score-=3;
		subtractCardFromDealpoints();
	}
	
	/**
	 * 52 points per deck. One deck costs 52.
	 */
	public void subtractDecksFromScore(int num) {
		
		this.score-=(num * 52);
	}
	

	
	/**
	 * Returns milliseconds. For example, 90000 stored plus a clock started 5000 ms ago gives
	 * 95000. A game that was never started gives 0.
	 */
	public long getTimeElapsed() {
		
		long elapsed = 0;
		
		if (isStarted()) {
			
			elapsed = mElapsedTime;
			
			if (mTimeStarted != 0) {  // if this is running then add the current "time to date (ttd)"
				long ttd = System.currentTimeMillis() - mTimeStarted;
				elapsed += ttd;
			}
		}
		
		return elapsed;
	}
	
	
	
	public void loadDeck(final Context context, final Deck deck) {
		
		// load the deck and deal it to the existing stacks
		this.deck = deck;
		
		// initialize allowed suits for new games
		this.initializeAllowedSuits();
		
		// With no deck, allowed suits are still initialized but nothing is dealt.
		if (null != deck) {
			deck.reset(context);		
			
			this.initialDeal();
		}
	}
	
	
	
	
	
	
	protected void initializeAllowedSuits() {}
	protected void initialDeal() {}
	
	
	
	
	public void setStackPositions(boolean now) {
		
		// reset the stack offsets first
		if (now) {
			setStackOffsets();
		}
		
		if (Utils.isPortrait()) {
			
			setStackPositionsForPortrait(now);
		}
		else
		{
			setStackPositionsForLandscape(now);
		}
	}
	
	protected void setStackPositionsForLandscape(boolean now) {}
	protected void setStackPositionsForPortrait(boolean now) {}
	
	
	protected void setStackOffsets() {
		
		for (Stack stack : stacks)
		{
			// Only stacks that fan their cards are reset to the defaults. Stacks with zero
			// displacement stay flat.
			if (stack.faceDownDisplaceY != 0) {
				stack.faceDownDisplaceY = Stack.DEFAULT_FACE_DOWN_DISPLACE_Y;
			}
			
			if (stack.faceUpDisplaceY != 0) {
				stack.faceUpDisplaceY = Stack.DEFAULT_FACE_UP_DISPLACE_Y;
			}
		}
	}
	
	
	/**
	 * Returns null when no stack has this id.
	 */
	protected Stack getStackById(int id) {
		
		Stack result = null;
		
		for (Stack stack : stacks) {
			
			if (stack.stackID == id) {
				result = stack; 
				break;
			}
		}
		
		return result;
	}
	
	

	protected Stack createStackWithPlaceholder(final Context context, final int placeholder) {
		
		Stack stack = Stack.initWithPlaceholder(context, placeholder);		
				
		stack.stackID = nextStackID;
		stacks.add(stack);
						
		nextStackID++;
		
		return stack;
	}
	
	public void redealFromStack(Stack origin, Stack target, int face)
	{
		if (null != origin.topCard) {
		
			Card card = origin.bottomCard;
			
			// don't change the visibility of this card as it is going to be the next
			// topcard in this hand
			while (!card.equals(origin.topCard)) {
				card.setVisibility(View.GONE);
				card	= card.nextCard;
			} 
			
			Utils.playSound(R.raw.newhand);
			
			card = origin.topCard;				
			
			card.setPostion(target.pos);
			
			if (origin.pos.x < target.pos.x) {
				card.flipAnimatedFromLeftToFace(face);
			}
			else {
				card.flipAnimatedFromRightToFace(face);
			}
			
			// This loop ends only when adding a card to the target changes origin.topCard, moving
			// the whole origin pile onto the target one card at a time.
			card = origin.topCard;
			while (null != card) {
				target.addCard(card);
				card.flipToFace(2);
				card.setVisibility(View.VISIBLE);
				card = origin.topCard;
			}
		}
	}
	
	
	// moves a card from one stack to the other
	public void moveCard(Card card, Stack stack, int face, boolean autoFlip)
	{
		if (null == card) {
			
			Debugging.w(TAG(), "moveCard called with null card.");
		}
		else
		{
			final Stack old_stack = card.stack;		
			final Stack new_stack = stack;
			
			
			// card might in the form of a linked list, so we must add all items to the new 
			// stack and remove all objects from this one.
			Card el = card;
			Card nel = null;
			
			if (null != el) {
				// The next link is read before the card is handed to the new stack, so the walk
				// follows the run as it was and not whatever addCard leaves in nextCard.
				nel = el.nextCard;
			}
			
			int card_index = 0;
			
			while (el != null) {
										
				// Cards after the first are posted with a growing delay (0, 25, 50, …), so a
				// three-card run lands as a cascade. When animations are off, card_index stays 0
				// and every card is added at once.
				final int offset = card_index * 25;
				final Card tempcard = el;
				
				if (!AnimationsDisabled) {
					
					// The flip direction follows the move: leftward-origin cards flip from the
					// left.
					if (el.face != face) {
						
						if (old_stack.pos.x < new_stack.pos.x) {
							el.flipAnimatedFromLeftToFace(face);
						}
						else {
							el.flipAnimatedFromRightToFace(face);
						}
					}
				}
				
				// The first card of a run is added synchronously.
				if (offset > 0) {
					
					QuabetraApp.postRunnable(
							new Runnable() {				
								@Override
								public void run() {
									
									new_stack.addCard(tempcard);
								}
							}, offset);
				}
				else {
					
					new_stack.addCard(tempcard);
				}
				
				el = nel;
				
				if (null != el) {
					nel = el.nextCard;
				}
				
				if (!AnimationsDisabled) {
					card_index++;
				}
			}
			
			// Auto-flip is skipped during an undo rebuild because the snapshot already holds each
			// card's face.
			if (!Game.AnimationsDisabled && autoFlip) {
				old_stack.doAutoFlip();
			}
		}
	}
	
	
	public void moveCard(Card card, Stack stack, int face)
	{
		if (null != card) {
			
			if (stack.soundsEnabled && !Game.AnimationsDisabled) {
				Utils.playSound(R.raw.playcard);
			}
			
			this.moveCard(card, stack, face, true);
		}
	}
	
	public void moveSelectedCardToStack(Stack stack) {
		
		Card card = this.selectedCard;
		
		if (null != card) {
			
			deselectCard();
		
			this.moveCard(card, stack, card.face);
		}
	}
	
	
	
	class xmlGameHandler extends DefaultHandler
	{		
		private StringBuilder sbToken = null;
		private Stack curStack;		
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
			
			if ("game".equals(localName))
			{
				moves = GameItem.getInt(attributes, "moves");
				score = GameItem.getInt(attributes, "score");
				dealpoints = GameItem.getInt(attributes, "dealpoints");
				
				restarts = GameItem.getInt(attributes, "restarts");
				undocount = GameItem.getInt(attributes, "undocount");
				
				isWon = GameItem.getInt(attributes, "isWon") == 1;
				mIsEnded = GameItem.getInt(attributes, "isEnded") == 1;
				mElapsedTime = GameItem.getInt(attributes, "elapsedTime");
				// A restored game never resumes its clock by itself. Time keeps counting only
				// after resumeGame. A snapshot with zero elapsed time counts as not started and is
				// left unpaused.
				mTimeStarted = 0;
				
				onParseXmlAttributes(attributes);
				
				// always start the game in a paused state
				if (isStarted()) {
					
					mIsPaused = true;
				}
			}
			else if ("randomdeal".equals(localName)) 
			{
				// The deck has to be rebuilt before any card element, because cards are looked up
				// in it. toXmlElement therefore writes the deck ahead of the stacks.
				deck = new RandomDeal(attributes);
				initializeAllowedSuits();
				sbToken = new StringBuilder();
			}
			else if ("winningdeal".equals(localName)) 
			{
				deck = new WinningDeal(attributes);
				initializeAllowedSuits();
				sbToken = new StringBuilder();
			}
			else if ("stack".equals(localName))
			{				
				int stackID = GameItem.getInt(attributes, "id");
				
				// Stack ids are the creation order from createStackWithPlaceholder (0, 1, 2, …).
				// Saved cards map back only if layoutGame creates the stacks in the same order.
				curStack = getStackById(stackID);
			}
			else if ("card".equals(localName)) 
			{				
				curStack.addCard(attributes, deck);
			}			
		}
		
		@Override
		public void endElement( String uri, String localName, String name ) throws SAXException {
			
			if ("randomdeal".equals(localName) || "winningdeal".equals(localName)) 
			{				
				// An empty signature leaves the deck as built from its attributes.
				if (null != deck && null != sbToken) {
					if (sbToken.length() > 0) {
						deck.setSignature(mContext, sbToken.toString());
					}
				}
			}

			// Any closing tag ends text collection. The signature is kept only as the deck
			// element's own text, read before any child element closes.
			sbToken = null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver text in several chunks, so they are appended.
			if (sbToken != null) {
				sbToken.append(ch, start, length);
			}
		}
	}
	
	protected void parseUndoBytes(final byte[] byte_buffer)
			throws ParserConfigurationException, SAXException, IOException {
		
		SAXParserFactory spf = SAXParserFactory.newInstance();        
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		xmlUndoHandler handler = new xmlUndoHandler();
		xr.setContentHandler(handler);
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream(byte_buffer);
		xr.parse(new InputSource(byteStream));
	}
	
	
	class xmlUndoHandler extends DefaultHandler
	{		
		private StringBuilder sbToken = null;	
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
				
			if (localName.equals("item")) 
			{				
				sbToken = new StringBuilder();
			}
		}

		
		@Override
		public void endElement( String uri, String localName, String name ) throws SAXException {
			
			if (localName.equals("item")) 
			{		
				// undos are Base64 encoded
				if (sbToken != null && sbToken.length() > 0) {
					
					String base64 = sbToken.toString();
					String undo_xml = new String(Base64.decode(base64, Base64.DEFAULT));
					undos.push(undo_xml);
				}
			}
			
			// done with this undo entry
			sbToken = null;
		}
		

		@Override
		public void characters(char[] ch, int start, int length) {
			if (sbToken != null) {
				sbToken.append(ch, start, length);
			}
		}
	}
	
	
	public static String getGameNameFromType(int game_type) {
		
		int string_key = 0;
		
		switch (game_type)
		{
		case Constants.GAME_FREECELL:
			string_key = R.string.game_FreeCell;
			break;
			
		case Constants.GAME_FREECELLEASY:
			string_key = R.string.game_FreeCell_Easy;
			break;
			
		case Constants.GAME_KLONDIKE1:
			string_key = R.string.game_Klondike_Deal_1;
			break;
		case Constants.GAME_KLONDIKE3:
			string_key = R.string.game_Klondike_Deal_3;
			break;
		}
		
		// An unknown type gives an empty name.
		return string_key != 0 ? QuabetraApp.getAppContext().getString(string_key) : "";
	}	
	
	
	public static String getGameFileNameFromType(int game_type) {
		
		String result = "";
		
		switch (game_type)
		{
		case Constants.GAME_FREECELL:
			result = "FreeCell";
			break;
			
		case Constants.GAME_FREECELLEASY:
			result = "FreeCellEasy";
			break;
			
		case Constants.GAME_KLONDIKE1:
			result = "KlondikeDeal1";
			break;
		case Constants.GAME_KLONDIKE3:
			result = "KlondikeDeal3";
			break;
		default:
			result = "";
			break;
		}

		return result;
	}
}
