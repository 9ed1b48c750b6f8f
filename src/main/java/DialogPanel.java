/*
 * Runs a centred pop-up list. Items are queued with addItem, their TextArea children are bound as
 * event 301 arrives for each layout child, and event 0 stacks the title and items vertically and
 * centres the box on screen. Choices and finished text entry are reported to listener as event
 * 1401. A selected item with border width 1 becomes an editable field, and key events go to it
 * until key 4096 or 524288 ends editing. An optional AnimatedSprite side panel is created in start
 * and is drawn and updated only while flag 131072 is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Modal list dialog with a title area, up to 16 items and an optional side panel, laid out
 * centrally and reporting choices to listener.
 */
public final class DialogPanel extends MenuSprite {
   /**
    * Receives event 1401 with either the entered text or this dialog as data.
    */
   public GameObject listener;
   public TextArea activeItem;
   /**
    * TextArea bound to each item slot during event 301; null for slots without a label.
    */
   public TextArea[] items;
   public int itemCount;
   /**
    * Labels, values and disabled marks are indexed by slot 0..15 and filled by addItem before the
    * layout's children arrive.
    */
   public Object[] labels;
   public int[] itemValues;
   public boolean[] itemDisabled;
   public int defaultTextId;
   /**
    * Title text; when null, resource defaultTextId is used instead.
    */
   public byte[] itemData;
   public int itemSpacing;
   public int itemWidth;
   /**
    * Widest single-line child seen in event 301, later widened by a 4-pixel margin in event 0.
    */
   public int contentWidth;
   /**
    * Child index selected after layout; falls back to child 0 when that entry is null.
    */
   public int selectedSlot;
   public AnimatedSprite subPanel;

   public DialogPanel(int id, byte[] data, GameObject owner) {
      super(958549);
      this.items = new TextArea[16];
      this.labels = new Object[16];
      this.itemValues = new int[16];
      this.itemDisabled = new boolean[16];
      this.useViewOffset = false;
      AppNHL2007 game = AppNHL2007.instance;
      this.itemData = data;
      this.listener = owner;
      this.defaultTextId = id;
      // Multiplying by 3072 (of 4096 per pixel) gives three quarters of the screen width in the
      // fixed-point units used by posX; itemSpacing adds 2 pixels (8192) to the arena height.
      this.itemWidth = game.screenWidth * 3072;
      this.itemSpacing = game.arena.height + 8192;
      this.flags |= 2048;
      this.flags |= 8192;
      this.flags &= -65537;
   }

   public final void addItemFromResource(int resourceId, int value) {
      this.addItem(AppNHL2007.loadString(resourceId), value);
   }

   /**
    * Stores into the next slot with no bounds check, so at most 16 items fit. The slot's TextArea
    * is bound later by event 301 with id slot + 1.
    */
   public final void addItem(String label, int value) {
      this.labels[this.itemCount] = label;
      this.itemValues[this.itemCount] = value;
      this.itemDisabled[this.itemCount] = false;
      ++this.itemCount;
   }

