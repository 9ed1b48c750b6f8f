/*
 * Builds an eleven-row table of league leaders in stages and shows one row at a time with a
 * wrapping cursor. start(step) is called with the step it returned last time; steps 0 to 72 fill
 * slotIds with finder results and step 81 turns them into rowData text, ending at 90. The finder
 * methods each load a team formation when absent and release it after scanning. handleEvent
 * registers the text children sent with event 301 and moves the cursor, and refreshSelection
 * writes rowData and slotIds into those children.
 */
import javax.microedition.lcdui.Graphics;

public final class LineupScreen extends Level {
    private TextArea titleText;   // child with anchor 71
    private TextArea rowText;     // child with anchor 72
    private TextArea teamText;    // child with anchor 73
    /**
     * Selected row, kept in 0..10 by the wrapping in handleEvent; it indexes rowData, slotIds and
     * the title resource.
     */
    private int cursor;
    /**
     * Before copyRows, entries 0-6 and 10 hold (team index << 8) | slot index and entries 7-9 hold
     * a team index or -1; copyRows replaces each packed entry with its team index.
     */
    private int[] slotIds = new int[11];
    /**
     * One 16-byte text per row, zero-filled on creation, so a copied name shorter than 16 bytes
     * stays zero-terminated.
     */
    private byte[][] rowData = new byte[11][16];
    
    public LineupScreen() {
        super(589911);
        // teamText may never arrive, which is why refreshSelection tests it for null.
        teamText = null;
    }
    
    /**
     * Events 0 and 304 only refresh the shown row; events 4 and 301 go on to the key handling
     * below, all other types return at once.
     */
    public final boolean handleEvent(GameObject source, int type, Object payload, int key) {
        AppNHL2007 instance = AppNHL2007.instance;
        
        switch(type) {
        case 0:
        case 304:
            refreshSelection();
            return false;
            
        case 4:
            break;
            
        case 301:
        	GameObject event = (GameObject)payload;
            // Children are told apart by anchorX. titleText and rowText must both have arrived before
            // refreshSelection() runs, since it uses them without a null check.
            if (event.anchorX == 71) {
                titleText = (TextArea)payload;
                titleText.setTextResource(221);
                titleText.allocateArrays();
            } else if (event.anchorX == 72) {
                rowText = (TextArea)payload;
                rowText.setTextResource(-1);
            } else if (event.anchorX == 73) {
                teamText = (TextArea)payload;
            }
            break;
            
        default:
            return false;
        }
        
        // Keys are handled only while this screen is not instance.currentEntity; in either case
        // the method returns false.
        if (instance.currentEntity == this) {
            return false;
        }
        
        // The cursor wraps: up from row 0 goes to row 10, down from row 10 goes to row 0.
        if (key == 8208) {
            --cursor;
            if (cursor < 0) {
                cursor = 10;
            }
            refreshSelection();
        } else if (key == 16448) {
            ++cursor;
            if (cursor > 10) {
                cursor = 0;
            }
            refreshSelection();
        } else if (key == 393216) {
            instance.removeTopEntity();
        }
        return false;
    }
    
    /**
     * Staged loader: each case fills one slot and returns the next step, so the work is spread
     * over several calls; unknown steps advance by 2 and step 98 goes to Level.
     */
    public final int start(int step) {
    	AppNHL2007 instance = AppNHL2007.instance;
        switch(step) {
        case 98:
            return super.start(step);
            
        case 0:
            // Packs the two saved settings bytes in the same (team << 8) | slot form the finders
            // return.
            slotIds[2] = (instance.settings[26] << 8) | instance.settings[27];
            return 9;
            
        case 9:
            // All positions -1 means every slot is eligible, so this takes the highest attribute 0
            // in the league.
            slotIds[4] = findExtremum(0, -1, -1, -1, true);
            return 18;
            
        case 18:
            slotIds[1] = findExtremum(7, 1, 2, 3, true);
            return 27;
            
        case 27:
            slotIds[3] = findExtremum(7, 4, 5, -1, true);
            return 36;
            
        case 36:
            // findMax false, so this row takes the lowest attribute 7 among position 6 slots.
            slotIds[6] = findExtremum(7, 6, -1, -1, false);
            return 45;
            
        case 45:
            slotIds[10] = findTopRated();
            return 54;
            
        case 54:
            slotIds[5] = findBestCandidate();
            return 63;
            
        case 63:
            slotIds[0] = findBestSum();
            return 72;
            
        case 72:
        	// findRankedTeam reads rankings, so the league is refreshed first.
        	instance.league.sortRankings();
            slotIds[7] = findRankedTeam(0);
            slotIds[8] = findRankedTeam(1);
            slotIds[9] = findRankedTeam(2);
            return 81;
            
        case 81:
        	copyRows();
            return 90;
            
            
        default:
            return step + 2;
        }
        
    }
    
