/*
 * Keeps one pile of cards as a singly linked list running from bottomCard through each card's
 * nextCard to topCard, and lays the cards out on screen from the stack's origin pos. Cards join
 * through addCard, addCardWithDuration or delayAddCard. Each of these first unlinks the card from
 * its old stack, then appends it and places it at an offset computed from how many face-down (face
 * 2) and face-up (face 1) cards already sit in the stack. setPosition moves the origin and re-lays
 * every card, and getTouchedCard, contains and intersects do hit testing. toXmlElement and
 * addCard(Attributes, Deck) save and restore the pile in bottom-to-top order.
 */
package com.quabetra.freecell.game;

import android.content.Context;
import android.graphics.Point;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.GameItem;
import com.quabetra.freecell.data.Preferences;

import org.xml.sax.Attributes;

public class Stack {
	
	private static final String TAG = "Stack";
	
	
	/**
	 * Read by the instance initializers of faceDownDisplaceY and faceUpDisplaceY when each Stack
	 * is built, so a later change here affects only stacks created afterwards.
	 */
	public static int DEFAULT_FACE_DOWN_DISPLACE_Y;
	public static int DEFAULT_FACE_UP_DISPLACE_Y;
	
	public int stackID;
	
	public Point pos;
	
	public Placeholder placeholder;
	public Card bottomCard; 
	public Card topCard;
	
	public boolean isRedealStack;
	public boolean isWasteStack;
	
	/**
	 * Card count at which isFull reports true; 0 means the stack is never full.
	 */
	public int fullNumCards = 0;
	/**
	 * When false, doAutoFlip leaves a face-down top card as it is.
	 */
	public boolean autoFlip = true;
	public boolean soundsEnabled = true;
	
	// distance between Cards when face up 
	// and face down in Stack
	public int faceDownDisplaceX = 0;
	public int faceUpDisplaceX = 0; 
	/**
	 * Per-card offsets added for each face-down or face-up card below the next slot; with
	 * face-down Y 5, face-up Y 15 and one card of each below, the next card sits 20 below pos.y.
	 */
	public int faceDownDisplaceY = DEFAULT_FACE_DOWN_DISPLACE_Y; 
	public int faceUpDisplaceY = DEFAULT_FACE_UP_DISPLACE_Y;
	
	
	/*
	 * Faces changed
	 */
	public void updatePlaceholder(final Context context) {
		if (placeholder != null) {
			// The card set is read at call time, so the placeholder follows the current
			// preference.
			final int set = Preferences.getCardSet();
			placeholder.facesChanged(context, set);
		}
	}
	
	
	/*
	 * XML
	 */
	public String toXmlElement() {
		StringBuilder xml = new StringBuilder();
		xml.append("<stack");
		xml.append(" id=\"" + stackID + "\"");
		xml.append(">");
		
		// Cards are written bottom to top, the same order addCard appends them on reload, so a
		// saved pile comes back in its original order.
		Card card = bottomCard;
		if (card != null) {
			while (card != null) {
				xml.append(card.toXmlElement());
				card = card.nextCard;
			}
		}
		
		xml.append("</stack>");
		return xml.toString();
	}
	
	public void addCard(final Attributes xmlAttrs, final Deck deck) {
		final int suit = GameItem.getInt(xmlAttrs, "suit");
		final int rank = GameItem.getInt(xmlAttrs, "rank");
		// Only face 1 is acted on below; any other value keeps the face the card had when drawn
		// from the deck.
		final int face = GameItem.getInt(xmlAttrs, "face");
		
		// Takes the exact suit and rank out of the deck; when the deck no longer holds that card
		// it is logged and skipped, so the restored stack ends up one card short.
		final Card card = deck.drawSpecificCardWithRank(suit, rank);
		if (card != null) {
			card.bringToFront();
			// face 1 = face up
			if (face == 1) 
				card.flipToFace(1);
			addCard(card);
		} else {
			Debugging.e(TAG, "addCard(), card==null, suit="+suit+", rank="+rank);
		}
	}
	
	
	public static Stack initWithPlaceholder(Context context, final int stackID) {
		Stack stack = new Stack();
		
		stack.placeholder = new Placeholder(context, stackID);
		stack.placeholder.setStack(stack);
		stack.stackID = 0;
		stack.pos = new Point(0, 0);
		
		// IDs 16 and 15 mark the redeal and waste stacks; every other ID leaves both flags false.
		if (stackID == 16)
			stack.isRedealStack = true;
		if (stackID == 15)
			stack.isWasteStack = true;
		
		return stack;
	}
	
