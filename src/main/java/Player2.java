/*
 * Runs one player's behaviour. Event 102 calls update(), which sets a destination in hitInfo for
 * the current state and scores eight directions. chooseDirection turns the best score into the
 * movement flags 0x800 (-x), 0x1000 (-y), 0x2000 (+x) and 0x4000 (+y). update(int) then consumes
 * the action flags, runs boost, dash, stamina and zone bookkeeping, and calls move() to turn the
 * flags into push and clamp the velocity. setState is the one way into a new state and may refuse
 * or chain onward. Puck play goes through passTo, shoot and releasePuck, and collidesWith and
 * bounce decide pickups and contact.
 */
import javax.microedition.lcdui.Graphics;

// Skater or goalie on the ice: AI decisions, steering, checking, passing and shooting.
public final class Player2 extends MovableSprite
{
    /**
     * Owning Coach. Nearly every method reads bit 0x40 of its flags to learn which end the team
     * attacks, and reads its formation and skill tables through slotIndex or playerIndex.
     */
    public Coach team;
    /**
     * Index into the coach's formation tables (speeds, acceleration, position) and into skillB and
     * skillG. playerIndex, not this, indexes team.players, skillD and most skillA reads; shoot is
     * the exception and reads skillA by slotIndex.
     */
    public int slotIndex;
    /**
     * Starts at -1. Indexes team.players and the opponent's players array, so the opponent with
     * the same index is the first mark candidate in update(). Values 3 and 4 choose the left or
     * right half in states 65548 and 65554, and players[5] is read as the goalie.
     */
    public int playerIndex;
    /**
     * Written by update(int) from stamina just before move() runs. move() reads it once and sets
     * it back to zero, so any cap lasts one move; zero means move() uses the full formation
     * rating.
     */
    public int speedLimit;
    /**
     * Set every 1024 time units by move() and by several state entries in setState. States rebuild
     * their destination and direction scores only while it is set, then clear it, which spaces out
     * the costly path work.
     */
    public boolean pathDirty;
    /**
     * Set every 2048 time units by move(). It gates findClosestPlayers, so neighbours can be up to
     * one interval stale between refreshes.
     */
    public boolean targetsDirty;
    /**
     * Current AI state code. The constructor starts it at 4, setState is the only method that
     * changes it, and update() and update(int) switch on it.
     */
    public int state;
    public int neighbourTimer;
    public int pathTimer;
    /**
     * Object being followed. While it is non-null, atTarget reports arrival without snapping the
     * position onto hitInfo. setState clears it on every accepted call.
     */
    public MovableSprite target;
    /**
     * Four slots filled by team.findClosestPlayers, usually with opponents but with teammates in
     * the behind-the-goal pass search of 65544/65545. Slots may stay null when fewer players are
     * found.
     */
    public Player2[] neighbours = new Player2[4];
    /**
     * Starts at -1 and is filled alongside neighbours. The attack and separation scores subtract
     * these recorded distances from each probe distance, so a direction scores only by how much it
     * widens the gap.
     */
    public int[] neighbourDistances = new int[4];
    /**
     * One score per direction, 0 up and clockwise as computeProbePoint lays them out. resetScores
     * fills each with 117440512, the scoring methods raise or lower them, and chooseDirection
     * takes the largest.
     */
    public int[] directionScores = new int[8];
    /**
     * Output of computeProbePoint: x in slot 0 and y in slot 1, one step from the current
     * position. Slot 2 is never written by that method.
     */
    public int[] probePoint = new int[3];
    /**
     * Movement flags the boost keeps pushing along. startBoost seeds it, and update(int) lets
     * steering replace it once holdTimer has run out.
     */
    private int boostDirection;
    /**
     * Starts at 11264 and refills to that cap. It drains by frame time while boosting and
     * recharges at a quarter of frame time otherwise, so a full recharge takes four times as long
     * as a full burst.
     */
    private int boostEnergy;
    /**
     * Step counter with several meanings. For a carrier it is the request read by performAction: 1
     * pass, 2 shot, 3 wait for release, 4 keep the shot button held. The goalie state uses values
     * 1 to 5 as its own plan steps, and in state 65536 it holds the team index given by event
     * 32768.
     */
    private int actionStep;
    /**
     * Counts down by frame time. startDash sets it to 3072 for the active sidestep, and
     * update(int) then sets 4096 as the wait before another dash.
     */
    private int dashTimer;
    /**
     * Movement flags of the sidestep chosen by startDash. During the dash, update(int) pushes
     * along these flags at twice the larger saved speed component.
     */
    private int dashDirection;
    /**
     * Steering flags held when the dash began; update(int) forces them back on for the whole dash.
     */
    private int dashSavedDirection;
    /**
     * Velocity saved by startDash. update(int) restores it when the dash timer runs out, so the
     * player resumes its earlier speed after the sidestep.
     */
    private int dashVelX;
    private int dashVelY;
    /**
     * Grows by twice dt while the shot windup is held and is capped at 1000. shoot turns it into
     * charge / 33, so a full charge gives the 30-point bonus, and draw scales the meter bar from
     * it.
     */
    public int shotCharge;
    /**
     * Shared timer. It counts the 500-unit recovery after flags 0x1000000 or 0x2000000, and the
     * 600 units a player in state 65537 waits before canCheck returns.
     */
    public int knockdownTimer;
    /**
     * Time spent in lying frame group 4 while in state 65539. After 1500 units the player switches
     * to the getting-up group 5.
     */
    public int lyingTimer;
    /**
     * Two uses share this field. startBoost sets 4608 to lock the boost direction, and states
     * 65544/65545 use it as the random delay before deciding what to do with the puck.
     */
    public int holdTimer;
    /**
     * Starts at -1 so the first zone computation always raises a zone event. After that it holds 0
     * for the attack zone, 1 for the neutral zone and 2 for the defence zone, as update(int)
     * assigns.
     */
    public int zone;
    public int penaltyTimer;
    /**
     * Opponent this player covers. update() links the pair both ways when it takes the same-index
     * opponent, and the contact flag 0x200000 is only cleared on the mark if the link is mutual.
     */
    public Player2 mark;
    /**
     * Grid offset. returnToPlay multiplies it by 11 << 12, so 3 gives 135168 from
     * game.formationOriginX; formationY works the same way in y, with its sign flipped by the
     * team's direction.
     */
    public int formationX;
    public int formationY;
    /**
     * Counts dt while canCheck is off outside state 65537. At 1200 it restores canCheck and
     * restarts from zero.
     */
    private int checkCooldown;
    /**
     * A check or lunge is allowed only while this is true. tryCheck clears it when it fires and
     * update(int) restores it after the cooldown.
     */
    private boolean canCheck;
    /**
     * Counts down by dt and stops at zero. The fight state picks a new move every time it reaches
     * zero, and the goalie's pass plan waits for 1000 units of it.
     */
    private int actionTimer;
    /**
     * Movement flags captured from the facing when event 10004 starts a fall. While the group-3
     * frames play, update(int) accelerates the player along them.
     */
    private int fallDirection;
    /**
     * Catch scale used by collidesWith when the puck passes beside the player: the cross product
     * of step and offset is multiplied by it before the length test.
     */
    public int reach;
    /**
     * Counts down by dt during live play when settings[6] is on. Fighters get 10 to 40 points from
     * skillD instead, and update(int) caps speed when it is low.
     */
    public int stamina;
    /**
     * Copy of the fight stamina when a fight starts. update(int) checks it for zero after the fall
     * to choose between plain play and game.endFight.
     */
    public int initialStamina;

    /**
     * The super call receives the frame index range and sprite flags; everything after it puts the
     * player in a neutral, idle state with no team, mark, target or pending action.
     */
    public Player2(int index, int lastIndex, int spriteFlags)
    {
        super(index, lastIndex, spriteFlags);
        team = null;
        slotIndex = 1;
        actionStep = 0;
        // hitInfo holds the destination: slot 0 is x, slot 1 is y and slot 2 is depth. It is
        // zeroed so atTarget and scoreDirections read defined values before any state has set one.
        for (int i = 0; i < 3; i++)
        {
            hitInfo[i] = 0;
        }
        // Every neighbour slot starts empty, with distance -1, until the first findClosestPlayers
        // call.
        for (int i = 0; i < 4; i++)
        {
            neighbours[i] = null;
            neighbourDistances[i] = -1;
        }
        pathDirty = true;
        radius = 12288;
        playerIndex = -1;
        // State 4 is passive: setState's case 4 only clears the movement flags and update() has no
        // case for it.
        state = 4;
        neighbourTimer = 0;
        pathTimer = 0;
        flags &= ~0x80;
        // Directions need a defined base score before any scoring pass adds to them.
        resetScores();
        // A new player starts with a full boost reserve, the same cap of 11264 that update(int)
        // refills to.
        boostEnergy = 11264;
        boostDirection = 0;
        actionStep = 0;
        shotCharge = 0;
        knockdownTimer = 0;
        lyingTimer = 0;
        checkCooldown = 0;
        actionTimer = 0;
        canCheck = false;
        zone = -1;
        // Clears bit 0x1000000, which event 10005 sets when the player is hit and update(int)
        // later clears; the next line clears 0x4000000, the pairing bit update() toggles.
        flags &= 0xfeffffff;
        flags &= 0xfbffffff;
        mark = null;
        // This is the radius that stays. reach below is 4096 divided by it, so changing the radius
        // also changes the side catch scale used in collidesWith.
        radius = 20480;
        reach = AppNHL2007.fixedDivide(4096, 20480);
        initialStamina = 0;
        dashTimer = 0;
        dashDirection = 0;
        dashSavedDirection = 0;
    }

    // Starts a speed burst when the requested direction matches the current movement.
    public final void startBoost(int direction)
    {
        // The boost starts only when none is running, energy is left, and a requested flag matches
        // the sign of the current step. For example, asking for 0x2000 (+x) while stepX is
        // negative starts nothing, because the player is moving the other way.
        if ((flags & 0x100000) == 0 && boostEnergy > 0 && ((direction & 0x800) != 0 && stepX < 0 || (direction & 0x2000) != 0 && stepX > 0
                || (direction & 0x1000) != 0 && stepY < 0 || (direction & 0x4000) != 0 && stepY > 0))
        {
            flags |= 0x100000;
            boostDirection = direction;
            // update(int) counts this down by frame time and keeps forcing boostDirection until it
            // reaches zero, so the first 4608 units of a burst cannot be steered.
            holdTimer = 4608;
            // Frames come in groups of eight: frame >> 3 is the group and frame & 7 the facing.
            // Group 9, frames 72 to 79, is the boost animation and exists only when the sprite has
            // at least 80 frames.
            if (frameCount >= 80)
            {
                setFrame(72 + (currentFrame & 7));
            }
        }
    }

    /**
     * Returns the earlier state. A request can be refused, leaving state unchanged and returning
     * it, when the player lies in 65539, is held in 65541 with flag 0x400000, or the phase locks
     * it. An accepted call always resets actionStep, drops a non-puck partner and clears target,
     * even when newState equals state.
     */
    public final int setState(int newState)
    {
        Game game = (Game) layer;
        Coach coach = team;
        // State 65539 is the one event 10006 puts a hit player into. A request for 4 never lifts
        // it; outside phase 32 any other request lifts it and resets the frame; in phase 32 it
        // holds while the frame is in the lying groups 4 or 5.
        if (state == 65539)
        {
            if (newState == 4)
            {
                return state;
            }
            if (game.phase != 32)
            {
                lyingTimer = 0;
                // Players with flag 0x10000000 keep their current frame; the others return to the
                // standing group 0 with their facing.
                if ((flags & 0x10000000) == 0)
                {
                    setFrame(0 + (currentFrame & 7));
                    flags |= 0x40;
                }
            }
            else if (currentFrame >> 3 == 4 || currentFrame >> 3 == 5)
            {
                return state;
            }
        }
        // A player held in 65541 with flag 0x400000 leaves only through state 2, which is where
        // the return-to-play check lives.
        if (state == 65541 && (flags & 0x400000) != 0 && newState != 2)
        {
            return state;
        }
        if (game.phase == 32)
        {
            // In live play a player with flag 0x400000 stays where it is while the period clock
            // still runs.
            if ((flags & 0x400000) != 0 && game.periodClock > 0)
            {
                return state;
            }
            // The slot whose formation position is 6 only accepts states 2, 1 and 65552.
            if (coach.formation.position[slotIndex] == 6 && newState != 2 && newState != 1 && newState != 65552)
            {
                return state;
            }
        }
        else if (game.phase == 65536 && (lastSeq & 1) == 0 && ((flags & 0x10000000) == 0 || coach == game.lastCarrier.team))
        {
            // Reached in phase 65536 when lastSeq bit 1 is clear. The request is refused unless
            // the player has flag 0x10000000 and belongs to the last carrier's team.
            return state;
        }
        actionStep = 0;
        int oldState = state;
        // The puck is kept as partner so that a state change never drops a carried puck.
        if (partner != null && partner != game.puck)
        {
            partner.flags &= ~0x200000;
            partner = null;
        }
        target = null;
        // A request for the current state ends here after the resets above, so the entry work
        // below runs only on a real change.
        if (newState != oldState)
        {
            state = newState;
            switch (newState)
            {
                // State 2 redispatches: it clears the movement flags and, depending on the phase
                // and the old state, chains at once into another state, so state after this call
                // is often not 2.
                case 2:
                {
                    flags &= ~0x7f800;
                    phaseSwitch: switch (game.phase)
                    {
                        case 32:
                        {
                            // Leaving 65537 clears the knockdown timer and check right. Leaving
                            // 65547 moves to 65561 and sends coach event 1. Those two and 65542 go
                            // on to the stop and reposition below, and any other old state skips
                            // it.
                            switch (oldState)
                            {
                                case 65537:
                                    knockdownTimer = 0;
                                    canCheck = false;
                                    break phaseSwitch;
                                case 65542:
                                    break;
                                case 65547:
                                    setState(65561);
                                    coach.handleEvent(coach, 1, null, playerIndex);
                                    break;
                                default:
                                    break phaseSwitch;
                            }
                            stop();
                            // Formation positions 4 and 5 go back to the coach's target choice.
                            // Other slots wait in 65560 when in contact with their mark (flag
                            // 0x200000), otherwise in 65559.
                            if (coach.formation.position[slotIndex] != 4 && coach.formation.position[slotIndex] != 5)
                            {
                                if ((flags & 0x200000) != 0)
                                {
                                    setState(65560);
                                    break;
                                }
                                setState(65559);
                                break;
                            }
                            coach.updateTarget(playerIndex, slotIndex);
                            break;
                        }
                        // Phases 1024 and 32768 send everyone to state 32 and stop them.
                        case 1024:
                        case 32768:
                            setState(32);
                            stop();
                            break;
                        default:
                            break;
                    }
                    // A player with flag 0x400000 either returns to play, when both flag 2 and
                    // lastSeq bit 8 are set, or is parked in 65541 with flags 2 and 8 cleared.
                    if ((flags & 0x400000) != 0)
                    {
                        if ((flags & 2) != 0 && (lastSeq & 8) != 0)
                        {
                            returnToPlay();
                        }
                        else
                        {
                            setState(65541);
                            flags &= ~2;
                            flags &= ~8;
                        }
                        stop();
                    }
                    else if (this == coach.chaser)
                    {
                        setState(65541);
                        flags &= ~2;
                        flags &= ~8;
                        stop();
                    }
                    // The fighter pair enters state 65538. skillD is on a 4096 scale, so skillD
                    // 2048 gives 10 + (30 * 2048 >> 12) = 25 stamina.
                    if (this == game.fighterA || this == game.fighterB)
                    {
                        setState(65538);
                        stamina = 10 + (30 * coach.skillD[playerIndex] >> 12);
                        initialStamina = stamina;
                        setFrame(66 + (coach == game.homeCoach ? 1 : 0));
                        stop();
                        // actionTimer 200 delays the first move choice in update(); flag 8 is set
                        // on both fighters.
                        actionTimer = 200;
                        flags |= 8;
                        // With settings[65] off and a human on this fighter's team, control
                        // switches to the fighter and game flag 0x200 hands its input to the
                        // player.
                        if (AppNHL2007.instance.settings[65] == 0 && game.controlledPlayer != null && coach == game.controlledPlayer.team)
                        {
                            game.setControlledPlayer(this);
                            game.flags |= 0x200;
                        }
                    }
                    // The coach hears event 10000 for every entry into state 2, whichever branch
                    // ran above.
                    coach.handleEvent(coach, 10000, null, playerIndex);
                    break;
                }
                case 4:
                case 32:
                    flags &= ~0x7f800;
                    break;
                // State 65536 switches to frame group 6 and keeps the facing.
                case 65536:
                    setFrame(48 + (currentFrame & 7));
                    break;
                // 65542 aims at the attack line straight ahead of the current x; update() later
                // spreads the skaters into lanes.
                case 65542:
                    pathDirty = true;
                    hitInfo[0] = posX;
                    hitInfo[1] = attackLineY();
                    hitInfo[2] = depth;
                    break;
                case 65543:
                    actionStep = 0;
                    break;
                case 65544:
                case 65545:
                    actionStep = 0;
                    // Masking the sign bit keeps the modulo non-negative, so holdTimer falls in
                    // 2048 to 6655 before the hold states decide.
                    holdTimer = (AppNHL2007.instance.nextRandom() & 0x7fffffff) % 4608;
                    holdTimer += 2048;
                    break;
                // The three chase states follow the puck, so atTarget will not snap the player
                // onto the destination.
                case 65546:
                case 65551:
                case 65556:
                    pathDirty = true;
                    target = game.puck;
                    break;
                case 65547:
                    pathDirty = true;
                    // A check within reach takes priority; otherwise a player in the attack zone
                    // while the puck is outside waits at the line, and anyone else asks the coach
                    // for a target.
                    if (tryCheck(false))
                    {
                        break;
                    }
                    if (isPuckOutsideZone())
                    {
                        hitInfo[0] = posX;
                        hitInfo[1] = attackLineY();
                        hitInfo[2] = depth;
                        break;
                    }
                    coach.updateTarget(playerIndex, slotIndex);
                    break;
                // The destination is the opposing goalie's position (players[5]).
                case 65553:
                {
                    pathDirty = true;
                    GameObject goalie = coach.opponent.players[5];
                    hitInfo[0] = goalie.posX;
                    hitInfo[1] = goalie.posY;
                    hitInfo[2] = depth;
                    break;
                }
                case 65557:
                    pathDirty = true;
                    // The y value depends on the opponent's direction; 622592 and 1081344 are the
                    // same boundaries isInAttackZone and isInDefenseZone use.
                    hitInfo[1] = (coach.opponent.flags & 0x40) != 0 ? 622592 : 1081344;
                    break;
                case 65558:
                    pathDirty = true;
                    break;
                default:
                    break;
            }
        }
        return oldState;
    }

