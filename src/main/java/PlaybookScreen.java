/*
 * Shows the user team's schedule as a 21-cell calendar of three seven-day rows and moves a day
 * cursor over it. Picking a day routes to a result panel, the all-star setup or a simulation
 * dialog. Each cell is a TextArea child registered through event 301 by its anchorX id;
 * refreshCells repaints colours and opponent names from the league's bit-packed gameSlots, then
 * rebuilds the status line. Key events move cursorIndex and windowStart and set held-direction
 * flags that update repeats every 400 time units, and dialog results come back as event 1401 keyed
 * by the dialog's text id. cursorIndex must stay within the 21 shown days, since refreshCells and
 * draw index cells by its offset from windowStart.
 */
import javax.microedition.lcdui.Graphics;

public final class PlaybookScreen extends Level {
  /**
   * Day number of the highlighted cell; it must lie between windowStart and windowStart + 20 so
   * that cursorIndex - windowStart is a valid index into cells.
   */
  private int cursorIndex;
  /**
   * Day number shown in cells[0]; it only moves in steps of seven, so each row of seven cells
   * keeps its alignment of days.
   */
  private int windowStart;
  /**
   * Countdown to the next repeated cursor move while a direction flag is held; reset to 400 on
   * every key press and release.
   */
  private int scrollTimer;
  private TextArea statusLabel;
  /**
   * Filled at index anchorX - 1 of each registered child, so cell i shows day windowStart + i.
   */
  private TextArea[] cells;
  
  public PlaybookScreen(int id) {
    super(id);
    this.cells = new TextArea[21];
    AppNHL2007 app = AppNHL2007.instance;
    this.flags &= ~8192;
    this.focusX = app.getBackLabel();
    this.focusY = app.getSelectLabel();
  }

