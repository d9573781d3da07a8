/*
 * Runs a modal shop screen on a GameCanvas: mode 1 buys items from the list passed in, and mode 2
 * rebuilds the list from the player's inventory and sells from it. runLoop polls keys, updates the
 * selection and quantity, and redraws everything every 100 ms until running goes false. Drawing
 * the list is also where the selected item and its owned count (tradeSelection) are refreshed, so
 * later draw steps and the trade dialogs read state set during the same frame. Buying or selling
 * goes through a confirm dialog that changes the inventory's items and money, then shows a result
 * message drawn over the screen.
 */
package game;

import current.Character;
import current.ItemData;
import current.ItemInfo;
import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class TradeScreen {
   /**
    * Values for mode. In mode 1 prices are basePrice times priceRate and confirming buys; in mode
    * 2 prices are basePrice divided by priceRate and confirming sells.
    */
   public static final int MODE_SINGLE = 1;
   public static final int MODE_LIST = 2;
   /**
    * Number of list rows drawn at once; scrollOffset plus this bounds the rows shown and decides
    * whether the down arrow appears.
    */
   int visibleRows = 4;
   int rowLimit = 4;
   Graphics graphics;
   boolean running = true;
   int mode;
   String title;
   String imageFile;
   Sprite portrait;
   Sprite infoBg;
   Sprite headerBar;
   Sprite bodyPanel;
   Sprite footerBar;
   Sprite itemIcons;
   Sprite tradeCursor;
   Sprite titleCursor;
   Sprite moneyBg;
   Sprite numberDigits;
   Sprite addDigits;
   Sprite delDigits;
   Sprite firstSlot;
   Sprite secondSlot;
   Sprite thirdSlot;
   Sprite scrollArrows;
   Sprite attackIcon;
   Sprite defenseIcon;
   Sprite addIcon;
   Sprite delIcon;
   Sprite arrowCursor;
   Sprite equippedIcon;
   /**
    * Vertical spacing in pixels for list rows and for lines of wrapped message text.
    */
   int rowHeight = 18;
   int selectedIndex;
   int scrollOffset;
   /**
    * Holds the inventory entry of the selected item as {id, count}, or {0, 0} when none is owned.
    * drawSlot may raise the count to include copies equipped by party members.
    */
   int[] tradeSelection = new int[2];
   /**
    * At most one of selectedGoods and selectedEquipment is non-null. Both are set as a side effect
    * of drawing the selected list row.
    */
   ItemData selectedGoods;
   ItemInfo selectedEquipment;
   Vector items;
   /**
    * Screen coordinates for the 176x200 shop area, each shifted by the TitleScreen offset so the
    * area can sit anywhere on a larger display.
    */
   int titleX = 6 + TitleScreen.offsetX;
   int titleY = 4 + TitleScreen.offsetY;
   int moneyX = 160 + TitleScreen.offsetX;
   int moneyY = 9 + TitleScreen.offsetY;
   int scrollUpX = 158 + TitleScreen.offsetX;
   int scrollUpY = 58 + TitleScreen.offsetY;
   int scrollDownX = 158 + TitleScreen.offsetX;
   int scrollDownY = 132 + TitleScreen.offsetY;
   int slotX = 6 + TitleScreen.offsetX;
   int slotY = 25 + TitleScreen.offsetY;
   int iconX = 7 + TitleScreen.offsetX;
   int listY = 65 + TitleScreen.offsetY;
   int priceX = 130 + TitleScreen.offsetX;
   int priceY = 68 + TitleScreen.offsetY;
   int nameX = 88 + TitleScreen.offsetX;
   int nameY = 138 + TitleScreen.offsetY;
   Image explainBg;
   int portraitX = 5;
   int portraitY = 161;
   /**
    * Index just after the last '/' in countText. It is kept as a field because drawAmountText
    * overwrites the '/' itself, so later calls can no longer find it.
    */
   int slashIndex;
   char[] scratch = new char[2];
   String confirmLabel = Strings.yesLabel();
   String cancelLabel = Strings.getCancelLabel();
   String emptyMessage = Strings.continueText();
   char[] countText = Strings.getCountText();
   char[] noItemText = Strings.getNoItemText();
   char[] failText = Strings.getFailText();
   char[] notEnoughText = Strings.getNotEnoughText();
   String sellPrompt = Strings.getSellPrompt();
   String tradePrompt = Strings.getTradePrompt();
   int confirmX = 92 + TitleScreen.offsetX;
   int cancelX = 132 + TitleScreen.offsetX;
   int buttonY = 179 + TitleScreen.offsetY;
   int confirmCursorX = 70 + TitleScreen.offsetX;
   int cancelCursorX = 112 + TitleScreen.offsetX;
   Vector categoryList;
   int quantity;
   char[] digitChars = Strings.getDigitChars();
   int wrapWidth;
   int promptX = 52 + TitleScreen.offsetX;
   int promptY = 160 + TitleScreen.offsetY;
   Character[] categories;
   LayerManager layers = new LayerManager();
   GameCanvas canvas;
   int priceRate;
   int textX;
   /**
    * 0xFFFFFF, white, used for unselected rows and message text; selectedColor marks the
    * highlighted row and dialog button.
    */
   int normalColor = 16777215;
   int selectedColor = 15661828;
   /**
    * How many characters fit in 168 pixels. Descriptions longer than this scroll sideways instead
    * of being centred; for example, a charWidth of 12 gives 14 characters.
    */
   int maxNameChars = 168 / TitleScreen.charWidth;
   /**
    * Current x of a scrolling description. It is reset to nameX whenever the selection moves.
    */
   int nameScroll = this.nameX;

   /**
    * Loads every sprite and must run after imageFile is set, because the portrait path comes from
    * it. Strip images are cut into equal frames by dividing their width, so each image must have
    * the frame counts used here.
    */
   public void loadImages() {
      Image digitsImage = TitleScreen.loadImage("/images/system/trade_number_money.png");
      // Ten digit frames laid out side by side, so the frame index equals the digit drawn.
      this.numberDigits = new Sprite(digitsImage, digitsImage.getWidth() / 10, digitsImage.getHeight());
      Image cursorImage = TitleScreen.loadImage("/images/system/trade_cursor.png");
      this.tradeCursor = new Sprite(cursorImage, cursorImage.getWidth(), cursorImage.getHeight());
      this.tradeCursor.setPosition(TitleScreen.offsetX, this.listY);
      Image titleCursorImage = TitleScreen.loadImage("/images/system/title_cursor.png");
      this.titleCursor = new Sprite(titleCursorImage, titleCursorImage.getWidth(), titleCursorImage.getHeight());
      Image iconImage = TitleScreen.loadImage("/images/system/item_icon.png");
      // Six icon frames, chosen by a goods type or an equipment kind; a value outside 0 to 5 is
      // not a valid frame.
      this.itemIcons = new Sprite(iconImage, iconImage.getWidth() / 6, iconImage.getHeight());
      Image moneyBgImage = TitleScreen.loadImage("/images/system/info_money_bg.png");
      this.moneyBg = new Sprite(moneyBgImage, moneyBgImage.getWidth(), moneyBgImage.getHeight());
      this.moneyBg.setPosition(116 + TitleScreen.offsetX, 4 + TitleScreen.offsetY);
      Image portraitImage = TitleScreen.loadImage("/images/" + this.imageFile);
      this.portrait = new Sprite(portraitImage, portraitImage.getWidth(), portraitImage.getHeight());
      this.portrait.setPosition(this.portraitX, this.portraitY);
      Image arrowImage = TitleScreen.loadImage("/images/system/arrow.png");
      this.scrollArrows = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
      this.arrowCursor = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
      // Transform 5 is Sprite.TRANS_ROT90, which turns the same up and down arrow frames sideways
      // for the quantity selector. scrollArrows uses them unrotated.
      this.arrowCursor.setTransform(5);
      Image attackImage = TitleScreen.loadImage("/images/system/info_atk.png");
      this.attackIcon = new Sprite(attackImage, attackImage.getWidth(), attackImage.getHeight());
      Image defenseImage = TitleScreen.loadImage("/images/system/info_def.png");
      this.defenseIcon = new Sprite(defenseImage, defenseImage.getWidth(), defenseImage.getHeight());
      Image addImage = TitleScreen.loadImage("/images/system/trade_add.png");
      this.addIcon = new Sprite(addImage, addImage.getWidth(), addImage.getHeight());
      Image delImage = TitleScreen.loadImage("/images/system/trade_del.png");
      this.delIcon = new Sprite(delImage, delImage.getWidth(), delImage.getHeight());
      Image equippedImage = TitleScreen.loadImage("/images/system/trade__usingequipment.png");
      this.equippedIcon = new Sprite(equippedImage, equippedImage.getWidth(), equippedImage.getHeight());
      this.loadCategories();
      // There is room for three party members only; a party with a fourth member would throw
      // ArrayIndexOutOfBoundsException in the loop below.
      this.categories = new Character[3];

      for(int index = 0; index < this.categoryList.size(); ++index) {
         this.categories[index] = (Character)this.categoryList.elementAt(index);
         Image slotImage = TitleScreen.loadImage("/images/" + this.categories[index].imageFile);
         switch(index) {
         case 0:
            // Each member image is split into 3 columns by 4 rows of frames. The three slots sit
            // 56 pixels apart along the header row.
            this.firstSlot = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
            this.firstSlot.setPosition(this.slotX, this.slotY);
            break;
         case 1:
            this.secondSlot = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
            this.secondSlot.setPosition(this.slotX + 56, this.slotY);
            break;
         case 2:
            this.thirdSlot = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
            this.thirdSlot.setPosition(this.slotX + 112, this.slotY);
         }
      }

      Image image = TitleScreen.loadImage("/images/system/info_bg.png");
      this.infoBg = new Sprite(image, image.getWidth(), image.getHeight());
      image = TitleScreen.loadImage("/images/system/info_bg2.png");
      // The header, body and footer are cut out of info_bg2 and placed at the same coordinates
      // they had in that image, so they line up over info_bg.
      this.headerBar = new Sprite(Image.createImage(image, 1, 23, 174, 35, 0));
      this.headerBar.setPosition(1, 23);
      this.bodyPanel = new Sprite(Image.createImage(image, 2, 63, 172, 75, 0));
      this.bodyPanel.setPosition(2, 63);
      this.footerBar = new Sprite(Image.createImage(image, 2, 159, 172, 39, 0));
      this.footerBar.setPosition(2, 159);
      image = TitleScreen.loadImage("/images/system/trade_number_addability.png");
      this.addDigits = new Sprite(image, image.getWidth() / 10, image.getHeight());
      image = TitleScreen.loadImage("/images/system/trade_number_delability.png");
      this.delDigits = new Sprite(image, image.getWidth() / 10, image.getHeight());
      this.explainBg = TitleScreen.loadImage("/images/system/trade_explainbg.png");
      // Layer positions are relative to the view window; render paints the manager at the
      // TitleScreen offset, which shifts every layer together.
      this.layers.setViewWindow(0, 0, 176, 200);
      // In a LayerManager the first appended layer is drawn on top. The portrait therefore covers
      // the panels, and infoBg, appended last, is the bottom layer.
      this.layers.append(this.portrait);
      this.layers.append(this.headerBar);
      this.layers.append(this.bodyPanel);
      this.layers.append(this.footerBar);
      this.layers.append(this.infoBg);
   }

   /**
    * An empty string for any of the four message texts keeps the default from Strings; otherwise
    * that text is used as a char array. imageFile must be set before loadImages runs.
    */
   public TradeScreen(GameCanvas canvas, Graphics graphics, Vector items, int mode, int priceRate, String imageFile, String title, String countText, String noItemText, String failText, String notEnoughText) {
      this.canvas = canvas;
      this.graphics = graphics;
      this.items = items;
      this.mode = mode;
      this.priceRate = priceRate;
      this.imageFile = imageFile;
      this.title = title;
      if (!countText.equals("")) {
         this.countText = countText.toCharArray();
      }

      if (!noItemText.equals("")) {
         this.noItemText = noItemText.toCharArray();
      }

      if (!failText.equals("")) {
         this.failText = failText.toCharArray();
      }

      if (!notEnoughText.equals("")) {
         this.notEnoughText = notEnoughText.toCharArray();
      }

      // Limits drawing to the 176x200 shop area until runLoop restores the full-screen clip on
      // exit.
      graphics.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 176, 200);
      this.loadImages();
      // Message text wraps to the width beside the portrait, minus 8 pixels. For example, a
      // 48-pixel portrait and charWidth 12 give (176-48-8)/12 = 10 characters per line, and textX
      // = offsetX + 48 + (128-120)/2 = offsetX + 52, which centres the block.
      this.wrapWidth = (176 - this.portrait.getWidth() - 8) / TitleScreen.charWidth;
      this.textX = TitleScreen.offsetX + this.portrait.getWidth() + (176 - this.portrait.getWidth() - this.wrapWidth * TitleScreen.charWidth) / 2;
   }

   /**
    * Draws the first frame for the chosen mode, then loops until a key handler or
    * drawAmountOrEmpty clears running. While the MIDlet is waiting for a key, it shows the
    * press-key screen instead of handling input.
    */
   public void runLoop() {
      switch(this.mode) {
      case 1:
         this.render(true);
         this.canvas.flushGraphics();
         break;
      case 2:
         // Sell mode ignores the list given to the constructor and builds a new one, with goods
         // first and equipment after; selectedIndex indexes this combined vector.
         this.items = new Vector();
         int goodsCount = RPGMIDlet.instance.inventory.items.size();

         for(int index = 0; index < goodsCount; ++index) {
            int[] entry = (int[])RPGMIDlet.instance.inventory.items.elementAt(index);
            int goodsId = entry[0];
            ItemData goods = RPGMIDlet.instance.inventory.getItemData(goodsId);
            // Only goods that are not equippable and are flagged usable are listed. Equipment is
            // listed when its own usable flag is set.
            if (!goods.equippable && goods.usable) {
               this.items.addElement(goods);
            }
         }

         int equipmentCount = RPGMIDlet.instance.inventory.equipment.size();

         for(int index = 0; index < equipmentCount; ++index) {
            int[] entry = (int[])RPGMIDlet.instance.inventory.equipment.elementAt(index);
            int equipmentId = entry[0];
            ItemInfo equipment = RPGMIDlet.instance.inventory.getEquipData(equipmentId);
            if (equipment.usable) {
               this.items.addElement(equipment);
            }
         }

         this.renderList(true);
         this.canvas.flushGraphics();
      }

      System.gc();

      while(this.running) {
         // While this flag is set, no keys are handled and no shop frame is drawn or flushed.
         if (RPGMIDlet.waitingForKey) {
            RPGMIDlet.showPressKeyScreen(3);
         } else {
            switch(this.mode) {
            case 1:
               this.handleKeys();
               this.render(true);
               break;
            case 2:
               this.handleListKeys();
               this.renderList(true);
            }

            this.canvas.flushGraphics();
            TitleScreen.sleepMillis(100);
         }
      }

      // Restores the full-screen clip that the constructor narrowed.
      this.graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
   }

   /**
    * Draws the title in black and the player's money right-aligned at moneyX, on the money
    * background.
    */
   public void drawHeader() {
      this.graphics.setColor(0);
      this.graphics.drawString(this.title, this.titleX, this.titleY, 0);
      this.moneyBg.paint(this.graphics);
      this.drawDigits(RPGMIDlet.instance.inventory.getAmount(), this.moneyX, this.moneyY);
   }

   /**
    * Draws one panel for each loaded party member. The numbers 54, 110 and 166 are the right edges
    * where each slot's stat difference starts.
    */
   public void drawSlots() {
      if (this.firstSlot != null) {
         this.drawSlot(this.firstSlot, 0, 54);
      }

      if (this.secondSlot != null) {
         this.drawSlot(this.secondSlot, 1, 110);
      }

      if (this.thirdSlot != null) {
         this.drawSlot(this.thirdSlot, 2, 166);
      }

   }

   /**
    * Draws a party member's slot and, when the selected equipment lists that member, the stat
    * change it would bring. If the member already wears that exact item, an equipped mark is drawn
    * instead of a number, and the copy is added to tradeSelection.
    */
   public void drawSlot(Sprite slot, int index, int numberX) {
      int equippedValue = 0;
      slot.paint(this.graphics);
      // The member's id must appear in the equipment's effectIds; otherwise only the slot picture
      // is drawn.
      if (this.selectedEquipment != null && this.containsId(this.categories[index].id, this.selectedEquipment)) {
         this.attackIcon.setPosition(slot.getX() + slot.getWidth(), slot.getY());
         this.attackIcon.paint(this.graphics);
         this.defenseIcon.setPosition(slot.getX() + slot.getWidth(), slot.getY() + this.attackIcon.getHeight() + 7);
         this.defenseIcon.paint(this.graphics);
         // The comparison is against whatever the member wears in the same kind slot; if nothing
         // is worn, equippedValue stays 0 and the full bonus is shown.
         ItemInfo equipped = this.findEquipment(this.selectedEquipment, this.categories[index]);
         // Kind 0 is compared by attackBonus on the attack row (y 28). Every other kind is
         // compared by defenseBonus on the defense row (y 46).
         if (this.selectedEquipment.kind == 0) {
            if (equipped != null) {
               equippedValue = equipped.attackBonus;
               if (equipped.id == this.selectedEquipment.id) {
                  this.equippedIcon.setPosition(this.attackIcon.getX() + this.attackIcon.getWidth(), this.attackIcon.getY());
                  this.equippedIcon.paint(this.graphics);
                  // If the item is not in the inventory, the worn copy becomes a count of 1. In
                  // buy mode each further member wearing it adds 1. This works per frame because
                  // drawList reloads tradeSelection before drawSlots runs.
                  if (this.tradeSelection[0] == 0) {
                     this.tradeSelection[0] = this.selectedEquipment.id;
                     this.tradeSelection[1] = 1;
                  } else {
                     if (this.mode == 1) {
                        ++this.tradeSelection[1];
                     }
                  }

                  return;
               }
            }

            // For example, selected attack 12 against worn 9 draws +3 with the add digits; against
            // worn 15 it draws -3 with the del digits.
            this.drawNumber(this.selectedEquipment.attackBonus - equippedValue, numberX + TitleScreen.offsetX, 28 + TitleScreen.offsetY);
         } else {
            if (equipped != null) {
               equippedValue = equipped.defenseBonus;
               if (equipped.id == this.selectedEquipment.id) {
                  this.equippedIcon.setPosition(this.defenseIcon.getX() + this.defenseIcon.getWidth(), this.defenseIcon.getY());
                  this.equippedIcon.paint(this.graphics);
                  if (this.tradeSelection[0] == 0) {
                     this.tradeSelection[0] = equipped.id;
                     this.tradeSelection[1] = 1;
                  } else {
                     if (this.mode == 1) {
                        ++this.tradeSelection[1];
                     }
                  }

                  return;
               }
            }

            this.drawNumber(this.selectedEquipment.defenseBonus - equippedValue, numberX + TitleScreen.offsetX, 46 + TitleScreen.offsetY);
         }
      }

   }

   /**
    * Draws the buy list from scrollOffset, up to visibleRows rows. The row at selectedIndex is
    * highlighted and becomes the current selection, which drawSlots, drawItemName and
    * drawAmountText read later in the same render.
    */
   public void drawList() {
      int rows = Math.min(this.items.size(), this.visibleRows);
      int row = 0;

      while(true) {
         if (row >= rows) {
            return;
         }

         // Elements other than ItemData or ItemInfo take up a row but draw nothing.
         Object element = this.items.elementAt(this.scrollOffset + row);
         if (element instanceof ItemData) {
            ItemData goods = (ItemData)element;
            if (this.selectedIndex == this.scrollOffset + row) {
               this.graphics.setColor(this.selectedColor);
               this.drawCursor(row);
               this.selectedGoods = goods;
               this.selectedEquipment = null;
               // Refreshes the owned count every frame, so it stays current after a purchase.
               this.loadSelection(goods.id);
            } else {
               this.graphics.setColor(this.normalColor);
            }

            this.itemIcons.setFrame(goods.type);
            this.itemIcons.setPosition(this.iconX, this.listY + this.rowHeight * row);
            this.itemIcons.paint(this.graphics);
            // The buy price shown is basePrice times priceRate, for example 10 * 2 = 20,
            // right-aligned at priceX.
            this.drawDigits(goods.basePrice * this.priceRate, this.priceX, this.priceY + this.rowHeight * row);
            this.graphics.drawString(goods.name, this.iconX + this.itemIcons.getWidth(), this.listY + this.rowHeight * row, 0);
         } else if (element instanceof ItemInfo) {
            ItemInfo equipment = (ItemInfo)element;
            if (this.selectedIndex == this.scrollOffset + row) {
               this.graphics.setColor(this.selectedColor);
               this.drawCursor(row);
               this.selectedEquipment = equipment;
               this.selectedGoods = null;
               this.loadSelection(equipment.id);
            } else {
               this.graphics.setColor(this.normalColor);
            }

            this.itemIcons.setFrame(equipment.kind);
            this.itemIcons.setPosition(this.iconX, this.listY + this.rowHeight * row);
            this.itemIcons.paint(this.graphics);
            this.drawDigits(equipment.basePrice * this.priceRate, this.priceX, this.priceY + this.rowHeight * row);
            this.graphics.drawString(equipment.name, this.iconX + this.itemIcons.getWidth(), this.listY + this.rowHeight * row, 0);
         }

         ++row;
      }
   }

   /**
    * Draws the highlight bar and, at the right end of the row, the quantity between two sideways
    * arrows. Positions are computed from the right edge leftward: the right arrow, then the
    * digits, then the left arrow.
    */
   public void drawCursor(int row) {
      this.tradeCursor.setPosition(TitleScreen.offsetX, this.listY + row * this.rowHeight);
      this.tradeCursor.paint(this.graphics);
      this.arrowCursor.setFrame(0);
      this.arrowCursor.setPosition(176 - this.arrowCursor.getWidth() - 5 + TitleScreen.offsetX, this.listY + row * this.rowHeight + 1);
      this.arrowCursor.paint(this.graphics);
      this.drawDigits(this.quantity, 176 - this.arrowCursor.getWidth() - this.numberDigits.getWidth() - 5 + TitleScreen.offsetX, this.listY + row * this.rowHeight + 3);
      this.arrowCursor.setFrame(1);
      this.arrowCursor.setPosition(176 - this.arrowCursor.getWidth() * 2 - this.numberDigits.getWidth() - 5 + TitleScreen.offsetX, this.listY + row * this.rowHeight + 1);
      this.arrowCursor.paint(this.graphics);
   }

   /**
    * Shows the selected item's description in black at nameY. Text that fits is centred (anchor
    * 17, TOP|HCENTER). Longer text is drawn left-anchored (20, TOP|LEFT) and moves 2 pixels left
    * each frame.
    */
   public void drawItemName() {
      if (this.selectedGoods != null) {
         this.graphics.setColor(0);
         if (this.selectedGoods.description.length() > this.maxNameChars) {
            this.nameScroll -= 2;
            // Once the whole text has passed the left edge, it restarts at the right. With
            // charWidth 12, 20 characters and offset 0, it wraps when nameScroll drops below -240
            // and restarts at 168.
            if (this.nameScroll < -this.selectedGoods.description.length() * TitleScreen.charWidth + TitleScreen.offsetX) {
               this.nameScroll = TitleScreen.charWidth * this.maxNameChars + TitleScreen.offsetX;
            }

            this.graphics.drawString(this.selectedGoods.description, this.nameScroll + 2, this.nameY, 20);
         } else {
            this.nameScroll = this.nameX;
            this.graphics.drawString(this.selectedGoods.description, this.nameScroll + 2, this.nameY, 17);
         }
      } else if (this.selectedEquipment != null) {
         this.graphics.setColor(0);
         if (this.selectedEquipment.text.length() > this.maxNameChars) {
            this.nameScroll -= 2;
            if (this.nameScroll < -this.selectedEquipment.text.length() * TitleScreen.charWidth + TitleScreen.offsetX) {
               this.nameScroll = TitleScreen.charWidth * this.maxNameChars + TitleScreen.offsetX;
            }

            this.graphics.drawString(this.selectedEquipment.text, this.nameScroll + 2, this.nameY, 20);
         } else {
            this.nameScroll = this.nameX;
            this.graphics.drawString(this.selectedEquipment.text, this.nameScroll + 2, this.nameY, 17);
         }
      }

   }

   /**
    * Shows how many of the selected item the player owns by writing the count into countText near
    * its '/', or shows noItemText when nothing is owned. Drawing the text repaints the whole
    * screen first through drawWrappedText.
    */
   public void drawAmountText() {
      this.graphics.setColor(this.normalColor);

      int index;
      // On the first call countText must contain a '/', or slashIndex stays 0 and the write below
      // indexes -1.
      for(index = 0; index < this.countText.length; ++index) {
         if (this.countText[index] == '/') {
            this.slashIndex = index + 1;
         }
      }

      // Both count positions are cleared to digitChars[10] so a shorter count leaves no old digit
      // behind. Only two places are cleared, so a count of 100 or more writes in front of them
      // into the text.
      this.countText[this.slashIndex - 1] = this.digitChars[10];
      this.countText[this.slashIndex] = this.digitChars[10];
      if (this.tradeSelection[0] != 0) {
         int count = this.tradeSelection[1];

         // writes the owned count backwards, ending after the last '/'
         for(index = 0; count > 0; ++index) {
            int digit = count % 10;
            this.countText[this.slashIndex - index] = this.digitChars[digit];
            count = (count - digit) / 10;
         }

         this.drawWrappedText(this.countText, this.wrapWidth);
      } else {
         this.drawWrappedText(this.noItemText, this.wrapWidth);
      }

   }

   /**
    * The up arrow shows when rows are hidden above; the down arrow shows when items remain past
    * the last visible row.
    */
   public void drawScrollArrows() {
      if (this.scrollOffset > 0) {
         this.scrollArrows.setPosition(this.scrollUpX, this.scrollUpY);
         this.scrollArrows.setFrame(0);
         this.scrollArrows.paint(this.graphics);
      }

      if (this.scrollOffset + this.visibleRows < this.items.size()) {
         this.scrollArrows.setPosition(this.scrollDownX, this.scrollDownY);
         this.scrollArrows.setFrame(1);
         this.scrollArrows.paint(this.graphics);
      }

   }

   /**
    * Handles keys in buy mode, where the quantity ranges from 0 to 9 with no cap from stock.
    */
   public void handleKeys() {
      int keys = this.canvas.getKeyStates();
      // The values are GameCanvas key-state bits: 2 is up, 64 down, 4 left, 32 right and 256 fire.
      // Because each is compared with ==, pressing two keys at once matches no branch.
      if (keys == 2) {
         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }

         if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
         }

         this.quantity = 0;
         this.nameScroll = this.nameX;
      } else if (keys == 64) {
         ++this.selectedIndex;
         // With an empty list this sets selectedIndex to -1, which matches no drawn row.
         if (this.selectedIndex > this.items.size() - 1) {
            this.selectedIndex = this.items.size() - 1;
         }

         // The list scrolls one row once the selection passes the last visible row; for example,
         // moving from index 3 to 4 with offset 0 changes the offset to 1.
         if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
            ++this.scrollOffset;
         }

         this.quantity = 0;
         this.nameScroll = this.nameX;
      } else if (keys == 4) {
         --this.quantity;
         if (this.quantity < 0) {
            this.quantity = 0;
         }
      } else if (keys == 32) {
         ++this.quantity;
         if (this.quantity > 9) {
            this.quantity = 9;
         }
      } else if (keys == 256 || keys == -6) {
         // A quantity of 0 cannot open the purchase dialog.
         if (this.quantity > 0) {
            this.selectQuantity();
         }
      } else if (keys == -7 || keys == '*') {
         // Clearing running ends runLoop after the current frame.
         this.running = false;
      }

   }

   /**
    * Paints the layers and then every overlay. drawList must come before drawSlots, drawItemName
    * and drawAmountText because it sets the selection they read.
    */
   public void render(boolean withText) {
      this.layers.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
      this.drawHeader();
      this.drawList();
      this.drawSlots();
      this.drawItemName();
      this.drawScrollArrows();
      if (withText) {
         // drawAmountText calls drawWrappedText, which calls render(false) again. The flag stops
         // that call from recursing back into the text.
         this.drawAmountText();
      }

      TitleScreen.clearLowerArea(this.graphics);
   }

   /**
    * Purchase dialog for the selected item and quantity, shown over the screen. Left selects yes
    * and right selects no, with no as the default; fire closes the dialog, and on yes the player's
    * money and items change.
    */
   public void selectQuantity() {
      while(true) {
         // Spins until all keys are released, so the fire press that opened the dialog does not
         // close it at once.
         if (this.canvas.getKeyStates() == 0) {
            int keys = this.canvas.getKeyStates();
            boolean confirmed = false;

            // Keys are read at the top of the loop, so the frame showing the final choice is still
            // drawn before fire ends it.
            while(keys != 256) {
               keys = this.canvas.getKeyStates();
               this.render(false);
               this.graphics.setColor(this.normalColor);
               this.graphics.drawString(this.tradePrompt, this.promptX, this.promptY, 0);
               this.graphics.drawString(this.confirmLabel, this.confirmX, this.buttonY, 0);
               this.graphics.drawString(this.cancelLabel, this.cancelX, this.buttonY, 0);
               switch(keys) {
               case 4:
                  confirmed = true;
                  break;
               case 32:
                  confirmed = false;
               }

               if (confirmed) {
                  this.graphics.setColor(this.selectedColor);
                  this.graphics.drawString(this.confirmLabel, this.confirmX, this.buttonY, 0);
                  this.titleCursor.setPosition(this.confirmCursorX, this.buttonY);
               } else {
                  this.graphics.setColor(this.selectedColor);
                  this.graphics.drawString(this.cancelLabel, this.cancelX, this.buttonY, 0);
                  this.titleCursor.setPosition(this.cancelCursorX, this.buttonY);
               }

               this.titleCursor.paint(this.graphics);
               this.canvas.flushGraphics();
               TitleScreen.sleepMillis(100);
            }

            if (confirmed) {
               if (this.selectedGoods != null) {
                  // The full price is checked first. For example, basePrice 10, rate 2 and
                  // quantity 3 cost 60, which fails with 50 money and shows notEnoughText.
                  if (this.selectedGoods.basePrice * this.quantity * this.priceRate > RPGMIDlet.instance.inventory.getAmount()) {
                     this.drawWrappedText(this.notEnoughText, this.wrapWidth);
                  } else {
                     // addObject reports how many were actually added, and only those are charged.
                     // If it adds 2 of 3, 40 is taken and failText is shown.
                     int added = RPGMIDlet.instance.inventory.addObject(this.selectedGoods, this.quantity);
                     int cost = this.selectedGoods.basePrice * this.priceRate * added;
                     if (added < this.quantity) {
                        if (added > 0) {
                           RPGMIDlet.instance.inventory.subtract(cost);
                        }

                        this.drawWrappedText(this.failText, this.wrapWidth);
                     } else {
                        RPGMIDlet.instance.inventory.subtract(cost);
                        this.loadSelection(this.selectedGoods.id);
                        this.render(true);
                     }
                  }
               } else if (this.selectedEquipment != null) {
                  if (this.selectedEquipment.basePrice * this.quantity * this.priceRate > RPGMIDlet.instance.inventory.getAmount()) {
                     this.drawWrappedText(this.notEnoughText, this.wrapWidth);
                  } else {
                     int added = RPGMIDlet.instance.inventory.addObject(this.selectedEquipment, this.quantity);
                     int cost = this.selectedEquipment.basePrice * this.priceRate * added;
                     if (added < this.quantity) {
                        if (added > 0) {
                           RPGMIDlet.instance.inventory.subtract(cost);
                        }

                        this.drawWrappedText(this.failText, this.wrapWidth);
                     } else {
                        RPGMIDlet.instance.inventory.subtract(cost);
                        this.loadSelection(this.selectedEquipment.id);
                        this.render(true);
                     }
                  }
               }
            } else {
               this.render(true);
            }

            this.canvas.flushGraphics();
            // The result message stays for one second. The busy loop below then waits until every
            // key is released before returning.
            TitleScreen.sleepMillis(1000);

            while(this.canvas.getKeyStates() != 0) {
               ;
            }

            return;
         }
      }
   }

   /**
    * Copies the inventory entry for id into tradeSelection as {id, count}, or zeros both when the
    * item is not owned.
    */
   public void loadSelection(int id) {
      int[] entry = RPGMIDlet.instance.inventory.findEntry(id);
      if (entry != null) {
         this.tradeSelection[0] = entry[0];
         this.tradeSelection[1] = entry[1];
      } else {
         this.tradeSelection[0] = 0;
         this.tradeSelection[1] = 0;
      }

   }

   /**
    * Draws a signed number right-aligned at x, putting the lowest digit at x and moving left by
    * one digit width per digit, then places a plus or minus icon left of the highest digit. For
    * example, 23 draws 3 at x, 2 at x-w and the icon at x-2w.
    */
   public void drawNumber(int value, int x, int y) {
      int digit;
      if (value >= 0) {
         this.addDigits.setPosition(x, y);
         // Zero would otherwise draw no digit, since the loop below only runs for positive values.
         if (value == 0) {
            this.addDigits.setFrame(0);
            this.addDigits.paint(this.graphics);
            this.addDigits.move(-this.numberDigits.getWidth(), 0);
         }

         for(; value > 0; value = (value - digit) / 10) {
            digit = value % 10;
            this.addDigits.setFrame(digit);
            this.addDigits.paint(this.graphics);
            this.addDigits.move(-this.numberDigits.getWidth(), 0);
         }

         this.addIcon.setPosition(this.addDigits.getX(), y);
         this.addIcon.paint(this.graphics);
      } else {
         this.delDigits.setPosition(x, y);
         // Only positive values reach this branch, so the loop always draws at least one digit.
         int remaining = Math.abs(value);

         for(; remaining > 0; remaining = (remaining - digit) / 10) {
            digit = remaining % 10;
            this.delDigits.setFrame(digit);
            this.delDigits.paint(this.graphics);
            this.delDigits.move(-this.numberDigits.getWidth(), 0);
         }

         this.delIcon.setPosition(this.delDigits.getX(), y);
         this.delIcon.paint(this.graphics);
      }

   }

   /**
    * Draws a non-negative number right-aligned at x, with no sign, in the money digits. A negative
    * value draws nothing, because the loop only runs for positive values.
    */
   public void drawDigits(int value, int x, int y) {
      int digit;
      this.numberDigits.setPosition(x, y);
      if (value == 0) {
         this.numberDigits.setFrame(0);
         this.numberDigits.paint(this.graphics);
      }

      for(; value > 0; value = (value - digit) / 10) {
         digit = value % 10;
         this.numberDigits.setFrame(digit);
         this.numberDigits.paint(this.graphics);
         this.numberDigits.move(-this.numberDigits.getWidth(), 0);
      }

   }

   public void loadCategories() {
      // The shared party vector is used directly, so loadImages reads its current members.
      this.categoryList = RPGMIDlet.instance.stage.party;
   }

   /**
    * Returns the item the member wears in the same kind slot as the given equipment, via
    * Character.getEquipped.
    */
   public ItemInfo findEquipment(ItemInfo equipment, Character member) {
      return member.getEquipped(equipment.kind);
   }

   /**
    * Sell-mode counterpart of drawAmountText. When the list is empty it shows emptyMessage, waits
    * for any key, polling every 500 ms, and then ends runLoop.
    */
   public void drawAmountOrEmpty() {
      this.graphics.setColor(this.normalColor);

      int index;
      for(index = 0; index < this.countText.length; ++index) {
         if (this.countText[index] == '/') {
            this.slashIndex = index + 1;
         }
      }

      this.countText[this.slashIndex - 1] = this.digitChars[10];
      this.countText[this.slashIndex] = this.digitChars[10];
      if (this.items.size() != 0) {
         // A listed item with no inventory entry draws no count line at all, unlike buy mode,
         // which shows noItemText.
         if (this.tradeSelection[0] != 0) {
            int count = this.tradeSelection[1];

            for(index = 0; count > 0; ++index) {
               int digit = count % 10;
               this.countText[this.slashIndex - index] = this.digitChars[digit];
               count = (count - digit) / 10;
            }

            this.drawWrappedText(this.countText, this.wrapWidth);
         }
      } else {
         this.drawWrappedText(this.emptyMessage.toCharArray(), this.wrapWidth);
         this.canvas.flushGraphics();

         // nothing left to sell: wait for a key, then leave
         while(GameHub.GameDisplay.getKeyStates() == 0) {
            TitleScreen.sleepMillis(500);
         }

         this.running = false;
      }

   }

   /**
    * Handles keys in sell mode, like handleKeys, but confirms through confirmTrade and never lets
    * the quantity exceed the owned count.
    */
   public void handleListKeys() {
      int keys = this.canvas.getKeyStates();
      if (keys == 2) {
         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }

         if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
         }

         this.quantity = 0;
         this.nameScroll = this.nameX;
      } else if (keys == 64) {
         ++this.selectedIndex;
         if (this.selectedIndex > this.items.size() - 1) {
            this.selectedIndex = this.items.size() - 1;
         }

         if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
            ++this.scrollOffset;
         }

         this.quantity = 0;
         this.nameScroll = this.nameX;
      } else if (keys == 4) {
         --this.quantity;
         if (this.quantity < 0) {
            this.quantity = 0;
         }
      } else if (keys == 32) {
         ++this.quantity;
         if (this.quantity > 9) {
            this.quantity = 9;
         }

         // For example, with 3 owned, pressing right at 3 stays at 3. The cap applies only to the
         // right key, so a quantity raised earlier is not lowered when the selection stays the
         // same.
         if (this.tradeSelection[0] != 0 && this.quantity > this.tradeSelection[1]) {
            this.quantity = this.tradeSelection[1];
         }
      } else if (keys == 256 || keys == -6) {
         if (this.quantity > 0) {
            this.confirmTrade();
         }
      } else if (keys == -7 || keys == '*') {
         this.running = false;
      }

   }

   /**
    * Same order and reasons as render, using the sell list drawing and drawAmountOrEmpty.
    */
   public void renderList(boolean withText) {
      this.layers.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
      this.drawHeader();
      this.drawTradeList();
      this.drawSlots();
      this.drawItemName();
      this.drawScrollArrows();
      if (withText) {
         this.drawAmountOrEmpty();
      }

      TitleScreen.clearLowerArea(this.graphics);
   }

   /**
    * Sale dialog with the same key handling as selectQuantity: left for yes, right for no, fire to
    * close. On yes the items are removed, the money is added, and the list shrinks if none are
    * left.
    */
   public void confirmTrade() {
      while(true) {
         if (this.canvas.getKeyStates() == 0) {
            int keys = this.canvas.getKeyStates();
            boolean confirmed = false;

            while(keys != 256) {
               keys = this.canvas.getKeyStates();
               this.renderList(false);
               this.graphics.setColor(this.normalColor);
               this.graphics.drawString(this.sellPrompt, this.promptX, this.promptY, 0);
               this.graphics.drawString(this.confirmLabel, this.confirmX, this.buttonY, 0);
               this.graphics.drawString(this.cancelLabel, this.cancelX, this.buttonY, 0);
               switch(keys) {
               case 4:
                  confirmed = true;
                  break;
               case 32:
                  confirmed = false;
               }

               if (confirmed) {
                  this.graphics.setColor(this.selectedColor);
                  this.graphics.drawString(this.confirmLabel, this.confirmX, this.buttonY, 0);
                  this.titleCursor.setPosition(this.confirmCursorX, this.buttonY);
               } else {
                  this.graphics.setColor(this.selectedColor);
                  this.graphics.drawString(this.cancelLabel, this.cancelX, this.buttonY, 0);
                  this.titleCursor.setPosition(this.cancelCursorX, this.buttonY);
               }

               this.titleCursor.paint(this.graphics);
               this.canvas.flushGraphics();
               TitleScreen.sleepMillis(100);
            }

            int sold;
            int earned;
            if (confirmed) {
               if (this.selectedGoods != null) {
                  sold = RPGMIDlet.instance.inventory.removeFromItems(this.selectedGoods.id, this.quantity);
                  // The unit price is divided before multiplying, so the remainder is dropped per
                  // unit. For example, basePrice 15 and rate 2 give 7 each, and 3 sold earn 21.
                  // priceRate must be non-zero or the division throws ArithmeticException.
                  earned = this.selectedGoods.basePrice / this.priceRate * sold;
                  RPGMIDlet.instance.inventory.add(earned);
                  // When the last copy is gone, the row is removed and selectedIndex steps back
                  // one, clamped at 0, so it stays inside the shorter list.
                  if (RPGMIDlet.instance.inventory.findItem(this.selectedGoods.id) == null) {
                     this.items.removeElementAt(this.selectedIndex);
                     --this.selectedIndex;
                     if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                     }

                     // The scroll offset also steps back one, clamped at 0, so the visible window
                     // does not run past the end of the shorter list.
                     --this.scrollOffset;
                     if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                     }

                     this.selectedGoods = null;
                  } else {
                     this.loadSelection(this.selectedGoods.id);
                  }
               } else if (this.selectedEquipment != null) {
                  sold = RPGMIDlet.instance.inventory.removeFromEquipment(this.selectedEquipment.id, this.quantity);
                  earned = this.selectedEquipment.basePrice / this.priceRate * sold;
                  RPGMIDlet.instance.inventory.add(earned);
                  if (RPGMIDlet.instance.inventory.findEquipment(this.selectedEquipment.id) == null) {
                     this.items.removeElementAt(this.selectedIndex);
                     --this.selectedIndex;
                     if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                     }

                     --this.scrollOffset;
                     if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                     }

                     this.selectedEquipment = null;
                  } else {
                     this.loadSelection(this.selectedEquipment.id);
                  }
               }

               // Quantity goes back to 0 only after a confirmed sale; cancelling keeps it.
               this.quantity = 0;
            }

            this.renderList(true);
            this.canvas.flushGraphics();
            TitleScreen.sleepMillis(1000);
            // Waits for all keys to be released so the closing fire press is not handled again by
            // handleListKeys.
            TitleScreen.waitKeysReleased(this.canvas);
            return;
         }
      }
   }

   /**
    * Sell-mode version of drawList. It also sets the selection and reloads tradeSelection for the
    * highlighted row, but shows the sale price.
    */
   public void drawTradeList() {
      int rows = Math.min(this.items.size(), this.visibleRows);
      int row = 0;

      while(true) {
         if (row >= rows) {
            return;
         }

         Object element = this.items.elementAt(this.scrollOffset + row);
         if (element instanceof ItemData) {
            ItemData goods = (ItemData)element;
            if (this.selectedIndex == this.scrollOffset + row) {
               this.graphics.setColor(this.selectedColor);
               this.drawCursor(row);
               this.selectedGoods = goods;
               this.selectedEquipment = null;
               this.loadSelection(goods.id);
            } else {
               this.graphics.setColor(this.normalColor);
            }

            this.itemIcons.setFrame(goods.type);
            this.itemIcons.setPosition(this.iconX, this.listY + this.rowHeight * row);
            this.itemIcons.paint(this.graphics);
            // The sale price shown is basePrice divided by priceRate using integer division, for
            // example 15 / 2 = 7, matching what confirmTrade pays per unit.
            this.drawDigits(goods.basePrice / this.priceRate, this.priceX, this.priceY + this.rowHeight * row);
            this.graphics.drawString(goods.name, this.iconX + this.itemIcons.getWidth(), this.listY + this.rowHeight * row, 0);
         } else if (element instanceof ItemInfo) {
            ItemInfo equipment = (ItemInfo)element;
            int index = this.scrollOffset + row;
            if (this.selectedIndex == index) {
               this.graphics.setColor(this.selectedColor);
               this.drawCursor(row);
               this.selectedEquipment = equipment;
               this.selectedGoods = null;
               this.loadSelection(equipment.id);
            } else {
               this.graphics.setColor(this.normalColor);
            }

            this.itemIcons.setFrame(equipment.kind);
            this.itemIcons.setPosition(this.iconX, this.listY + this.rowHeight * row);
            this.itemIcons.paint(this.graphics);
            this.drawDigits(equipment.basePrice / this.priceRate, this.priceX, this.priceY + this.rowHeight * row);
            this.graphics.drawString(equipment.name, this.iconX + this.itemIcons.getWidth(), this.listY + this.rowHeight * row, 0);
         }

         ++row;
      }
   }

   /**
    * Repaints the screen without its message text, then draws text in slices of lineLength
    * characters, one row apart, starting at textX and promptY.
    */
   public void drawWrappedText(char[] text, int lineLength) {
      // For example, 30 characters at a width of 10 give 3 lines of 10 each; 25 characters give
      // lines of 10, 10 and 5, since the last slice is cut to what remains.
      int lines = (int)Math.ceil((double)text.length / (double)lineLength);
      switch(this.mode) {
      case 1:
         this.render(false);
         break;
      case 2:
         this.renderList(false);
      }

      for(int line = 0; line < lines; ++line) {
         this.graphics.setColor(this.normalColor);
         this.graphics.drawChars(text, line * lineLength, Math.min(text.length - line * lineLength, lineLength), this.textX, this.promptY + line * this.rowHeight, 0);
      }

   }

   /**
    * Linear scan of the equipment's effectIds for id. A null array means no member matches.
    */
   public boolean containsId(int id, ItemInfo equipment) {
      if (equipment.effectIds == null) {
         return false;
      }

      for(int index = 0; index < equipment.effectIds.length; ++index) {
         if (id == equipment.effectIds[index]) {
            return true;
         }
      }

      return false;
   }
}