    /**
     * Clears the whole screen with fillColor; the progress bar is skipped only when flags is 99.
     */
    public final void paintOverlay(Graphics g, int flags) {
    	AppNHL2007 instance = AppNHL2007.instance;

        g.setColor(instance.fillColor);
        g.fillRect(0, 0, instance.screenWidth, instance.screenHeight);
        if (flags != 99) {
            drawProgressBar(g, flags, 32767);
        }
    }
    
    // Returns (team index << 8) | slot index.
    private final int findExtremum(int attr, int pos1, int pos2, int pos3, boolean findMax) {
    	AppNHL2007 instance = AppNHL2007.instance;
        int anyPosition = 0;
        short bestValue = 0;
        int bestTeam = 0;
        int bestSlot = 0;
        
        // With all three positions -1, the position filter is turned off.
        if (pos1 == -1 && pos2 == -1 && pos3 == -1) {
        	anyPosition = 1;
        }

        if (instance.league == null) {
            return 0;
        }
        
        // Minimum search starts at 999 and maximum at 0; if nothing beats the start, team 0 slot 0
        // is returned, giving 0.
        bestValue = (short) ((!findMax) ? 999 : 0);

        for (int i = 0; i < instance.teamCount; ++i) {
            Coach team = instance.league.teams[i];
            
            if (team.formation == null) {
            	team.setupTeam(true, false);
            }
            
            for (int j = 0; j < team.formation.partCount; ++j) {
                int pos = team.formation.position[j];
                if (anyPosition != 0 || pos == pos1 || pos == pos2 || pos == pos3) {
                    short attrValue = team.attributeRatings[j][attr];
                    if (findMax) {
                        // The comparisons are strict, so on a tie the earlier team and slot keep
                        // the place.
                        if (attrValue > bestValue) {
                            bestValue = attrValue;
                            bestTeam = i;
                            bestSlot = j;
                        }
                    } else if (attrValue < bestValue) {
                        bestValue = attrValue;
                        bestTeam = i;
                        bestSlot = j;
                    }
                }
            }
            
            // Each team's formation is released after its scan, including formations that were
            // already loaded before the call.
            team.releaseFormation();
        }
        return (bestTeam << 8) | bestSlot;
    }
    
    /**
     * Scans the two teams in bracket[3][0]. If either is -1, returns 0 at once, even after the
     * first team was scanned.
     */
    private final int findTopRated() {
    	AppNHL2007 instance = AppNHL2007.instance;
        int bestVal = 0;
        int bestTeam = 0;
        int bestSlot = 0;
        
        for (int i = 0; i < 2; ++i) {
            // Only the two teams stored in bracket[3][0] are compared, not the whole league.
            int teamIdx = instance.league.bracket[3][0][i];
            
            if (teamIdx == -1) {
                return 0;
            }
            
            Coach team = instance.league.teams[teamIdx];
            
            if (team.formation == null) {
            	team.setupTeam(true, false);
            }
            
            for (int j = 0; j < 16; ++j) {
                // Rating 6 goes in the high byte and the jersey number in the low byte, so the
                // rating decides and the number breaks ties: rating 80 with jersey 12 gives
                // 80*256+12 = 20492.
                int score = team.formation.jerseyNumber[j]
                        | (((team.attributeRatings[j][6] & 255) << 8) & 0xFF00);
                if (score > bestVal) {
                    bestVal = score;
                    bestTeam = teamIdx;
                    bestSlot = j;
                }
            }
            
            team.releaseFormation();
            // The main resource is also released after each of the two teams.
            instance.releaseMainResource();
        }
        
        return (bestTeam << 8) | bestSlot;
    }

