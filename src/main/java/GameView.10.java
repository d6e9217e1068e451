/*
 * Draws the game's item dialogs and runs a scripted tutorial overlay on top of them. The dialogs
 * cover attaching a material's soul to equipment, the four equipped artifact slots, the artifact
 * list and an artifact purchase. Per-frame draw methods and the action methods share selection
 * state through fields: hoverIndex and hoverTarget, chargeTime and charging, focusEntry,
 * caretEntry and shopChoice. For the tutorial, startScript picks a step table and resets the
 * overlay, and drawScript calls updateScript every frame to run one step. A step then either
 * counts down scriptDelay or, at -1, waits. handleScriptKey sets advanceRequested, and
 * drawTutorialText uses it to page through text and finish the step.
 */
import javax.microedition.lcdui.Canvas;

public final class GameView extends Canvas {

  /**
   * 附魂界面: 装备与材料图标、蓄力条和指令光标
   */
  void drawEquipDialog(int scrollPos, int h, int f)
  {
    // title
    int x= 120 + scrollPos - 132 / 2;
    // Centres a 132-pixel-wide title on x 120; with scrollPos 0 and h 0 this gives x 54 and y 320
    // - 168 - 82 = 70.
    int y= 320 + h - 336 / 2 - 82;

    // Image 261 is drawn twice, the second copy 66 pixels right with transform 1, so together the
    // copies span the full 132-pixel title.
    Painter.drawImage( 261, x, y, 20, (byte) 0, f);
    Painter.drawImage( 261, x + 132 / 2, y, 20, (byte) 1, f);

    // cursor
    Painter.drawImage( 241, x + 66 - 8, y + 82 + 1, 20, (byte) 0, f);

    // equip icon
    if( hoverIndex >= 0) {
      // An equipBag entry is a short array whose [0] indexes game.equips; its kind picks a
      // 16-pixel column of sheet 233, so kind 2 reads from source x 32.
      short[] equip= (short[]) game.equipBag.elementAt( hoverIndex);
      Painter.drawRegion( 233, x + 45, y + 108, 16 * game.equips[equip[0]].kind, 0, 16, 16, 20, (byte) 0, f);
    }

    // material icon
    if( hoverTarget >= 0) {
      // Material icons start six columns into sheet 233, so a material with [3] of 0 reads from
      // source x 96.
      Painter.drawRegion( 233, x + 71, y + 108, ( 6 + ((short[]) game.materialBag.elementAt( hoverTarget))[3]) * 16, 0, 16, 16, 20, (byte) 0, f);
    }

    // background
    Painter.drawRegion( 44, x + 45, y + 108 + 25, 0, 19 * ( charging ? 2 : 0), 41, 19, 20, (byte) 0, f);

    // charge bar
    int height= 50 * chargeTime / 100;
    // chargeTime is a percentage of a 50-pixel bar; at 40 the height is 20 and the strip is taken
    // from source row 30, so the bar grows upward from y + 80.
    Painter.drawRegion( 330, x + 65, y + 80 - height, 0, 50 - height, 2, height, 20, (byte) 0, f);

    //two attack cursor
    Painter.drawImage( 319, x + 45 + 9, y + 80 - 30 - 4, 20, (byte) 0, f);
    Painter.drawImage( 319, x + 45 + 24, y + 80 - 30 - 4, 20, (byte) 0, f);


    // Cursor offsets are indexed by commandMode, so commandMode must stay within 0..2.
    short[][] aCUROSOR_POS= { {53, 116}, { 79, 117}, { 64, 142}};
    drawCursor(x + aCUROSOR_POS[commandMode][0], y + aCUROSOR_POS[commandMode][1], f);
    // While charging, chargeTime rises by barMax each frame. The synthetic key -5 is sent when the
    // sum equals 100, so a barMax of 5 sends it on the 20th frame.
    if( charging) {
      chargeTime+= barMax;
      if( chargeTime == 100) {
        keyPressed(-5);
      }
    }

    drawArrows(scrollPos, h, 0, 1, false);
  }
  
