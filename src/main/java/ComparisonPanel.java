/*
 * Builds a two-row score comparison for two Coach objects, one row per coach with a name, up to
 * four column values, a remainder and a goal total. setup splits each coach's packed statusFlags
 * into per-column values. handleEvent with event 301 then fills or clears each layout child by its
 * anchorX id, using those values, the coaches' goals and whether the current match is over. The
 * child with id 42, or 41 once setOverrides has run, supplies the pixel rectangle that draw paints
 * as a backing panel before the children. Both constructors run setup, so the column arrays are
 * ready before any child event arrives.
 */
import javax.microedition.lcdui.Graphics;

public final class ComparisonPanel extends Level {

   /**
    * Panel rectangle in whole pixels, copied from child 41 or 42 during event 301 and read by
    * draw; all zero until then.
    */
   private int savedX;
   private int savedY;
   private int savedWidth;
   private int savedHeight;
   /**
    * Highest column index filled by setup. With flag 16384 set, columns at or past it are also
    * cleared in event 301. Values of 4 or more are shown as resource text 128 instead of a number.
    */
   private int visibleCount;
   private boolean showDetails;
   /**
    * Per-column values for the first coach (bColumnSizes for the second), indexed 0..3, as worked
    * out in setup.
    */
   private int[] aColumnSizes;
   private int[] bColumnSizes;
   /**
    * Sum of columns 0..2 for each coach; goals equal to this leave nothing for column 3 or the
    * remainder.
    */
   private int aUsedWidth;
   private int bUsedWidth;
   /**
    * Set only by setOverrides; switches the panel rectangle to child 41 and enables the name
    * children 60..79.
    */
   private boolean useOverride;
   /**
    * Three slots; the sign bit picks the first coach and the remaining bits give a player index
    * into that coach's formation.
    */
   private int[] overrideValues;
   private Coach firstTeam;
   private Coach secondTeam;

   public ComparisonPanel(Coach first, Coach second, int count, boolean showDetails, int visibleCount) {
      super(2728024);
      // The arrays are allocated before setup because setup writes into them.
      this.aColumnSizes = new int[4];
      this.bColumnSizes = new int[4];
      this.overrideValues = new int[3];
      this.setup(first, second, count, showDetails, visibleCount);
   }

   public ComparisonPanel(Coach first, Coach second, int count, boolean showDetails) {
      super(2728024);
      this.aColumnSizes = new int[4];
      this.bColumnSizes = new int[4];
      this.overrideValues = new int[3];
      // count doubles as visibleCount here, so every column up to count is filled.
      this.setup(first, second, count, showDetails, count);
   }

