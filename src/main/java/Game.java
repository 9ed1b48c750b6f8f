import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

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

    // Resources of the match: rink map and its tile strip (TileBarrier), puck and net sprites,
    // the HUD layout (ScoreClock). Ids are (declared size << 12) | file name.
    private static final int RINK_MAP = (4104 << 12) | 211;
    private static final int RINK_TILES = (256 << 12) | 212;
    private static final int PUCK_SPRITE = (256 << 12) | 213;
    private static final int NET_SPRITE = (256 << 12) | 214;
    private static final int HUD_LAYOUT = (252 << 12) | 210;
    // The AMR clips of a goal and of the horn that ends a period (AudioPlayer).
    private static final int GOAL_CLIP = (7 << 12) | 215;
    private static final int HORN_CLIP = (7 << 12) | 216;
    // Ticker and pause-menu texts.
    private static final int TEXT_GOAL = 490;
    private static final int TEXT_PENALTY = 491;
    private static final int TEXT_PENALTY_SHOT = 492;
    private static final int TEXT_FIGHT = 493;
    private static final int TEXT_RESUME = 494;
    private static final int TEXT_QUIT = 495;
    private static final int TEXT_OPTIONS = 408;
    private static final int TEXT_STRATEGY = 141;
    private static final int TEXT_LINES = 496;
    private static final int TEXT_STATS = 133;
    private static final int TEXT_BOX_SCORE = 497;

    // Rink geometry in 20.12 fixed point. The rink is 208 x 416 pixels with its centre at
    // (104, 208); the boards run 8 pixels in from the sides and 16 from the ends, the goal lines
    // are at Y 56 and 360 and the zone lines at 152 and 264 (Player2.attackEndY, isInAttackZone).
    private static final int CENTRE_X = 425984;
    private static final int CENTRE_Y = 851968;
    // Zone faceoff spots: X leaves room for the wingers' formation offset (5 * 11 pixels) inside
    // the boards, Y keeps the defenders clear of the nets.
    private static final int SPOT_LEFT = 294912;
    private static final int SPOT_RIGHT = 557056;
    private static final int SPOT_TOP = 458752;
    private static final int SPOT_BOTTOM = 1245184;

    private int homeIndex;
    private int awayIndex;
    // Elapsed match milliseconds (currentTime).
    private int matchTime;
    // Milliseconds spent in the current stoppage phase.
    private int stoppageTime;
    // Coaches that reported all their players in place (event 10000): bit 1 home, bit 2 away.
    private int reports;
    private Player2 homeTaker;
    private Player2 awayTaker;
    // Zone of the puck at the last frame: 0 top, 1 neutral, 2 bottom.
    private int lastZone;
    // How long a goalie has held the puck.
    private int holdTime;
    // Faceoff spot after a whistle (phase 16384).
    private int nextX;
    private int nextY;
    // Shootout: attempts taken and goals per side (0 home, 1 away).
    private int attempt;
    private int[] shootoutGoals = new int[2];
    // The box score on top (intermission or final); cleared when the match is uncovered (304).
    private ComparisonPanel boxScore;
    private boolean starsShown;
    private DialogPanel menu;
    private AudioPlayer goalClip = new AudioPlayer();
    private AudioPlayer hornClip = new AudioPlayer();

    public Game(int homeIndex, int awayIndex, boolean userIsHome)
    {
        this.homeIndex = homeIndex;
        this.awayIndex = awayIndex;
        // Flag 0x400 marks the home team as the user's (AppNHL2007.currentRoster).
        if (userIsHome)
        {
            flags |= 0x400;
        }
        // Benches on the right boards, penalty boxes on the left, the home ones on the lower
        // half. Skaters are spawned at their bench and leave the ice there.
        homeBench[0] = 786432;
        homeBench[1] = 950272;
        awayBench[0] = 786432;
        awayBench[1] = 753664;
        homePenaltyBox[0] = 65536;
        homePenaltyBox[1] = 950272;
        awayPenaltyBox[0] = 65536;
        awayPenaltyBox[1] = 753664;
        // The players and the puck are tested in pairs by WidgetPanel.update, which fills this
        // table with no bounds check.
        setCollidableCapacity(20);
    }

    // Loads the match step by step behind the progress screen; each call gets the value the last
    // one returned.
    public final int start(int step)
    {
        AppNHL2007 app = AppNHL2007.instance;
        if (step == 0)
        {
            // savegame.sav, which leaveMatch and AppNHL2007.saveGame write, is created only by
            // checkSaveSlot (ten 1-byte records). The main menu checks it before an exhibition
            // and before a saved season resumes; a new season never does, so the match does.
            app.checkSaveSlot(app.hasRosters ? 2 : 0);
            // The All-Star game (flag 0x20000) arrives with both coaches built by the app.
            if ((flags & 0x20000) == 0)
            {
                homeCoach = new Coach(homeIndex, 483370);
                // The home flag picks the home colours of the palette record, which is built while
                // the team data is read.
                homeCoach.flags |= 0x80;
                homeCoach.start(0);
                homeCoach.setupTeam(true, true);
                awayCoach = new Coach(awayIndex, 483370);
                awayCoach.start(0);
                awayCoach.setupTeam(true, true);
            }
            homeCoach.opponent = awayCoach;
            awayCoach.opponent = homeCoach;
            // The home team attacks the top net (small Y) in the first period; its goalie is
            // spawned in front of the bottom net.
            homeCoach.flags |= 0x40;
            awayCoach.flags &= ~0x40;
            for (int i = 0; i < 30; i++)
            {
                homeCoach.setSlotTactic(i);
                awayCoach.setSlotTactic(i);
            }
            // The user's team takes its saved lines and tactic, the other its default lines and a
            // rating shift by difficulty (settings[3] 0, 1, 2 gives -20, 0, +20 percent).
            Coach user = userCoach();
            user.loadGame();
            user.opponent.reinit();
            user.opponent.seekPlay(app.settings[3]);
            return 10;
        }
        if (step == 10)
        {
            rink = new TileBarrier(RINK_MAP, RINK_TILES, 0);
            addChild(rink);
            rink.start(0);
            // The rink is tested against the skaters and the puck in update(), not in the pair
            // pass, where MovableSprite.collidesWith would cast it to a sprite.
            rink.flags &= ~8;
            rink.boardBounds[0] = 32768;
            rink.boardBounds[1] = 65536;
            rink.boardBounds[2] = 819200;
            rink.boardBounds[3] = 1638400;
            // Rounded corners: arc centres 36 pixels in from each corner of the boards. The limit
            // is the corner itself, which tells TileBarrier on which side of the centre lines
            // the arc lies.
            for (int i = 0; i < 4; i++)
            {
                // The board bounds in pixels are 8, 16, 200 and 400, and 147456 is 36 << 12.
                // Corner 0 (top left) has limit (8, 16) and arc centre (44, 52). Corner 3 has
                // limit (200, 400) and centre (164, 364).
                rink.pointLimits[i][0] = (i & 1) == 0 ? rink.boardBounds[0] : rink.boardBounds[2];
                rink.pointLimits[i][1] = i < 2 ? rink.boardBounds[1] : rink.boardBounds[3];
                rink.points[i][0] = rink.pointLimits[i][0] + ((i & 1) == 0 ? 147456 : -147456);
                rink.points[i][1] = rink.pointLimits[i][1] + (i < 2 ? 147456 : -147456);
            }
            rink.pointCount = 4;
            // The nets: sensors[0] behind the top goal line, open downward (flipped), sensors[1]
            // behind the bottom one. The sprite is 32 x 8 pixels anchored at its top centre.
            for (int i = 0; i < 2; i++)
            {
                ChaseController net = new ChaseController(NET_SPRITE);
                addChild(net);
                net.start(0);
                // 196608 is Y 48 and 1474560 is Y 360 pixels, so the 8-pixel top net reaches from
                // 48 to the goal line at 56.
                net.setPosition(CENTRE_X, i == 0 ? 196608 : 1474560, 0);
                rink.sensors[i] = net;
            }
            rink.sensors[0].flipped = true;
            rink.sensorCount = 2;
            return 20;
        }
        if (step == 20)
        {
            puck = new MovableSprite(PUCK_SPRITE, -1, -1);
            puck.type = 4;
            puck.start(0);
            // 6144 is 1.5 pixels.
            puck.radius = 6144;
            // Flag 0x100 makes the rink test the puck (TileBarrier.collidesWith).
            puck.flags |= 0x100;
            puck.flags &= ~2;
            addChild(puck);
            goalClip.load(GOAL_CLIP);
            hornClip.load(HORN_CLIP);
            homeCoach.initPlayers(this, 6);
            awayCoach.initPlayers(this, 6);
            return 30;
        }
        if (step < 90)
        {
            // One player a step: six home (type 1), then six away (type 2). Same-type pairs are
            // never collided.
            if (step < 60)
            {
                homeCoach.spawnPlayers(1);
            }
            else
            {
                awayCoach.spawnPlayers(2);
            }
            // Steps 30 to 55 spawn the six home players and 60 to 85 the six away ones. Step 90
            // falls through to the last step.
            return step + 5;
        }
        // The HUD overlays load after the match is on the stack; ScoreClock binds the scores to
        // the coaches while it loads, so its teams are set first.
        ScoreClock hud = new ScoreClock(HUD_LAYOUT);
        hud.homeTeam = homeCoach;
        hud.awayTeam = awayCoach;
        app.currentPanel = hud;
        app.currentMenu = new TickerStrip();
        app.addEntity(hud);
        app.addEntity(app.currentMenu);
        defaultSpeed = app.cameraDistance;
        period = 1;
        // Multiplication binds tighter than the shift. A 20-minute setting gives (20 * 60) << 12 =
        // 4915200, which is seconds in 20.12 fixed point.
        periodClock = app.getSettingValue(8) * 60 << 12;
        if (app.matchRestart)
        {
            restore();
        }
        if (period == 5)
        {
            // A shootout left earlier starts again from its first attempt.
            startShootout();
        }
        else
        {
            startFaceoff(CENTRE_X, CENTRE_Y);
        }
        return 100;
    }

    public final void paintOverlay(Graphics graphics, int progress)
    {
        AppNHL2007 app = AppNHL2007.instance;
        graphics.setColor(0);
        graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
        drawProgressBar(graphics, progress, 32767);
    }

    public final boolean handleEvent(GameObject source, int event, Object data, int arg)
    {
        AppNHL2007 app = AppNHL2007.instance;
        switch (event)
        {
            case 1:
                // Removed from the stack: the players are let go, and the app drops the HUD and
                // the match.
                if (arg == 0)
                {
                    homeCoach.releasePlayers();
                    awayCoach.releasePlayers();
                }
                app.handleMessage(app, 1001, null, 0);
                break;
            case 4:
                if (app.currentEntity != this)
                {
                    if (arg == 393216)
                    {
                        openMenu(131);
                    }
                    else if (arg == 1)
                    {
                        chooseLine();
                    }
                    else
                    {
                        cameraFlags |= keyBits(arg);
                    }
                }
                break;
            case 5:
                // A release clears only the bits of its own key; other held keys stay.
                cameraFlags &= ~keyBits(arg);
                break;
            case 303:
            case 304:
                // Keys released while another screen covers the match never reach it.
                cameraFlags = 0;
                if (event == 304)
                {
                    boxScore = null;
                }
                break;
            case 1401:
                if (source != menu)
                {
                    // The stats dialog (AppNHL2007.showItemDialog, text 133): 0 skaters, 1
                    // goalies, of the two teams; its Back item closes it by itself.
                    if (arg != -1)
                    {
                        app.removeTopEntity();
                        app.buildStatsPanel(new Coach[] {homeCoach, awayCoach}, 2, arg);
                    }
                }
                else if (arg == 1)
                {
                    // Quit: the match is kept for the main menu to offer again.
                    leaveMatch();
                    app.queueMenuCommand();
                }
                else if (arg != -1)
                {
                    // The menu closes (a cancel closes it by itself); 0 resumes, the others open
                    // their screen over the match, which closing it uncovers again (304).
                    app.removeTopEntity();
                    switch (arg)
                    {
                        case 2:
                            app.addEntity(new OptionsScreen(958470));
                            break;
                        case 3:
                            // The team's coaching. Pulling the goalie has no place in a shootout
                            // or a penalty shot (the rule that hides it on 1032282,
                            // OptionsScreen:249-251): the lines-only variant then.
                            app.addEntity(new OptionsScreen((flags & 0x8000) != 0 || phase >= 32768 && phase <= 65536 ? 663561 : 1032284));
                            break;
                        case 4:
                            chooseLine();
                            break;
                        case 5:
                            app.showItemDialog(this);
                            break;
                        case 6:
                            // The box score so far, with the period and the clock.
                            app.addEntity(new ComparisonPanel(homeCoach, awayCoach, period, false));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1402:
                menu = null;
                break;
            case 1048576:
                // The line picker closed: a chosen line (its mode is already the team's) changes
                // on the fly.
                flags &= ~0x200000;
                if (arg != -1)
                {
                    userCoach().handleEvent(userCoach(), 10011, null, -1);
                }
                break;
            case 5645:
                showPeriod();
                ((ScoreClock) data).setGameClock(periodClock);
                break;
            case 8192:
                // A foul by data on source: kind 0 is a hit away from the puck (minor penalty),
                // kind 4 the user's hard hit on a goalie, which a team-mate of the goalie answers.
                if (app.settings[11] != 0 && phase == 32)
                {
                    if (arg == 4)
                    {
                        startFight((Player2) data, (Player2) source);
                    }
                    else
                    {
                        penalize((Player2) data, 120);
                        whistle(((Player2) data).team);
                    }
                }
                break;
            case 10000:
                // Faceoff set-up waits for the value 3, both bits.
                reports |= source == homeCoach ? 1 : 2;
                break;
            case 30000:
                // The puck was released; a shot (puck flag 0x1000) counts for the shooter and
                // against the other goalie.
                if ((puck.flags & 0x1000) != 0)
                {
                    Coach team = lastShooter.team;
                    ++team.attributeRatings[lastShooter.slotIndex][5];
                    ++team.tacticValues[0][3];
                    ++team.opponent.attributeRatings[team.opponent.players[5].slotIndex][8];
                }
                app.currentMenu.handleEvent(this, 30000, null, 0);
                break;
            default:
                break;
        }
        return super.handleEvent(source, event, data, arg);
    }

    // Input-word bits for a key mask: arrows steer, fire shoots (or switches player without the
    // puck), key 1 passes or checks, key 3 dashes.
    private static int keyBits(int mask)
    {
        switch (mask)
        {
            case 32772:
                return 0x1000;
            case 65792:
                return 0x4000;
            case 8208:
                return 0x800;
            case 16448:
                return 0x2000;
            case 4128:
                return 0x8000;
            case 2:
                return 0x20000;
            case 8:
                return 0x10000;
            default:
                return 0;
        }
    }

    public final void update(int dt)
    {
        AppNHL2007 app = AppNHL2007.instance;
        // This is the frame time in 20.12 fixed-point seconds. A 50 ms frame gives (50 << 12) /
        // 1000 = 204, about 0.05 * 4096.
        frameTime = (dt << 12) / 1000;
        matchTime += dt;
        // The coaches are not children: they switch the user's player (fire without the puck),
        // refresh the pass target and swap goalies here.
        homeCoach.update(dt);
        awayCoach.update(dt);
        // While flag 0x200 is set the user's keys drive the controlled player. Held keys stay in
        // the input word; Player2 clears the bits it has used (clearKey).
        if ((flags & 0x200) != 0 && controlledPlayer != null)
        {
            // The mask 0x3f800 is exactly the seven bits keyBits can return (0x800 up to 0x20000).
            // Only the key bits are copied over, and the player's other flags are kept.
            controlledPlayer.flags = controlledPlayer.flags & ~0x3f800 | cameraFlags & 0x3f800;
        }
        homeCoach.findNearest();
        awayCoach.findNearest();
        // The AI step of every player on the ice (event 102).
        think(homeCoach);
        think(awayCoach);
        super.update(dt);
        // The boards, corners and nets against the skaters and the puck.
        for (int i = 0; i < 6; i++)
        {
            rink.collidesWith(homeCoach.players[i]);
            rink.collidesWith(awayCoach.players[i]);
        }
        rink.collidesWith(puck);
        if (puckCarrier != null)
        {
            carry();
        }
        // stoppageTime counts only stoppages. Every phase change resets it, so each phase's
        // timeouts measure time within that phase.
        if (phase != 32)
        {
            stoppageTime += dt;
        }
        switch (phase)
        {
            case 32:
                play(dt);
                break;
            case 1024:
                if (homeTaker == null)
                {
                    // Both teams in position (or a straggler given up on): the centres face off.
                    if (reports == 3 || stoppageTime > 8000)
                    {
                        setTakers();
                    }
                }
                else
                {
                    faceoffTime -= dt;
                    // The puck drops at 1250; a press from then on is a quick draw (0x800000).
                    if (faceoffTime <= 1250)
                    {
                        puck.flags |= 2;
                    }
                    boolean home = (homeTaker.flags & 0x800000) != 0;
                    boolean away = (awayTaker.flags & 0x800000) != 0;
                    // A press by exactly one taker wins the draw for it. A coin flip decides when
                    // both flags are set on the same frame, or when neither was pressed before
                    // faceoffTime reaches 0. Here home being true implies away is true as well.
                    if (home != away)
                    {
                        startPlay(home ? homeTaker : awayTaker);
                    }
                    else if (home || faceoffTime <= 0)
                    {
                        startPlay((app.nextRandom() & 1) == 0 ? homeTaker : awayTaker);
                    }
                }
                break;
            case 4096:
                // After the goal celebration: a centre faceoff, or the end in overtime.
                if (stoppageTime > 3000)
                {
                    if (period >= 4)
                    {
                        endGame();
                    }
                    else
                    {
                        startFaceoff(CENTRE_X, CENTRE_Y);
                    }
                }
                break;
            case 8192:
                // The period is over and the players leave the ice. Regulation or overtime
                // decided, or a tied overtime without a shootout, ends the game; otherwise the
                // box score shows until the next period (resetPlay). Playoff overtime repeats.
                if (stoppageTime > 2000 && boxScore == null)
                {
                    // && binds tighter than ||. The game ends when, from the third period on, the
                    // scores differ. It also ends in overtime when the game is not a playoff one
                    // (0x4000) and settings[10] is zero.
                    if (period >= 3 && homeCoach.goals != awayCoach.goals || period == 4 && (flags & 0x4000) == 0 && app.settings[10] == 0)
                    {
                        endGame();
                    }
                    else
                    {
                        // The box score shows the period just finished, taken before the
                        // increment.
                        int played = period;
                        // In a playoff game overtime keeps period 4, so the next intermission
                        // leads to another overtime and never to the shootout.
                        if (period < 4 || (flags & 0x4000) == 0)
                        {
                            ++period;
                        }
                        boxScore = new ComparisonPanel(homeCoach, awayCoach, played, true);
                        app.addEntity(boxScore);
                    }
                }
                break;
            case 16384:
                // A whistle: a faceoff follows, once any fight is over.
                if (fighterA == null && stoppageTime > 1500)
                {
                    startFaceoff(nextX, nextY);
                }
                break;
            case 32768:
                // Penalty shot or shootout: the shooter skates to centre ice (state 32 there) and
                // the attempt starts with the puck on its stick.
                if (activeEvent.state == 32 || stoppageTime > 8000)
                {
                    phase = 65536;
                    stoppageTime = 0;
                    puck.flags |= 2;
                    takePuck(activeEvent);
                    if (activeEvent.team == userCoach())
                    {
                        setControlledPlayer(activeEvent);
                        flags |= 0x200;
                    }
                    else
                    {
                        activeEvent.setState(65543);
                    }
                    releaseTime = currentTime();
                }
                break;
            case 65536:
                // The attempt ends on a goal (playState 3, onPeriodChange), a rebound off the
                // boards or the net (4), the defending goalie's catch, a dead puck or the time.
                if (playState != 0 || puckCarrier != null && puckCarrier != activeEvent || stoppageTime > 12000
                        || puckCarrier == null && puck.velX == 0 && puck.velY == 0 && currentTime() - releaseTime > 1000)
                {
                    endAttempt();
                    if (period == 5)
                    {
                        nextAttempt();
                    }
                    else
                    {
                        startFaceoff(CENTRE_X, CENTRE_Y);
                    }
                }
                break;
            case 131072:
                // After the final celebration: the three stars and the final box score; once it
                // is closed, back to the season or the menus.
                if (stoppageTime > 3000 && boxScore == null)
                {
                    if (!starsShown)
                    {
                        starsShown = true;
                        app.selectTopPlayers(homeCoach, awayCoach, true, (flags & 0x10000) != 0);
                        boxScore = new ComparisonPanel(homeCoach, awayCoach, period, true);
                        boxScore.setOverrides(app.selectedSlots);
                        app.addEntity(boxScore);
                    }
                    else
                    {
                        leave();
                    }
                }
                break;
            default:
                break;
        }
    }

    // Live play: the clock, penalty time, goalie freezes and the puck's zone changes.
    private final void play(int dt)
    {
        AppNHL2007 app = AppNHL2007.instance;
        ScoreClock hud = app.currentPanel;
        // The clock runs only in live play and is held at zero. The end-of-period check below then
        // fires, and the phase change stops play() from running again.
        periodClock -= frameTime;
        if (periodClock < 0)
        {
            periodClock = 0;
        }
        hud.setGameClock(periodClock);
        // Each serve call runs that team's timers and also returns its shortest time left. Both
        // return Integer.MAX_VALUE when nobody is in either box, which hides the second clock.
        int penalty = AppNHL2007.minInt(serve(homeCoach), serve(awayCoach));
        // The second HUD clock shows the penalty time left, while there is any.
        if (penalty != Integer.MAX_VALUE)
        {
            hud.setShotClock(penalty);
        }
        else
        {
            hud.shotMinutes.flags &= ~2;
            hud.shotSecondsTens.flags &= ~2;
            hud.shotSecondsOnes.flags &= ~2;
        }
        // A goalie holding the puck for 3 seconds freezes it: faceoff in its zone.
        if (puckCarrier != null && (puckCarrier.flags & 0x10000000) != 0)
        {
            holdTime += dt;
            if (holdTime > 3000)
            {
                whistle(puckCarrier.team);
                return;
            }
        }
        int zone = zoneOf(puck.posY);
        if (zone != lastZone)
        {
            // The coaches follow the puck across the zone lines: 10006 (carried) or 10008 (loose)
            // when it leaves an end zone, 10005 or 10007 when it enters one, with the end as a
            // rink row (0 top, 9 bottom).
            if (lastZone != 1)
            {
                homeCoach.handleEvent(null, puckCarrier != null ? 10006 : 10008, null, 5);
                awayCoach.handleEvent(null, puckCarrier != null ? 10006 : 10008, null, 5);
            }
            if (zone != 1)
            {
                homeCoach.handleEvent(null, puckCarrier != null ? 10005 : 10007, null, zone == 0 ? 0 : 9);
                awayCoach.handleEvent(null, puckCarrier != null ? 10005 : 10007, null, zone == 0 ? 0 : 9);
            }
            lastZone = zone;
        }
        if (periodClock == 0)
        {
            endPeriod();
        }
    }

    private static int zoneOf(int y)
    {
        // These are the zone lines in fixed point: 622592 is 152 << 12 and 1081344 is 264 << 12. A
        // puck exactly on a line counts as neutral.
        if (y < 622592)
        {
            return 0;
        }
        if (y > 1081344)
        {
            return 2;
        }
        return 1;
    }

    // Runs a team's penalty time (penaltyTimer, fixed-point seconds) and returns the shortest left,
    // or Integer.MAX_VALUE. A player whose time is up leaves the box and skates back to play.
    private final int serve(Coach team)
    {
        int shortest = Integer.MAX_VALUE;
        for (int i = 0; i < 2; i++)
        {
            Player2 player = i == 0 ? team.penalizedA : team.penalizedB;
            if (player != null)
            {
                // penaltyTimer counts down in the same fixed-point seconds as the clock. A
                // two-minute minor starts at 120 << 12 = 491520.
                player.penaltyTimer -= frameTime;
                if (player.penaltyTimer <= 0)
                {
                    player.penaltyTimer = 0;
                    if (i == 0)
                    {
                        team.penalizedA = null;
                    }
                    else
                    {
                        team.penalizedB = null;
                    }
                    // This undoes the ++engagements of penalize.
                    --team.engagements;
                    // Bits 2 and 8 put the player back on the ice, as wake does.
                    player.flags |= 10;
                    player.returnToPlay();
                }
                else if (player.penaltyTimer < shortest)
                {
                    shortest = player.penaltyTimer;
                }
            }
        }
        return shortest;
    }

    // Sends the AI step (event 102) to every active player of the team.
    private static void think(Coach team)
    {
        for (int i = 0; i < team.playerCount; i++)
        {
            Player2 player = team.players[i];
            // Bit 2 marks a player on the ice. Players taken off it skip their AI step.
            if ((player.flags & 2) != 0)
            {
                player.handleEvent(player, 102, null, 0);
            }
        }
    }

    // Keeps the carried puck on the carrier's stick, 7 pixels out in the facing direction; shots
    // leave from there (Player2.shoot).
    private final void carry()
    {
        int direction = puckCarrier.currentFrame & 7;
        // The direction is the low three bits of the frame, clockwise from 0 (up). Directions 1 to
        // 3 put the puck right, 5 to 7 left, 7, 0 and 1 up, and 3 to 5 down. 28672 is 7 << 12, so
        // a diagonal puts the puck 7 pixels out on each axis.
        int x = direction >= 1 && direction <= 3 ? 28672 : direction >= 5 ? -28672 : 0;
        int y = direction <= 1 || direction == 7 ? -28672 : direction >= 3 && direction <= 5 ? 28672 : 0;
        puck.setPosition(puckCarrier.posX + x, puckCarrier.posY + y, 0);
    }

    private final Coach userCoach()
    {
        return (flags & 0x400) != 0 ? homeCoach : awayCoach;
    }

    // Takes the puck off the ice (or off its carrier) for a stoppage.
    private final void dropPuck()
    {
        if (puckCarrier != null)
        {
            puckCarrier.partner = null;
            puckCarrier = null;
        }
        puck.partner = null;
        puck.flags &= ~2;
        puck.velX = 0;
        puck.velY = 0;
        lastShooter = null;
    }

    // Puts every player who is not serving a penalty back on the ice (players who reached the
    // bench in a stoppage were taken off it).
    private static void wake(Coach team)
    {
        for (int i = 0; i < team.playerCount; i++)
        {
            if ((team.players[i].flags & 0x400000) == 0)
            {
                team.players[i].flags |= 10;
            }
        }
    }

    // Faceoff set-up (phase 1024): the coaches send their players to the formation around the
    // spot (event 4096, penalised players to the box) and report when all are there.
    private final void startFaceoff(int x, int y)
    {
        phase = 1024;
        stoppageTime = 0;
        reports = 0;
        homeTaker = null;
        awayTaker = null;
        // The AI places every player, the user's one too.
        flags &= ~0x200;
        formationOriginX = x;
        formationOriginY = y;
        dropPuck();
        puck.setPosition(x, y, 0);
        // Clears shot, full-charge, pass and in-net marks.
        puck.flags &= ~0xf000;
        // Possession chains (scorer and assists) start again.
        homeCoach.recentPlayers.removeAllElements();
        awayCoach.recentPlayers.removeAllElements();
        wake(homeCoach);
        wake(awayCoach);
        homeCoach.handleEvent(homeCoach, 4096, null, 0);
        awayCoach.handleEvent(awayCoach, 4096, null, 0);
    }

    // The first skater of each team not in the box takes the draw (the player the coach turns
    // the others toward, Coach event 10000). The user's taker gets the keys.
    private final void setTakers()
    {
        homeTaker = taker(homeCoach);
        awayTaker = taker(awayCoach);
        homeTaker.setState(65537);
        awayTaker.setState(65537);
        // Masking off the sign bit keeps the remainder in 0 to 999. The wait is then 2000 to 2999
        // ms, so the puck drops 750 to 1749 ms after the takers are set.
        faceoffTime = 2000 + (AppNHL2007.instance.nextRandom() & 0x7fffffff) % 1000;
        setControlledPlayer(userCoach() == homeCoach ? homeTaker : awayTaker);
        flags |= 0x200;
    }

    private static Player2 taker(Coach team)
    {
        for (int i = 0; i < team.playerCount; i++)
        {
            if ((team.players[i].flags & 0x400000) == 0 && team.players[i] != team.chaser)
            {
                return team.players[i];
            }
        }
        return team.players[0];
    }

    // The draw is won: live play (phase 32) starts with the winner on the puck.
    private final void startPlay(Player2 winner)
    {
        Coach team = winner.team;
        phase = 32;
        homeTaker.flags &= ~0x800000;
        awayTaker.flags &= ~0x800000;
        // Faceoffs taken and won: team stats 5 and 6, player stats 8 and 9.
        ++homeCoach.tacticValues[0][5];
        ++awayCoach.tacticValues[0][5];
        ++team.tacticValues[0][6];
        ++homeCoach.attributeRatings[homeTaker.slotIndex][8];
        ++awayCoach.attributeRatings[awayTaker.slotIndex][8];
        ++team.attributeRatings[winner.slotIndex][9];
        // Zones must be known before live play: Player2 reports zone changes from the old zone.
        homeCoach.classifyPlayers();
        awayCoach.classifyPlayers();
        homeTaker.setState(2);
        awayTaker.setState(2);
        puck.flags |= 2;
        // Only held direction keys carry over into play.
        cameraFlags &= 0x7800;
        takePuck(winner);
        // Set here so the first live frame sees no zone change.
        lastZone = zoneOf(puck.posY);
    }

    // Possession: the player takes the puck. In live play the coaches get event 10002 (gained)
    // and 10004 (lost), or 10003 for a pass received from a team-mate.
    private final void takePuck(Player2 player)
    {
        AppNHL2007 app = AppNHL2007.instance;
        Coach team = player.team;
        // Whether this is a pass must be read before the puck's pass mark is cleared below.
        boolean pass = (puck.flags & 0x4000) != 0 && possessingTeam == team;
        puckCarrier = player;
        player.grabPuck();
        puck.flags &= ~0x7000;
        lastShooter = null;
        lastCarrier = player;
        holdTime = 0;
        team.recordPassHistory(player);
        if (phase == 32)
        {
            if (pass)
            {
                team.handleEvent(player, 10003, null, 0);
            }
            else
            {
                team.handleEvent(player, 10002, null, 0);
                team.opponent.handleEvent(player, 10004, null, 0);
            }
            // The user follows the puck to any skater of the user's team.
            if (controlledPlayer != null && team == controlledPlayer.team && (player.flags & 0x10000000) == 0)
            {
                setControlledPlayer(player);
            }
        }
        possessingTeam = team;
        carry();
        // HUD flag 256 puts the possession mark on the home name, clear on the away one.
        if (team == homeCoach)
        {
            app.currentPanel.flags |= 256;
        }
        else
        {
            app.currentPanel.flags &= ~256;
        }
        app.currentMenu.handleEvent(this, 30000, null, 0);
    }

    // A stoppage (phase 16384): the puck is dead and a faceoff follows in the defending zone of
    // the given team, on the side of the puck.
    private final void whistle(Coach team)
    {
        phase = 16384;
        stoppageTime = 0;
        flags &= ~0x200;
        nextX = puck.posX < CENTRE_X ? SPOT_LEFT : SPOT_RIGHT;
        // A team with flag 0x40 attacks the top net and so defends the bottom. A whistle against
        // it puts the faceoff on SPOT_BOTTOM.
        nextY = (team.flags & 0x40) != 0 ? SPOT_BOTTOM : SPOT_TOP;
        dropPuck();
    }

    // Puts a player in the box for the given seconds: the team's first free penalty slot
    // (penalizedA, then penalizedB), flag 0x400000, the time in penaltyTimer. The player goes to the
    // box at the next faceoff set-up (Coach event 4096). A player already serving is not sent off again.
    private final void penalize(Player2 player, int seconds)
    {
        Coach team = player.team;
        if ((player.flags & 0x400000) != 0)
        {
            return;
        }
        if (team.penalizedA == null)
        {
            team.penalizedA = player;
        }
        else if (team.penalizedB == null)
        {
            team.penalizedB = player;
        }
        else
        {
            // With both slots in use the penalty is dropped: no time, flag or stat is recorded.
            return;
        }
        player.flags |= 0x400000;
        // The stat gets seconds / 60: 2 for a 120-second minor, 5 for a 300-second major.
        player.penaltyTimer = seconds << 12;
        ++team.engagements;
        team.attributeRatings[player.slotIndex][4] += seconds / 60;
        team.tacticValues[0][4] += seconds / 60;
        ticker(TEXT_PENALTY, team.formation.playerName[player.slotIndex]);
    }

    // The goalie's nearest skating team-mate drops the gloves with the hitter: both skate to the
    // middle (Coach event 10014) and fight in state 65538 until one is down (endFight).
    private final void startFight(Player2 hitter, Player2 goalie)
    {
        Coach team = goalie.team;
        Player2 rival = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < team.playerCount; i++)
        {
            Player2 player = team.players[i];
            // The mask takes players with bit 2 set (on the ice) and with neither 0x400000 (the
            // box) nor 0x10000000 set.
            if ((player.flags & 0x10400002) == 2)
            {
                int distance = AppNHL2007.absValue(player.posX - hitter.posX) + AppNHL2007.absValue(player.posY - hitter.posY);
                if (distance < best)
                {
                    best = distance;
                    rival = player;
                }
            }
        }
        phase = 16384;
        stoppageTime = 0;
        flags &= ~0x200;
        // fighterA is the home team's fighter (Player2 mirrors the stance by team).
        fighterA = hitter.team == homeCoach ? hitter : rival;
        fighterB = fighterA == hitter ? rival : hitter;
        // The fight starts standing: the hitter's check dive ends here, as its recovery
        // (Player2.update) would put the fight stance back on a skating frame.
        hitter.flags &= ~0x2000000;
        hitter.knockdownTimer = 0;
        homeCoach.handleEvent(fighterA, 10014, fighterB, 0);
        awayCoach.handleEvent(fighterA, 10014, fighterB, 0);
        dropPuck();
        nextX = puck.posX < CENTRE_X ? SPOT_LEFT : SPOT_RIGHT;
        // A neutral-zone fight leads to a centre faceoff, so X moves to the centre as well. An
        // end-zone fight leads to the spot on the puck's side.
        nextY = zoneOf(puck.posY) == 1 ? CENTRE_Y : zoneOf(puck.posY) == 0 ? SPOT_TOP : SPOT_BOTTOM;
        if (nextY == CENTRE_Y)
        {
            nextX = CENTRE_X;
        }
        // They meet at the faceoff spot that follows, as the spot between them (Coach event
        // 10014) can lie by a net, where Player2's path around the goals never arrives.
        fighterA.hitInfo[0] = nextX + 12288;
        fighterA.hitInfo[1] = nextY;
        fighterB.hitInfo[0] = nextX - 12288;
        fighterB.hitInfo[1] = nextY;
        ticker(TEXT_FIGHT, team.formation.playerName[rival.slotIndex]);
    }

    // A fighter is down: the one still standing drops its stance (state 65538 needs a rival),
    // five-minute majors for both, the teams resume (Coach event 10015) and the whistle phase
    // leads to a faceoff.
    public final void endFight()
    {
        for (int i = 0; i < 2; i++)
        {
            Player2 fighter = i == 0 ? fighterA : fighterB;
            fighter.initialStamina = 0;
            // A punch doubles the radius (Player2.update).
            fighter.radius = 20480;
            if (fighter.state == 65538)
            {
                // The low three bits of the frame keep the direction the fighter faces.
                fighter.setState(4);
                fighter.setFrame(fighter.currentFrame & 7);
            }
            // Both get 300 seconds, a five-minute major. penalize skips a fighter who is already
            // serving, or whose team has both slots full.
            penalize(fighter, 300);
        }
        fighterA = null;
        fighterB = null;
        homeCoach.handleEvent(homeCoach, 10015, null, 0);
        awayCoach.handleEvent(awayCoach, 10015, null, 0);
        // The whistle phase waits 1500 ms from here, so the faceoff comes that long after the
        // fight ends, not after the whistle.
        stoppageTime = 0;
    }

    // A skater winding up with nobody ahead was hit from behind: a penalty shot.
    public final void onHit(Player2 victim)
    {
        if (phase == 32)
        {
            ticker(TEXT_PENALTY_SHOT, victim.team.formation.playerName[victim.slotIndex]);
            startAttempt(victim);
        }
    }

    // Penalty shot or shootout attempt set-up (phase 32768): everyone but the shooter and the
    // defending goalie leaves the ice (Coach event 16384); the shooter skates to centre ice.
    private final void startAttempt(Player2 shooter)
    {
        phase = 32768;
        stoppageTime = 0;
        flags &= ~0x200;
        activeEvent = shooter;
        lastCarrier = shooter;
        playState = 0;
        // lastSeq bit 1 marks the shooter (Coach events 10000 and 10015, Player2.setState).
        shooter.lastSeq |= 1;
        formationOriginX = CENTRE_X;
        formationOriginY = CENTRE_Y;
        dropPuck();
        puck.setPosition(CENTRE_X, CENTRE_Y, 0);
        puck.flags &= ~0xf000;
        wake(homeCoach);
        wake(awayCoach);
        homeCoach.handleEvent(homeCoach, 16384, shooter, 0);
        awayCoach.handleEvent(awayCoach, 16384, shooter, 0);
        shooter.setState(1);
        // The defending goalie takes its goal line.
        Player2 goalie = shooter.team.opponent.players[5];
        int[] net = goalie.ownGoal().bounds;
        goalie.hitInfo[0] = CENTRE_X;
        if ((goalie.team.flags & 0x40) != 0)
        {
            // net[1] is the top edge and net[3] the bottom of the goal's bounds. The goalie stands
            // radius + 1 outside the net on the ice side, so the two never overlap. A team with
            // 0x40 attacks the top, so its own net is at the bottom and its goalie stands above
            // it.
            goalie.hitInfo[1] = net[1] - (goalie.radius + 1);
        }
        else
        {
            goalie.hitInfo[1] = net[3] + (goalie.radius + 1);
        }
        goalie.flags |= 512;
        goalie.setState(1);
    }

    private final void endAttempt()
    {
        activeEvent.lastSeq &= ~1;
        activeEvent = null;
        playState = 0;
    }

    // Flag 0x8000: shootout (line mode 0, shootout goals in the stats offsets), from its first
    // attempt.
    private final void startShootout()
    {
        flags |= 0x8000;
        attempt = 0;
        nextAttempt();
    }

    // Shootout (period 5): visitors shoot first; after three rounds the first round that ends
    // with different tallies decides. The winner gets one goal on the score.
    private final void nextAttempt()
    {
        int round = attempt >> 1;
        // This is checked only when attempt is even, after both sides have shot equally often.
        // Attempt 6 is round 3, so the earliest decision comes after three shots each, and later
        // ones after each further pair.
        if ((attempt & 1) == 0 && round >= 3 && shootoutGoals[0] != shootoutGoals[1])
        {
            Coach winner = shootoutGoals[0] > shootoutGoals[1] ? homeCoach : awayCoach;
            ++winner.goals;
            winner.scoreboard.setNumber(winner.goals);
            endGame();
            return;
        }
        // Even attempts go to the visitors and odd ones to the home team. Attempts 0, 2 and 4 are
        // the away shooters', 1, 3 and 5 the home ones'.
        Coach team = (attempt & 1) == 0 ? awayCoach : homeCoach;
        ++attempt;
        Player2 shooter = team.players[0];
        // Counting down and keeping the last match picks the lowest i: the first player not in the
        // box among players[round % 5], players[(round + 1) % 5] and so on. In round 1 the order
        // is 1, 2, 3, 4, 0. If all five are in the box, players[0] shoots.
        for (int i = 4; i >= 0; i--)
        {
            Player2 player = team.players[(round + i) % 5];
            if ((player.flags & 0x400000) == 0)
            {
                shooter = player;
            }
        }
        startAttempt(shooter);
    }

    // Called when the puck crosses the open side of a net in live play: a goal for the given
    // coach. (The callers' name; the nets report goals through it.)
    public final void onPeriodChange(Coach scorer)
    {
        AppNHL2007 app = AppNHL2007.instance;
        if (activeEvent != null)
        {
            playState = 3;
            if (period == 5)
            {
                // A shootout goal counts in the tally and the stats offsets, not on the score.
                if (scorer == homeCoach)
                {
                    // The slot index picks the shooter's entry in the 16-entry offsets.
                    ++shootoutGoals[0];
                    ++homeOffsets[activeEvent.slotIndex];
                }
                else
                {
                    ++shootoutGoals[1];
                    ++awayOffsets[activeEvent.slotIndex];
                }
                return;
            }
            // A penalty-shot goal ends the attempt here and counts like any goal. The celebration
            // then leads to a centre faceoff.
            endAttempt();
        }
        ++scorer.goals;
        scorer.scoreboard.setNumber(scorer.goals);
        writeScore(scorer);
        ++scorer.tacticValues[0][0];
        Coach other = scorer.opponent;
        ++other.attributeRatings[other.players[5].slotIndex][7];
        // With more players in the other team's box than in its own, a power-play goal (team and
        // scorer stat 1); with fewer, a short-handed one (2), as PlayoffBracket.simulateGame
        // counts them.
        int edge = boxed(other) - boxed(scorer);
        if (edge != 0)
        {
            ++scorer.tacticValues[0][edge > 0 ? 1 : 2];
        }
        // The scorer is the last player of the team to carry the puck; the two before it in the
        // team's possession chain get the assists.
        int last = scorer.recentPlayers.size() - 1;
        // With an empty chain the celebration gets index 0, and no goal, assist or ticker line is
        // recorded.
        int scorerIndex = 0;
        if (last >= 0)
        {
            Player2 shooter = (Player2) scorer.recentPlayers.elementAt(last);
            scorerIndex = shooter.playerIndex;
            ++scorer.attributeRatings[shooter.slotIndex][0];
            if (edge != 0)
            {
                ++scorer.attributeRatings[shooter.slotIndex][edge > 0 ? 1 : 2];
            }
            for (int i = last - 1; i >= 0; i--)
            {
                ++scorer.attributeRatings[((Player2) scorer.recentPlayers.elementAt(i)).slotIndex][3];
            }
            ticker(TEXT_GOAL, scorer.formation.playerName[shooter.slotIndex]);
        }
        // Plus/minus for the skaters on the ice.
        for (int i = 0; i < 6; i++)
        {
            plusMinus(scorer.players[i], 1);
            plusMinus(other.players[i], -1);
        }
        // Celebration (phase 4096): the scorer's team-mates gather round it (Coach event 32768).
        phase = 4096;
        stoppageTime = 0;
        flags &= ~0x200;
        homeCoach.handleEvent(scorer, 32768, null, scorerIndex);
        awayCoach.handleEvent(scorer, 32768, null, scorerIndex);
        if (app.settings[0] != 0)
        {
            app.engine.play(goalClip);
        }
        if (app.settings[1] != 0)
        {
            app.engine.vibrate(500);
        }
    }

    // The team's players in the box: its penalty slots in use (penalize).
    private static int boxed(Coach team)
    {
        return (team.penalizedA != null ? 1 : 0) + (team.penalizedB != null ? 1 : 0);
    }

    private static void plusMinus(Player2 player, int change)
    {
        // Only players with bit 2 set and 0x10000000 clear are counted.
        if ((player.flags & 0x10000002) == 2)
        {
            player.team.attributeRatings[player.slotIndex][7] += change;
        }
    }

    // The running score after the current period goes in its byte of statusFlags (byte 3 for
    // overtime); the box score and the season's overtime rule read it.
    private final void writeScore(Coach team)
    {
        if (period <= 4)
        {
            // Subtraction binds tighter than the shift, so period 2 clears and writes bits 8 to
            // 15. A shootout (period 5) writes nothing.
            team.statusFlags &= ~(255 << (period - 1 << 3));
            team.statusFlags |= team.goals << (period - 1 << 3);
        }
    }

    // The clock ran out: the players leave the ice (Coach event 10012, phase 8192).
    private final void endPeriod()
    {
        AppNHL2007 app = AppNHL2007.instance;
        phase = 8192;
        stoppageTime = 0;
        flags &= ~0x200;
        dropPuck();
        writeScore(homeCoach);
        writeScore(awayCoach);
        homeCoach.handleEvent(homeCoach, 10012, null, 0);
        awayCoach.handleEvent(awayCoach, 10012, null, 0);
        if (app.settings[0] != 0)
        {
            app.engine.play(hornClip);
        }
    }

    // The intermission box score was closed: the next period starts with the teams changing
    // ends, with the players put straight on their faceoff spots (Coach event 10013), or the
    // shootout starts.
    public final void resetPlay()
    {
        AppNHL2007 app = AppNHL2007.instance;
        // Flipping 0x40 swaps the ends both teams attack.
        homeCoach.flags ^= 0x40;
        awayCoach.flags ^= 0x40;
        // Setting 8 is the period length in minutes and setting 9 the overtime length.
        periodClock = app.getSettingValue(period < 4 ? 8 : 9) * 60 << 12;
        showPeriod();
        app.currentPanel.setGameClock(periodClock);
        if (period == 5)
        {
            startShootout();
        }
        else
        {
            startFaceoff(CENTRE_X, CENTRE_Y);
            homeCoach.handleEvent(homeCoach, 10013, null, 0);
            awayCoach.handleEvent(awayCoach, 10013, null, 0);
        }
    }

    // The HUD period: 1 to 3, then OT and SO.
    private final void showPeriod()
    {
        ScoreClock hud = AppNHL2007.instance.currentPanel;
        if (period < 4)
        {
            hud.period.setNumber(period);
        }
        else
        {
            hud.period.setTextResource(period == 4 ? 128 : 268);
        }
    }

    // The game is over (phase 131072): the winners celebrate (Coach event 10016) and goalies
    // who allowed nothing get a shutout.
    private final void endGame()
    {
        gameOver = true;
        phase = 131072;
        stoppageTime = 0;
        flags &= ~0x200;
        dropPuck();
        if (homeCoach.goals != awayCoach.goals)
        {
            Coach winner = homeCoach.goals > awayCoach.goals ? homeCoach : awayCoach;
            winner.handleEvent(winner, 10016, null, 0);
        }
        if (awayCoach.goals == 0)
        {
            ++homeCoach.attributeRatings[homeCoach.players[5].slotIndex][9];
        }
        if (homeCoach.goals == 0)
        {
            ++awayCoach.attributeRatings[awayCoach.players[5].slotIndex][9];
        }
    }

    // The final box score was closed. A season game leaves the two coaches for the season to
    // record (PlayoffBracket.loadSeason reads recordGameResult(visitor, host) from savegame
    // record 10) and goes back to the season screen; a quick match clears its save marker and
    // goes back to the main menu.
    private final void leave()
    {
        AppNHL2007 app = AppNHL2007.instance;
        if (app.hasRosters)
        {
            if ((flags & 0x20000) == 0)
            {
                app.homeRosterSaved = awayCoach;
                app.awayRosterSaved = homeCoach;
                app.saveGame();
            }
            else
            {
                // The All-Star result stays in the options: settings[15] set, the two squads and
                // their running scores by period, high byte first (Command item 6, PlaybookScreen).
                app.settings[15] = 1;
                app.settings[16] = (byte) awayCoach.index;
                app.settings[21] = (byte) homeCoach.index;
                for (int i = 0; i < 4; i++)
                {
                    // The shift is 24 - 8 * i. i = 0 takes byte 3 (overtime) and i = 3 takes byte
                    // 0 (the first period).
                    app.settings[17 + i] = (byte) (awayCoach.statusFlags >> 24 - 8 * i);
                    app.settings[22 + i] = (byte) (homeCoach.statusFlags >> 24 - 8 * i);
                }
            }
            app.queueCommandWithValue(-1);
        }
        else
        {
            app.resetSaveRecord();
            app.queueMenuCommand();
        }
    }

    // Key 0 with manual lines (settings[6] 2) opens the line picker for the user's team; its
    // choice comes back as event 1048576.
    private final void chooseLine()
    {
        AppNHL2007 app = AppNHL2007.instance;
        // Flag 0x200000 stays set while the picker is open, so key 0 and the menu cannot open a
        // second one. Event 1048576 clears it.
        if (app.settings[6] == 2 && phase == 32 && (flags & 0x200000) == 0)
        {
            PlayerSelectScreen picker = new PlayerSelectScreen(userCoach());
            picker.prepareSelection(false);
            flags |= 0x200000;
            app.addEntity(picker);
        }
    }

    // Queues a ticker message: the text with its token replaced by a name.
    private final void ticker(int textId, byte[] name)
    {
        AppNHL2007.instance.currentMenu.handleEvent(this, 150, AppNHL2007.replaceTokenWithResourceBytes(textId, name, '%'), 0);
    }

    public final int currentTime()
    {
        return matchTime;
    }

    public final void setControlledPlayer(Player2 player)
    {
        // The player left behind drops the user's keys and goes back to the AI.
        if (controlledPlayer != null)
        {
            controlledPlayer.flags &= ~0x3f800;
        }
        controlledPlayer = player;
    }

    public final void clearKey(int mask)
    {
        cameraFlags &= ~mask;
    }

    // A loose puck touched a player: a pickup, in live play only. The player who released it
    // (lastShooter) must lose touch with it first: Player2.collidesWith clears lastShooter on
    // the first test that misses.
    public final void onPlayerSelected(MovableSprite player)
    {
        // Pickups also happen during a penalty shot or shootout attempt (65536), where a defending
        // goalie's pickup ends the attempt.
        if (player != lastShooter && (phase == 32 || phase == 65536))
        {
            takePuck((Player2) player);
        }
    }

    // A player ran into the puck carrier: the two bounce apart (Player2.bounce, which also lands
    // checks), and a check that landed on the carrier (flag 0x1000000) knocks the puck loose.
    public final void onPlayerBumped(MovableSprite player)
    {
        Player2 bumper = (Player2) player;
        Player2 carrier = puckCarrier;
        bumper.bounce(carrier);
        // The loose puck takes the summed velocities of the carrier and the bumper.
        if ((carrier.flags & 0x1000000) != 0 && bumper.team != carrier.team)
        {
            carrier.releasePuck(puck.posX, puck.posY, 0, carrier.velX + bumper.velX, carrier.velY + bumper.velY, 0);
        }
    }

    public final void draw(Graphics graphics)
    {
        AppNHL2007 app = AppNHL2007.instance;
        // The camera: posX/posY is the scroll added to every child when drawn. It centres the
        // puck, kept inside the rink.
        posX = AppNHL2007.minInt(0, AppNHL2007.maxInt((app.screenWidth << 12) - rink.width, (app.screenWidth << 11) - puck.posX));
        posY = AppNHL2007.minInt(0, AppNHL2007.maxInt((app.screenHeight << 12) - rink.height, (app.screenHeight << 11) - puck.posY));
        super.draw(graphics);
        // The carried puck (hidden while carried) and a mark over the user's player.
        if (puckCarrier != null)
        {
            graphics.setColor(0x101010);
            // Addition binds tighter than the shift. This gives the scrolled position in pixels,
            // with a 3 x 3 square centred on it.
            graphics.fillRect((puck.posX + posX >> 12) - 1, (puck.posY + posY >> 12) - 1, 3, 3);
        }
        if ((flags & 0x200) != 0 && controlledPlayer != null)
        {
            graphics.setColor(0xffff00);
            // A 5 x 2 bar centred on the player, 4 pixels above its top edge.
            graphics.fillRect((controlledPlayer.posX + posX >> 12) - 2, (controlledPlayer.bounds[1] + posY >> 12) - 4, 5, 2);
        }
    }

    // The pause menu (text 131; the soft key, or the app hidden): resume, options, the team's
    // coaching, the line picker (when key 0 would open it), both teams' stats, the box score so
    // far, quit. Opened once at a time; the choice comes back as event 1401.
    public final void openMenu(int titleId)
    {
        AppNHL2007 app = AppNHL2007.instance;
        // Event 1402 clears menu when the dialog goes away.
        if (menu == null && !gameOver)
        {
            menu = new DialogPanel(titleId, null, this);
            menu.addItemFromResource(TEXT_RESUME, 0);
            menu.addItemFromResource(TEXT_OPTIONS, 2);
            menu.addItemFromResource(TEXT_STRATEGY, 3);
            if (app.settings[6] == 2 && phase == 32)
            {
                menu.addItemFromResource(TEXT_LINES, 4);
            }
            menu.addItemFromResource(TEXT_STATS, 5);
            menu.addItemFromResource(TEXT_BOX_SCORE, 6);
            menu.addItemFromResource(TEXT_QUIT, 1);
            app.addEntity(menu);
        }
    }

    // Leaving a match in progress (quit from the pause menu, or the app closing:
    // AppNHL2007.releaseResources) keeps it in savegame.sav for the main menu to offer again
    // (dialogs 146/147, AppNHL2007.loadSavedGame): record 1 (7 in a season) a non-zero marker,
    // record 2 (8) the 12 bytes [user is home, home team, away team] that loadSavedGame reads
    // from the end, record 3 (9) the period, the clock, the bits startMatch put on the match
    // (0x4000 playoff game, 0x10000, 0x40000, 0x80000; loadSavedGame hands on only the side)
    // and both coaches' Coach.writeState. Not kept: a match still loading (no period yet), a
    // finished one, and the All-Star game, which loadSavedGame cannot rebuild from two teams.
    public final void leaveMatch()
    {
        AppNHL2007 app = AppNHL2007.instance;
        if (period == 0 || gameOver || (flags & 0x20000) != 0)
        {
            return;
        }
        int record = app.hasRosters ? 7 : 1;
        // The record holds three ints (period, clock, flags), then the coaches' states from offset
        // 12, home first. Each writeState returns the offset after its own data, and restore reads
        // them back in the same order.
        byte[] state = new byte[12 + 456 * 2];
        AppNHL2007.writeInt(period, state, 0);
        // During the intermission box score the period has already moved on: it is kept whole.
        AppNHL2007.writeInt(boxScore != null ? app.getSettingValue(period < 4 ? 8 : 9) * 60 << 12 : periodClock, state, 4);
        AppNHL2007.writeInt(flags & 0xd4000, state, 8);
        awayCoach.writeState(state, homeCoach.writeState(state, 12));
        byte[] header = new byte[12];
        AppNHL2007.writeInt((flags & 0x400) != 0 ? 1 : 0, header, 0);
        AppNHL2007.writeInt(homeIndex, header, 4);
        AppNHL2007.writeInt(awayIndex, header, 8);
        try
        {
            RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
            // The marker is written last, so if either record write throws, the marker is not set.
            store.setRecord(record + 1, header, 0, 12);
            store.setRecord(record + 2, state, 0, state.length);
            // The header buffer is reused. Its first four bytes become 1, and only those are
            // written to the marker record.
            AppNHL2007.writeInt(1, header, 0);
            store.setRecord(record, header, 0, 4);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // Resume (AppNHL2007.loadSavedGame set matchRestart): the state record of leaveMatch, once
    // the players exist. The period goes first: Coach.readState re-seats the goalie by it. The
    // marker is cleared, so the match is offered once; leaving it again keeps it anew.
    private final void restore()
    {
        AppNHL2007 app = AppNHL2007.instance;
        byte[] state = new byte[12 + 456 * 2];
        try
        {
            RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
            store.getRecord(app.hasRosters ? 9 : 3, state, 0);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        period = AppNHL2007.readInt(state, 0);
        periodClock = AppNHL2007.readInt(state, 4);
        // The saved bits are added to the flags the match was built with; they do not replace
        // them.
        flags |= AppNHL2007.readInt(state, 8);
        awayCoach.readState(state, homeCoach.readState(state, 12));
        // Zones, as the running match gave them at its first faceoff: a player back from the box
        // reports its zone change from the old one (Player2.update).
        homeCoach.classifyPlayers();
        awayCoach.classifyPlayers();
        app.matchRestart = false;
        app.resetSaveRecord();
    }
}