  /**
   * Confirmation page for attaching material hoverTarget to equipment hoverIndex. Both must be 0
   * or more here, because elementAt is called on them unchecked.
   */
  void drawEquipDetail( int scrollPos, int h, int f)
  {
    int x = scrollPos + 32;
    int y = h + 58;

    drawBackground(x, y, f);
    drawLevelBadge( y + 2, 3, f, 80);

    short[] material= (short[]) game.materialBag.elementAt( hoverTarget);
    short[] equip= (short[]) game.equipBag.elementAt( hoverIndex);
    // The soul's attribute decides which equipment slot the material changes.
    byte subItem=  game.souls[material[0]].attribute;

    // Requires a material whose attribute maps to a slot for this kind of equipment; the -1 that
    // getSlotIndex returns otherwise would index outside the array.
    short subItem_value= equip[getSlotIndex(equip, subItem)];
    Painter.drawText( (byte) 4, new StringBuffer().append( ItemStats.names[material[0]]).append(":").append( subItem_value) .toString(), x + 15, y + 30, 20, 0xD7D5D4, f);
    
    int kN= getMaxDurability(subItem);    
    StringBuffer stringBuffer= new StringBuffer();
    stringBuffer.append( "  ->  ");
    // The preview is capped as equipItem caps it: with attribute 5, a current 90 and a gain of 20,
    // it shows 100.
    stringBuffer.append( Math.min( kN, subItem_value + ItemStats.computeValue(game.souls[material[0]],material[3],material[2])));
    Painter.drawText( (byte) 4, stringBuffer.toString(), x + 15 + 5 * charWidth, y + 30, 20, 0xF6E09D, f);

    Painter.drawText( (byte) 4, new StringBuffer().append( "\u8574\u7075:").append( equip[6]) .toString(), x + 15, y + 55, 20, 0xD7D5D4, f);
    stringBuffer= new StringBuffer();
    stringBuffer.append( "  ->  ");
    // equip[6] is the stamina that attaching spends; the preview subtracts only staminaCost and
    // may go negative, while equipItem also subtracts wastageIndex.
    stringBuffer.append( equip[6] - ItemStats.staminaCost(material[3],material[2]));
    Painter.drawText( (byte) 4, stringBuffer.toString(), x + 15 + 5 * charWidth, y + 55, 20, 0xFF0000, f);

    // With a cost of 50, stamina 40 shows the first warning and 60 the second, since 60 < 50 * 140
    // / 100 = 70. At 70 or more no warning is shown.
    if( equip[6] < ItemStats.staminaCost(material[3],material[2])) {
      Painter.drawText( (byte) 4, "(\u88c5\u5907\u5c06\u88ab\u6467\u6bc1\uff01)", x + 15, y + 80, 20, 0xFF0000, f);
    }
    else if( equip[6] < ItemStats.staminaCost(material[3],material[2]) * 140 /100) {
      Painter.drawText( (byte) 4, "(\u88c5\u5907\u53ef\u80fd\u635f\u574f)", x + 15, y + 80, 20, 0xFF0000, f);
    }

    Painter.drawText( (byte) 4, "\u62e5\u6709\u91d1\u94b1:", x + 15, y + 105, 20, 0xD7D5D4, f);
    // Appending to an empty string turns the int gold value into text.
    Painter.drawText( (byte) 4, new StringBuffer().append( "").append( game.gold) .toString(), x + 5 * charWidth + 14, y + 105, 20, 0xD7D5D4, f);

    Painter.drawText( (byte) 4, "\u9700\u8981\u91d1\u94b1:", x + 15, y + 130, 20, 0xD7D5D4, f);
    Painter.drawText( (byte) 4, new StringBuffer().append( "").append( costGold) .toString(), x + 5 * charWidth + 14,y + 130, 20, 0xFF0000, f);

    Painter.drawText( (byte) 4,"\u786e\u5b9a\u9644\u9b42\uff1f", x + 15, y + 155, 20, 0xD7D5D4, f);
    drawArrows( scrollPos, h, 0, 1, true);
  }

  /**
   * 根据装备类别和材料属性取得装备数据中的槽位, 不匹配时为 -1
   */
  int getSlotIndex(short[] equip, int kindId)
  {
    // Slots 1..5 of an equipment array hold attribute values, [0] holds its id and [6] its
    // stamina. Kinds 0, 1 and 5 take attributes 0, 4, 6, 7 and 8. Kinds 2 and 3 take 1, 5, 2, 3
    // and 9. Kind 4 takes 0, 1, 4, 5 and 10. For example, kind 2 with attribute 3 gives slot 4.
    // Any other pair keeps -1.
    int result= -1;
    switch (game.equips[equip[0]].kind) {
    case 0:
    case 1:
    case 5:
      switch (kindId) {
      case 0:
        result= 1;
        break;
      case 4:
        result= 2;
        break;
      case 6:
        result= 3;
        break;
      case 7:
        result= 5;
        break;
      case 8:
        result= 4;
        break;
      }
      break;

    case 2:
    case 3:
      switch (kindId) {
      case 1:
        result= 1;
        break;
      case 2:
        result= 3;
        break;
      case 3:
        result= 4;
        break;
      case 5:
        result= 2;
        break;
      case 9:
        result= 5;
        break;
      }
      break;

    case 4:
      switch (kindId) {
      case 0:
        result= 1;
        break;
      case 1:
        result= 2;
        break;
      case 4:
        result= 3;
        break;
      case 5:
        result= 4;
        break;
      case 10:
        result= 5;
        break;
      }
      break;
    }
    return result;
  }