	public String toString() {
		return "Stack:" + this.stackID;
	}
	
	
	/**
	 * Duration for moving the card to the stack origin, not to the next free slot; a null card
	 * gives 0.
	 */
	public int calcMoveTime(Card card) {
		if (card == null) return 0;
		return card.getMoveDuration(pos.x, pos.y);
	}
	
	
	/*
	 * Adds a single card, plays a 'playcard' sound and moves the card after the delay
	 *  
	 */
	public void delayAddCard(Card card, int delay) {
		if (card == null) return;
		
		// Unlinking from the old stack first keeps a card from sitting in two lists; removeCard
		// also takes every card above it out of that stack.
		if (card.stack != null)
			card.stack.removeCard(card);
		card.nextCard = null;
		card.setStack(this);
		
		if ( isEmpty() ) {
			bottomCard = card;
			topCard = card;
		} else {
			topCard.nextCard = card; 
			topCard = card;
		}
		
		// Linking already happened above, so counts and topCard are current at once; only the
		// sound, the move and the raise wait for the delay.
		final Card finalCard = card;
		QuabetraApp.postRunnable(new Runnable() {
			public void run() {
				Utils.playSound(R.raw.playcard, true);
				// Places the card at the stack origin pos rather than at a stacked offset.
				finalCard.setPostion(pos);
				finalCard.bringToFront();
			}
		}, delay);
	}
	
	void addCardWithDuration(final Card card, int delay, boolean skipFront) {
		if (card == null) return;
		
		// Duration is measured to the slot the card will take, before the card is linked in here.
		final int duration = getNextTopCardMoveDuration(card);
		
		if (card.stack != null)
			card.stack.removeCard(card);
		card.nextCard = null;
		
		if (isEmpty()) {
			bottomCard = card;
			topCard = card;
			
			// With a delay of 0 or less no move is posted, so the card is linked but not moved.
			if (delay > 0) {
				QuabetraApp.postRunnable(new Runnable() {
					public void run() {
						card.setPositionWithDuration(pos.x, pos.y, duration);
					}
				}, delay);
			}
			card.setStack(this);
			
		} else {
			// Computed before linking, so the new card is not counted in its own offset.
			final Point pt = getNextTopCardPosition();
			
			if (delay > 0) {
				QuabetraApp.postRunnable(new Runnable() {
					public void run() {
						card.setPositionWithDuration(pt.x, pt.y, duration);
					}
				}, delay);
			}
			card.setStack(this);
			
			topCard.nextCard = card; 
			topCard = card;
		}
		
		// skipFront lets the caller leave the card's drawing order unchanged.
		if (!skipFront) 
			card.bringToFront();
	}
	
	private Point getNextTopCardPosition() {
		// Every face-down and face-up card is counted regardless of order; e.g. pos.y 20, 2
		// face-down and 3 face-up cards, faceDownDisplaceY 5 and faceUpDisplaceY 15 give y = 20 +
		// 10 + 45 = 75. Cards with any other face add nothing.
		final int faceDown = getNumCardsWithFace(2);
		final int faceUp = getNumCardsWithFace(1);
		
		int nextX = pos.x + ((faceDownDisplaceX * faceDown) + (faceUpDisplaceX * faceUp));
		int nextY = pos.y + ((faceDown * faceDownDisplaceY) + (faceUp * faceUpDisplaceY));
		
		return new Point(nextX, nextY);
	}
	
