package com.quabetra.freecell.game;

import com.quabetra.freecell.data.SettingItem;

import java.util.ArrayList;

/**
 * @note Logic for the standard version of Freecell.
 *
 */
public class FreeCell extends AbsFreeCell {


    /**
     * @note Returns the settings for the game, mainly used to create a
     * list of game settings on the preferences screen.
     */
    @Override
    public ArrayList<SettingItem> getSettings() {
        // The game type is appended to each key so that each variant keeps its own values. Mute
        // Sound is the exception and is shared.
        ArrayList<SettingItem> settings = new ArrayList<>();
        settings.add(new SettingItem("Show Unstack Animation", "prefUnstackAnimation" + getGameType(), "boolean", "false"));
        settings.add(new SettingItem("Mute Sound", "prefMuteSound", "boolean", "false"));
        settings.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
        settings.add(new SettingItem("Tap to Reserve", "prefTapToReserve" + getGameType(), "boolean", "true"));
        settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
        return settings;
    }


    /**
     * @note Places the selected card onto the chosen tableau stack.  If more
     * than 1 card is selected, then that many cards are moved to the tableau
     * if there are enough free cells to do so.  If a foundation card is
     * moved, its score is subtracted.
     */
    @Override
    protected void touchOnTableau(Stack stack, Card tapped) {

        // A run of cards needs at least one free stack per covering card.
        int freeCells = countEmptyStacks();
        int cardsToCount = selectedCard != null ? selectedCard.numCoveringCards() : 0;

        // A legal drop is onto an empty tableau, or onto an opposite-colour top card that
        // isKingHigherThan the selected card.
        if (selectedCard != null && (stack.isEmpty() || (
                !selectedCard.isSameColorAs(stack.topCard)
                        && stack.topCard.isKingHigherThan(selectedCard)))) {

            // An empty target can't also serve as a free stack for the same move.
            if (stack.isEmpty()) freeCells--;

            if (cardsToCount > 0 && freeCells < cardsToCount) {
                selectedCard.noMoveAnimation();
                showIllegalMove();
                deselectCard();
                return;
            }

            // Saving before any change lets undo restore the position and score together.
            undoSave();

            // Cards taken off a foundation give back their points.
            if ( _foundations.contains(selectedCard.stack))
                 subtractCardFromScore();

            boolean animationOn = showUnstackAnimation();
            // Only runs animate. A single card moves directly.
            if (cardsToCount > 0 && animationOn) doUnstackAnimation(stack);
            else moveSelectedCardToStack(stack);
            addCardMove();

        } else {

            // A tap that is not a legal drop tries to select the tapped card instead.
            if (tapped == null) return;

            if (tapped.nextCard == null) {
                selectCard(tapped);
                return;
            }

            // Only a valid alternating, descending run can be selected from mid-stack.
            if (cardsInSequence(tapped) == true) selectCard(tapped);
            else deselectCard();
        }
    }


    /**
     * @note Looks for a suitable place to place the tapped card.
     */
    @Override
    public void doTapToPlay() {

        if (selectedCard == null) return; //nothing to select, so do nothing

        // Foundations are tried first, and only for a single uncovered card that is not already on
        // one.
        if (selectedCard.nextCard == null && !selectedCard.stack.equals(foundation1)
                && !selectedCard.stack.equals(foundation2)
                && !selectedCard.stack.equals(foundation3)
                && !selectedCard.stack.equals(foundation4)) {

            //See if we can add the card to the foundation first
            Stack dropStack = null;

            // An ace goes to the first empty foundation.
            if (selectedCard.rank == 1) {
                if (foundation1.isEmpty()) dropStack = foundation1;
                else if (foundation2.isEmpty()) dropStack = foundation2;
                else if (foundation3.isEmpty()) dropStack = foundation3;
                else if (foundation4.isEmpty()) dropStack = foundation4;
            }
            else if (selectedCard.isSameSuitAs(foundation1.topCard)
                    && selectedCard.isKingHigherThan(foundation1.topCard))
                dropStack = foundation1;
            else if (selectedCard.isSameSuitAs(foundation2.topCard)
                    && selectedCard.isKingHigherThan(foundation2.topCard))
                dropStack = foundation2;
            else if (selectedCard.isSameSuitAs(foundation3.topCard)
                    && selectedCard.isKingHigherThan(foundation3.topCard))
                dropStack = foundation3;
            else if (selectedCard.isSameSuitAs(foundation4.topCard)
                    && selectedCard.isKingHigherThan(foundation4.topCard))
                dropStack = foundation4;

            if (dropStack != null) {
                undoSave();
                if ( selectedCard.stack.equals(foundation1) ||
                        selectedCard.stack.equals(foundation2) ||
                        selectedCard.stack.equals(foundation3) ||
                        selectedCard.stack.equals(foundation4))
                    subtractCardFromScore();

                addCardMove();
                addCardToScore();
                moveSelectedCardToStack(dropStack);
                return;
            }
        }

        Stack dropStack = null;
        // A later tableau replaces an earlier match only if its getNumCardsWithFace(1) is strictly
        // larger, so ties keep the earlier one.
        for (Stack stack : _tableaus) {

            if (stack.isEmpty()) continue;
            if (selectedCard.isSameColorAs(stack.topCard)) continue;
            if (stack.topCard.isKingHigherThan(selectedCard)) {

                if (dropStack == null
                        || stack.getNumCardsWithFace(1) > dropStack.getNumCardsWithFace(1))
                    dropStack = stack;
            }
        }

        //Ok, that failed, but now see if we have a space to drop
        if (dropStack == null) {
            // An empty tableau is used only when no non-empty tableau accepts the card.
            for (Stack stack : _tableaus) {
                if (stack.isEmpty()) {
                    dropStack = stack;
                    break;
                }
            }
        }

        if (dropStack != null) {
            // Routing through touchOnTableau applies the same free-stack check, undo save and
            // scoring as a manual drop.
            touchOnTableau(dropStack, dropStack.topCard);
            return;
        }

        //See if we can drop the card to a reserve
        if (selectedCard.nextCard == null && tapToReserve) {

            // Only single cards go to a reserve, and only when tapToReserve is on.
            if (reserve1.isEmpty()) dropStack = reserve1;
            else if (reserve2.isEmpty()) dropStack = reserve2;
            else if (reserve3.isEmpty()) dropStack = reserve3;
            else if (reserve4.isEmpty()) dropStack = reserve4;

            if (dropStack != null) {
                touchOnReserve(dropStack);
                return;
            }
        }

        selectedCard.noMoveAnimation();
    }