  /**
   * 取得装备属性的上限
   *
   * @param kindId
   * @return
   */
  public int getMaxDurability( int kindId)
  {
    // Attributes 0..3 are capped at 99999 and attributes above 3 at 100.
    int result= 99999;
    if( kindId > 3) {
      result= 100;
    }
    return result;
  }

/**
 * 用材料给装备附魂
 */
  public void equipItem(short[] equip, short[] material, int wastageIndex)
  {
    // If the attribute has no slot in this equipment, nothing happens: no material is used and no
    // gold is charged.
    int slotIndex= getSlotIndex(equip, game.souls[material[0]].attribute);
    if( slotIndex != -1) {
      // Remaining stamina after cost and extra loss; stamina 60, cost 50 and wastage 5 leave 5,
      // while wastage 15 gives -5 and destroys the item.
      int newSubItem= equip[6] - ItemStats.staminaCost(material[3],material[2]) - wastageIndex;
      if( newSubItem < 0) {
        // hoverIndex is cleared so the dialogs no longer read the removed entry.
        game.removeEquipEntry( equip);
        hoverIndex= -1;
        showText("#B\u88c5\u5907\u5df2\u635f\u574f\uff01");
      } 
      else {
        // Adds the soul's value and then clamps it to the attribute's cap, for example 95 + 20
        // becomes 100 when the cap is 100.
        equip[slotIndex]+= ItemStats.computeValue(game.souls[material[0]],material[3],material[2]);
        equip[slotIndex]= (short) Math.min(equip[slotIndex], getMaxDurability(game.souls[material[0]].attribute));

        equip[6]= (short) newSubItem; // stamina
        game.materialBag.removeElement( equip);
        // A wastageIndex of zero picks the first message; any other value shows a message that
        // includes the lost amount.
        showText( wastageIndex == 0 ? "#Y\u5b8c\u7f8e\uff01" : new StringBuffer().append("\u989d\u5916\u635f\u5931#B").append( wastageIndex) .append("\u70b9\u8574\u7075") .toString());
      }

      // remove material
      GameScreen gscreen= game;
      // The material is used up and gold is charged whether the equipment survived or was
      // destroyed. Vector.indexOf uses equals, which for arrays means identity, so material must
      // be the bag's own array.
      gscreen.consumeMaterial(game.materialBag.indexOf( material), 1);
      hoverTarget= -1;

      game.gold-= costGold;
    }
  }

  /**
   * 使用物品
   *
   * @param equip
   */
  public static void selectEquipment(byte[] equip)
  {
    // A skill of type 2 is refused. Otherwise the item id and its skill value are recorded,
    // counter2 is taken from equip[3] only when equip[2] is 14, and the view moves to the map
    // state with menuCounter reset.
    if( GameScreen.skills[equip[0]].type == 2) {
      showText("\u65e0\u6cd5\u4f7f\u7528");
    }
    else{
      selectedItem= equip[0];
      selectedItemValue= GameScreen.skills[equip[0]].value;
      counter2=0;
      if( equip[2] == 14) {
        counter2= equip[3];
      }
      setState( STATE_MAP);
      menuCounter= 0;
    }
  }

