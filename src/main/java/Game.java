import javax.microedition.lcdui.Graphics;

// The match: owns the rink, the nets, the puck and both teams' players, runs the clock and the
// phases of play, takes the user's keys and hands the result on when the game ends.
public final class Game extends WidgetPanel
{
    public MovableSprite puck;
    public Player2 puckCarrier;
    public Player2 lastShooter;
    public Player2 lastCarrier;
    public Coach possessingTeam;
    public int releaseTime;
    public int releaseTimeStart;
    public Player2 controlledPlayer;
    public int cameraFlags;
    public Coach homeCoach;
    public Coach awayCoach;
    public int phase;
    public int period;
    public int periodClock;
    public boolean gameOver;
    public int faceoffTime;
    public int defaultSpeed;
    public Player2 activeEvent;
    public int playState;
    public Player2 fighterA;
    public Player2 fighterB;
    public TileBarrier rink;
    public int formationOriginX;
    public int formationOriginY;
    public int[] homePenaltyBox = new int[2];
    public int[] awayPenaltyBox = new int[2];
    public int[] homeBench = new int[3];
    public int[] awayBench = new int[3];
    public boolean clearIce;
    public int[] scratchA = new int[4];
    public int[] scratchB = new int[4];
    public int[] scratchC = new int[4];
    public int[] scratchScores = new int[8];
    public int[] scratchRect = new int[4];
    public int[] limits = new int[4];
    public int[] deltaBuffer = new int[3];
    public int frameTime;
    public int[] homeOffsets = new int[16];
    public int[] awayOffsets = new int[16];

    public Game(int homeIndex, int awayIndex, boolean userIsHome)
    {
    }

    public final int currentTime()
    {
        return 0;
    }

    public final void setControlledPlayer(Player2 player)
    {
    }

    public final void clearKey(int mask)
    {
    }

    public final void onPeriodChange(Coach scorer)
    {
    }

    public final void onPlayerSelected(MovableSprite player)
    {
    }

    public final void onPlayerBumped(MovableSprite player)
    {
    }

    public final void onHit(Player2 victim)
    {
    }

    public final void endFight()
    {
    }

    public final void resetPlay()
    {
    }

    public final void openMenu(int titleId)
    {
    }

    public final void leaveMatch()
    {
    }
}