  /**
   * The picked day is cursorIndex + column - 1. On the all-star day this opens either a comparison
   * built from settings bytes (settings[15] is 1) or an eligibility dialog. A day at or after the
   * first game day with no pending team asks for confirmation, and an earlier day with a game
   * opens that game's result panel.
   */
  public final void handleSelection(int column) {
    AppNHL2007 app = AppNHL2007.instance;
    PlayoffBracket league = app.league;
    int day = this.cursorIndex + (column - 1);
    // The first game's day sits in the top nine bits of findFirstGame's long, bits 55 to 63.
    int firstGameDay = (int)(league.findFirstGame(league.userTeam) >> 55) & 511;
    if(day == league.allStarDay) {
      if(app.settings[15] == 1) {
        byte awayIndex = app.settings[16];
        byte homeIndex = app.settings[21];
        if(league.teams[awayIndex] == null) {
          league.ensureTeam(awayIndex);
        }

        if(league.teams[homeIndex] == null) {
          league.ensureTeam(homeIndex);
        }

        Coach home = league.teams[homeIndex];
        Coach away = league.teams[awayIndex];
        away.goals = 0;
        home.goals = 0;

        // Each side's goals become the largest of its four settings bytes.
        for(int i = 0; i < 4; ++i) {
          if(home.goals < app.settings[22 + i]) {
            home.goals = app.settings[22 + i];
          }

          if(away.goals < app.settings[17 + i]) {
            away.goals = app.settings[17 + i];
          }
        }

        // statusFlags packs the four setting bytes big-endian, so bytes 1, 2, 3, 4 give
        // 0x01020304.
        away.statusFlags = 0;
        away.statusFlags |= app.settings[17] << 24;
        away.statusFlags |= app.settings[18] << 16;
        away.statusFlags |= app.settings[19] << 8;
        away.statusFlags |= app.settings[20];
        home.statusFlags = 0;
        home.statusFlags |= app.settings[22] << 24;
        home.statusFlags |= app.settings[23] << 16;
        home.statusFlags |= app.settings[24] << 8;
        home.statusFlags |= app.settings[25];
        ComparisonPanel panel = new ComparisonPanel(home, away, 3, true);
        panel.flags |= 32768;
        app.addEntity(panel);
        return;
      }

      // Both dialogs return to this screen as event 1401; for dialog 347 the item keyed 0 starts
      // the game setup.
      if(league.isEligible(league.userTeam) && (league.flags & 2048) != 0) {
        DialogPanel dialog;
        if((league.flags & 4096) != 0) {
          (dialog = new DialogPanel(347, null, this)).addItemFromResource(143, 0);
          dialog.addItemFromResource(144, -1);
        } else {
          (dialog = new DialogPanel(371, null, this)).addItemFromResource(145, -1);
        }

        app.addEntity(dialog);
      } else if(league.isEligible(league.userTeam) && (league.flags & 2048) == 0) {
        league.startPlayoffRound();
      } else {
        DialogPanel dialog;
        (dialog = new DialogPanel(287, null, this)).addItemFromResource(134, -1);
        app.addEntity(dialog);
      }
      return;
    }

    // League flag 64 is set as soon as confirm dialog 118 opens; its item keyed 1 later sets the
    // focus game in event 1401.
    if(firstGameDay <= day && league.pendingTeam == -1) {
      DialogPanel dialog;
      (dialog = new DialogPanel(118, null, this)).addItemFromResource(143, 1);
      dialog.addItemFromResource(144, 2);
      app.addEntity(dialog);
      app.league.flags |= 64;
      return;
    }

    // The scan returns at the first game past the picked day, so it relies on each team's slots
    // being in ascending day order; a day with no game shows nothing.
    for(int slot = 0; slot < 110; ++slot) {
      // Schedule entries are bit-packed: bit 0 picks the side, bits 1-5 the other team,
      // bits 6-12 the slot in that team's list; entry ends up with bit 0 clear.
      int entry = league.gameSlots[league.userTeam][slot];
      int opponent = entry >> 1 & 31;
      int pairEntry;
      if((entry & 1) == 0) {
        pairEntry = league.gameSlots[opponent][entry >> 6 & 127];
      } else {
        pairEntry = entry;
        entry = league.gameSlots[opponent][entry >> 6 & 127];
      }

      // The day sits in bits 23 to 31 of the entry with bit 0 clear.
      int gameDay = entry >> 23 & 511;
      if(gameDay > day) {
        return;
      }

      if(gameDay == day) {
        int entryTeam = entry >> 1 & 31;
        int pairTeam = pairEntry >> 1 & 31;
        // Each team's goals come from bits 13 to 22 of the entry that names the other team, and
        // its statusFlags from gameScores at the slot index stored in the entry that names it.
        league.teams[entryTeam].goals = pairEntry >> 13 & 1023;
        league.teams[pairTeam].goals = entry >> 13 & 1023;
        league.teams[entryTeam].statusFlags = league.gameScores[entryTeam][entry >> 6 & 127];
        league.teams[pairTeam].statusFlags = league.gameScores[pairTeam][pairEntry >> 6 & 127];
        ComparisonPanel panel = new ComparisonPanel(league.teams[pairTeam], league.teams[entryTeam], 3, true);
        panel.flags |= 32768;
        app.addEntity(panel);
        return;
      }
    }
  }
  
