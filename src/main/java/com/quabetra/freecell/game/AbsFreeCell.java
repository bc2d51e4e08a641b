/*
 * Abstract base for FreeCell-style games that builds four foundations, four reserves and eight
 * tableaus on the shared game board. It places them for portrait or landscape, deals the deck
 * across the tableaus, and routes taps and drops to a handler for each stack role. It also runs
 * foundation autoplay, the win check and card hints. layoutGame must run first, because every
 * later method finds a stack's role by checking which of the three lists holds it. Tableau move
 * rules, sequence checks and next-play checks are left to subclasses through touchOnTableau,
 * cardsInSequence and checkCardForNextPlay, whose defaults here do nothing or return false.
 */
package com.quabetra.freecell.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.fragments.Message;
import com.quabetra.freecell.helper.AnimationCompleteListener;
import com.quabetra.freecell.view.GameBoard;

import java.util.ArrayList;

public abstract class AbsFreeCell extends Game
{
	// Shared FreeCell game logic

	protected int duration;
	/**
	 * Foundation piles, recreated by every layoutGame call; each is marked full at 13 cards, one
	 * suit from Ace to King.
	 */
	Stack foundation1, foundation2, foundation3, foundation4;
	Stack reserve1, reserve2, reserve3, reserve4;
	private Stack tableau1, tableau2, tableau3, tableau4, tableau5, tableau6, tableau7, tableau8;
	/**
	 * Copy of the tap-to-reserve preference, re-read on every layoutGame call.
	 */
	boolean tapToReserve;

	// ArrayLists makes dealing with groups of stacks much easier.
	ArrayList<Stack> _tableaus = new ArrayList<Stack>();
	/**
	 * Being in one of these lists is how touchOnStack, canBeginDrag and the score rules tell a
	 * stack's role, and their order is the order in which autoplay, empty-stack searches and hints
	 * scan.
	 */
	ArrayList<Stack> _foundations = new ArrayList<Stack>();
	ArrayList<Stack> _reserves = new ArrayList<Stack>();

	/**
	 * Rebuilds the table from scratch: removes all board views and clears the role lists, the
	 * inherited stacks list and nextStackID, so calling it again does not pile up old stacks.
	 * Preferences are read again before the stacks are created, grouped and placed.
	 */
	@Override
	public void layoutGame()
	{
		Debugging.d(TAG(), "layoutGame()");

		GameBoard board = QuabetraApp.getGameBoard();
		Context c = board.getContext();
        board.removeAllViews();
		_tableaus.clear();
		_foundations.clear();
		_reserves.clear();
		stacks.clear();
		nextStackID = 0;

		tapToPlay = isTapToPlayEnabled();
		tapToReserve = isTapToReserveEnabled();

		foundation1 = createStackWithPlaceholder(c, 1);
        foundation1.fullNumCards = 13;
		// Zero vertical offset, so each face-up card lies exactly on the one below it.
		foundation1.faceUpDisplaceY = 0;
		foundation2 = createStackWithPlaceholder(c, 1);
        foundation2.fullNumCards = 13;
		foundation2.faceUpDisplaceY = 0;
		foundation3 = createStackWithPlaceholder(c, 1);
        foundation3.fullNumCards = 13;
		foundation3.faceUpDisplaceY = 0;
		foundation4 = createStackWithPlaceholder(c, 1);
        foundation4.fullNumCards = 13;
		foundation4.faceUpDisplaceY = 0;

		reserve1 = createStackWithPlaceholder(c, 14);
		reserve1.faceUpDisplaceY = 0;
		reserve2 = createStackWithPlaceholder(c, 14);
		reserve2.faceUpDisplaceY = 0;
		reserve3 = createStackWithPlaceholder(c, 14);
		reserve3.faceUpDisplaceY = 0;
		reserve4 = createStackWithPlaceholder(c, 14);
		reserve4.faceUpDisplaceY = 0;

        tableau1 = createStackWithPlaceholder(c, 17);
		tableau2 = createStackWithPlaceholder(c, 17);
		tableau3 = createStackWithPlaceholder(c, 17);
		tableau4 = createStackWithPlaceholder(c, 17);
		tableau5 = createStackWithPlaceholder(c, 17);
		tableau6 = createStackWithPlaceholder(c, 17);
		tableau7 = createStackWithPlaceholder(c, 17);
		tableau8 = createStackWithPlaceholder(c, 17);

		_foundations.add(foundation1);
		_foundations.add(foundation2);
		_foundations.add(foundation3);
		_foundations.add(foundation4);

		_reserves.add(reserve1);
		_reserves.add(reserve2);
		_reserves.add(reserve3);
		_reserves.add(reserve4);

		_tableaus.add(tableau1);
		_tableaus.add(tableau2);
		_tableaus.add(tableau3);
		_tableaus.add(tableau4);
		_tableaus.add(tableau5);
		_tableaus.add(tableau6);
		_tableaus.add(tableau7);
		_tableaus.add(tableau8);

		// Positions are applied without animation, because the stacks were only just created.
		setStackPositions(false);
	}

