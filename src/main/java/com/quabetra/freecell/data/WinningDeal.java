/*
 * Holds one winning deal's stats and signature, and converts it between three forms: a 138-byte
 * big-endian record read by fromByteArray, an XML element written by toXmlElement and read back by
 * the Attributes constructor, and an Android Parcel. The record holds a 2-byte version, a 4-byte
 * deal id, a 104-byte signature, then seven 4-byte ints from wins to difficulty. The alternate
 * score is not in the record. It starts at 0, and getHighestWinningAltScore computes it from the
 * time and move bonuses.
 */
package com.quabetra.freecell.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.quabetra.freecell.game.Deck;
import com.quabetra.freecell.server.GetDealRecord;

import java.nio.ByteBuffer;

import org.xml.sax.Attributes;

public class WinningDeal extends Deck implements Parcelable {
  public short version;

  private int dealid;
  private int wins;
  private int losses;
  private int winsWithUndo;
  private int highestWinningScore;
  private int fewestWinningMoves;
  private int shortestWinningTime;
  private int difficulty;
  /**
   * Zero means not yet known; getHighestWinningAltScore then computes and stores a value.
   */
  private int highestWinningAltScore = 0;

  /**
   * Reads at a hand-kept index with absolute ByteBuffer gets, so the buffer position never moves.
   * Offsets are 0 version, 2 dealid, 6 signature, 110 wins, up to 134 difficulty, ending at 138.
   * Shorter input throws IndexOutOfBoundsException, and ByteBuffer.wrap reads big-endian by
   * default.
   */
  static WinningDeal fromByteArray(byte[] data) {
    WinningDeal instance = new WinningDeal();

    int index = 0;
    ByteBuffer bb = ByteBuffer.wrap(data);
    instance.version = bb.getShort(index);
    index += 2;
    instance.dealid = bb.getInt(index);
    index += 4;
    index += 104; //skip signature, copied below
    instance.wins = bb.getInt(index);
    index += 4;
    instance.losses = bb.getInt(index);
    index += 4;
    instance.winsWithUndo = bb.getInt(index);
    index += 4;
    instance.highestWinningScore = bb.getInt(index);
    index += 4;
    instance.fewestWinningMoves = bb.getInt(index);
    index += 4;
    instance.shortestWinningTime = bb.getInt(index);
    index += 4;
    instance.difficulty = bb.getInt(index);
    index += 4;

    instance.highestWinningAltScore = 0; //empty in binary data

    //copy signature
    for (int i = 0; i < 104; i++) {
      instance.mSignature[i] = data[i + 6];
    }

    return instance;
  }

  private WinningDeal() {
  }

  /**
   * Reads only the attributes toXmlElement writes, by the same names; the signature sent as
   * element text is not set here.
   */
  public WinningDeal(Attributes atts) {
    this.version = (short) GameItem.getInt(atts, "version");
    this.dealid = GameItem.getInt(atts, "dealid");
    this.wins = GameItem.getInt(atts, "wins");
    this.losses = GameItem.getInt(atts, "losses");
    this.winsWithUndo = GameItem.getInt(atts, "winsWithUndo");
    this.highestWinningScore = GameItem.getInt(atts, "highestWinningScore");
    this.fewestWinningMoves = GameItem.getInt(atts, "fewestWinningMoves");
    this.shortestWinningTime = GameItem.getInt(atts, "shortestWinningTime");
    this.difficulty = GameItem.getInt(atts, "difficulty");

    this.highestWinningAltScore = GameItem.getInt(atts, "highestWinningAltScore");
  }

  @Override
  public boolean isWinningDeal() {
    return true;
  }

  @Override
  public boolean isMatchDeal() {
    return false;
  }

  /**
   * The signature follows as Base64 text between the tags, and Base64.DEFAULT may insert line
   * breaks into it.
   */
  @Override
  public String toXmlElement() {
    StringBuilder s = new StringBuilder();
    s.append("<winningdeal");

    s.append(" version=\"").append(this.version).append("\"");

    s.append(" dealid=\"").append(this.dealid).append("\"");
    s.append(" wins=\"").append(this.wins).append("\"");
    s.append(" losses=\"").append(this.losses).append("\"");
    s.append(" winsWithUndo=\"").append(this.winsWithUndo).append("\"");
    s.append(" highestWinningScore=\"").append(this.highestWinningScore).append("\"");
    s.append(" fewestWinningMoves=\"").append(this.fewestWinningMoves).append("\"");
    s.append(" shortestWinningTime=\"").append(this.shortestWinningTime).append("\"");
    s.append(" difficulty=\"").append(this.difficulty).append("\"");

    s.append(" highestWinningAltScore=\"").append(this.highestWinningAltScore).append("\"");

    s.append(">");
    s.append(Base64.encodeToString(mSignature, Base64.DEFAULT));
    s.append("</winningdeal>");

    return s.toString();
  }