  /**
   * Repaints the cells for days windowStart to windowStart + 20: first a neutral background and no
   * text, then the all-star day in one of two greens, then each game in the window with the
   * opponent's name. Ends by rebuilding the status line and asking for garbage collection.
   */
  private final void refreshCells() {
    AppNHL2007 app = AppNHL2007.instance;
    PlayoffBracket league = app.league;
    int first = this.windowStart;
    int end = first + 21;

    for(int i = 0; i < 21; ++i) {
      this.cells[i].backgroundColor = 460551;
      this.cells[i].setTextResource(-1);
    }

    this.cells[this.cursorIndex - this.windowStart].setTextResource(-1);

    for(int i = 0; i < 21; ++i) {
      if(first + i == league.allStarDay) {
        // The darker green (40960) is used when settings[15] is positive or league flag 2048 is
        // set without 4096; otherwise 49152.
        if(app.settings[15] > 0 || (league.flags & 2048) != 0 && (league.flags & 4096) == 0) {
          this.cells[i].backgroundColor = 40960;
        } else {
          this.cells[i].backgroundColor = 49152;
        }

        this.cells[i].setTextResource(350);
      }
    }

    // As in handleSelection, the loop breaks at the first game past the window, so games must be
    // in ascending day order; games before the window are skipped.
    for(int slot = 0; slot < 110; ++slot) {
      int entry = league.gameSlots[league.userTeam][slot];
      int opponent = entry >> 1 & 31;
      boolean isHome = (entry & 1) == 0;
      int pairEntry;
      if(isHome) {
        pairEntry = league.gameSlots[opponent][entry >> 6 & 127];
      } else {
        pairEntry = entry;
        entry = league.gameSlots[opponent][entry >> 6 & 127];
      }

      int gameDay = entry >> 23 & 511;
      if(gameDay >= end) {
        break;
      }

      if(gameDay >= first) {
        // Bit 23 of pairEntry selects the darker shade; isHome comes from the user's own entry
        // before the swap and chooses blue (192 or 255) or red (12582912 or 16711680).
        if((pairEntry >> 23 & 1) != 0) {
          this.cells[gameDay - first].backgroundColor = isHome?192:12582912;
        } else {
          this.cells[gameDay - first].backgroundColor = isHome?255:16711680;
        }

        this.cells[gameDay - first].setText(league.teams[opponent].nameBytes, false);
      }
    }

    this.updateStatusText();
    System.gc();
  }
  
  /**
   * Fills statusLabel from one of two resource strings, putting numbers into successive '%' tokens
   * through nested replaceTokenWithBytes calls, innermost first.
   */
  private final void updateStatusText() {
    AppNHL2007 app = AppNHL2007.instance;
    PlayoffBracket league = app.league;
    long firstGame;
    byte[] text;
    // Text 302 is used only when the user team has a first game and has filled at least maxGames
    // slots; it gets the flags2 of the user team, then of its opponent.
    if((firstGame = league.findFirstGame(league.userTeam)) != 0L && league.countSlots(league.userTeam) >= league.maxGames) {
      int opponent;
      // The long names two teams, at bits 1 to 5 and 33 to 37; the opponent is whichever one is
      // not the user team.
      if((int)(firstGame >> 1 & 31L) == league.userTeam) {
        opponent = (int)(firstGame >> 33 & 31L);
      } else {
        opponent = (int)(firstGame >> 1 & 31L);
      }

      text = AppNHL2007.replaceTokenWithBytes(
          AppNHL2007.replaceTokenWithBytes(AppNHL2007.loadResourceEntry(302), AppNHL2007.intToBytes(league.teams[league.userTeam].flags2), '%'),
          AppNHL2007.intToBytes(league.teams[opponent].flags2), '%');
    } else {
      // Otherwise text 276 receives wins, losses, ties and overtimes in that order.
      text = AppNHL2007.replaceTokenWithBytes(
          AppNHL2007.replaceTokenWithBytes(
              AppNHL2007.replaceTokenWithBytes(
                  AppNHL2007.replaceTokenWithBytes(AppNHL2007.loadResourceEntry(276), AppNHL2007.intToBytes(league.wins[league.userTeam]), '%'),
                  AppNHL2007.intToBytes(league.losses[league.userTeam]), '%'),
              AppNHL2007.intToBytes(league.ties[league.userTeam]), '%'),
          AppNHL2007.intToBytes(league.overtimes[league.userTeam]), '%');
    }

    this.statusLabel.setText(text, true);
  }
  
  /**
   * Moves the cursor up one row only while cursorIndex is above -3, scrolling the window up a row
   * when the cursor leaves its top. Flag 32768 lets update repeat the move while the key is held;
   * cells are repainted either way.
   */
  private final void scrollBack() {
    if(this.cursorIndex > -3) {
      this.flags |= 32768;
      this.cursorIndex += -7;
      if(this.cursorIndex < this.windowStart) {
        this.windowStart += -7;
      }
    }

    this.refreshCells();
  }
  
