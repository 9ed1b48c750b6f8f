/*
 * Maintains a score and clock bar. The match reports each child text area through event 301, keyed
 * by the child's anchorX, and the bar stores it in a field, seeding names, scores, period and
 * shot-clock digits. setGameClock and setShotClock split fixed-point times into single digits and
 * write only the digits that changed. draw paints the bar background, the side images and a team
 * marker before drawing the children. start must run before draw, which reads leftBarImage, and
 * the digit setters assume the matching text areas have already been reported.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreClock extends Level {
   public TextArea awayName;
   public TextArea awayScore;
   public TextArea homeName;
   public TextArea homeScore;
   public TextArea minutesTens;
   public TextArea minutesOnes;
   public TextArea colonSprite;
   public TextArea secondsTens;
   public TextArea secondsOnes;
   public TextArea period;
   public TextArea shotMinutes;
   public TextArea shotSecondsTens;
   public TextArea shotSecondsOnes;
   public TextArea separatorSprite;
   public Coach homeTeam;
   public Coach awayTeam;
   public Image leftBarImage;
   public Image rightBarImage;
   /**
    * Last digit written to each clock text area. Each is set to -1 in the constructor so the first
    * update always writes, since a real digit is 0 to 9. The game-clock caches follow the slot on
    * screen, not the unit, so in the under-a-minute layout cachedMinutesTens and cachedMinutesOnes
    * hold seconds digits and cachedSecondsTens holds tenths.
    */
   private int cachedMinutesTens;
   private int cachedMinutesOnes;
   private int cachedSecondsTens;
   private int cachedSecondsOnes;
   private byte[] longTimeBytes;
   private byte[] shortTimeBytes;
   private byte[] shotBytes;
   private int cachedShotMinutes;
   private int cachedShotTens;
   private int cachedShotOnes;

   public ScoreClock(int id) {
      super(id);
      this.flags |= 128;
      this.cachedMinutesTens = -1;
      this.cachedMinutesOnes = -1;
      this.cachedSecondsTens = -1;
      this.cachedSecondsOnes = -1;
      this.cachedShotMinutes = -1;
      this.cachedShotTens = -1;
      this.cachedShotOnes = -1;
      // Entry 310 is read twice: once for the text colonSprite gets in the under-a-minute layout,
      // and once for the text shotSecondsTens gets when it is reported.
      this.longTimeBytes = AppNHL2007.loadResourceEntry(309);
      this.shortTimeBytes = AppNHL2007.loadResourceEntry(310);
      this.shotBytes = AppNHL2007.loadResourceEntry(310);
      // Flag 2048 lets setShotClock write the minutes digit; nothing in this class clears it.
      this.flags |= 2048;
      this.setFocusX(-1);
      this.setFocusY(-1);
   }

   public final int start(int phase) {
      AppNHL2007 app = AppNHL2007.instance;
      if(phase == 0) {
         // A right bar image id of -1 leaves rightBarImage null, and draw then skips that image.
         if(app.rightBarImageId != -1) {
            this.rightBarImage = app.loadImage(app.rightBarImageId, 0);
         }

         this.leftBarImage = app.loadImage(app.leftBarImageId, 0);
         // Extend the bounds downwards by the bar image height (12-bit fixed point)
         this.setBounds(this.posX, this.posY, this.posX + this.width, this.posY + this.height + (this.leftBarImage.getHeight() << 12));
      }

      // The superclass start runs for every phase, after the phase-0 image loading and bounds
      // change; then, when a match is running, it is sent event 5645 with this bar as data.
      super.start(phase);
      if(app.currentMatch != null) {
         app.currentMatch.handleEvent(app.currentMatch, 5645, this, 0);
      }

      return 100;
   }

   public final void draw(Graphics g) {
      int offsetX = GameCanvas.viewOffsetX;
      // The origin is shifted by the view offset and left subtracts it again, so the bar
      // background lands at posX on screen while the side images and marker move with the view.
      // The translation is undone before the children draw.
      g.setClip(0, 0, AppNHL2007.instance.screenWidth, AppNHL2007.instance.screenHeight);
      g.translate(offsetX, 0);
      // Flag 1024 is set once a child with anchorX 1 is reported, and from then on the drawn bar
      // background is skipped.
      if((this.flags & 1024) == 0) {
         int top = this.posY >> 12;
         int left = (this.posX >> 12) - offsetX;
         int barWidth = AppNHL2007.instance.screenWidth;
         int barHeight = this.leftBarImage.getHeight();
         g.setColor(0);
         // Black body starting two pixels below the top, framed by single lines at top, top+1,
         // bottom-2, bottom-1 and bottom in three colours.
         g.fillRect(left, top + 2, barWidth, barHeight - 2);
         g.setColor(16711422);
         g.drawLine(left, top + barHeight - 2, left + barWidth, top + barHeight - 2);
         g.setColor(4666934);
         g.drawLine(left, top + 1, left + barWidth, top + 1);
         g.drawLine(left, top + barHeight - 1, left + barWidth, top + barHeight - 1);
         g.setColor(8553616);
         g.drawLine(left, top, left + barWidth, top);
         g.drawLine(left, top + barHeight, left + barWidth, top + barHeight);
      }

      // The left bar image hangs below the bar, aligned to its right edge, whenever the shot-clock
      // minutes area is visible (flag 2).
      if(this.shotMinutes != null && (this.shotMinutes.flags & 2) != 0) {
         g.drawImage(this.leftBarImage, (this.posX + this.width >> 12) - this.leftBarImage.getWidth(), (this.posY >> 12) + this.leftBarImage.getHeight(), 0);
      }

      // The right bar image hangs below the bar at its left edge, only while the separator area is
      // visible; event 301 hides the separator when it is reported.
      if(this.separatorSprite != null && this.rightBarImage != null && (this.separatorSprite.flags & 2) != 0) {
         g.drawImage(this.rightBarImage, this.posX >> 12, (this.posY >> 12) + this.rightBarImage.getHeight(), 0);
      }

      // Flag 4096 turns the marker off entirely.
      if((this.flags & 4096) == 0) {
         g.setColor(16776960);
         // Flag 256 picks which name gets the small yellow marker: the home name area when set,
         // the away one otherwise.
         if((this.flags & 256) != 0) {
            g.fillRect((this.homeName.posX >> 12) - 3, (this.homeName.posY >> 12) + 1, 2, 3);
         } else {
            g.fillRect((this.awayName.posX >> 12) - 3, (this.awayName.posY >> 12) + 1, 2, 3);
         }
      }

      g.translate(-offsetX, 0);
      super.draw(g);
   }

   public final boolean handleEvent(GameObject source, int event, Object data, int value) {
      AppNHL2007 app = AppNHL2007.instance;
      Game match = app.currentMatch;
      switch(event) {
      // Event 301 reports one child text area, and its anchorX says which slot it fills. Every
      // path, including the recognised slots, falls through to the default and returns false.
      case 301:
         GameObject child = (GameObject)data;
         switch(child.anchorX) {
         case 1:
            // anchorX 1 only sets flag 1024, which stops draw painting the bar background.
            this.flags |= 1024;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         default:
            break;
         case 10:
            this.homeName = (TextArea)data;
            // Both name cases read currentMatch directly, so a match must be running.
            this.homeName.setText(app.currentMatch.homeCoach.nameBytes, false);
            break;
         case 11:
            this.homeScore = (TextArea)data;
            // The score starts from homeTeam's goal count, so homeTeam must be set before this
            // area is reported.
            this.homeScore.setNumber(this.homeTeam.goals);
            // The home score area is also handed to the home coach as its scoreboard so it can
            // update it directly.
            match.homeCoach.scoreboard = this.homeScore;
            break;
         case 20:
            this.awayName = (TextArea)data;
            this.awayName.setText(app.currentMatch.awayCoach.nameBytes, false);
            break;
         case 21:
            this.awayScore = (TextArea)data;
            this.awayScore.setNumber(this.awayTeam.goals);
            match.awayCoach.scoreboard = this.awayScore;
            break;
         case 30:
            this.period = (TextArea)data;
            // The period starts at 1. Flag 64 is also set on shotMinutes below, and setShotClock
            // clears it there.
            this.period.flags |= 64;
            this.period.setNumber(1);
            break;
         case 40:
            this.minutesTens = (TextArea)data;
            break;
         case 41:
            this.minutesOnes = (TextArea)data;
            break;
         case 42:
            this.colonSprite = (TextArea)data;
            this.colonSprite.setText(this.longTimeBytes, false);
            break;
         case 43:
            this.secondsTens = (TextArea)data;
            break;
         case 44:
            this.secondsOnes = (TextArea)data;
            break;
         case 50:
            this.separatorSprite = (TextArea)data;
            this.separatorSprite.flags &= -3;
            break;
         case 60:
            this.shotMinutes = (TextArea)data;
            this.shotMinutes.flags |= 64;
            // With the shot clock disabled, its three areas are hidden by clearing flag 2;
            // setShotClock sets that flag again on all three.
            if(app.showShotClock) {
               this.shotMinutes.setNumber(0);
               this.shotMinutes.flags |= 2;
            } else {
               this.shotMinutes.flags &= -3;
            }
            break;
         case 61:
            this.shotSecondsTens = (TextArea)data;
            // This text is later replaced when setShotClock calls setNumber with the tens digit.
            this.shotSecondsTens.setText(this.shotBytes, false);
            if(app.showShotClock) {
               this.shotSecondsTens.flags |= 2;
            } else {
               this.shotSecondsTens.flags &= -3;
            }
            break;
         case 62:
            this.shotSecondsOnes = (TextArea)data;
            if(app.showShotClock) {
               this.shotSecondsOnes.flags |= 2;
               this.shotSecondsOnes.setNumber(0);
            } else {
               this.shotSecondsOnes.flags &= -3;
            }
         }
      default:
         return false;
      }
   }

   // Time is in 12-bit fixed point seconds; under a minute, tenths are shown instead of minutes
   public final void setGameClock(int time) {
      // Example: time = 754 << 12 gives 12 minutes and 34 seconds, so the four areas show 1, 2, 3,
      // 4.
      int totalSeconds = time >> 12;
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      int digit;
      int tens;
      int ones;
      if(minutes > 0) {
         this.colonSprite.setText(this.longTimeBytes, false);
         // Below ten minutes the leading digit is hidden, so 9:05 shows only 9, 0 and 5.
         if(minutes >= 10) {
            this.minutesTens.flags |= 2;
            if((digit = minutes / 10) != this.cachedMinutesTens) {
               this.cachedMinutesTens = digit;
               this.minutesTens.setNumber(digit);
            }
         } else {
            this.minutesTens.flags &= -3;
         }

         if((digit = minutes % 10) != this.cachedMinutesOnes) {
            this.cachedMinutesOnes = digit;
            this.minutesOnes.setNumber(digit);
         }

         if((tens = seconds / 10) != this.cachedSecondsTens) {
            this.cachedSecondsTens = tens;
            this.secondsTens.setNumber(tens);
         }

         if((ones = seconds % 10) != this.cachedSecondsOnes) {
            this.cachedSecondsOnes = ones;
            this.secondsOnes.setNumber(ones);
         }

         // The short layout hides secondsOnes, so it is shown again on each call in this layout.
         this.secondsOnes.flags |= 2;
      } else {
         // Under a minute the slots shift. Example: 45.5 s is 186368, which gives 45 whole seconds
         // in the minute slots and a fraction of 2048, so secondsTens shows (2048 * 100 >> 12) /
         // 10 = 5 tenths.
         this.colonSprite.setText(this.shortTimeBytes, false);
         if(seconds >= 10) {
            this.minutesTens.flags |= 2;
            if((digit = seconds / 10) != this.cachedMinutesTens) {
               this.cachedMinutesTens = digit;
               this.minutesTens.setNumber(digit);
            }
         } else {
            this.minutesTens.flags &= -3;
         }

         if((digit = seconds % 10) != this.cachedMinutesOnes) {
            this.cachedMinutesOnes = digit;
            this.minutesOnes.setNumber(digit);
         }

         // The 12-bit fraction is scaled to hundredths, then divided to tenths; the largest
         // fraction, 4095, gives 99 hundredths and 9 tenths.
         if((tens = ((time & 4095) * 100 >> 12) / 10) != this.cachedSecondsTens) {
            this.cachedSecondsTens = tens;
            this.secondsTens.setNumber(tens);
         }

         this.secondsOnes.flags &= -3;
      }
   }

   /**
    * Takes 12-bit fixed-point seconds, so 25 << 12 gives minutes 0, tens 2, ones 5. All three
    * areas are made visible on every call, even if setup hid them.
    */
   public final void setShotClock(int time) {
      int totalSeconds = time >> 12;
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      int tens = seconds / 10;
      int ones = seconds % 10;
      // Flag 64, set on shotMinutes when it was reported, is cleared on every call.
      this.shotMinutes.flags &= -65;
      // The minutes digit is refreshed only while flag 2048 is set.
      if((this.flags & 2048) != 0 && this.cachedShotMinutes != minutes) {
         this.cachedShotMinutes = minutes;
         this.shotMinutes.setNumber(minutes);
      }

      if(this.cachedShotTens != tens) {
         this.cachedShotTens = tens;
         this.shotSecondsTens.setNumber(tens);
      }

      if(this.cachedShotOnes != ones) {
         this.cachedShotOnes = ones;
         this.shotSecondsOnes.setNumber(ones);
      }

      this.shotMinutes.flags |= 2;
      this.shotSecondsTens.flags |= 2;
      this.shotSecondsOnes.flags |= 2;
   }

   /**
    * Valid only after the home name area has arrived through event 301 with anchorX 10.
    */
   public final int getNameHeight() {
      return this.homeName.height;
   }
}