  /**
   * 已装备的四个法器槽
   */
  public void drawInventory( int scrollPos, int h, int f)
  {
    // Draws the four equipped-artifact slots with focusEntry (0..3) as the highlighted slot; the
    // highlighted icon bobs and its name and text appear below.
    drawCorners();

    int x = scrollPos + 32;
    int y = h + 58;

    //show background of equip dialog
    drawBackground(x, y, f);
    drawLevelBadge( y + 2, 0, f, 80);

    //center dialog
    int arrowX= scrollPos + 120 - 70;
    int arrowY= y + 33;

    //four arrows in the dialog
    Painter.drawImage( 106, arrowX, arrowY, 20, (byte) 0, f);
    // Image 106 is drawn with transforms 0..3 at the four corners of a 70 by 41 box.
    Painter.drawImage( 106, arrowX + 70, arrowY, 20, (byte) 1, f);
    Painter.drawImage( 106, arrowX, arrowY + 41, 20, (byte) 2, f);
    Painter.drawImage( 106, arrowX + 70, arrowY + 41, 20, (byte) 3, f);

    // Slot centres in top, left, right, bottom order; both focusEntry and the loop index j use
    // this order, matching ItemTable.equippedSlots.
    short[][] cursorPos= { {88, 48}, { 40, 74}, { 137, 74}, { 88, 99}};
    // Math.min holds the selection frame at frame 3 once cursorPhase passes 3, so the frame
    // animates only right after the focus changes.
    Painter.drawRegion( 267, x + cursorPos[focusEntry][0] - 15, y + cursorPos[focusEntry][1] + 12, 30 * Math.min(3, cursorPhase), 0, 30, 24, 36, (byte) 0, f);
    // A 12-step bob cycle that lifts the focused icon by 0, 1, 2 and back to 1 pixels.
    byte[] yShift= {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1};
    //animation of equip icon in the dialog
    for( int j= 0; j < cursorPos.length; j++) {

      //icon of equip
      if( ItemTable.equippedSlots[j] >= 0) {
        // A negative equippedSlots entry is an empty slot. Ids below 7 are shifted 16 pixels left
        // and the rest 20. animFrame % 4 / 2 gives 0, 0, 1, 1, so the two icon frames alternate
        // every two ticks.
        Painter.drawRegion( ItemTable.keyCodes[ItemTable.equippedSlots[j]], x + cursorPos[j][0] - ( ItemTable.equippedSlots[j] < 7 ? 16 : 20),
          y + cursorPos[j][1] + 6 + ( j == focusEntry ? -yShift[cursorPhase % yShift .length] : 0), 40 * ( animFrame % 4 / 2), 0, 40, 36, 36, (byte) 0, f);
      }
    }
    // cursorPhase grows every frame; its uses either clamp it or take it modulo, so any value
    // remains valid.
    cursorPhase++;

    //info dialog of the current entry
    int infoX= x + 10;
    int infoY= y + 120;

    if( ItemTable.equippedSlots[focusEntry] >= 0) {
      Painter.drawShadowText( (byte) 4, new StringBuffer().append( ItemTable.hintTexts[ItemTable.equippedSlots[focusEntry]]) .append("\uff1a").toString(), infoX + 5, infoY + 3, 20, 0x000000, 0xBCFF00, f);
      drawWrappedText2(new StringBuffer().append( ItemTable.titles[ItemTable.equippedSlots[focusEntry]]).append("\u3002").toString(), infoX + 5, infoY + 3 + 21, 146, 42, 0xEDDE90, f);
    }

    //arrows of dialog
    drawArrows( scrollPos, h, 0, 1, true);

    //double arrows of details
    if ( PurchaseScreen.hasRemaining( 1)) {
      // The pair of arrows appears only when PurchaseScreen.hasRemaining(1) is true, and it flips
      // frame on every animFrame tick.
      Painter.drawRegion( 332, scrollPos + 60, h + 122,
                   animFrame % 2 * 21, 0, 21, 22, 20, (byte) 0, f);
      Painter.drawRegion( 332, scrollPos + 60 + 98, h + 122,
                   animFrame % 2 * 21, 0, 21, 22, 20, (byte) 0, f);
    }
  }

  /**
   * 显示法器列表和信息
   */
  void drawSkillList( int scrollPos, int h, int f)
  {        
    // Row 0 of the list is the unequip entry and row j ≥ 1 is ItemTable slot j - 1. caretEntry is
    // the selected row and scrollOffset2 the first of four visible rows.
    drawCorners();
    int x = scrollPos + 32;
    int y = h + 58;

    drawBackground(x, y, f);
    drawLevelBadge( y + 2, -1, f, 80);

    int iconX= x + 99;
    int iconY= y + 20;

    Painter.drawImage( 219, iconX, iconY, 20, (byte) 0, f);

    // Cycles 0..3, changing every 4 ticks, to pick the icon's sway offsets.
    int animations= GameMIDlet.tick % 16 / 4;
    byte[] xShift_eqp= {0, -1, -2, -1};
    byte[][] yShift_eqp= {{ 36, 12}, { 34, 10}, { 32, 10}, { 34, 10}}; 

    Painter.drawImage( 220, iconX + 12 + xShift_eqp[animations], iconY + 3, 20, (byte) 0, f + 1);
    // The preview, icon and owner badge are drawn only for a real artifact row, not for the
    // unequip row.
    if( caretEntry > 0) {
      game.drawIcon( iconX + 34 - 10, iconY + 61,
                      yShift_eqp[animations][0], yShift_eqp[animations][1], 0x1C160C, f);

      Painter.drawRegion( ItemTable.keyCodes[caretEntry - 1], iconX + 34 - 20, iconY + 61,
                   40 * ( animFrame % 4 / 2), 0, 40, 36, 36, (byte) 0, f);

      // The badge shows frame 1 when the slot has an owner above 0.
      Painter.drawRegion( 340, x + 132, y + 104,
                   33 * ( ItemTable.slotOwners[caretEntry - 1] > 0 ? 1 : 0), 0, 33, 13, 20, (byte) 0, f);
    }

    //list of skill name
    int listX= x + 10;
    int listY= y + 20;
    drawPanelFrame( (short) 192, FrameData.PANEL, listX, listY,
                    87, 98, 0x1A1919, f);


    // draw selection background
    Painter.drawRoundRect( (byte) 0, listX + 4, listY + 4 + 22 * (caretEntry - scrollOffset2), 
                 70, 22, 2, 2, true, 20, 0xB93929, f);

    int color;
    // At most four rows are drawn; with 10 slots (11 rows) and an offset of 8, rows 8..10 appear.
    // The highlight drawn above assumes caretEntry lies within this window.
    for( int j= scrollOffset2; j <(Math.min( scrollOffset2 + 4, ItemTable.slotStates.length + 1)); j++) {
      // The state test comes before the caret test, so a row whose state is below 2 stays red even
      // when selected.
      if( j == 0) {
        color= 0xFF0000; // remove
      } else if( ItemTable.slotStates[j - 1] < 2) {
        color= 0xFF0000;
      } else if( j == caretEntry) {
        color= 0x000000; // current entry
      } else {
        color= 0xA6A6A6;
      }

      // Vertically centres the text in its 22-pixel row: 5 + 11 - lineHeight / 2.
      Painter.drawText( (byte) 4, j == 0 ? "\u5378\u4e0b" : ItemTable.hintTexts[j - 1],
                  listX + 5,
                  listY + 5 + 11 - lineHeight / 2 + 22 * ( j - scrollOffset2),
                  20, color, f);
    }

    // The gauge receives the total row count, slots plus one, and the caret position.
    drawGauge( listX + 75, listY + 7, 84, 4, ItemTable.slotStates.length + 1, caretEntry, f);

    //info dialog of equip skill
    int infoX= x + 10;
    int infoY= y + 120;

    byte state; //skill state
    // slotStates values index these arrays, so they must be 0..3; states 0 and 1 share the same
    // label and color.
    String[] aSTATE_STRING= { "\u5267\u60c5\u83b7\u5f97", "\u5267\u60c5\u83b7\u5f97", "\u53ef\u88c5\u5907", "\u5df2\u88c5\u5907"};
    int[] aSTATE_COLOR= { 0xBCFF00, 0xBCFF00, 0x00FF00, 0xFF0000};

    if( caretEntry > 0) {
      state= ItemTable.slotStates[caretEntry - 1];
      Painter.drawShadowText( (byte) 4, aSTATE_STRING[state], infoX + 5,
                  infoY + 3, 20, 0x000000, aSTATE_COLOR[state], f);

      drawWrappedText2(new StringBuffer().append( ItemTable.titles[caretEntry - 1]).append("\u3002").toString(), infoX + 5,
                       infoY + 3 + 21, 146, 42, 0xEDDE90, f); 
    }

    //arrows of skill dialog
    drawArrows( scrollPos, h, 0, 1, true);
  }
  
