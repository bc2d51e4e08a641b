/*
 * Builds a shared static table from each supported character to a Letter that describes it as a
 * count of cards plus position and rotation data. init first passes the two reference sizes to
 * Letter.init, then for each character creates a Letter, sets NumCards, assigns three static
 * fields of Letter, and stores it under the character as a one-character string. Once the table is
 * filled, lettersWidth and lettersHeight are taken from index 12 of Letter.PositionsX and
 * Letter.PositionsY. Lookups in Letters only find entries after init has run; before that the map
 * is empty.
 */
package com.quabetra.freecell.helper;

import java.util.HashMap;
import java.util.Map;

public class CardAlphabet
{
	/**
	 * Keys are single-character strings: the space, the upper-case letters A to Z, "!", "?" and
	 * the digits 0 to 9, 39 entries in all; a lower-case letter or any other character gets null
	 * from get.
	 */
	public static Map<String, Letter> Letters = new HashMap<String, Letter>();

	/**
	 * Set only at the very end of init, so both stay 0 until init has completed.
	 */
	public static float	lettersWidth;
	public static float	lettersHeight;

	/**
	 * Calling init again puts new Letter objects under the same keys, and HashMap.put replaces the
	 * previous entries, so the map still holds 39 entries.
	 */
	public static void init(float widthReference, float heightReference)
	{
		// Runs before any of Letter's static fields are read below, so whatever it sets there is
		// already in place when they are assigned to the entries.
		Letter.init(widthReference, heightReference);

		Letter space = new Letter();
		// A space has zero cards but still gets position and rotation fields, so a lookup of " "
		// returns a non-null Letter with NumCards 0.
		space.NumCards = 0;
		// Fields are assigned as they stand at this moment, so a later reassignment of a static
		// field in Letter does not reach an entry already stored; only another init call picks the
		// new value up.
		space.CardPosX = Letter.cardPosXSpace;
		space.CardPosY = Letter.cardPosYSpace;
		space.CardRotations = Letter.cardRotationsSpace;
		Letters.put(" ", space);

		Letter letterA = new Letter();
		// Every character below follows the same four steps: a count, then X positions, Y
		// positions and rotations, each taken from the Letter field named after that character.
		letterA.NumCards = 14;
		letterA.CardPosX = Letter.cardPosXA;
		letterA.CardPosY = Letter.cardPosYA;
		letterA.CardRotations = Letter.cardRotationsA;
		Letters.put("A", letterA);

		Letter letterB = new Letter();
		// 19 is the largest count in the table; next come the digit 8 with 18 and the digit 0 with
		// 17.
		letterB.NumCards = 19;
		letterB.CardPosX = Letter.cardPosXB;
		letterB.CardPosY = Letter.cardPosYB;
		letterB.CardRotations = Letter.cardRotationsB;
		Letters.put("B", letterB);

		Letter letterC = new Letter();
		letterC.NumCards = 11;
		letterC.CardPosX = Letter.cardPosXC;
		letterC.CardPosY = Letter.cardPosYC;
		letterC.CardRotations = Letter.cardRotationsC;
		Letters.put("C", letterC);

		Letter letterD = new Letter();
		letterD.NumCards = 15;
		letterD.CardPosX = Letter.cardPosXD;
		letterD.CardPosY = Letter.cardPosYD;
		letterD.CardRotations = Letter.cardRotationsD;
		Letters.put("D", letterD);

		Letter letterE = new Letter();
		letterE.NumCards = 15;
		letterE.CardPosX = Letter.cardPosXE;
		letterE.CardPosY = Letter.cardPosYE;
		letterE.CardRotations = Letter.cardRotationsE;
		Letters.put("E", letterE);

		Letter letterF = new Letter();
		letterF.NumCards = 11;
		letterF.CardPosX = Letter.cardPosXF;
		letterF.CardPosY = Letter.cardPosYF;
		letterF.CardRotations = Letter.cardRotationsF;
		Letters.put("F", letterF);

		Letter letterG = new Letter();
		letterG.NumCards = 13;
		letterG.CardPosX = Letter.cardPosXG;
		letterG.CardPosY = Letter.cardPosYG;
		letterG.CardRotations = Letter.cardRotationsG;
		Letters.put("G", letterG);

		// For example, the string "HI" maps to entries with 12 and 5 cards, 17 in total.
		Letter letterH = new Letter();
		letterH.NumCards = 12;
		letterH.CardPosX = Letter.cardPosXH;
		letterH.CardPosY = Letter.cardPosYH;
		letterH.CardRotations = Letter.cardRotationsH;
		Letters.put("H", letterH);

		Letter letterI = new Letter();
		// 5 is the smallest count among the letters; only "!" with 4 and the space with 0 are
		// lower.
		letterI.NumCards = 5;
		letterI.CardPosX = Letter.cardPosXI;
		letterI.CardPosY = Letter.cardPosYI;
		letterI.CardRotations = Letter.cardRotationsI;
		Letters.put("I", letterI);

		Letter letterJ = new Letter();
		letterJ.NumCards = 9;
		letterJ.CardPosX = Letter.cardPosXJ;
		letterJ.CardPosY = Letter.cardPosYJ;
		letterJ.CardRotations = Letter.cardRotationsJ;
		Letters.put("J", letterJ);

		Letter letterK = new Letter();
		letterK.NumCards = 12;
		letterK.CardPosX = Letter.cardPosXK;
		letterK.CardPosY = Letter.cardPosYK;
		letterK.CardRotations = Letter.cardRotationsK;
		Letters.put("K", letterK);

		Letter letterL = new Letter();
		letterL.NumCards = 9;
		letterL.CardPosX = Letter.cardPosXL;
		letterL.CardPosY = Letter.cardPosYL;
		letterL.CardRotations = Letter.cardRotationsL;
		Letters.put("L", letterL);

		Letter letterM = new Letter();
		letterM.NumCards = 14;
		letterM.CardPosX = Letter.cardPosXM;
		letterM.CardPosY = Letter.cardPosYM;
		letterM.CardRotations = Letter.cardRotationsM;
		Letters.put("M", letterM);

		Letter letterN = new Letter();
		letterN.NumCards = 15;
		letterN.CardPosX = Letter.cardPosXN;
		letterN.CardPosY = Letter.cardPosYN;
		letterN.CardRotations = Letter.cardRotationsN;
		Letters.put("N", letterN);

		Letter letterO = new Letter();
		letterO.NumCards = 14;
		letterO.CardPosX = Letter.cardPosXO;
		letterO.CardPosY = Letter.cardPosYO;
		letterO.CardRotations = Letter.cardRotationsO;
		Letters.put("O", letterO);

		Letter letterP = new Letter();
		letterP.NumCards = 13;
		letterP.CardPosX = Letter.cardPosXP;
		letterP.CardPosY = Letter.cardPosYP;
		letterP.CardRotations = Letter.cardRotationsP;
		Letters.put("P", letterP);

		Letter letterQ = new Letter();
		letterQ.NumCards = 15;
		letterQ.CardPosX = Letter.cardPosXQ;
		letterQ.CardPosY = Letter.cardPosYQ;
		letterQ.CardRotations = Letter.cardRotationsQ;
		Letters.put("Q", letterQ);

		Letter letterR = new Letter();
		letterR.NumCards = 16;
		letterR.CardPosX = Letter.cardPosXR;
		letterR.CardPosY = Letter.cardPosYR;
		letterR.CardRotations = Letter.cardRotationsR;
		Letters.put("R", letterR);

		Letter letterS = new Letter();
		letterS.NumCards = 14;
		letterS.CardPosX = Letter.cardPosXS;
		letterS.CardPosY = Letter.cardPosYS;
		letterS.CardRotations = Letter.cardRotationsS;
		Letters.put("S", letterS);

		Letter letterT = new Letter();
		letterT.NumCards = 8;
		letterT.CardPosX = Letter.cardPosXT;
		letterT.CardPosY = Letter.cardPosYT;
		letterT.CardRotations = Letter.cardRotationsT;
		Letters.put("T", letterT);

		Letter letterU = new Letter();
		letterU.NumCards = 12;
		letterU.CardPosX = Letter.cardPosXU;
		letterU.CardPosY = Letter.cardPosYU;
		letterU.CardRotations = Letter.cardRotationsU;
		Letters.put("U", letterU);

		Letter letterV = new Letter();
		letterV.NumCards = 12;
		letterV.CardPosX = Letter.cardPosXV;
		letterV.CardPosY = Letter.cardPosYV;
		letterV.CardRotations = Letter.cardRotationsV;
		Letters.put("V", letterV);

		Letter letterW = new Letter();
		letterW.NumCards = 14;
		letterW.CardPosX = Letter.cardPosXW;
		letterW.CardPosY = Letter.cardPosYW;
		letterW.CardRotations = Letter.cardRotationsW;
		Letters.put("W", letterW);

		Letter letterX = new Letter();
		letterX.NumCards = 10;
		letterX.CardPosX = Letter.cardPosXX;
		letterX.CardPosY = Letter.cardPosYX;
		letterX.CardRotations = Letter.cardRotationsX;
		Letters.put("X", letterX);

		Letter letterY = new Letter();
		letterY.NumCards = 10;
		letterY.CardPosX = Letter.cardPosXY;
		letterY.CardPosY = Letter.cardPosYY;
		letterY.CardRotations = Letter.cardRotationsY;
		Letters.put("Y", letterY);

		Letter letterZ = new Letter();
		letterZ.NumCards = 13;
		letterZ.CardPosX = Letter.cardPosXZ;
		letterZ.CardPosY = Letter.cardPosYZ;
		letterZ.CardRotations = Letter.cardRotationsZ;
		Letters.put("Z", letterZ);

		// The punctuation keys are the literal characters "!" and "?", while their Letter fields
		// use the suffixes Excla and Quest.
		Letter exclamation = new Letter();
		exclamation.NumCards = 4;
		exclamation.CardPosX = Letter.cardPosXExcla;
		exclamation.CardPosY = Letter.cardPosYExcla;
		exclamation.CardRotations = Letter.cardRotationsExcla;
		Letters.put("!", exclamation);

		Letter question = new Letter();
		question.NumCards = 8;
		question.CardPosX = Letter.cardPosXQuest;
		question.CardPosY = Letter.cardPosYQuest;
		question.CardRotations = Letter.cardRotationsQuest;
		Letters.put("?", question);

		// Digits are keyed by their text form "0" to "9", not by numbers, so a digit is looked up
		// as a one-character string.
		Letter digit0 = new Letter();
		digit0.NumCards = 17;
		digit0.CardPosX = Letter.cardPosX0;
		digit0.CardPosY = Letter.cardPosY0;
		digit0.CardRotations = Letter.cardRotations0;
		Letters.put("0", digit0);

		Letter digit1 = new Letter();
		digit1.NumCards = 8;
		digit1.CardPosX = Letter.cardPosX1;
		digit1.CardPosY = Letter.cardPosY1;
		digit1.CardRotations = Letter.cardRotations1;
		Letters.put("1", digit1);

		Letter digit2 = new Letter();
		digit2.NumCards = 15;
		digit2.CardPosX = Letter.cardPosX2;
		digit2.CardPosY = Letter.cardPosY2;
		digit2.CardRotations = Letter.cardRotations2;
		Letters.put("2", digit2);

		Letter digit3 = new Letter();
		digit3.NumCards = 13;
		digit3.CardPosX = Letter.cardPosX3;
		digit3.CardPosY = Letter.cardPosY3;
		digit3.CardRotations = Letter.cardRotations3;
		Letters.put("3", digit3);

		Letter digit4 = new Letter();
		digit4.NumCards = 10;
		digit4.CardPosX = Letter.cardPosX4;
		digit4.CardPosY = Letter.cardPosY4;
		digit4.CardRotations = Letter.cardRotations4;
		Letters.put("4", digit4);

		Letter digit5 = new Letter();
		digit5.NumCards = 15;
		digit5.CardPosX = Letter.cardPosX5;
		digit5.CardPosY = Letter.cardPosY5;
		digit5.CardRotations = Letter.cardRotations5;
		Letters.put("5", digit5);

		Letter digit6 = new Letter();
		digit6.NumCards = 15;
		digit6.CardPosX = Letter.cardPosX6;
		digit6.CardPosY = Letter.cardPosY6;
		digit6.CardRotations = Letter.cardRotations6;
		Letters.put("6", digit6);

		Letter digit7 = new Letter();
		digit7.NumCards = 11;
		digit7.CardPosX = Letter.cardPosX7;
		digit7.CardPosY = Letter.cardPosY7;
		digit7.CardRotations = Letter.cardRotations7;
		Letters.put("7", digit7);

		Letter digit8 = new Letter();
		digit8.NumCards = 18;
		digit8.CardPosX = Letter.cardPosX8;
		digit8.CardPosY = Letter.cardPosY8;
		digit8.CardRotations = Letter.cardRotations8;
		Letters.put("8", digit8);

		// This is the last entry; after it the table holds all 39 keys.
		Letter digit9 = new Letter();
		digit9.NumCards = 15;
		digit9.CardPosX = Letter.cardPosX9;
		digit9.CardPosY = Letter.cardPosY9;
		digit9.CardRotations = Letter.cardRotations9;
		Letters.put("9", digit9);

		// Reads element 12 of each array, so Letter.PositionsX and Letter.PositionsY need at least
		// 13 elements by this point; otherwise an ArrayIndexOutOfBoundsException is thrown and
		// both sizes stay unset, although the map is already filled.
		lettersWidth = Letter.PositionsX[12];
		lettersHeight = Letter.PositionsY[12];
	}

}
