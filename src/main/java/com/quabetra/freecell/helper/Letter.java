/*
 * Builds, for every supported character, a glyph drawn with playing cards, giving each card's
 * centre and turn angle. init first lays a 13-line grid scaled from the card size. It then turns
 * each character's stroke description into three parallel arrays, stored in static fields that all
 * code shares. The glyph helper measures the strokes, spaces the requested number of cards evenly
 * along their total drawn length and gives each card the angle of the segment it falls on. The
 * instance accessors read the CardPos and CardRotations arrays by index.
 */
package com.quabetra.freecell.helper;

import java.util.ArrayList;

/**
 * A glyph drawn with cards. Each glyph is a set of strokes on a 13 x 13 grid (PositionsX and
 * PositionsY give the grid lines, index 12 being the letter cell's size); its cards are spread at
 * equal distances along the strokes, each turned to lie along its stroke. Positions are card
 * centres inside the cell, rotations are in radians.
 */
public class Letter {

    /**
     * The accessors index their arrays directly and do not check NumCards, so an index must be
     * below the array's length or the access throws.
     */
    public int NumCards;
    public float[] CardPosX;
    public float[] CardPosY;
    public float[] CardRotations;

    /**
     * These grid lines are filled by init. Index i lies at i twelfths of 2.5 card widths or
     * heights, so with a card width of 60, PositionsX[6] is 75 and PositionsX[12] is 150. They
     * must be filled before glyph runs, because glyph looks up every point here.
     */
    public static float[] PositionsX = new float[13];
    public static float[] PositionsY = new float[13];

    /**
     * There is one x, y and rotation array per character, each replaced by a new array on every
     * init call; a reference taken before the call keeps the old values. The three arrays of a
     * character all have the card count given for it in init.
     */
    public static float[] cardPosXSpace, cardPosYSpace, cardRotationsSpace;
    public static float[] cardPosXA, cardPosYA, cardRotationsA;
    public static float[] cardPosXB, cardPosYB, cardRotationsB;
    public static float[] cardPosXC, cardPosYC, cardRotationsC;
    public static float[] cardPosXD, cardPosYD, cardRotationsD;
    public static float[] cardPosXE, cardPosYE, cardRotationsE;
    public static float[] cardPosXF, cardPosYF, cardRotationsF;
    public static float[] cardPosXG, cardPosYG, cardRotationsG;
    public static float[] cardPosXH, cardPosYH, cardRotationsH;
    public static float[] cardPosXI, cardPosYI, cardRotationsI;
    public static float[] cardPosXJ, cardPosYJ, cardRotationsJ;
    public static float[] cardPosXK, cardPosYK, cardRotationsK;
    public static float[] cardPosXL, cardPosYL, cardRotationsL;
    public static float[] cardPosXM, cardPosYM, cardRotationsM;
    public static float[] cardPosXN, cardPosYN, cardRotationsN;
    public static float[] cardPosXO, cardPosYO, cardRotationsO;
    public static float[] cardPosXP, cardPosYP, cardRotationsP;
    public static float[] cardPosXQ, cardPosYQ, cardRotationsQ;
    public static float[] cardPosXR, cardPosYR, cardRotationsR;
    public static float[] cardPosXS, cardPosYS, cardRotationsS;
    public static float[] cardPosXT, cardPosYT, cardRotationsT;
    public static float[] cardPosXU, cardPosYU, cardRotationsU;
    public static float[] cardPosXV, cardPosYV, cardRotationsV;
    public static float[] cardPosXW, cardPosYW, cardRotationsW;
    public static float[] cardPosXX, cardPosYX, cardRotationsX;
    public static float[] cardPosXY, cardPosYY, cardRotationsY;
    public static float[] cardPosXZ, cardPosYZ, cardRotationsZ;
    public static float[] cardPosXExcla, cardPosYExcla, cardRotationsExcla;
    public static float[] cardPosXQuest, cardPosYQuest, cardRotationsQuest;
    public static float[] cardPosX0, cardPosY0, cardRotations0;
    public static float[] cardPosX1, cardPosY1, cardRotations1;
    public static float[] cardPosX2, cardPosY2, cardRotations2;
    public static float[] cardPosX3, cardPosY3, cardRotations3;
    public static float[] cardPosX4, cardPosY4, cardRotations4;
    public static float[] cardPosX5, cardPosY5, cardRotations5;
    public static float[] cardPosX6, cardPosY6, cardRotations6;
    public static float[] cardPosX7, cardPosY7, cardRotations7;
    public static float[] cardPosX8, cardPosY8, cardRotations8;
    public static float[] cardPosX9, cardPosY9, cardRotations9;