  /**
   * Besides the message, sets insufficientGold for other code to read; this class never clears it.
   */
  public void showNotEnoughGold()
  {
    showText("\u91d1\u94b1\u4e0d\u8db3!");
    insufficientGold= true;
  }

  /**
   * called when buy equip
   */
  static void setShopChoice( int choice){
    // drawPurchaseConfirm and buyItem both read the stored choice.
    shopChoice= choice;
    setState( (byte) 62);  
  }
  
  void buyItem()
  {
    // The fixed price of 20000 is checked first, so a failed purchase changes no other state.
    if( game.gold < 20000) {
      showNotEnoughGold(); // not enough gold
      return;
    }
    
    // Choices 0..3 unlock slots 9, 10, 21 and 5, in the same order as the descriptions in
    // drawPurchaseConfirm.
    switch (shopChoice) {
      case 0:
        ItemTable.markSlotFree( 9);
        showText(new StringBuffer().append("\u83b7\u5f97\u6cd5\u5668#B").append( ItemTable.hintTexts[9]).toString());
        break;

      case 1:
        ItemTable.markSlotFree( 10);
        showText(new StringBuffer().append("\u83b7\u5f97\u6cd5\u5668#B").append( ItemTable.hintTexts[10]).toString());
        break;

      case 2:
        ItemTable.markSlotFree( 21);
        showText(new StringBuffer().append("\u83b7\u5f97\u6cd5\u5668#B").append( ItemTable.hintTexts[21]).toString());
        break;

      case 3:
        ItemTable.markSlotFree( 5);
        showText(new StringBuffer().append("\u83b7\u5f97\u6cd5\u5668#B").append( ItemTable.hintTexts[5]).toString());
        break;
    }

    // The price is taken after the switch, and the view then moves to state 56.
    game.gold-= 20000;
    setState( (byte) 56);
  }