  /**
   * Moves the cursor down one row only while it is before the day of the user's last scheduled
   * game, scrolling the window a row when the cursor passes its last cell.
   */
  private final void scrollForward() {
    AppNHL2007 app = AppNHL2007.instance;
    PlayoffBracket league = app.league;
    int count;

    // The user's slot list ends at the first zero entry; at least one game is needed, since count
    // - 1 is used as an index.
    for(count = 0; league.gameSlots[league.userTeam][count] != 0; ++count) {
      ;
    }

    int lastEntry = league.gameSlots[league.userTeam][count - 1];
    int opponent = lastEntry >> 1 & 31;
    // The day is read from the entry with bit 0 clear, so an entry on the user's list with bit 0
    // set is swapped for its partner on the opponent's list.
    if((lastEntry & 1) != 0) {
      lastEntry = league.gameSlots[opponent][lastEntry >> 6 & 127];
    }

    if(this.cursorIndex < (lastEntry >> 23 & 511)) {
      this.flags |= 16384;
      this.cursorIndex += 7;
      if(this.cursorIndex >= this.windowStart + 21) {
        this.windowStart += 7;
      }
    }

    this.refreshCells();
  }
  
  /**
   * Mask 245760 covers the four held-direction flags 16384, 32768, 65536 and 131072.
   */
  public final void update(int elapsed) {
    // held direction keys repeat the cursor move every 400 units
    if((this.flags & 245760) != 0) {
      this.scrollTimer -= elapsed;
      if(this.scrollTimer <= 0) {
        this.scrollTimer = 400;
        if((this.flags & 65536) != 0) {
          // Left wraps within the row: from column 0 the cursor first jumps seven ahead, so with
          // windowStart 10 and cursor 17 it goes to 24 and then 23, column 6 of the same row.
          if((this.cursorIndex - this.windowStart) % 7 == 0) {
            this.cursorIndex += 7;
          }

          --this.cursorIndex;
          this.refreshCells();
        }

        if((this.flags & 131072) != 0) {
          // Right mirrors this: from column 6 the cursor first goes back seven, landing on column
          // 0 of the same row.
          if((this.cursorIndex - this.windowStart) % 7 >= 6) {
            this.cursorIndex += -7;
          }

          ++this.cursorIndex;
          this.refreshCells();
        }

        if((this.flags & 32768) != 0) {
          this.scrollBack();
        }

        if((this.flags & 16384) != 0) {
          this.scrollForward();
        }
      }
    }

    AppNHL2007 app = AppNHL2007.instance;
    PlayoffBracket league;
    if((league = app.league) != null) {
      // Dialog 349 is offered only while flag 262144 is clear; answering it in event 1401 sets
      // that flag. Otherwise the league advances, and the status line is rebuilt while a focus
      // game is set and the user team is one of the scratch sides.
      if(league.focusGame != -1 && (this.flags & 262144) == 0 && (league.flags & 2048) != 0 && (league.flags & 4096) != 0 && league.hasEligibleGame() && league.focusGame > league.allStarDay && app.settings[15] == 0) {
        DialogPanel dialog;
        (dialog = new DialogPanel(349, null, this)).addItemFromResource(143, 0);
        dialog.addItemFromResource(144, -1);
        app.addEntity(dialog);
      } else {
        league.update(elapsed);
        if(league.focusGame != -1 && (league.rightScratch != null && league.rightScratch.index == league.userTeam || league.leftScratch != null && league.leftScratch.index == league.userTeam)) {
          this.updateStatusText();
        }
      }
    }

    super.update(elapsed);
  }
  