   /**
    * Dispatches by eventType and always ends with the Level handler. Event 301 arrives once per
    * layout child, identified by its anchorX, and only sets that child's content or clears its
    * flag bit 2.
    */
   public final boolean handleEvent(GameObject sender, int eventType, Object data, int keycode) {
      AppNHL2007 game = AppNHL2007.instance;
      Game match = null;

      boolean matchOver;
      boolean hasRemainder;
      int setId;
      byte[] message;
      byte[] textBytes;
      switch(eventType) {
      case 1:
         // Event 1 resets play only for a match still running, and only when the panel was built
         // with showDetails.
         if (this.showDetails && (match = game.currentMatch) != null && !match.gameOver) {
            match.resetPlay();
         }
         break;
      case 4:
         // Either key code removes the top entity; control then falls into the empty cases and
         // breaks.
         if (keycode == 4128 || keycode == 524288) {
            game.removeTopEntity();
         }
      case 2:
      case 3:
      default:
         break;
      case 301:
         setId = ((GameObject)data).anchorX;
         // With no current match, matchOver stays true, so the not-over paths below always have a
         // match to read.
         matchOver = true;
         hasRemainder = false;
         if (game.currentMatch != null) {
            matchOver = game.currentMatch.gameOver;
         }

         // For example, goals 7 with used width 5 and column 3 worth 0 leave 2, so hasRemainder is
         // true and children 5, 15 and 25 are shown.
         if (matchOver) {
            // Something remains if either coach's goals exceed the first three columns plus the
            // fourth column.
            hasRemainder = this.firstTeam.goals - (this.aUsedWidth + this.aColumnSizes[3]) <= 0 && this.secondTeam.goals - (this.bUsedWidth + this.bColumnSizes[3]) <= 0? false : true;
         }

         int colIndex;
         if (setId >= 1 && setId <= 6) {
            ((TextArea)data).setBorder(1, 16777215);
            // Headers 1..5 map to columns 0..4; header 6, the total heading, falls to the else and
            // is kept only once the match is over.
            if (setId < 6) {
               colIndex = setId - 1;
               // Flag 16384 on the panel limits the headers to columns below visibleCount.
               if ((this.flags & 16384) != 0 && colIndex >= this.visibleCount) {
                  ((GameObject)data).flags &= -3;
               } else if (colIndex == 3) {
                  // Column 3 is hidden when both coaches' goals are all counted in the first three
                  // columns.
                  if (this.firstTeam.goals == this.aUsedWidth && this.secondTeam.goals == this.bUsedWidth) {
                     ((GameObject)data).flags &= -3;
                  }
               } else if (colIndex == 4) {
                  // Header 5 labels the remainder column and follows hasRemainder.
                  if (hasRemainder) {
                     ((TextArea)data).setBorder(1, 16777215);
                  } else {
                     ((GameObject)data).flags &= -3;
                  }
               }
            } else if (!matchOver) {
               ((GameObject)data).flags &= -3;
            }
         } else if (setId >= 10 && setId <= 16) {
            // Ids 10..16 form the first coach's row: 10 is the name, 11..14 are columns 0..3, 15
            // is the remainder and 16 the goal total. Ids 20..26 mirror this for the second coach.
            if (setId == 10) {
               ((TextArea)data).setText(this.firstTeam.nameBytes, false);
               ((TextArea)data).setBorder(1, 16777215);
            } else if (setId == 15) {
               if (hasRemainder) {
                  ((TextArea)data).setNumber(this.firstTeam.goals - (this.aUsedWidth + this.aColumnSizes[3]));
                  ((TextArea)data).setBorder(1, 16777215);
               } else {
                  ((GameObject)data).flags &= -3;
               }
            } else if (setId == 16) {
               ((TextArea)data).setNumber(this.firstTeam.goals);
               ((TextArea)data).setBorder(1, 16777215);
               // The total is written either way but kept only after the match ends.
               if (!matchOver) {
                  ((GameObject)data).flags &= -3;
               }
            } else {
               // Column cells apply the same visibleCount and column-3 rules as the headers, so a
               // header and its cells appear together.
               colIndex = setId - 11;
               if ((this.flags & 16384) != 0 && colIndex >= this.visibleCount) {
                  ((GameObject)data).flags &= -3;
               } else if (colIndex == 3 && this.firstTeam.goals == this.aUsedWidth && this.secondTeam.goals == this.bUsedWidth) {
                  ((GameObject)data).flags &= -3;
               } else {
                  ((TextArea)data).setNumber(this.aColumnSizes[colIndex]);
                  ((TextArea)data).setBorder(1, 16777215);
               }
            }
         } else if (setId >= 20 && setId <= 26) {
            if (setId == 20) {
               ((TextArea)data).setText(this.secondTeam.nameBytes, false);
               ((TextArea)data).setBorder(1, 16777215);
            } else if (setId == 25) {
               if (hasRemainder) {
                  ((TextArea)data).setNumber(this.secondTeam.goals - (this.bUsedWidth + this.bColumnSizes[3]));
                  ((TextArea)data).setBorder(1, 16777215);
               } else {
                  ((GameObject)data).flags &= -3;
               }
            } else if (setId == 26) {
               ((TextArea)data).setNumber(this.secondTeam.goals);
               ((TextArea)data).setBorder(1, 16777215);
               if (!matchOver) {
                  ((GameObject)data).flags &= -3;
               }
            } else {
               colIndex = setId - 21;
               if ((this.flags & 16384) != 0 && colIndex >= this.visibleCount) {
                  ((GameObject)data).flags &= -3;
               } else if (colIndex == 3 && this.firstTeam.goals == this.aUsedWidth && this.secondTeam.goals == this.bUsedWidth) {
                  ((GameObject)data).flags &= -3;
               } else {
                  ((TextArea)data).setNumber(this.bColumnSizes[colIndex]);
                  ((TextArea)data).setBorder(1, 16777215);
               }
            }
         } else if (setId == 42) {
            // Id 42 supplies the panel rectangle in normal mode and id 41 in override mode; each
            // is cleared in the other mode, so only one frame is used. The >> 12 shifts drop 12
            // fractional bits of the fixed-point position and size, giving pixels for draw.
            if (!this.useOverride) {
               this.savedX = ((GameObject)data).posX >> 12;
               this.savedY = ((GameObject)data).posY >> 12;
               this.savedWidth = ((GameObject)data).width >> 12;
               this.savedHeight = ((GameObject)data).height >> 12;
            } else {
               ((GameObject)data).flags &= -3;
            }
         } else if (setId == 41) {
            if (this.useOverride) {
               this.savedX = ((GameObject)data).posX >> 12;
               this.savedY = ((GameObject)data).posY >> 12;
               this.savedWidth = ((GameObject)data).width >> 12;
               this.savedHeight = ((GameObject)data).height >> 12;
            } else {
               ((GameObject)data).flags &= -3;
            }
         } else {
            // Ids 40 and 50..79 go to the override branch. Everything else is handled here, and
            // ids other than 80 and 7..9 are left as they are.
            if ((setId < 50 || setId >= 80) && setId != 40) {
               if (setId == 80) {
                  match = game.currentMatch;
                  // The status line at id 80 shows a message only with showDetails and without
                  // flag 32768. Flag 32768 shows resource 207 instead; otherwise the line is
                  // cleared.
                  if (this.showDetails && !((this.flags & 32768) != 0)) {
                     message = null;
                     // Message choice: a finished match gives resource 65, and period 5 with
                     // settings[10] nonzero gives 351. Otherwise it is resource 352 with its '%'
                     // replaced by visibleCount, or by resource 128 text when visibleCount is 4 or
                     // more.
                     if (matchOver) {
                        message = AppNHL2007.loadResourceEntry(65);
                     } else if (match.period == 5 && game.settings[10] != 0) {
                        message = AppNHL2007.loadResourceEntry(351);
                     } else {
                        if (this.visibleCount < 4) {
                           textBytes = AppNHL2007.intToBytes(this.visibleCount);
                        } else {
                           textBytes = AppNHL2007.loadResourceEntry(128);
                        }

                        message = AppNHL2007.replaceTokenWithResourceBytes(352, textBytes, '%');
                     }

                     ((TextArea)data).setText(message, true);
                  } else if ((this.flags & 32768) != 0) {
                     ((TextArea)data).setTextResource(207);
                  } else {
                     ((GameObject)data).flags &= -3;
                  }
               } else if (setId >= 7 && setId <= 9) {
                  // Ids 7..9 are the compact alternative to the status line, shown only without
                  // showDetails and without flag 32768; id 7 gets no content here.
                  if (!this.showDetails && !((this.flags & 32768) != 0)) {
                     if (setId == 8) {
                        if (this.visibleCount < 4) {
                           ((TextArea)data).setNumber(this.visibleCount);
                        } else {
                           ((TextArea)data).setTextResource(128);
                        }
                     } else if (setId == 9) {
                        match = game.currentMatch;
                        // The shift drops 12 fractional bits of the clock. A missing match or a
                        // non-positive clock shows 0 minutes and 0 seconds.
                        int clockSeconds = match != null? match.periodClock >> 12 : 0;
                        int minutes = 0;
                        int seconds = 0;
                        if (clockSeconds > 0) {
                           minutes = clockSeconds / 60;
                           seconds = clockSeconds % 60;
                        }

                        byte[] timeBytes;
                        // Seconds below 10 go through resource 283 with '%' replaced. For example,
                        // 125 gives minutes 2 and seconds 5 and takes this path, while 130 gives 2
                        // and 10 and uses the number alone.
                        if (seconds < 10) {
                           timeBytes = AppNHL2007.replaceTokenWithResourceBytes(283, AppNHL2007.intToBytes(seconds), '%');
                        } else {
                           timeBytes = AppNHL2007.intToBytes(seconds);
                        }

                        // Joins the minutes, the separator text from resource 282 and the seconds
                        // text.
                        textBytes = AppNHL2007.concatCStrings(AppNHL2007.concatCStrings(AppNHL2007.intToBytes(minutes), AppNHL2007.loadResourceEntry(282), true), timeBytes, true);
                        ((TextArea)data).setText(textBytes, true);
                     }
                  } else {
                     ((GameObject)data).flags &= -3;
                  }
               }
            } else if (this.useOverride) {
               if (setId >= 60 && setId < 70) {
                  int slot = setId - 60;
                  // A set sign bit means the first coach, and XOR with MIN_VALUE clears that bit
                  // to leave the player index; MIN_VALUE | 4 reads the first coach's player 4.
                  if ((this.overrideValues[slot] & Integer.MIN_VALUE) != 0) {
                     ((TextArea)data).setText(this.firstTeam.formation.playerName[this.overrideValues[slot] ^ Integer.MIN_VALUE], false);
                  } else {
                     ((TextArea)data).setText(this.secondTeam.formation.playerName[this.overrideValues[slot]], false);
                  }
               } else {
                  if (setId >= 70 && setId < 80) {
                     // Name children from 70 show the coach that owns the matching slot, using the
                     // same sign-bit test.
                     if ((this.overrideValues[setId - 70] & Integer.MIN_VALUE) != 0) {
                        ((TextArea)data).setText(this.firstTeam.nameBytes, false);
                     } else {
                        ((TextArea)data).setText(this.secondTeam.nameBytes, false);
                     }
                  }

               }
            } else {
               ((GameObject)data).flags &= -3;
            }
         }
      }

      // Level's handler runs for every event after the local work, and its result is returned.
      return super.handleEvent(sender, eventType, data, keycode);
   }