  void drawPurchaseConfirm( int scrollPos, int h, int f)
  {
    int x = scrollPos + 32;
    int y = h + 58;

    // draw dialog
    drawBackground(x, y, f);

    // Indexed by shopChoice, so the order must match buyItem's cases; the 20000 appended below is
    // the same price buyItem charges.
    String[] content_= {"\u7075\u865a\u5854\uff0c\u76f8\u4f20\u4e3a\u6218\u795e\u5415\u5e03\u4e4b\u9b42\u6240\u5316\uff0c\u88c5\u5907\u540e\u53ef\u5bf9\u7fa4\u4f53\u654c\u4eba\u8fdb\u884c\u653b\u51fb\u3002",
                         "\u767d\u8292\uff0c\u5982\u6765\u6240\u6301\u6cd5\u5668\uff0c\u88c5\u5907\u540e\u53ef\u4e8e\u6218\u6597\u4e2d\u6bcf\u56de\u5408\u81ea\u52a8\u6062\u590d\u4e00\u5b9a\u6570\u91cf\u751f\u547d\u548c\u7075\u529b\u3002",
                         "\u805a\u7075\u76cf\uff0c\u5982\u6765\u5ea7\u4e0b\u7075\u706f\uff0c\u88c5\u5907\u540e\u53ef\u4e8e\u6218\u6597\u4e2d\u6bcf\u56de\u5408\u81ea\u52a8\u6062\u590d\u4e00\u5b9a\u6570\u91cf\u7075\u529b\u3002",
                         "\u7eff\u6e0a\uff0c\u5bc6\u5b97\u7684\u5947\u7279\u6cd5\u5668\u3002\u88c5\u5907\u540e\u53ef\u63d0\u9ad8\u79fb\u52a8\u901f\u5ea6\uff0c\u907f\u5f00\u6240\u6709\u5996\u9b54\u9b3c\u602a\u3002"};

    drawWrappedText( content_[
                       shopChoice
                     ] + "\u9700\u8981\u91d1\u94b1" + 20000 + "\uff0c\u662f\u5426\u8d2d\u4e70\uff1f", x + 15, y + 40, 0xD7D5D4, f, 11, 20);
    drawArrows( scrollPos, h, 0, 1, true);
  }

  /**
   * Animation step counter for drawWavyImage, running 0..36.
   */
  int wavePhase= 0;
  /**
   * Degrees of phase between one row strip and the next.
   */
  int waveFrequency= 60;
  /**
   * Height in pixels of each strip that is shifted as one piece.
   */
  int waveRowHeight= 2;
  /**
   * Degrees the wave advances per frame.
   */
  int waveStepAngle= 10;
  /**
   * The shift by 16 treats Painter.sin as 16.16 fixed point, so this is the peak offset in pixels.
   */
  int waveAmplitude= 40;

  /**
   * 绘制飘带: 图片逐行按正弦偏移
   */
  public void drawWavyImage(short imageId, int x, int y)
  {
    int imgW= Painter.getImage(imageId).getWidth();
    int imgH= Painter.getImage(imageId).getHeight();
    // Strip j is offset by sin(j * 60 + phase * 10) * 40 >> 16. With 2-pixel strips an odd last
    // row is not drawn, and the layer is always 10.
    for( int j= 0; j < imgH / waveRowHeight; j++) {
      Painter.drawRegion( imageId, x + ( ( Painter.sin( j * waveFrequency + wavePhase * waveStepAngle) * waveAmplitude) >> 16),
                   y + j * waveRowHeight, 0, j * waveRowHeight, imgW, waveRowHeight, 20, (byte) 0, 10);

    }
    // The post-increment lets the phase reach 36 (360 degrees, the same as 0) before wrapping,
    // giving 37 steps per cycle.
    if( wavePhase++ >= 360 / waveStepAngle) {
      wavePhase= 0;
    }
  }  

  void selectMenuEntry( int entry)
  {
    // Entries 0 and 3 only set pendingAction, and entry 3 also assigns slot 1. Entries 1, 2 and 4
    // start scripts 0, 1 and 5. scriptDelay must be set after startScript, because startScript
    // zeroes it.
    switch( entry) {
      case 0:
        pendingAction= 1;
        break;

      case 1:
        setState( (byte) 47);
        GameScreen.selectedIndex= 0;
        menuCursor= 0;
        startScript( 0);
        scriptDelay= 10;
        break;

      case 2:
        setState( (byte) 55);
        focusEntry= 0;
        startScript( 1);
        scriptDelay= 10;
        break;

      case 3:
        pendingAction= 3;
        ItemTable.assignSlot( 1, 0);
        break;

      case 4:
        resetView();
        GameScreen.reset();
        startScript( 5);
        scriptDelay= 10;
        break;
    }
  }

  /**
   * 开始执行一段教学脚本
   */
  void startScript( int index)
  {
    // A delay of 0 makes updateScript run the first step on its next call; an unknown index leaves
    // the previous activeScript in place.
    scriptRunning= true;
    scriptStep= 0;
    scriptDelay= 0;
    textActive= false;
    markerX= -1;
    markerY= -1;
    gaugePhase= 0;
    gaugeX= -1;
    gaugeY= -1;
    switch( index) {
      case 0:
        activeScript= introScript;
        break;
      case 1:
        activeScript= scriptEquip;
        break;
      case 2:
        activeScript= dialogScript;
        break;
      case 3:
        activeScript= scriptBattle;
        break;
      case 4:
        activeScript= scriptEnd;
        break;
      case 5:
        activeScript= scriptCCM;
        break;
    }
  }