    public float cardPositionXForIndex(int index) {
        return CardPosX[index];
    }

    public float cardPositionYForIndex(int index) {
        return CardPosY[index];
    }

    public float cardPositionRotationForIndex(int index) {
        return CardRotations[index];
    }

    /**
     * Rebuilds every glyph for cards of the given size. The glyph is 2.5 cards wide and 2.5 cards
     * tall.
     */
    public static void init(float widthReference, float heightReference) {
        // Columns and rows scale separately: width 60 and height 90 give grid steps of 12.5 and
        // 18.75.
        for (int i = 0; i < 13; i++) {
            PositionsX[i] = i * 2.5f * widthReference / 12;
            PositionsY[i] = i * 2.5f * heightReference / 12;
        }

        float[][] g;
        // Each call gives strokes in grid indexes and a card count. The space has no strokes and
        // zero cards, so its arrays are empty.
        g = glyph("", 0); cardPosXSpace = g[0]; cardPosYSpace = g[1]; cardRotationsSpace = g[2];
        // For A, the first stroke has two segments (0,12 to 6,0 and 6,0 to 12,12) and the second
        // is the single segment 3,7 to 9,7. The 14 cards are spread over the summed length of all
        // three segments.
        g = glyph("0,12 6,0 12,12|3,7 9,7", 14); cardPosXA = g[0]; cardPosYA = g[1]; cardRotationsA = g[2];
        g = glyph("0,0 0,12|0,0 8,0 11,2 11,4 8,6 0,6|8,6 12,8 12,10 9,12 0,12", 19); cardPosXB = g[0]; cardPosYB = g[1]; cardRotationsB = g[2];
        g = glyph("12,1 9,0 3,0 0,3 0,9 3,12 9,12 12,11", 11); cardPosXC = g[0]; cardPosYC = g[1]; cardRotationsC = g[2];
        g = glyph("0,0 0,12 8,12 12,8 12,4 8,0 0,0", 15); cardPosXD = g[0]; cardPosYD = g[1]; cardRotationsD = g[2];
        g = glyph("12,0 0,0 0,12 12,12|0,6 8,6", 15); cardPosXE = g[0]; cardPosYE = g[1]; cardRotationsE = g[2];
        g = glyph("12,0 0,0 0,12|0,6 8,6", 11); cardPosXF = g[0]; cardPosYF = g[1]; cardRotationsF = g[2];
        g = glyph("12,2 10,0 2,0 0,2 0,10 2,12 10,12 12,10 12,6 7,6", 13); cardPosXG = g[0]; cardPosYG = g[1]; cardRotationsG = g[2];
        g = glyph("0,0 0,12|12,0 12,12|0,6 12,6", 12); cardPosXH = g[0]; cardPosYH = g[1]; cardRotationsH = g[2];
        g = glyph("6,0 6,12", 5); cardPosXI = g[0]; cardPosYI = g[1]; cardRotationsI = g[2];
        g = glyph("12,0 12,9 9,12 3,12 0,9", 9); cardPosXJ = g[0]; cardPosYJ = g[1]; cardRotationsJ = g[2];
        g = glyph("0,0 0,12|12,0 0,7|4,5 12,12", 12); cardPosXK = g[0]; cardPosYK = g[1]; cardRotationsK = g[2];
        g = glyph("0,0 0,12 12,12", 9); cardPosXL = g[0]; cardPosYL = g[1]; cardRotationsL = g[2];
        g = glyph("0,12 0,0 6,7 12,0 12,12", 14); cardPosXM = g[0]; cardPosYM = g[1]; cardRotationsM = g[2];
        g = glyph("0,12 0,0 12,12 12,0", 15); cardPosXN = g[0]; cardPosYN = g[1]; cardRotationsN = g[2];
        g = glyph("3,0 9,0 12,3 12,9 9,12 3,12 0,9 0,3 3,0", 14); cardPosXO = g[0]; cardPosYO = g[1]; cardRotationsO = g[2];
        g = glyph("0,12 0,0 9,0 12,2 12,5 9,7 0,7", 13); cardPosXP = g[0]; cardPosYP = g[1]; cardRotationsP = g[2];
        g = glyph("3,0 9,0 12,3 12,9 9,12 3,12 0,9 0,3 3,0|7,8 12,12", 15); cardPosXQ = g[0]; cardPosYQ = g[1]; cardRotationsQ = g[2];
        g = glyph("0,12 0,0 9,0 12,2 12,5 9,7 0,7|6,7 12,12", 16); cardPosXR = g[0]; cardPosYR = g[1]; cardRotationsR = g[2];
        g = glyph("12,1 9,0 3,0 0,2 0,4 3,6 9,6 12,8 12,10 9,12 3,12 0,11", 14); cardPosXS = g[0]; cardPosYS = g[1]; cardRotationsS = g[2];
        g = glyph("0,0 12,0|6,0 6,12", 8); cardPosXT = g[0]; cardPosYT = g[1]; cardRotationsT = g[2];
        g = glyph("0,0 0,9 3,12 9,12 12,9 12,0", 12); cardPosXU = g[0]; cardPosYU = g[1]; cardRotationsU = g[2];
        g = glyph("0,0 6,12 12,0", 12); cardPosXV = g[0]; cardPosYV = g[1]; cardRotationsV = g[2];
        g = glyph("0,0 3,12 6,5 9,12 12,0", 14); cardPosXW = g[0]; cardPosYW = g[1]; cardRotationsW = g[2];
        g = glyph("0,0 12,12|12,0 0,12", 10); cardPosXX = g[0]; cardPosYX = g[1]; cardRotationsX = g[2];
        g = glyph("0,0 6,6 12,0|6,6 6,12", 10); cardPosXY = g[0]; cardPosYY = g[1]; cardRotationsY = g[2];
        g = glyph("0,0 12,0 0,12 12,12", 13); cardPosXZ = g[0]; cardPosYZ = g[1]; cardRotationsZ = g[2];
        // Gaps between strokes are not counted. The two strokes here are 8 and 1 grid steps long,
        // 9 in all, so the 4 cards fall at steps 0, 3 and 6 of the first stroke and at the end of
        // the second, row 12.
        g = glyph("6,0 6,8|6,11 6,12", 4); cardPosXExcla = g[0]; cardPosYExcla = g[1]; cardRotationsExcla = g[2];
        g = glyph("1,2 4,0 8,0 11,2 11,4 6,7 6,9|6,11 6,12", 8); cardPosXQuest = g[0]; cardPosYQuest = g[1]; cardRotationsQuest = g[2];
        g = glyph("3,0 9,0 12,3 12,9 9,12 3,12 0,9 0,3 3,0|10,2 2,10", 17); cardPosX0 = g[0]; cardPosY0 = g[1]; cardRotations0 = g[2];
        g = glyph("3,3 6,0 6,12|3,12 9,12", 8); cardPosX1 = g[0]; cardPosY1 = g[1]; cardRotations1 = g[2];
        g = glyph("0,2 3,0 9,0 12,2 12,5 0,12 12,12", 15); cardPosX2 = g[0]; cardPosY2 = g[1]; cardRotations2 = g[2];
        g = glyph("0,1 3,0 9,0 12,2 12,4 9,6 4,6|9,6 12,8 12,10 9,12 3,12 0,11", 13); cardPosX3 = g[0]; cardPosY3 = g[1]; cardRotations3 = g[2];
        g = glyph("9,12 9,0 0,8 12,8", 10); cardPosX4 = g[0]; cardPosY4 = g[1]; cardRotations4 = g[2];
        g = glyph("12,0 0,0 0,5 9,5 12,7 12,10 9,12 0,12", 15); cardPosX5 = g[0]; cardPosY5 = g[1]; cardRotations5 = g[2];
        g = glyph("11,0 3,0 0,3 0,9 3,12 9,12 12,10 12,8 9,6 0,6", 15); cardPosX6 = g[0]; cardPosY6 = g[1]; cardRotations6 = g[2];
        g = glyph("0,0 12,0 4,12", 11); cardPosX7 = g[0]; cardPosY7 = g[1]; cardRotations7 = g[2];
        g = glyph("3,0 9,0 12,2 12,4 9,6 3,6 0,4 0,2 3,0|3,6 0,8 0,10 3,12 9,12 12,10 12,8 9,6", 18); cardPosX8 = g[0]; cardPosY8 = g[1]; cardRotations8 = g[2];
        g = glyph("12,6 3,6 0,4 0,2 3,0 9,0 12,3 12,9 9,12 1,12", 15); cardPosX9 = g[0]; cardPosY9 = g[1]; cardRotations9 = g[2];
    }