    // AI decision step; returns false when the current goal has been reached.
    public final boolean update()
    {
        // Each state either leaves result true or sets it false on arrival; handleEvent 102 then
        // puts the player into state 2.
        AppNHL2007 app = AppNHL2007.instance;
        Game game = (Game) layer;
        boolean result = true;
        boolean boost = false;
        // Team flag 0x40 means the team attacks toward smaller y. Every end, line and goal helper
        // flips on it, so attacksUp mirrors all comparisons below.
        boolean attacksUp = (team.flags & 0x40) != 0;
        // Bit 0x4000000 is set on both players once paired and cleared by the else branch on the
        // next call, so the marking logic runs on every other call.
        if ((flags & 0x4000000) == 0 && (flags & 0x10000000) == 0)
        {
            // A new mark is picked when none is held or the mark has the puck: first the
            // same-index opponent if active, then the opposing carrier, then the nearest opponent.
            if (mark == null || mark == game.puckCarrier)
            {
                Player2 opposite;
                if ((opposite = team.opponent.players[playerIndex]) != null && (opposite.flags & 0x400000) == 0
                        && (opposite.flags & 0x10000000) == 0)
                {
                    mark = opposite;
                    mark.mark = this;
                }
                else if (game.puckCarrier != null && game.puckCarrier.team == team.opponent)
                {
                    mark = game.puckCarrier;
                }
                else
                {
                    if (targetsDirty)
                    {
                        targetsDirty = false;
                        // findClosestPlayers fills neighbours and neighbourDistances nearest first. It
                        // runs only when targetsDirty is set, which move() sets every 2048 time
                        // units.
                        team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }
                    mark = neighbours[0];
                }
            }
            if (mark != null)
            {
                int larger;
                // Contact range is three times the larger radius. With both radii at 20480 it is
                // 61440, and a Manhattan distance within that sets contact flag 0x200000 on both
                // players.
                int range = ((larger = AppNHL2007.maxInt(radius, mark.radius)) << 1) + larger;
                if (AppNHL2007.absValue(posX - mark.posX) + AppNHL2007.absValue(posY - mark.posY) <= range)
                {
                    flags |= 0x200000;
                    mark.flags |= 0x200000;
                }
                else
                {
                    flags &= ~0x200000;
                    // The mark's contact bit is cleared only if it marks this player back, so a
                    // mark shared with a third player keeps the bit that player set.
                    if (this == mark.mark)
                    {
                        mark.flags &= ~0x200000;
                    }
                }
                flags |= 0x4000000;
                mark.flags |= 0x4000000;
            }
        }
        else
        {
            flags &= 0xfbffffff;
            if (mark != null)
            {
                mark.flags &= 0xfbffffff;
            }
        }
        // While game flag 0x200 is set and this is the controlled player, input drives it and the
        // AI step is skipped. A controlled player in 65552 without the puck, outside phase 65536,
        // hands control to the nearest free teammate.
        if ((game.flags & 0x200) != 0 && game.controlledPlayer == this)
        {
            if (state == 65552 && this != game.puckCarrier && game.phase != 65536)
            {
                game.setControlledPlayer(team.players[team.findNearestFree()]);
            }
            return true;
        }
        // Flag 0x8000000 in live play forces a simple routine: the carrier heads for the attack
        // goal with a held shot (actionStep 4), and anyone else leaves through event 10007 once
        // the puck has gone past the y value tested here.
        if ((flags & 0x8000000) != 0 && state != 1 && game.phase == 32)
        {
            if (game.puckCarrier == this)
            {
                // The pending action runs only while not behind the player's own goal; otherwise
                // the destination and shot request are set again first.
                if (actionStep != 0 && !isBehindOwnGoal())
                {
                    performAction();
                }
                else
                {
                    hitInfo[0] = attackGoal().posX;
                    hitInfo[1] = attackGoal().posY;
                    actionStep = 4;
                }
                return true;
            }
            if (attacksUp ? game.puck.posY < 1081344 : game.puck.posY > 622592)
            {
                handleEvent(null, 10007, null, 0);
                return true;
            }
        }
        // With settings[13] on, a player already in the attack zone whose destination lies on the
        // far side of its attack line, while the puck is still outside the zone, is sent to wait
        // in 65547.
        if (pathDirty && app.settings[13] != 0 && game.phase == 32 && zone == 0 && state != 65547
                && (attacksUp ? hitInfo[1] <= attackLineY() : hitInfo[1] >= attackLineY()) && isPuckOutsideZone())
        {
            setState(65547);
            return true;
        }
        switch (state)
        {
            // 65557 falls into case 1 with boost already on; state 1 itself boosts only with flag
            // 0x8000000.
            case 65557:
                boost = true;
            case 1:
                if (pathDirty)
                {
                    pathDirty = false;
                    resetScores();
                    scoreDirections(false, false);
                }
                // Arriving returns false, and event 102 then moves the player into state 2.
                if (atTarget())
                {
                    result = false;
                }
                else
                {
                    chooseDirection();
                    if (!boost)
                    {
                        boost = (flags & 0x8000000) != 0;
                    }
                }
                break;
            // Marking state: the designated second chaser goes for a loose puck; otherwise the
            // player stays near its mark and checks once in contact.
            case 8:
                if (chasePuck(true, true))
                {
                    break;
                }
                if (game.puckCarrier == this)
                {
                    team.updateTarget(playerIndex, slotIndex);
                    return true;
                }
                if ((flags & 0x200000) == 0)
                {
                    // radius >> 12 gives a small dead band: 20480 becomes 5. On each axis where
                    // the mark is off by more than that, the destination moves 16384 toward the
                    // mark.
                    int margin = radius >> 12;
                    if (pathDirty)
                    {
                        int x = posX;
                        int y = posY;
                        pathDirty = false;
                        resetScores();
                        if (mark == null)
                        {
                            // Without a mark there is nothing to follow, so returning false sends
                            // the player to state 2.
                            return false;
                        }
                        if (mark.posX + margin < posX)
                        {
                            x -= 16384;
                        }
                        else if (mark.posX - margin > posX)
                        {
                            x += 16384;
                        }
                        if (posY - margin < mark.posY)
                        {
                            y += 16384;
                        }
                        else if (posY + margin > mark.posY)
                        {
                            y -= 16384;
                        }
                        hitInfo[0] = x;
                        hitInfo[1] = y;
                        hitInfo[2] = depth;
                        scoreDirections(false, false);
                    }
                    chooseDirection();
                }
                else
                {
                    // In contact only a marked carrier can be checked, hence tryCheck(true).
                    tryCheck(true);
                }
                result = true;
                break;
            case 64:
            case 65546:
            case 65551:
            {
                // Picking up the puck here goes straight to the carrying state 65543.
                if (this == game.puckCarrier)
                {
                    setState(65543);
                    break;
                }
                if (pathDirty)
                {
                    pathDirty = false;
                    resetScores();
                    target = game.puck;
                    int frameTime = game.frameTime;
                    int[] velocity;
                    (velocity = game.scratchA)[0] = target.velX;
                    velocity[1] = target.velY;
                    int distanceX = AppNHL2007.absValue(target.posX - posX);
                    int distanceY = AppNHL2007.absValue(target.posY - posY);
                    int leadY = 0;
                    int leadX = 0;
                    // The destination leads the puck by one frame of its velocity on the longer
                    // axis, and on the shorter axis only if that gap is non-zero. With equal gaps
                    // only x leads, and with both gaps zero there is no lead.
                    if (distanceX > distanceY)
                    {
                        leadX = AppNHL2007.fixedMultiply(velocity[0], frameTime);
                        if (distanceY != 0)
                        {
                            leadY = AppNHL2007.fixedMultiply(velocity[1], frameTime);
                        }
                    }
                    else if (distanceX < distanceY)
                    {
                        if (distanceX != 0)
                        {
                            leadX = AppNHL2007.fixedMultiply(velocity[0], frameTime);
                        }
                        leadY = AppNHL2007.fixedMultiply(velocity[1], frameTime);
                    }
                    else if (distanceX != 0)
                    {
                        leadX = AppNHL2007.fixedMultiply(velocity[0], frameTime);
                    }
                    hitInfo[0] = target.posX + leadX;
                    hitInfo[1] = target.posY + leadY;
                    // Arrival marking makes the probe that reaches the puck win outright.
                    scoreDirections(true, false);
                }
                if (!atTarget())
                {
                    chooseDirection();
                }
                // Only 65551 also tries a check while chasing.
                if (state == 65551)
                {
                    tryCheck(false);
                }
                break;
            }
            // Entered through event 32768: the player skates to the teammate whose index that
            // event stored in actionStep. In phase 131072 everyone tracks the controlled player
            // instead.
            case 65536:
                if (pathDirty)
                {
                    resetScores();
                    pathDirty = false;
                    if (game.phase == 131072)
                    {
                        hitInfo[0] = game.controlledPlayer.posX;
                        hitInfo[1] = game.controlledPlayer.posY;
                    }
                    else
                    {
                        hitInfo[0] = team.players[actionStep].posX;
                        hitInfo[1] = team.players[actionStep].posY;
                    }
                    if (game.controlledPlayer == this && game.phase == 131072)
                    {
                        // walk the 16 points of the circle and pick a spot next to the closest one
                        int circleRadius = 114688;
                        // best starts at a very large value so the first circle point is always
                        // closer.
                        int best = 2147418112;
                        int[] point;
                        (point = game.scratchA)[0] = 425984 + circleRadius;
                        point[1] = 851968;
                        for (int step = 0; step < 16; step++)
                        {
                            boolean closer = false;
                            int distance;
                            if ((distance = AppNHL2007.absValue(posX - point[0]) + AppNHL2007.absValue(posY - point[1])) < best)
                            {
                                best = distance;
                                closer = true;
                            }
                            // The point is advanced before a closer match is stored, so each match
                            // records the next point on the circle rather than the one just
                            // measured.
                            point[0] = 425984 + AppNHL2007.fixedMultiply(circleRadius, AppNHL2007.fixedSin(1608 * (step + 1)))
                                    - AppNHL2007.fixedMultiply(circleRadius, AppNHL2007.fixedCos(1608 * (step + 1)));
                            point[1] = 851968 + AppNHL2007.fixedMultiply(circleRadius, AppNHL2007.fixedCos(1608 * (step + 1)))
                                    + AppNHL2007.fixedMultiply(circleRadius, AppNHL2007.fixedSin(1608 * (step + 1)));
                            if (closer)
                            {
                                hitInfo[0] = point[0];
                                hitInfo[1] = point[1];
                            }
                        }
                    }
                    else
                    {
                        // A destination within twice the radius is pushed diagonally away by 2 *
                        // radius on both axes, 40960 for radius 20480, so players do not stack on
                        // the teammate.
                        int dx = hitInfo[0] - posX;
                        int dy = hitInfo[1] - posY;
                        if (AppNHL2007.absValue(dx) + AppNHL2007.absValue(dy) < radius << 1)
                        {
                            if (dx < 0)
                            {
                                if (dy < 0)
                                {
                                    hitInfo[0] = hitInfo[0] - (radius << 1);
                                    hitInfo[1] = hitInfo[1] + (radius << 1);
                                }
                                else
                                {
                                    hitInfo[0] = hitInfo[0] + (radius << 1);
                                    hitInfo[1] = hitInfo[1] + (radius << 1);
                                }
                            }
                            else if (dy < 0)
                            {
                                hitInfo[0] = hitInfo[0] - (radius << 1);
                                hitInfo[1] = hitInfo[1] - (radius << 1);
                            }
                            else
                            {
                                hitInfo[0] = hitInfo[0] + (radius << 1);
                                hitInfo[1] = hitInfo[1] - (radius << 1);
                            }
                            // The skate group 6 frame is set only when not already in groups 6 or
                            // 7 and without flag 0x10000000.
                            if (currentFrame >> 3 != 6 && (flags & 0x10000000) == 0 && currentFrame >> 3 != 7)
                            {
                                setFrame(48 + (currentFrame & 7));
                            }
                        }
                    }
                    scoreDirections(false, false);
                }
                chooseDirection();
                break;
            case 65537:
                // After canCheck comes back, the 0x8000 set here is picked up by update(int),
                // which for state 65537 raises event 10002.
                if (canCheck)
                {
                    flags |= 0x8000;
                    canCheck = false;
                }
                break;
            case 65538:
                // Every 400 units a fighter picks a new move. A raised guard (frame 70 and up) is
                // dropped; otherwise a coin flip either raises the guard (0x20000) or swings
                // (0x8000) with the radius doubled to 40960 for reach.
                if (actionTimer <= 0)
                {
                    if (currentFrame >= 70)
                    {
                        flags &= ~0x20000;
                        radius = 20480;
                    }
                    else if ((app.nextRandom() & 1) == 0)
                    {
                        flags |= 0x20000;
                        radius = 20480;
                    }
                    else
                    {
                        flags |= 0x8000;
                        radius = 40960;
                    }
                    actionTimer = 400;
                }
                break;
            // The waiting states hand back to the coach while the puck is inside the zone line.
            // Otherwise they switch to 65547 and fall through to run it in the same call.
            case 65559:
            case 65560:
            case 65561:
                if (!isPuckOutsideZone() && (attacksUp ? game.puck.posY <= attackLineY() : game.puck.posY >= attackLineY()))
                {
                    team.updateTarget(playerIndex, slotIndex);
                    break;
                }
                setState(65547);
            case 65542:
            case 65547:
            {
                // chasePuck(true, false) lets only the team's nearestIndex player chase a loose
                // puck.
                if (chasePuck(true, false))
                {
                    break;
                }
                if (this == game.puckCarrier)
                {
                    // A carrier in 65547 already in the attack zone makes the team switch to state
                    // 2; otherwise the player starts carrying.
                    if (state == 65547 && isInAttackZone())
                    {
                        team.setState2(2);
                        break;
                    }
                    setState(65543);
                    break;
                }
                if (pathDirty)
                {
                    pathDirty = false;
                    resetScores();
                    // ignoreX makes only the y gap count, so any direction that closes it scores
                    // and the lateral spot is chosen separately below.
                    scoreDirections(false, true);
                    if (targetsDirty)
                    {
                        targetsDirty = false;
                        team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }
                    // An opponent counts as ahead when it is nearer the attack end than this
                    // player; the scan stops at the first one.
                    boolean opponentAhead = false;
                    for (int n = 0; n < 4 && !opponentAhead; n++)
                    {
                        if (neighbours[n] != null)
                        {
                            if (attacksUp)
                            {
                                if (neighbours[n].posY < posY)
                                {
                                    opponentAhead = true;
                                }
                            }
                            else if (neighbours[n].posY > posY)
                            {
                                opponentAhead = true;
                            }
                        }
                    }
                    // Flag 0x80 adds the separation scores so the skater drifts away from nearby
                    // opponents, but not in 65547.
                    if ((flags & 0x80) != 0 && opponentAhead && state != 65547)
                    {
                        addSeparationScores();
                    }
                    if (state == 65542)
                    {
                        // spread the skaters over three lanes along the blue line
                        int laneWidth = AppNHL2007.fixedMultiply(851968, 1365);
                        int left = 0;
                        int centre = 0;
                        int right = 0;
                        int counted = 0;
                        int lane = -1;
                        // Only players without flag 0x10000000 within the line-to-centre distance
                        // of the attack line are counted. Each is placed in lane 1 to 3 by how
                        // many lane edges its x reaches, for example x 300000 passes 0 and 283920
                        // and lands in lane 2.
                        for (int p = 0; p < team.playerCount; p++)
                        {
                            GameObject player;
                            if (!(player = team.players[p]).hasFlag(268435456)
                                    && AppNHL2007.absValue(player.posY - attackLineY()) <= AppNHL2007.absValue(attackLineY() - 851968))
                            {
                                counted++;
                                int laneOf = 0;
                                int edge = 0;
                                for (int l = 0; l < 3; l++)
                                {
                                    if (player.posX >= edge)
                                    {
                                        laneOf++;
                                    }
                                    edge += laneWidth;
                                }
                                switch (laneOf)
                                {
                                    case 1:
                                        left++;
                                        break;
                                    case 2:
                                        centre++;
                                        break;
                                    case 3:
                                        right++;
                                        break;
                                    default:
                                        break;
                                }
                                if (this == player)
                                {
                                    lane = laneOf;
                                }
                            }
                        }
                        // A crowded lane sends its own player elsewhere. With four counted and
                        // left 3, centre 1, right 0, the left surplus 2 meets half of 4, so a
                        // lane-1 player moves to lane 3, the emptier of the other two. The centre
                        // needs one more than half.
                        if (left - (centre + right) >= counted >> 1 && lane == 1)
                        {
                            if (centre > right)
                            {
                                lane = 3;
                            }
                            else
                            {
                                lane = 2;
                            }
                        }
                        else if (centre - (left + right) >= (counted >> 1) + 1 && lane == 2)
                        {
                            if (left > right)
                            {
                                lane = 3;
                            }
                            else
                            {
                                lane = 1;
                            }
                        }
                        else if (right - (left + centre) >= counted >> 1 && lane == 3)
                        {
                            if (left > centre)
                            {
                                lane = 2;
                            }
                            else
                            {
                                lane = 1;
                            }
                        }
                        if (lane != -1)
                        {
                            int laneStart = 0;
                            int l = 1;
                            while (l < lane)
                            {
                                l++;
                                laneStart += laneWidth;
                            }
                            // The destination is the middle of the chosen lane, for lane 2 that is
                            // 283920 + 141960 = 425880.
                            hitInfo[0] = laneStart + (laneWidth >> 1);
                        }
                        // Already near the lane in x and on the line in y, the player keeps its
                        // current x so it does not shuffle.
                        if (AppNHL2007.absValue(hitInfo[0] - posX) <= 61440 && AppNHL2007.absValue(posY - attackLineY()) <= 16384)
                        {
                            hitInfo[0] = posX;
                        }
                    }
                }
                if (!atTarget())
                {
                    if (state == 65542)
                    {
                        // On the line, a held x means the job is done and the state resets.
                        // Otherwise the destination y is pinned to the current y, so only sideways
                        // movement is scored.
                        if (AppNHL2007.absValue(posY - attackLineY()) <= 16384)
                        {
                            if (hitInfo[0] == posX)
                            {
                                setState(2);
                                result = false;
                                break;
                            }
                            hitInfo[1] = posY;
                            chooseDirection();
                            result = true;
                        }
                    }
                    else if (state == 65547 && (attacksUp && posY > attackLineY() || !attacksUp && posY < attackLineY()))
                    {
                        setState(2);
                        result = false;
                        break;
                    }
                    chooseDirection();
                    int[] position;
                    (position = game.scratchA)[0] = posX;
                    position[1] = posY;
                    position[2] = depth;
                    if (isInAttackZone() && state == 65547 && AppNHL2007.dotProduct(position, hitInfo) > 409600)
                    {
                        boost = true;
                    }
                    break;
                }
                // When the wait ends with no teammate available, the coach is told with event
                // 10009.
                if (state == 65547 && team.countAvailable() == 0)
                {
                    team.handleEvent(null, 10009, null, 0);
                }
                result = false;
                break;
            }
            case 65543:
            {
                // Carrying state: the player drives toward the attack goal, requests a shot when
                // in range, and on a neighbour refresh may switch to the hold states 65544 or
                // 65545.
                boolean clearAhead = true;
                if (this != game.puckCarrier)
                {
                    if (game.phase != 65536)
                    {
                        team.updateTarget(playerIndex, slotIndex);
                    }
                    else if (chasePuck(false, false))
                    {
                        break;
                    }
                }
                if (performAction())
                {
                    break;
                }
                // The range test uses the x distance from 425984 and the y distance from the goal
                // line. If fixedMultiply scales by 4096, a point 266240 straight out is exactly at
                // the limit, because 266240 squared >> 12 is 17305600.
                int dx = posX - 425984;
                int dy = posY - attackGoalY();
                int absX = dx < 0 ? -dx : dx;
                int absY = dy < 0 ? -dy : dy;
                boolean inShootingRange = !isBehindAttackGoal()
                        && AppNHL2007.fixedMultiply(absX, absX) + AppNHL2007.fixedMultiply(absY, absY) <= 17305600;
                int lineDy;
                int absLine = (lineDy = posY - attackEndY()) < 0 ? -lineDy : lineDy;
                if (absX != 0)
                {
                    // The angle limit allows x up to 3.75 times (15360 / 4096) the y distance to
                    // the end line, so shallow angles near the boards fail.
                    inShootingRange &= absX < AppNHL2007.fixedMultiply(15360, absLine);
                }
                // The scan stops early at the first opponent with flag 0x10000000 outside its
                // crease, which also counts as a shooting chance. Any other opponent nearer the
                // attack end marks the way as blocked.
                if (targetsDirty && !inShootingRange)
                {
                    targetsDirty = false;
                    team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    int n = 0;
                    while (true)
                    {
                        if (n < 4)
                        {
                            Player2 opponent;
                            if ((opponent = neighbours[n]) == null)
                            {
                                n++;
                                continue;
                            }
                            if ((opponent.flags & 0x10000000) == 0)
                            {
                                if (clearAhead)
                                {
                                    if (attacksUp)
                                    {
                                        if (opponent.posY < posY)
                                        {
                                            clearAhead = false;
                                        }
                                    }
                                    else if (opponent.posY > posY)
                                    {
                                        clearAhead = false;
                                    }
                                }
                                n++;
                                continue;
                            }
                            if (opponent.isInOwnCrease())
                            {
                                n++;
                                continue;
                            }
                            inShootingRange = true;
                        }
                        // Open ice in front keeps the player carrying. Otherwise non-forwards go
                        // to 65545 when the coach state is not 1 or the slot's position is 6, and
                        // everyone else goes to 65544.
                        if (clearAhead && !isBehindAttackGoal())
                        {
                            break;
                        }
                        Coach coach;
                        if (!(coach = team).isForward(slotIndex) && (coach.state != 1 || coach.formation.position[slotIndex] == 6))
                        {
                            setState(65545);
                            break;
                        }
                        setState(65544);
                        break;
                    }
                }
                // The destination is reset to the goal mouth on every call, regardless of the
                // branches above.
                hitInfo[0] = 425984;
                hitInfo[1] = attackGoalY();
                resetScores();
                scoreDirections(false, false);
                if (isInAttackZone())
                {
                    if (inShootingRange)
                    {
                        // actionStep 2 makes the next performAction press shoot, and the call
                        // after that releases it.
                        actionStep = 2;
                    }
                }
                else
                {
                    boost = true;
                }
                if (atTarget())
                {
                    result = false;
                    break;
                }
                chooseDirection();
                break;
            }
            case 65544:
            case 65545:
            {
                // Hold states: the carrier waits out holdTimer, then chooses between shooting,
                // passing, skating on or side-stepping. 65545 is the defensive variant, which only
                // passes or shoots once holdTimer has gone negative.
                Player2 mate = null;
                boolean shooting = false;
                boolean passing = false;
                boolean marked = (flags & 0x200000) != 0;
                boolean skateOn = false;
                boolean supportDrive = false;
                boolean sideStep = false;
                boolean defensive = state == 65545;
                boolean opponentAhead = false;
                if (this != game.puckCarrier)
                {
                    if (game.phase != 65536)
                    {
                        team.updateTarget(playerIndex, slotIndex);
                    }
                    else if (chasePuck(false, false))
                    {
                        break;
                    }
                }
                holdTimer -= game.frameTime;
                if (performAction())
                {
                    break;
                }
                int dx = posX - 425984;
                int dy = posY - attackEndY();
                int absX = dx < 0 ? -dx : dx;
                int absY = dy < 0 ? -dy : dy;
                // On a neighbour refresh, an opposing goalie without flag 0x10000000, or one with
                // it that is out of its crease, zeroes holdTimer and ends this call early.
                if (targetsDirty)
                {
                    targetsDirty = false;
                    team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    Player2 goalie;
                    if ((goalie = team.opponent.players[5]) != null
                            && ((goalie.flags & 0x10000000) == 0 || (goalie.flags & 0x10000000) != 0 && !goalie.isInOwnCrease()))
                    {
                        holdTimer = 0;
                        break;
                    }
                }
                if (!defensive)
                {
                    // The same shooting-range and angle test as in 65543, but with y measured from
                    // the end line; passing it ends the hold at once.
                    if (holdTimer > 0 && !isBehindAttackGoal() && AppNHL2007.fixedMultiply(absX, absX) + AppNHL2007.fixedMultiply(absY, absY) <= 17305600
                            && absX < AppNHL2007.fixedMultiply(15360, absY))
                    {
                        holdTimer = 0;
                    }
                    if (holdTimer <= 0 || marked)
                    {
                        if (isInAttackZone())
                        {
                            if (!isBehindAttackGoal())
                            {
                                hitInfo[0] = 425984;
                                hitInfo[1] = attackEndY();
                                // At random the shot is held (step 4) or tapped (step 2); while
                                // team.state is 1 it is always tapped.
                                if ((app.nextRandom() & 1) != 0 && team.state != 1)
                                {
                                    actionStep = 4;
                                }
                                else
                                {
                                    actionStep = 2;
                                }
                                shooting = true;
                            }
                            else
                            {
                                // Behind the goal the player looks for the first teammate not also
                                // behind it and aims there.
                                if (targetsDirty)
                                {
                                    targetsDirty = false;
                                    team.findClosestPlayers(team, this, null, neighbours, neighbourDistances);
                                    int n;
                                    for (n = 0; n < 4 && ((mate = neighbours[n]) == null || mate.isBehindAttackGoal()); n++)
                                    {
                                    }
                                    if (mate != null && n != 4)
                                    {
                                        hitInfo[0] = mate.posX;
                                        hitInfo[1] = mate.posY;
                                    }
                                }
                                // Under pressure the player passes to the coach's passTarget if
                                // that player is not behind the goal, otherwise skates out 16384
                                // toward the middle and shoots.
                                if (marked)
                                {
                                    int receiver;
                                    Player2 receiverPlayer;
                                    if ((receiver = team.passTarget) != -1 && (receiverPlayer = team.players[receiver]) != null
                                            && !receiverPlayer.isBehindAttackGoal())
                                    {
                                        flags |= 0x20000;
                                        passing = true;
                                        actionStep = 1;
                                    }
                                    if (!passing)
                                    {
                                        hitInfo[0] = 425984;
                                        if (attacksUp)
                                        {
                                            hitInfo[1] = posY - 16384;
                                        }
                                        else
                                        {
                                            hitInfo[1] = posY + 16384;
                                        }
                                        skateOn = true;
                                        actionStep = 2;
                                    }
                                }
                            }
                        }
                        else
                        {
                            int mateState = 0;
                            if (marked)
                            {
                                // Teammates are scanned from the last index down. The first one
                                // without flag 0x10000000, not in contact and strictly ahead in
                                // the attack direction becomes the pass target.
                                int p = team.playerCount - 1;
                                while (p >= 0)
                                {
                                    GameObject player;
                                    if (((player = team.players[p]).flags & 0x10000000) != 0
                                            || (player.flags & 0x200000) != 0
                                            || (!attacksUp || player.posY >= posY) && (attacksUp || player.posY <= posY))
                                    {
                                        p--;
                                        continue;
                                    }
                                    hitInfo[0] = player.posX;
                                    hitInfo[1] = player.posY;
                                    passing = true;
                                    actionStep = 1;
                                    break;
                                }
                                if (!passing)
                                {
                                    // Without a pass the carrier cuts to the side away from its
                                    // mark: 409600 and 442368 are 425984 minus and plus 16384.
                                    if (mark.posX - posX > 0)
                                    {
                                        hitInfo[0] = 409600;
                                    }
                                    else
                                    {
                                        hitInfo[0] = 442368;
                                    }
                                    // With no boost left the carrier skates on with a tap shot
                                    // request; otherwise it boosts past the mark.
                                    if (boostEnergy <= 0 && (flags & 0x100000) == 0)
                                    {
                                        skateOn = true;
                                        actionStep = 2;
                                    }
                                    else
                                    {
                                        boost = true;
                                    }
                                }
                            }
                            else
                            {
                                int p = 0;
                                // The loop assigns mate before each test and resets it to null
                                // when moving on, so mate stays null when no teammate is in 65559
                                // or 65560.
                                for (; p < team.playerCount && (mateState = (mate = team.players[p]).state) != 65560 && mateState != 65559; mate = null, p++)
                                {
                                }
                                // A teammate in 65560 starts a drive to the end line. In the
                                // attack half, unless tactic is 1, the carrier also steps 16384 to
                                // a random side with a held shot.
                                if (mate != null && mateState == 65560)
                                {
                                    supportDrive = true;
                                    hitInfo[0] = 425984;
                                    hitInfo[1] = attackEndY();
                                    if (isInAttackHalf() && team.tactic != 1)
                                    {
                                        if ((app.nextRandom() & 1) != 0)
                                        {
                                            hitInfo[0] = posX - 16384;
                                        }
                                        else
                                        {
                                            hitInfo[0] = posX + 16384;
                                        }
                                        sideStep = true;
                                        actionStep = 4;
                                    }
                                }
                                if (!supportDrive)
                                {
                                    // A teammate waiting in 65559 who is also the coach's
                                    // passTarget gets the pass.
                                    if (mate != null && team.passTarget != -1 && mateState == 65559 && mate == team.players[team.passTarget])
                                    {
                                        flags |= 0x20000;
                                        passing = true;
                                        actionStep = 1;
                                    }
                                    // findOpenTeammate finding someone raises the pass flag, and
                                    // actionStep 3 then waits for it to be consumed.
                                    if (!passing && findOpenTeammate() != -1)
                                    {
                                        flags |= 0x20000;
                                        actionStep = 3;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (holdTimer < 0)
                {
                    // The defensive hold acts only after holdTimer goes negative: pass if the
                    // coach has a target, else shoot when in the zone and not behind the goal.
                    if (team.passTarget != -1)
                    {
                        flags |= 0x20000;
                        passing = true;
                        actionStep = 1;
                    }
                    if (!passing && isInAttackZone() && !isBehindAttackGoal())
                    {
                        hitInfo[0] = 425984;
                        hitInfo[1] = attackEndY();
                        app.nextRandom();
                        actionStep = 4;
                        shooting = true;
                    }
                }
                // With nothing chosen the carrier keeps skating: toward the slot between line and
                // end line inside the zone, 16384 up-ice outside it, or 16384 back out when behind
                // the goal.
                if (!shooting && !passing && !supportDrive)
                {
                    if (!isBehindAttackGoal())
                    {
                        hitInfo[0] = 425984;
                        if (isInAttackZone())
                        {
                            // Java's + binds tighter than >>, so this is the midpoint; for an
                            // up-attacking team with radius 20480 it is (659456 + 229376) >> 1 =
                            // 444416.
                            hitInfo[1] = attackLineY() + attackEndY() >> 1;
                        }
                        else if (attacksUp)
                        {
                            hitInfo[1] = posY - 16384;
                        }
                        else
                        {
                            hitInfo[1] = posY + 16384;
                        }
                    }
                    else
                    {
                        hitInfo[0] = posX;
                        if (attacksUp)
                        {
                            hitInfo[1] = posY + 16384;
                        }
                        else
                        {
                            hitInfo[1] = posY - 16384;
                        }
                    }
                }
                resetScores();
                // While just skating, x is ignored in scoring so only progress along the ice
                // counts.
                scoreDirections(false, !shooting && !passing && !skateOn);
                if (defensive)
                {
                    // neighbours was refreshed from opponents above or behind the goal, so this
                    // scan reads whatever the last refresh stored.
                    for (int n = 0; n < 4 && !opponentAhead; n++)
                    {
                        if (attacksUp)
                        {
                            if (neighbours[n].posY < posY)
                            {
                                opponentAhead = true;
                            }
                        }
                        else if (neighbours[n].posY > posY)
                        {
                            opponentAhead = true;
                        }
                    }
                }
                // A defensive carrier with flag 0x80 and an opponent ahead steers by the attack
                // heuristics; a support drive without a side step avoids opponents instead.
                if ((flags & 0x80) != 0 && !shooting && !passing && !supportDrive && defensive && opponentAhead
                        && !shooting && !passing)
                {
                    addAttackScores();
                }
                else if (supportDrive && !sideStep)
                {
                    addSeparationScores();
                }
                if (!atTarget())
                {
                    chooseDirection();
                }
                else if (supportDrive)
                {
                    result = false;
                }
                // A spent hold timer is re-rolled to 0..4607. An attacking hold with team.state 1
                // halves it to 0..2303; all others add 2048, giving 2048..6655.
                if (holdTimer < 0)
                {
                    holdTimer = (app.nextRandom() & 0x7fffffff) % 4608;
                    if (!defensive && team.state == 1)
                    {
                        holdTimer >>= 1;
                        break;
                    }
                    holdTimer += 2048;
                }
                break;
            }
            // Zone-defence state for indices 3 and 4: it builds a box around the puck widened by
            // nearby opponents, then places the player to one side of it between the puck and the
            // defence line.
            case 65548:
            {
                if (chasePuck(true, true))
                {
                    break;
                }
                if (this == game.puckCarrier)
                {
                    setState(65543);
                    break;
                }
                if (pathDirty)
                {
                    int[] box = game.scratchB;
                    int inside = 0;
                    pathDirty = false;
                    resetScores();
                    if (targetsDirty)
                    {
                        targetsDirty = false;
                        team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }
                    // The box starts as the puck's width. In y it spans from 229376 beyond the
                    // player to the zone line at 1081344 for an up-attacking team, or from 622592
                    // to 229376 past the player otherwise.
                    box[0] = game.puck.posX - game.puck.radius;
                    box[2] = game.puck.posX + game.puck.radius;
                    box[1] = attacksUp ? posY - 229376 : 622592;
                    box[3] = attacksUp ? 1081344 : posY + 229376;
                    // When the puck is deep in the attack zone the box reaches the end of the rink
                    // on that side.
                    if (attacksUp ? game.puck.posY < 622592 : game.puck.posY > 1081344)
                    {
                        if (attacksUp)
                        {
                            box[1] = 229376;
                        }
                        else
                        {
                            box[3] = 1474560;
                        }
                    }
                    // deepest starts at the far box edge and keeps the opponent y nearest the own
                    // end, used below to decide whether opponents are behind the puck.
                    int deepest = box[attacksUp ? 1 : 3];
                    for (int n = 0; n < 4; n++)
                    {
                        boolean within = false;
                        Player2 opponent;
                        if ((opponent = neighbours[n]) != null)
                        {
                            if (opponent.posY > box[1] && opponent.posY < box[3])
                            {
                                within = true;
                                inside++;
                            }
                            if (attacksUp ? opponent.posY > deepest : opponent.posY < deepest)
                            {
                                deepest = opponent.posY;
                            }
                            if (within)
                            {
                                if (opponent.posX - opponent.radius < box[0])
                                {
                                    box[0] = opponent.posX - opponent.radius;
                                }
                                if (opponent.posX + opponent.radius > box[2])
                                {
                                    box[2] = opponent.posX + opponent.radius;
                                }
                            }
                        }
                    }
                    boolean opponentsBeyondPuck;
                    if (attacksUp)
                    {
                        opponentsBeyondPuck = deepest < game.puck.posY;
                    }
                    else
                    {
                        opponentsBeyondPuck = deepest > game.puck.posY;
                    }
                    if (inside != 0 && (game.puckCarrier == null || game.puckCarrier.team != team))
                    {
                        int boxWidth = box[2] - box[0];
                        int depthY = opponentsBeyondPuck ? deepest : game.puck.posY;
                        hitInfo[1] = defenseLineY() + (depthY - defenseLineY() >> 2);
                        // Index 3 takes the point a quarter in from the box's left edge and the
                        // other index a quarter in from the right.
                        if (playerIndex == 3)
                        {
                            hitInfo[0] = box[0] + (boxWidth >> 2);
                        }
                        else
                        {
                            hitInfo[0] = box[2] - (boxWidth >> 2);
                        }
                        // With two or more opponents inside, the player keeps at least 2 * radius
                        // clear of the puck x on the open side.
                        if (inside > 1)
                        {
                            if (box[0] >= game.puck.posX - radius && hitInfo[0] < game.puck.posX + (radius << 1))
                            {
                                hitInfo[0] = game.puck.posX + (radius << 1);
                            }
                            else if (box[2] <= game.puck.posX + radius && hitInfo[0] > game.puck.posX - (radius << 1))
                            {
                                hitInfo[0] = game.puck.posX - (radius << 1);
                            }
                        }
                        // A carrier within 114688 of the defence line draws the player on the
                        // puck's side to its edge, and halfway toward the puck in y.
                        if (game.puckCarrier != null && AppNHL2007.absValue(defenseLineY() - game.puck.posY) <= 114688)
                        {
                            if (game.puck.posX <= 425984 && playerIndex == 3)
                            {
                                hitInfo[0] = game.puck.posX - radius;
                                hitInfo[1] += game.puck.posY - defenseLineY() >> 1;
                            }
                            else if (game.puck.posX > 425984 && playerIndex == 4)
                            {
                                hitInfo[0] = game.puck.posX + radius;
                                hitInfo[1] += game.puck.posY - defenseLineY() >> 1;
                            }
                        }
                    }
                    else
                    {
                        // Without opponents inside, the player sits halfway between the puck and
                        // the defence line in y. x stays put while 212992 to 298189 from the puck,
                        // else moves 212992 off it, clamped to 170394 or 681574.
                        hitInfo[1] = game.puck.posY + (defenseLineY() - game.puck.posY >> 1);
                        if (playerIndex == 3)
                        {
                            if (AppNHL2007.absValue(hitInfo[0] - game.puck.posX) > 212992
                                    && AppNHL2007.absValue(hitInfo[0] - game.puck.posX) < 298189)
                            {
                                hitInfo[0] = posX;
                            }
                            else
                            {
                                hitInfo[0] = AppNHL2007.maxInt(game.puck.posX - 212992, 170394);
                            }
                        }
                        else if (AppNHL2007.absValue(hitInfo[0] - game.puck.posX) > 212992
                                && AppNHL2007.absValue(hitInfo[0] - game.puck.posX) < 298189)
                        {
                            hitInfo[0] = posX;
                        }
                        else
                        {
                            hitInfo[0] = AppNHL2007.minInt(game.puck.posX + 212992, 681574);
                        }
                    }
                    // Boost when the carrier is nearer the defence line than this player and still
                    // at least 114688 away in y.
                    if (game.puckCarrier != null && AppNHL2007.absValue(game.puckCarrier.posY - defenseLineY()) < AppNHL2007.absValue(posY - defenseLineY())
                            && AppNHL2007.absValue(game.puckCarrier.posY - posY) >= 114688)
                    {
                        boost = true;
                    }
                    // With the puck deep in the attack zone the target y is held to at most 57344
                    // past the attack line, then pulled a further quarter of the puck's distance
                    // from that line.
                    if (attacksUp ? game.puck.posY < 622592 : game.puck.posY > 1081344)
                    {
                        int pull = AppNHL2007.absValue(game.puck.posY - attackLineY()) >> 2;
                        if (attacksUp)
                        {
                            hitInfo[1] = AppNHL2007.minInt(hitInfo[1], attackLineY() + 57344);
                            hitInfo[1] -= pull;
                        }
                        else
                        {
                            hitInfo[1] = AppNHL2007.maxInt(hitInfo[1], attackLineY() - 57344);
                            hitInfo[1] += pull;
                        }
                    }
                    scoreDirections(false, false);
                }
                if (atTarget())
                {
                    stop();
                }
                else
                {
                    chooseDirection();
                }
                tryCheck(false);
                break;
            }
            case 65549:
            {
                if (chasePuck(true, true))
                {
                    break;
                }
                if (game.puckCarrier == this)
                {
                    team.updateTarget(playerIndex, slotIndex);
                    return false;
                }
                if (pathDirty)
                {
                    Player2 carrier = null;
                    // Own roleCounts[2] minus the opponent's roleCounts[0]. At zero or above,
                    // arrival marking is turned on when scoring.
                    int defenderSurplus = team.roleCounts[2] - team.opponent.roleCounts[0];
                    boolean carrierUpdated = false;
                    int formation;
                    // The formation table comes from tactics 15 or 16 by tactic level, or else 17
                    // or 18 depending on whether roleCounts[2] exceeds 3.
                    if (team.engagements >= 1)
                    {
                        formation = team.engagements <= 1 ? Coach.readTeamByte(team.slotTactics[15]) : Coach.readTeamByte(team.slotTactics[16]);
                    }
                    else
                    {
                        formation = team.roleCounts[2] > 3 ? Coach.readTeamByte(team.slotTactics[17]) : Coach.readTeamByte(team.slotTactics[18]);
                    }
                    pathDirty = false;
                    resetScores();
                    // At most one neighbour refresh per call: the carrier's, which also includes
                    // this team's goalie when it has flag 0x10000000, takes priority over this
                    // player's own.
                    if (game.puckCarrier != null && (carrier = game.puckCarrier).targetsDirty)
                    {
                        carrier.targetsDirty = false;
                        Player2 goalie = team.players[5];
                        carrier.team.findClosestPlayers(team, carrier, (goalie.flags & 0x10000000) != 0 ? goalie : null, carrier.neighbours, carrier.neighbourDistances);
                        carrierUpdated = true;
                    }
                    if (targetsDirty && !carrierUpdated)
                    {
                        targetsDirty = false;
                        team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }
                    hitInfo[0] = 425984;
                    // Lineup entries step 11 << 12 = 45056 units each, so entry 2 puts the player
                    // 90112 right of 425984.
                    hitInfo[0] += Coach.readLineupEntry(formation, playerIndex) * 11 << 12;
                    if (attacksUp)
                    {
                        // y starts one step plus a radius in front of the own end line and moves
                        // out by the role entry in the same 45056-unit steps.
                        hitInfo[1] = defenseEndY() - 16384 - radius;
                        hitInfo[1] -= Coach.readRoleEntry(formation, playerIndex) * 11 << 12;
                    }
                    else
                    {
                        hitInfo[1] = defenseEndY() + 16384 + radius;
                        hitInfo[1] += Coach.readRoleEntry(formation, playerIndex) * 11 << 12;
                    }
                    boolean covering = false;
                    for (int n = 0; !covering && n < 4; n++)
                    {
                        // Only the carrier's single nearest defender (n 0) goes straight at the
                        // puck; that ends the loop.
                        if (carrier != null && carrier.neighbours[n] == this && n < 1)
                        {
                            hitInfo[0] = game.puck.posX;
                            hitInfo[1] = game.puck.posY;
                            covering = true;
                        }
                        else
                        {
                            Player2 opponent;
                            if ((opponent = neighbours[n]) != null && opponent.isInAttackZone())
                            {
                                int offsetX = opponent.posX - posX;
                                int offsetY = opponent.posY - posY;
                                // Other opponents in this team's end pull the spot toward them:
                                // half of the offset for the mark, a quarter for the rest. A mark
                                // 40000 to the right adds 20000.
                                hitInfo[0] += opponent == mark ? offsetX >> 1 : offsetX >> 2;
                                hitInfo[1] += opponent == mark ? offsetY >> 1 : offsetY >> 2;
                            }
                        }
                    }
                    scoreDirections(defenderSurplus > -1, false);
                }
                if (atTarget())
                {
                    stop();
                }
                else
                {
                    chooseDirection();
                }
                tryCheck(false);
                break;
            }
            case 65552:
            {
                // goalie
                boolean planned = false;
                boolean crouch = false;
                boolean moving = false;
                int plan = -1;
                // crease holds the own goal's bounds as left, top, right, bottom.
                int[] crease = ownGoal().bounds;
                // Goalie sub-steps from earlier calls run first; done ends this call, while plan 4
                // skips plan selection and goes straight to covering.
                if (actionStep != 0)
                {
                    boolean done = false;
                    switch (actionStep)
                    {
                        case 1:
                            break;
                        case 2:
                        {
                            // While the facing is one of the three pointing toward the own goal,
                            // the goalie turns by aiming one step ahead; once facing elsewhere it
                            // raises the pass flag and finishes.
                            boolean facingOut;
                            if (attacksUp)
                            {
                                facingOut = (currentFrame & 7) == 4 || (currentFrame & 7) == 3 || (currentFrame & 7) == 5;
                            }
                            else
                            {
                                facingOut = (currentFrame & 7) == 0 || (currentFrame & 7) == 1 || (currentFrame & 7) == 7;
                            }
                            if (facingOut)
                            {
                                computeProbePoint(attacksUp ? 0 : 4);
                                hitInfo[0] = probePoint[0];
                                hitInfo[1] = probePoint[1];
                                break;
                            }
                            flags |= 0x20000;
                            actionStep = 0;
                            done = true;
                            break;
                        }
                        case 3:
                            if (this != game.puckCarrier)
                            {
                                actionStep = 0;
                                break;
                            }
                            // A goalie holding the puck moves on to its shot step when its own
                            // roleCounts[2] is positive and the opponent's roleCounts[0] is zero,
                            // or when settings[13] is off and that count is zero; otherwise it
                            // stands still.
                            if (team.roleCounts[2] > 0 && team.opponent.roleCounts[0] <= 0
                                    || app.settings[13] == 0 && team.opponent.roleCounts[0] <= 0)
                            {
                                actionStep = 2;
                            }
                            else
                            {
                                stop();
                            }
                            done = true;
                            break;
                        case 4:
                            // Once the puck is at or past the own end line the chase ends and the
                            // goalie goes back to covering.
                            if (attacksUp ? game.puck.posY >= defenseEndY() : game.puck.posY <= defenseEndY())
                            {
                                plan = 4;
                                break;
                            }
                            // A goalie chasing a loose puck keeps actionStep 4 only while
                            // chasePuck succeeds and opponent roleCounts[0] is zero.
                            if (chasePuck(false, false) && team.opponent.roleCounts[0] <= 0)
                            {
                                done = true;
                                break;
                            }
                            actionStep = 0;
                            break;
                        case 5:
                        {
                            int distanceX = AppNHL2007.absValue(game.puck.posX - ownGoal().posX);
                            int distanceY = AppNHL2007.absValue(game.puck.posY - ownGoal().posY);
                            // The close-chase step continues only while the puck is in front of
                            // the end line and within 122880 in y and 81920 in x of the own goal.
                            if ((attacksUp ? game.puck.posY < defenseEndY() : game.puck.posY > defenseEndY()) && distanceY < 122880 && distanceX < 81920)
                            {
                                if (chasePuck(true, false) && team.opponent.roleCounts[0] <= 0)
                                {
                                    break;
                                }
                                actionStep = 0;
                                break;
                            }
                            plan = 4;
                            break;
                        }
                        default:
                            actionStep = 0;
                            done = true;
                            break;
                    }
                    if (done)
                    {
                        break;
                    }
                }
                if (pathDirty)
                {
                    pathDirty = false;
                    resetScores();
                    // Plans: 0 pass out, 1 hold the puck crouched, 2 and 3 go for a slow loose
                    // puck, 4 cover the angle.
                    if (plan == -1)
                    {
                        int theirs = team.opponent.roleCounts[0];
                        int ours = team.roleCounts[2];
                        if (theirs == 0 && ours == 0)
                        {
                            if (game.puckCarrier == this)
                            {
                                if (app.settings[13] == 0 && team.passTarget <= -1)
                                {
                                    plan = 1;
                                }
                                else
                                {
                                    if (team.passTarget > -1 && !team.players[team.passTarget].isInDefenseZone())
                                    {
                                        team.players[team.passTarget].handleEvent(null, 10008, null, 0);
                                    }
                                    plan = 0;
                                }
                            }
                            else
                            {
                                boolean close = false;
                                // With no players counted on either side, the puck is close when
                                // past the end line without game flag 0x2000, or within half of
                                // the end-to-line distance and between x 212992 and 638976.
                                if ((attacksUp ? game.puck.posY >= defenseEndY() : game.puck.posY <= defenseEndY())
                                        && (game.flags & 0x2000) == 0)
                                {
                                    close = true;
                                }
                                if (!close && (attacksUp ? game.puck.posY >= defenseEndY() - (defenseLineY() - defenseEndY() >> 1)
                                        : game.puck.posY <= defenseEndY() + (defenseEndY() - defenseLineY() >> 1)) && game.puck.posX <= 638976
                                        && game.puck.posX >= 212992)
                                {
                                    close = true;
                                }
                                plan = close ? 3 : 4;
                            }
                        }
                        else if (theirs == 0)
                        {
                            // With only own players counted, the goalie passes if it has the puck,
                            // goes for a loose puck when it is the team's nearest and game flag
                            // 0x2000 is off, and covers otherwise.
                            if (game.puckCarrier == this)
                            {
                                plan = 0;
                            }
                            else if (game.puckCarrier == null)
                            {
                                if (team.nearestIndex == playerIndex && (game.flags & 0x2000) == 0)
                                {
                                    plan = 2;
                                }
                                else
                                {
                                    plan = 4;
                                }
                            }
                            else
                            {
                                plan = 4;
                            }
                        }
                        else if (game.puckCarrier == this)
                        {
                            if (ours != 0 && ours - theirs > -2)
                            {
                                boolean threatened = false;
                                int threatRange = radius << 1;
                                if (targetsDirty)
                                {
                                    targetsDirty = false;
                                    team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                                }
                                // Distances are checked from index 3 down to 0; any neighbour
                                // closer than twice the radius, 40960 for radius 20480, counts as
                                // a threat and the goalie holds instead of passing.
                                int n = 3;
                                for (; !threatened && n >= 0; threatened = neighbourDistances[n] < threatRange, n--)
                                {
                                }
                                plan = threatened ? 1 : 0;
                            }
                            else
                            {
                                plan = 1;
                            }
                        }
                        else if (game.puckCarrier != null)
                        {
                            plan = 4;
                        }
                        else
                        {
                            // A loose puck within 122880 in y and 81920 in x of the own goal is
                            // worth leaving the crease for.
                            int distanceX = AppNHL2007.absValue(game.puck.posX - ownGoal().posX);
                            int distanceY = AppNHL2007.absValue(game.puck.posY - ownGoal().posY);
                            plan = distanceY < 122880 && distanceX < 81920 ? 2 : 4;
                        }
                    }
                    switch (plan)
                    {
                        case 0:
                            // The first pass call aims at the coach's passTarget, or 32768
                            // straight up-ice, and waits 1000 units of actionTimer before the next
                            // step.
                            if (actionStep == 0)
                            {
                                if (team.passTarget > -1)
                                {
                                    hitInfo[0] = team.players[team.passTarget].posX;
                                    hitInfo[1] = team.players[team.passTarget].posY;
                                    hitInfo[2] = team.players[team.passTarget].depth;
                                }
                                else
                                {
                                    hitInfo[1] = attacksUp ? posY - 32768 : posY + 32768;
                                    hitInfo[0] = posX;
                                }
                                actionStep = 1;
                                actionTimer = 1000;
                                break;
                            }
                            // After the wait, with settings[13] off and no own roleCounts[2], the
                            // goalie keeps holding; otherwise step 2 moves it to the shot request.
                            if (actionStep == 1 && actionTimer <= 0)
                            {
                                if (app.settings[13] == 0 && team.roleCounts[2] <= 0)
                                {
                                    actionStep = 3;
                                    crouch = true;
                                    break;
                                }
                                actionStep = 2;
                            }
                            break;
                        case 1:
                            actionStep = 3;
                            crouch = true;
                            break;
                        case 2:
                        case 3:
                        {
                            int speedX;
                            int speedY;
                            // Velocity components are shifted to whole units before squaring. For
                            // example, velX 409600 gives 100, and 100 * 100 = 10000 is under
                            // 15850, so the puck is slow enough to chase unless this goalie shot
                            // it last.
                            if ((speedX = AppNHL2007.absValue(game.puck.velX) >> 12) * speedX
                                    + (speedY = AppNHL2007.absValue(game.puck.velY) >> 12) * speedY < 15850 && this != game.lastShooter)
                            {
                                actionStep = plan == 2 ? 4 : 5;
                                boolean inFront = true;
                                if (attacksUp)
                                {
                                    if (game.puck.posY < defenseGoalY())
                                    {
                                        inFront = false;
                                    }
                                }
                                else if (game.puck.posY > defenseGoalY())
                                {
                                    inFront = false;
                                }
                                // The goalie crouches while chasing a puck inside the crease's x
                                // span and in front of the goal line.
                                if (game.puck.posX >= crease[0] && game.puck.posX <= crease[2] && inFront)
                                {
                                    crouch = true;
                                }
                                break;
                            }
                        }
                        // Case 4 is also reached by falling through from 2 and 3 when the puck is
                        // too fast.
                        case 4:
                            if (attacksUp && game.puck.posY >= defenseEndY() || !attacksUp && game.puck.posY <= defenseEndY())
                            {
                                if (game.puckCarrier != null)
                                {
                                    hitInfo[0] = game.puckCarrier.posX;
                                }
                                else
                                {
                                    hitInfo[0] = game.puck.posX;
                                }
                                // Behind the own end line the goalie hugs the post on the puck's
                                // side, one radius inside the crease edge.
                                hitInfo[0] = hitInfo[0] <= 425984 ? crease[0] + radius : crease[2] - radius;
                                if (!attacksUp)
                                {
                                    hitInfo[1] = defenseEndY() + radius + 8192;
                                }
                                else
                                {
                                    hitInfo[1] = defenseEndY() - radius - 8192;
                                }
                            }
                            else
                            {
                                coverShooter(game.puck.posX, game.puck.posY);
                            }
                            moving = true;
                            crouch = true;
                            break;
                        default:
                            break;
                    }
                    planned = true;
                    scoreDirections(false, false);
                }
                if (planned)
                {
                    // Crouching switches to frame 24 or 25, at most once, while the frame is 24 or
                    // lower; standing returns to the facing frame only when no animation is
                    // running.
                    if (crouch && currentFrame <= 24)
                    {
                        setFrame(attacksUp ? 24 : 25);
                        flags &= ~0x200;
                        flags &= ~0x40;
                    }
                    else if (!crouch && currentFrame > 24 && (flags & 0x40) == 0)
                    {
                        flags |= 0x200;
                        setFrame(attacksUp ? 0 : 4);
                        flags |= 0x40;
                    }
                }
                if (moving)
                {
                    if (atTarget())
                    {
                        stop();
                    }
                    else
                    {
                        // The destination y is held 4096 inside the goal sensor's near edge so the
                        // goalie never steps into the net.
                        if (attacksUp)
                        {
                            int limit = game.rink.sensors[1].bounds[1];
                            if (hitInfo[1] >= limit)
                            {
                                hitInfo[1] = limit - 4096;
                            }
                        }
                        else
                        {
                            int limit = game.rink.sensors[0].bounds[3];
                            if (hitInfo[1] <= limit)
                            {
                                hitInfo[1] = limit + 4096;
                            }
                        }
                        chooseDirection();
                    }
                    tryCheck(false);
                }
                break;
            }
            case 65553:
            case 65558:
            {
                if (chasePuck(true, false))
                {
                    break;
                }
                // 65553 screens the goalie; 65558 waits beside a post.
                boolean screening = state == 65553;
                if (this == game.puckCarrier)
                {
                    setState(65543);
                    break;
                }
                if (pathDirty)
                {
                    pathDirty = false;
                    Player2 goalie = team.opponent.players[5];
                    if (screening)
                    {
                        int[] awareness = team.skillB;
                        for (int p = 0; p < team.playerCount; p++)
                        {
                            Player2 player = team.players[p];
                            // Of several screeners only the highest skillB keeps 65553. On a tie,
                            // the one updated first sees the other and gives way, and the later
                            // one stays.
                            if (p != playerIndex && player != game.puckCarrier && player.state == 65553 && awareness[player.slotIndex] >= awareness[slotIndex])
                            {
                                setState(65558);
                                break;
                            }
                        }
                        // After switching to 65558 this call ends; the next call sees pathDirty
                        // and works out the post position.
                        if (state != 65553)
                        {
                            break;
                        }
                    }
                    else
                    {
                        ChaseController goal = game.rink.sensors[attacksUp ? 0 : 1];
                        // 65558 waits beside the post opposite the puck's half, half the goal
                        // width plus a radius from the goal centre.
                        hitInfo[0] = goal.posX + (game.puck.posX >= 425984 ? -((goal.width >> 1) + radius) : (goal.width >> 1) + radius);
                        hitInfo[1] = attackGoalY() + (attacksUp ? radius : -radius);
                    }
                    int[] anchor = game.scratchA;
                    int[] midpoint = game.scratchB;
                    int[] velocity = game.scratchC;
                    anchor[0] = goalie.posX;
                    anchor[1] = goalie.posY;
                    anchor[2] = 0;
                    midpoint[0] = game.puck.posX;
                    midpoint[1] = game.puck.posY;
                    midpoint[2] = 0;
                    // Both points are pulled no further than the goal line and then one radius
                    // toward the slot, so neither lies behind the net.
                    if (attacksUp)
                    {
                        anchor[1] = AppNHL2007.maxInt(anchor[1], attackGoalY()) + radius;
                        midpoint[1] = AppNHL2007.maxInt(midpoint[1], attackGoalY()) + radius;
                    }
                    else
                    {
                        anchor[1] = AppNHL2007.minInt(anchor[1], attackGoalY()) - radius;
                        midpoint[1] = AppNHL2007.minInt(midpoint[1], attackGoalY()) - radius;
                    }
                    midpoint[0] = anchor[0] + midpoint[0] >> 1;
                    midpoint[1] = anchor[1] + midpoint[1] >> 1;
                    // A screener stands halfway between the goalie and the goalie-puck midpoint, a
                    // quarter of the way from goalie to puck.
                    if (screening)
                    {
                        hitInfo[0] = anchor[0] + midpoint[0] >> 1;
                        hitInfo[1] = anchor[1] + midpoint[1] >> 1;
                    }
                    else
                    {
                        if (mark != null && mark.isInDefenseZone())
                        {
                            anchor[0] = mark.posX;
                            anchor[1] = mark.posY;
                            anchor[2] = 0;
                            midpoint[0] = anchor[0] + midpoint[0] >> 1;
                            midpoint[1] = anchor[1] + midpoint[1] >> 1;
                        }
                        // Times 7, plus the midpoint, halved and then quartered gives (7 * post +
                        // midpoint) / 8, seven eighths of the way to the post spot.
                        hitInfo[0] *= 7;
                        hitInfo[1] *= 7;
                        hitInfo[0] = hitInfo[0] + midpoint[0] >> 1;
                        hitInfo[1] = hitInfo[1] + midpoint[1] >> 1;
                    }
                    if (!screening)
                    {
                        hitInfo[0] >>= 2;
                        hitInfo[1] >>= 2;
                        if (attacksUp)
                        {
                            hitInfo[1] = AppNHL2007.maxInt(hitInfo[1], attackEndY());
                        }
                        else
                        {
                            hitInfo[1] = AppNHL2007.minInt(hitInfo[1], attackEndY());
                        }
                    }
                    resetScores();
                    scoreDirections(true, false);
                    // anchor and velocity are reused for the boost test: a far destination boosts,
                    // for a screener only while already moving toward it.
                    anchor[0] = posX;
                    anchor[1] = posY;
                    anchor[2] = depth;
                    velocity[0] = velX;
                    velocity[1] = velY;
                    velocity[2] = 0;
                    if (!screening && AppNHL2007.dotProduct(anchor, hitInfo) > 6553600 && game.puck.posY > 229376 && game.puck.posY < 1474560
                            || screening && AppNHL2007.dotProduct(anchor, hitInfo) > 6553600 && AppNHL2007.dotProduct(velocity, hitInfo) > 0)
                    {
                        boost = true;
                    }
                }
                if (!atTarget())
                {
                    chooseDirection();
                    break;
                }
                // At the spot no boost is wanted, so the boost bit is dropped after the switch.
                boost = false;
                break;
            }
            case 65554:
            {
                if (chasePuck(true, false))
                {
                    break;
                }
                if (this == game.puckCarrier)
                {
                    setState(65543);
                    break;
                }
                if (pathDirty)
                {
                    int[] box = game.scratchB;
                    int[] range = game.scratchA;
                    pathDirty = false;
                    resetScores();
                    if (targetsDirty)
                    {
                        targetsDirty = false;
                        team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }
                    // Same box as in 65548 but spanning the attack-side half: from 229376 beyond
                    // the player to 622592, or from 1081344 to 229376 past the player.
                    box[0] = game.puck.posX - game.puck.radius;
                    box[2] = game.puck.posX + game.puck.radius;
                    box[1] = attacksUp ? posY - 229376 : 1081344;
                    box[3] = attacksUp ? 622592 : posY + 229376;
                    for (int n = 0; n < 4; n++)
                    {
                        Player2 opponent;
                        if ((opponent = neighbours[n]) != null && opponent.posY > box[1] && opponent.posY < box[3])
                        {
                            if (opponent.posX - opponent.radius < box[0])
                            {
                                box[0] = opponent.posX - opponent.radius;
                            }
                            if (opponent.posX + opponent.radius > box[2])
                            {
                                box[2] = opponent.posX + opponent.radius;
                            }
                        }
                    }
                    // Strong side: index 3 when the puck is in the left half (x up to 425984),
                    // index 4 when it is in the right half.
                    if (playerIndex == 3 && game.puck.posX <= 425984 || playerIndex == 4 && game.puck.posX > 425984)
                    {
                        int sideStart;
                        int sideEnd;
                        if (playerIndex == 3)
                        {
                            sideStart = 0;
                            sideEnd = 425984;
                            range[0] = AppNHL2007.minInt(game.puck.posX, box[0]);
                            range[1] = AppNHL2007.maxInt(game.puck.posX, AppNHL2007.minInt(box[2], 425984));
                        }
                        else
                        {
                            sideStart = 425984;
                            sideEnd = 851968;
                            range[0] = AppNHL2007.minInt(game.puck.posX, AppNHL2007.minInt(box[0], 425984));
                            range[1] = AppNHL2007.maxInt(game.puck.posX, box[2]);
                        }
                        // With the puck held by this team the player moves halfway toward the
                        // farther edge of its half. For the left half and a puck at 100000 that is
                        // 425984 - 162992 = 262992.
                        if (game.puckCarrier != null && (game.puckCarrier == null || game.puckCarrier.team == team))
                        {
                            if (AppNHL2007.absValue(sideStart - game.puck.posX) < AppNHL2007.absValue(sideEnd - game.puck.posX))
                            {
                                hitInfo[0] = sideEnd - (AppNHL2007.absValue(sideEnd - game.puck.posX) >> 1);
                            }
                            else
                            {
                                hitInfo[0] = sideStart + (AppNHL2007.absValue(sideStart - game.puck.posX) >> 1);
                            }
                            hitInfo[1] = attackLineY() + (game.puck.posY - attackLineY() >> 1);
                        }
                        else
                        {
                            // Otherwise it takes the middle of the span covering the puck and the
                            // box, shifted a quarter of the way toward the puck.
                            hitInfo[0] = range[0] + (range[1] - range[0] >> 1);
                            hitInfo[0] += game.puck.posX - posX >> 2;
                            if (game.puckCarrier != null && AppNHL2007.absValue(attackLineY() - game.puck.posY) <= 229376)
                            {
                                if (game.puck.posX <= 425984 && playerIndex == 3)
                                {
                                    hitInfo[0] = game.puck.posX - radius;
                                    hitInfo[1] = attackLineY() + (game.puck.posY - attackLineY() >> 1);
                                }
                                else if (game.puck.posX > 425984 && playerIndex == 4)
                                {
                                    hitInfo[0] = game.puck.posX + radius;
                                    hitInfo[1] = attackLineY() + (game.puck.posY - attackLineY() >> 1);
                                }
                            }
                            else if (attacksUp ? game.puck.posY < attackGoalY() : game.puck.posY > attackGoalY())
                            {
                                hitInfo[1] = attackLineY() + (attackGoalY() - attackLineY() >> 1);
                            }
                            else
                            {
                                hitInfo[1] = attackLineY() + (game.puck.posY - attackLineY() >> 1);
                            }
                        }
                    }
                    else
                    {
                        // Weak side: 170394 from the puck x, clamped to 170394..681574, shifted by
                        // a quarter of (puck y - 425984), and kept at least two radii off 425984
                        // on its own side.
                        if (playerIndex == 3)
                        {
                            hitInfo[0] = AppNHL2007.maxInt(game.puck.posX - 170394, 170394);
                        }
                        else
                        {
                            hitInfo[0] = AppNHL2007.minInt(game.puck.posX + 170394, 681574);
                        }
                        hitInfo[0] += game.puck.posY - 425984 >> 2;
                        if (playerIndex == 3)
                        {
                            hitInfo[0] = AppNHL2007.minInt(hitInfo[0], 425984 - (radius << 1));
                        }
                        else
                        {
                            hitInfo[0] = AppNHL2007.maxInt(hitInfo[0], 425984 + (radius << 1));
                        }
                        hitInfo[1] = attackLineY() + (game.puck.posY - attackLineY() >> 1);
                    }
                    scoreDirections(false, false);
                }
                if (atTarget())
                {
                    stop();
                }
                else
                {
                    chooseDirection();
                }
                tryCheck(false);
                break;
            }
            default:
                break;
        }
        // The boost bit is dropped unless boost was asked for, the phase is 1024 or 32768, both
        // fighters are set, or the player has flag 0x10000000. In those cases a player moving
        // toward the destination may start a boost, and one moving away is stopped.
        if (!boost && game.phase != 1024 && game.phase != 32768 && (game.fighterA == null || game.fighterB == null) && (flags & 0x10000000) == 0)
        {
            flags &= ~0x100000;
        }
        else
        {
            int[] toDestination = game.scratchA;
            int[] velocity = game.scratchB;
            toDestination[0] = hitInfo[0] - posX;
            toDestination[1] = hitInfo[1] - posY;
            toDestination[2] = hitInfo[2] - depth;
            velocity[0] = velX;
            velocity[1] = velY;
            if (AppNHL2007.dotProduct(velocity, toDestination) >= 0)
            {
                if (boost)
                {
                    startBoost(flags & 0x7800);
                }
            }
            else
            {
                stop();
            }
        }
        return result;
    }

    // Passes the puck, leading the receiver by its velocity.
    public final void passTo(Player2 receiver)
    {
        AppNHL2007 app = AppNHL2007.instance;
        Game game = (Game) layer;
        int leadX = 0;
        int leadY = 0;
        // The release point is one frame ahead of the passer along its own velocity.
        if (velX != 0)
        {
            leadX = AppNHL2007.fixedMultiply(velX, game.frameTime);
        }
        if (velY != 0)
        {
            leadY = AppNHL2007.fixedMultiply(velY, game.frameTime);
        }
        int dx = receiver.posX - (posX + leadX);
        int dy = receiver.posY - (posY + leadY);
        int distanceSq = AppNHL2007.fixedMultiply(dx, dx) + AppNHL2007.fixedMultiply(dy, dy);
        int speed;
        // The puck velocity is the aim offset divided by this value, so a larger value means a
        // slower pass. It starts at 2730, grows with distance squared over the square of a third
        // of the rink width (adding 1024 at exactly that distance), and caps at 6144.
        if ((speed = 2730 + AppNHL2007.fixedMultiply(1024, AppNHL2007.fixedDivide(distanceSq,
                AppNHL2007.fixedPow(AppNHL2007.fixedMultiply(1365, game.rink.width), 2)))) > 6144)
        {
            speed = 6144;
        }
        // Receivers without flag 0x10000000 further than 81920 away are led: toward their own
        // destination if that is closer than their projected travel, else by their velocity.
        if ((receiver.flags & 0x10000000) == 0 && distanceSq > AppNHL2007.fixedPow(81920, 2))
        {
            int toDestinationX = receiver.hitInfo[0] - posX;
            int toDestinationY = receiver.hitInfo[1] - posY;
            int destinationSq = AppNHL2007.fixedPow(toDestinationX, 2) + AppNHL2007.fixedPow(toDestinationY, 2);
            int aheadX = AppNHL2007.fixedMultiply(8192, AppNHL2007.fixedMultiply(speed, receiver.velX) >> 1);
            int aheadY = AppNHL2007.fixedMultiply(8192, AppNHL2007.fixedMultiply(speed, receiver.velY) >> 1);
            if (destinationSq < AppNHL2007.fixedPow(aheadX, 2) + AppNHL2007.fixedPow(aheadY, 2))
            {
                dx += receiver.hitInfo[0] - posX;
                dy += receiver.hitInfo[1] - posY;
            }
            else
            {
                dx += aheadX;
                dy += aheadY;
            }
            // A receiver moving diagonally gets an extra term from app.awayClip times speed
            // squared, pushed away from zero on both axes so the aim moves out from the passer on
            // each.
            if (receiver.velX != 0 && receiver.velY != 0)
            {
                int error = AppNHL2007.fixedMultiply(app.awayClip, AppNHL2007.fixedMultiply(speed, speed)) >> 1;
                if (dx > 0)
                {
                    dx += error;
                }
                else
                {
                    dx -= error;
                }
                if (dy > 0)
                {
                    dy += error;
                }
                else
                {
                    dy -= error;
                }
            }
        }
        int length;
        // length is only tested against zero, so a zero offset releases a stationary puck instead
        // of dividing.
        if (dx == 0)
        {
            length = AppNHL2007.absValue(dy);
        }
        else if (dy == 0)
        {
            length = AppNHL2007.absValue(dx);
        }
        else
        {
            length = AppNHL2007.integerSqrt(AppNHL2007.fixedMultiply(dx, dx) + AppNHL2007.fixedMultiply(dy, dy));
        }
        if (length != 0)
        {
            releasePuck(posX + leadX, posY + leadY, depth, AppNHL2007.fixedDivide(dx, speed), AppNHL2007.fixedDivide(dy, speed), 0);
        }
        else
        {
            releasePuck(posX + leadX, posY + leadY, depth, 0, 0, 0);
        }
        if (this == game.controlledPlayer)
        {
            game.clearKey(126293);
        }
        // When a human controls this team, control moves to the receiver.
        if (game.controlledPlayer != null && team == game.controlledPlayer.team)
        {
            game.setControlledPlayer(receiver);
        }
        flags &= ~0x7f800;
        if ((flags & 0x10000000) != 0)
        {
            game.puck.flags &= ~0x800;
        }
        // The pass shows the windup group 2 on its last subframe, so the animation ends almost at
        // once.
        setFrame(16 + (currentFrame & 7));
        setSubFrame(getSubFrameCount() - 1);
        // Puck flag 0x4000 marks a pass in flight; collidesWith uses it for interception rolls.
        game.puck.flags |= 0x4000;
        team.handleEvent(receiver, 10010, this, 0);
    }

    // Snaps onto the destination once it is within reach.
    public final boolean atTarget()
    {
        // Arrival is a 16384 box on each axis. Only without a target does the player snap onto the
        // spot, with stepX and stepY recording the jump.
        boolean nearX = AppNHL2007.absValue(posX - hitInfo[0]) < 16384;
        boolean nearY = AppNHL2007.absValue(posY - hitInfo[1]) < 16384;
        if (nearX && nearY)
        {
            if (target == null)
            {
                stepX = hitInfo[0] - posX;
                stepY = hitInfo[1] - posY;
                posX = hitInfo[0];
                posY = hitInfo[1];
            }
            return true;
        }
        return false;
    }

    // Rewards each of the eight directions by how much it brings the player closer to the destination.
    public final void scoreDirections(boolean markArrival, boolean ignoreX)
    {
        int destX = hitInfo[0];
        int destY = hitInfo[1];
        // skillB is on a 4096 scale, so shifting by 2 gives up to four times the closing distance
        // as score.
        int weight = team.skillB[slotIndex] << 2;
        int distanceX = 0;
        int distanceY;
        if ((distanceY = destY - posY) < 0)
        {
            distanceY = -distanceY;
        }
        if (!ignoreX && (distanceX = destX - posX) < 0)
        {
            distanceX = -distanceX;
        }
        // Squares are taken in long and shifted down by 12 so large gaps do not overflow: 1474560
        // squared is about 2.2e12, but after the shift it is about 5.3e8.
        int current = (int) ((long) distanceX * distanceX >> 12) + (int) ((long) distanceY * distanceY >> 12);
        for (int direction = 0; direction < 8; direction++)
        {
            computeProbePoint(direction);
            int probeX = 0;
            int probeY;
            if ((probeY = destY - probePoint[1]) < 0)
            {
                probeY = -probeY;
            }
            if (!ignoreX && (probeX = destX - probePoint[0]) < 0)
            {
                probeX = -probeX;
            }
            int probeDistance;
            int change;
            // A probe farther from the destination than the current position zeroes that
            // direction. A closer one gains weight * |change| >> 12; for example, with weight 8192
            // a 100000 gap cut to 83616 adds 2 * 734469 = 1468938.
            if ((change = (probeDistance = (int) ((long) probeX * probeX >> 12) + (int) ((long) probeY * probeY >> 12)) - current) > 0)
            {
                directionScores[direction] = 0;
            }
            else
            {
                directionScores[direction] -= (int) ((long) weight * change >> 12);
            }
            if (markArrival)
            {
                if (probeDistance < 0)
                {
                    probeDistance = -probeDistance;
                }
                // A probe within reach gets 134217728 (0x8000000), above the 0x7000000 base, so
                // stepping onto the spot always wins.
                if (probeDistance < 16384)
                {
                    directionScores[direction] = 134217728;
                }
            }
        }
    }

    // Turns the direction flags into acceleration and clamps the velocity before integrating.
    public final void move(int dt)
    {
        Game game = (Game) layer;
        int directions = 0;
        // Outside live play and phase 65536 everyone uses the game default speed. In play, a tired
        // skater keeps the lower limit update() gave it by its stamina; else boost, carry and
        // plain skating each use their own rating.
        if (game.phase != 32 && game.phase != 65536)
        {
            speedLimit = game.defaultSpeed;
        }
        else if (speedLimit != 0)
        {
            // a tired skater: the lower limit from update() stands for this move
        }
        else if ((flags & 0x100000) != 0)
        {
            speedLimit = team.formation.boostSpeed[slotIndex];
        }
        else if (game.puckCarrier == this)
        {
            speedLimit = team.formation.carrySpeed[slotIndex];
        }
        else
        {
            speedLimit = team.formation.skateSpeed[slotIndex];
        }
        // Flags are tested in order -x, -y, +x, +y, so if opposite flags are both set the positive
        // one wins.
        int acceleration = team.formation.acceleration[slotIndex];
        if ((flags & 0x800) != 0)
        {
            pushX = -acceleration;
            directions++;
        }
        if ((flags & 0x1000) != 0)
        {
            pushY = -acceleration;
            directions++;
        }
        if ((flags & 0x2000) != 0)
        {
            pushX = acceleration;
            directions++;
        }
        if ((flags & 0x4000) != 0)
        {
            pushY = acceleration;
            directions++;
        }
        // Axes with no flag lose their push, so a released direction stops accelerating that axis.
        if ((flags & 0x2800) == 0)
        {
            pushX = 0;
        }
        if ((flags & 0x5000) == 0)
        {
            pushY = 0;
        }
        // 2896 is about 4096 divided by the square root of two, so a diagonal push has roughly the
        // length of a straight one.
        if (directions > 1)
        {
            pushX = AppNHL2007.fixedMultiply(pushX, 2896);
            pushY = AppNHL2007.fixedMultiply(pushY, 2896);
        }
        int clamped = 0;
        int limit = speedLimit;
        // speedLimit is read once here and reset, so update(int) must set any stamina cap again
        // before each move.
        speedLimit = 0;
        if (velX > limit)
        {
            velX = limit;
            clamped++;
        }
        else if (velX < -limit)
        {
            velX = -limit;
            clamped++;
        }
        if (velY > limit)
        {
            velY = limit;
            clamped++;
        }
        else if (velY < -limit)
        {
            velY = -limit;
            clamped++;
        }
        // When both axes hit the limit, both are scaled by 2896/4096 so diagonal speed matches the
        // straight-line limit.
        if (clamped > 1)
        {
            velX = AppNHL2007.fixedMultiply(velX, 2896);
            velY = AppNHL2007.fixedMultiply(velY, 2896);
        }
        super.update(dt);
        neighbourTimer -= game.frameTime;
        pathTimer -= game.frameTime;
        // The timers reload by adding their period rather than resetting, so a long frame does not
        // shift later refreshes.
        if (neighbourTimer < 0)
        {
            neighbourTimer += 2048;
            targetsDirty = true;
        }
        if (pathTimer < 0)
        {
            pathTimer += 1024;
            pathDirty = true;
        }
    }

    /**
     * Per-frame step, run only while flag 2 is set. It consumes input and AI action flags,
     * advances the fight, fall, check, shot, boost and dash timers, applies stamina caps, moves
     * the player, and raises zone events when the zone changes.
     */
    public final void update(int dt)
    {
        AppNHL2007 app = AppNHL2007.instance;
        Game game = (Game) layer;
        int previousDirection = 0;
        if ((flags & 2) == 0)
        {
            return;
        }
        // A player lying in 65539 gets no movement or boost.
        if (state == 65539)
        {
            flags &= ~0x7f800;
            flags &= ~0x100000;
        }
        else if (state == 65537)
        {
            // In 65537 a check or shot request becomes event 10002 and is consumed, and the held
            // keys are cleared for a human player.
            if ((flags & 0x28000) != 0)
            {
                handleEvent(null, 10002, null, 0);
                flags &= ~0x28000;
                if (this == game.controlledPlayer)
                {
                    game.clearKey(163840);
                }
            }
            flags &= ~0x7f800;
        }
        else if (state == 65538)
        {
            if ((flags & 0x20000) != 0)
            {
                // Raising the guard switches to frame 70 or 71 depending on the team.
                setFrame(70 + (team == game.homeCoach ? 1 : 0));
                flags |= 0x40;
            }
            else if (currentFrame >= 66 && currentFrame < 68 && (flags & 0x8000) != 0)
            {
                Player2 rival;
                // rival is the other fighter; its frame decides whether the swing can land.
                int rivalAnimation = (rival = team == game.homeCoach ? game.fighterB : game.fighterA).currentFrame;
                int ownSkill = 25 * team.skillG[slotIndex] >> 12;
                int rivalSkill = 25 * team.opponent.skillG[rival.slotIndex] >> 12;
                if (rivalAnimation > 70)
                {
                    rival.flags &= ~0x20000;
                    radius = 20480;
                }
                else if (rivalAnimation >= 66 && rivalAnimation < 70)
                {
                    // skillG on a 4096 scale becomes 0..25, so a swing lands 75% of the time plus
                    // the skill difference. For own 20 and rival 10 the chance is 85%.
                    if ((app.nextRandom() & 0x7fffffff) % 100 < 75 + (ownSkill - rivalSkill))
                    {
                        // Each landed swing costs two stamina; at zero the rival falls into 65539
                        // with a frame chosen by which fighter swung.
                        rival.stamina -= 2;
                        if (rival.stamina <= 0)
                        {
                            rival.setFrame(32 + (this == game.fighterA ? 6 : 2));
                            rival.flags |= 0x40;
                            rival.setState(65539);
                            if (app.settings[1] != 0)
                            {
                                app.engine.vibrate(500);
                            }
                        }
                    }
                    setFrame(68 + (team == game.homeCoach ? 1 : 0));
                    flags |= 0x40;
                    flags &= ~0x8000;
                    if (this == game.controlledPlayer)
                    {
                        game.clearKey(32768);
                    }
                }
            }
            flags &= ~0x7f800;
        }
        else if (state == 65536)
        {
            // In 65536 the action flags 0x8000, 0x10000, 0x20000 and 0x40000 are all dropped.
            flags &= ~0x78000;
        }
        if ((flags & 0x20000) != 0)
        {
            // Only one action flag is handled per call, in the order 0x20000, 0x8000, 0x10000,
            // 0x40000; a carrier's 0x20000 passes or shoots, anyone else's starts a lunge through
            // event 10004.
            if (this == game.puckCarrier)
            {
                passOrShoot();
            }
            else
            {
                handleEvent(this, 10004, null, 0);
            }
            flags &= ~0x20000;
            if (this == game.controlledPlayer)
            {
                game.clearKey(131072);
            }
        }
        else if ((flags & 0x8000) != 0)
        {
            if (this == game.puckCarrier)
            {
                // A carrier with flag 0x10000000 facing an opposing players[5] that has it too
                // passes or shoots at once; otherwise 0x8000 starts the windup unless it is
                // already playing.
                if ((flags & 0x10000000) != 0 && team.opponent.players[5].hasFlag(268435456))
                {
                    passOrShoot();
                }
                else if (currentFrame >> 3 != 2)
                {
                    handleEvent(this, 10003, null, 0);
                }
            }
            else
            {
                flags &= ~0x8000;
                if (this == game.controlledPlayer)
                {
                    game.clearKey(32768);
                }
            }
        }
        else if ((flags & 0x10000) != 0)
        {
            startDash();
            flags &= ~0x10000;
            if (this == game.controlledPlayer)
            {
                game.clearKey(65536);
            }
        }
        else if ((flags & 0x40000) != 0)
        {
            flags &= ~0x40000;
        }
        if (actionTimer > 0)
        {
            actionTimer -= dt;
            if (actionTimer < 0)
            {
                actionTimer = 0;
            }
        }
        // Moving with direction flags while in the standing group 0 starts the skating group 1.
        if ((velX != 0 || velY != 0) && currentFrame >> 3 == 0 && (flags & 0x7800) != 0)
        {
            setFrame(8 + (currentFrame & 7));
            flags |= 0x40;
            flags |= 0x200;
        }
        // After a hit (0x1000000) the player cannot check for 500 units, then both the flag and
        // the cooldown reset.
        if ((flags & 0x1000000) != 0 && (flags & 0x2000000) == 0)
        {
            canCheck = false;
            knockdownTimer += dt;
            if (knockdownTimer > 500)
            {
                knockdownTimer = 0;
                flags &= 0xfeffffff;
                checkCooldown = 0;
            }
        }
        else if ((flags & 0x2000000) != 0)
        {
            // The lunge flag 0x2000000 lasts 500 units and ends on frame 8.
            knockdownTimer += dt;
            if (knockdownTimer > 500)
            {
                knockdownTimer = 0;
                flags &= 0xfdffffff;
                setFrame(8);
            }
        }
        // While the fall frames play, velocity grows along fallDirection by 512000 per unit of
        // frame time.
        if (currentFrame >> 3 == 3 && (flags & 0x40) != 0 && (flags & 0x10000000) == 0)
        {
            if ((fallDirection & 0x800) != 0)
            {
                velX += AppNHL2007.fixedMultiply(-512000, game.frameTime);
            }
            if ((fallDirection & 0x1000) != 0)
            {
                velY += AppNHL2007.fixedMultiply(-512000, game.frameTime);
            }
            if ((fallDirection & 0x2000) != 0)
            {
                velX += AppNHL2007.fixedMultiply(512000, game.frameTime);
            }
            if ((fallDirection & 0x4000) != 0)
            {
                velY += AppNHL2007.fixedMultiply(512000, game.frameTime);
            }
        }
        if (!canCheck)
        {
            // Checking returns after 600 units in 65537 or 1200 units otherwise.
            if (state == 65537)
            {
                knockdownTimer += dt;
                if (knockdownTimer > 600)
                {
                    knockdownTimer = 0;
                    canCheck = true;
                }
            }
            else
            {
                checkCooldown += dt;
                if (checkCooldown >= 1200)
                {
                    canCheck = true;
                    checkCooldown = 0;
                }
            }
        }
        // The windup counts while group 2 rests on subframe 0 with no animation running. With dt
        // 50 the charge grows by 100 per call, so it reaches the 1000 cap in ten calls and fires.
        if (currentFrame >> 3 == 2 && subFrame == 0 && (flags & 0x40) == 0)
        {
            shotCharge += dt << 1;
            if (shotCharge > 1000)
            {
                shotCharge = 1000;
                flags &= ~0x8000;
                if (this == game.controlledPlayer)
                {
                    game.clearKey(32768);
                }
                handleEvent(this, 10003, null, shotCharge);
            }
            else if ((flags & 0x8000) == 0 && (flags & 0x8000) == 0)
            {
                if (this == game.controlledPlayer)
                {
                    game.clearKey(32768);
                }
                handleEvent(this, 10003, null, shotCharge);
            }
            if (this == game.puckCarrier)
            {
                // lastSeq bit 2 turns on the power meter drawn in draw().
                lastSeq |= 2;
            }
        }
        else
        {
            lastSeq &= ~2;
        }
        switch (state)
        {
            // 65537 uses frame 64 or 65 according to the team's direction unless group 8 is
            // already playing.
            case 65537:
                if (currentFrame >> 3 != 8)
                {
                    setFrame(64 + ((team.flags & 0x40) != 0 ? 0 : 1));
                }
                break;
            case 65538:
                // When the guard is not held any more, the fighter returns to its ready frame 66
                // or 67.
                if (currentFrame >= 70 && (flags & 0x20000) == 0)
                {
                    setFrame(66 + (team == game.homeCoach ? 1 : 0));
                    flags &= ~0x40;
                }
                break;
            case 65539:
                // After 1500 units lying in group 4 the player starts getting up (group 5), unless
                // it has flag 0x10000000.
                if (currentFrame >> 3 == 4)
                {
                    lyingTimer += dt;
                    if (lyingTimer > 1500)
                    {
                        lyingTimer = 0;
                        if ((flags & 0x10000000) == 0)
                        {
                            setFrame(40 + (currentFrame & 7));
                            flags |= 0x40;
                        }
                    }
                    break;
                }
                // Once the get-up group has finished, non-fighters rejoin through the coach, or
                // state 1 in phases 32768 and 65536. A fighter with no recorded fight stamina goes
                // to state 1, and otherwise the fight ends.
                if (currentFrame >> 3 != 5)
                {
                    if (this != game.fighterA && this != game.fighterB)
                    {
                        if (game.phase != 32768 && game.phase != 65536)
                        {
                            team.updateTarget(playerIndex, slotIndex);
                            break;
                        }
                        setState(1);
                        break;
                    }
                    if (initialStamina == 0)
                    {
                        setState(1);
                        break;
                    }
                    game.endFight();
                }
                break;
            default:
                break;
        }
        if ((flags & 0x100000) != 0 && boostEnergy > 0 && (flags & 0x400000) == 0)
        {
            // For the first 4608 units the boost direction overrides steering. Afterwards a new
            // steering input becomes the boost direction, and without input the old direction is
            // kept.
            if (holdTimer > 0)
            {
                holdTimer -= game.frameTime;
                flags &= ~0x7800;
                flags |= boostDirection;
            }
            else
            {
                int steering;
                if ((steering = flags & 0x7800) != 0 && steering != boostDirection)
                {
                    boostDirection = steering;
                    flags |= steering;
                }
                else
                {
                    flags |= boostDirection;
                }
            }
            // The push set here follows the boost flags; move() recomputes push from the same
            // flags later in this call.
            int acceleration = team.formation.acceleration[slotIndex];
            if ((flags & 0x800) != 0)
            {
                pushX = -acceleration;
            }
            if ((flags & 0x1000) != 0)
            {
                pushY = -acceleration;
            }
            if ((flags & 0x2000) != 0)
            {
                pushX = acceleration;
            }
            if ((flags & 0x4000) != 0)
            {
                pushY = acceleration;
            }
            // Energy drains one to one with frame time, so a full 11264 reserve lasts 11264 units
            // of boosting.
            boostEnergy -= game.frameTime;
            if (boostEnergy < 0)
            {
                boostEnergy = 0;
                boostDirection = 0;
                flags &= ~0x100000;
            }
        }
        // dashTimer is the cooldown. When it expires with a dash pending (lastSeq bit 4), the dash
        // fires, the saved velocity is restored and a fresh 4096 wait begins.
        if (dashTimer <= 0)
        {
            // When the first 3072 units run out with a dash pending, the saved velocity is
            // restored and a 4096 wait starts without the pending bit, so no push applies during
            // it.
            if ((lastSeq & 4) != 0)
            {
                dashTimer = 4096;
                velX = dashVelX;
                velY = dashVelY;
            }
            else
            {
                dashTimer = 0;
                if ((flags & 0x10000000) == 0)
                {
                    flags |= 0x200;
                }
            }
            lastSeq &= ~4;
        }
        else
        {
            dashTimer -= game.frameTime;
            if ((lastSeq & 4) != 0)
            {
                flags &= ~0x7800;
                flags |= dashSavedDirection;
                // The sidestep push is twice the larger saved speed component, so saved velocity
                // (8192, -20480) gives 40960.
                int dashAcceleration = AppNHL2007.maxInt(AppNHL2007.absValue(dashVelX), AppNHL2007.absValue(dashVelY)) << 1;
                if ((dashDirection & 0x800) != 0)
                {
                    pushX = -dashAcceleration;
                    flags |= 0x800;
                }
                if ((dashDirection & 0x1000) != 0)
                {
                    pushY = -dashAcceleration;
                    flags |= 0x1000;
                }
                if ((dashDirection & 0x2000) != 0)
                {
                    pushX = dashAcceleration;
                    flags |= 0x2000;
                }
                if ((dashDirection & 0x4000) != 0)
                {
                    pushY = dashAcceleration;
                    flags |= 0x4000;
                }
            }
        }
        if (app.settings[6] != 0)
        {
            // Stamina drains only in live play, one point per unit of dt.
            if (game.phase == 32)
            {
                stamina -= dt;
            }
            // An exhausted skater after 45 seconds of period clock (periodClock >> 12 above 45)
            // makes the coach update and send event 10011, but only under the settings or control
            // conditions checked next.
            if (stamina <= 0 && game.periodClock >> 12 > 45 && (flags & 0x10000000) == 0 && this != game.fighterA && this != game.fighterB)
            {
                stamina = 0;
                if (game.controlledPlayer != null && game.controlledPlayer.team != team || app.settings[6] == 1 || app.settings[65] != 0)
                {
                    team.updateMode();
                    team.handleEvent(team, 10011, null, -1);
                }
            }
            if (app.settings[7] != 0 && (flags & 0x10000000) == 0)
            {
                // tired skaters lose speed
                if (stamina == 0)
                {
                    if ((flags & 0x100000) != 0)
                    {
                        speedLimit = team.formation.boostSpeed[slotIndex] >> 1;
                    }
                    else if (game.puckCarrier == this)
                    {
                        speedLimit = team.formation.carrySpeed[slotIndex] >> 1;
                    }
                    else
                    {
                        speedLimit = team.formation.skateSpeed[slotIndex] >> 1;
                    }
                }
                else if (stamina < 61440)
                {
                    if ((flags & 0x100000) != 0)
                    {
                        speedLimit = (team.formation.boostSpeed[slotIndex] >> 1) + (team.formation.boostSpeed[slotIndex] >> 2);
                    }
                    else if (game.puckCarrier == this)
                    {
                        speedLimit = (team.formation.carrySpeed[slotIndex] >> 1) + (team.formation.carrySpeed[slotIndex] >> 2);
                    }
                    else
                    {
                        speedLimit = (team.formation.skateSpeed[slotIndex] >> 1) + (team.formation.skateSpeed[slotIndex] >> 2);
                    }
                }
                else
                {
                    // fresh: move() takes the full rating
                    speedLimit = 0;
                }
            }
        }
        int heldFrame = 0;
        // A carrier remembers its facing and windup subframe so that turning during a windup keeps
        // the progress built so far.
        if (this == game.puckCarrier)
        {
            previousDirection = currentFrame & 7;
            if (currentFrame >> 3 == 2)
            {
                heldFrame = subFrame;
            }
        }
        else if ((lastSeq & 0x10) != 0 && app.settings[13] != 0)
        {
            // lastSeq bit 0x10 is dropped once this team has the puck or the player is back out of
            // the attack half.
            if (game.puckCarrier != null && game.puckCarrier.team == team)
            {
                lastSeq &= ~0x10;
            }
            else if (!isInAttackHalf())
            {
                lastSeq &= ~0x10;
            }
        }
        int lastStepX = stepX;
        int lastStepY = stepY;
        move(dt);
        // Players with flag 0x10000000 keep their last step when stationary, so the step-based
        // direction test in startBoost still sees their last motion.
        if ((flags & 0x10000000) != 0 && stepX == 0 && stepY == 0)
        {
            stepX = lastStepX;
            stepY = lastStepY;
        }
        // While charging, the team's inputIdle is reset, and a turn during the windup restores the
        // held subframe and stops the animation.
        if (this == game.puckCarrier && shotCharge > 0)
        {
            team.inputIdle = 0;
            if (currentFrame >> 3 == 2 && (currentFrame & 7) != previousDirection)
            {
                setSubFrame(heldFrame);
                flags &= ~0x40;
            }
        }
        // Recharge is a quarter of frame time, so from empty with frameTime 64 the 11264 cap is
        // reached after 704 calls.
        if ((flags & 0x100000) == 0 && boostEnergy < 11264)
        {
            boostEnergy += game.frameTime >> 2;
            if (boostEnergy > 11264)
            {
                boostEnergy = 11264;
            }
        }
        // Zone tracking skips players with flags 0x10000000 or 0x400000 and the coach's chaser,
        // and runs only in phases 32 and 65536.
        if ((game.phase == 32 || game.phase == 65536) && (flags & 0x10000000) == 0 && (flags & 0x400000) == 0
                && this != team.chaser)
        {
            int newZone;
            if (isInAttackZone())
            {
                newZone = 0;
            }
            else if (isInDefenseZone())
            {
                newZone = 2;
            }
            else
            {
                newZone = 1;
            }
            if (zone != newZone)
            {
                Coach coach = team;
                switch (newZone)
                {
                    case 0:
                        // The zone events 21000 to 21002 carry the zone being left as their
                        // argument.
                        coach.handleEvent(null, 21000, null, zone);
                        if (state != 65547 && coach.tactic == 2)
                        {
                            coach.updateTarget(playerIndex, slotIndex);
                        }
                        break;
                    case 1:
                        coach.handleEvent(null, 21001, null, zone);
                        break;
                    case 2:
                        coach.handleEvent(null, 21002, null, zone);
                        if (coach.tactic == 9)
                        {
                            coach.updateTarget(playerIndex, slotIndex);
                        }
                        break;
                    default:
                        break;
                }
                zone = newZone;
            }
        }
    }

    public final boolean handleEvent(GameObject sender, int event, Object data, int arg)
    {
        boolean handled = false;
        Game game = (Game) layer;
        int direction = currentFrame & 7;
        switch (event)
        {
            // Event 102 is the AI step: when update() reports arrival or nothing to do, the player
            // resets to state 2.
            case 102:
                if (!update())
                {
                    setState(2);
                }
                break;
            case 201:
            {
                // animation finished
                int group = arg >> 3;
                // Frames 68 and 69, the landed swing, return to the ready frames 66 or 67.
                if (arg >= 68 && arg < 70)
                {
                    setFrame(66 + (team == game.homeCoach ? 1 : 0));
                    flags &= ~0x40;
                    break;
                }
                if ((flags & 0x10000000) != 0)
                {
                    // For flag 0x10000000 players the crouch frames 24 and 25 loop, and 26 and 27
                    // fall back to them; lower frames restore flag 0x200.
                    if (arg >= 24)
                    {
                        flags &= ~0x40;
                        if (arg >= 26)
                        {
                            setFrame(arg == 26 ? 24 : 25);
                        }
                        setSubFrame(0);
                        break;
                    }
                    flags |= 0x200;
                }
                else if ((flags & 0x200) == 0)
                {
                    flags |= 0x200;
                }
                if (group == 8)
                {
                    setSubFrame(0);
                    flags &= ~0x40;
                    break;
                }
                // A lying player in 65539 stays on the last subframe of group 4.
                if (group == 4 && state == 65539)
                {
                    flags &= ~0x40;
                    setSubFrame(getSubFrameCount() - 1);
                    break;
                }
                // A finished windup becomes skating on group 1's last subframe.
                if (group == 2)
                {
                    setFrame(8 + direction);
                    setSubFrame(getSubFrameCount() - 1);
                    break;
                }
                if (group == 9)
                {
                    if ((flags & 0x100000) != 0)
                    {
                        setFrame(72 + direction);
                        break;
                    }
                    setFrame(8 + direction);
                    break;
                }
                // Groups 6 and up loop in phases 4096 and 131072 and otherwise return to standing.
                if (group >= 6)
                {
                    if (game.phase != 4096 && game.phase != 131072)
                    {
                        setFrame(0 + (currentFrame & 7));
                        break;
                    }
                    setSubFrame(0);
                    break;
                }
                if (group == 3)
                {
                    // The fall group holds its last subframe while the lunge flag is still set.
                    if ((flags & 0x2000000) != 0)
                    {
                        setSubFrame(getSubFrameCount() - 1);
                        break;
                    }
                    setFrame(8 + direction);
                    break;
                }
                if (group >= 1)
                {
                    // Other moving groups stand when velocity is zero, or when group 1 has no
                    // direction input; otherwise they keep skating.
                    if (velX == 0 && velY == 0 || group == 1 && (flags & 0x7800) == 0)
                    {
                        setFrame(0 + direction);
                        flags &= ~0x40;
                        break;
                    }
                    setFrame(8 + direction);
                }
                break;
            }
            case 10001:
                // Event 10001 returns a player who is due back, stops it at its destination and
                // resets to state 2.
                if ((flags & 2) != 0 && (lastSeq & 8) != 0)
                {
                    returnToPlay();
                }
                velX = 0;
                velY = 0;
                setPosition(hitInfo[0], hitInfo[1], 0);
                setState(2);
                break;
            case 10002:
                // Flag 0x800000 is set only while game.faceoffTime is 1250 or less.
                if (game.faceoffTime <= 1250 && (flags & 0x800000) == 0)
                {
                    flags |= 0x800000;
                }
                flags |= 0x40;
                break;
            case 10003:
                // The first 10003 starts the windup frames; a second one during the windup shoots
                // with arg as the charge. It always returns false.
                if (currentFrame >> 3 != 2)
                {
                    setFrame(16 + direction);
                    flags &= ~0x40;
                }
                else
                {
                    flags |= 0x40;
                    shoot(arg);
                    team.updateTarget(playerIndex, slotIndex);
                }
                return false;
            case 10004:
                // A lunge starts only when the player is neither already lunging nor recovering
                // from a hit. fallDirection follows the facing clockwise from up, for example
                // facing 1 gives +x and -y.
                if ((flags & 0x2000000) == 0 && (flags & 0x1000000) == 0)
                {
                    flags |= 0x2000000;
                    if ((flags & 0x10000000) == 0)
                    {
                        setFrame(24 + direction);
                        flags |= 0x40;
                        flags &= ~0x200;
                    }
                    fallDirection = 0;
                    switch (direction)
                    {
                        case 0:
                            fallDirection |= 0x1000;
                            break;
                        case 1:
                            fallDirection |= 0x2000;
                            fallDirection |= 0x1000;
                            break;
                        case 2:
                            fallDirection |= 0x2000;
                            break;
                        case 3:
                            fallDirection |= 0x4000;
                            fallDirection |= 0x2000;
                            break;
                        case 4:
                            fallDirection |= 0x4000;
                            break;
                        case 5:
                            fallDirection |= 0x4000;
                            fallDirection |= 0x800;
                            break;
                        case 6:
                            fallDirection |= 0x800;
                            break;
                        case 7:
                            fallDirection |= 0x800;
                            fallDirection |= 0x1000;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10005:
            {
                // hit by a check; low bits carry its strength
                AppNHL2007 app = AppNHL2007.instance;
                // Bit 0x1000000 starts the 500-unit recovery in update(int).
                flags |= 0x1000000;
                if ((flags & 0x10000000) != 0)
                {
                    flags |= 0x200;
                    setFrame((team.flags & 0x40) != 0 ? 0 : 4);
                    // A 0x10000000 player hit with strength 8 or more while data is the controlled
                    // player makes the game handle event 8192 with argument 4.
                    if ((arg & 0xf) >= 8 && game.controlledPlayer == data)
                    {
                        game.handleEvent(sender, 8192, data, 4);
                        break;
                    }
                }
                // Strength 12 and up knocks the hit player down: it arrives here as sender and
                // receives event 10006 with its own facing.
                if ((arg & 0xf) >= 12)
                {
                    if (sender != null)
                    {
                        sender.handleEvent(sender, 10006, data, ((Player2) sender).currentFrame & 7);
                    }
                    int bits = arg & 0xf0;
                    int severity;
                    // Bits 4 to 7 give the severity: 0..15 when team.engagements is zero,
                    // otherwise shifted only by 2. Setting 8 (periods 1 and 2) or 9 (later) adds
                    // 3, 2 or 1 for values 0, 1 or 2.
                    if (team.engagements == 0)
                    {
                        severity = bits >> 4;
                    }
                    else
                    {
                        severity = bits >> 2;
                    }
                    switch (app.settings[game.period < 3 ? 8 : 9])
                    {
                        case 0:
                            severity++;
                        case 1:
                            severity++;
                        case 2:
                            severity++;
                            break;
                        default:
                            break;
                    }
                    // Below severity 4, a hitter that is not the carrier makes the game handle
                    // event 8192. For example bits 0x20 with no engagements give 2, setting value
                    // 2 adds 1, so 3 qualifies.
                    if (severity < 4 && data != game.puckCarrier)
                    {
                        GameObject hitterTeam;
                        boolean pastPuck;
                        if (((hitterTeam = ((Player2) data).team).flags & 0x40) != 0)
                        {
                            pastPuck = game.puck.posY < ((Player2) data).attackLineY();
                        }
                        else
                        {
                            pastPuck = game.puck.posY > ((Player2) data).attackLineY();
                        }
                        // No event is raised when the puck is past the hitter's attack line and
                        // the hitter's team has flag 0x100.
                        if (pastPuck && (hitterTeam.flags & 0x100) != 0)
                        {
                            break;
                        }
                        game.handleEvent(sender, 8192, data, 0);
                    }
                }
                break;
            }
            case 10006:
                if (state != 65539)
                {
                    AppNHL2007 app = AppNHL2007.instance;
                    GameObject hitter = (Player2) data;
                    if ((this == game.controlledPlayer || hitter == game.controlledPlayer) && app.settings[1] != 0 && app.engine != null)
                    {
                        app.engine.vibrate(500);
                    }
                    // A player hit during its windup by someone without flag 0x10000000 calls
                    // game.onHit when settings[11] is on and no opponent or near teammate is
                    // ahead.
                    if ((hitter.flags & 0x10000000) == 0 && currentFrame >> 3 == 2)
                    {
                        boolean opponentAhead = false;
                        boolean teammateAhead = false;
                        for (int n = 0; n < 4 && !opponentAhead; n++)
                        {
                            GameObject opponent;
                            if ((opponent = neighbours[n]) != null)
                            {
                                if ((team.flags & 0x40) != 0)
                                {
                                    opponentAhead = opponent.posY < posY;
                                }
                                else
                                {
                                    opponentAhead = opponent.posY > posY;
                                }
                            }
                        }
                        for (int n = 0; n < 4 && !teammateAhead; n++)
                        {
                            GameObject mate;
                            if ((mate = team.players[n]) != this && mate.hasFlag(2))
                            {
                                if ((team.flags & 0x40) != 0)
                                {
                                    teammateAhead = mate.posY < posY + (radius << 2);
                                }
                                else
                                {
                                    teammateAhead = mate.posY > posY - (radius << 2);
                                }
                            }
                        }
                        if (!opponentAhead && !teammateAhead && app.settings[11] != 0)
                        {
                            game.onHit(this);
                        }
                    }
                    // After the knockdown the hit flag is cleared and the fall frame 32 + facing
                    // plays, while 0x10000000 players just face arg.
                    setState(65539);
                    flags &= 0xfeffffff;
                    if ((flags & 0x10000000) == 0)
                    {
                        setFrame(32 + (arg & 7));
                        flags |= 0x40;
                        break;
                    }
                    setFrame(direction);
                }
                break;
            case 10007:
                // A player with flag 0x400000 heads for its team's penalty box while the clock
                // runs, everyone else for the bench, both in state 1.
                if ((flags & 0x400000) != 0 && game.periodClock > 0)
                {
                    if (team == game.homeCoach)
                    {
                        hitInfo[0] = game.homePenaltyBox[0];
                        hitInfo[1] = game.homePenaltyBox[1];
                    }
                    else
                    {
                        hitInfo[0] = game.awayPenaltyBox[0];
                        hitInfo[1] = game.awayPenaltyBox[1];
                    }
                    setState(1);
                    break;
                }
                if (team == game.homeCoach)
                {
                    hitInfo[0] = game.homeBench[0];
                    hitInfo[1] = game.homeBench[1];
                }
                else
                {
                    hitInfo[0] = game.awayBench[0];
                    hitInfo[1] = game.awayBench[1];
                }
                setState(1);
                break;
            case 10008:
                target = game.puck;
                setState(1);
                break;
            case 19000:
                startBoost(arg);
                break;
            case 32768:
                // Everyone except the named player heads toward it in 65536; the named player
                // stops in state 4 and cancels any dash.
                if (arg != playerIndex)
                {
                    setState(65536);
                    actionStep = arg;
                }
                else
                {
                    stop();
                    dashTimer = 0;
                    setFrame(48 + (currentFrame & 7));
                    setState(4);
                }
                flags |= 0x40;
                break;
            default:
                handled = super.handleEvent(sender, event, data, arg);
                break;
        }
        return handled;
    }

    public final boolean collidesWith(GameObject other)
    {
        Game game = (Game) layer;
        int otherType = other.type;
        int ownType = type;
        // Radius 0 or phase 8192 means no collisions at all.
        if (radius != 0 && game.phase != 8192)
        {
            // Type 4 is handled as the puck in the second half; types 1 and 2 are players and type
            // 3 uses a plain box test.
            if (otherType != 4 && ownType != 4)
            {
                if (otherType != 1 && otherType != 2)
                {
                    if (otherType == 3)
                    {
                        return GameObject.rectsOverlap(bounds, ((MovableSprite) other).bounds);
                    }
                    return false;
                }
                if ((other.flags & 0x1000000) != 0)
                {
                    return false;
                }
                int[] saved = game.scratchC;
                // Against the carrier or a fighter, the box of a player without flag 0x10000000 is
                // stretched four radii ahead in its facing and two radii to each side across it.
                if ((other == game.puckCarrier || other == game.fighterA || other == game.fighterB) && (flags & 0x10000000) == 0)
                {
                    // stretch the box forward in the facing direction
                    int facing = currentFrame & 7;
                    saved[0] = bounds[0];
                    saved[1] = bounds[1];
                    saved[2] = bounds[2];
                    saved[3] = bounds[3];
                    if (facing >= 5)
                    {
                        bounds[0] = posX - (radius << 2);
                        bounds[2] = posX;
                    }
                    else if (facing > 0 && facing <= 3)
                    {
                        bounds[0] = posX;
                        bounds[2] = posX + (radius << 2);
                    }
                    else
                    {
                        bounds[0] = posX - (radius << 1);
                        bounds[2] = posX + (radius << 1);
                    }
                    if (facing >= 7 || facing <= 1)
                    {
                        bounds[1] = posY - (radius << 2);
                        bounds[3] = posY;
                    }
                    else if (facing >= 3 && facing <= 5)
                    {
                        bounds[1] = posY;
                        bounds[3] = posY + (radius << 2);
                    }
                    else
                    {
                        bounds[1] = posY - (radius << 1);
                        bounds[3] = posY + (radius << 1);
                    }
                }
                boolean overlap = GameObject.rectsOverlap(bounds, ((MovableSprite) other).bounds);
                if (other == game.puckCarrier && (flags & 0x10000000) == 0)
                {
                    bounds[0] = saved[0];
                    bounds[1] = saved[1];
                    bounds[2] = saved[2];
                    bounds[3] = saved[3];
                }
                return overlap;
            }
            MovableSprite puckObject;
            Player2 player;
            if (otherType == 4)
            {
                puckObject = (MovableSprite) other;
                player = this;
            }
            else
            {
                puckObject = this;
                player = (Player2) other;
            }
            // A held puck (flag 2 off) cannot be picked up; a failed test also clears lastShooter
            // if this player shot last.
            if ((puckObject.flags & 2) == 0)
            {
                if (game.lastShooter == this)
                {
                    game.lastShooter = null;
                }
                return false;
            }
            int catchRadius = player.radius;
            int catchReach = player.reach;
            int[] offset;
            (offset = game.scratchA)[0] = puckObject.posX - player.posX;
            offset[1] = puckObject.posY - player.posY;
            offset[2] = puckObject.depth - player.depth;
            // A puck in front of the facing (dot product at least zero) widens the catch to radius
            // 28672 and reach 585; flag 0x10000000 players always use 30720 and 546.
            if ((player.flags & 0x10000000) == 0)
            {
                int[] facingVector;
                (facingVector = game.scratchB)[0] = 0;
                facingVector[1] = 0;
                facingVector[2] = 0;
                int facing;
                switch (facing = player.currentFrame & 7)
                {
                    case 0:
                    case 1:
                    case 7:
                        facingVector[1] = -4096;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        facingVector[1] = 4096;
                        break;
                    default:
                        break;
                }
                switch (facing)
                {
                    case 1:
                    case 2:
                    case 3:
                        facingVector[0] = 4096;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        facingVector[0] = -4096;
                        break;
                    default:
                        break;
                }
                if (AppNHL2007.dotProduct(offset, facingVector) >= 0)
                {
                    catchRadius = 28672;
                    catchReach = 585;
                }
            }
            else
            {
                catchRadius = 30720;
                catchReach = 546;
            }
            // A resting puck after any shot has been cleared is caught within 1.5 times (6144 /
            // 4096) the catch radius plus the puck radius, 43008 plus the puck radius for 28672.
            if (puckObject.stepX == 0 && puckObject.stepY == 0 && game.lastShooter == null)
            {
                int range = AppNHL2007.fixedMultiply(catchRadius, 6144);
                boolean touching;
                if (!(touching = AppNHL2007.dotProduct(offset, offset) <= AppNHL2007.fixedPow(range + puckObject.radius, 2)) && game.lastShooter == this)
                {
                    game.lastShooter = null;
                }
                return touching;
            }
            // A shot (puck flag 0x4000 cleared, 0x1000 set) beats a player without flag 0x10000000
            // when its speed exceeds the skillA percentage times a random 145 to 174.
            if ((puckObject.flags & 0x1000) != 0)
            {
                if ((player.flags & 0x10000000) == 0)
                {
                    Coach coach = player.team;
                    int puckSpeed = AppNHL2007.fixedPow(puckObject.velX, 2) + AppNHL2007.fixedPow(puckObject.velY, 2) >> 12;
                    if ((coach.skillA[player.playerIndex] * 100 >> 12) * (145 + AppNHL2007.instance.nextRandom() % 30) < puckSpeed)
                    {
                        return false;
                    }
                }
            }
            else if ((puckObject.flags & 0x4000) != 0 && game.possessingTeam != team && game.possessingTeam != null
                    && (player.flags & 0x10000000) == 0 && player.state != 65556)
            {
                Coach passingTeam = game.possessingTeam;
                Coach receivingTeam = player.team;
                int last = passingTeam.recentPlayers.size() - 1;
                int variation = -10 + AppNHL2007.instance.nextRandom() % 20;
                Player2 passer = (Player2) passingTeam.recentPlayers.elementAt(last);
                int passerSkill = passingTeam.skillA[passer.playerIndex] * 100 >> 12;
                if ((receivingTeam.skillA[player.playerIndex] * 100 >> 12) + variation < passerSkill)
                {
                    return false;
                }
            }
            int[] step = game.scratchA;
            int[] toPlayer = game.scratchB;
            int[] reflected = game.scratchC;
            int rangeSq = AppNHL2007.fixedPow(catchRadius, 2);
            step[0] = puckObject.stepX;
            step[1] = puckObject.stepY;
            step[2] = 0;
            toPlayer[0] = player.posX - puckObject.posX;
            toPlayer[1] = player.posY - puckObject.posY;
            toPlayer[2] = 0;
            boolean hit;
            // A puck moving toward the player is caught within the catch radius. Otherwise the
            // step passes through scaleVector with -1 and is written back to the puck, so this
            // test can change the puck's motion.
            if (AppNHL2007.dotProduct(step, toPlayer) >= 0)
            {
                hit = AppNHL2007.dotProduct(toPlayer, toPlayer) <= rangeSq;
            }
            else
            {
                reflected[0] = puckObject.stepX;
                reflected[1] = puckObject.stepY;
                reflected[2] = 0;
                AppNHL2007.scaleVector(step, reflected, -1);
                puckObject.stepX = reflected[0];
                puckObject.stepY = reflected[1];
                step[0] = player.posX - (puckObject.posX - puckObject.stepX);
                step[1] = player.posY - (puckObject.posY - puckObject.stepY);
                step[2] = 0;
                if (AppNHL2007.dotProduct(step, toPlayer) >= 0)
                {
                    hit = AppNHL2007.dotProduct(toPlayer, toPlayer) <= rangeSq;
                }
                else
                {
                    step[0] = puckObject.stepX;
                    step[1] = puckObject.stepY;
                    step[2] = 0;
                    // Last resort: the cross product of step and offset, scaled by reach, is
                    // compared with the step length, which tests how far the puck passes to the
                    // side.
                    int cross = AppNHL2007.fixedMultiply(AppNHL2007.fixedMultiply(step[0], toPlayer[1]) - AppNHL2007.fixedMultiply(step[1], toPlayer[0]), catchReach);
                    int stepSq = AppNHL2007.dotProduct(step, step);
                    int crossSq;
                    hit = (crossSq = AppNHL2007.fixedPow(cross, 2)) >= 0 && crossSq <= stepSq;
                }
            }
            if (!hit && game.lastShooter == this)
            {
                game.lastShooter = null;
            }
            return hit;
        }
        return false;
    }

    public final int start(int value)
    {
        // Flag 0x100 is set before the base start runs.
        flags |= 0x100;
        return super.start(value);
    }

    public final void resetScores()
    {
        for (int i = 0; i < 8; i++)
        {
            // 117440512 is 0x7000000, below the arrival score 0x8000000 and the detour score
            // 0xE000000, so those always outrank plain scoring.
            directionScores[i] = 117440512;
        }
    }

    // Point one step away in the given direction (0 = up, clockwise).
    public final void computeProbePoint(int direction)
    {
        // Diagonal steps use 12288 per axis, about 17378 overall, close to the 16384 straight
        // step.
        probePoint[0] = posX;
        probePoint[1] = posY;
        switch (direction)
        {
            case 0:
                probePoint[1] -= 16384;
                return;
            case 1:
                probePoint[0] += 12288;
                probePoint[1] -= 12288;
                return;
            case 2:
                probePoint[0] += 16384;
                return;
            case 3:
                probePoint[1] += 12288;
                probePoint[0] += 12288;
                return;
            case 4:
                probePoint[1] += 16384;
                return;
            case 5:
                probePoint[0] -= 12288;
                probePoint[1] += 12288;
                return;
            case 6:
                probePoint[0] -= 16384;
                break;
            case 7:
                probePoint[1] -= 12288;
                probePoint[0] -= 12288;
                return;
            default:
                break;
        }
    }

    public final void grabPuck()
    {
        Game game = (Game) layer;
        // The two-way partner link marks possession, and clearing puck flag 2 makes collidesWith
        // refuse further pickups.
        partner = game.puck;
        game.puck.partner = this;
        game.puck.velX = 0;
        game.puck.velY = 0;
        game.puck.pushX = 0;
        game.puck.pushY = 0;
        game.puck.flags &= ~2;
    }

    public final void bounce(MovableSprite other)
    {
        AppNHL2007 app = AppNHL2007.instance;
        Game game = (Game) layer;
        int otherType = other.type;
        // No contact during phase 1024 or while this player is in 65536, and only when
        // game.intersects accepts one of the two boxes.
        if (game.phase != 1024 && state != 65536)
        {
            if (game.intersects(bounds) || game.intersects(other.bounds))
            {
                int[] velocity = game.scratchA;
                int[] position = game.scratchB;
                // the stronger player keeps position and speed
                Player2 anchored;
                if ((flags & 0x10000000) == 0 && (other.flags & 0x10000000) == 0)
                {
                    int ownStrength = team.skillD[playerIndex];
                    int otherStrength = ((Player2) other).team.skillD[((Player2) other).playerIndex];
                    // The roll favours the higher skillD. A difference of 1024 adds
                    // fixedMultiply(204800, 1024) >> 12 = 12 if fixedMultiply scales by 4096, so
                    // this player stays anchored 62% of the time.
                    if ((app.nextRandom() & 0x7fffffff) % 100 < 50 + (AppNHL2007.fixedMultiply(204800, ownStrength - otherStrength) >> 12))
                    {
                        anchored = this;
                    }
                    else
                    {
                        anchored = (Player2) other;
                    }
                }
                else
                {
                    anchored = (Player2) ((flags & 0x10000000) != 0 ? this : other);
                }
                position[0] = anchored.posX;
                position[1] = anchored.posY;
                position[2] = anchored.depth;
                velocity[0] = anchored.velX;
                velocity[1] = anchored.velY;
                velocity[2] = 0;
                // The anchored player's speed is zeroed so super.bounce moves only the other one;
                // position and speed are then restored.
                anchored.velX = 0;
                anchored.velY = 0;
                super.bounce(other);
                anchored.posX = position[0];
                anchored.posY = position[1];
                anchored.depth = position[2];
                anchored.velX = velocity[0];
                anchored.velY = velocity[1];
                if (otherType == 1 || otherType == 2)
                {
                    Player2 victim = (Player2) other;
                    int roll = app.nextRandom();
                    // Neither fighter delivers a body hit: fighterA skips the block and fighterB
                    // returns.
                    if (this != game.fighterA)
                    {
                        if (this == game.fighterB)
                        {
                            return;
                        }
                        // The low 10 random bits form the hit: the low nibble is strength and the
                        // next bits severity. A boosted hit with nibble 15 and severity above 8 is
                        // doubled before the low byte is sent.
                        int hit = roll & 0x3ff;
                        if ((flags & 0x1000000) == 0 && (victim.flags & 0x1000000) == 0
                                && victim.state != 65539 && ((flags & 0x10000000) != 0 && (flags & 0x2000000) != 0
                                || (flags & 0x10000000) == 0 && (currentFrame >> 3 == 3 || (flags & 0x100000) != 0)))
                        {
                            if ((flags & 0x100000) != 0 && (hit & 0xf) == 15 && (hit & 0xf0) >> 4 > 8)
                            {
                                hit <<= 1;
                            }
                            victim.handleEvent(victim, 10005, this, hit & 0xff);
                        }
                    }
                }
            }
        }
    }

    // Puck carrier sidesteps away from the nearest opponent.
    private final void startDash()
    {
        // Only a moving carrier without flag 0x10000000 whose dash timer has run out can dash.
        if (this == ((Game) layer).puckCarrier && (flags & 0x10000000) == 0 && dashTimer <= 0 && (stepX != 0 || stepY != 0))
        {
            dashTimer = 3072;
            lastSeq |= 4;
            flags &= ~0x200;
            dashSavedDirection = flags & 0x7800;
            team.findClosestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
            GameObject nearest;
            int dx = (nearest = neighbours[0]).posX - posX;
            int dy = nearest.posY - posY;
            dashDirection = 0;
            // Skating along y, the sidestep goes away from the nearest opponent in x and keeps
            // going forward. Moving +y with the opponent at dx +30000 gives -x and +y.
            if (stepY != 0)
            {
                if (dx > 0)
                {
                    dashDirection |= 0x800;
                }
                else
                {
                    dashDirection |= 0x2000;
                }
                if (stepY > 0)
                {
                    dashDirection |= 0x4000;
                }
                else
                {
                    dashDirection |= 0x1000;
                }
            }
            if (stepX != 0)
            {
                if (dy > 0)
                {
                    dashDirection |= 0x1000;
                }
                else
                {
                    dashDirection |= 0x4000;
                }
                if (stepX > 0)
                {
                    dashDirection |= 0x2000;
                }
                else
                {
                    dashDirection |= 0x800;
                }
            }
            // When moving diagonally, only the travel direction on the axis where the opponent is
            // farther off is kept, so the sidestep is straight.
            if (stepX != 0 && stepY != 0)
            {
                if (AppNHL2007.absValue(dx) > AppNHL2007.absValue(dy))
                {
                    dashDirection &= ~0x2800;
                    if (stepY > 0)
                    {
                        dashDirection &= ~0x1000;
                    }
                    else
                    {
                        dashDirection &= ~0x4000;
                    }
                }
                else
                {
                    dashDirection &= ~0x5000;
                    if (stepX > 0)
                    {
                        dashDirection &= ~0x800;
                    }
                    else
                    {
                        dashDirection &= ~0x2000;
                    }
                }
            }
            // Velocity before the dash is restored when the dash ends.
            dashVelX = velX;
            dashVelY = velY;
        }
    }

    // Shoots at the net when in range, otherwise in the facing direction; negative charge is an automatic shot.
    public final void shoot(int charge)
    {
        AppNHL2007 app = AppNHL2007.instance;
        Game game = (Game) layer;
        int velocityX = 0;
        int velocityY = 0;
        // Full charge 1000 gives 30 and sets puck flag 0x2000; the automatic charge -1 gives 0.
        int chargeBonus = charge / 33;
        int powerBonus = -70;
        if (charge >= 0)
        {
            // power is (125 + powerBonus + chargeBonus) << 12. skillD 2048 gives -20, so a full
            // charge yields 135 << 12 = 552960, and an automatic shot 55 << 12 = 225280.
            powerBonus = -70 + (team.skillD[playerIndex] * 100 >> 12);
        }
        if (chargeBonus == 30)
        {
            game.puck.flags |= 0x2000;
        }
        else
        {
            game.puck.flags &= ~0x2000;
        }
        int power = 125 + powerBonus + chargeBonus << 12;
        int aimY = 0;
        ChaseController goal;
        int goalX = (goal = (team.flags & 0x40) != 0 ? game.rink.sensors[0] : game.rink.sensors[1]).posX;
        int spread = 32768 * ((110 - (team.skillA[slotIndex] * 100 >> 12)) / 100);
        // The aim x is the goal centre offset by nextRandom modulo half the goal width minus 24576
        // plus the spread term.
        int aimX = goalX + app.nextRandom() % ((goal.width >> 1) - 24576 + spread);
        int direction;
        // Flag 0x10000000 players past frame 7 shoot straight toward the attack end.
        if ((flags & 0x10000000) != 0 && currentFrame > 7)
        {
            direction = (team.flags & 0x40) != 0 ? 0 : 4;
        }
        else
        {
            direction = currentFrame & 7;
        }
        boolean aimed = false;
        if (isInAttackZone() && !isBehindAttackGoal())
        {
            aimed = true;
            aimY = attackEndY();
        }
        shotCharge = 0;
        lastSeq &= ~2;
        // In range, the direction to the aim point is normalised and scaled by power.
        if (aimed)
        {
            int dx = aimX - posX;
            int dy = aimY - posY;
            int length = AppNHL2007.integerSqrt(AppNHL2007.fixedMultiply(dx, dx) + AppNHL2007.fixedMultiply(dy, dy));
            velocityX = AppNHL2007.fixedMultiply(power, AppNHL2007.fixedDivide(dx, length));
            velocityY = AppNHL2007.fixedMultiply(power, AppNHL2007.fixedDivide(dy, length));
        }
        else
        {
            switch (direction)
            {
                case 0:
                    velocityY = -power;
                    break;
                case 1:
                    velocityY = -power;
                    velocityX = power;
                    break;
                case 2:
                    velocityX = power;
                    break;
                case 3:
                    velocityY = power;
                    velocityX = power;
                    break;
                case 4:
                    velocityY = power;
                    break;
                case 5:
                    velocityY = power;
                    velocityX = -power;
                    break;
                case 6:
                    velocityX = -power;
                    break;
                case 7:
                    velocityY = -power;
                    velocityX = -power;
                    break;
                default:
                    break;
            }
        }
        // Puck flag 0x1000 marks a skater's shot for the block roll in collidesWith; flag
        // 0x10000000 players clear 0x800 instead.
        if ((flags & 0x10000000) != 0)
        {
            game.puck.flags &= ~0x800;
        }
        else
        {
            game.puck.flags |= 0x1000;
        }
        releasePuck(game.puck.posX, game.puck.posY, game.puck.depth, velocityX, velocityY, 0);
    }

    public final void passOrShoot()
    {
        int receiver;
        // A pass target equal to this player counts as none, so the automatic shot with charge -1
        // is used.
        if ((receiver = team.passTarget) != -1 && receiver != playerIndex)
        {
            passTo(team.players[receiver]);
            return;
        }
        shoot(-1);
    }

    public final void releasePuck(int x, int y, int z, int velocityX, int velocityY, int velocityZ)
    {
        Game game = (Game) layer;
        // Without a carrier nothing happens, so a second release in one frame does nothing.
        if (game.puckCarrier == null)
        {
            return;
        }
        game.releaseTime = game.currentTime();
        game.releaseTimeStart = game.releaseTime;
        game.puck.setPosition(x, y, z);
        game.puck.velX = velocityX;
        game.puck.velY = velocityY;
        // lastShooter makes collidesWith ignore this player's first contact until it clears.
        game.lastShooter = this;
        game.puckCarrier.partner = null;
        game.puckCarrier = null;
        game.puck.flags |= 2;
        game.handleEvent(game, 30000, null, 0);
        actionStep = 0;
    }

    // Index of the best pass target in the facing direction, or -1.
    public final int findOpenTeammate()
    {
        AppNHL2007 app = AppNHL2007.instance;
        int facing = currentFrame & 7;
        int count = team.playerCount;
        int best = -1;
        boolean attacksUp;
        // Outside the attack zone the best target is the most advanced y, so the start value sits
        // past every y. In the attack zone it is the smallest distance to goal, starting at -1.
        int bestValue = (attacksUp = (team.flags & 0x40) != 0) ? Integer.MAX_VALUE : -1;
        if ((flags & 0x10000000) != 0)
        {
            // Facing is reduced to 0, 2, 4 or 6: flag 0x10000000 players face the attack end, and
            // any diagonal folds into up or down.
            facing = attacksUp ? 0 : 4;
        }
        else if (facing != 2 && facing != 6)
        {
            if (facing >= 2 && facing <= 6)
            {
                if (facing > 2 || facing < 6)
                {
                    facing = 4;
                }
            }
            else
            {
                facing = 0;
            }
        }
        boolean defending = isInDefenseZone();
        boolean attacking = isInAttackZone();
        boolean neutral = !defending && !attacking;
        if (attacking)
        {
            bestValue = -1;
        }
        for (int p = 0; p < count; p++)
        {
            Player2 mate;
            if (p != playerIndex && (mate = team.players[p]) != null && (mate.flags & 2) != 0 && (mate.flags & 0x400000) == 0
                    && mate != team.chaser)
            {
                boolean candidate = false;
                switch (facing)
                {
                    case 0:
                        // Facing up, everyone qualifies for an up-attacking team, while a
                        // down-attacking team skips mates level with or below this player; facing
                        // down mirrors this.
                        candidate = !attacksUp && mate.posY >= posY ? false : true;
                        break;
                    case 2:
                        candidate = mate.posX > posX;
                        break;
                    case 4:
                        candidate = attacksUp && mate.posY <= posY ? false : true;
                        break;
                    case 6:
                        candidate = mate.posX < posX;
                        break;
                    default:
                        break;
                }
                // With settings[13] on, zone rules limit targets: from defence not into the attack
                // half, from neutral not into the attack zone, in the attack zone only mates in
                // front of the goal.
                if (candidate && app.settings[13] != 0)
                {
                    if (defending)
                    {
                        candidate = !mate.isInAttackHalf();
                    }
                    else if (neutral)
                    {
                        candidate = !mate.isInAttackZone();
                    }
                    else if (attacking)
                    {
                        candidate = mate.isInAttackZone() && !mate.isBehindAttackGoal();
                    }
                }
                if (candidate)
                {
                    if (attacking)
                    {
                        // In the attack zone the mate with the smallest Manhattan distance to its
                        // goal mouth at x 425984 wins.
                        int distance = AppNHL2007.absValue(425984 - mate.posX) + AppNHL2007.absValue(mate.attackGoalY() - mate.posY);
                        if (bestValue == -1 || distance < bestValue)
                        {
                            best = p;
                            bestValue = distance;
                        }
                    }
                    else if (attacksUp && mate.posY < bestValue || !attacksUp && mate.posY > bestValue)
                    {
                        best = p;
                        bestValue = mate.posY;
                    }
                }
            }
        }
        return best;
    }

    public final int attackLineY()
    {
        // The attack line sits radius past the zone boundary, so radius 20480 gives 659456 for an
        // up-attacking team.
        if ((team.flags & 0x40) != 0)
        {
            return 638976 + radius;
        }
        return 1064960 - radius;
    }

    /**
     * End, goal and line helpers come in mirror pairs: the defence version of each returns the
     * attack version's value for the other direction.
     */
    public final int attackEndY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 229376;
        }
        return 1474560;
    }

    public final int attackGoalY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 294912;
        }
        return 1404928;
    }

    public final int defenseLineY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 1064960 - radius;
        }
        return 638976 + radius;
    }

    public final int defenseEndY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 1474560;
        }
        return 229376;
    }