  void drawScript( int x, int y, int f)
  {
    // The update runs first, so a script that ends this frame draws nothing.
    updateScript();
    if( !scriptRunning) {
      return;
    }
    // gauge marker
    if( gaugeX != -1 && gaugeY != -1) {
      int height= 50 * gaugePhase / 100;
      Painter.drawRegion( 330, x + gaugeX, y + gaugeY - height, 0, 50 - height, 2, height, 20, (byte) 0, f);
      // gaugePhase steps 0, 10 … 90, so the hint bar grows from 0 to 45 pixels and then restarts.
      gaugePhase+= 10;
      if( gaugePhase >= 100) {
        gaugePhase= 0;
      }
    }
    // pointing hand
    if( markerX != -1 && markerY != -1) {
      Painter.drawRegion( 327, x + markerX, y + markerY, 0, 23 * ( GameMIDlet.tick % 4 / 2), 51, 23, 20, (byte) 0, f);
    }
    // blinking frame
    if( highlightX != -1 && highlightY != -1) {
      Painter.drawFrame( (byte) 1, x + highlightX, y + highlightY, 49, 85, false, 20, GameMIDlet.tick % 4 / 2 == 0 ? 0x415702 : 0xBCFF00, f);
    }
    if( textActive) {
      drawTutorialText( Viewport.left, Viewport.top, f);
    }
  }

  /**
   * 推进教学脚本: 每步为 {命令, 参数1, 参数2}
   */
  void updateScript()
  {
    if( !scriptRunning) {
      return;
    }
    // negative delay waits for input, positive counts down to the next step
    if( scriptDelay != 0) {
      // A step that sets a delay of 10 moves on after ten more calls. A delay of -1 blocks until
      // drawTutorialText resets it and advances the step.
      if( scriptDelay > 0 && --scriptDelay == 0) {
        scriptStep++;
      }
      return;
    }
    if( scriptStep >= activeScript.length) {
      scriptRunning= false;
      return;
    }
    // Each row of activeScript is {command, argument 1, argument 2}.
    switch( activeScript[scriptStep][0]) {
      case 0: // move pointing hand
        markerX= activeScript[scriptStep][1];
        markerY= activeScript[scriptStep][2];
        // A position of (-1, -1) hides the hand and waits only one frame.
        scriptDelay= markerX == -1 && markerY == -1 ? 1 : 10;
        break;

      case 1: // show text
        textActive= true;
        scriptDelay= -1;
        pageStart= 0;
        pageEnd= 0;
        // parseText fills pageChars with the characters and their color codes; textStyle later
        // selects the box position.
        parseText( scriptTexts[activeScript[scriptStep][1]], pageChars);
        textStyle= activeScript[scriptStep][2];
        break;

      case 2: // simulate key press
        scriptDelay= 5;
        // Argument 0..5 selects a key code from -1, -2, -3, -4, -6 and -7.
        simulateKey( ( new int[]{-1, -2, -3, -4, -6, -7})[activeScript[scriptStep][1]]);
        break;

      case 3: // move frame
        highlightX= activeScript[scriptStep][1];
        highlightY= activeScript[scriptStep][2];
        scriptDelay= highlightX == -1 && highlightY == -1 ? 1 : 10;
        break;

      case 4: // move gauge marker
        gaugeX= activeScript[scriptStep][1];
        gaugeY= activeScript[scriptStep][2];
        scriptDelay= gaugeX == -1 && gaugeY == -1 ? 1 : 10;
        break;

      case 5: // wait
        scriptDelay= -1;
        break;
    }
  }

  void handleScriptKey( int keyCode)
  {
    // -7 ends the script at once. -5 or 53 (the numeric '5' key) requests an advance only while
    // text is showing.
    switch( keyCode) {
      case -7:
        scriptRunning= false;
        break;

      case -5:
      case 53:
        if( textActive) {
          advanceRequested= true;
        }
        break;
    }
  }