  /**
   * Event 0 places the cursor, 1 tears down, 4 handles key presses, 5 and 7 stop key repeat, 301
   * registers children, 304 repaints and 1401 takes dialog results; paths that return false early
   * skip the superclass.
   */
  public final boolean handleEvent(GameObject source, int event, Object arg, int key) {
    AppNHL2007 app = AppNHL2007.instance;
    PlayoffBracket league = app.league;
    switch(event) {
    case 0: {
      int firstGameDay = (int)(league.findFirstGame(app.league.userTeam) >> 55) & 511;
      // Aligns rows to start on days where day + 2 is divisible by 7, with the first game day in
      // the second row; for first game day 10, (13 % 7) - 1 = 5 and 10 - 7 - 5 = -2, so the rows
      // show days -2 to 4, 5 to 11 and 12 to 18.
      this.cursorIndex = firstGameDay - 7 - ((firstGameDay + 3) % 7 - 1);
      this.windowStart = this.cursorIndex;
      this.refreshCells();
      break;
    }
    // Teardown closes the league store and drops the cell references.
    case 1:
      if(app.league != null) {
        app.league.closeStore();
      }

      for(int i = 0; i < this.cells.length; ++i) {
        this.cells[i] = null;
      }
      break;
    case 4:
      // While a focus game is set, key 393216 is the only key handled: it restores the select
      // label and either shows standings (league flag 512) or asks through dialog 313.
      if(app.league != null && app.league.focusGame != -1 && key != 393216) {
        return false;
      }

      if(app.league.focusGame != -1 && key == 393216) {
        this.setFocusY(app.getSelectLabel());
        app.setAwayIndicatorValue(this.focusY);
        if((app.league.flags & 512) != 0) {
          app.league.showStandings(this);
        } else {
          DialogPanel dialog;
          (dialog = new DialogPanel(313, null, this)).addItemFromResource(143, 1);
          dialog.addItemFromResource(144, 2);
          app.addEntity(dialog);
        }

        return false;
      }

      if(app.currentEntity != this) {
        this.scrollTimer = 400;
        this.flags &= -245761;
        // Any key press first cancels held repeats; the direction keys then set their own held
        // flag so update repeats them.
        switch(key) {
        case 4128:
        case 524288:
          this.flags &= -245761;
          this.handleSelection(this.selected.anchorX);
          break;
        case 8208:
          this.flags |= 65536;
          if((this.cursorIndex - this.windowStart) % 7 == 0) {
            this.cursorIndex += 7;
          }

          --this.cursorIndex;
          this.refreshCells();
          break;
        case 16448:
          this.flags |= 131072;
          if((this.cursorIndex - this.windowStart) % 7 == 6) {
            this.cursorIndex += -7;
          }

          ++this.cursorIndex;
          this.refreshCells();
          break;
        case 32772:
          this.scrollBack();
          break;
        case 65792:
          this.scrollForward();
          break;
        default:
          break;
        }
      }
      break;
    case 5:
    case 7:
      this.scrollTimer = 400;
      this.flags &= -245761;
      break;
    case 301: {
      GameObject child = (GameObject)arg;
      int slotId;
      // anchorX 1 to 21 are calendar cells, 40 the status line, and 51 and 50 legend swatches
      // given the same blue and red that refreshCells uses for game cells.
      if((slotId = child.anchorX) > 0) {
        if(slotId <= 21) {
          this.cells[slotId - 1] = (TextArea)child;
          this.cells[slotId - 1].setFont(app.arena);
          this.cells[slotId - 1].backgroundColor = 16711935;
          this.cells[slotId - 1].verticalAlign = 1;
        } else if(slotId == 40) {
          this.statusLabel = (TextArea)child;
        } else if(slotId == 51) {
          ((TextArea)child).backgroundColor = 255;
        } else if(slotId == 50) {
          ((TextArea)child).backgroundColor = 16711680;
        }
      }
      break;
    }
    case 304:
      this.refreshCells();
      break;
    // The key is the value given to the chosen dialog item; items added with key -1 leave the
    // dialog in place here and are handled by text id after the branch below.
    case 1401: {
      DialogPanel dialog;
      if((dialog = (DialogPanel)arg).defaultTextId == 313) {
        this.setFocusY(-1);
        app.setAwayIndicatorValue(this.focusY);
        if(key == 1) {
          this.setFocusY(app.getSelectLabel());
          app.setAwayIndicatorValue(this.focusY);
          app.league.clearSelection();
          if((app.league.flags & 1024) == 0 && app.league.hasEligibleGame() && app.settings[15] == 0 && (app.league.flags & 2048) != 0 && (app.league.flags & 4096) != 0) {
            DialogPanel prompt;
            (prompt = new DialogPanel(348, null, this)).addItemFromResource(145, -1);
            app.addEntity(prompt);
          }
        }
      } else {
        if(dialog.defaultTextId == 347 && key == 0) {
          app.startGameSetup();
          return false;
        }

        // Answering 349 either way sets flag 262144; key 0 also clears the focus game.
        if(dialog.defaultTextId == 349) {
          this.flags |= 262144;
          if(key == 0) {
            this.setFocusY(app.getSelectLabel());
            app.setAwayIndicatorValue(this.focusY);
            app.league.focusGame = -1;
          } else {
            this.setFocusY(-1);
            app.setAwayIndicatorValue(this.focusY);
          }
        } else if(key == 10) {
          if(dialog.defaultTextId != 339) {
            app.removeTopEntity();
            app.league.showStandings(this);
            return false;
          }

          app.league.setFocusGame(app.league.scheduleDay + 7);
        } else if(key == 11) {
          app.queueMenuCommand();
        } else {
          // One past the selected day (handleSelection's cursorIndex + anchorX - 1): the focus day
          // itself is not simulated, so the selected day's games are played too.
          int day = this.cursorIndex + this.selected.anchorX;
          if(key == 1) {
            if(league.hasEligibleGame()) {
              league.flags |= 1024;
            }

            league.setFocusGame(day);
            this.setFocusY(-1);
            app.setAwayIndicatorValue(this.focusY);
          }
        }
      }

      // Any key other than -1 closes the dialog; key -1 results are then handled by text id 291,
      // 339 or 288.
      if(key != -1) {
        app.removeTopEntity();
        break;
      }

      if(dialog.defaultTextId == 291) {
        app.league.showStandings(this);
        return false;
      }

      if(dialog.defaultTextId == 339) {
        app.clearPending();
        app.queueMenuCommand();
        return false;
      }

      if(dialog.defaultTextId == 288) {
        if(league.focusGame != -1) {
          app.removeTopEntity();
          app.league.showStandings(this);
          return false;
        }

        this.focusY = app.getSelectLabel();
        app.setAwayIndicatorValue(app.getSelectLabel());
      }
      break;
    }
    // Restores the select label, clears the league selection, repaints and clears league flag
    // 1024. If an eligible game remains, it prompts with 348, or with 371 when flag 8192 is set,
    // clearing 8192.
    case 184594741:
      this.setFocusY(app.getSelectLabel());
      app.setAwayIndicatorValue(this.focusY);
      app.league.clearSelection();
      this.refreshCells();
      app.league.flags &= -1025;
      if(app.league.hasEligibleGame()) {
        DialogPanel prompt = null;
        if((app.league.flags & 2048) != 0 && (app.league.flags & 4096) != 0) {
          prompt = new DialogPanel(348, null, this);
        } else if((app.league.flags & 8192) != 0) {
          prompt = new DialogPanel(371, null, this);
          app.league.flags &= -8193;
        }

        if(prompt != null) {
          prompt.addItemFromResource(145, -1);
          app.addEntity(prompt);
        }
      }
      break;
    default:
      break;
    }

    return super.handleEvent(source, event, arg, key);
  }
  
  /**
   * Draws the screen, then a yellow outline around the cursor cell, then the league overlay on
   * top.
   */
  public final void draw(Graphics g) {
    AppNHL2007 app = AppNHL2007.instance;
    TextArea cursorCell = this.cells[this.cursorIndex - this.windowStart];
    super.draw(g);
    if(this.useViewOffset) {
      g.translate(GameCanvas.viewOffsetX, 0);
    }

    g.setColor(16776960);

    // Cell geometry is fixed point with 12 fraction bits, so a posX of 40960 is pixel 10; the
    // outline starts one pixel left of and above the cell.
    g.drawRect((cursorCell.posX >> 12) - 1, (cursorCell.posY >> 12) - 1, (cursorCell.width >> 12) + 1, (cursorCell.height >> 12) + 1);
    if(this.useViewOffset) {
      g.translate(-GameCanvas.viewOffsetX, 0);
    }

    if(app.league != null) {
      app.league.draw(g);
    }
  }
}
