package com.quabetra.freecell.game;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.server.GetDealRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * @note Contains the Deck (master card list) from which cards are drawn,
 * ie, used within the game.
 */
public abstract class Deck {

    //  We store the signature as a 104 length byte array
    //  to make it easy to transfer the signiture to and from
    //  the server.
    protected byte[] mSignature = new byte[104];
    /**
     * mDeck holds every card in signature order; cards are drawn from the end. Indexes
     * 0..topCardIndex are still undrawn and drawn cards stay in the list above that range.
     */
    protected ArrayList<Card> mDeck = new ArrayList<Card>();
    /**
     * -1 means no undrawn cards remain; drawTopCard and the other draw and insert methods then
     * return at once.
     */
    protected int topCardIndex = -1;

    protected int numCardDecks = 1;

    /**
     * These map the signature suits 0 to 3 (club, spade, heart, diamond) to the game's suit
     * numbers. createDeckSignature reverses them.
     */
    private int mMapToClub = 2;
    private int mMapToSpade = 1;
    private int mMapToHeart = 4;
    private int mMapToDiamond = 3;


    public abstract boolean isMatchDeal();
    public abstract boolean isWinningDeal();


    /**
     * @note Decodes the Base64 signature and rebuilds the deck from it.
     */
    public void setSignature(Context context, String signature) {
        // Replacing the signature rebuilds the whole deck, so any drawn state is lost.
        mSignature = Base64.decode(signature, Base64.DEFAULT);
        reset(context);
    }


    public int getFewestWinningMoves() {
        return 0;
    }

    public int getShortestWinningTime() {
        return 0;
    }

    public int getHighestWinningScore() {
        return 0;
    }

    public int getDealId() {
        return 0;
    }

    public int getHighestWinningAltScore() {
        return 0;
    }


    public boolean isEmpty() {
        return mDeck.isEmpty();
    }


    /**
     * Drawn cards are re-skinned too, because they remain in mDeck.
     */
    public void updateCardSet(Context context) {
        int set = Preferences.getCardSet();
        for (Card card : mDeck) {
            card.facesChanged(context, set);
        }
    }

    /**
     * @desc Suit mapping is set by the game class, since each game class can
     * map a suit to the locations differently.  If you want all hearts to appear
     * in a specific stack for example and all spades to appear in a different
     * stack, then setting suit mapping allows you to do that.
     */
    public void setSuitMapping(int club, int spade, int heart, int diamond) {
        // The mapping is only applied when cards are built in reset, so set it before setSignature
        // or reset.
        mMapToClub = club;
        mMapToSpade = spade;
        mMapToHeart = heart;
        mMapToDiamond = diamond;
    }


    /**
     * @note Returns the raw signature bytes as a string.
     */
    public String getSignatureAsString() {
        return new String(mSignature);
    }


    /**
     * (Re)Initializes the deck.
     */
    public void reset(Context context) {

        // The deck is emptied even when no signature is present.
        mDeck.clear();
        if (mSignature == null) {
            if (Debugging.Enabled) Log.e(TAG(), "signature is null!");
            return;
        }

        int set = Preferences.getCardSet();
        int cards = 0;

        for (int i = 0;  i < mSignature.length;  i++) {
            int byteValue = (int)mSignature[i];  // cast required prevent clipping
            // Unused slots of the 104-byte array are padded with spaces, so a 52-card deal is 52
            // card bytes followed by spaces.
            if (32 == byteValue) break; //quit when we find first space

            // Each byte is 65 + suit + (rank - 1) * 4. For example, 70 gives 5, so the rank index
            // is 1 (card rank 2) and the suit is 1 (mMapToSpade).
            byteValue -= 65; //shift to 0
            int rank = (byteValue / 4);
            int suit = (byteValue%4);

            // Only suits 0 to 3 are remapped.
            switch (suit) {
                case 0: suit = mMapToClub; break;
                case 1: suit = mMapToSpade; break;
                case 2: suit = mMapToHeart; break;
                case 3: suit = mMapToDiamond; break;
            } //switch

            Card card = new Card(context, rank + 1, suit, set);
            // Card IDs start at 1 and follow signature order.
            card.setID(++cards);
            mDeck.add(card);
        }

        // The last card built is the top, so drawing runs from the end of the signature back to
        // its start.
        topCardIndex = mDeck.size() - 1;
    }