  /**
   * 逐字显示教学提示, 每行 12 字, 每页 2 行
   */
  public void drawTutorialText( int x, int y, int f)
  {
    // Text is typed out one character per frame in 24-character pages of two 12-character lines. A
    // first advance completes the current page and the next one starts a new page. With 30
    // characters, page one types 0..24, a press begins 24..30, and a final press ends the step.
    int length= pageChars[0].length;
    if( advanceRequested) {
      advanceRequested= false;
      // Everything is shown, so the text closes and the script moves past the wait that the text
      // step set.
      if( pageEnd >= length) {
        scriptDelay= 0;
        textActive= false;
        scriptStep++;
        return;
      }
      // Reaching here means pageEnd < length, so the page is either still typing and is completed,
      // or full and the next page starts where it ended.
      if( pageEnd < pageStart + 24) {
        pageEnd= Math.min( pageStart + 24, length);
      } else {
        pageStart= pageEnd;
      }
    }
    int boxX= x;
    // Style 0 puts the box near the top of the view and any other style puts it 320 pixels down.
    int boxY= y + ( textStyle == 0 ? 73 : 320);
    drawTextFrame( boxX, boxY, f);
    int textX= boxX + 6;
    int textY= boxY - 34 + lineHeight / 2;
    Painter.drawShadowText( (byte) 4, "\u6559\u5b66\u63d0\u793a:", textX, textY - 20, 36, 0, 0xBCFF00, f + 1);
    int lineStart= pageStart;
    int line= 0;
    int lineEnd;
    // The do-while runs once even on an empty page, drawing nothing because lineEnd equals
    // lineStart.
    do {
      lineEnd= Math.min( lineStart + 12, pageEnd);
      for( int j= lineStart; j < lineEnd; j++) {
        // Characters other than 'A' get a shadow and their own color code; 'A' is drawn plainly in
        // the color for 'A'.
        if( pageChars[0][j] != 'A') {
          Painter.drawShadowText( (byte) 4, new StringBuffer().append( "").append( pageChars[0][j]).toString(), textX + ( j - lineStart) * lineHeight,
                      textY + 20 * line, 36, 0, getTextColor( pageChars[1][j]), f);
        } else {
          Painter.drawText( (byte) 4, new StringBuffer().append( "").append( pageChars[0][j]).toString(), textX + ( j - lineStart) * lineHeight,
                      textY + 20 * line, 36, getTextColor( 'A'), f);
        }
      }
      lineStart= lineEnd;
      line++;
    } while( lineEnd < pageEnd);
    // The typewriter step: one more character each frame until the page or the text ends.
    if( pageEnd < Math.min( pageStart + 24, length)) {
      pageEnd++;
    }
  }

  /**
   * Used both as the text row height and as the horizontal spacing between tutorial characters.
   */
  public static int lineHeight= 18;
  /**
   * Width of one glyph in the small font; value columns are placed five glyphs to the right.
   */
  public static int charWidth= SMALL_FONT.stringWidth("\u732a");
  static final int MODE_DEFAULT= 0;
  public static final int closeKeyCode= -3;

  protected static final byte STATE_SHOP= 23;
  protected static final byte STATE_RESULT= 39;
  protected static final byte STATE_MAP= 50;
  protected static final byte STATE_PAUSE= 51; 
  protected static final byte ICON_BASE= 57;
  protected static final byte STATE_EXIT= 59;

  /**
   * Animation tick counter.
   */
  public static int animFrame= 0;
  static byte actionCode;

  GameScreen game;
  byte subState;
  /**
   * First visible row of drawSkillList.
   */
  int scrollOffset2;
  long timeStamp;
  byte mode2= 0;
  static String[] labels;
  static boolean active;

  // [0]: characters of the tutorial text, [1]: their color codes
  static char[][] pageChars= new char[2][];
  static int pageStart;
  static int pageEnd;
  static boolean advanceRequested;

  int[] SKILL_COLORS= { 0xD7D5D4, 0xFCE4A2, 0x00FF00 };

  private int scrollPos_y;
  int menuCursor;
  static int shopChoice2;
  static int selectedItem;
  static int selectedItemValue;
  static int counter2;
  static int menuCounter;

  //is charging?
  static int chargeTime= 0;
  static boolean charging;
  static int commandMode;
  /**
   * -1 means no equipment is selected; drawEquipDialog checks for it, but drawEquipDetail and
   * equipItem require a real index.
   */
  static int hoverIndex= -1;
  static int hoverTarget= -1;
  static int barMax;

  /**
   * Gold that equipItem charges and drawEquipDetail displays.
   */
  int costGold;
  boolean insufficientGold;
  int focusEntry;

  //used to change the waving times of caret
  int cursorPhase;
  /**
   * 0 is the unequip row and k ≥ 1 refers to ItemTable slot k - 1.
   */
  int caretEntry;
  static int shopChoice;

  short[][] introScript;
  short[][] scriptEquip;
  short[][] dialogScript;
  short[][] scriptBattle;
  short[][] scriptEnd;
  short[][] scriptCCM;
  String[] scriptTexts;
  boolean scriptRunning;
  boolean textActive;
  short markerX;
  short markerY;
  short highlightX;
  short highlightY;
  short gaugeX;
  short gaugeY;
  /**
   * Steps of the running tutorial, indexed by scriptStep.
   */
  short[][] activeScript;
  short textStyle;
  int scriptStep;
  /**
   * 0 runs the next step, above 0 counts frames down to the next step, and -1 waits for the text
   * or input.
   */
  int scriptDelay;
  int gaugePhase;
  static int pendingAction;

  public final byte number;
}