   public final boolean handleEvent(GameObject sender, int eventType, Object data, int param) {
      AppNHL2007 game = AppNHL2007.instance;
      boolean consumed = false;
      int heightAccum = 0;
      TextArea item = null;
      boolean isEditing = false;
      // The editing state is read before super.handleEvent, which may change the selection or the
      // item.
      item = (TextArea)this.selected;
      if (item != null) {
         isEditing = (item.flags & 128) != 0;
      }

      consumed = super.handleEvent(sender, eventType, data, param);
      switch(eventType) {
      case 0:
         heightAccum = 0;
         // Event 0 lays out the box: 16384 widens the content by 4 pixels, the title takes the top
         // with its height plus itemSpacing, and each bound item is stacked below it.
         this.contentWidth += 16384;
         this.activeItem.setPosition(0, 0, 0);
         this.activeItem.setSize(this.contentWidth, this.activeItem.height + this.itemSpacing, 0);
         heightAccum += this.activeItem.height;

         for(int i = 0; i < this.itemCount; ++i) {
            if (this.items[i] != null) {
               this.items[i].setPosition(0, heightAccum, 0);
               this.items[i].setSize(this.contentWidth, this.items[i].height, 0);
               heightAccum += this.items[i].height;
            }
         }

         // Subtraction binds tighter than >>, so each coordinate is half of (screen size - box
         // size), which centres the box.
         this.setPosition(game.getScreenWidthFixed() - this.contentWidth >> 1, game.getScreenHeightFixed() - heightAccum >> 1, 0);
         this.setSize(this.contentWidth, heightAccum + 8192, 0);
         this.setBounds(this.posX, this.posY, this.posX + this.contentWidth, this.posY + heightAccum);
         if (this.objects.size() > 0) {
            this.selected = (GameObject)this.objects.elementAt(this.selectedSlot);
            if (this.selected == null) {
               this.selected = (GameObject)this.objects.elementAt(0);
            }
         }

         this.centerOnTarget();
         if (this.subPanel != null) {
            // The side panel sits 2 pixels in from the right edge, level with the bottom of the
            // box.
            this.subPanel.setPosition(this.posX + this.width - this.subPanel.width - 8192, this.posY + super.height, 0);
         }
         // falls through into the key handling
      case 4:
         // This path runs only while the selected field is editing (flag 128 both before and after
         // the base handler) and this dialog is not the game's current entity. Key 4096 or 524288
         // ends editing and sends the text and the item's value as 1401. Keys with bits 393216 on
         // an empty field end editing silently, and any other key goes to the field.
         if (game.currentEntity != this && item != null && (item.flags & 128) != 0 && isEditing) {
            if (param != 4096 && param != 524288) {
               if ((param & 393216) != 0 && item.textLength == 0) {
                  item.flags &= -129;
                  game.useSavedMasks();
               } else {
                  item.handleEvent(item, eventType, null, param);
               }
            } else {
               item.flags &= -129;
               game.useSavedMasks();
               this.listener.handleEvent(this, 1401, item.text, item.anchorY);
            }
         } else if (param == 393216) {
            this.runAction(-1);
            game.useSavedMasks();
         }
         break;
      case 1:
         // Event 1 releases the title, notifies the match with 1402, drops the side panel and
         // stops the engine.
         if (this.activeItem != null) {
            this.activeItem.handleEvent(this.activeItem, 98765432, null, 0);
         }

         if (game.currentMatch != null) {
            game.currentMatch.handleEvent(game.currentMatch, 1402, this, 0);
         }

         if (this.subPanel != null) {
            this.subPanel.handleEvent(this.subPanel, 98765432, null, 0);
            this.subPanel = null;
         }

         if (game.engine != null) {
            game.engine.stop();
         }
         break;
      case 7:
         if (game.currentMatch != null) {
            // Event 7 opens menu 131 on the current match, if there is one.
            game.currentMatch.openMenu(131);
         }
         break;
      case 301:
         TextArea subItem = null;
         int id = ((GameObject)data).anchorX;
         // Child 100 is left alone; 50 is the title, and ids 1..16 are item slots 0..15.
         // heightAccum is reused here as a marker that a child was bound.
         if (id != 100) {
            if ((subItem = (TextArea)data).anchorX == 50) {
               this.activeItem = subItem;
               heightAccum = 1;
               this.activeItem.allocateArrays();
               if (this.itemData != null) {
                  subItem.setText(this.itemData, true);
               } else {
                  subItem.setTextResource(this.defaultTextId);
               }
            } else if (id > 0 && id <= 16) {
               --id;
               if (this.labels[id] != null) {
                  this.items[id] = subItem;
                  heightAccum = 1;
                  subItem.anchorY = this.itemValues[id];
                  subItem.setText((String)this.labels[id], true);
                  // Disabled items get a different border colour and maxLength 10.
                  if (this.itemDisabled[id]) {
                     subItem.setBorder(1, 12632256);
                     subItem.maxLength = 10;
                  }
               } else {
                  // Slots without a label have flag bit 1 set on their child.
                  subItem.flags |= 1;
               }
            }

            if (heightAccum != 0) {
               // id is reused for the child's width. Single-line children narrower than itemWidth
               // widen contentWidth to the widest one. The rest, when they have an owner, are
               // wrapped at itemWidth, given itemSpacing height per line, and set contentWidth to
               // itemWidth.
               id = subItem.width;
               if (subItem.lineCount <= 1 && id < this.itemWidth) {
                  if (id > this.contentWidth) {
                     this.contentWidth = id;
                  }
               } else if (((TextArea)subItem).owner != null? true : false) {
                  subItem.setSize(this.itemWidth, this.itemSpacing, 0);
                  subItem.layoutLines();
                  subItem.setSize(this.itemWidth, this.itemSpacing * subItem.lineCount, 0);
                  this.contentWidth = this.itemWidth;
               }
            }
         }
         break;
      case 5:
      case 6:
      }

      return consumed;
   }

   public final void draw(Graphics g) {
      AppNHL2007 game = AppNHL2007.instance;
      // Flag 65536 is set on the first draw and stays set.
      if (!((this.flags & 65536) != 0)) {
         this.flags |= 65536;
      }

      // The frame extends 3 pixels outside the box on every side, converting fixed point to pixels
      // with >> 12.
      game.drawPanel(g, (this.posX >> 12) - 3, (this.posY >> 12) - 3, (this.width >> 12) + 6, (this.height >> 12) + 6, false);
      super.draw(g);
      if ((this.flags & 131072) != 0) {
         this.subPanel.draw(g);
      }

   }

   public final void update(int dt) {
      // The side panel is updated, like it is drawn, only while flag 131072 is set.
      if ((this.flags & 131072) != 0) {
         this.subPanel.update(dt);
      }

      super.update(dt);
   }

   public final int start(int numericParam) {
      // Only a base start result of 100 creates the side panel, and its flag bit 2 is cleared
      // right after its start. The result is passed back unchanged.
      if ((numericParam = super.start(numericParam)) == 100) {
         this.subPanel = new AnimatedSprite(1908750, -1, -1);
         if (this.subPanel != null) {
            this.subPanel.start(0);
            ((GameObject)this.subPanel).flags &= -3;
         } else {
            this.flags &= -131073;
         }
      }

      return numericParam;
   }

   public final void runAction(int entryIndex) {
      AppNHL2007 game = AppNHL2007.instance;
      TextArea entryField = (TextArea)this.selected;
      // A selected field with border width 1 switches to editing: default masks are applied and
      // flag 128 lets event 4 route keys to it. Anything else reports entryIndex to listener; -1
      // with flag 256 first passes this dialog to game.tryAdd.
      if (entryField != null && entryField.borderWidth == 1) {
         game.useDefaultMasks();
         entryField.flags |= 128;
      } else {
         if (entryIndex == -1 && (this.flags & 256) != 0) {
            game.tryAdd(this);
         }

         if (this.listener != null) {
            this.listener.handleEvent(this, 1401, this, entryIndex);
         }

      }
   }
}
