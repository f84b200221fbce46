package game;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable {
    public static final int STATE_ID = 657923;
    int spriteSet;
    public int[][] unitStats;
    int[][] distanceMap;
    public boolean soundPending;
    public int soundChance;
    public int optionMode;
    int savedOptionSpeed;
    int savedOptionFlags;
    int savedOptionMode;
    boolean stateApplied;
    int nextState;
    int startCol;
    int startRow;
    boolean running;
    boolean paused;
    String endingText;
    int stepValue;
    byte[] dataBuffer;
    int bufferSize;
    int cellWidth;
    int[] gaugeLevels;
    int[] gaugeColors;
    String[] moveCommands;
    String[] battleCommands;
    int dialogHeight;
    int boxWidth;
    Image portraitImage;
    int[] portraitY;
    int cameraX;
    public static int lowerBound = 110;
    public static int panelHeight2;
    public static int panelWidth;
    String[] dialogLines;
    int campaignProgress;
    LayerStack layeredDrawable;
    int[] gaugeBonus;
    public int optionSpeed;
    Actor selectedUnit;
    int unitIndex;
    Vector units;
    int bottomMargin;
    boolean bonusTriggered;
    boolean bonusFlag;
    boolean active;
    int auxValue;
    Font font;
    int screenState;
    int[] auxValues;
    int counter;
    int frame;
    int elapsed;
    Overlay overlay;
    int endingDelay;
    Image[] portraits;
    int highlightColor;
    int fallbackFrame;
    int messageY;
    int[] portraitSides;
    boolean imagesLoaded;
    int phaseState;
    public GameMap map;
    int infoX;
    int frameCount;
    int aiDelay;
    int menuItemHeight;
    int menuWidth;
    int cursorIndex;
    int chapterIndex;
    Thread thread;
    int itemCount;
    public int playerCount;
    boolean repaintSuspended;
    int[] targetPos;
    int targetRadius;
    Random random;
    byte[][] spriteData;
    int[][][] spriteOffsets;
    String[] unitNames;
    public Vector[] unitLists;
    Hashtable records;
    int screenHeight;
    int screenWidth;
    int inputCount;
    long optionTimestamp;
    Actor hero;
    boolean targetConfirmed;
    boolean ready;
    boolean loading;
    int frameDelay;
    SoundPlayer soundPlayer;
    public int optionFlags;
    int radiusStep;
    int stageId;
    public int flags2;
    int mode;
    int step;
    int eventIndex;
    int margin;
    int marginRight;
    int textTop;
    String[] eventTexts;
    int tickCount;
    Timer clockTimer;
    DrawableList layeredScroller;
    int keyState;
    int cursorCol;
    int[][] gaugeRects;
    int cursorRow;

    // Pulsing target ring; once it settles, the next unit's portrait is loaded.
    void drawTargetCursor(Graphics graphics) {
      graphics.setColor(65280);
      graphics.drawArc(targetPos[0] - targetRadius, targetPos[1] - targetRadius, targetRadius * 2, targetRadius * 2, 0, 360);
      graphics.drawArc(targetPos[0] - targetRadius + 2, targetPos[1] - targetRadius + 2, targetRadius * 2 - 4, targetRadius * 2 - 4, 0, 360);
      graphics.drawLine(targetPos[0] - 3, targetPos[1], targetPos[0] + 3, targetPos[1]);
      graphics.drawLine(targetPos[0], targetPos[1] - 3, targetPos[0], targetPos[1] + 3);
      graphics.drawLine(targetPos[0] - 3 + targetRadius, targetPos[1], targetPos[0] + 3 + targetRadius, targetPos[1]);
      graphics.drawLine(targetPos[0] - 3 - targetRadius, targetPos[1], targetPos[0] + 3 - targetRadius, targetPos[1]);
      graphics.drawLine(targetPos[0], targetPos[1] - 3 + targetRadius, targetPos[0], targetPos[1] + 3 + targetRadius);
      graphics.drawLine(targetPos[0], targetPos[1] - 3 - targetRadius, targetPos[0], targetPos[1] + 3 - targetRadius);
      if (!targetConfirmed && screenState == 655876) {
        graphics.setColor(16711680);
        graphics.drawArc(targetPos[0] - 15, targetPos[1] - 15, 30, 30, 0, 360);
        graphics.drawArc(targetPos[0] - 13, targetPos[1] - 13, 26, 26, 0, 360);
      }
      // Once the radius reaches 30 it alternates between 30 and 32 each frame, which makes the
      // ring pulse. Below 30 it grows by radiusStep, and the hand-off below fires as soon as
      // growth reaches 30 or more.
      if (targetRadius >= 32) {
        targetRadius = 30;
      } else if (targetRadius == 30) {
        targetRadius = 32;
      } else if (targetRadius < 32) {
        targetRadius += radiusStep;
        if (targetRadius >= 30) {
          screenState = 655875;
          // Speed is capped at 15, so the delay runs from 1000 at speed 0 down to 500 at speed 15
          // or more. For example, speed 6 gives 1000 - 6*500/15 = 800.
          aiDelay = 1000 - (hero.speed > 15 ? 15 : hero.speed) * 500 / 15;
          tickCount = 0;
          unitIndex = 0;
          targetConfirmed = false;
          // unitIndex was just reset, so this reads the first entry of units, which must be
          // non-empty here.
          int unitFrame = ((Actor) units.elementAt(unitIndex)).frameIndex;
          if (unitFrame < playerCount) {
            try {
              // Row 11 + frame of the offset table holds the offset and length of that portrait
              // inside the sprite bytes. If decoding fails, the previous portraitImage is kept and
              // stored anyway.
              portraitImage = Image.createImage(spriteData[spriteSet], spriteOffsets[spriteSet][11 + unitFrame][0],
                spriteOffsets[spriteSet][11 + unitFrame][1]);
            } catch (Exception e) {}
            portraits[1] = portraitImage;
            portraitSides[1] = 0;
            setPortrait(1, "pos.stand.1", -1, unitFrame, new int[] { screenWidth, portraitY[1] });
          } else {
            try {
              portraitImage = Image.createImage(spriteData[spriteSet], spriteOffsets[spriteSet][11 + unitFrame][0],
                spriteOffsets[spriteSet][11 + unitFrame][1]);
            } catch (Exception e) {}
            portraits[1] = portraitImage;
            portraitSides[1] = 1;
            // Frames 8 and up are split into a column of 4 and a row. For example, frame 13 gives
            // (13-8)%4 = 1 and (13-8)/4 = 1.
            setPortrait(1, "pos.stand.2", (unitFrame - 8) % 4, (unitFrame - 8) / 4, new int[] { 176, portraitY[1] });
          }
        }
      }
    }

    void drawGauge(Graphics graphics, int index, int value, int unit, int width, int height, boolean showBonus) {
      // Levels are cumulative, so each gauge starts from the level reached by the gauge before it.
      // With unit 100 and value 250 on gauge 0, level is 2 and filled is half the width.
      int level = value / unit + (index > 0 ? gaugeLevels[index - 1] : 0);
      int filled = value % unit * width / unit;
      // Levels are capped at 8, so gaugeColors needs at least 9 entries. At the cap the bar is
      // drawn full.
      if (level > 8) {
        level = 8;
        filled = width;
      }
      // If this gauge adds at least one whole unit, the full width is first painted in the
      // previous level's colour, so the partial bar sits on top of a completed one.
      if (level > (index > 0 ? gaugeLevels[index - 1] : 0)) {
        graphics.setColor(gaugeColors[level - 1]);
        graphics.fillRect(gaugeRects[index][0] + 1, gaugeRects[index][1] + 1, width, height);
      }
      graphics.setColor(gaugeColors[level]);
      graphics.fillRect(gaugeRects[index][0] + 1, gaugeRects[index][1] + 1, filled, height);
      if (showBonus && gaugeBonus[index] > 0) {
        graphics.setColor(16711680);
        // The bonus is a percentage of the width drawn after the filled part. A bonus of 25 adds a
        // quarter of the width.
        graphics.fillRect(gaugeRects[index][0] + filled + 1, gaugeRects[index][1] + 1, gaugeBonus[index] * width / 100, height);
      }
    }

    void showConfirmMenu() {
      map.cursorVisible = false;
      inputCount = 0;
      screenState = 131841;
      setMenu((screenWidth - menuWidth) / 2,
        (screenHeight - menuItemHeight * 2) / 2, menuWidth, menuItemHeight,
        new String[] { "确定", "取消" });
    }

    void showCommandMenu() {
      map.cursorVisible = false;
      inputCount = 0;
      screenState = 131840;
      String[] labels = hero.labels;
      // A frame-3 unit that has left its start cell gets moveCommands instead of its own labels.
      if (hero.frameIndex == 3) {
        int movedCols = hero.col - startCol;
        int movedRows = hero.row - startRow;
        if (movedCols != 0 || movedRows != 0) {
          labels = moveCommands;
        }
      }
      setMenu((screenWidth - menuWidth) / 2,
        (screenHeight - menuItemHeight * labels.length) / 2, menuWidth, menuItemHeight, labels);
    }

    public void putRecord(int key, int first, int second, int third, int fourth) {
      // A repeated key replaces the earlier values. Each record always holds exactly the four ints
      // saveGame writes.
      records.put(new Integer(key), new int[] { first, second, third, fourth });
    }

    public void removeUnit(Actor actor) {
      actor.release();
      // The high bits of the kind select one of the four lists, so kind >> 4 must be 0 to 3.
      int group = actor.getKind() >> 4;
      unitLists[group].removeElement(actor);
    }

    void resetUnitLists() {
      if (unitLists != null) {
        // Actors are released before the lists are replaced. On the first call unitLists is null
        // and nothing is released.
        for (int list = 0; list < 4; list++) {
          Enumeration members = unitLists[list].elements();
          while (members.hasMoreElements()) {
            ((Actor) members.nextElement()).release();
          }
        }
      }
      unitLists = new Vector[] { new Vector(), new Vector(), new Vector(), new Vector() };
    }

    public void run() {
      while (running) {
        try {
          if (!paused) {
            if (!repaintSuspended) {
              repaint();
            }
            // Only a remainder of zero matters, so the sign of nextInt is irrelevant and the
            // chance is about 1 in soundChance per frame. A soundChance of zero throws, and the
            // catch below keeps the loop alive. Bit 2 of optionFlags gates all sound.
            if (soundPending && random.nextInt() % soundChance == 0 && (optionFlags & 2) != 0) {
              // Math.abs of a remainder by 3 picks sound 0, 1 or 2.
              soundPlayer.play(Math.abs(random.nextInt() % 3), 1, 1);
              soundPending = false;
            }
            if (screenState == 786432) {
              tickCount++;
              // This runs once. The state moves to 786688 right after the ending scroller replaces
              // every layer.
              if (tickCount > endingDelay) {
                if (overlay != null) {}
                layeredDrawable.removeAllElements();
                Vector container = new DrawableList(0, 0);
                TextScroller scroller = new TextScroller(font, margin, margin,
                  screenWidth - (margin + marginRight), screenHeight - bottomMargin - font.getHeight() * 3 / 2);
                container.addElement(scroller);
                layeredDrawable.addElement(container);
                scroller.setShadow(true, 12615776);
                scroller.start(endingText, 250, messageY, 16777215, 3);
                screenState = 786688;
              }
            }
            Runtime runtime = Runtime.getRuntime();
            // Below 300000 free bytes a collection is requested on every frame until memory
            // recovers.
            if (runtime.freeMemory() < 300000L) {
              runtime.gc();
            }
          }
          Thread current = this.thread;
          // The sleep also runs while paused, so a paused loop still waits frameDelay between
          // checks. Exceptions are caught per pass so one bad frame never ends the loop.
          Thread.sleep(frameDelay);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    void saveOptions() {
      try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        // Layout is four ints then one long, 24 bytes in all, and any reader must follow this
        // order.
        output.writeInt(optionFlags);
        output.writeInt(optionMode);
        output.writeInt(optionSpeed);
        output.writeInt(flags2);
        output.writeLong(optionTimestamp);
        try {
          // Deleting first leaves exactly one record in the store. The delete fails harmlessly
          // when the store does not exist yet.
          RecordStore.deleteRecordStore("ygxyz.Options");
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          RecordStore store = RecordStore.openRecordStore("ygxyz.Options", true);
          byte[] data = stream.toByteArray();
          store.addRecord(data, 0, data.length);
          store.closeRecordStore();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Writes progress, stage and all records into the store of the given slot.
    public boolean saveGame(int slot) {
      try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(campaignProgress);
        output.writeInt(stageId);
        // Layout: progress, stage, record count, then per record a key and four ints (20 bytes).
        // Three records give 12 + 60 = 72 bytes. Hashtable order is not fixed, so a reader must go
        // by key.
        output.writeInt(records.size());
        Enumeration keys = records.keys();
        while (keys.hasMoreElements()) {
          Integer key = (Integer) keys.nextElement();
          output.writeInt(key.intValue());
          int[] values = (int[]) records.get(key);
          output.writeInt(values[0]);
          output.writeInt(values[1]);
          output.writeInt(values[2]);
          output.writeInt(values[3]);
        }
        try {
          RecordStore.deleteRecordStore(new StringBuffer().append("ygxyz").append(slot).toString());
        } catch (Exception e) {}
        try {
          RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("ygxyz").append(slot).toString(),
            true);
          byte[] data = stream.toByteArray();
          store.addRecord(data, 0, data.length);
          store.closeRecordStore();
          // True is returned only after the record is written and the store is closed. Any failure
          // returns false.
          return true;
        } catch (Exception e) {
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }

    Object[] findNearbyEnemyPositions(Actor attacker) {
      // An attacker whose first frame cycle is 4 never gets a target.
      if (attacker.frameCycle[0] == 4) return null;
      int[] group_enemy = { 0, 1 };
      int group = (attacker.getKind() >> 4);
      // Groups 0 and 1 attack groups 2 and 3, and the reverse.
      if (group < 2) group_enemy = new int[] { 2, 3 };
      int attackerCol = attacker.col, attackerRow = attacker.row, distance;
      int target_score = 0;
      int stat_score = 0;
      Object[] target_entry = null;
      Vector targets = new Vector();
      for (int loop=0; loop<group_enemy.length; loop++) {
        Enumeration e_enemy = unitLists[group_enemy[loop]].elements();
        while (e_enemy.hasMoreElements()) {
          Actor other = (Actor)e_enemy.nextElement();
          int unitCol = other.col, unitRow = other.row;
          // A hitPoints value below 2 gets one extra step of reach. For example, 1 becomes 2 and 0
          // becomes 1.
          int extra = (attacker.hitPoints < 2) ? attacker.hitPoints + 1 : attacker.hitPoints;
          distance = Math.abs(unitCol - attackerCol) + Math.abs(unitRow - attackerRow);
          int[][] targetAttack;
          int targetDimension, offset, other_col, other_row, targetCol, targetRow;
          switch (attacker.frameCycle[0]) {
          default:
            // Manhattan prefilter with reach unitId + extra. The mask is centred on the enemy, and
            // its first cell that distanceMap (centred on the attacker) marks as reachable becomes
            // the target position.
            if (distance > attacker.unitId + extra) continue;
            targetAttack = buildShapeMask(
              unitCol, unitRow, attacker.hitPoints);
            targetDimension = targetAttack.length;
            offset = -targetDimension / 2;
            int penetration = distanceMap.length;
            int distanceOffset = penetration / 2;
            inner:
            for (int loop_row = 0; loop_row < targetDimension; loop_row++) {
              for (int loop_col = 0; loop_col < targetDimension; loop_col++) {
                if (targetAttack[loop_row][loop_col] <= 0) continue;
                targetCol = unitCol + offset + loop_col;
                targetRow = unitRow + offset + loop_row;
                other_col = targetCol - attackerCol + distanceOffset;
                other_row = targetRow - attackerRow + distanceOffset;
                if (other_col >= 0 && other_row >= 0 && other_col < penetration && other_row < penetration &&
                  distanceMap[other_row][other_col] > 0) {
                  targets.addElement(new Object[] { other, new int[] { targetCol, targetRow } });
                  // Only the first reachable cell per enemy is kept.
                  break inner;
                }
              }
            }
            break;
          case 2:
            // Here the mask is centred on the attacker, and the recorded position is the
            // attacker's own cell.
            if (distance > extra) continue;
            targetAttack = buildShapeMask(
              attackerCol, attackerRow, attacker.hitPoints);
            targetDimension = targetAttack.length;
            offset = targetDimension / 2;
            other_col = unitCol - attackerCol + offset;
            other_row = unitRow - attackerRow + offset;
            if (other_col >= 0 && other_row >= 0 && other_col < targetDimension && other_row < targetDimension &&
              targetAttack[other_row][other_col] > 0) {
              targets.addElement(new Object[] { other, new int[] { attackerCol, attackerRow } });
            }
            break;
          }
        }
      }
      // Pick the candidate with the highest estimated attack value.
      Enumeration entries = targets.elements();
      while (entries.hasMoreElements()) {
        Object[] entry = (Object[]) entries.nextElement();
        Actor target = (Actor) entry[0];
        int[] position = (int[]) entry[1];
        stat_score = attackPowerEstimate(attacker, target);
        // Strict comparison keeps the first of equal scores. A candidate must score above 0,
        // otherwise null is returned. The result is {Actor, int[]{col, row}}.
        if (stat_score > target_score) {
          target_score = stat_score;
          target_entry = entry;
        }
      }
      return target_entry;
    }

    void resetState(int nextState) {
      try {
        savedOptionFlags = optionFlags; savedOptionSpeed = optionSpeed; savedOptionMode = optionMode;
        inputCount = 0;
        imagesLoaded = true;
        itemCount = 2;
        screenState = nextState;
      } catch (Exception e) {
      }
    }

    void setState(int nextScreen) {
      // Clearing stateApplied marks nextState as pending.
      stateApplied = false;
      nextState = nextScreen;
    }

    void showMessage(String message) {
      try {
        screenState = 393228 - 1;
        loading = false;
        map.cursorVisible = false;
        layeredScroller = new DrawableList(0, 0);
        TextScroller scroller = new TextScroller(font,
          (screenWidth - boxWidth) / 2 + margin, (screenHeight - dialogHeight) / 2 + margin,
          boxWidth - margin - marginRight, dialogHeight - 40);
        scroller.listener = this;
        layeredScroller.addElement(scroller);
        scroller.setShadow(true, 12615776);
        scroller.start(message, 100, messageY, 16777215, 1);
      } catch (Exception e) {}
    }

    void showSubMenu(int state) {
      screenState = state;
      switch (screenState) {
      case 131328:
        setMenu((screenWidth - menuWidth) / 2,
          (screenHeight - menuItemHeight * 7) / 2, menuWidth, menuItemHeight,
          new String[] { "开始新游戏", "继续游戏", "游戏设置", "游戏帮助",
            "制作人员", "关于", "退出游戏" });
        break;
      case 131584:
        setMenu((screenWidth - menuWidth) / 2,
          (screenHeight - menuItemHeight * 7) / 2, menuWidth, menuItemHeight,
          new String[] { "返回游戏", "回合结束", "胜利条件", "游戏设置",
            "游戏帮助", "回主菜单", "退出游戏" });
        break;
      case 132353: case 132354:
        setMenu((screenWidth - menuWidth) / 2,
          (screenHeight - menuItemHeight * 6) / 2, menuWidth, menuItemHeight,
          new String[] { "返回上级", "游戏描述", "游戏规则", "操作方法",
            "角色使用", "其他说明" });
        break;
      }
    }

    public void showNotify() {
      // Sound 2 plays only when resuming from a pause, not on every show.
      if (paused) {
        paused = false;
        soundPlayer.play(2, 1, 1);
      }
    }

    void showEventLabel(int index, int origin) {
      eventIndex = index;
      layeredDrawable.removeAllElements();
      Vector container = new DrawableList(0, 0);
      TextScroller label = new TextScroller(font,
        margin, textTop, screenWidth - margin - marginRight, screenHeight - 2 * font.getHeight());
      label.listener = this;
      container.addElement(label);
      label.setShadow(true, 12615776);
      label.start(eventTexts[eventIndex], 100, messageY, 16777215, origin);
      layeredDrawable.addElement(container);
      screenState = 196608;
    }

    void startTimer(int nextState) {
      try {
        screenState = (nextState);
        loading = false;
        clockTimer = new Timer();
        // The task runs once, 2000 ms after the state is set.
        clockTimer.schedule(new ScreenTask5(this), 2000L);
      } catch (Exception e) {}
    }

    void moveToNamed(int dialogCode, String name, boolean clear) {
      Actor moveIndicator = findUnitByName(name, 0, -1);
      if (moveIndicator == null) {
        moveTo(dialogCode, 0, 0, clear);
      } else {
        moveTo(dialogCode, moveIndicator.col, moveIndicator.row, clear);
      }
    }

    void moveTo(int dialogCode, int cursor_col, int cursor_row, boolean clear) {
      Vector holder = (DrawableList)layeredDrawable.elementAt(0);
      scrollToTile(cursor_col, cursor_row, 0);
      // Pixel centre of the tile relative to the scrolled view. With cellWidth 16, col 5,
      // cursorCol 2 and infoX 0 this gives 3*16 + 8 = 56.
      int target_x = (cursor_col - cursorCol) * cellWidth + cellWidth / 2 + infoX;
      int target_y = (cursor_row - cursorRow) * bufferSize + bufferSize / 2 + frameCount;
      screenState = 393225;
      TextScroller newScroller;
      if (clear) {
        holder.addElement(new ArrowIndicator(target_x, target_y));
        newScroller = new TextScroller(font,
          10, (target_y >= lowerBound) ? (target_y - panelHeight2 - 22) :
          (target_y + 28), panelWidth - margin - marginRight,
          panelHeight2 - 16);
        newScroller.listener = this;
        holder.addElement(newScroller);
        newScroller.setShadow(true, 12615776);
      } else {
        // Reuse expects the arrow second to last and the scroller last, as a clear call leaves
        // them. removeLastTwo drops exactly this pair.
        newScroller = (TextScroller)holder.lastElement();
        ((ArrowIndicator)holder.elementAt(holder.size() - 2)).setTarget(target_x, target_y);
        newScroller.posY = (target_y >= lowerBound) ? (target_y - panelHeight2 - 22) :
          (target_y + 28);
      }
      newScroller.start(dialogLines[dialogCode],
        fallbackFrame, messageY, highlightColor, 1);
    }

    void removeLastTwo() {
      Vector holder = (DrawableList)layeredDrawable.elementAt(0);
      holder.removeElementAt(holder.size() - 1);
      holder.removeElementAt(holder.size() - 1);
    }

    void setPhase(int enemyIndex) {
      if (enemyIndex == 0x0) {
        // Index 0 clears flag 1 on every unit in group 0 before the phase starts.
        Enumeration e_player = unitLists[0].elements();
        while (e_player.hasMoreElements()) {
          Actor other = (Actor)e_player.nextElement();
          other.setFlag((byte)0x1, false);
        }
      }
      // The low byte of the state is replaced by enemyIndex >> 4. For example, 0x20 gives 2.
      screenState &= ~0xff;
      screenState |= (enemyIndex >> 4);
      phaseState = screenState;
      selectNode(enemyIndex, (Actor)null);
    }

    void setDefeated(Actor deadUnit) {
      deadUnit.listener = this;
      deadUnit.startWait(200, 3);
      soundPlayer.play(5, 1, 0);
      screenState = 329728;
    }

    void endTurn() {
      // A hero with cooldown 3 reverts to frame 3, battle commands and that frame's stat column 3.
      if (hero.cooldown == 3) {
        hero.frameIndex = 3;
        hero.setFlag((byte) 2, false);
        hero.labels = battleCommands;
        hero.hitPoints = unitStats[hero.frameIndex][3];
      }
      map.cursorVisible = false;
      hero.animation.reset();
      hero.setFlag((byte) 4, true);
      selectedUnit = null;
      units = null;
      switch (stageId) {
      case 3:
        // Each stage flag is cleared before its dialogue so it plays once. The return skips
        // processTurn for that call.
        if (bonusTriggered) {
          bonusTriggered = false;
          cameraX = 20;
          // Dialogue 142 is rewritten with the current hero's name each time it plays.
          dialogLines[142] = unitNames[hero.frameIndex] + ":去地狱吧," +
            "那里最适合你们不过了!受死!";
          moveTo(142, hero.col, hero.row, true);
          return;
        }
        break;
      case 4:
        if (bonusFlag) {
          bonusFlag = false;
          cameraX = 20;
          chapterIndex = 0;
          Actor target = findUnitByName("夜叉", 2, -1);
          if (target == null) {
            moveTo(40, 0, 0, true);
          } else {
            moveTo(40, target.col, target.row, true);
          }
          return;
        }
        break;
      case 9:
        if (bonusFlag) {
          bonusFlag = false;
          cameraX = 20;
          moveToNamed(72, "大齿", true);
          return;
        }
        break;
      case 10:
        if (bonusTriggered) {
          bonusTriggered = false;
          cameraX = 20;
          Actor target = findUnitByName("山鬼", 2, -1);
          if (target == null) {
            moveTo(75, 0, 0, true);
          } else {
            moveTo(75, target.col, target.row, true);
          }
          return;
        }
        break;
      case 14:
        if (bonusTriggered) {
          bonusTriggered = false;
          cameraX = 20;
          moveToNamed(118, "国王", true);
          return;
        }
        break;
      case 15:
        if (bonusTriggered) {
          bonusTriggered = false;
          cameraX = 20;
          Actor target = findUnitByName("SS0", 2, 30);
          if (target == null) {
            moveTo(130, 0, 0, true);
          } else {
            moveTo(130, target.col, target.row, true);
          }
          return;
        }
        break;
      }
      processTurn(false);
    }

    // A negative stage id marks a newly cleared stage: record it and save.
    boolean checkFlag() {
      if (stageId < 0) {
        // Stage -n sets bits n-1 and n. Stage -3 adds 4 + 8 = 12. The id is then made positive and
        // options are saved.
        flags2 |= (1 << (-stageId - 1)) + (1 << (-stageId));
        stageId = -stageId;
        saveOptions();
        return false;
      }
      // Stage n is cleared when bit n-1 is set. Stage 0 tests bit 31 because Java masks the shift
      // count.
      if ((flags2 & (1 << (stageId - 1))) != 0) return true;
      return false;
    }

}
