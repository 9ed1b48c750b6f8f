/*
 * Runs a scrolling text strip along the bottom of the screen. Event 150 queues text items at the
 * strip's right edge. update slides the queued items left as one chain and returns those that
 * scroll off to a pool of hidden text areas for reuse. When nothing is queued, update shows a
 * centred area with the puck carrier's player name, which event 30000 refreshes. draw paints a
 * black strip with either a background image or a drawn bevel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TickerStrip extends WidgetPanel {
   /**
    * Vertical offset for items and the carrier name: half the strip height minus one sprite
    * height.
    */
   private int centerOffset;
   /**
    * Queued items scroll as one sequence, the left list first and then the right list. Pooled
    * items are hidden children kept for reuse.
    */
   private Vector leftItems = new Vector();
   private Vector rightItems = new Vector();
   private Vector itemPool = new Vector();
   private int scrollSpeed;
   private TextArea carrierName;
   private Image background;

   public TickerStrip() {
      this.flags |= 128;
      // update scales this by 4 into fixed-point units, so each update shifts items by delta * 70
      // * 4.
      this.scrollSpeed = 70;
      this.setFocusX(-1);
      this.setFocusY(-1);
   }

   public final int start(int phase) {
      AppNHL2007 app = AppNHL2007.instance;
      AnimatedSprite sprite = app.arena;
      if(app.screenWidth < 150) {
         sprite = app.arena;
      }

      int index;
      TextArea item;
      // Four hidden items are created in advance and added as children; handleEvent only allocates
      // once this pool runs out.
      for(index = 0; index < 4; ++index) {
         item = new TextArea(sprite, false);
         item.flags &= -3;
         this.itemPool.addElement(item);
         this.addChild(item);
      }

      // Height is two sprite heights plus 9 pixels (28672 and 8192 are 7 and 2 pixels in 12-bit
      // fixed point), and the strip is placed flush with the bottom of the screen.
      this.setSize(app.screenWidth << 12, sprite.height + 28672 + sprite.height + 8192, 0);
      this.setPosition(0, (app.screenHeight << 12) - this.height, 0);
      this.centerOffset = (this.height >> 1) - sprite.height;
      this.carrierName = new TextArea(sprite, false);
      this.carrierName.flags |= 2;
      this.carrierName.alignment = 1;
      this.carrierName.setPosition(0, this.centerOffset, 0);
      this.carrierName.setSize(this.width, this.height, 0);
      this.addChild(this.carrierName);
      this.setBounds(this.posX, this.posY, this.posX + this.width, this.posY + this.height);
      if(app.currentMatch != null) {
         app.currentMatch.handleEvent(app.currentMatch, 152, this, 0);
      }

      return 100;
   }

   public final void update(int delta) {
      // The carrier name shows only when no ticker items are queued and a ball carrier exists.
      this.carrierName.flags &= -3;
      if(this.leftItems.isEmpty() && this.rightItems.isEmpty()) {
         AppNHL2007 app;
         Game match;
         if((match = (app = AppNHL2007.instance).currentMatch) != null && match.puckCarrier != null) {
            this.carrierName.flags |= 2;
         }
      } else {
         // Scroll all queued items left; items that leave the strip go back to the pool
         int shift = delta * this.scrollSpeed << 12 >> 10;
         // x of 0 means no item has been placed yet. Example: delta 50 gives a shift of 50 * 70 <<
         // 12 >> 10 = 14000, about 3.4 pixels.
         int x = 0;
         int leftCount;
         int totalCount = (leftCount = this.leftItems.size()) + this.rightItems.size();

         int index;
         // Items are laid out one after another starting from the first item's shifted position.
         // The loop stops once x passes clipWidth, so items off to the right keep their old
         // positions.
         for(index = 0; x < this.clipWidth && index < totalCount; ++index) {
            TextArea item;
            if(index < leftCount) {
               item = (TextArea)this.leftItems.elementAt(index);
            } else {
               item = (TextArea)this.rightItems.elementAt(index - leftCount);
            }

            // Only the first item's position is read back. Each later item is placed 5 pixels
            // (20480) after the previous item's right edge.
            if(x == 0) {
               x = item.posX - shift;
            }

            item.setPosition(x, this.centerOffset, 0);
            // An item whose right edge plus the gap is at or left of zero is off screen. It is
            // removed from its list, hidden and pooled, and index steps back so the item that
            // moved into its place is handled next.
            if((x = x + item.width + 20480) <= 0) {
               if(index < leftCount) {
                  this.leftItems.removeElementAt(index);
                  --leftCount;
                  --totalCount;
               } else {
                  this.rightItems.removeElementAt(index);
                  --totalCount;
               }

               this.itemPool.addElement(item);
               item.flags &= -3;
               --index;
            }
         }
      }

      super.update(delta);
   }

   public final void draw(Graphics g) {
      int top = this.posY >> 12;
      int left = this.posX >> 12;
      int stripWidth = this.width >> 12;
      int stripHeight = this.height >> 12;
      g.setColor(0);
      g.fillRect(left, top, stripWidth, stripHeight);
      // Without a background image, lines in three colours frame the black strip.
      if(this.background != null) {
         g.drawImage(this.background, this.posX >> 12, this.posY >> 12, 0);
      } else {
         g.setColor(0);
         g.fillRect(left, top + 3, stripWidth, stripHeight - 3);
         g.setColor(16711422);
         g.drawLine(left, top + 2, left + stripWidth, top + 2);
         g.setColor(4666934);
         g.drawLine(left, top + 1, left + stripWidth, top + 1);
         g.drawLine(left, top + stripHeight - 2, left + stripWidth, top + stripHeight - 2);
         g.setColor(8553616);
         g.drawLine(left, top, left + stripWidth, top);
         g.drawLine(left, top + stripHeight - 1, left + stripWidth, top + stripHeight - 1);
      }

      super.draw(g);
   }

   public final boolean handleEvent(GameObject source, int event, Object data, int value) {
      AppNHL2007 app;
      AnimatedSprite sprite = (app = AppNHL2007.instance).arena;
      // Event 150 needs either text bytes in data or a nonzero resource id in value. Each event
      // queues two items from the same source, the second built with setText's second argument set
      // to true.
      if(event == 150 && (data != null || value != 0)) {
         for(int pass = 0; pass < 2; ++pass) {
            TextArea item;
            if(this.itemPool.isEmpty()) {
               item = new TextArea(sprite, false);
               this.addChild(item);
            } else {
               // Reuse takes the most recently pooled item.
               item = (TextArea)this.itemPool.lastElement();
               this.itemPool.removeElementAt(this.itemPool.size() - 1);
            }

            if(item != null) {
               item.flags |= 2;
               if(data == null) {
                  item.setTextResource(value);
               } else {
                  item.setText((byte[])data, pass == 1);
               }

               int startX = this.clipWidth;
               int offsetY = this.centerOffset;
               // New items start at the right clip edge and keep that position until update's
               // chain reaches them.
               item.setPosition(startX, offsetY, 0);
               item.alignment = 0;
               item.measureLines();
               if(pass == 0) {
                  int rightVisible = 0;

                  // The first item joins the right list if any right item is still inside the clip
                  // width, otherwise the left list; the second item always joins the right list.
                  for(int i = 0; i < this.rightItems.size() && rightVisible == 0; ++i) {
                     TextArea other = (TextArea)this.rightItems.elementAt(i);
                     if(other.posX < this.clipWidth) {
                        rightVisible = 1;
                     }
                  }

                  if(rightVisible != 0) {
                     this.rightItems.addElement(item);
                  } else {
                     this.leftItems.addElement(item);
                  }
               } else if(pass == 1) {
                  this.rightItems.addElement(item);
               }
            }
         }

         this.sortIfNeeded();
         return true;
      } else {
         Game match;
         if(event == 30000) {
            if((match = app.currentMatch) != null && match.puckCarrier != null) {
               Coach team = match.puckCarrier.team;
               if(this.carrierName != null) {
                  // The name comes from the carrier's team formation by its slot index. This only
                  // sets the text; update decides whether it is visible.
                  this.carrierName.setText(team.formation.playerName[match.puckCarrier.slotIndex], false);
               }
            }
         } else if(event == 98765432) {
            // Once the background image is released, draw falls back to the drawn bevel.
            app.releaseImage(this.background);
            this.background = null;
            System.gc();
         }

         return false;
      }
   }

   /**
    * Null until start has created it.
    */
   public final TextArea getCarrierName() {
      return this.carrierName;
   }
}
