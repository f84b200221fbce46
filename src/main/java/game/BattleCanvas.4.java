package game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas
  implements Anchored, Listener, Runnable
{
  /**
   * Same value as the state code 657923 handled in updateBattle.
   */
  public static final int SEED = 657923;
  Actor hero;
  Vector units;
  byte[][] imageData;
  int[][][] frameCoords;
  int[][] frameLimits;
  public MapView board;
  int screenState;
  int attackIndex;
  int damageCount;
  int animFrame;
  int bonusFrameCount;
  int counter;
  int frameCounter;
  int activeEffect;
  boolean busy;
  boolean paused2;
  boolean bonusTriggered;
  boolean bonusFlag;
  int stageId;
  int duration;
  int hitFlag;
  int hpPercent;
  int healBudget;
  int attackValue;
  int gaugeHeight;
  int cursorRange;
  Actor selectedUnit;
  int selectedIndex;
  int nextStage;
  int[] actionLog;
  int cardTop;
  int[] heroFrames;
  int[] counters;
  int animCounter;
  int animationTicks;
  int frameStep;
  int[] attackStats;
  int animDuration;
  int resourceIndex;
  String[] altMenuItems;
  int fallbackFrame;
  int baseStat;
  int cursor;
  int cursorRow;
  int cursorRow2;
  int dialogY;
  public int maxLevel;
  Image tempImage;
  int screenWidth;
  int targetX;
  int[] basePos;
  int[] drawOrder;
  String[] effectNames;
  int[] floatTextParams;
  public int[][] unitStats;
  MidiPlayer soundPlayer;
  YG displayHelper;
  String floatText;
  boolean flip;
  int nextState;
  int delayMax;
  Image[] frameImages;
  int[][] animFrames;
  int[] anchorPos;
  int[][] positions;
  int[] moveOffsets;
  int phase;
  int[] phaseTimers;
  int gridOffsetX;
  int gridOffsetY;
  int tickMs;
  boolean actionPending;

  // Advances the battle animation state machine by one tick.
  void updateBattle()
  {
    for (int i = 0; i < 4; ++i) {
      if (this.counters[i] <= 0)
        continue;
      // Decays by a third when above 3, else by 1, so a counter never goes negative. Example: 9,
      // 6, 4, 3, 2, 1, 0.
      this.counters[i] -= ((this.counters[i] > 3) ? this.counters[i] : 3) / 3;
    }

    // floatTextParams[1] counts down the ticks left for the floating text.
    if (this.floatTextParams[1] > 0) {
      --this.floatTextParams[1];
    }
    switch (this.screenState)
    {
    case 656385:
      this.animCounter += this.tickMs;

      this.animationTicks -= this.frameStep;
      if (this.animationTicks < 0) {
        this.animationTicks = 44;

        ++this.heroFrames[this.counter];
        if (this.heroFrames[this.counter] == this.bonusFrameCount) {
          this.heroFrames[this.counter] = 0;
        }
      }

      if (this.animCounter >= this.duration) {
        this.frameStep = 20;
        this.attackStats[this.counter] = 100;
      } else {
        // Both ramp linearly up to the cap. Example: at 500 of 1000 ms, frameStep is 10 and
        // attackStats is 50. A larger frameStep drains animationTicks faster, so the frames spin
        // faster.
        this.frameStep = (20 * this.animCounter / this.duration);
        this.attackStats[this.counter] = (100 * this.animCounter / this.duration);
      }
      break;
    case 656386:
      this.animFrame += this.tickMs;
      if (this.animFrame >= this.delayMax) {
        if (this.counter < 2) {
          this.screenState = 656385;
          this.animationTicks = 22;
          this.frameStep = 2;
          this.counter += 1;
          this.animCounter = 0;
        }
        else
        {
          // Only three equal frames grant the bonus. cost is the sum of three 0..100 stops, so
          // 0..300.
          if ((this.heroFrames[0] == this.heroFrames[1]) && 
            (this.heroFrames[0] == this.heroFrames[2])) {
            this.hero.setFlag((byte)2, true);
            this.hero.cost = (this.attackStats[0] + this.attackStats[1] + this.attackStats[2]);
            this.hero.frameIndex = this.heroFrames[0];

            this.hero.hitPoints = 
              getDisplayType(this.unitStats[this.heroFrames[0]][3], this.hero.owner);

            // Gives 2 to 8 steps. Example: owner 10 gives 2 + 10 / 3 = 5. This later divides the
            // gauge duration.
            this.hero.pendingSteps = 
              (2 + ((this.hero.owner > 18) ? 18 : this.hero.owner) / 3);
          }
          this.hero.labels = this.altMenuItems;

          this.screenState = 656390;
        }
      }
      break;
    case 656390:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        // The board cursor is shown again only after this state ends.
        dispose();
        this.board.cursorVisible = true;
        this.screenState = this.nextStage;
      }
      break;
    case 655617:
      this.animCounter += this.tickMs;

      if (this.animCounter >= this.duration) {
        this.screenState = 655618;
        this.hitFlag = 0;

        setSlot(1, "pos.attack.1", -1, this.hero.frameIndex, this.anchorPos);
      }

      break;
    case 655618:
      switch (this.animFrames[1][0])
      {
      case 6:
        this.soundPlayer.play(2, 1, 0);
        // frameIndex - 8 is split into column (mod 4) and row (div 4) of the stand.2 sheet.
        setSlot(0, "pos.beAttacked.1", (this.selectedUnit.frameIndex - 8) % 4, (this.selectedUnit.frameIndex - 8) / 4, this.basePos);
        if (this.hitFlag == 1)
          this.busy = true;
        else {
          this.busy = false;
        }

        // A strong hit does double damage.
        resolveAttack(this.hero, this.selectedUnit, this.busy ? 200 : 100);

        break;
      case 12:
        this.animCounter = 0;

        setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.anchorPos);
        if (this.selectedUnit.speed > 0) {
          this.screenState = 655619;
          setSlot(0, "pos.stand.2", (this.selectedUnit.frameIndex - 8) % 4, (this.selectedUnit.frameIndex - 8) / 4, this.basePos); break;
        }
        this.screenState = 655623;
        this.duration = 1000;
        setSlot(0, null, -1, -1, null);

        this.soundPlayer.play(3, 1, 0);
        setSlot(2, "light.0", -1, 0, this.basePos);
        break;
      }

      break;
    case 655623:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration) {
        setSlot(2, null, -1, 0, null);

        this.screenState = 655619;
        this.animCounter = 0;
      }
      break;
    case 655619:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        endTurn();
      }

      break;
    case 655873:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration)
      {
        // Ending at once on an empty list keeps the later divisions by units.size() from dividing
        // by zero.
        if (this.units.size() == 0) {
          dispose();
          endTurn();
        } else {
          this.screenState = 655874;
          setSlot(0, "pos.attack.2", -1, this.hero.frameIndex, this.anchorPos);
        }
      }
      break;
    case 655874:
      // Slot 0 may have been cleared by setSlot(0, null, ...).
      if (this.animFrames[0] == null) break;
      switch (this.animFrames[0][0])
      {
      case 12:
        setSlot(0, null, -1, 0, null);
        if ((this.hero.frameIndex == 4) && (this.activeEffect != 0)) {
          // units is non-empty here, because state 655873 ends the turn on an empty list.
          this.healBudget = (this.hero.lastHit / this.units.size());

          this.screenState = 655875;
          // Clamped between 500 and 1000 ms. Example: frameIndex 6 gives 1000 - 200 = 800.
          this.duration = (1000 - ((this.hero.frameIndex > 15) ? 15 : this.hero.frameIndex) * 500 / 15);
          this.animCounter = 0;

          this.selectedIndex = 0;
          this.actionPending = true;

          int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;
          // On failure tempImage keeps the image from the previous load.
          try {
            this.tempImage = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
          } catch (Exception e) {
          }
          this.frameImages[1] = this.tempImage;
          this.drawOrder[1] = 0;

          // The unit enters from the right edge and slides left.
          setSlot(1, "pos.stand.1", -1, i, new int[] { this.screenWidth, this.basePos[1] });
        } else {
          this.flip = true;
          this.baseStat = 10;
        }

      }

      break;
    case 655875:
      this.animCounter += this.tickMs;
      if (this.animCounter < this.duration)
        this.positions[1][0] = (this.screenWidth - this.animCounter * this.gridOffsetY / this.duration);
      else {
        this.positions[1][0] = this.targetX;
        this.animCounter = 0;
        this.screenState = 655876;
        if (this.actionPending)
          this.duration = 10;
        else
          this.duration = 10;
      }
      break;
    case 655876:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration)
      {
        if ((this.hero.frameIndex == 4) && (this.activeEffect != 0))
        {
          Actor temp = (Actor)this.units.elementAt(this.selectedIndex);

          int i = 4 + this.hero.owner;
          // Heal units of size 4 + owner, never raising speed past baseFrame and never spending
          // more than healBudget. Example: owner 6, baseFrame 100, speed 37 give j = 6 and a heal
          // of 60, reaching 97.
          int j = (temp.baseFrame - temp.speed) / i;
          if (j > this.healBudget) j = this.healBudget;

          temp.speed += j * i;

          // The budget is charged in units (j), not in healed points.
          this.hero.lastHit -= j;
          this.soundPlayer.play(4, 1, 0);
          this.floatText = (new StringBuffer().append("生命恢复").append(j * i).append("点").append("!").toString());
          this.floatTextParams[0] = this.cursorRow2;
          this.floatTextParams[1] = this.dialogY;
          addExperience(this.hero, this.healBudget / 8);
        }

        this.screenState = 655877;
        // Clamps owner at 15, so 500 to 1000 ms.
        this.duration = (1000 - ((this.hero.owner > 15) ? 15 : this.hero.owner) * 500 / 15);
        this.animCounter = 0;
      }
      break;
    case 655877:
      this.animCounter += this.tickMs;
      if (this.animCounter < this.duration) {
        this.positions[1][0] = (this.targetX - this.animCounter * this.gridOffsetY / this.duration);
      }
      else if (this.selectedIndex < this.units.size() - 1) {
        this.selectedIndex += 1;
        if ((this.hero.frameIndex == 4) && (this.activeEffect != 0))
          this.actionPending = true;
        else
          this.actionPending = false;

        int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;

        // Units below maxLevel use the stand.1 sheet drawn in order 0. The rest use stand.2, with
        // column and row taken from i - maxLevel, drawn in order 1.
        if (i < this.maxLevel) {
          if (this.hero.frameIndex >= this.maxLevel)
            this.counters[1] = 0;
          else {
            this.counters[0] = 0;
          }
          try {
            this.tempImage = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
          }
          catch (Exception ignored) {
          }
          this.frameImages[1] = this.tempImage;
          this.drawOrder[1] = 0;

          setSlot(1, "pos.stand.1", -1, i, new int[] { 176, this.basePos[1] });
        } else {
          this.counters[0] = 0;

          try
          {
            this.tempImage = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
          }
          catch (Exception ignored) {
          }
          this.frameImages[1] = this.tempImage;
          this.drawOrder[1] = 1;

          setSlot(1, "pos.stand.2", (i - this.maxLevel) % 4, (i - this.maxLevel) / 4, new int[] { this.screenWidth, this.basePos[1] });
        }

        this.screenState = 655875;
        this.positions[1][0] = this.screenWidth;
        this.duration = (1000 - ((this.hero.owner > 15) ? 15 : this.hero.owner) * 500 / 15);
        this.animCounter = 0;
      } else {
        dispose();
        endTurn();
      }
      break;
    case 655878:
      this.animFrame += this.tickMs;
      if (this.animFrame >= this.delayMax) {
        // A surviving unit goes on to nextState; a defeated one gets the light effect first.
        if (((Actor)this.units.elementAt(this.selectedIndex)).speed > 0) {
          this.screenState = this.nextState;
          setSlot(2, null, -1, 0, null);
        }
        else {
          this.screenState = 655879;
          this.animFrame = 0;
          setSlot(1, null, -1, -1, null);

          this.soundPlayer.play(3, 1, 0);
          setSlot(2, "light.0", -1, 0, this.positions[1]);
        }
      }
      break;
    case 655879:
      this.animFrame += this.tickMs;
      if (this.animFrame >= this.delayMax) {
        setSlot(2, null, -1, 0, null);

        if (this.selectedIndex < this.units.size() - 1) {
          this.selectedIndex += 1;

          this.actionPending = false;

          int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;

          if (i < this.maxLevel) {
            if (this.hero.frameIndex >= this.maxLevel)
              this.counters[1] = 0;
            else {
              this.counters[0] = 0;
            }
            try {
              this.tempImage = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
            }
            catch (Exception ignored) {
            }
            this.frameImages[1] = this.tempImage;
            this.drawOrder[1] = 0;

            setSlot(1, "pos.stand.1", -1, i, new int[] { 176, this.basePos[1] });
          } else {
            this.counters[0] = 0;

            try
            {
              this.tempImage = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
            }
            catch (Exception ignored) {
            }
            this.frameImages[1] = this.tempImage;
            this.drawOrder[1] = 1;

            setSlot(1, "pos.stand.2", (i - this.maxLevel) % 4, (i - this.maxLevel) / 4, new int[] { this.screenWidth, this.basePos[1] });
          }

          this.screenState = 655875;
          this.positions[1][0] = this.screenWidth;
          // This path clamps owner at 20 rather than 15, still 500 to 1000 ms.
          this.duration = (1000 - ((this.hero.owner > 20) ? 20 : this.hero.owner) * 500 / 20);
          this.animCounter = 0;
        } else {
          dispose();
          endTurn();
        }
      }

      break;
    case 656129:
    {
      this.animCounter += this.tickMs;

      // One gauge sweep lasts duration / pendingSteps ms, so duration must be at least
      // pendingSteps or this divides by zero. Example: 3000 / 5 = 600 ms, and at animCounter 900
      // the gauge is at 300 * gaugeHeight / 600, half full.
      int i = this.duration / this.hero.pendingSteps;

      int j = this.attackValue;
      this.attackValue = (this.animCounter % i * this.gaugeHeight / i);

      // A wrap-around of the gauge consumes one pending hit.
      if (this.attackValue < j) {
        // Each wrap of the gauge uses up one step; the first wrap after actionPending is set does
        // not.
        if (!(this.actionPending))
          --this.damageCount;

        this.actionPending = false;
      }

      if (this.animCounter >= this.duration) {
        this.screenState = 656131;
        // Converts the countdown into the number of actionLog entries to judge. actionLog must
        // hold at least that many.
        this.damageCount = (this.hero.pendingSteps - this.damageCount);
        int[] kept = new int[this.damageCount];
        int keptCount = 0;
        int total = this.damageCount;
        for (int n = 0; n < total; ++n) {
          // Entries at or below cursorRange are dropped; the rest are packed to the front of kept
          // in their original order.
          if (this.actionLog[n] <= this.cursorRange) {
            --this.damageCount;
          } else {
            kept[keptCount] = this.actionLog[n];
            ++keptCount;
          }
        }
        // With every entry dropped, the turn ends with no attack.
        if (this.damageCount < 1) {
          dispose();
          endTurn();
        } else {
          this.actionLog = kept;

          this.attackIndex = 0;

          // An entry above gaugeHeight - 2 - hpPercent counts as a strong hit.
          if (this.actionLog[0] > this.gaugeHeight - 2 - this.hpPercent)
            this.hitFlag = 1;
          else {
            this.hitFlag = 0;
          }
          // Hits with an index above cardTop each move on to the next target. Example: 5 hits and
          // 3 units give cardTop 2, so hits 0 to 2 strike the first unit and hits 3 and 4 each
          // strike a new one.
          this.cardTop = (this.damageCount - this.units.size());

          setSlot(1, "pos.attack.1", -1, this.hero.frameIndex, this.anchorPos);
        }
      }break;
    }
    case 656130:
      this.animFrame += this.tickMs;
      if (this.animFrame >= this.delayMax) {
        this.screenState = 656129;
      }
      break;
    case 656131:
      switch (this.animFrames[1][0])
      {
      case 6:
        Actor e = (Actor)this.units.elementAt(this.selectedIndex);
        this.soundPlayer.play(2, 1, 0);
        setSlot(0, "pos.beAttacked.1", (e.frameIndex - this.maxLevel) % 4, (e.frameIndex - this.maxLevel) / 4, this.basePos);

        // Each later hit loses 10 points: 100, 90, 80 and so on; below zero it is clamped at the
        // call.
        int n = 100 - this.attackIndex * 10;

        if (this.hitFlag == 1) {
          this.busy = true;
          n = n * 150 / 100;
        } else {
          this.busy = false;
          // A weak hit scales by 20 plus its share of the gauge above cursorRange. Example:
          // gaugeHeight 100, hpPercent 8, cursorRange 30 and an entry of 60 give 20 + 30 * 100 /
          // 60 = 70%. Kept entries all exceed cursorRange, so the added share is positive.
          n = n * (20 + (this.actionLog[this.attackIndex] - this.cursorRange) * this.gaugeHeight / (this.gaugeHeight - 2 - this.hpPercent - this.cursorRange)) / 100;
        }

        resolveAttack(this.hero, e, (n < 0) ? 0 : n);

        break;
      case 12:
        this.screenState = 656135;

        Actor temp = (Actor)this.units.elementAt(this.selectedIndex);

        this.animCounter = 0;
        if (temp.speed > 0) {
          // A surviving target needs no pause; a defeated one gets 1000 ms for the light effect.
          this.duration = 0;

          setSlot(0, "pos.stand.2", (temp.frameIndex - this.maxLevel) % 4, (temp.frameIndex - this.maxLevel) / 4, this.basePos);
        } else {
          this.duration = 1000;
          setSlot(0, null, -1, -1, null);

          setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.anchorPos);
          this.soundPlayer.play(3, 1, 0);
          setSlot(2, "light.0", -1, 0, this.basePos);
        }
        break;
      }break;
    case 656133:
      this.positions[0][0] += 10;
      // The target slides right 10 px per tick; past 186 the next unit takes its place and slides
      // back.
      if (this.positions[0][0] > 186) {
        this.screenState = 656132;

        this.selectedIndex += 1;

        int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;
        this.counters[0] = 0;

        setSlot(0, "pos.stand.2", (i - this.maxLevel) % 4, (i - this.maxLevel) / 4, this.positions[0]);
      }
      break;
    case 656132:
      this.positions[0][0] -= 10;
      // Clamps to basePos[0] so the 10 px steps never overshoot.
      if (this.positions[0][0] <= this.basePos[0]) {
        this.positions[0][0] = this.basePos[0];
        this.screenState = 656131;
        setSlot(1, "pos.attack.1", -1, this.hero.frameIndex, this.anchorPos);
      }

      break;
    case 656135:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration) {
        this.attackIndex += 1;

        if (this.effectNames[2] != null) {
          setSlot(2, null, -1, 0, null);
        }
        if (this.attackIndex >= this.damageCount) {
          this.screenState = 656134;
          this.animCounter = 0;

          if (((Actor)this.units.elementAt(this.selectedIndex)).speed > 0) {
            setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.anchorPos);
          }
        } else if (((Actor)this.units.elementAt(this.selectedIndex)).speed > 0)
        {
          if (this.actionLog[this.attackIndex] > this.gaugeHeight - 2 - this.hpPercent)
            this.hitFlag = 1;
          else {
            this.hitFlag = 0;
          }
          if (this.attackIndex > this.cardTop) {
            setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.anchorPos);
            this.screenState = 656133;
          }
          else {
            this.screenState = 656131;
          }
        } else {
          this.selectedIndex += 1;

          if (this.selectedIndex == this.units.size()) {
            this.screenState = 656134;
            this.animCounter = 0;
          } else {
            this.screenState = 656132;

            // The defeated target used up its remaining hits, so the boundary shifts by one for
            // the newcomer.
            this.cardTop += 1;
            this.positions[0][0] = 186;

            int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;
            this.counters[0] = 0;

            setSlot(0, "pos.stand.2", (i - this.maxLevel) % 4, (i - this.maxLevel) / 4, this.positions[0]);
          }
        }
      }

      break;
    case 656134:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        endTurn();
      }
      break;
    case 656641:
      this.animCounter += 1;
      // Ticks are counted, not milliseconds. In phase 1 the wait also grows by phaseTimers[0] - 5.
      if (this.animCounter > this.phaseTimers[this.phase] + ((this.phase == 1) ? this.phaseTimers[0] - 5 : 0)) {
        this.animCounter = 0;
        this.phaseTimers[this.phase] -= 1;
        // Each timer counts 5 down to 0, then wraps back to 5.
        if (this.phaseTimers[this.phase] < 0)
          this.phaseTimers[this.phase] = 5;
      }
      break;
    case 656642:
      this.animCounter += this.tickMs;

      if (this.animCounter > this.delayMax) {
        if (this.phase < 1) {
          this.screenState = 656641;
          this.animCounter = 0;

          ++this.phase;
          this.phaseTimers[this.phase] = 5;
        } else {
          this.screenState = 656645;
          this.animCounter = 0;
        }
      }

      break;
    case 656645:
      this.animCounter += this.tickMs;

      if (this.animCounter > this.delayMax) {
        // phaseTimers[0] stays within 0..5, so the factor is 1 to 6, and moveOffsets needs indexes
        // 0..5. Example: timer 3 and offset 5 give 15%.
        int i = (6 - this.phaseTimers[0]) * this.moveOffsets[this.phaseTimers[1]];

        int size = this.units.size();
        for (int j1 = 0; j1 < size; ++j1) {
          Actor temp = (Actor)this.units.elementAt(j1);
          temp.setFlag((byte)1, true);
          temp.level = i;

          int levelDiff = temp.owner - this.hero.owner;

          // Experience comes only from a positive buff on units with a higher owner value:
          // baseFrame * i / 400.
          if ((i > 0) && (temp.owner > this.hero.owner)) {
            addExperience(this.hero, temp.baseFrame * i / 400);
          }
        }
        this.floatText = (new StringBuffer().append("范围内我方功防").append((i > 0) ? "+" : "").append(i).append("%").append("!").toString());
        this.floatTextParams[0] = 10;
        this.floatTextParams[1] = this.dialogY;

        this.screenState = 656646;
        this.animCounter = 0;
      }break;
    case 656646:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        endTurn();
      }
      break;
    case 657665:
      this.animCounter += this.tickMs;

      if (this.animCounter >= this.animDuration) {
        this.screenState = 657667;
        this.hitFlag = 0;

        setSlot(1, "pos.attack.1", -1, this.hero.frameIndex, this.anchorPos);
      }

      break;
    case 657667:
      switch (this.animFrames[1][0])
      {
      case 6:
        this.soundPlayer.play(2, 1, 0);
        setSlot(0, "pos.beAttacked.1", (this.selectedUnit.frameIndex - this.maxLevel) % 4, (this.selectedUnit.frameIndex - this.maxLevel) / 4, this.basePos);

        this.busy = false;

        resolveAttack(this.hero, this.selectedUnit, 100);

        break;
      case 12:
        this.animCounter = 0;

        setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.anchorPos);
        if (this.selectedUnit.speed > 0) {
          this.screenState = 657670;
          setSlot(0, "pos.stand.2", (this.selectedUnit.frameIndex - 8) % 4, (this.selectedUnit.frameIndex - 8) / 4, this.basePos); break;
        }
        this.screenState = 657671;
        this.duration = 1000;
        setSlot(0, null, -1, -1, null);

        this.soundPlayer.play(3, 1, 0);
        setSlot(2, "light.0", -1, 0, this.basePos);
        break;
      }

      break;
    case 657671:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration) {
        setSlot(2, null, -1, 0, null);

        this.screenState = 657670;
        this.animCounter = 0;
      }
      break;
    case 657670:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        endTurn();
      }
      break;
    case 657921:
      this.animCounter += this.tickMs;

      if (this.animCounter >= this.animDuration) {
        this.screenState = 657923;
        this.hitFlag = 0;

        setSlot(1, "pos.attack.3", (this.hero.frameIndex - 8) % 4, (this.hero.frameIndex - 8) / 4, this.basePos);
      }

      break;
    case 657923:
      switch (this.animFrames[1][0])
      {
      case 4:
        this.soundPlayer.play(2, 1, 0);
        setSlot(0, "pos.beAttacked.2", -1, this.selectedUnit.frameIndex, this.anchorPos);

        this.busy = false;

        resolveAttack(this.hero, this.selectedUnit, 100);

        break;
      case 8:
        if (this.effectNames[2] == null) break;
        setSlot(2, null, -1, 0, null);

        break;
      case 9:
        this.animCounter = 0;

        setSlot(1, "pos.stand.2", (this.hero.frameIndex - this.maxLevel) % 4, (this.hero.frameIndex - this.maxLevel) / 4, this.basePos);
        if (this.selectedUnit.speed > 0) {
          this.screenState = 657926;
          setSlot(0, "pos.stand.1", -1, this.selectedUnit.frameIndex, this.anchorPos); break;
        }
        this.screenState = 657927;
        this.duration = 1000;
        setSlot(0, null, -1, -1, null);

        this.soundPlayer.play(3, 1, 0);
        setSlot(2, "light.0", -1, 0, this.anchorPos);
        break;
      }

      break;
    case 657927:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration) {
        setSlot(2, null, -1, 0, null);

        this.screenState = 657926;
        this.animCounter = 0;
      }
      break;
    case 657926:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();

        switch (this.stageId) {
        case 1:
          if (this.selectedUnit.frameIndex == 7) {
            if (this.bonusFlag) {
              this.bonusFlag = false;
              this.bonusTriggered = true;
            }
            moveTo(2, this.selectedUnit.col, this.selectedUnit.row, true);
            // Returning here also skips the frame advance below for this tick.
            return;
          } else {
            endTurn();
          }
          break;
        default:
          endTurn();
        }
      }

    }

    if (this.animFrames == null) return;

    // Frame counters advance only after the state switch, so the switch sees each frame number
    // exactly once; a check such as "frame == 6" fires on a single tick per loop. Each slot wraps
    // to 0 on reaching its frameLimits entry.
    int imgIndex = this.animFrames.length;
    for (int frameIndex = 0; frameIndex < imgIndex; ++frameIndex) {
      if (this.animFrames[frameIndex] == null) continue;
      int animIndex = this.animFrames[frameIndex].length;
      for (int slot = 0; slot < animIndex; ++slot) {
        ++this.animFrames[frameIndex][slot];
        if (this.animFrames[frameIndex][slot] < this.frameLimits[frameIndex][slot])
          continue;
        this.animFrames[frameIndex][slot] = 0;
      }
    }
  }
}