    /**
     * Creates a new deck signature byte array based on shuffled order.
     */
    public byte[] createDeckSignature() {

        // This is the same 104-byte layout that reset reads. Slots past the deck size are filled
        // with spaces so reading stops there.
        byte[] sig = new byte[104];

        for (int i = 0;  i < sig.length;  i++) {

            if (i < mDeck.size()) {

                Card c = mDeck.get(i);
                int suit = 5;
                // This reverses the suit mapping: with the default one, game suit 2 becomes 0, 1
                // stays 1, 4 becomes 2 and 3 stays 3.
                if (c.suit == mMapToClub) suit = 0;
                else if (c.suit == mMapToSpade) suit = 1;
                else if (c.suit == mMapToHeart) suit = 2;
                else if (c.suit == mMapToDiamond) suit = 3;

                // For example, a rank 2 card of game suit 1 gives 65 + 1 + 4 = 70. The largest
                // value, rank 13 with suit 3, gives 116 and still fits in a byte.
                sig[i] = (byte)((65 + suit) + ((c.rank - 1) * 4));

            } else sig[i] = 32;
        }

        return sig;
    }


    /**
     * Drawing only moves the index, so the card stays in mDeck and getNumberCardsInDeck does not
     * change.
     */
    public Card drawTopCard() {
        if (topCardIndex < 0) return null;
        Card c = mDeck.get(topCardIndex);
        topCardIndex--;
        return c;
    }


    public int getNumberCardsInDeck() {
        return mDeck.size();
    }


    public Card getCardByIndex(int i) {
        if (i < 0 || i >= mDeck.size()) return null;
        return mDeck.get(i);
    }


    public Card findSpecificCardWithRank(int suit, int rank) {

        Card card = null;

        for (Card c : mDeck) {
            if (c.rank == rank && c.suit == suit) {
                card = c;
                break;
            }
        }

        return card;
    }


    /**
     * Only undrawn cards are searched, starting from the top.
     */
    public Card drawSpecificCardWithRank(int suit, int rank) {
        if (topCardIndex < 0) return null;

        Card card = null;
        int cardIndex = topCardIndex;
        boolean found = false;

        while (cardIndex >= 0 && found == false) {
            card = mDeck.get(cardIndex);
            if (card.rank == rank && card.suit == suit) {
                found = true;
                continue;
            }

            cardIndex--;
        }

        if (found == false) return null;
        // Removing the card shifts every later card down one. The undrawn range therefore ends one
        // index lower, and the card joins the drawn cards at the end.
        mDeck.remove(cardIndex); //remove card from somewhere in the deck
        mDeck.add(card); //and put it back the top
        topCardIndex--; //and drawing makes for one less card
        return card;
    }


    /**
     * Index 0 is drawn last. Adding a card there grows the undrawn range by one.
     */
    public void putCardOnBottom(Card card) {
        if (topCardIndex < 0) return;

        mDeck.remove(card);
        mDeck.add(0, card);
        topCardIndex++;
    }


    public void putCardRandomIntoDeck(Card card) {
        if (topCardIndex < 0) return;
        mDeck.remove(card);
        Random rand = new Random();
        // nextInt needs a positive bound; with only the top card left, index 0 is the one below
        // it. The card lands below the current top.
        int random = topCardIndex > 0 ? rand.nextInt(topCardIndex) : 0;
        mDeck.add(random, card);
        topCardIndex++;
    }


    /**
     * Only the list order changes. Call createDeckSignature afterwards to record the new order.
     */
    public void shuffle() {
        Collections.shuffle(mDeck);
    }


    public void updateDealStats(GetDealRecord record) {

    }


    /**
     * @desc Builds and returns this deck as an Xml element string.
     * Subclasses provide their Xml implementation.
     * @return Xml element string.
     */
    abstract public String toXmlElement();

    protected abstract String TAG();
}