    public final int defenseGoalY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 1404928;
        }
        return 294912;
    }

    public final ChaseController attackGoal()
    {
        // sensors[0] is the goal at small y, the one isInOwnCrease tests near 294912.
        int index = (team.flags & 0x40) != 0 ? 0 : 1;
        return ((Game) layer).rink.sensors[index];
    }

    public final ChaseController ownGoal()
    {
        int index = (team.flags & 0x40) != 0 ? 1 : 0;
        return ((Game) layer).rink.sensors[index];
    }

    public final boolean isInAttackZone()
    {
        // The zone boundary is moved out by the radius, so a player counts as inside once its edge
        // crosses.
        if ((team.flags & 0x40) != 0)
        {
            if (posY < 622592 + radius)
            {
                return true;
            }
            return false;
        }
        if (posY > 1081344 - radius)
        {
            return true;
        }
        return false;
    }

    public final boolean isInDefenseZone()
    {
        if ((team.flags & 0x40) != 0)
        {
            if (posY > 1081344 - radius)
            {
                return true;
            }
            return false;
        }
        if (posY < 622592 + radius)
        {
            return true;
        }
        return false;
    }

    // In the attacking zone while the loose or opposing puck is still outside it.
    public final boolean isPuckOutsideZone()
    {
        Game game;
        // A carrier is never counted, so a player bringing the puck in is not told to wait.
        if ((game = (Game) layer).puckCarrier != this && isInAttackZone())
        {
            if ((team.flags & 0x40) != 0)
            {
                if (game.puck.posY > attackLineY())
                {
                    return true;
                }
                return false;
            }
            if (game.puck.posY < attackLineY())
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isInAttackHalf()
    {
        if ((team.flags & 0x40) != 0)
        {
            if (posY < 851968)
            {
                return true;
            }
            return false;
        }
        if (posY > 851968)
        {
            return true;
        }
        return false;
    }

    public final boolean isBehindAttackGoal()
    {
        if ((team.flags & 0x40) != 0)
        {
            if (posY < 229376)
            {
                return true;
            }
            return false;
        }
        if (posY > 1474560)
        {
            return true;
        }
        return false;
    }

    public final boolean isBehindOwnGoal()
    {
        if ((team.flags & 0x40) != 0)
        {
            if (posY > 1474560)
            {
                return true;
            }
            return false;
        }
        if (posY < 229376)
        {
            return true;
        }
        return false;
    }

    public final boolean isInOwnCrease()
    {
        Game game = (Game) layer;
        if ((team.flags & 0x40) != 0)
        {
            ChaseController goal;
            int goalX = (goal = game.rink.sensors[1]).posX;
            int halfWidth = goal.width >> 1;
            // In the crease means in front of the own goal line, within a radius of it and inside
            // the goal's x span.
            if (!isBehindOwnGoal() && posY + radius >= 1404928 && posX >= goalX - halfWidth && posX <= goalX + halfWidth)
            {
                return true;
            }
            return false;
        }
        ChaseController goal;
        int goalX = (goal = game.rink.sensors[0]).posX;
        int halfWidth = goal.width >> 1;
        if (!isBehindOwnGoal() && posY - radius <= 294912 && posX >= goalX - halfWidth && posX <= goalX + halfWidth)
        {
            return true;
        }
        return false;
    }

    // Heads for a loose puck, predicting where it will be; returns true when this player is chasing it.
    public final boolean chasePuck(boolean onlyDesignated, boolean secondary)
    {
        Game game = (Game) layer;
        // secondary picks the team's nearestFreeIndex instead of nearestIndex as the designated
        // chaser.
        int chaserIndex = secondary ? team.nearestFreeIndex : team.nearestIndex;
        if (game.puckCarrier == null)
        {
            if (!onlyDesignated || playerIndex == chaserIndex)
            {
                if (pathDirty)
                {
                    pathDirty = false;
                    resetScores();
                    // A resting puck is approached directly.
                    if (game.puck.velX == 0 && game.puck.velY == 0)
                    {
                        hitInfo[0] = game.puck.posX;
                        hitInfo[1] = game.puck.posY;
                    }
                    else
                    {
                        int[] probe = game.scratchA;
                        int[] puckAhead = game.scratchB;
                        int[] distances = game.scratchScores;
                        // Each step overwrites distances, so the choice below uses the prediction
                        // three frames ahead.
                        for (int step = 1; step <= 3; step++)
                        {
                            puckAhead[0] = game.puck.posX + AppNHL2007.fixedMultiply(game.puck.velX, game.frameTime * step);
                            puckAhead[1] = game.puck.posY + AppNHL2007.fixedMultiply(game.puck.velY, game.frameTime * step);
                            // How far this player would move on each axis in that time at its
                            // current velocity.
                            int reachX = AppNHL2007.absValue(AppNHL2007.fixedMultiply(velX, game.frameTime * step));
                            int reachY = AppNHL2007.absValue(AppNHL2007.fixedMultiply(velY, game.frameTime * step));
                            for (int direction = 0; direction <= 7; direction++)
                            {
                                switch (direction)
                                {
                                    case 0:
                                        probe[0] = posX;
                                        probe[1] = posY - reachY;
                                        break;
                                    case 1:
                                        probe[0] = posX + reachX;
                                        probe[1] = posY - reachY;
                                        break;
                                    case 2:
                                        probe[0] = posX + reachX;
                                        probe[1] = posY;
                                        break;
                                    case 3:
                                        probe[0] = posX + reachX;
                                        probe[1] = posY + reachY;
                                        break;
                                    case 4:
                                        probe[0] = posX;
                                        probe[1] = posY + reachY;
                                        break;
                                    case 5:
                                        probe[0] = posX - reachX;
                                        probe[1] = posY + reachY;
                                        break;
                                    case 6:
                                        probe[0] = posX - reachX;
                                        probe[1] = posY;
                                        break;
                                    case 7:
                                        probe[0] = posX - reachX;
                                        probe[1] = posY - reachY;
                                        break;
                                    default:
                                        break;
                                }
                                distances[direction] = AppNHL2007.absValue(probe[0] - puckAhead[0]) + AppNHL2007.absValue(probe[1] - puckAhead[1]);
                            }
                        }
                        int bestDistance = distances[0];
                        int bestDirection = 0;
                        for (int direction = 1; direction <= 7; direction++)
                        {
                            if (distances[direction] < bestDistance)
                            {
                                bestDistance = distances[direction];
                                bestDirection = direction;
                            }
                        }
                        // The destination is one fixed probe step in the best direction, not the
                        // predicted puck point.
                        computeProbePoint(bestDirection);
                        hitInfo[0] = probePoint[0];
                        hitInfo[1] = probePoint[1];
                    }
                    hitInfo[2] = 0;
                    scoreDirections(true, false);
                }
                // Game flag 0x2000 makes every chaser boost.
                if ((game.flags & 0x2000) != 0)
                {
                    startBoost(flags & 0x7800);
                }
                chooseDirection();
                return true;
            }
        }
        else if (game.puckCarrier == this)
        {
            // A carrier leaves chasing to the coach and gets false back.
            team.updateTarget(playerIndex, slotIndex);
        }
        return false;
    }

    // Asks for a body check on the opposing puck carrier when close enough.
    public final boolean tryCheck(boolean markedOnly)
    {
        Game game;
        if ((game = (Game) layer).puckCarrier != null && canCheck && game.puckCarrier.team != team)
        {
            if ((flags & 0x1000000) != 0 || (flags & 0x2000000) != 0)
            {
                return false;
            }
            if (!markedOnly)
            {
                // Reach is three radii of Manhattan distance, 61440 for radius 20480.
                if (AppNHL2007.absValue(posX - game.puckCarrier.posX) + AppNHL2007.absValue(posY - game.puckCarrier.posY) <= (radius << 1) + radius)
                {
                    flags |= 0x20000;
                    canCheck = false;
                    return true;
                }
            }
            else if (mark != null && game.puckCarrier == mark && (flags & 0x200000) != 0)
            {
                flags |= 0x20000;
                canCheck = false;
                return true;
            }
        }
        return false;
    }

    // Picks the best scored direction, steering around the nets, and sets the movement flags.
    public final void chooseDirection()
    {
        Game game = (Game) layer;
        // Flag 0x80000 freezes steering, keeping the current direction flags.
        if ((flags & 0x80000) == 0)
        {
            int destX = hitInfo[0];
            int destY = hitInfo[1];
            int netLeft = 0;
            int netRight = 0;
            boolean blocked = false;
            int best = 0;
            int goalIndex = 0;
            int netTop;
            int netBottom;
            int pathLeft;
            int pathTop;
            int pathRight;
            int pathBottom;
            // For each goal the net box is grown by the radius, and for players without flag
            // 0x10000000 it reaches the end of the rink, so the area behind the net is also
            // closed. The path is blocked when the boxes overlap and the start and destination are
            // not both beyond the same side.
            for (; !blocked && goalIndex < 2; blocked = (netLeft > pathLeft ? netLeft : pathLeft) < (netRight < pathRight ? netRight : pathRight)
                    && (netTop > pathTop ? netTop : pathTop) < (netBottom < pathBottom ? netBottom : pathBottom)
                    && !(destX < netLeft && posX < netLeft) && !(destX > netRight && posX > netRight)
                    && !(destY < netTop && posY < netTop) && !(destY > netBottom && posY > netBottom), goalIndex++)
            {
                int[] box;
                netLeft = (box = game.rink.sensors[goalIndex].bounds)[0] - radius;
                netRight = box[2] + radius;
                if (game.rink.sensors[goalIndex].posY > 851968)
                {
                    if ((flags & 0x10000000) != 0)
                    {
                        netTop = box[1];
                    }
                    else
                    {
                        netTop = 1474560 - radius;
                    }
                    netBottom = box[3] + radius;
                }
                else
                {
                    netTop = box[1] - radius;
                    if ((flags & 0x10000000) != 0)
                    {
                        netBottom = box[3];
                    }
                    else
                    {
                        netBottom = 229376 + radius;
                    }
                }
                pathLeft = (posX < destX ? posX : destX) - radius;
                pathTop = (posY < destY ? posY : destY) - radius;
                pathRight = (posX > destX ? posX : destX) + radius;
                pathBottom = (posY > destY ? posY : destY) + radius;
            }
            if (blocked)
            {
                int detour;
                if ((flags & 0x10000000) != 0)
                {
                    // Flag 0x10000000 players detour straight toward the middle; one straddling
                    // the net detours to the side of 425984 it is on; others take the diagonal
                    // toward the destination.
                    detour = posY < 851968 ? 4 : 0;
                }
                else if (posX <= netRight && posX >= netLeft && destX <= netRight && destX >= netLeft)
                {
                    detour = posX > 425984 ? 2 : 6;
                }
                else if (posX < destX)
                {
                    detour = posY < destY ? 3 : 1;
                }
                else
                {
                    detour = posY < destY ? 5 : 7;
                }
                // 0xE000000 beats every other score, so the detour always wins.
                directionScores[detour] = 234881024;
            }
            // Ties keep the lower index, since only a strictly larger score replaces the best.
            for (int direction = 1; direction < 8; direction++)
            {
                if (directionScores[direction] > directionScores[best])
                {
                    best = direction;
                }
            }
            flags &= ~0x7800;
            // Falling cases combine flags: 3 gives +y and +x, 5 gives -x and +y, 7 gives -y and
            // -x. Directions 0 and 1 leave the switch and add -y below.
            switch (best)
            {
                case 0:
                    break;
                case 1:
                    flags |= 0x2000;
                    break;
                case 3:
                    flags |= 0x4000;
                case 2:
                    flags |= 0x2000;
                    return;
                case 5:
                    flags |= 0x800;
                case 4:
                    flags |= 0x4000;
                    return;
                case 7:
                    flags |= 0x1000;
                case 6:
                    flags |= 0x800;
                    return;
                default:
                    return;
            }
            flags |= 0x1000;
        }
    }

    // Advances the pending pass/shot action; returns true while one is in progress.
    public final boolean performAction()
    {
        Game game = (Game) layer;
        if (actionStep != 0)
        {
            // Step 1 raises the pass flag and step 2 presses shoot; both then wait in step 3.
            if (actionStep == 1)
            {
                flags |= 0x20000;
                actionStep = 3;
            }
            else if (actionStep == 2)
            {
                flags |= 0x8000;
                actionStep = 3;
            }
            else if (actionStep == 3)
            {
                // In step 3, clearing 0x8000 acts as releasing the shot button, so the windup
                // fires with the charge built up. The next call finds it clear and ends the
                // action.
                if ((flags & 0x8000) == 0)
                {
                    actionStep = 0;
                    return false;
                }
                flags &= ~0x8000;
                if (this != game.puckCarrier)
                {
                    actionStep = 0;
                    team.updateTarget(playerIndex, slotIndex);
                }
            }
            else if (actionStep == 4)
            {
                // Step 4 keeps pressing, so the charge runs to 1000 and fires by itself.
                flags |= 0x8000;
                if (this != game.puckCarrier)
                {
                    actionStep = 0;
                    team.updateTarget(playerIndex, slotIndex);
                }
            }
            return true;
        }
        return false;
    }

    // Goalie positioning between the shooter and the middle of the goal mouth.
    public final void coverShooter(int shooterX, int shooterY)
    {
        Game game = (Game) layer;
        int[] crease = ownGoal().bounds;
        int[] goalMouth = game.scratchA;
        int[] shooter = game.scratchB;
        shooter[0] = shooterX;
        shooter[1] = shooterY;
        shooter[2] = 0;
        int[] netBox;
        if ((team.flags & 0x40) != 0)
        {
            netBox = game.rink.sensors[1].bounds;
            goalMouth[0] = game.rink.sensors[1].posX;
            goalMouth[1] = netBox[1];
            goalMouth[2] = 0;
        }
        else
        {
            netBox = game.rink.sensors[0].bounds;
            goalMouth[0] = game.rink.sensors[0].posX;
            goalMouth[1] = netBox[3];
            goalMouth[2] = 0;
        }
        // The first guess is halfway between the shooter and the middle of the goal mouth.
        hitInfo[0] = goalMouth[0] + shooter[0] >> 1;
        hitInfo[1] = goalMouth[1] + shooter[1] >> 1;
        boolean inFront = true;
        if ((team.flags & 0x40) != 0)
        {
            if (hitInfo[1] < defenseGoalY())
            {
                inFront = false;
            }
        }
        else if (hitInfo[1] > defenseGoalY())
        {
            inFront = false;
        }
        if (!inFront)
        {
            // A guess behind the goal line is moved along the shooter-to-mouth line onto the line
            // itself.
            int ratio = AppNHL2007.fixedDivide(defenseGoalY() - shooter[1], goalMouth[1] - shooter[1]);
            hitInfo[0] = shooter[0] + AppNHL2007.fixedMultiply(ratio, goalMouth[0] - shooter[0]);
            hitInfo[1] = defenseGoalY();
        }
        int unclampedX = hitInfo[0];
        // x is kept 24576 inside the crease edges; if that clamp moved it, y is recomputed on the
        // same line so the goalie stays in the shot path.
        hitInfo[0] = AppNHL2007.minInt(hitInfo[0], crease[2] - 24576);
        hitInfo[0] = AppNHL2007.maxInt(hitInfo[0], crease[0] + 24576);
        if (unclampedX != hitInfo[0])
        {
            int ratio = AppNHL2007.fixedDivide(hitInfo[0] - shooter[0], goalMouth[0] - shooter[0]);
            hitInfo[1] = shooter[1] + AppNHL2007.fixedMultiply(ratio, goalMouth[1] - shooter[1]);
        }
        if ((team.flags & 0x40) != 0)
        {
            // The goalie stays 8192 in front of the net box edge.
            if (hitInfo[1] > netBox[1])
            {
                hitInfo[1] = netBox[1] - 8192;
            }
        }
        else if (hitInfo[1] < netBox[3])
        {
            hitInfo[1] = netBox[3] + 8192;
        }
        hitInfo[2] = depth;
    }

    public final void stop()
    {
        Game game = (Game) layer;
        // A player driven by input (game flag 0x200) is not stopped by AI calls.
        if (this != game.controlledPlayer || this == game.controlledPlayer && (layer.flags & 0x200) == 0)
        {
            velX = 0;
            velY = 0;
            pushX = 0;
            pushY = 0;
            flags &= ~0x7800;
            flags &= ~0x100000;
        }
    }

    // Weighs directions by opponent distance and room to the boards and goal line.
    private final void addAttackScores()
    {
        Game game = (Game) layer;
        boolean attacksUp = (team.flags & 0x40) != 0;
        // Lower skillB gives more weight to these heuristics, up to 4096 at zero skill.
        int weight = 4096 - team.skillB[slotIndex];
        for (int direction = 0; direction < 8; direction++)
        {
            int score = 0;
            computeProbePoint(direction);
            for (int n = 0; n < 4; n++)
            {
                GameObject opponent;
                int distance;
                if ((opponent = neighbours[n]) != null
                        && (distance = AppNHL2007.absValue(opponent.posX - probePoint[0]) + AppNHL2007.absValue(opponent.posY - probePoint[1])) < 327680)
                {
                    // Opponents within 327680 of the probe add twice the gain over their recorded
                    // distance.
                    score += distance - neighbourDistances[n] << 1;
                }
            }
            // Directions running toward the left boards lose four times the shortfall once within
            // 122880 of them, and those toward the right boards likewise.
            if (direction != 2 && direction != (attacksUp ? 1 : 3))
            {
                int gap;
                if ((direction == 6 || direction == (attacksUp ? 7 : 5)) && (gap = AppNHL2007.absValue(probePoint[0] - game.rink.boardBounds[0])) < 122880)
                {
                    score -= 122880 - gap << 2;
                }
            }
            else
            {
                int gap;
                if ((gap = AppNHL2007.absValue(game.rink.boardBounds[2] - probePoint[0])) < 122880)
                {
                    score -= 122880 - gap << 2;
                }
            }
            // The forward diagonal away from a board within 286720 gains twice the shortfall,
            // steering back toward the middle.
            if (direction == (attacksUp ? 7 : 5))
            {
                int gap;
                if ((gap = AppNHL2007.absValue(game.rink.boardBounds[2] - probePoint[0])) < 286720)
                {
                    score += 286720 - gap << 1;
                }
            }
            else
            {
                int gap;
                if (direction == (attacksUp ? 1 : 3) && (gap = AppNHL2007.absValue(probePoint[0] - game.rink.boardBounds[0])) < 286720)
                {
                    score += 286720 - gap << 1;
                }
            }
            // Far from the attack end (more than 286720), forward directions gain twice the excess
            // over 204800 and backward ones lose twice the distance. A 300000 gap adds 190400
            // forward.
            if (attacksUp ? direction != 4 && direction != 3 && direction != 5 : direction != 0 && direction != 1 && direction != 7)
            {
                int gap;
                if ((attacksUp ? direction == 0 || direction == 1 || direction == 7 : direction == 4 || direction == 3 || direction == 5)
                        && (gap = AppNHL2007.absValue(attackEndY() - probePoint[1])) > 286720)
                {
                    score += gap - 204800 << 1;
                }
            }
            else
            {
                int gap;
                if ((gap = AppNHL2007.absValue(attackEndY() - probePoint[1])) > 286720)
                {
                    score -= gap << 1;
                }
            }
            directionScores[direction] += AppNHL2007.fixedMultiply(weight, score);
        }
    }

    // Favours directions that open distance from the nearest opponents.
    private final void addSeparationScores()
    {
        // Same weighting as addAttackScores, without the board and end terms.
        int weight = 4096 - team.skillB[slotIndex];
        for (int direction = 0; direction < 8; direction++)
        {
            int score = 0;
            computeProbePoint(direction);
            for (int n = 0; n < 4; n++)
            {
                GameObject opponent;
                int dx = (opponent = neighbours[n]).posX - probePoint[0];
                int dy = opponent.posY - probePoint[1];
                if (dx < 0)
                {
                    dx = -dx;
                }
                if (dy < 0)
                {
                    dy = -dy;
                }
                int distance;
                if ((distance = dx + dy) < 327680)
                {
                    score += distance - neighbourDistances[n] << 1;
                }
            }
            directionScores[direction] += AppNHL2007.fixedMultiply(weight, score);
        }
    }

    // Comes back from the bench or penalty box and skates to the formation spot.
    public final void returnToPlay()
    {
        Game game = (Game) layer;
        // Clearing lastSeq bit 8 and flag 0x400000 ends the bench or penalty status before the
        // line change.
        lastSeq &= ~8;
        flags &= ~0x400000;
        // The coach places the player for its current positionMode before it reappears.
        team.updatePlayer(team.positionMode, playerIndex);
        if (team == game.homeCoach)
        {
            // The player reappears at its team's bench spot and skates from there.
            setPosition(game.homeBench[0], game.homeBench[1], 0);
        }
        else
        {
            setPosition(game.awayBench[0], game.awayBench[1], 0);
        }
        // The formation spot is 11 << 12 units per grid step from the game origin, mirrored in y
        // for teams attacking down.
        hitInfo[0] = game.formationOriginX + (formationX * 11 << 12);
        if ((team.flags & 0x40) != 0)
        {
            hitInfo[1] = game.formationOriginY + (formationY * 11 << 12);
        }
        else
        {
            hitInfo[1] = game.formationOriginY - (formationY * 11 << 12);
        }
        hitInfo[2] = 0;
        setState(1);
    }

    public final void draw(Graphics graphics)
    {
        super.draw(graphics);
        if ((lastSeq & 2) != 0)
        {
            // shot power meter next to the player
            int x = bounds[2] - layer.viewRect[0] >> 12;
            int y = (bounds[3] - layer.viewRect[1] >> 12) - 20;
            graphics.setColor(16777215);
            graphics.drawRect(x - 2, y - 2, 6, 22);
            graphics.setColor(4934475);
            graphics.drawLine(x - 1, y - 1, x + 4 - 1, y - 1);
            graphics.drawLine(x - 1, y - 1, x - 1, y + 20 - 1);
            graphics.setColor(0);
            graphics.drawLine(x - 1, y + 20 + 1, x + 4 + 1, y + 20 + 1);
            graphics.drawLine(x + 4 + 1, y - 1, x + 4 + 1, y + 20 + 1);
            graphics.setColor(5592405);
            graphics.fillRect(x, y, 4, 20);
            x++;
            y++;
            // Full charge 1000 gives 1000 * 20 >> 10 = 19 pixels of bar.
            int height = shotCharge * 20 >> 10;
            // Colour moves from green to red with the charge: at 0 it is red 73, green 249, blue
            // 0, and at 1000 red 249, green 73, blue 73.
            graphics.setColor(((shotCharge * 255 >> 10) + ((1000 - shotCharge) * 75 >> 10) << 16)
                    + (((1000 - shotCharge) * 255 >> 10) + (shotCharge * 75 >> 10) << 8) + (shotCharge * 75 >> 10));
            // The bar fills from the bottom of the meter upward.
            graphics.fillRect(x, y + (20 - height) - 1, 2, height);
        }
    }
}