    private final int findBestSum() {
    	AppNHL2007 instance = AppNHL2007.instance;
        int bestTeam = 0;
        int bestSlot = 0;
        int bestValue = 0;
        
        for (int i = 0; i < instance.teamCount; ++i) {
            Coach team = instance.league.teams[i];
            if (team.formation == null) {
            	team.setupTeam(true, false);
            }
            
            for (int j = 0; j < team.formation.partCount; ++j) {
                // Adds attributes 0 and 3 per slot; the largest sum wins, earlier on ties.
                int sum = team.attributeRatings[j][0]
                        + team.attributeRatings[j][3];
                if (sum > bestValue) {
                    bestValue = sum;
                    bestTeam = i;
                    bestSlot = j;
                }
            }
            team.releaseFormation();
        }
        return (bestTeam << 8) | bestSlot;
    }

    private final int findBestCandidate() {
    	AppNHL2007 instance = AppNHL2007.instance;
        int bestTeam = 0;
        int bestSlot = 0;
        byte bestWeight = 0;
        
        for (int i = 0; i < instance.teamCount; ++i) {
            Coach team = instance.league.teams[i];
            if (team.formation == null) {
            	team.setupTeam(true, false);
            }
            
            for (int j = 0; j < team.formation.partCount; ++j) {
                int pos = team.formation.position[j];
                if (pos == 6) {
                    // The weight is the team's win count, the same for every slot of that team, so
                    // the result is the first position 6 slot of the team with the most wins.
                    byte weight = instance.league.wins[i];
                    if (weight > bestWeight) {
                        bestWeight = weight;
                        bestTeam = i;
                        bestSlot = j;
                    }
                }
            }
            team.releaseFormation();
        }
        return (bestTeam << 8) | bestSlot;
    }

    /**
     * Index 0 returns the first team in rankings. Other indexes return the first team whose tier
     * matches, or -1 if none does.
     */
    private final int findRankedTeam(int tierRank) {
    	AppNHL2007 instance = AppNHL2007.instance;
        int result = 0;
        if (tierRank == 0) {
            result = instance.league.rankings[0][0];
        } else {
            // Scans in ranking order, so the first match is the best-ranked team of that tier;
            // step 72 sorts the rankings first.
            for (int i = 0; i < instance.teamCount; ++i) {
                int teamIdx = instance.league.rankings[i][0];
                int tier = instance.league.teams[teamIdx].division;
                if (instance.league.tierRanks[tier] == tierRank) {
                    return teamIdx;
                }
            }
            return -1;
        }
        return result;
    }

    private final void copyRows() {
    	AppNHL2007 instance = AppNHL2007.instance;
        // Rows 7-9 copy a team name; all other rows unpack slotIds and copy the player name.
        for (int i = 0; i < 11; ++i) {
            if (i >= 7 && i != 10) {
                if (slotIds[i] == -1) {
                    // No team has the tier: the row stays blank.
                    continue;
                }
                Coach team = instance.league.teams[slotIds[i]];
                for (int j = 0; team.nameBytes[j] != 0 && j < 16; ++j) {
                    rowData[i][j] = team.nameBytes[j];
                }
            } else {
                // Unpacks e.g. 773 into team 3 (773 >> 8) and slot 5 (773 & 255).
                int slotIdx = slotIds[i] & 255;
                int teamIdx = slotIds[i] >> 8;
                Coach team = instance.league.teams[teamIdx];
                
                // Loaded with the second flag true, unlike the finders, so the text in
                // formation.playerName is available.
                team.setupTeam(true, true);
                
                for (int j = 0; team.formation.playerName[slotIdx][j] != 0 && j < 16; ++j) {
                    rowData[i][j] = team.formation.playerName[slotIdx][j];
                }
                
                team.releaseFormation();
                // After this, slotIds[i] holds only the team index, which refreshSelection uses to
                // show the team name.
                slotIds[i] = teamIdx;
            }
        }
    }
    
    private final void refreshSelection() {
    	AppNHL2007 instance = AppNHL2007.instance;
        // Nothing is shown while league.pendingTeam is -1.
        if (instance.league.pendingTeam == -1) {
            return;
        }
        if (cursor == 10) {
            titleText.setTextResource(365);
        } else {
            // Rows 0-9 use title resources 221 to 230; row 10 uses 365.
            titleText.setTextResource(221 + cursor);
        }
        rowText.setText(rowData[cursor], false);
        if (teamText != null) {
            // Rows 7-9 already show a team name in rowText, so teamText is cleared for them.
            if (cursor < 7 || cursor == 10) {
                teamText.setText(instance.league.teams[slotIds[cursor]].nameBytes, false);
            } else {
                teamText.setTextResource(-1);
            }
        }
    }
}