	private int getNextTopCardMoveDuration(Card card) {
		final Point pt = getNextTopCardPosition();
		return card.getMoveDuration(pt.x, pt.y);
	}
	
	
	/*
	 * addCard
	 */
	public void addCard(Card card) {
		if (card == null) return;
		
		if (card.stack != null)
			card.stack.removeCard(card);
		card.nextCard = null;
		
		if (isEmpty()) {
			bottomCard = card;
			topCard = card;
			
			card.setPostion(pos);
			card.setStack(this);
			
		} else {
			// Same offset rule as getNextTopCardPosition, computed before the new card is linked
			// in.
			int faceDown = getNumCardsWithFace(2);
			int faceUp = getNumCardsWithFace(1);
			
			int nextX = pos.x + ((faceDownDisplaceX * faceDown) + (faceUpDisplaceX * faceUp));
			int nextY = pos.y + ((faceDown * faceDownDisplaceY) + (faceUp * faceUpDisplaceY));
			
			card.setPostion(nextX, nextY);
			card.setStack(this);
			
			topCard.nextCard = card; 
			topCard = card;
		}
	}
	
	
	/*
	 * removeCard 
	 * 
	 * Removes the card from the linked list, but doesn't refresh display coordinates
	 */
	public void removeCard(Card card) {
		
		// Removing the bottom card empties the whole stack; removing any other card cuts the list
		// at its predecessor, so that card and all cards above it leave together. Cards are
		// matched with equals.
		if (card.equals(bottomCard)) {
			bottomCard = null;
			topCard = null;
		} else {
			Card preCard = this.getPreviousCard(card);
			// getPreviousCard gives null for a one-card or empty stack; for a card not in a longer
			// list it gives the top card, so the list is left as it was.
			if (preCard != null) {
				topCard = preCard;
				preCard.nextCard = null;
			}
		}
	}
	
	
	/*
	 * setPosition
	 * 
	 * Position of Stack and its placeholder
	 * Also re-positions all cards in this Stack
	 */
	public void setPosition(int x, int y, boolean useAnimation) {
		// Updates the shared Point in place; x and y then serve as a running cursor for each card
		// in turn.
		pos.x = x;
		pos.y = y;
		
		if (placeholder != null) {
			if (useAnimation)
				placeholder.scaleAndPosition(x, y);
			else {
				placeholder.setX(x);
				placeholder.setY(y);
			}
		}

		if (this.isEmpty()) return;
		
		Card card = bottomCard;
		while (card != null) {
			if (useAnimation)
				card.scaleAndPosition(x, y);
			else
				card.setPostion(x, y);
			
			// An offset is added after a card only when another card follows, using that card's
			// own face; any face other than 1 takes the face-down offsets.
			if (card.nextCard != null) {
				if (card.face == 1) {
					x += faceUpDisplaceX;
					y += faceUpDisplaceY;
				} else {
					x += faceDownDisplaceX;
					y += faceDownDisplaceY;
				}
			}
			card = card.nextCard;
		}  // loop
	} // end
	
	
	public Card getTouchedCard(int x, int y) {
		Card card = bottomCard;
		Card touched = null;
		
		// Keeps overwriting, so the last matching face-up card, the one nearest the top, wins;
		// face-down cards never match, and a miss returns null.
		while (card != null) {
			if ( (card.face == 1) &&
					card.contains(x, y) ) {
				touched = card;
			}
			card = card.nextCard;
		}
		return touched;
	}
	
	
	/*
	 * contains
	 */
	public boolean contains(int x, int y) {

		// Only the placeholder area counts; cards spread below it are not tested here.
		if (placeholder != null)
			return placeholder.contains(x, y);
		
		return false;
	}
	
	
	/*
	 * intersects
	 */
	public boolean intersects(final Card translatedCard) {
		// Any card overlapping the dragged card counts as a hit before the placeholder is checked.
		if (bottomCard != null) {
			
			Card card = bottomCard;
			while (card != null) {
				if (card.intersects(translatedCard))
					return true;
				card = card.nextCard;
			}
		}		
		return placeholder.intersects(translatedCard);
	}
	
	
	/*
	 * isEmpty
	 */
	public boolean isEmpty() {
		return (bottomCard == null);
	}
	
	
	/*
	 * getNumCardsWithFace
	 * 
	 * face 3 counts every card
	 */
	public int getNumCardsWithFace(int face) {
		Card card = bottomCard;
		int numTotal = 0;
		
		while (card != null) {
			
			// Face 3 matches every card; e.g. 2 face-down and 3 face-up cards give 2, 3 and 5 for
			// faces 2, 1 and 3.
			if ( (face == 3) ||
				 (card.face == face) )
				numTotal++;
			
			card = card.nextCard;
		}
		return numTotal;
	}
	
	
	/*
	 * getFirstFaceUpCard
	 */
	public Card getFirstFaceUpCard() {
		// Returns the lowest face-up card, where the face-up run starts, or null if there is none.
		Card card = bottomCard;
		
		if (bottomCard != null) {
			while (card != null) {
				if (card.face == 1) return card;
				card = card.nextCard;
			}
		}
		return null;
	}
	
	
	/*
	 * getPreviousCard
	 */
	public Card getPreviousCard(Card card) {
		Card prev = bottomCard;
		
		if (prev != null) {
			// In a single-card stack no card has a predecessor, so null comes back.
			if (prev.nextCard == null)
				return null;
			
			// For the bottom card, the card itself is returned, not null.
			if (bottomCard.equals(card)) {
				return card;
			}
			// Stops on the card just before the match, or on the top card when nothing matches.
			while ( (prev.nextCard != null) && !(prev.nextCard.equals(card)) ) {
				prev = prev.nextCard;
				
				if (prev == null) return null;
			}
		} else {
			return null;
		}
		return prev;
	}
	
	
	public void doAutoFlip() {
		
		if (topCard == null) {
			Debugging.e(TAG, "doAutoFlip(), topCard == null");
			return;
		}
		// Only a face-down top card is turned; with animations off the face is set directly and no
		// animation plays.
		if (autoFlip) {
			if (!isEmpty()) {
				// face 2 = face down, 1 = face up
				if (topCard.face == 2) {
					if (Game.AnimationsDisabled)
						topCard.face = 1;
					else
						topCard.flipAnimatedFromLeftToFace(1);
				}
			}
		}
	}
	
	
	/*
	 * clear
	 */
	public void clear() {
		// Only drops the list ends; each card's own stack and nextCard fields are left as they
		// were.
		bottomCard = null;
		topCard = null;
	}
	
	
	/*
	 * isFull
	 */
	public boolean isFull() {
		// With fullNumCards 0 the stack is never full; with 13 it is full at exactly 13 cards of
		// any face.
		if (fullNumCards == 0) return false;
		return (getNumCardsWithFace(3) == fullNumCards);
	}

}