    /**
     * @note Returns the number of cards in sequence on the tableau.
     */
    protected int getNumCardsInSequence(Stack stack) {

        // This counts the links in the run that ends at the top card. Any break resets the count.
        // For example, black 8, red 7 and black 6 on top give 2, while a lone card gives 0.
        if (stack == null) return 0;

        Card prev = null;
        Card c = stack.bottomCard;
        int i = 0;

        while (c != null) {
            if (prev != null && prev.isKingHigherThan(c)
                    && !prev.isSameColorAs(prev.nextCard)) i++;
            else i = 0;
            prev = c;
            c = c.nextCard;
        }

        return i;
    }


    /**
     * @note Returns true if the sequence of cards from the given card to
     * the end of the stack is a valid sequence of cards.  If at any point the
     * colors match, the cards are not part of a valid sequence, so return
     * false.
     */
    @Override
    protected boolean cardsInSequence(Card topCard) {

        // Once a break is found the result stays false. A single card with no nextCard counts as
        // in sequence. topCard must not be null.
        boolean inSequence = true;
        for (Card c = topCard; c.nextCard != null; c = c.nextCard) {
            if (!inSequence || !(c.isKingHigherThan(c.nextCard))
                    || c.isSameColorAs(c.nextCard))
                inSequence = false;
            else
                inSequence = true;
        }

        return inSequence;
    }


    /**
     * @note Returns true if the card can be placed on the given stack.  A
     * single card may go to a foundation, an empty reserve or a tableau; a
     * run of cards only to a tableau, and only if there are enough free
     * stacks to move it.
     */
    @Override
    public boolean canDropCard(Card card, Stack stack) {

        // Dropping a card back onto its own stack never counts as a move.
        if (card.stack.equals(stack)) return false;

        if (card.nextCard == null) {
            Stack dropStack = null;

            if (_foundations.contains(stack)) {
                if ((card.rank == 1 && stack.isEmpty()) || (card.isSameSuitAs(stack.topCard)
                        && card.isKingHigherThan(stack.topCard)))
                    dropStack = stack;
            }
            if (_reserves.contains(stack)) {
                if (stack.isEmpty()) dropStack = stack;
            }
            if (_tableaus.contains(stack)) {
                if (stack.isEmpty() || (!card.isSameColorAs(stack.topCard)
                        && stack.topCard.isKingHigherThan(card)))
                    dropStack = stack;
            }

            if (dropStack != null) return true;

        } else {

            if (_tableaus.contains(stack)
                && (stack.isEmpty() || (!card.isSameColorAs(stack.topCard)
                            && stack.topCard.isKingHigherThan(card)))) {
                // The free-stack rule here is the same one touchOnTableau enforces.
                int freeCells = countEmptyStacks();
                int cardCount = card.numCoveringCards();
                if (stack.isEmpty()) freeCells--;
                return freeCells >= cardCount;
            }
        }

        return false;
    }


    /**
     * @note Returns true if the card choice represents a move that is possible
     * from the current position.
     */
    @Override
    protected boolean checkCardForNextPlay(Card card) {

        if (card == null) return false;

        Stack stack = null;

        //try to find the longest sequence of cards
        for (Stack s : _tableaus) {
            // Any matching non-empty tableau makes the result true. The longest-run comparison
            // only picks which matching stack is kept.
            if (card.stack.equals(s)) continue; //skip the card's own stack
            if (s.topCard == null) continue; //skip empty stack
            if (card.isSameColorAs(s.topCard)) continue; //skip same color
            if (s.topCard.isKingHigherThan(card)) {

                //current sequence can fit on?
                if (stack != null) {
                    int numCurrent = getNumCardsInSequence(s);
                    if (numCurrent <= getNumCardsInSequence(stack)) continue;
                }

                stack = s;
            }
        }

        if (stack == null) {
            // One free stack is taken off because the empty tableau being used is itself one of
            // them. A card with no covering cards always qualifies.
            int freeCells = countEmptyStacks() - 1;
            int cardCount = card.numCoveringCards();
            if (cardCount == 0 || freeCells >= cardCount) {
                for (Stack st : _tableaus) {
                    if (st.isEmpty()) {
                        stack = st;
                        break;
                    }
                }
            }
        }

        if (stack != null) return true;

        return false;
    }


    @Override
    protected String TAG() {
        return "FreeCell";
    }


    @Override
    public int getGameType() {
        // This value must match the case in GameFactory, and it is part of the preference keys.
        return 8;
    }
}
