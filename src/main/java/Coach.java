/*
 * Holds one team's side of a match. start reads the team's record from the main resource;
 * setupTeam builds a Skeleton formation whose part position codes and skill arrays yield strength
 * ratings and five lineup rows; initPlayers and then one spawnPlayers call per slot create the
 * Player2 objects. During play handleEvent turns game events into a team state from 0 to 9 through
 * setState2, and updateTarget maps that state and each player's position code to a player state.
 * Methods that read formation need setupTeam first. Lineup choices persist in the "coaching.sav"
 * record store, and writeState and readState serialise match state into a byte buffer.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Coach extends GameObject
{
  /**
   * Each part of this skeleton carries a position code in position[]: 1 to 3 count as forwards
   * (isForward), 4 and 5 form a second group, and 6 is handled apart from the others everywhere.
   * It is null after releaseFormation, so any method reading position[] needs setupTeam or reinit
   * first.
   */
  public Skeleton formation;
  /**
   * Ten shorts per part for up to 16 parts. computeRank reads columns 0, 2 and 3, writeState and
   * readState carry all 160 values, and resetState zeroes them.
   */
  public short[][] attributeRatings;
  /**
   * Two rows of ten ints. computeRank reads the opponent's row 0, columns 0 and 3, and all 20
   * values are saved and restored with the ratings.
   */
  public int[][] tacticValues;
  /**
   * readState packs goals into byte period - 1 for periods 1 to 4, then replaces the whole value
   * with the stored one.
   */
  public int statusFlags;
  public int counter;
  /**
   * Fixed at four bytes: loadFromBytes copies as many bytes as the record's length byte says, so a
   * longer name makes arraycopy throw.
   */
  public byte[] nameBytes;
  public int division;
  /**
   * Read by updateTarget, where tactic 2 changes the state given to codes 4 and 5. saveGame stores
   * it, and syncBallOwner watches it for changes through lastTactic.
   */
  public int tactic;
  /**
   * Raw per-slot bytes from the team record; setSlotTactic copies one of them into slotTactics as
   * an unsigned value.
   */
  public byte[] playerSlots;
  /**
   * Six percentage-like bytes, each 70 until setupTeam recomputes them; index 0 is a blend of the
   * other five.
   */
  public byte[] strengths;
  /**
   * This array and the nine tint arrays are three-byte groups read in order from the team record.
   * loadStream copies them, along with halved or three-quarter copies, into the 60-byte player
   * record.
   */
  public byte[] homeStart;
  public byte[] tint1;
  public byte[] tint2;
  public byte[] tint3;
  public byte[] tint4;
  public byte[] tint5;
  public byte[] tint6;
  public byte[] tint7;
  public byte[] tint8;
  public byte[] tint9;
  /**
   * Resource that loadStream opens; -1 skips building pendingRecord.
   */
  public int resourceId;
  /**
   * The 60-byte buffer from loadStream. Every player and the spare goalie get this same array as
   * extraData.
   */
  public byte[] pendingRecord;
  /**
   * Must be set before anything that reads it: computeRank for code 6, events 4096 and 10003, and
   * recordPassHistory all dereference it.
   */
  public Coach opponent;
  public int score;
  /**
   * Counts players that have reported since event 4096 or a reset by 10012 or 10013.
   */
  public int pendingCount;
  /**
   * Scratch holder; update uses only element 0, to keep the player that takes control.
   */
  private Player2[] tempPlayers;
  /**
   * Length of players; currentSlot is the next slot spawnPlayers fills.
   */
  public int playerCount;
  public int currentSlot;
  /**
   * Indexed by slot. Index 5 is special throughout: it spawns with flag 0x10000000 at a fixed
   * spot, is kept off the bench by resetPositions, and is exchanged with goalie by swapGoalie.
   */
  public Player2[] players;
  /**
   * Tactic index chosen by applyTactic. It is -1 when the slot has none, and readTeamByte passes
   * -1 through.
   */
  public int appliedTactic;
  /**
   * Per-slot tactic indexes, each -1 until setSlotTactic fills it.
   */
  public int[] slotTactics;
  /**
   * When this is 6, event 4096 picks the tactic from the penalty fields alone. Otherwise it bounds
   * the chaser search to the first lineupSize - 1 players.
   */
  public int lineupSize;
  /**
   * Counts of active players per zone 0 to 3, rebuilt by classifyPlayers. Events 21000 to 21002
   * move one count from zone paramInt2 into zone 0, 1 or 2.
   */
  public int[] roleCounts;
  /**
   * Player picked out by event 4096. It is skipped when formation targets are set, and
   * updatePlayer counts it out of the index used for the tactic tables.
   */
  public Player2 chaser;
  /**
   * Players with flag 0x400000. updatePlayer keeps their slots away from other players,
   * computeMode returns 4 while either is set, and writeState saves index, slot and penaltyTimer
   * for each.
   */
  public Player2 penalizedA;
  public Player2 penalizedB;
  /**
   * Slot indexes, or -1, that updatePlayer must not hand to another player. In readState each one
   * counts as an engagement when its paired count is above zero.
   */
  public int replacementA;
  public int replacementB;
  public int markCount;
  public int reserveCount;
  /**
   * Compared by event 4096 to choose the tactic. readState adds one per restored penalized player
   * and one per active replacement.
   */
  public int engagements;
  /**
   * Event 4096 uses tactic index 1 when this team and the opponent both have this set.
   */
  public boolean hasPossession;
  /**
   * Team state 0 to 9. Events 10002 to 10009 change it through setState2, and so does the opponent
   * in 10003; event 4096 resets it to 0.
   */
  public int state;
  /**
   * Set by findNearest, and -1 when no active player qualifies. In team states 4 and 8
   * updateTarget gives the matching player state 65546.
   */
  public int nearestIndex;
  public int nearestFreeIndex;
  /**
   * Rows of five part indexes, one column per position code 1 to 5, with positionMode picking the
   * row. Rows 0 to 2 come from initFormation, row 3 repeats row 0, and row 4 is row 2 with its
   * columns reordered.
   */
  public int[][] lineupSlots;
  /**
   * Row of lineupSlots used by updateAll and updatePlayer; computeMode returns a value from 0 to
   * 4.
   */
  public int positionMode;
  /**
   * Set when passTimer drops below zero. On the next update while this team carries the puck, the
   * timer restarts at 200 and a new passTarget is picked.
   */
  public boolean passTimerArmed;
  public int passTimer;
  public int passTarget;
  /**
   * These seven arrays alias the formation's part arrays, so they stay reachable after
   * releaseFormation drops formation. skillD also seeds every player's stamina.
   */
  public int[] skillA;
  public int[] skillB;
  public int[] skillC;
  public int[] skillD;
  public int[] skillE;
  public int[] skillF;
  public int[] skillG;
  /**
   * Up to three teammates in the order they touched the puck, oldest first; see recordPassHistory.
   */
  public Vector recentPlayers;
  public int passCount;
  /**
   * syncBallOwner and updatePlayer compare this with players[5]'s flag 0x10000000 to decide
   * whether slot 5 and goalie must swap.
   */
  public boolean awaitingReturn;
  /**
   * Last tactic syncBallOwner acted on; a difference makes it retarget every player.
   */
  private int lastTactic;
  /**
   * Set by syncBallOwner and consumed by update, which starts the slot 5 swap once the phase and
   * puck position allow.
   */
  private boolean needsSwap;
  /**
   * Spare Player2 parked at (-20, 0, 0); swapGoalie exchanges it with players[5].
   */
  public Player2 goalie;
  /**
   * Goal count. readState adds the stored value to it and shows the sum on scoreboard when a
   * scoreboard is set.
   */
  public int goals;
  public TextArea scoreboard;
  public int inputIdle;
  public int flags2;
  public int tick;

  /**
   * Allocates every fixed-size table. The sizes must match the 30-byte slot layout of
   * loadFromBytes and the 5-by-5 lineup layout of saveGame and loadGame.
   */
  public Coach(int index, int resourceId)
  {
    this.attributeRatings = new short[16][10];
    this.tacticValues = new int[2][10];
    this.nameBytes = new byte[4];
    this.playerSlots = new byte[30];
    this.strengths = new byte[6];
    this.homeStart = new byte[3];
    this.tint1 = new byte[3];
    this.tint2 = new byte[3];
    this.tint3 = new byte[3];
    this.tint4 = new byte[3];
    this.tint5 = new byte[3];
    this.tint6 = new byte[3];
    this.tint7 = new byte[3];
    this.tint8 = new byte[3];
    this.tint9 = new byte[3];
    this.tempPlayers = new Player2[4];
    this.slotTactics = new int[30];
    this.roleCounts = new int[4];
    this.lineupSlots = new int[5][5];

    super.index = index;
    this.playerCount = 0;
    this.players = null;
    this.tactic = 0;
    this.resourceId = resourceId;

    for (int i = 0; i < 6; ++i)
    {
      this.strengths[i] = 70;
    }

    // -1 marks a slot with no tactic yet; applyTactic copies the -1 through.
    for (int j = 0; j < 30; ++j)
    {
      this.slotTactics[j] = -1;
    }

    for (int k = 0; k < 4; ++k)
    {
      this.roleCounts[k] = 0;
    }

    // -1 means no nearest player until findNearest runs.
    this.nearestIndex = -1;
    this.nearestFreeIndex = -1;
    this.awaitingReturn = false;
    this.lastTactic = 0;
    this.needsSwap = false;
    // Flag 0x1000 marks lineupSlots as restored from the save store. While it is clear,
    // initFormation may rebuild them.
    this.flags &= ~0x1000;
    this.goalie = null;
    // -1 means no replacement, so updatePlayer's collision loop ignores these fields.
    this.replacementA = -1;
    this.replacementB = -1;
    this.flags &= ~2;
    this.positionMode = 0;
  }

  /**
   * Finds this team's record in resource table 2: it starts at resourceIndex[2][index] and ends
   * where the next team's record starts, or at the end of the table for the last team. Example:
   * offsets 0, 40 and 75 in a 110-byte table with three teams give team 1 and team 2 each 35
   * bytes. It sets flag 0x20, which setSlotTactic needs, and returns 100.
   */
  public final int start(int paramInt)
  {
    AppNHL2007 localAppNHL2007;
    (localAppNHL2007 = AppNHL2007.instance).loadMainResource();

    int offset = localAppNHL2007.resourceIndex[2][super.index];
    int length;

    if (super.index + 1 >= localAppNHL2007.resourceCounts[2])
    {
      length = localAppNHL2007.resourceSizes[2] - offset;
    }
    else
    {
      length = localAppNHL2007.resourceIndex[2][(super.index + 1)] - offset;
    }

    loadFromBytes(localAppNHL2007.mainResourceData, offset, length);
    this.flags |= 32;

    return 100;
  }

  /**
   * Walks the record with cursor i through a length-prefixed field that is skipped, a
   * length-prefixed name, ten three-byte groups, the division byte with its padding, the tactic
   * byte, and 30 slot bytes. Example: if the first byte is 2, i lands three bytes in, on the
   * name's length byte.
   */
  public final void loadFromBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = paramInt1 + paramArrayOfByte[paramInt1] + 1;

    System.arraycopy(paramArrayOfByte, i + 1, this.nameBytes, 0, paramArrayOfByte[i]);

    // Steps past the name's length byte and the name itself.
    i += paramArrayOfByte[i] + 1;
    System.arraycopy(paramArrayOfByte, i, this.homeStart, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint1, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint2, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint3, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint4, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint5, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint6, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint7, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint8, 0, 3);

    i += 3;
    System.arraycopy(paramArrayOfByte, i, this.tint9, 0, 3);

    // Only the first of three bytes is used for division; i then moves past all three before reading
    // tactic.
    i += 3;
    this.division = paramArrayOfByte[i];

    i += 3;
    this.tactic = paramArrayOfByte[i];

    // ++i steps over the tactic byte, so the 30 slot bytes start right after it.
    System.arraycopy(paramArrayOfByte, ++i, this.playerSlots, 0, 30);

    // loadStream runs last because it copies the ten groups just read.
    if (this.resourceId != -1)
      loadStream(this.resourceId);
  }

  /**
   * Builds the formation Skeleton and derives strengths from its part skills. When the first
   * argument is false, the skeleton is dropped again at the end. When the second is false, the
   * skeleton gets flag 0x40 before start, no lineups are built, and releaseFormation later leaves
   * its playerName array alone.
   */
  public final void setupTeam(boolean paramBoolean1, boolean paramBoolean2)
  {
    // Seven sums in the order A, B, D, E, F, G, C. The first is over codes 1 to 3, the second over
    // codes 4 and 5, and the third over every part not coded 6; i and k count the parts in the
    // first and third sums.
    int[] arrayOfInt1 = new int[7];
    int[] arrayOfInt2 = new int[7];
    int[] arrayOfInt3 = new int[7];

    this.formation = new Skeleton(super.index);

    if (!paramBoolean2)
    {
      this.formation.flags |= 0x40;
    }

    this.formation.start(0);

    // Alias the skeleton's arrays; each is indexed by part, like position[].
    this.skillD = this.formation.partScaleX;
    this.skillE = this.formation.partScaleY;
    this.skillA = this.formation.partAngleX;
    this.skillB = this.formation.partAngleY;
    this.skillF = this.formation.partAngleZ;
    this.skillG = this.formation.partPivotX;
    this.skillC = this.formation.partPivotY;

    // Lineups are built only when the formation is kept, because initFormation reads position
    // through computeSlot.
    if (paramBoolean2)
    {
      initFormation();
    }

    int i = 0;
    int j = 0;
    int k = 0;

    if (this.formation != null)
    {
      int m = 0;

      // One pass over all parts fills the sums. strengths[5] comes straight from a code 6 part's
      // skillD, and with several such parts the last one wins.
      while (m < this.formation.partCount)
      {
        int n;

        switch (n = this.formation.position[m])
        {
        case 1:
        case 2:
        case 3:
          arrayOfInt1[0] += this.skillA[m];
          arrayOfInt1[1] += this.skillB[m];
          arrayOfInt1[2] += this.skillD[m];
          arrayOfInt1[3] += this.skillE[m];
          arrayOfInt1[4] += this.skillF[m];
          arrayOfInt1[5] += this.skillG[m];
          arrayOfInt1[6] += this.skillC[m];

          ++i;
          break;
        case 4:
        case 5:
          arrayOfInt2[0] += this.skillA[m];
          arrayOfInt2[1] += this.skillB[m];
          arrayOfInt2[2] += this.skillD[m];
          arrayOfInt2[3] += this.skillE[m];
          arrayOfInt2[4] += this.skillF[m];
          arrayOfInt2[5] += this.skillG[m];
          arrayOfInt2[6] += this.skillC[m];
          break;
        case 6:
          // (D * 100) >> 12 rescales a value based on 4096 to one based on 100; for example, 2048
          // gives 50.
          this.strengths[5] = (byte)(this.skillD[m] * 100 >> 12);
        }

        if (n != 6)
        {
          arrayOfInt3[0] += this.skillA[m];
          arrayOfInt3[1] += this.skillB[m];
          arrayOfInt3[2] += this.skillD[m];
          arrayOfInt3[3] += this.skillE[m];
          arrayOfInt3[4] += this.skillF[m];
          arrayOfInt3[5] += this.skillG[m];
          arrayOfInt3[6] += this.skillC[m];

          ++k;
        }

        ++m;
      }

      // strengths[1] is the forwards' average of E/2 + F/4 + A/4, weighted by 3072 out of 4096,
      // plus a quarter of all skaters' average E, rescaled to 100. Example with every A, E and F
      // at 4096: the forward term averages 4096, weighted down to 3072, plus 1024 gives 4096 and
      // so 100. The divisions use i and k, so the formation needs at least one forward and one
      // non-6 part.
      m = (arrayOfInt1[3] >> 1) + (arrayOfInt1[4] >> 2) + (arrayOfInt1[0] >> 2);
      m = AppNHL2007.fixedDivide(m, i << 12);
      m = AppNHL2007.fixedMultiply(m, 3072);

      int n = AppNHL2007.fixedDivide(arrayOfInt3[3], k << 12) >> 2;
      this.strengths[1] = (byte)((m + n) * 100 >> 12);
      // strengths[2] is the same blend with B in place of E.
      m = (arrayOfInt1[1] >> 1) + (arrayOfInt1[4] >> 2) + (arrayOfInt1[0] >> 2);
      m = AppNHL2007.fixedDivide(m, i << 12);
      m = AppNHL2007.fixedMultiply(m, 3072);

      n = AppNHL2007.fixedDivide(arrayOfInt3[1], k << 12) >> 2;
      this.strengths[2] = (byte)((m + n) * 100 >> 12);
      // strengths[3] is half the skaters' average E plus half their average A.
      m = AppNHL2007.fixedDivide(arrayOfInt3[3] >> 1, k << 12);
      n = AppNHL2007.fixedDivide(arrayOfInt3[0] >> 1, k << 12);
      this.strengths[3] = (byte)((m + n) * 100 >> 12);
      // strengths[4] weights the skaters' average D by 1638 and their averages of F, B and A by
      // 819 each, out of 4096: roughly 40 percent and three times 20 percent.
      n = AppNHL2007.fixedDivide(AppNHL2007.fixedMultiply(arrayOfInt3[2], 1638), k << 12) + AppNHL2007.fixedDivide(AppNHL2007.fixedMultiply(arrayOfInt3[4], 819), k << 12) + AppNHL2007.fixedDivide(AppNHL2007.fixedMultiply(arrayOfInt3[1], 819), k << 12) + AppNHL2007.fixedDivide(AppNHL2007.fixedMultiply(arrayOfInt3[0], 819), k << 12);

      this.strengths[4] = (byte)(n * 100 >> 12);
      // strengths[0] weights the sum of strengths[1] to [5] by 819, about a fifth, then takes 3687
      // of that, about nine tenths. It adds 409 of the skaters' average C times 100, about a
      // tenth. Example: five strengths of 80 with C averaging 4096 give about 72 + 10, ending near
      // 81.
      m = AppNHL2007.fixedMultiply(this.strengths[1] + this.strengths[2] + this.strengths[3] + this.strengths[4] + this.strengths[5] << 12, 819);

      m = AppNHL2007.fixedMultiply(m, 3687) + AppNHL2007.fixedMultiply(AppNHL2007.fixedDivide(arrayOfInt3[6], k << 12), 409) * 100;

      this.strengths[0] = (byte)(m >> 12);

      // Callers that only need the ratings pass false, and the skeleton is released here.
      if (!paramBoolean1)
      {
        releaseFormation();
      }
    }
  }

  /**
   * Drops the skeleton and requests a collection. The 16 playerName entries are cleared only when
   * the skeleton lacks flag 0x40, so a skeleton that setupTeam built with its second argument
   * false keeps them.
   */
  public final void releaseFormation()
  {
    if ((this.formation != null) && ((this.formation.flags & 0x40) == 0))
    {
      for (int i = 0; i < 16; ++i)
      {
        this.formation.playerName[i] = null;
      }
      this.formation.playerName = null;
    }

    this.formation = null;
    System.gc();
  }

  /**
   * Plays are 1-based and 20 steps apart: play 1 advances 0 and play 3 advances 40. This needs a
   * live formation.
   */
  public final void seekPlay(int play)
  {
    this.formation.advance((play - 1) * 20);
  }

  /**
   * Prepares an empty array of count slots for spawnPlayers and clears per-match references. The
   * panel becomes owner, and most later methods cast owner to Game, so it must be a Game for play
   * to work.
   */
  public final void initPlayers(WidgetPanel panel, int count)
  {
    this.playerCount = count;
    this.currentSlot = 0;
    this.players = new Player2[this.playerCount];

    super.owner = panel;
    this.chaser = null;
    this.penalizedA = null;
    this.penalizedB = null;
    this.engagements = 0;
    this.hasPossession = false;
    this.recentPlayers = new Vector(3);
  }

  /**
   * Creates the player for currentSlot, attaches it to owner, places it, and advances currentSlot;
   * it is called once per slot. The call that fills the last slot also creates the spare goalie,
   * once. Flag 0x80 picks the home bench and a lastIndex equal to index; without it the player
   * goes to the away bench with index + 32, so index 3 gives 35.
   */
  public final void spawnPlayers(int type)
  {
    Game localGame = (Game)super.owner;

    // Slot 5 is constructed with a different first argument from every other slot and from the
    // spare.
    if (this.currentSlot == 5)
      this.players[this.currentSlot] = new Player2(19292189, -1, -1);
    else
      this.players[this.currentSlot] = new Player2(68116521, -1, -1);

    if (this.players[this.currentSlot] != null)
    {
      // The shared record from loadStream; players receive null here when resourceId was -1.
      this.players[this.currentSlot].extraData = this.pendingRecord;

      if ((this.flags & 0x80) != 0)
      {
        this.players[this.currentSlot].lastIndex = super.index;
      }
      else
      {
        this.players[this.currentSlot].lastIndex = (super.index + 32);
      }

      this.players[this.currentSlot].type = type;
      this.players[this.currentSlot].playerIndex = this.currentSlot;
      this.players[this.currentSlot].team = this;
      this.players[this.currentSlot].start(0);

      this.players[this.currentSlot].setFlag(128);

      ((WidgetPanel) super.owner).addChild(this.players[this.currentSlot]);

      // Multiplying by 0 always gives 0; both AI timers start at zero for every slot.
      this.players[this.currentSlot].neighbourTimer = this.currentSlot * 0;
      this.players[this.currentSlot].pathTimer = this.currentSlot * 0;

      if ((this.flags & 0x80) != 0)
      {
        // Slot 5 gets flag 0x10000000 and stands at X 425984, at Y 1474560 less two radii; every
        // other slot waits on its bench.
        if (this.currentSlot == 5)
        {
          this.players[this.currentSlot].setFlag(268435456);
          this.players[this.currentSlot].setPosition(425984, 1474560 - (this.players[this.currentSlot].radius << 1), 0);
        }
        else
        {
          this.players[this.currentSlot].setPosition(localGame.homeBench[0], localGame.homeBench[1], localGame.homeBench[2]);
        }
      }
      else if (this.currentSlot == 5)
      {
        this.players[this.currentSlot].setFlag(268435456);
        // The other side mirrors this: Y 229376 plus two radii.
        this.players[this.currentSlot].setPosition(425984, 229376 + (this.players[this.currentSlot].radius << 1), 0);
      }
      else
      {
        this.players[this.currentSlot].setPosition(localGame.awayBench[0], localGame.awayBench[1], localGame.awayBench[2]);
      }
    }

    // i keeps the slot just filled, for the spare's timers.
    int i = this.currentSlot;
    ++this.currentSlot;

    // This is true only on the call that fills the last slot, and the null check prevents a second
    // spare.
    if (this.currentSlot == this.playerCount)
      if (this.goalie == null)
      {
        this.goalie = new Player2(68116521, -1, -1);

        if (this.goalie != null)
        {
          this.goalie.extraData = this.pendingRecord;

          if ((this.flags & 0x80) != 0)
          {
            this.goalie.lastIndex = super.index;
          }
          else
          {
            this.goalie.lastIndex = (super.index + 32);
          }

          // The spare takes the last slot's playerIndex and the type passed to this call.
          this.goalie.playerIndex = (this.playerCount - 1);
          this.goalie.team = this;
          this.goalie.start(0);

          this.goalie.type = type;

          // Clears flags 0x80, 0x8 and 0x2; swapGoalie sets them again when the spare comes on.
          this.goalie.flags &= ~0x8a;
          // Stamina is skillD * 100 times 1024 / 4096, a quarter: skillD 4096 gives 102400.
          this.goalie.stamina = (this.skillD[this.goalie.slotIndex] * 100 << 10 >> 12);

          this.goalie.neighbourTimer = i * 0;
          this.goalie.pathTimer = i * 0;
          // (-20, 0, 0) is the same parking spot swapGoalie uses.
          this.goalie.setPosition(-20, 0, 0);

          ((WidgetPanel) super.owner).addChild(this.goalie);
        }
      }
  }

  /**
   * Gives every player and the spare flag 1, clears their flag 2, cuts their team and owner links,
   * and drops the array. Each of the playerCount slots is dereferenced, so all of them must have
   * been spawned.
   */
  public final void releasePlayers()
  {
    for (int j = 0; j < this.playerCount; ++j)
    {
      this.players[j].clearFlag(2);

      this.players[j].setFlag(1);
      this.players[j].team = null;
      this.players[j].owner = null;
      this.players[j] = null;
    }

    if (this.goalie != null)
    {
      this.goalie.clearFlag(2);

      this.goalie.flags |= 1;
      this.goalie.team = null;
      this.goalie.owner = null;
      this.goalie = null;
    }

    this.players = null;
  }

  /**
   * Works only after start has set flag 0x20. The byte is read unsigned, so a stored -56 becomes
   * 200.
   */
  public final void setSlotTactic(int slot)
  {
    if ((this.flags & 0x20) != 0)
      this.slotTactics[slot] = (this.playerSlots[slot] & 0xFF);
  }

  /**
   * Copies the slot's tactic, which is -1 when unset. Event 4096 passes its chosen index, 0 to 5,
   * here as the slot.
   */
  public final void applyTactic(int slot)
  {
    this.appliedTactic = this.slotTactics[slot];
  }

  /**
   * Builds the 60-byte player record: it reads a base record from the resource, overlays this
   * team's groups at fixed offsets, then stores the value computeCrc32 returns for the 52 bytes
   * from offset 4 into bytes 56 to 59. If the stream cannot be opened nothing changes. If reading
   * fails partway, the unread bytes stay zero.
   */
  public final void loadStream(int resourceId)
  {
    InputStream stream = null;

    if ((stream = AppNHL2007.openResource(resourceId)) != null)
    {
      byte[] arrayOfByte1 = new byte[60];
      byte[] arrayOfByte2 = new byte[3];

      try
      {
        new DataInputStream(stream).readFully(arrayOfByte1, 0, 60);
        stream.close();
      }
      catch (Exception localException)
      {
      }

      // Flag 0x80 selects homeStart and tint1 to tint4. Direct copies go to offsets 29, 17, 20, 44
      // and 53, and derived copies go to 32, 38, 41, 47 and 50.
      if ((this.flags & 0x80) != 0)
      {
        System.arraycopy(this.homeStart, 0, arrayOfByte1, 29, 3);
        System.arraycopy(this.tint1, 0, arrayOfByte1, 17, 3);
        System.arraycopy(this.tint2, 0, arrayOfByte1, 20, 3);
        System.arraycopy(this.tint4, 0, arrayOfByte1, 44, 3);
        System.arraycopy(this.tint3, 0, arrayOfByte1, 53, 3);

        // & 0xFF reads each byte unsigned before halving, so 200, stored as -56, becomes 100
        // rather than a negative value.
        arrayOfByte2[0] = (byte)((this.tint2[0] & 0xFF) >> 1);
        arrayOfByte2[1] = (byte)((this.tint2[1] & 0xFF) >> 1);
        arrayOfByte2[2] = (byte)((this.tint2[2] & 0xFF) >> 1);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 32, 3);

        // Three quarters of each value: 200 gives 150.
        arrayOfByte2[0] = (byte)((this.tint1[0] & 0xFF) * 3 >> 2);
        arrayOfByte2[1] = (byte)((this.tint1[1] & 0xFF) * 3 >> 2);
        arrayOfByte2[2] = (byte)((this.tint1[2] & 0xFF) * 3 >> 2);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 38, 3);

        arrayOfByte2[0] = (byte)((this.tint1[0] & 0xFF) >> 1);
        arrayOfByte2[1] = (byte)((this.tint1[1] & 0xFF) >> 1);
        arrayOfByte2[2] = (byte)((this.tint1[2] & 0xFF) >> 1);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 41, 3);

        arrayOfByte2[0] = (byte)((this.homeStart[0] & 0xFF) >> 1);
        arrayOfByte2[1] = (byte)((this.homeStart[1] & 0xFF) >> 1);
        arrayOfByte2[2] = (byte)((this.homeStart[2] & 0xFF) >> 1);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 47, 3);

        arrayOfByte2[0] = (byte)((this.tint4[0] & 0xFF) >> 1);
        arrayOfByte2[1] = (byte)((this.tint4[1] & 0xFF) >> 1);
        arrayOfByte2[2] = (byte)((this.tint4[2] & 0xFF) >> 1);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 50, 3);
      }
      else
      {
        // Same layout from the second set: tint5 takes homeStart's place, tint6 tint1's, tint7
        // tint2's, tint9 tint4's and tint8 tint3's.
        System.arraycopy(this.tint5, 0, arrayOfByte1, 29, 3);
        System.arraycopy(this.tint6, 0, arrayOfByte1, 17, 3);
        System.arraycopy(this.tint7, 0, arrayOfByte1, 20, 3);
        System.arraycopy(this.tint9, 0, arrayOfByte1, 44, 3);
        System.arraycopy(this.tint8, 0, arrayOfByte1, 53, 3);

        arrayOfByte2[0] = (byte)((this.tint7[0] & 0xFF) >> 1);
        arrayOfByte2[1] = (byte)((this.tint7[1] & 0xFF) >> 1);
        arrayOfByte2[2] = (byte)((this.tint7[2] & 0xFF) >> 1);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 32, 3);

        arrayOfByte2[0] = (byte)((this.tint6[0] & 0xFF) * 3 >> 2);
        arrayOfByte2[1] = (byte)((this.tint6[1] & 0xFF) * 3 >> 2);
        arrayOfByte2[2] = (byte)((this.tint6[2] & 0xFF) * 3 >> 2);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 38, 3);

        arrayOfByte2[0] = (byte)((this.tint6[0] & 0xFF) >> 1);
        arrayOfByte2[1] = (byte)((this.tint6[1] & 0xFF) >> 1);
        arrayOfByte2[2] = (byte)((this.tint6[2] & 0xFF) >> 1);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 41, 3);

        arrayOfByte2[0] = (byte)((this.tint5[0] & 0xFF) >> 1);
        arrayOfByte2[1] = (byte)((this.tint5[1] & 0xFF) >> 1);
        arrayOfByte2[2] = (byte)((this.tint5[2] & 0xFF) >> 1);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 47, 3);

        arrayOfByte2[0] = (byte)((this.tint9[0] & 0xFF) >> 1);
        arrayOfByte2[1] = (byte)((this.tint9[1] & 0xFF) >> 1);
        arrayOfByte2[2] = (byte)((this.tint9[2] & 0xFF) >> 1);

        System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 50, 3);
      }

      // The checksum bytes land in this same array, so pendingRecord includes them.
      this.pendingRecord = arrayOfByte1;
      int i = AppNHL2007.computeCrc32(this.pendingRecord, 4, 52);

      // Big-endian: the top byte goes to offset 56 and the lowest to 59.
      arrayOfByte1[56] = (byte)(i >> 24);
      arrayOfByte1[57] = (byte)(i >> 16);
      arrayOfByte1[58] = (byte)(i >> 8);
      arrayOfByte1[59] = (byte)i;
    }
  }

  /**
   * Scores the part at paramInt by its position code; codes other than 1 to 6 score 0.
   */
  public final int computeRank(int paramInt)
  {
    int i = 0;

    int j = this.formation.position[paramInt];
    int k;
    int m;

    switch (j)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      // Adds the triangular number of column 0, then columns 3 and 2. With column 0 at 3, column 3
      // at 2 and column 2 at 1, the score is 6 + 2 + 1 = 9.
      for (k = 1; k <= this.attributeRatings[paramInt][0]; ++k)
      {
        i += k;
      }

      k = i + this.attributeRatings[paramInt][3];
      i = k + this.attributeRatings[paramInt][2];

      break;
    case 6:
      // Code 6 scores from the opponent's row 0, taking k from column 0 and m from column 3. The
      // ratio (m - k) / m on the 4096 scale defaults to 4096 when m is 0.
      k = this.opponent.tacticValues[0][0];
      m = this.opponent.tacticValues[0][3];

      int n = m - k;
      int i1 = 4096;

      if (m != 0)
      {
        i1 = AppNHL2007.fixedDivide(n << 12, m << 12);
      }

      // The base score is 2 - k. A ratio above 3686, about 0.9, adds one plus a share of the
      // excess. Example: k = 1 and m = 20 give a ratio near 3891, so the score rises from 1 to 2
      // plus the excess term.
      i = 2 - k;
      int i2 = 0;
      if (i1 > 3686)
      {
        ++i;
        i += (AppNHL2007.fixedMultiply(409600, i1 - 3686) >> 1 >> 12);
      }

      break;
    default:
      break;
    }

    return i;
  }

  /**
   * Dispatches game events for the team; most cases change the team state or player states. It
   * returns true only for 98765432 and for unknown ids, which go to every player from last to
   * first. paramObject, when used, is a Player2, and paramInt2 is an index or a value.
   */
  public final boolean handleEvent(GameObject paramGameObject, int eventId, Object paramObject, int paramInt2)
  {
    boolean bool = false;

    AppNHL2007 localAppNHL2007 = AppNHL2007.instance;
    Game localGame = (Game)super.owner;

    switch (eventId)
    {
    // Sets up a lineup: chooses a tactic index, gives each player a slot and formation offsets
    // from it, then gives every player a target and resets the team state to 0.
    case 4096:
    {
      int i;

      // With a full six-player lineup, the tactic index depends only on who is in the box: 2
      // with penalizedB, 1 with penalizedA, otherwise 0.
      if (this.lineupSize == 6)
      {
        if (this.penalizedB != null)
          i = 2;
        else if (this.penalizedA != null)
          i = 1;
        else
          i = 0;
      }
      else
      {
        boolean bool2 = false;
        Coach localCoach = this.opponent;
        // Once either side has two engagements, the chaser goes to its bench, stops and is
        // dropped.
        if ((this.chaser != null) && ((localCoach.engagements == 2) || (this.engagements == 2)))
        {
          this.chaser.flags |= 2;
          this.chaser.flags |= 8;
          if (this == localGame.homeCoach)
            this.chaser.setPosition(localGame.homeBench[0], localGame.homeBench[1], 0);
          else
            this.chaser.setPosition(localGame.awayBench[0], localGame.awayBench[1], 0);
          this.chaser.velX = 0;
          this.chaser.velY = 0;
          this.chaser = null;
        }
        // m counts the set replacements and is subtracted from both sides' engagements in the
        // tests below.
        int m = 0;
        if (this.replacementA != -1)
          ++m;

        if (this.replacementB != -1)
          ++m;

        // Examples with m = 0: engagements of 1 against 2 give index 4 with no chaser, 0 against 2
        // give 0, 1 against 1 give 5 with a chaser, and 2 against 1 give 2 with no chaser. Both
        // teams having possession overrides all of these with 1.
        if ((this.hasPossession == true) && (localCoach.hasPossession == true))
        {
          i = 1;
          bool2 = false;
        }
        else if (((this.engagements - m == 0) && (localCoach.engagements - m < 2)) || ((this.engagements == 1) && (localCoach.engagements == 2)))
        {
          i = 4;
          if (localCoach.engagements - m == 2)
            bool2 = false;
          else
            bool2 = true;
        }
        else if ((this.engagements == 0) && (localCoach.engagements == 2))
        {
          i = 0;
        }
        else
        {
          if (this.engagements == localCoach.engagements)
            i = 5;
          else
            i = 2;

          if (this.engagements - m == 1)
            bool2 = true;
          else
            bool2 = false;

        }

        // The chaser is the first of the first lineupSize - 1 players without flag 0x400000. If
        // all of them have it, the last one examined stays as chaser.
        if (bool2 == true)
        {
          for (int n = 0; n < this.lineupSize - 1; ++n)
          {
            this.chaser = this.players[n];

            if ((this.chaser.flags & 0x400000) == 0)
              break;
          }

          if (this.chaser != null)
            this.chaser.handleEvent(null, 10007, null, -1);
        }

      }

      // readTeamByte's result is discarded here; updatePlayer reads it again for each player.
      applyTactic(i);
      readTeamByte(this.appliedTactic);

      // The mode is recomputed unless settings[6] is 2 and this is the coach picked by game flag
      // 0x400 (homeCoach when set, awayCoach when clear); that coach keeps its current mode.
      if ((localAppNHL2007.settings[6] != 2) || (this != ((localGame.flags & 0x400) != 0 ? localGame.homeCoach : localGame.awayCoach)))
      {
        updateMode();
      }

      updateAll(this.positionMode);

      // A goalie-flagged last player takes the first part coded 6.
      if (this.players[(this.playerCount - 1)].hasFlag(268435456)) {
        this.players[(this.playerCount - 1)].slotIndex = computeSlot(0, 6);
      }

      this.pendingCount = 0;

      // pendingCount starts with the penalized players that are not active (flag 0x2 clear). The 10000 case
      // adds one per player and reports to the game once the count reaches playerCount.
      if ((this.penalizedA != null) && (this.penalizedA.flags & 0x2) == 0)
        ++this.pendingCount;

      if ((this.penalizedB != null) && (this.penalizedB.flags & 0x2) == 0)
        ++this.pendingCount;

      Player2 localPlayer;
      // Players in state 65541 are left alone. Each other player loses flag 0x8000000, gains flag
      // 8, and has its speed limit reset to 0.
      for (int n = this.playerCount - 1; n >= 0; --n)
      {
        if (this.players[n].state != 65541)
        {
          localPlayer = this.players[n];

          localPlayer.flags &= ~0x8000000;
          localPlayer.flags |= 8;

          localPlayer.lastSeq &= ~0x10;
          if ((localPlayer.currentFrame & 0x7) == 6)
            localPlayer.setFrame(0 + (localPlayer.currentFrame & 0x7));

          localPlayer.speedLimit = 0;

          // Flag 0x400000 players head to their team's penalty box. Those already there (lastSeq
          // 0x8 with flag 2) cancel the count added above.
          if ((localPlayer.flags & 0x400000) != 0) {
            if (localPlayer.team == localGame.homeCoach)
            {
              localPlayer.hitInfo[0] = localGame.homePenaltyBox[0];
              localPlayer.hitInfo[1] = localGame.homePenaltyBox[1];
            }
            else
            {
              localPlayer.hitInfo[0] = localGame.awayPenaltyBox[0];
              localPlayer.hitInfo[1] = localGame.awayPenaltyBox[1];
            }

            localPlayer.hitInfo[2] = 0;
            localPlayer.setState(1);

            if (((localPlayer.lastSeq & 0x8) != 0) && ((localPlayer.flags & 0x2) != 0)) {
              --this.pendingCount;
            }
          }
          else
          {
            if ((localPlayer.flags & 0x10000000) != 0)
            {
              // A goalie-flagged player goes to X 425984. With team flag 0x40 and the puck beyond
              // Y 1081344, or without it and the puck below 622592, it covers the shooter.
              // Otherwise it stands one radius plus one outside its own goal's bounds and gets
              // flag 512.
              localPlayer.hitInfo[0] = 425984;
              if ((((this.flags & 0x40) != 0) && (localGame.puck.posY > 1081344)) || (((this.flags & 0x40) == 0) && (localGame.puck.posY < 622592)))
              {
                localPlayer.coverShooter(localGame.formationOriginX, localGame.formationOriginY);
              } else {
                int[] arrayOfInt = localPlayer.ownGoal().bounds;

                if ((this.flags & 0x40) != 0)
                {
                  localPlayer.hitInfo[1] = (arrayOfInt[1] - (localPlayer.radius + 1));
                }
                else
                {
                  localPlayer.hitInfo[1] = (arrayOfInt[3] + (localPlayer.radius + 1));
                }
                localPlayer.flags |= 512;
              }

            }
            else if (localPlayer != this.chaser)
            {
              // Skaters target the formation origin plus 11 units of 4096 per formation step, with
              // Y mirrored when team flag 0x40 is clear. Example: step (2, 3) with the flag set
              // gives an offset of (90112, 135168).
              int m = localPlayer.formationY * 11 << 12;

              if ((this.flags & 0x40) == 0)
                m = -m;

              localPlayer.hitInfo[0] = (localGame.formationOriginX + (localPlayer.formationX * 11 << 12));
              localPlayer.hitInfo[1] = (localGame.formationOriginY + m);
            }

            localPlayer.hitInfo[2] = 0;
            localPlayer.setState(1);
          }
        }
      }

      // The chaser gets event 10007 again once all targets are set.
      if (this.chaser != null)
      {
        this.chaser.handleEvent(null, 10007, null, -1);
      }
      this.state = 0;

      break;
    }
    // One player, at index paramInt2, reports in. The reaction depends on the game phase, and
    // every report adds to pendingCount.
    case 10000:
    {
      Player2 localPlayer = this.players[paramInt2];

      // Phase 32: in team state 9 everyone is retargeted. A player flagged 0x8000000 first has its
      // slot and offsets redone in the current mode.
      if (localGame.phase == 32)
      {
        if (this.state == 9)
        {
          for (int n = this.playerCount - 1; n >= 0; --n) {
            updateTarget(n, this.players[n].slotIndex);
          }
        }

        if ((localPlayer.flags & 0x8000000) != 0) {
          updatePlayer(this.positionMode, paramInt2);
          localPlayer.flags &= ~0x8000000;
        }

        updateTarget(paramInt2, localPlayer.slotIndex);
      }
      else if (localGame.phase == 32768)
      {
        // Phase 32768, slot 5, with the active event belonging to the other team: a flagged slot 5
        // is refreshed and sent to stand at its own goal; otherwise it is retargeted.
        if ((paramInt2 == 5) && (localGame.activeEvent.team != this))
        {
          if ((localPlayer.flags & 0x8000000) != 0)
          {
            updatePlayer(this.positionMode, paramInt2);

            localPlayer.flags &= ~0x8000000;
            Player2 localObject = this.players[5];

            int[] arrayOfInt = localObject.ownGoal().bounds;

            localObject.hitInfo[0] = 425984;

            if ((this.flags & 0x40) != 0)
            {
              localObject.hitInfo[1] = (arrayOfInt[1] - (localObject.radius + 1));
            }
            else
            {
              localObject.hitInfo[1] = (arrayOfInt[3] + (localObject.radius + 1));
            }

            localObject.flags |= 512;
            localObject.hitInfo[2] = 0;
            localObject.setState(1);
          }
          else
          {
            updateTarget(paramInt2, localPlayer.slotIndex);
          }
        }
        else if (((localPlayer.lastSeq & 0x1) == 0) && (((localPlayer.flags & 0x10000000) == 0) || (localPlayer.team == localGame.activeEvent.team)))
        {
          // A player reaching here has lastSeq bit 1 clear and is not a goalie-flagged player of
          // the other team; it leaves play with state 32.
          localPlayer.flags &= ~2;
          localPlayer.flags &= ~8;
          localPlayer.setState(32);
        }
      }
      else
      {
        if (localGame.phase == 1024)
        {
          // Phase 1024: each player turns toward the first of players 0 to 6 that neither has flag
          // 0x400000 nor is the chaser, with players[0] as the default; the loop reads seven
          // players.
          MovableSprite localObject = localPlayer.team.players[0];

          for (int n = 0; n <= 6; ++n)
          {
            if ((!this.players[n].hasFlag(4194304)) && (this.players[n] != this.chaser))
            {
              localObject = this.players[n];

              break;
            }
          }
          int m;
          if (localPlayer != localObject)
          {
            int[] arrayOfInt;
            (arrayOfInt = localGame.deltaBuffer)[0] = (localObject.hitInfo[0] - localPlayer.posX);
            arrayOfInt[1] = (localObject.hitInfo[1] - localPlayer.posY);

            // Offsets under 20480 are zeroed so the direction snaps to an axis: dx 16384 with dy
            // 80000 counts as straight along Y.
            if (AppNHL2007.absValue(arrayOfInt[0]) < 20480)
              arrayOfInt[0] = 0;

            if (AppNHL2007.absValue(arrayOfInt[1]) < 20480)
              arrayOfInt[1] = 0;

            m = localPlayer.computeDirection(arrayOfInt[0], arrayOfInt[1]);
          }
          else if ((localPlayer.team.flags & 0x40) != 0)
          {
            // The reference player itself faces frame 0 when its team has flag 0x40, else frame 4.
            m = 0;
          }
          else
          {
            m = 4;
          }

          // Goalie-flagged players keep their frame.
          if ((localPlayer.flags & 0x10000000) == 0)
            localPlayer.setFrame((localPlayer.currentFrame >> 3 << 3) + m);
        }

        if (localPlayer == this.chaser)
          localPlayer.flags &= ~2;

        // In phase 8192 or with clearIce, every player loses flags 2 and 8 except a goalie-flagged
        // one inside its own crease.
        if (((localGame.phase == 8192) || (localGame.clearIce)) && ((((localPlayer.flags & 0x10000000) != 0) && (!localPlayer.isInOwnCrease())) || ((localPlayer.flags & 0x10000000) == 0)))
        {
          localPlayer.flags &= ~2;
          localPlayer.flags &= ~8;
        }
      }

      // Because the test is >=, every report after the count is reached forwards 10000 to the game
      // again.
      if (++this.pendingCount >= this.playerCount)
      {
        localGame.handleEvent(this, 10000, null, 0);
      }

      break;
    }
    // Sets team flag 0x100. From state 0 the puck picks the state: below 622592 with flag 0x40, or
    // above 1081344 without it, gives 2; the mirrored test gives 5; anything else falls through to
    // 3. Otherwise 4 and 6 go to 2, 7 to 3, and 8 and 9 to 5.
    case 10002:
      this.flags |= 256;
      switch (this.state)
      {
      case 0:
        if (((this.flags & 0x40) != 0) ? localGame.puck.posY < 622592 : localGame.puck.posY > 1081344)
        {
          setState2(2);
          break;
        }
        if (((this.flags & 0x40) == 0) ? localGame.puck.posY < 622592 : localGame.puck.posY > 1081344)
        {
          setState2(5);
          break;
        }
        // falls through
      case 3:
        setState2(3);
        break;
      case 4:
        setState2(2);
        break;
      case 6:
        setState2(2);
        break;
      case 7:
        setState2(3);
        break;
      case 8:
        setState2(5);
        break;
      case 9:
        setState2(5);
        break;
      default:
        break;
      }

      // With settings[67], the sender, a Player2, is retargeted if the team is in state 2 with
      // flag 0x400. Otherwise it gets 65543 unless it is goalie-flagged.
      if (localAppNHL2007.settings[67] != 0)
      {
        if ((this.state == 2) && ((this.flags & 0x400) != 0)) {
          updateTarget(((Player2)paramGameObject).playerIndex, ((Player2)paramGameObject).slotIndex);
        }
        else if ((paramGameObject.flags & 0x10000000) == 0)
        {
          ((Player2)paramGameObject).setState(65543);
        }

      }

      break;
    // Sets flag 0x100 and, unless settings[67] and [68] are both 0, retargets every other player
    // in state 65556.
    case 10003:
      this.flags |= 256;
      for (int n = this.playerCount - 1; n >= 0; --n)
      {
        if ((this.players[n] == paramGameObject) || (this.players[n].state != 65556) || ((localAppNHL2007.settings[67] == 0) && (localAppNHL2007.settings[68] == 0))) {
          continue;
        }
        updateTarget(n, this.players[n].slotIndex);
      }

      // State 4 moves to 2 only when the sender is in its attack zone, and then pushes the
      // opponent to 9. State 8 goes to 5 with the opponent at 6, and state 7 goes to 3 with the
      // opponent at 7.
      if (this.state == 4)
      {
        if (((Player2)paramGameObject).isInAttackZone())
        {
          setState2(2);
          this.opponent.setState2(9);
        }
      }
      else if (this.state == 8)
      {
        setState2(5);
        this.opponent.setState2(6);
      }
      else if (this.state == 7)
      {
        setState2(3);
        this.opponent.setState2(7);
      }

      // Unlike 10002, goalie-flagged senders also get 65543 here.
      if (localAppNHL2007.settings[67] != 0)
      {
        if ((this.state == 2) && ((this.flags & 0x400) != 0))
        {
          updateTarget(((Player2)paramGameObject).playerIndex, ((Player2)paramGameObject).slotIndex);
        }
        else
        {
          ((Player2)paramGameObject).setState(65543);
        }
      }
      break;
    // Clears flag 0x100. From state 0, a loose puck gives 4, 8 or 3 and a carried puck gives 6, 9
    // or 7, using the two Y tests of 10002. States 1 and 3 go to 7, 2 and 4 to 6, and 5 and 8 to
    // 9.
    case 10004:
      this.flags &= ~0x100;
      switch (this.state)
      {
      case 0:
        if (localGame.puckCarrier == null)
        {
          if (((this.flags & 0x40) != 0) ? localGame.puck.posY < 622592 : localGame.puck.posY > 1081344)
          {
            setState2(4);
          }
          else if (((this.flags & 0x40) == 0) ? localGame.puck.posY < 622592 : localGame.puck.posY > 1081344)
          {
            setState2(8);
          }
          else
          {
            setState2(3);
          }
        }
        else if (((this.flags & 0x40) != 0) ? localGame.puck.posY < 622592 : localGame.puck.posY > 1081344)
        {
          setState2(6);
        }
        else if (((this.flags & 0x40) == 0) ? localGame.puck.posY < 622592 : localGame.puck.posY > 1081344)
        {
          setState2(9);
        }
        else
        {
          setState2(7);
        }
        break;
      case 3:
      case 1:
        setState2(7);
        break;
      case 4:
      case 2:
        setState2(6);
        break;
      case 8:
      case 5:
        setState2(9);
        break;
      default:
        break;
      }
      break;
    // paramInt2 is tested against 2 or 7 depending on flag 0x40. With the flag set, state 3 goes
    // to 2 for values up to 2 and to 5 otherwise, so 1 gives 2 and 5 gives 5. State 7 uses the
    // mirrored test to choose 9 or 6, and state 1 goes to 2 if this team carries the puck, else 7.
    case 10005:
      switch (this.state)
      {
      case 1:
        if ((localGame.puckCarrier != null) && (localGame.puckCarrier.team == this))
          setState2(2);
        else
          setState2(7);
        break;
      case 3:
        if (((this.flags & 0x40) != 0) ? paramInt2 <= 2 : paramInt2 >= 7)
          setState2(2);
        else
          setState2(5);
        break;
      case 7:
        if (((this.flags & 0x40) == 0) ? paramInt2 <= 2 : paramInt2 >= 7)
          setState2(9);
        else
          setState2(6);
        break;
      default:
        break;
      }

      break;
    // State 1 goes to 3 when this team carries the puck, else 7. State 2 goes to 1, 5 to 3, and 6
    // and 9 to 7.
    case 10006:
      switch (this.state)
      {
      case 1:
        if ((localGame.puckCarrier != null) && (localGame.puckCarrier.team == this))
          setState2(3);
        else
          setState2(7);
        break;
      case 2:
        setState2(1);
        break;
      case 5:
        setState2(3);
        break;
      case 6:
        setState2(7);
        break;
      case 9:
        setState2(7);
        break;
      default:
        break;
      }

      // With settings[13], unless the team is now in state 1, every player except the last one for
      // which isPuckOutsideZone holds gets 65547.
      if ((localAppNHL2007.settings[13] != 0) && (this.state != 1))
      {
        for (int n = 0; n < this.playerCount - 1; ++n)
          if (this.players[n].isPuckOutsideZone())
            this.players[n].setState(65547);
      }
      break;
    // State 1 picks 4 or 8 from the puck's Y. States 3 and 7 pick 4 or 8 from paramInt2 as in
    // 10005; a move from 3 to 8 clears flag 0x100, and a move from 7 to 4 sets it.
    case 10007:
      switch (this.state)
      {
      case 1:
        if (((this.flags & 0x40) != 0) ? localGame.puck.posY < 622592 : localGame.puck.posY > 1081344)
          setState2(4);
        else
          setState2(8);
        break;
      case 3:
        if (((this.flags & 0x40) != 0) ? paramInt2 <= 2 : paramInt2 >= 7)
        {
          setState2(4);
        }
        else
        {
          setState2(8);

          this.flags &= ~0x100;
        }
        break;
      case 7:
        if (((this.flags & 0x40) == 0) ? paramInt2 <= 2 : paramInt2 >= 7)
        {
          setState2(8);
        }
        else
        {
          setState2(4);

          this.flags |= 256;
        }
        break;
      default:
        break;
      }
      break;
    // State 2 goes to 1, 4 and 5 to 3, and 6, 8 and 9 to 7; the same settings[13] sweep as 10006
    // follows.
    case 10008:
      switch (this.state)
      {
      case 2:
        setState2(1);
        break;
      case 4:
      case 5:
        setState2(3);
        break;
      case 6:
      case 8:
        setState2(7);
        break;
      case 9:
        setState2(7);
        break;
      default:
        break;
      }

      if ((localAppNHL2007.settings[13] != 0) && (this.state != 1))
      {
        for (int n = 0; n < this.playerCount - 1; ++n)
          if (this.players[n].isPuckOutsideZone())
            this.players[n].setState(65547);
      }
      break;
    // A loose puck strictly between the two Y thresholds sets flag 0x100 and state 3. A loose puck
    // at or past the threshold on the side chosen by flag 0x40 clears the flag and gives state 8;
    // otherwise a loose puck leaves the state alone. With this team carrying, a countAvailable of
    // 0 gives state 3; with the opponent carrying, the flag is cleared and the state becomes 7.
    case 10009:
      if (localGame.puckCarrier == null)
      {
        if ((localGame.puck.posY < 1081344) && (localGame.puck.posY > 622592))
        {
          this.flags |= 256;
          setState2(3);
        }
        else if (((this.flags & 0x40) == 0) ? localGame.puck.posY <= 622592 : localGame.puck.posY >= 1081344)
        {
          this.flags &= ~0x100;
          setState2(8);
        }
      }
      else if (localGame.puckCarrier.team == this)
      {
        if (countAvailable() == 0)
          setState2(3);
      }
      else
      {
        this.flags &= ~0x100;
        setState2(7);
      }
      break;
    // The sender goes to state 65556, and the player in paramObject is retargeted.
    case 10010:
    {
      Player2 localPlayer1 = (Player2)paramGameObject;
      Player2 localPlayer2 = (Player2)paramObject;
      localPlayer1.setState(65556);
      updateTarget(localPlayer2.playerIndex, localPlayer2.slotIndex);
      break;
    }
    // Flags every player not on a code 6 part with 0x8000000, which the 10000 and 10013 cases
    // check to redo that player's slot.
    case 10011:
      for (int n = 0; n < this.playerCount; ++n)
        if (this.formation.position[this.players[n].slotIndex] != 6)
          this.players[n].setFlag(134217728);
      break;
    // Restarts the report count, sends 10007 to every player, and turns code 6 players to frame 0
    // when flag 0x40 is set, else frame 4.
    case 10012:
      this.pendingCount = 0;

      for (int n = 0; n < this.playerCount; ++n) {
        this.players[n].handleEvent(null, 10007, null, 0);

        if (this.formation.position[this.players[n].slotIndex] == 6)
        {
          this.players[n].setFlag(512);

          this.players[n].setFrame(0 + (((this.flags & 0x40) != 0) ? 0 : 4));
        }
      }
      break;
    // Runs only from state 0 or in phase 8192. A flagged slot 5 is refreshed and covers the
    // shooter, then every player gets 10001 and loses the bits in 30720 (0x7800).
    case 10013:
      if ((this.state == 0) || (localGame.phase == 8192))
      {
        this.pendingCount = 0;

        for (int n = 0; n < this.playerCount; ++n)
        {
          if ((n == 5) && ((this.players[n].flags & 0x8000000) != 0))
          {
            Player2 localObject = this.players[n];

            updatePlayer(this.positionMode, n);
            localObject.flags &= ~0x8000000;
            this.players[n].coverShooter(localGame.formationOriginX, localGame.formationOriginY);
          }

          this.players[n].handleEvent(this.players[n], 10001, null, 0);
          this.players[n].clearFlag(30720);
        }
      }
      break;
    // Every player gets state 4. The two Player2 arguments are then sent to either side of their
    // midpoint, 12288 away on X each, and a carried puck is set loose. Example: X values of 100000
    // and 60000 give a midpoint of 80000, so the sender aims for 92288 and the other for 67712.
    // This case falls through into 10015.
    case 10014:
      for (int n = 0; n < this.playerCount; ++n)
      {
        Player2 localPlayer1 = (Player2)paramGameObject;
        Player2 localPlayer2 = (Player2)paramObject;

        this.players[n].setState(4);

        int m = localPlayer1.posX - localPlayer2.posX;
        int i1 = localPlayer1.posY - localPlayer2.posY;
        int i2;
        // Halves the gap through its absolute value, so the midpoint works in either direction.
        if (m > 0)
          i2 = localPlayer2.posX + (m >> 1);
        else
          i2 = localPlayer2.posX - (AppNHL2007.absValue(m) >> 1);

        int i3;
        if (i1 > 0)
          i3 = localPlayer2.posY + (i1 >> 1);
        else {
          i3 = localPlayer2.posY - (AppNHL2007.absValue(i1) >> 1);
        }
        if (this.players[n] == localPlayer1)
        {
          this.players[n].hitInfo[0] = (i2 + 12288);
          this.players[n].hitInfo[1] = i3;
          this.players[n].setState(1);
        }
        else if (this.players[n] == localPlayer2)
        {
          this.players[n].hitInfo[0] = (i2 - 12288);
          this.players[n].hitInfo[1] = i3;
          this.players[n].setState(1);
        }

        if (localGame.puckCarrier != null) {
          localGame.puckCarrier.partner = null;
          localGame.puckCarrier = null;
          localGame.puck.flags |= 2;
        }
      }
      // falls through
    case 10015:
      // The first player with lastSeq bit 1 set gets 65543 and ends the loop. Active
      // goalie-flagged players met before it are retargeted.
      for (int n = 0; n < this.playerCount; ++n)
      {
        Player2 localPlayer;
        if (((localPlayer = this.players[n]).lastSeq & 0x1) != 0) {
          localPlayer.setState(65543);
          break;
        }
        if (((localPlayer.flags & 0x10000000) != 0) && ((localPlayer.flags & 0x2) != 0))
        {
          updateTarget(localPlayer.playerIndex, localPlayer.slotIndex);
        }
      }
      break;
    // Every player goes to 65536 with flag 64. The controlled player, when its frame is above 56,
    // and each code 6 player take a frame from the low three bits of the team state, so state 9
    // adds 1.
    case 10016:
      for (int n = 0; n < this.playerCount; ++n)
      {
        this.players[n].setState(65536);

        if ((this.players[n] == localGame.controlledPlayer) && (this.players[n].currentFrame > 56))
          this.players[n].setFrame(56 + (this.state & 0x7));
        this.players[n].setFlag(64);

        if (this.formation.position[this.players[n].slotIndex] == 6)
        {
          this.players[n].setFrame(0 + (this.state & 0x7));
          this.players[n].setFlag(512);
        }
      }
      break;
    // paramObject is a Player2. When awaitingReturn is set and that player belongs to the other
    // team, the flag clears, one report is taken back, and slot 5 is rechecked through
    // syncBallOwner.
    case 16384:
    {
      Player2 localPlayer = (Player2)paramObject;
      if ((this.awaitingReturn) && (localPlayer.team != this))
      {
        this.awaitingReturn = false;
        --this.pendingCount;

        syncBallOwner();
      }

      // The given player aims at the formation origin. When the active event belongs to the other
      // team, goalie-flagged players and slot 5 are skipped. Every other player clears lastSeq bit
      // 1 and gets 10007, with code 6 players first turned to face their side.
      for (int n = 0; n < this.playerCount; ++n)
      {
        Player2 localObject;
        if ((localObject = this.players[n]) == localPlayer)
        {
          localObject.hitInfo[0] = localGame.formationOriginX;
          localObject.hitInfo[1] = localGame.formationOriginY;
        }
        else
        {
          if ((((localObject.flags & 0x10000000) != 0) || (localObject.slotIndex == 5)) && (localGame.activeEvent.team != this))
          {
            continue;
          }

          if (this.formation.position[localObject.slotIndex] == 6)
          {
            localObject.flags |= 512;
            localObject.setFrame(0 + (((this.flags & 0x40) != 0) ? 0 : 4));
          }

          localObject.lastSeq &= ~1;
          localObject.handleEvent(localObject, 10007, null, 0);
        }
      }
      break;
    }
    // Moves one player between role counts; paramInt2 is the zone it leaves.
    case 21000:
      this.roleCounts[paramInt2] -= 1;
      this.roleCounts[0] += 1;

      break;
    case 21001:
      this.roleCounts[paramInt2] -= 1;
      this.roleCounts[1] += 1;

      break;
    case 21002:
      this.roleCounts[paramInt2] -= 1;
      this.roleCounts[2] += 1;

      break;
    // Applies to active players. If this coach is the sender, non-goalie players get the event
    // passed on. Otherwise a non-goalie player outside zone 1 keeps its X and skates to Y 737280
    // without team flag 0x40 or 966656 with it, with codes 4 and 5 shifted a further four radii;
    // players in zone 1 take state 4.
    case 32768:
      for (int n = 0; n < this.playerCount; ++n)
      {
        Player2 localPlayer;
        if ((this.players[n].hasFlag(2)) == true)
        {
          if (this.players[n].hasFlag(268435456) == false)
          {
            if (paramGameObject == this)
            {
              this.players[n].handleEvent(null, eventId, null, paramInt2);
            }
            else if (this.players[n].zone != 1)
            {
              (localPlayer = this.players[n]).hitInfo[0] = this.players[n].posX;

              if ((this.flags & 0x40) == 0)
              {
                localPlayer.hitInfo[1] = 737280;

                if ((this.formation.position[this.players[n].slotIndex] == 4) || (this.formation.position[this.players[n].slotIndex] == 5))
                {
                  localPlayer.hitInfo[1] -= (this.players[n].radius << 2);
                }
              }
              else
              {
                localPlayer.hitInfo[1] = 966656;

                if ((this.formation.position[this.players[n].slotIndex] == 4) || (this.formation.position[this.players[n].slotIndex] == 5))
                {
                  localPlayer.hitInfo[1] += (this.players[n].radius << 2);
                }
              }

              this.players[n].setState(1);
            }
            else
            {
              this.players[n].setState(4);
            }
          }
          else
          {
            // Goal edge: one radius plus one outside bounds[1] with flag 0x40, or two radii
            // outside bounds[3] without it.
            int[] arrayOfInt = this.players[n].ownGoal().bounds;
            localPlayer = this.players[n];

            localPlayer.hitInfo[0] = 425984;

            if ((this.flags & 0x40) != 0)
            {
              localPlayer.hitInfo[1] = (arrayOfInt[1] - (this.players[n].radius + 1));
              this.players[n].setFrame(0);
            }
            else
            {
              localPlayer.hitInfo[1] = (arrayOfInt[3] + (this.players[n].radius << 1));
              this.players[n].setFrame(4);
            }

            this.players[n].setFlag(512);
            this.players[n].setState(1);
          }
        }
      }
      break;
    // 98765432 is answered with true and has no other effect.
    case 98765432:
      bool = true;
      break;
    default:
      for (int n = this.playerCount - 1; n >= 0; --n)
        this.players[n].handleEvent(this.players[n], eventId, paramObject, paramInt2);
      bool = true;
    }

    return bool;
  }

  /**
   * Per-frame work: control switching for the team that owns the controlled player, the
   * pass-target timer while this team carries the puck, and the pending slot 5 swap.
   */
  public final void update(int time)
  {
    Game localGame;
    if (((localGame = (Game)super.owner).controlledPlayer != null) && (this == localGame.controlledPlayer.team))
    {
      switch (localGame.phase)
      {
      case 32:
        // In phase 32 with camera flag 0x8000, control moves to the nearest free teammate, unless
        // flag 0x100 is set and the controlled player carries the puck. findNearestFree must
        // return a player here, since its result indexes players.
        if (((localGame.cameraFlags & 0x8000) != 0) && (((this.flags & 0x100) == 0) || (localGame.puckCarrier != localGame.controlledPlayer)))
        {
          this.tempPlayers[0] = this.players[findNearestFree()];

          // The old controlled player is retargeted before control passes.
          updateTarget(localGame.controlledPlayer.playerIndex, localGame.controlledPlayer.slotIndex);

          localGame.setControlledPlayer(this.tempPlayers[0]);
          localGame.clearKey(130421);

          // A goalie-flagged new player turns to face its side and gets flag 64.
          if ((localGame.controlledPlayer.flags & 0x10000000) != 0)
          {
            localGame.controlledPlayer.flags |= 512;
            localGame.controlledPlayer.setFrame((this.flags & 0x40) != 0 ? 0 : 4);

            localGame.controlledPlayer.flags |= 64;
            localGame.clearKey(131072);
          }
        }
        break;
      case 65536:
        this.passTarget = -1;

        break;
      default:
        break;
      }
    }

    // Timer example at 50 per update: when armed it restarts at 200 and drops to 150, then 100,
    // 50, 0 and -50. At -50 it is armed again, so the sixth update picks a new target. A new Coach
    // starts unarmed at 0, so its first carrying update arms it.
    if ((localGame.puckCarrier != null) && (localGame.puckCarrier.team == this)) {
      if (this.passTimerArmed == true)
      {
        this.passTimerArmed = false;

        this.passTimer = 200;
        this.passTarget = localGame.puckCarrier.findOpenTeammate();
      }

      this.passTimer -= time;

      if (this.passTimer < 0) {
        this.passTimerArmed = true;
      }
    }

    // The swap starts at once in phase 32, and in phases 32768 and 4096 once the puck is below
    // 1081344 with flag 0x40 or above 622592 without it. It flags players[5] with 0x8000000 and
    // sends 10007; updatePlayer calls swapGoalie when it sees that flag.
    if ((this.needsSwap) && ((localGame.phase == 32) || (localGame.phase == 32768) || (localGame.phase == 4096)) && ((localGame.phase == 32) || (((this.flags & 0x40) != 0) ? localGame.puck.posY < 1081344 : localGame.puck.posY > 622592)))
    {
      this.players[5].setFlag(134217728);
      this.players[5].handleEvent(null, 10007, null, 0);

      this.needsSwap = false;
    }
  }

  /**
   * Position codes 1, 2 and 3 count; 4, 5 and 6 do not.
   */
  public final boolean isForward(int slotIndex)
  {
    if ((this.formation.position[slotIndex] != 1) && (this.formation.position[slotIndex] != 2) && (this.formation.position[slotIndex] != 3))
    {
      return false;
    }
    return true;
  }

  /**
   * Refills each player's stamina from skillD by playerIndex, at a quarter of skillD * 100 and
   * without the 61440 that updatePlayer adds, and sends every player except slot 5 to the bench
   * chosen by flag 0x80.
   */
  public final void resetPositions()
  {
    Game localGame = (Game)super.owner;

    for (int j = 0; j < this.playerCount; ++j)
    {
      Player2 localPlayer;
      (localPlayer = this.players[j]).stamina = (this.skillD[localPlayer.playerIndex] * 100 << 10 >> 12);

      if ((this.flags & 0x80) != 0)
      {
        if (j != 5)
          localPlayer.setPosition(localGame.homeBench[0], localGame.homeBench[1], localGame.homeBench[2]);
      }
      else if (j != 5)
      {
        localPlayer.setPosition(localGame.awayBench[0], localGame.awayBench[1], localGame.awayBench[2]);
      }
    }
  }

  // Keeps the four active players of the given team closest to the source, sorted by distance.
  public final void findClosestPlayers(Coach team, MovableSprite source, MovableSprite excluded, Player2[] closest, int[] distances)
  {
    // Only the distances are cleared. A slot counts as empty when its distance is -1, so old
    // closest entries get overwritten. Both arrays need at least four elements.
    for (int j = 0; j < 4; ++j)
    {
      distances[j] = -1;
    }

    for (int j = 0; j < team.playerCount; ++j)
    {
      Player2 localPlayer;
      // The excluded sprite and inactive players (flag 2 clear) are skipped.
      if (((localPlayer = team.players[j]) != excluded) && ((localPlayer.flags & 0x2) != 0))
      {
        // Manhattan distance: |dx| + |dy|.
        int distance = AppNHL2007.absValue(localPlayer.posX - source.posX) + AppNHL2007.absValue(localPlayer.posY - source.posY);
        int m = 0;

        // Insertion skips filled slots that are nearer or equal, shifts the rest down one, and
        // drops the fourth. Example: distances 10, 30, -1, -1 with a new 20 become 10, 20, 30, -1,
        // and a new 30 would go after the existing 30.
        while (m < 4)
        {
          if ((closest[m] != null) && (distances[m] != -1) && (distance >= distances[m]))
          {
            ++m;
            continue;
          }

          for (int n = 3; n > m; --n)
          {
            closest[n] = closest[(n - 1)];
            distances[n] = distances[(n - 1)];
          }

          closest[m] = localPlayer;
          distances[m] = distance;
          break;
        }
      }
    }
  }

  /**
   * Sets the team state and immediately retargets every player. With settings[67], a puck carrier
   * that is not goalie-flagged gets 65543 instead. The match comes from AppNHL2007.currentMatch
   * rather than owner.
   */
  public final void setState2(int paramInt)
  {
    Game localGame = AppNHL2007.instance.currentMatch;
    this.state = paramInt;

    for (int j = 0; j < this.playerCount; ++j)
    {
      if ((AppNHL2007.instance.settings[67] != 0) && (localGame.puckCarrier == this.players[j]) && (!this.players[j].hasFlag(268435456)))
      {
        this.players[j].setState(65543);
      }
      else
      {
        updateTarget(j, this.players[j].slotIndex);
      }
    }
  }

  /**
   * Maps the team state, the player's position code and settings[67], [68] and [69] to a player
   * state. It returns true when i, the state read on entry or the last value a setState call here
   * returned, differs from the player's state at the end.
   */
  public final boolean updateTarget(int playerIndex, int slotIndex)
  {
    AppNHL2007 localAppNHL2007 = AppNHL2007.instance;
    Game localGame = localAppNHL2007.currentMatch;
    Player2 localPlayer;
    int i = (localPlayer = this.players[playerIndex]).state;

    // With settings[69], a goalie-flagged code 6 player gets 65552, and nothing else runs.
    if ((localAppNHL2007.settings[69] != 0) && (this.formation.position[slotIndex] == 6) && (localPlayer.hasFlag(268435456)) == true)
    {
      if (localPlayer.setState(65552) != localPlayer.state)
        return true;
      return false;
    }

    // With settings[67] and [68] both off every player gets 4, and the switch below changes
    // nothing because each of its cases needs one of them.
    if ((localAppNHL2007.settings[67] == 0) && (localAppNHL2007.settings[68] == 0))
      i = localPlayer.setState(4);

    // During phases strictly between 4096 and 32768 the player only gets 10007.
    if ((localGame.phase > 4096) && (localGame.phase < 32768))
    {
      localPlayer.handleEvent(null, 10007, null, 0);
      return false;
    }

    switch (this.state)
    {
    // State 1, with settings[67]: a player in its attack zone gets 65547. When this team carries
    // the puck, forwards get 65542 and codes 4 and 5 get 65548. Otherwise, with settings[68],
    // forwards get 8 and codes 4 and 5 get 65548.
    case 1:
      if (localAppNHL2007.settings[67] != 0)
        if (localPlayer.isInAttackZone()) {
          localPlayer.setState(65547);
        }
        else if ((localGame.puckCarrier != null) && (localGame.puckCarrier.team == this))
        {
          if (isForward(slotIndex))
          {
            i = localPlayer.setState(65542);
          }
          else if ((this.formation.position[slotIndex] == 4) || (this.formation.position[slotIndex] == 5))
          {
            i = localPlayer.setState(65548);
          }

        }
        else if (localAppNHL2007.settings[68] != 0)
        {
          if (isForward(slotIndex))
          {
            i = localPlayer.setState(8);
          }
          else if ((this.formation.position[slotIndex] == 4) || (this.formation.position[slotIndex] == 5))
          {
            i = localPlayer.setState(65548);
          }
        }
      break;
    // State 2: forwards get 65553, and codes 4 and 5 get 65548 under tactic 2, else 65554.
    case 2:
      if (localAppNHL2007.settings[67] != 0)
        if (isForward(slotIndex))
        {
          i = localPlayer.setState(65553);
        }
        else if ((this.formation.position[slotIndex] == 4) || (this.formation.position[slotIndex] == 5))
        {
          if (this.tactic == 2)
            i = localPlayer.setState(65548);
          else
            i = localPlayer.setState(65554);
        }
      break;
    // State 4: the nearestIndex player gets 65546, forwards 65553, and codes 4 and 5 65548.
    case 4:
      if (localAppNHL2007.settings[67] != 0)
        if (playerIndex == this.nearestIndex)
        {
          i = localPlayer.setState(65546);
        }
        else if (isForward(slotIndex))
        {
          i = localPlayer.setState(65553);
        }
        else if ((this.formation.position[slotIndex] == 4) || (this.formation.position[slotIndex] == 5))
        {
          i = localPlayer.setState(65548);
        }
      break;
    // State 3: forwards get 65542, and codes 4 and 5 get 65548.
    case 3:
      if (localAppNHL2007.settings[67] != 0)
        if (isForward(slotIndex))
        {
          i = localPlayer.setState(65542);
        }
        else if ((this.formation.position[slotIndex] == 4) || (this.formation.position[slotIndex] == 5))
        {
          i = localPlayer.setState(65548);
        }
      break;
    // State 6, with settings[68] and for codes other than 6: code 1 gets 65551, codes 4 and 5
    // follow the tactic 2 rule of state 2, and the rest get 8.
    case 6:
      if ((localPlayer != null) && (this.formation.position[slotIndex] != 6))
        if (localAppNHL2007.settings[68] != 0)
          if (this.formation.position[slotIndex] == 1)
          {
            i = localPlayer.setState(65551);
          }
          else if ((this.formation.position[slotIndex] == 4) || (this.formation.position[slotIndex] == 5))
          {
            if (this.tactic == 2)
              i = localPlayer.setState(65548);
            else
              i = localPlayer.setState(65554);
          }
          else
          {
            i = localPlayer.setState(8);
          }
      break;
    // State 7: code 1 gets 65551, codes 2 and 3 get 8, and codes 4 and 5 get 65548.
    case 7:
      if (localAppNHL2007.settings[68] != 0)
        if (this.formation.position[slotIndex] == 1)
        {
          i = localPlayer.setState(65551);
        }
        else if (isForward(slotIndex))
        {
          i = localPlayer.setState(8);
        }
        else if ((this.formation.position[slotIndex] == 4) || (this.formation.position[slotIndex] == 5))
        {
          i = localPlayer.setState(65548);
        }
      break;
    // State 8: the nearestFreeIndex player gets 65546, forwards 8, and codes 4 and 5 65549.
    case 8:
      if (localAppNHL2007.settings[68] != 0)
        if (playerIndex == this.nearestFreeIndex)
        {
          i = localPlayer.setState(65546);
        }
        else if (isForward(slotIndex))
        {
          i = localPlayer.setState(8);
        }
        else if ((this.formation.position[slotIndex] == 4) || (this.formation.position[slotIndex] == 5))
        {
          i = localPlayer.setState(65549);
        }
      break;
    // States 9 and 5 give every non-6 player 65549 under settings[68] and 8 under settings[67],
    // respectively.
    case 9:
      if ((localAppNHL2007.settings[68] != 0) && (this.formation.position[slotIndex] != 6))
      {
        i = localPlayer.setState(65549);
      }
      break;
    case 5:
      if ((localAppNHL2007.settings[67] != 0) && (this.formation.position[slotIndex] != 6))
        i = localPlayer.setState(8);
      break;
    case 0:
    default:
    }

    // With settings[67], the puck carrier ends in 65543 whatever was chosen above.
    if ((localAppNHL2007.settings[67] != 0) && (localGame.puckCarrier == localPlayer))
    {
      localPlayer.setState(65543);
    }

    if (i != localPlayer.state)
      return true;
    return false;
  }

  /**
   * Finds the active player nearest the puck by squared distance, and also the nearest one without
   * flag 0x10000000. A sum that comes out negative is set to the 2147479552 ceiling, so that
   * player is never picked. Either index stays -1 if no player qualifies.
   */
  public final void findNearest()
  {
    Game localGame = (Game)super.owner;

    int i = 2147479552;
    int j = -1;
    int k = 2147479552;
    int m = -1;

    int[] arrayOfInt = localGame.deltaBuffer;

    arrayOfInt[0] = localGame.puck.posX;
    arrayOfInt[1] = localGame.puck.posY;
    arrayOfInt[2] = localGame.puck.depth;

    for (int n = 0; n < this.playerCount; ++n)
    {
      if (this.players[n].hasFlag(2) == true)
      {
        int i1;
        if ((i1 = AppNHL2007.fixedPow(arrayOfInt[0] - this.players[n].posX, 2) + AppNHL2007.fixedPow(arrayOfInt[1] - this.players[n].posY, 2)) < 0)
          i1 = 2147479552;
        if (i1 < i)
        {
          i = i1;
          j = n;
        }
        if ((i1 < k) && (!this.players[n].hasFlag(268435456)))
        {
          k = i1;
          m = n;
        }
      }
    }

    this.nearestIndex = j;
    this.nearestFreeIndex = m;
  }

  /**
   * Recounts active players by zone and stores each one's zone. Code 6 parts are checked first and
   * count as zone 3; then come attack zone 0, defense zone 2, and zone 1 for everything else. Null
   * slots and inactive players are left out and keep their old zone.
   */
  public final void classifyPlayers()
  {
    for (int j = 0; j < 4; ++j)
      this.roleCounts[j] = 0;
    Player2 localPlayer;
    for (int j = 0; j < this.playerCount; ++j)
      if ((localPlayer = this.players[j]) != null) if ((localPlayer.flags & 0x2) != 0)
        {
          if (this.formation.position[localPlayer.slotIndex] == 6)
          {
            this.roleCounts[3] += 1;
            localPlayer.zone = 3;
          }
          else if (localPlayer.isInAttackZone())
          {
            this.roleCounts[0] += 1;
            localPlayer.zone = 0;
          }
          else if (localPlayer.isInDefenseZone())
          {
            this.roleCounts[2] += 1;
            localPlayer.zone = 2;
          }
          else
          {
            this.roleCounts[1] += 1;
            localPlayer.zone = 1;
          }
        }
  }

  /**
   * Counts players for which isPuckOutsideZone holds; event 10009 drops to state 3 when there are
   * none.
   */
  public final int countAvailable()
  {
    int j = 0;

    for (int k = this.playerCount - 1; k >= 0; --k)
      if (this.players[k].isPuckOutsideZone()) {
        ++j;
      }
    return j;
  }

  /**
   * Runs updatePlayer for every slot with the given lineup row.
   */
  public final void updateAll(int paramInt)
  {
    for (int j = 0; j < this.playerCount; ++j)
      updatePlayer(paramInt, j);
  }

  /**
   * Gives one player its stamina, lineup slot and formation offsets for row paramInt1 and the
   * applied tactic, then moves its slot off any part held by a penalized player or a replacement.
   * Players with flag 0x400000 stop after the stamina refill.
   */
  public final void updatePlayer(int paramInt1, int paramInt2)
  {
    int i = 0;
    int j = 0;
    int k = 0;

    int m = paramInt2;
    Player2 localPlayer;
    (localPlayer = this.players[paramInt2]).stamina = (this.skillD[localPlayer.playerIndex] * 100 << 10 >> 12);

    // 61440 is added on top of the quarter of skillD * 100.
    localPlayer.stamina += 61440;

    if ((localPlayer.flags & 0x400000) != 0)
    {
      return;
    }

    // n is the tactic's record index into table 0, taken from byte 4 of its table 1 chunk.
    int n = readTeamByte(this.appliedTactic);

    // i1 is the player's position among the players left after removing the two penalized
    // players and chaser ranked before it. It is used to read the tactic tables.
    if ((this.penalizedA != null) && (paramInt2 > this.penalizedA.playerIndex))
    {
      j = 1;
    }

    if ((this.penalizedB != null) && (paramInt2 > this.penalizedB.playerIndex))
    {
      k = 1;
    }

    if ((this.chaser != null) && (paramInt2 > this.chaser.playerIndex))
    {
      m--;
    }

    int i1 = m - j - k;

    // A slot 5 player flagged 0x8000000 swaps with the spare when its part code does not match
    // awaitingReturn: code 6 while awaiting, or any other code while not.
    if ((paramInt2 == 5) && ((localPlayer.flags & 0x8000000) != 0) && (((this.awaitingReturn) && (this.formation.position[localPlayer.slotIndex] == 6)) || ((!this.awaitingReturn) && (this.formation.position[localPlayer.slotIndex] != 6))))
    {
      swapGoalie();
    }

    if (localPlayer.playerIndex == 5)
    {
      // Slot 5 uses the next lineup row: 0 to 1, 1 to 2, and 2 or higher back to 0. It takes the
      // row's first slot while a box place is free, else the first that is a penalized player's.
      int i3 = paramInt1 + 1 > 2 ? 0 : paramInt1 + 1;
      int i2 = 0;

      if ((localPlayer.flags & 0x10000000) == 0)
      {
        for (int i4 = 0; (i2 == 0) && (i4 < 5); ++i4)
        {
          int i5 = this.lineupSlots[i3][i4];

          if ((this.penalizedB == null) || ((this.penalizedB != null) && (i5 == this.penalizedB.playerIndex)) || (this.penalizedA == null) || ((this.penalizedA != null) && (i5 == this.penalizedA.playerIndex)))
          {
            localPlayer.slotIndex = i5;
            i2 = 1;
          }
        }
      }
    }
    else
    {
      // readSubEntry is 1-based, so entry 1 picks column 0 of the row; 0 would index -1.
      localPlayer.slotIndex = this.lineupSlots[paramInt1][(readSubEntry(n, i1) - 1)];
    }

    // The offsets come from the same tactic record, at the player's reduced index i1.
    localPlayer.formationX = (readLineupEntry(n, i1));
    localPlayer.formationY = (readRoleEntry(n, i1));

    // The slot moves forward through parts of the same type until it collides with no penalized player's slot
    // and no replacement. In mode 4 the last column is used at once. If computeSlot finds nothing
    // it returns its start, so i still advances.
    while (((this.penalizedB != null) && (localPlayer.slotIndex == this.penalizedB.slotIndex)) || ((this.penalizedA != null) && (localPlayer.slotIndex == this.penalizedA.slotIndex)) || (localPlayer.slotIndex == this.replacementA) || (localPlayer.slotIndex == this.replacementB))
    {
      if (paramInt1 == 4)
      {
        localPlayer.slotIndex = this.lineupSlots[paramInt1][4];
        return;
      }

      // Searches from i for another part with the code of the player's current part; i starts at 0
      // and moves one past each hit.
      i = computeSlot(i, this.formation.position[this.players[paramInt2].slotIndex]);
      localPlayer.slotIndex = i;
      ++i;
    }
  }

  /**
   * Fills lineup rows 0 to 2 so each row takes the next unused part of each code 1 to 5, in part
   * order; it does nothing while flag 0x1000 says the rows came from the save store. Example: code
   * 1 parts at 0, 5 and 10 give column 0 the values 0, 5 and 10. With fewer than three parts of a
   * code, computeSlot returns its start, one past the previous pick.
   */
  public final void initFormation()
  {
    if ((this.flags & 0x1000) != 0)
    {
      return;
    }

    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    int n = 0;

    for (int i1 = 0; i1 < 3; ++i1)
    {
      this.lineupSlots[i1][0] = computeSlot(i, 1);
      i = this.lineupSlots[i1][0] + 1;

      this.lineupSlots[i1][1] = computeSlot(j, 2);
      j = this.lineupSlots[i1][1] + 1;

      this.lineupSlots[i1][2] = computeSlot(k, 3);
      k = this.lineupSlots[i1][2] + 1;

      this.lineupSlots[i1][3] = computeSlot(m, 4);
      m = this.lineupSlots[i1][3] + 1;

      this.lineupSlots[i1][4] = computeSlot(n, 5);
      n = this.lineupSlots[i1][4] + 1;
    }

    // Row 3 repeats row 0.
    for (int i1 = 0; i1 < 5; ++i1)
    {
      this.lineupSlots[3][i1] = this.lineupSlots[0][i1];
    }

    // Row 4 is row 2 with its columns 2, 3 and 4 taken from row 2's columns 3, 4 and 2.
    this.lineupSlots[4][0] = this.lineupSlots[2][0];
    this.lineupSlots[4][1] = this.lineupSlots[2][1];
    this.lineupSlots[4][2] = this.lineupSlots[2][3];
    this.lineupSlots[4][3] = this.lineupSlots[2][4];
    this.lineupSlots[4][4] = this.lineupSlots[2][2];
  }

  /**
   * Returns the first part at or after from with the given code, or from itself when none remains,
   * so a miss looks the same as a hit at from.
   */
  public final int computeSlot(int from, int position)
  {
    for (int j = from; j < this.formation.partCount; ++j)
    {
      if (this.formation.position[j] == position)
      {
        return j;
      }

    }

    return from;
  }

  public final int computeMode()
  {
    AppNHL2007 localAppNHL2007;

    // Game flag 0x8000 forces mode 0. Then penalized players force 4, and team flag 0x400 or an active event
    // forces 3.
    if (((localAppNHL2007 = AppNHL2007.instance).currentMatch != null) && ((localAppNHL2007.currentMatch.flags & 0x8000) != 0))
    {
      return 0;
    }

    if ((this.penalizedA != null) || (this.penalizedB != null))
    {
      return 4;
    }

    if ((this.flags & 0x400) != 0)
    {
      return 3;
    }

    // Without an active event, settings[6] at 0 gives mode 0. Otherwise the mode steps one row per
    // call and wraps: 2 gives 0, 3 gives 1 and 4 gives 2.
    if (((Game)super.owner).activeEvent == null)
    {
      if (localAppNHL2007.settings[6] == 0)
        return 0;
      return (this.positionMode + 1) % 3;
    }

    return 3;
  }

  public final void updateMode()
  {
    this.positionMode = computeMode();
  }

  /**
   * Returns the index of the active player nearest the puck by squared distance, skipping the
   * controlled player and goalie-flagged ones, or -1 if none qualifies. Negative sums count as the
   * ceiling value.
   */
  public final int findNearestFree()
  {
    int j = 2147479552;
    int k = -1;
    Game localGame = (Game)super.owner;

    int m = localGame.puck.posX;
    int n = localGame.puck.posY;

    for (int i1 = 0; i1 < this.playerCount; ++i1)
    {
      if ((this.players[i1] == localGame.controlledPlayer) || (!this.players[i1].hasFlag(2)))
      {
        continue;
      }
      int i2;
      if ((i2 = AppNHL2007.fixedPow(m - this.players[i1].posX, 2) + AppNHL2007.fixedPow(n - this.players[i1].posY, 2)) < 0)
        i2 = 2147479552;
      if ((i2 >= j) || (this.players[i1].hasFlag(268435456)))
        continue;
      j = i2;
      k = i1;
    }

    return k;
  }

  /**
   * Moves player to the newest end of recentPlayers and keeps at most three: [A, B, C] plus B
   * becomes [A, C, B], and [A, B, C] plus D becomes [B, C, D]. passCount grows when the list then
   * holds more than one player and the player is in its attack half. The opponent's passCount
   * resets and its list is cut to its newest entry. recentPlayers comes from initPlayers.
   */
  public final void recordPassHistory(Player2 player)
  {
    for (int j = 0; j < this.recentPlayers.size(); ++j)
    {
      if (player == this.recentPlayers.elementAt(j))
      {
        this.recentPlayers.removeElementAt(j);
        break;
      }
    }

    if (this.recentPlayers.size() == 3)
    {
      this.recentPlayers.removeElementAt(0);
    }

    this.recentPlayers.addElement(player);

    if ((this.recentPlayers.size() > 1) && (player.isInAttackHalf() == true))
    {
      ++this.passCount;
    }

    this.opponent.passCount = 0;

    Vector localVector;
    if ((localVector = this.opponent.recentPlayers) != null)
    {
      while (localVector.size() > 1)
      {
        localVector.removeElementAt(0);
      }
    }
  }

  /**
   * First retargets every player if tactic changed since the last call. Then needsSwap is set
   * exactly when players[5]'s flag 0x10000000 equals awaitingReturn; when they differ, needsSwap
   * clears and players[5] also loses flag 0x8000000.
   */
  public final void syncBallOwner()
  {
    Game localGame;
    if ((localGame = (Game)super.owner) != null)
    {
      if (this.tactic != this.lastTactic)
      {
        this.lastTactic = this.tactic;

        for (int j = this.playerCount - 1; j >= 0; --j)
        {
          updateTarget(this.players[j].playerIndex, this.players[j].slotIndex);
        }

      }

      if (this.awaitingReturn == true)
      {
        if (this.players[5].hasFlag(268435456) == true)
        {
          this.needsSwap = true;
        }
        else
        {
          this.needsSwap = false;

          this.players[5].clearFlag(134217728);
        }

      }
      else if (this.players[5].hasFlag(268435456) == false)
      {
        this.needsSwap = true;
      }
      else
      {
        this.needsSwap = false;

        this.players[5].clearFlag(134217728);
      }
    }
  }

  /**
   * Rebuilds lineupSlots from part order and discards saved rows by clearing flag 0x1000. With no
   * formation, it builds one just for this step, without lineups and with the skeleton's
   * playerName left intact, and drops it again afterwards.
   */
  public final void reinit()
  {
    boolean builtHere = false;

    this.flags &= ~0x1000;

    if (this.formation == null)
    {
      builtHere = true;

      setupTeam(true, false);
    }

    initFormation();

    if ((this.formation != null) && (builtHere))
    {
      releaseFormation();
    }
  }

  /**
   * Writes two records. Record 1 + k holds the index, the tactic and whether the lineups are
   * user-set (flag 0x1000), and record 2 + k holds the 25 lineup bytes, all zero when the flag is
   * clear. k is 2 when there are no rosters and no league, so that case uses records 3 and 4 and
   * the other uses 1 and 2. Teams at or beyond teamCount are not saved, and errors are swallowed.
   */
  public final void saveGame()
  {
    AppNHL2007 localAppNHL2007 = AppNHL2007.instance;
    if (super.index >= localAppNHL2007.teamCount)
    {
      return;
    }

    try
    {
      RecordStore localRecordStore;
      if ((localRecordStore = openSaveStore()) != null)
      {
        byte[] arrayOfByte = new byte[25];

        int k = 0;
        k = (!localAppNHL2007.hasRosters) && (localAppNHL2007.league == null) ? 2 : 0;

        arrayOfByte[0] = (byte)super.index;
        arrayOfByte[1] = (byte)this.tactic;

        if ((this.flags & 0x1000) == 0)
          arrayOfByte[2] = 0;
        else
          arrayOfByte[2] = 1;

        // Four bytes are stored, and byte 3 stays zero from the new array.
        localRecordStore.setRecord(1 + k, arrayOfByte, 0, 4);

        int m = 0;

        for (int n = 0; n < 5; ++n)
        {
          for (int i1 = 0; i1 < 5; ++i1)
          {
            // Each part index is cast to a byte, so its value must fit in one.
            arrayOfByte[(m++)] = (byte)((this.flags & 0x1000) != 0 ? this.lineupSlots[n][i1] : 0);
          }

        }

        localRecordStore.setRecord(2 + k, arrayOfByte, 0, m);
        localRecordStore.closeRecordStore();

        System.gc();
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Restores this team's coaching record from the same k-selected pair. The store must exist with
   * exactly four records, and the stored index must match. A flag byte of 0 rebuilds the lineups
   * through reinit; any other value restores the 25 saved bytes. When nothing matched and
   * formation is live, initFormation builds default rows unless flag 0x1000 is already set.
   */
  public final void loadGame()
  {
    AppNHL2007 localAppNHL2007 = AppNHL2007.instance;

    int loaded = 0;

    try
    {
      RecordStore localRecordStore;
      if ((localRecordStore = RecordStore.openRecordStore("coaching.sav", false)) != null)
      {
        int k = (!localAppNHL2007.hasRosters) && (localAppNHL2007.league == null) ? 2 : 0;

        // Placeholder records from openSaveStore are four bytes of -1, so they pass this size test
        // but fail the index match for any non-negative index.
        if (localRecordStore.getRecordSize(1 + k) > 1)
        {
          int m = 0;
          byte[] arrayOfByte = new byte[25];

          int i3 = 0;

          if (localRecordStore.getNumRecords() == 4)
          {
            localRecordStore.getRecord(1 + k, arrayOfByte, 0);

            if (super.index == arrayOfByte[0])
            {
              this.tactic = arrayOfByte[1];

              if (arrayOfByte[2] == 0)
                reinit();
              else
                this.flags |= 4096;

              if ((this.flags & 0x1000) != 0) {
                localRecordStore.getRecord(2 + k, arrayOfByte, 0);

                int i2 = 0;

                for (int i1 = 0; i1 < 5; ++i1) {
                  for (int n = 0; n < 5; ++n)
                  {
                    // Bytes are read signed, matching the casts in saveGame.
                    this.lineupSlots[i1][n] = arrayOfByte[(i2++)];
                  }
                }

              }

              loaded = 1;
            }
          }
        }

        localRecordStore.closeRecordStore();
        System.gc();
      }
    }
    catch (Exception localException)
    {
    }

    if ((loaded == 0) && (this.formation != null))
    {
      initFormation();
    }
  }

  /**
   * Exchanges players[5] with the spare. The spare takes slot 5's position and flags 0x8a (2, 8
   * and 0x80); slot 5's player loses the bits in 0x7f88a and parks at (-20, 0, 0); then the
   * references trade places. Zones are recounted and the new slot 5 is retargeted.
   */
  public final void swapGoalie()
  {
    Player2 localPlayer = this.players[5];
    this.goalie.flags |= 138;

    this.goalie.setPosition(localPlayer.posX, localPlayer.posY, localPlayer.depth);

    localPlayer.flags &= ~0x7f88a;

    localPlayer.setPosition(-20, 0, 0);

    Player2 localGoalie = this.goalie;
    this.goalie = this.players[5];
    this.players[5] = localGoalie;

    classifyPlayers();
    updateTarget(this.players[5].playerIndex, this.players[5].slotIndex);
  }

  /**
   * Returns the coaching store with exactly four records. A missing store, or one with any other
   * record count, is deleted and recreated with four placeholder records of four -1 bytes, which
   * take ids 1 to 4 in a new store. It returns null only when creation fails; other errors return
   * whatever was opened.
   */
  private final RecordStore openSaveStore()
  {
    RecordStore localRecordStore = null;
    boolean bool = false;

    try
    {
      try
      {
        localRecordStore = RecordStore.openRecordStore("coaching.sav", false);
      }
      catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
      {
        localRecordStore = null;
      }

      if (localRecordStore == null)
      {
        bool = true;
      }
      else if (localRecordStore.getNumRecords() != 4)
      {
        localRecordStore.closeRecordStore();

        RecordStore.deleteRecordStore("coaching.sav");
        localRecordStore = null;

        bool = true;
      }

      if (bool)
      {
        try
        {
          localRecordStore = RecordStore.openRecordStore("coaching.sav", true);
        }
        catch (Exception localException2)
        {
          if (localRecordStore == null)
          {
            return null;
          }

        }

        byte[] arrayOfByte = new byte[4];

        arrayOfByte[0] = -1;
        arrayOfByte[1] = -1;
        arrayOfByte[2] = -1;
        arrayOfByte[3] = -1;

        localRecordStore.addRecord(arrayOfByte, 0, 4);
        localRecordStore.addRecord(arrayOfByte, 0, 4);
        localRecordStore.addRecord(arrayOfByte, 0, 4);
        localRecordStore.addRecord(arrayOfByte, 0, 4);

        System.gc();
      }
    }
    catch (Exception localException1)
    {
    }

    return localRecordStore;
  }

  /**
   * Layout: four ints, then three ints each for penalizedA and penalizedB (index, slot and timer,
   * or -1, -1, 0 when there is none), then four replacement ints, 20 tactic ints and 160
   * rating shorts. The new offset is returned.
   */
  public final int writeState(byte[] paramArrayOfByte, int paramInt)
  {
    // The layout takes 456 bytes: 16 for the first four ints, 24 for the two penalized triples, 16
    // for the replacement fields, 80 for the tactic values and 320 for the ratings.
    AppNHL2007.writeInt(this.flags, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(this.goals, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(this.statusFlags, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(this.score, paramArrayOfByte, paramInt);

    paramInt += 4;

    int i = -1;
    int j = -1;
    int k = 0;

    if (this.penalizedA != null)
    {
      i = this.penalizedA.playerIndex;
      j = this.penalizedA.slotIndex;
      k = this.penalizedA.penaltyTimer;
    }

    AppNHL2007.writeInt(i, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(j, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(k, paramArrayOfByte, paramInt);

    paramInt += 4;

    i = -1;
    j = -1;
    k = 0;

    if (this.penalizedB != null)
    {
      i = this.penalizedB.playerIndex;
      j = this.penalizedB.slotIndex;
      k = this.penalizedB.penaltyTimer;
    }

    AppNHL2007.writeInt(i, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(j, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(k, paramArrayOfByte, paramInt);

    paramInt += 4;
    // readState depends on this order: replacementA, markCount, replacementB, reserveCount.
    AppNHL2007.writeInt(this.replacementA, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(this.markCount, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(this.replacementB, paramArrayOfByte, paramInt);

    paramInt += 4;
    AppNHL2007.writeInt(this.reserveCount, paramArrayOfByte, paramInt);

    paramInt += 4;

    for (int m = 0; m < 2; ++m)
    {
      for (int n = 0; n < 10; ++n)
      {
        AppNHL2007.writeInt(this.tacticValues[m][n], paramArrayOfByte, paramInt);
        paramInt += 4;
      }

    }

    for (int m = 0; m < 16; ++m)
    {
      for (int n = 0; n < 10; ++n)
      {
        AppNHL2007.writeShort(this.attributeRatings[m][n], paramArrayOfByte, paramInt);
        paramInt += 2;
      }

    }

    return paramInt;
  }

  /**
   * Reads the writeState layout back in the same order and returns the offset after it. players
   * must already be spawned, and owner must be a Game.
   */
  public final int readState(byte[] paramArrayOfByte, int paramInt)
  {
    Game localGame = (Game)super.owner;

    int i = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;
    // flags is replaced outright by the stored value.
    this.flags &= 0;
    this.flags |= i;

    i = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;
    // goals accumulates, since the stored count is added to the current one. For periods 1 to 4 it
    // is also packed into byte period - 1 of statusFlags; period 2, for example, uses bits 8 to
    // 15.
    this.goals += i;

    if (localGame.period <= 4)
    {
      this.statusFlags &= ~(255 << (localGame.period - 1 << 3));
      this.statusFlags |= this.goals << (localGame.period - 1 << 3);
    }

    if (this.scoreboard != null)
    {
      this.scoreboard.setNumber(this.goals);
    }
    // statusFlags is then replaced whole by the stored value.
    this.statusFlags = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;
    this.score = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;

    int k = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;

    int m = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;

    int j = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;

    // Each restored penalized player adds an engagement and gets flag 0x400000. The stored index must be a
    // valid player slot.
    if (k != -1)
    {
      ++this.engagements;

      this.penalizedA = this.players[k];
      this.penalizedA.slotIndex = m;
      this.penalizedA.penaltyTimer = j;

      this.penalizedA.flags |= 4194304;
    }

    k = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;

    m = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;

    j = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;

    if (k != -1)
    {
      ++this.engagements;

      this.penalizedB = this.players[k];
      this.penalizedB.slotIndex = m;
      this.penalizedB.penaltyTimer = j;

      this.penalizedB.flags |= 4194304;
    }

    this.replacementA = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;
    this.markCount = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;
    this.replacementB = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;
    this.reserveCount = AppNHL2007.readInt(paramArrayOfByte, paramInt);

    paramInt += 4;

    // A replacement counts as an engagement only while its paired count is above zero.
    if ((this.replacementA != -1) && (this.markCount > 0)) {
      ++this.engagements;
    }
    if ((this.replacementB != -1) && (this.reserveCount > 0))
    {
      ++this.engagements;
    }
    for (int i1 = 0; i1 < 2; ++i1)
    {
      for (int i2 = 0; i2 < 10; ++i2)
      {
        this.tacticValues[i1][i2] = AppNHL2007.readInt(paramArrayOfByte, paramInt);
        paramInt += 4;
      }

    }

    for (int i1 = 0; i1 < 16; ++i1)
    {
      for (int i2 = 0; i2 < 10; ++i2)
      {
        this.attributeRatings[i1][i2] = AppNHL2007.readShort(paramArrayOfByte, paramInt);
        paramInt += 2;
      }

    }

    // In period 2, slot 5 goes back to the spot spawnPlayers gives it, with the same coordinates.
    if (((Game)super.owner).period == 2)
    {
      if ((this.flags & 0x40) != 0)
        this.players[5].setPosition(425984, 1474560 - (this.players[5].radius << 1), 0);
      else
        this.players[5].setPosition(425984, 229376 + (this.players[5].radius << 1), 0);
    }

    return paramInt;
  }

  /**
   * Zeroes the ratings, tactic values, statusFlags and goals; score and the penalty fields are
   * left as they are.
   */
  public final void resetState()
  {
    for (int j = 0; j < 16; ++j)
    {
      for (int k = 0; k < 10; ++k) {
        this.attributeRatings[j][k] = 0;
      }
    }
    for (int j = 0; j < 10; ++j)
    {
      this.tacticValues[0][j] = 0;
      this.tacticValues[1][j] = 0;
    }

    this.statusFlags = 0;
    this.goals = 0;
  }

  /**
   * Maps a tactic index to its record in table 0 using byte 4 of the tactic's chunk in table 1,
   * read unsigned; -1 passes through.
   */
  public static final int readTeamByte(int tactic)
  {
    AppNHL2007 localAppNHL2007 = AppNHL2007.instance;

    if (tactic == -1)
    {
      return -1;
    }

    return localAppNHL2007.readResourceChunk(1, tactic)[4] & 0xFF;
  }

  /**
   * The three readers share a table 0 chunk whose sub-tables start at bytes 4, 15 and 26, 11 bytes
   * apart, so entry must stay below 11 to remain in its own sub-table. This one gives a player's
   * formationX.
   */
  public static final byte readLineupEntry(int record, int entry)
  {
    AppNHL2007 localAppNHL2007 = AppNHL2007.instance;

    return localAppNHL2007.readResourceChunk(0, record)[(4 + entry)];
  }

  /**
   * Gives a player's formationY from the second sub-table.
   */
  public static final byte readRoleEntry(int record, int entry)
  {
    AppNHL2007 localAppNHL2007 = AppNHL2007.instance;

    return localAppNHL2007.readResourceChunk(0, record)[(15 + entry)];
  }

  /**
   * Gives the 1-based lineup column from the third sub-table.
   */
  public static final byte readSubEntry(int record, int entry)
  {
    AppNHL2007 localAppNHL2007 = AppNHL2007.instance;

    return localAppNHL2007.readResourceChunk(0, record)[(26 + entry)];
  }
}
