/*
 * A Deck whose deal is random and never counts as a match or winning deal. A new deal builds every
 * card, shuffles, keeps only the resulting signature and drops the cards again. It is written to
 * XML as the deck count plus the Base64 signature, and the Attributes constructor reads back only
 * the deck count.
 */
package com.quabetra.freecell.data;

import android.content.Context;
import android.util.Base64;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.game.Card;
import com.quabetra.freecell.game.Deck;
import com.quabetra.freecell.game.Game;

import org.xml.sax.Attributes;

/**
 * encapsulates a random deal
 */

public class RandomDeal extends Deck {

	public RandomDeal(Attributes attributes) {
		numCardDecks = GameItem.getInt(attributes, "numCardDecks");
	}

	public RandomDeal(Context context, Game game) {
		numCardDecks = game.getNumDecks();
		randomizeDeck(context);
	}

	@Override
	public boolean isMatchDeal() {
		return false;
	}

	@Override
	public boolean isWinningDeal() {
		return false;
	}

	@Override
	public String toXmlElement() {
		String rc = "<randomdeal";
		rc += " numCardDecks=\"" + numCardDecks + "\"";
		rc += ">";
		// The signature bytes go in the element body as Base64 text.
		rc += Base64.encodeToString(mSignature, Base64.DEFAULT);
		return(rc + "</randomdeal>");
	}

	/**
	 * randomize deck and calculate signature
	 */
	private void randomizeDeck(Context context) {
		Debugging.d(TAG(), "randomize52Cards");

		// Builds numCardDecks × 4 suits × 13 ranks cards, so one deck gives 52. After shuffling,
		// only the signature is kept and the list is emptied.
		mDeck.clear();
		for (int deck = 0; deck < numCardDecks; deck++) {
			for (int suit = 1; suit < 5; suit++) {
				for (int rank = 1; rank < 14; rank++) {
					mDeck.add(new Card(context, rank, suit, -1));
				}
			}
		}

		shuffle();
		mSignature = createDeckSignature();
		mDeck.clear();
	}

	@Override
	protected String TAG() {
		return "RandomDeal";
	}
}