   public final void draw(Graphics g) {
      AppNHL2007 app = AppNHL2007.instance;
      // The frame is painted first so the children drawn by Level sit on top.
      app.drawPanel(g, this.savedX, this.savedY, this.savedWidth, this.savedHeight, true);
      super.draw(g);
   }

   private void setup(Coach first, Coach second, int count, boolean showDetails, int visibleCount) {
      // Nothing changes when either coach is null.
      if (first != null && second != null) {
         this.firstTeam = first;
         this.secondTeam = second;
         this.visibleCount = visibleCount;
         this.showDetails = showDetails;
         this.useOverride = false;
         this.aUsedWidth = 0;
         this.bUsedWidth = 0;

         // Byte i of statusFlags is treated as a running total through column i, so each column
         // holds the difference from the columns before it, floored at 0. Bytes 2, 3, 5, 5 give 2,
         // 1, 2, 0 with used width 5. Columns above visibleCount are zero.
         for(int i = 0; i < 4; ++i) {
            if (i <= this.visibleCount) {
               this.aColumnSizes[i] = AppNHL2007.maxInt(0, (first.statusFlags >> (i << 3) & 255) - this.aUsedWidth);
               this.bColumnSizes[i] = AppNHL2007.maxInt(0, (second.statusFlags >> (i << 3) & 255) - this.bUsedWidth);
            } else {
               this.aColumnSizes[i] = 0;
               this.bColumnSizes[i] = 0;
            }

            // Only columns 0..2 count toward the used width; column 3 is subtracted separately
            // when computing the remainder.
            if (i < 3) {
               this.aUsedWidth += this.aColumnSizes[i];
               this.bUsedWidth += this.bColumnSizes[i];
            }
         }

         this.flags |= 2048;
      }
   }

   /**
    * Copies the first three entries, so a non-null array needs at least three. A null array leaves
    * the mode and the old values as they were.
    */
   public final void setOverrides(int[] overrides) {
      if (overrides != null) {
         for(int i = 0; i < 3; ++i) {
            this.overrideValues[i] = overrides[i];
         }

         this.useOverride = true;
      }
   }
}
