package com.quabetra.freecell.helper;

import com.quabetra.freecell.game.Card;

import java.util.List;

/**
 * Per-drag state with public fields set directly. The no-arg constructor leaves started false and
 * everything else zero or null.
 */
public class DragInfo
{
	public boolean started = false;
	public boolean dealGesture = false;
	// card that is to be dragged
	public Card card = null;
	// list of cards to drag (can be null or contain 'card' as well)
	public List<Card> cards= null;
	// position where the card was touched and first dragged
	public int dx = 0, dy = 0;
	// the original un-dragged card position on the table
	public int cardOriginalX = 0, cardOriginalY = 0;

	public DragInfo()
	{
		
	}
	
	/**
	 * card must not be null, since initializeDrag is called on it here. started is left false.
	 */
	public DragInfo(Card card, int dx, int dy, int cardOriginalX, int cardOriginalY, boolean dealGesture)
	{
		this.card = card;
		card.initializeDrag();
		this.dx = dx;
		this.dy = dy;
		this.cardOriginalX = cardOriginalX;
		this.cardOriginalY = cardOriginalY;
		this.dealGesture = dealGesture;
	}
}