  @Override
  public int getDealId() {
    return this.dealid;
  }

  @Override
  public int getFewestWinningMoves() {
    return this.fewestWinningMoves;
  }

  @Override
  public int getShortestWinningTime() {
    return this.shortestWinningTime;
  }

  @Override
  public int getHighestWinningScore() {
    return this.highestWinningScore;
  }

  /**
   * Computes and caches the score on the first read while it is 0: 520 plus 25000 divided by the
   * shortest time plus 25000 divided by the fewest moves, using integer division. Example: time
   * 100 and 80 moves give 520 + 250 + 312 = 1082. With both stats 0 the result is 520.
   */
  @Override
  public int getHighestWinningAltScore() {
    if (this.highestWinningAltScore == 0) {
      //compute highest alt score
      this.highestWinningAltScore = 520 + getTimeBonus() + getMovesBonus();
    }

    return this.highestWinningAltScore;
  }

  /**
   * Replaces only the four best-result stats; wins, losses, difficulty and the signature are kept.
   * A 0 alt score from the record is recomputed on the next read.
   */
  @Override
  public void updateDealStats(GetDealRecord record) {
    this.highestWinningScore = record.mHighestWinningScore;
    this.highestWinningAltScore = record.mHighestWinningAltScore;
    this.fewestWinningMoves = record.mFewestWinningMoves;
    this.shortestWinningTime = record.mShortestWinningTime;
  }

  /**
   * A non-positive time gives 0, which also keeps the division off zero.
   */
  private int getTimeBonus() {
    long sec = this.shortestWinningTime;
    int bonus = 0;
    if (sec > 0) {
      bonus = (int) (25000 / sec);
    }

    return bonus;
  }

  private int getMovesBonus() {
    int bonus = 0;
    if (this.fewestWinningMoves > 0) {
      bonus = 25000 / this.fewestWinningMoves;
    }

    return bonus;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("version=").append(this.version);
    s.append(", dealid=").append(this.dealid);
    s.append(", wins=").append(this.wins);
    s.append(", losses=").append(this.losses);
    s.append(", winsWithUndo=").append(this.winsWithUndo);
    s.append(", highestWinningScore=").append(this.highestWinningScore);
    s.append(", fewestWinningMoves=").append(this.fewestWinningMoves);
    s.append(", shortestWinningTime=").append(this.shortestWinningTime);
    s.append(", difficulty=").append(this.difficulty);
    s.append(", highestWinningAltScore=").append(this.highestWinningAltScore);

    return s.toString();
  }

  public static final Creator<WinningDeal> CREATOR = new Creator<WinningDeal>() {
    @Override
    public WinningDeal createFromParcel(Parcel in) {
      return new WinningDeal(in);
    }

    @Override
    public WinningDeal[] newArray(int size) {
      return new WinningDeal[size];
    }
  };

  /**
   * Reads in exactly the order writeToParcel writes; version travels as an int and is narrowed
   * back to short. readByteArray fills the existing signature array and throws if the written
   * length differs.
   */
  private WinningDeal(Parcel parcel) {
    this.version = (short) parcel.readInt();
    this.dealid = parcel.readInt();
    this.wins = parcel.readInt();
    this.losses = parcel.readInt();
    this.winsWithUndo = parcel.readInt();
    this.highestWinningScore = parcel.readInt();
    this.fewestWinningMoves = parcel.readInt();
    this.shortestWinningTime = parcel.readInt();
    this.difficulty = parcel.readInt();
    this.highestWinningAltScore = parcel.readInt();

    parcel.readByteArray(mSignature);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(this.version);
    parcel.writeInt(this.dealid);
    parcel.writeInt(this.wins);
    parcel.writeInt(this.losses);
    parcel.writeInt(this.winsWithUndo);
    parcel.writeInt(this.highestWinningScore);
    parcel.writeInt(this.fewestWinningMoves);
    parcel.writeInt(this.shortestWinningTime);
    parcel.writeInt(this.difficulty);
    parcel.writeInt(this.highestWinningAltScore);

    parcel.writeByteArray(mSignature);
  }

  @Override
  protected String TAG() {
    return "WinningDeal";
  }
}