    /**
     * Places numCards cards at equal distances along the strokes, the first at the start of the
     * first stroke and the last at the end of the last one. Strokes are separated by '|', their
     * points by spaces, and each point is "x,y" in grid indexes. Returns {x, y, rotation}.
     */
    private static float[][] glyph(String strokes, int numCards) {
        // Rows are x, y and rotation, each with numCards entries; with zero cards the method
        // returns these empty arrays without parsing anything.
        float[][] result = new float[3][numCards];
        if (numCards == 0) {
            return result;
        }

        // Each segment is {x0, y0, x1, y1, length} in pixels. Consecutive points within a stroke
        // make one segment, and the last point of a stroke is never joined to the first point of
        // the next stroke.
        ArrayList<float[]> segments = new ArrayList<>();
        float total = 0;
        for (String stroke : strokes.split("\\|")) {
            String[] points = stroke.trim().split(" ");
            for (int i = 1; i < points.length; i++) {
                float[] seg = new float[5];
                String[] a = points[i - 1].split(",");
                String[] b = points[i].split(",");
                // Each index must be 0 to 12, since PositionsX and PositionsY have 13 entries; a
                // larger index or non-numeric text throws.
                seg[0] = PositionsX[Integer.parseInt(a[0])];
                seg[1] = PositionsY[Integer.parseInt(a[1])];
                seg[2] = PositionsX[Integer.parseInt(b[0])];
                seg[3] = PositionsY[Integer.parseInt(b[1])];
                seg[4] = (float) Math.hypot(seg[2] - seg[0], seg[3] - seg[1]);
                total += seg[4];
                segments.add(seg);
            }
        }

        for (int card = 0; card < numCards; card++) {
            // Card k sits at k/(n-1) of the total length, so the first and last cards land on the
            // path's ends; a single card sits at distance 0.
            float distance = numCards > 1 ? total * card / (numCards - 1) : 0;
            for (int s = 0; s < segments.size(); s++) {
                float[] seg = segments.get(s);
                // While walking the segments, distance is reduced by each segment passed until it
                // fits. The last segment also takes any leftover, so when rounding leaves the last
                // card slightly past the end, the card still lands on this segment.
                if (distance <= seg[4] || s == segments.size() - 1) {
                    // Clamping t to 1 puts such a card exactly at the end. A zero-length segment,
                    // from a repeated point, gives t = 0 instead of a division by zero.
                    float t = seg[4] > 0 ? Math.min(1, distance / seg[4]) : 0;
                    result[0][card] = seg[0] + t * (seg[2] - seg[0]);
                    result[1][card] = seg[1] + t * (seg[3] - seg[1]);
                    // A card standing upright lies along a vertical stroke.
                    result[2][card] = (float) Math.atan2(seg[0] - seg[2], seg[3] - seg[1]);
                    break;
                }
                distance -= seg[4];
            }
        }
        return result;
    }
}