	/**
	 * Eight card columns plus the seven gaps between them; for example, card width 100 and spacing
	 * 10 give 7*10 + 8*100 = 870.
	 */
	@Override
	public int calculateWidth()
	{
        // 8 stacks across
        return Constants.STACK_SPACING * 7 + Constants.CARDCLASS_WIDTH * 8;
	}

	/**
	 * The top row puts four reserves and four foundations at the two ends of the same grid width
	 * that the tableaus use, with half the normal spacing between neighbours; isLayoutReversed
	 * swaps which group takes which side. The tableaus sit below them, a full spacing apart.
	 */
	@Override
	protected void setStackPositionsForPortrait(boolean animated)
	{
		int stackSpace = Constants.STACK_SPACING;
		int topBuffer = Constants.GAME_TABLE_TOP_BUFFER;
		int gridWidth = Constants.CARDCLASS_WIDTH * 8 + stackSpace * 7;
		// Centres the grid on the screen; for example, a screen width of 1080 and a gridWidth of
		// 870 give startX = 540 - 435 = 105.
		int startX = (Utils.getScreenWidth() / 2) - (gridWidth / 2);

		// Four stacks equally spaced on each side of the top row.
        if (isLayoutReversed())
        {
            // Reserves on left
            reserve1.setPosition(startX, topBuffer, animated);
            // Each x is built from the previous stack's pos, so these calls must run in this
            // order.
            reserve2.setPosition(reserve1.pos.x + Constants.CARDCLASS_WIDTH + (stackSpace / 2), topBuffer, animated);
            reserve3.setPosition(reserve2.pos.x + Constants.CARDCLASS_WIDTH + (stackSpace / 2), topBuffer, animated);
            reserve4.setPosition(reserve3.pos.x + Constants.CARDCLASS_WIDTH + (stackSpace / 2), topBuffer, animated);

            // Foundations on right
            int endX = ((Utils.getScreenWidth() / 2) + (gridWidth / 2));
            // The rightmost card starts one card width left of the grid's right edge, and the
            // others step leftward from it.
            foundation4.setPosition(endX - Constants.CARDCLASS_WIDTH, topBuffer, animated);
            foundation3.setPosition(foundation4.pos.x - Constants.CARDCLASS_WIDTH - (stackSpace / 2), topBuffer, animated);
            foundation2.setPosition(foundation3.pos.x - Constants.CARDCLASS_WIDTH - (stackSpace / 2), topBuffer, animated);
            foundation1.setPosition(foundation2.pos.x - Constants.CARDCLASS_WIDTH - (stackSpace / 2), topBuffer, animated);
        }
        else
        {
            // Foundations on left
            foundation1.setPosition(startX, topBuffer, animated);
            foundation2.setPosition(foundation1.pos.x + Constants.CARDCLASS_WIDTH + (stackSpace / 2), topBuffer, animated);
            foundation3.setPosition(foundation2.pos.x + Constants.CARDCLASS_WIDTH + (stackSpace / 2), topBuffer, animated);
            foundation4.setPosition(foundation3.pos.x + Constants.CARDCLASS_WIDTH + (stackSpace / 2), topBuffer, animated);

            // Reserves on right
            int endX = ((Utils.getScreenWidth() / 2) + (gridWidth / 2));
            reserve4.setPosition(endX - Constants.CARDCLASS_WIDTH, topBuffer, animated);
            reserve3.setPosition(reserve4.pos.x - Constants.CARDCLASS_WIDTH - (stackSpace / 2), topBuffer, animated);
            reserve2.setPosition(reserve3.pos.x - Constants.CARDCLASS_WIDTH - (stackSpace / 2), topBuffer, animated);
            reserve1.setPosition(reserve2.pos.x - Constants.CARDCLASS_WIDTH - (stackSpace / 2), topBuffer, animated);
        }

		// tableaus start half a card below the top row
		topBuffer = foundation1.pos.y + Constants.CARDCLASS_HEIGHT + (Constants.CARDCLASS_HEIGHT / 2);

		startX = (Utils.getScreenWidth() / 2) - (gridWidth / 2);

		tableau1.setPosition(startX, topBuffer, animated);
		tableau2.setPosition(tableau1.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau3.setPosition(tableau2.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau4.setPosition(tableau3.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau5.setPosition(tableau4.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau6.setPosition(tableau5.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau7.setPosition(tableau6.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau8.setPosition(tableau7.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
	}

	/**
	 * Foundations and reserves form vertical columns of four at opposite screen edges. The columns
	 * are centred on the board height but never start above GAME_TABLE_TOP_BUFFER, while the
	 * tableaus stay in a centred row at the top buffer.
	 */
	@Override
	protected void setStackPositionsForLandscape(boolean animated)
	{
		// Reserves and foundations are stacked on the two sides of
		// the table.
		int stackSpace = Constants.STACK_SPACING;
		int gridWidth = Constants.CARDCLASS_WIDTH * 8 + stackSpace * 7;
		// Four card heights plus three 2dp gaps between them.
		int gridHeight = (Constants.CARDCLASS_HEIGHT * 4) + (Utils.getDIP(2.0) * 3);
		int topBuffer = QuabetraApp.getGameBoard().getBoardHeight()/2 - gridHeight/2; // center
		// Vertical step from one card's top to the next within a column.
		int unitHeight = Constants.CARDCLASS_HEIGHT + Utils.getDIP(2.0);

		// On a short board the centred start would rise above the top buffer, so it is clamped
		// down to it.
		if (topBuffer < Constants.GAME_TABLE_TOP_BUFFER) topBuffer = Constants.GAME_TABLE_TOP_BUFFER;
        if (isLayoutReversed())
        {
            // Mirrors the left buffer: a card's width plus the buffer in from the right screen
            // edge.
            int startX = Utils.getScreenWidth() - Constants.CARDCLASS_WIDTH - Constants.GAME_TABLE_LEFT_BUFFER;

            foundation1.setPosition(startX, topBuffer, animated);
            foundation2.setPosition(startX, foundation1.pos.y + unitHeight, animated);
            foundation3.setPosition(startX, foundation2.pos.y + unitHeight, animated);
            foundation4.setPosition(startX, foundation3.pos.y + unitHeight, animated);

            startX = Constants.GAME_TABLE_LEFT_BUFFER;
            // Reserve rows reuse the foundation y values, so each reserve lines up with the
            // foundation beside it; the foundations therefore have to be placed first.
            reserve1.setPosition(startX, topBuffer, animated);
            reserve2.setPosition(startX, foundation1.pos.y + unitHeight, animated);
            reserve3.setPosition(startX, foundation2.pos.y + unitHeight, animated);
            reserve4.setPosition(startX, foundation3.pos.y + unitHeight, animated);
        }
        else
        {
            int startX = Constants.GAME_TABLE_LEFT_BUFFER;

            foundation1.setPosition(startX, topBuffer, animated);
            foundation2.setPosition(startX, foundation1.pos.y + unitHeight, animated);
            foundation3.setPosition(startX, foundation2.pos.y + unitHeight, animated);
            foundation4.setPosition(startX, foundation3.pos.y + unitHeight, animated);

            startX = Utils.getScreenWidth() - Constants.CARDCLASS_WIDTH - Constants.GAME_TABLE_LEFT_BUFFER;
            reserve1.setPosition(startX, topBuffer, animated);
            reserve2.setPosition(startX, foundation1.pos.y + unitHeight, animated);
            reserve3.setPosition(startX, foundation2.pos.y + unitHeight, animated);
            reserve4.setPosition(startX, foundation3.pos.y + unitHeight, animated);
        }

		// In landscape the tableaus start right at the top buffer, since foundations and reserves
		// sit at the sides rather than above them.
		topBuffer = Constants.GAME_TABLE_TOP_BUFFER;
		int startX = (Utils.getScreenWidth() / 2) - (gridWidth / 2);

		tableau1.setPosition(startX, topBuffer, animated);
		tableau2.setPosition(tableau1.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau3.setPosition(tableau2.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau4.setPosition(tableau3.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau5.setPosition(tableau4.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau6.setPosition(tableau5.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau7.setPosition(tableau6.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
		tableau8.setPosition(tableau7.pos.x + Constants.CARDCLASS_WIDTH + stackSpace, topBuffer, animated);
	}

	/**
	 * Deals face up into tableau1 through tableau8 in order, filling each stack before the next:
	 * 4*7 + 4*6 = 52 cards. With deal animation on, each card gets a duration one larger than the
	 * card before (1, 2, 3 and so on), so later cards take longer to arrive. Without it, cards are
	 * added in place and raised to the front at once.
	 */
	@Override
	protected void initialDeal()
	{
		Debugging.d(TAG(), "initialDeal()");

		if (deck == null)
		{
			Debugging.e(TAG(), "initialDeal(), deck == null");
			return;
		}

		Utils.playSound(R.raw.newhand);
		boolean animateDeal = Preferences.isDealAnimationEnabled();
		int index = 0;
		// Starts at 1 because addCardToStack treats 0 as "no animation".
		int dealDuration = 1; // grows with every card dealt when animating

		// Deal out tableau
		// 8 tableaus: the first four get 7 cards, the other four get 6 cards
		while (index++ < 7)
			addCardToStack(deck.drawTopCard(), tableau1, animateDeal ? dealDuration++ : 0);

		index = 0;
		while (index++ < 7)
			addCardToStack(deck.drawTopCard(), tableau2, animateDeal ? dealDuration++ : 0);

		index = 0;
		while (index++ < 7)
			addCardToStack(deck.drawTopCard(), tableau3, animateDeal ? dealDuration++ : 0);

		index = 0;
		while (index++ < 7)
			addCardToStack(deck.drawTopCard(), tableau4, animateDeal ? dealDuration++ : 0);

		index = 0;
		while (index++ < 6)
			addCardToStack(deck.drawTopCard(), tableau5, animateDeal ? dealDuration++ : 0);

		index = 0;
		while (index++ < 6)
			addCardToStack(deck.drawTopCard(), tableau6, animateDeal ? dealDuration++ : 0);

		index = 0;
		while (index++ < 6)
			addCardToStack(deck.drawTopCard(), tableau7, animateDeal ? dealDuration++ : 0);

		index = 0;
		while (index++ < 6)
			addCardToStack(deck.drawTopCard(), tableau8, animateDeal ? dealDuration++ : 0);

		subtractDecksFromScore(1);
		updateStatusBar();

		// With animation on, the preview waits for the animations to finish; while a popup is open
		// no listener is registered, so mDealComplete is not run for this deal.
		if (animateDeal)
		{
			if (!Utils.isPopupOpen())
			{
				QuabetraApp.addAnimationCompleteListener(mDealComplete);
			}
		}
		else
		{
			// Just take all the cards we just dealt and bring them to front
			for (Stack stack : _tableaus)
			{
				Card aCard = stack.bottomCard;
				while (aCard != null)
				{
					aCard.bringToFront();
					aCard = aCard.nextCard;
				}
			}

			if (!Utils.isPopupOpen()) mDealComplete.onAnimationComplete();
		}
	}

	/**
	 * A null card or stack is skipped. A positive duration starts the card at the right screen
	 * edge at the top buffer height and animates it into the stack; zero adds it directly. Both
	 * branches flip the card to face 1 first.
	 */
	private void addCardToStack(Card card, Stack stack, int duration)
	{
		if ((card != null) && (stack != null))
		{
			if (duration > 0)
			{
                card.setX(Utils.getScreenWidth());
                card.setY(Constants.GAME_TABLE_TOP_BUFFER);
				card.flipToFace(1);
				stack.addCardWithDuration(card, duration, false);
			}
			else
			{
				card.flipToFace(1);
				stack.addCard(card);
			}
		}
	}

	/**
	 * Runs once the deal is finished, either called directly or as an animation-complete listener.
	 * It sends the deal-preview broadcast only when the preview setting is on and restarts is
	 * zero.
	 */
	private AnimationCompleteListener mDealComplete = new AnimationCompleteListener()
	{
		@Override
		public void onAnimationComplete()
		{
			Debugging.d(TAG(), "mDealComplete.onAnimationComplete()");

			if (isDealPreviewEnabled() && (restarts == 0))
			{
				// Send preview broadcast. Not done on restarts.
				QuabetraApp.getAppContext().sendBroadcast(new Intent(Constants.ACTION_DEAL_PREVIEW));
			}
		}
	};

	/**
	 * Returning false means the base class never lets a covered tableau card start a drag and
	 * never hints a tableau run.
	 */
	protected boolean cardsInSequence(Card card)
	{
		return false; // default, subclasses override
	}

	/**
	 * Nothing can be dragged while an animation runs. A tableau card with nothing on it can always
	 * be dragged; a covered one needs cardsInSequence to be true and the count of empty reserves
	 * and tableaus to be at least card.numCoveringCards(). Foundation and reserve cards always
	 * start a drag, and cards in any other stack never do.
	 */
	@Override
	public boolean canBeginDrag(Card card)
	{
		if (QuabetraApp.isAnimating()) return false;

		Stack stack = card.stack;
		if (_tableaus.contains(stack))
		{
			if (card.nextCard == null) return true;
			return (cardsInSequence(card) && countEmptyStacks() >= card.numCoveringCards());
		}
		if (_foundations.contains(stack)) return true;
		if (_reserves.contains(stack)) return true;
		return false;
	}

	/**
	 * Reuses the tap path: select the dragged card, then touch the destination's top card.
	 * tapToPlay is turned off for that call and restored afterwards, so a drop is always treated
	 * as an explicit select-then-target move.
	 */
	@Override
	public void dropCard(Card card, Stack destStack)
	{
		Debugging.e(TAG(), "dropCard, card=" + card + ", destStack=" + destStack);
		// Flags the card as moved before the select and touch handlers run.
		card.setDidMove(true);
		if (!isStarted()) notifyStartGame();

		// Handle the drop as select + touch, with tap-to-play turned off.
		boolean wasTapToPlay = tapToPlay;
		tapToPlay = false;

		selectCard(card);
		touchOnStack(destStack, destStack.topCard);

		tapToPlay = wasTapToPlay;
	}

	@Override
	public int getNumTableColumns()
	{
		// 8 tableau columns
		return 8;
	}

	/**
	 * Hints are cleared even when the touch is then ignored because of an animation. The touch is
	 * passed on according to the list that holds the stack, and a stack in none of them does
	 * nothing. The game is marked started after the touch is handled.
	 */
	@Override
	public void touchOnStack(Stack stack, Card card)
	{
		QuabetraApp.cancelCardHints();
		if (QuabetraApp.isAnimating()) return;

		if (_tableaus.contains(stack))
			touchOnTableau(stack, card);
		else if (_foundations.contains(stack))
			touchOnFoundation(stack);
		else if (_reserves.contains(stack))
			touchOnReserve(stack);

		if (!isStarted()) notifyStartGame();
	}

	/**
	 * Walks up from first while each card is higher than the next per isKingHigherThan and of a
	 * different colour, and returns the card after the run. For example, with black 9, red 8,
	 * black 7, red 2: the checks 9/8 and 8/7 pass, the check 7/2 fails, and the loop has already
	 * stepped on, so red 2 is returned. When the run reaches the top card the step goes to null,
	 * and null is returned.
	 */
	private Card getLastCardInSequence(Card first)
	{
		if (first == null) return null;

		Card lastCard = first;
		boolean validSequence = true; // prime the pump...
		while ((lastCard != null) && validSequence)
		{
			validSequence = lastCard.isKingHigherThan(lastCard.nextCard) && !lastCard.isSameColorAs(lastCard.nextCard);
			lastCard = lastCard.nextCard;
			// note we purposely return the card after the sequence, when done
		}

		return lastCard;
	}

	protected void touchOnTableau(Stack stack, Card card) // no-op, overridden by subclasses
	{
	}

	/**
	 * With nothing selected, a tap selects the foundation's top card. With a selection, only a
	 * single uncovered card is accepted: a rank-1 card onto an empty foundation, or a card of the
	 * same suit that beats the top card per isKingHigherThan. Anything else just deselects.
	 */
	private void touchOnFoundation(Stack stack)
	{
		if (selectedCard != null)
		{
			// Can only move one card onto foundations, an Ace onto an
			// empty foundation, or a card of higher rank than the top
			// card of the foundation.
			if (selectedCard.nextCard != null) // Only one card can be moved
			{
				deselectCard();
			}
			else
			{
				// Can move an Ace or a card of a higher
				// rank than the one on top.
				if (stack.isEmpty())
				{
					if (selectedCard.rank == 1)
					{
						// The undo point is saved before the move and score change, so one undo
						// restores the position before this move.
						undoSave();
						// If the card is moving from a foundation, we don't
						// add score, because it was never subtracted
						if (!_foundations.contains(selectedCard.stack)) addCardToScore();
						moveSelectedCardToStack(stack);
						addCardMove();
					}
					else
					{
                        deselectCard();
					}
				}
				else if ((selectedCard.isSameSuitAs(stack.topCard)) && selectedCard.isKingHigherThan(stack.topCard))
				{
					undoSave();
					// If the card is moving from a foundation, we don't
					// add score, because it was never subtracted
					if (!_foundations.contains(selectedCard.stack)) addCardToScore();
					moveSelectedCardToStack(stack);
					addCardMove();
				}
				else
				{
                    deselectCard();
				}
			}
		}
		else
		{
			// See if we can select the topmost card on the foundation
			selectCard(stack.topCard);
		}
	}

	/**
	 * A reserve accepts a card only when it is empty and the selection is a single card. A
	 * multi-card selection, or a tap on a filled reserve, moves the selection to this reserve's
	 * top card instead. With nothing selected, the tap selects that top card.
	 */
	void touchOnReserve(Stack stack)
	{
		if (selectedCard != null)
		{
			if (selectedCard.nextCard != null) // Only one card can be moved
			{
				selectCard(stack.topCard);
			}
			else
			{
				if (stack.isEmpty())
				{
					undoSave();

					// If the card is moving from a foundation, we subtract score
					if (selectedCard.stack.equals(foundation1) || selectedCard.stack
							.equals(foundation2) || selectedCard.stack.equals(foundation3) || selectedCard.stack
							.equals(foundation4))
						subtractCardFromScore();

					// Move all selected cards to this stack
					moveSelectedCardToStack(stack);
					addCardMove();
				}
				else
				{
					// Stack not empty, make it the selected card
					selectCard(stack.topCard);
				}
			}
		}
		else
		{
			// See if we can select the topmost card on the reserve
			selectCard(stack.topCard);
		}
	}

	/**
	 * Animates a run onto tableau in two phases. First, every card above selectedCard is lifted
	 * off the source stack and sent to its own empty reserve or tableau. Then the selected card,
	 * followed by the lifted cards in reverse order, moves onto tableau. The animating-object
	 * count goes up once at the start and down once at the end, so isAnimating stays true for the
	 * whole sequence and touches and drags are ignored. Requires selectedCard to be set and on a
	 * stack.
	 */
	void doUnstackAnimation(Stack tableau)
	{
		int animCount = QuabetraApp.incrementAnimatingObjects();
		Log.d(TAG(), "doUnstackAnimation(), animCount=" + animCount);

		Stack sourceStack = selectedCard.stack;

		// Take snapshot of current state...
		final ArrayList<Card> cardArray = new ArrayList<Card>();
		// Removes cards from the top down until selectedCard is on top, so cardArray[0] is the
		// topmost card of the run.
		while (!sourceStack.topCard.equals(selectedCard))
		{
			sourceStack.topCard.deselect();
			cardArray.add(sourceStack.topCard);
			sourceStack.removeCard(sourceStack.topCard);
		}

		Utils.playSound(R.raw.sequence);

		Debugging.d(TAG(), "Start unstack step...");
		// Excluded stacks. The destination goes in first, and each empty stack that is used is
		// added, so no two cards share a spot. A card that finds no free stack skips this phase
		// but still rejoins in the restack phase.
		final ArrayList<Stack> X = new ArrayList<Stack>();
		X.add(tableau); // exclude destination tableau

		int offset = 0; // start delay of the next card
		int duration = 0; // length of the last unstack move
		int total = 0; // sum of all unstack move lengths

        for (final Card C : cardArray)
		{
			Stack aStack = findEmptyStackExcluding(X);
			if (aStack != null)
			{
				// Each move lasts two thirds of the stack's move time, and the next card starts
				// two thirds of that later; for example, a move time of 300 gives a duration of
				// 200 and the next card's offset goes up by 133.
				duration = aStack.calcMoveTime(C) * 2 / 3;
				X.add(aStack); // each card must go to empty spot
				final int dur = duration;
				final Stack dest = aStack; // need anonymous in runnable...
				QuabetraApp.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						Debugging.d(TAG(), "move "+ C + " to empty stack");
						dest.addCardWithDuration(C, dur, true);
					}
				}, offset);

				total += duration;
				offset += duration * 2 / 3;
			}
		}

		// Once the unstack step is near its end, start the step that
		// brings all cards back to the tableau, selected card first.
		int delay = total - duration / 2;
		// The selection is cleared now rather than in the runnable, and tempCard keeps the card
		// for the delayed move.
		selectedCard.deselect();
		final Card tempCard = selectedCard;
		selectedCard = null;
		QuabetraApp.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				Debugging.d(TAG(), "Start restack step...");
				Debugging.d(TAG(), "move " + tempCard + " to tableau");
				int dur = tableau.calcMoveTime(tempCard) * 2 / 3;
				tableau.addCardWithDuration(tempCard, dur, true);

				// Add restack events to main event loop
				// Goes from the end of the list back to the start
				int toffset = dur; // offset for the rest of cards after tempCard
				int restackTime = 0; // sum of all restack move lengths
				for (int j = cardArray.size() - 1; j >= 0 ; j--)
				{
					final Card card = cardArray.get(j);
					final int dur2 = tableau.calcMoveTime(card) * 2 / 3;
					QuabetraApp.postRunnable(new Runnable()
					{
						@Override
						public void run()
						{
							Debugging.d(TAG(), "move "+ card + " to tableau");
							tableau.addCardWithDuration(card, dur2, true);
						}
					}, toffset );
					// The final decrement is posted restackTime after this runnable runs, the sum
					// of all restack move times, which is at least as late as the last restack
					// start.
					restackTime += dur2;
					toffset += dur2 / 2;
				}

				QuabetraApp.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						Debugging.d(TAG(), "final decrementAnimatingObjects");
						QuabetraApp.decrementAnimatingObjects();
					}
				}, restackTime);
			}
		}, delay);
	}

	/**
	 * Per-game-type preference, off unless set.
	 */
	protected boolean showUnstackAnimation()
	{
		return Utils.getSimplePref("prefUnstackAnimation" + getGameType(), false);
	}

	/**
	 * Per-game-type preference, on unless set.
	 */
	private boolean showIllegalMovesPopup()
	{
		return Utils.getSimplePref("prefIllegalMovesPopup" + getGameType(), true);
	}

	/**
	 * Shows a Message dialog with the empty-spaces text, 280 or 200 dp tall depending on tablet
	 * layout. The board's context must be an AppCompatActivity for the cast to succeed.
	 */
	void showIllegalMove()
	{
		if (showIllegalMovesPopup())
		{
			AppCompatActivity context = (AppCompatActivity)QuabetraApp.getGameBoard().getContext();
			int height = Utils.isTabletLayout() ? 280 : 200;

			Bundle bundle = new Bundle();
			bundle.putString("message", context.getString(R.string.empty_spaces_message));
			bundle.putInt("height", Utils.getDIP(height));

			Message dialog = new Message();
			dialog.setArguments(bundle);
			dialog.show(context.getSupportFragmentManager(), "message");
		}
	}

	/**
	 * Returns the first empty stack not in X, checking reserves before tableaus in list order, or
	 * null when there is none.
	 */
	private Stack findEmptyStackExcluding(ArrayList<Stack> X)
	{
		for (Stack stack : _reserves)
			if (stack.isEmpty() && !X.contains(stack)) return stack;

		for (Stack stack : _tableaus)
			if (stack.isEmpty() && !X.contains(stack)) return stack;

		return null;
	}

	/**
	 * Counts empty reserves and empty tableaus together; canBeginDrag and showCardHints compare
	 * this count with the cards covering a run.
	 */
	protected int countEmptyStacks()
	{
		int count = 0;

		for (Stack stack : _reserves)
			if (stack.isEmpty()) count++;

		for (Stack stack : _tableaus)
			if (stack.isEmpty()) count++;

		return count;
	}

	/**
	 * Returning false means the base class never hints a tableau run or a reserve card as a next
	 * play.
	 */
	protected boolean checkCardForNextPlay(Card topCard)
	{
		return false; // default, subclasses override
	}

	/**
	 * Only tableau and reserve top cards are checked; foundations are never sources for autoplay.
	 */
	@Override
	public boolean canAutoplay()
	{
		for (Stack stack : _tableaus)
			if (canAutoplay(stack.topCard)) return true;

		for (Stack stack : _reserves)
			if (canAutoplay(stack.topCard)) return true;

		return false;
	}

	@Override
	public boolean canAutoplay(Card topCard)
	{
		// see if the card can go onto a foundation
		return checkCardForAutoplay(topCard, false, 0);
	}

	/**
	 * Finds a foundation for an uncovered card whose face is not 2. A rank-1 card takes the first
	 * empty foundation; any other card needs a foundation of the same suit whose top card it beats
	 * per isKingHigherThan. With autoplay false it only reports the result. With autoplay true it
	 * calls moveCard directly while AnimationsDisabled is set, and otherwise schedules
	 * delayAddCard at startTime and records the move and score itself.
	 */
	private boolean checkCardForAutoplay(Card topCard, boolean autoplay, int startTime)
	{
		if (topCard == null) return false;
		if (topCard.nextCard != null) return false; // must be top card
		if (topCard.face == 2) return false; // card must be face up...

		Stack target = null;
		if (topCard.rank == 1)
		{
			for (Stack stack : _foundations)
			{
				if (stack.isEmpty())
				{
					target = stack;
					break;
				}
			}
		}
		else
		{
			for (Stack stack : _foundations)
			{
				if (topCard.isSameSuitAs(stack.topCard) && topCard.isKingHigherThan(stack.topCard))
				{
					target = stack;
					break;
				}
			}
		}

		if (target != null)
		{
			if (autoplay)
			{
				if (AnimationsDisabled)
				{
					moveCard(topCard, target, 1, false);
				}
				else
				{
					target.delayAddCard(topCard, startTime);
					deselectCard();
					addCardMove();
				    addCardToScore();
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Dry run: saves an undo point, then with animations off repeats passes over the tableau and
	 * reserve top cards, moving each playable one, until a pass moves nothing. It checks for a win
	 * without ending the game, then undoes back to the saved point. undocount is decremented so
	 * the simulated undo does not count as one made by the player.
	 */
	@Override
	public boolean canAutoplayToWin()
	{
		if (!isStarted())
		{
			Debugging.d(TAG(), "canAutoplayToWin(), not started");
			return false;
		}

		boolean canWin = false;
		Debugging.d(TAG(), "canAutoplayToWin(), begin check");

		long start = System.currentTimeMillis();

		// Set before any simulated move, so moves are applied at once through moveCard instead of
		// being scheduled.
		AnimationsDisabled = true;
		undoSave();

		boolean done = false;
		while (!done)
		{
			done = true;
			for (Stack stack : _tableaus)
				if (checkCardForAutoplay(stack.topCard, true, 0)) done = false;

			for (Stack stack : _reserves)
				if (checkCardForAutoplay(stack.topCard, true, 0)) done = false;
		}

		canWin = checkForWin(false);
		undoLastMove(QuabetraApp.getAppContext());
		undocount--; // discount the above...
		AnimationsDisabled = false;

		Debugging.d(TAG(), "canAutoplayToWin() check took " + (System.currentTimeMillis() - start) + "ms, canWin=" + canWin);

		return canWin;
	}

	/**
	 * The live version of the canAutoplayToWin loop. Each card moved gets a start time 100 later
	 * than the previous one (0, 100, 200 and so on), so cards fly up one after another, and a
	 * single undo point covers the whole batch. The return value is always false.
	 */
	@Override
	public boolean autoplay()
	{
		if (QuabetraApp.isAnimating()) return false;

		undoSave();

		boolean done = false;
		int timer = 0;
		while (!done)
		{
			done = true;
            for (Stack stack : _tableaus)
			{
				if (checkCardForAutoplay(stack.topCard, true, timer))
				{
					timer += 100;
					done = false;
				}
			}

            for (Stack stack: _reserves)
			{
				if (checkCardForAutoplay(stack.topCard, true, timer))
				{
					timer += 100;
					done = false;
				}
			}
		}

		if (!isStarted()) notifyStartGame();
		return false;
	}

	/**
	 * A win requires every tableau and reserve to be empty. With endGame true the check is refused
	 * during animation, and a win calls endGame(true).
	 */
	@Override
	public boolean checkForWin(boolean endGame)
	{
		if (endGame && QuabetraApp.isAnimating()) return false;
		if ((deck != null) && !deck.isEmpty())
		{
			for (Stack stack : _tableaus)
				if (!stack.isEmpty()) return false;

			for (Stack stack : _reserves)
				if (!stack.isEmpty()) return false;

			if (endGame) endGame(true);
			return true;
		}

		return false;
	}

	/**
	 * Empties the reserves and then the tableaus, top card first. Each card is removed now and its
	 * foundation move is posted 20 later than the previous card's, so the cards fly up in a steady
	 * stream.
	 */
	@Override
	public void winHackPressed()
	{
		int timer = 0;

		// Pick up all the cards in the reserve and start popping them to foundations
		for (Stack stack : _reserves)
		{
			while (!stack.isEmpty())
			{
				final Card c = stack.topCard;
				stack.removeCard(c);

				QuabetraApp.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						doAutoplayHack(c);
					}
				}, timer);

				timer += 20;
			}
		}

		// Pick up all cards in the tableau piles and start popping them to foundations
		for (Stack stack : _tableaus)
		{
			while (!stack.isEmpty())
			{
				final Card c = stack.topCard;
				stack.removeCard(c);

				QuabetraApp.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						doAutoplayHack(c);
					}
				}, timer);

				timer += 20;
			}
		}
	}

	/**
	 * Chooses the foundation whose bottom card shares the card's suit, checking foundation1 to
	 * foundation4 in order; if none matches, it takes the first empty foundation in that order.
	 */
	private void doAutoplayHack(Card card)
	{
		if (card == null) return;

		Stack target = null;
		if (card.isSameSuitAs(foundation1.bottomCard))
			target = foundation1;
		else if (card.isSameSuitAs(foundation2.bottomCard))
			target = foundation2;
		else if (card.isSameSuitAs(foundation3.bottomCard))
			target = foundation3;
		else if (card.isSameSuitAs(foundation4.bottomCard)) target = foundation4;

		// Ace case, find empty foundation to plop it on
		if (target == null)
		{
			if (foundation1.isEmpty())
				target = foundation1;
			else if (foundation2.isEmpty())
				target = foundation2;
			else if (foundation3.isEmpty())
				target = foundation3;
			else if (foundation4.isEmpty()) target = foundation4;
		}

		moveCard(card, target, 1, true);
		deselectCard();
		addCardMove();
		addCardToScore();
	}

	/**
	 * Matches on rank and suit rather than identity, so the same card value is never hinted twice.
	 */
	private boolean cardHintAlreadyExists(Card card)
	{
		// See if a hint with this rank and suit is already shown
		for (Card C : mHintCards)
		{
			if ((C.rank == card.rank) && (C.suit == card.suit))
				return true; // exists already...
		}

		return false;
	}

	/**
	 * Marks at most three hint cards, and does nothing while hints are already shown. For each
	 * tableau it walks run by run from the first face-up card. A run start that
	 * checkCardForNextPlay and cardsInSequence accept is hinted if there are enough empty stacks
	 * to carry its covering cards. Otherwise the stack's top card is hinted if it can go to a
	 * foundation, and otherwise the walk moves past the run. Reserves are checked after all
	 * tableaus.
	 */
	@Override
	public void showCardHints()
	{
		Debugging.d(TAG(), "showCardHints()");

		if (!mHintCards.isEmpty())
		{
			Debugging.w(TAG(), "Hints already shown.");
			return;
		}

		deselectCard();
		for (Stack stack : _tableaus)
		{
			Card topCard = stack.getFirstFaceUpCard();
			while (topCard != null)
			{
				// Playable sequence that has no hint yet
				if (checkCardForNextPlay(topCard) && cardsInSequence(topCard) && !cardHintAlreadyExists(topCard))
				{
					int emptyStacks = countEmptyStacks();
					int cardsOutOfSequence = topCard.numCoveringCards();

					// If we are moving to an empty stack, we must ignore that one spot.
					if (stack.isEmpty()) emptyStacks--;

					// For example, a run start with two covering cards and two empty stacks is
					// hinted. Either way the break ends the search on this stack, so each stack
					// adds at most one hint.
					if ((cardsOutOfSequence == 0) || (emptyStacks >= cardsOutOfSequence))
					{
						topCard.enableHint();
						mHintCards.add(topCard);
					}

					break;
				}

				// The check is made on the stack's top card, not on the card at the current step
				// of the walk.
				if (checkCardForAutoplay(stack.topCard, false, 0))
				{
					stack.topCard.enableHint();
					mHintCards.add(stack.topCard);
					break;
				}

				// Walk down the pile
				topCard = getLastCardInSequence(topCard);
			}

			// Bail early to save cycles...
			if (mHintCards.size() == 3) return;
		}

		// Then check reserves...
		for (Stack stack : _reserves)
		{
			Card topCard = stack.getFirstFaceUpCard();
			// checkCardForNextPlay() will check the top card of a reserve
			if (checkCardForNextPlay(topCard))
			{
				topCard.enableHint();
				mHintCards.add(topCard);
			}
			else if (checkCardForAutoplay(stack.topCard, false, 0))
			{
				stack.topCard.enableHint();
				mHintCards.add(stack.topCard);
			}

			// Bail early to save cycles...if hint cards are maxed out...
			if (mHintCards.size() == 3) break;
		}
	}
}
