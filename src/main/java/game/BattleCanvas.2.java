package game;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable
{
    public static final int SEED = 657923;
    int centerX;
    int centerY;
    public int[][] unitStats;
    public int[][] unitGrowth;
    boolean loaded;
    int[][] distanceMap;
    int[][] attackRange;
    public int maxLevel2;
    int[][] positions;
    int cursorX;
    int cursorY;
    boolean busy;
    int decryptKeyA;
    int decryptKeyB;
    int encryptKeyA;
    int encryptKeyB;
    Image bgImage;
    int stateCode;
    int itemHeight;
    String[] menuItems;
    int level;
    int menuPosX;
    int menuPosY;
    byte[] dataBytes;
    int selectedIndex2;
    String pendingText;
    String[][] stageTexts;
    int activeUnits;
    int cameraX;
    int[] floatTextParams;
    int[] counters;
    boolean criticalFlag;
    String floatText;
    Hashtable cache2;
    String[] effectNames;
    Object[][] effectSlots;
    int dialogY;
    int attackIconId;
    int defenseIconId;
    boolean bonusTriggered;
    boolean bonusFlag;
    boolean active;
    boolean needsRedraw;
    int cursor;
    int screenState;
    int currentIndex;
    int offset;
    int[] layerHeights;
    int[] layerCounts;
    int[][] animFrames;
    int focusSlot;
    int focusSlotMax;
    Actor focusedUnit;
    int nextStage;
    public MapView board;
    Sprite frontSprite;
    int inverseShiftCount;
    int shiftCount;
    int itemCount;
    int cursorHeight;
    int cursorWidth = 11;
    int[][] frameLimits;
    public int maxLevel;
    int baseValue;
    Random random;
    Image overlayImage;
    String[] unitNames;
    public Vector[] unitLists;
    int inputCount;
    Actor hero;
    boolean pending;
    int paddingA;
    int paddingB;
    MidiPlayer soundPlayer;
    int stageId;
    boolean deadlyStrike;
    int modeId;
    Controller controller;
    boolean colorSet;
    int cursorCol;
    int[][] grid;
    int cursorRow;


    /**
     * The two block passes run after the byte cipher here and before it in decrypt, and paddingB
     * comes before paddingA. decrypt must keep this mirrored order to undo each step.
     */
    public void encrypt(byte[] abyte0)
    {
        applyCipher(abyte0, abyte0.length, false);
        reverseBlocks(abyte0, abyte0.length, paddingB);
        reverseBlocks(abyte0, abyte0.length, paddingA);
    }


    /**
     * Undoes encrypt by running its steps in reverse order. Each reverseBlocks pass undoes itself,
     * but passes with different block sizes do not commute, so paddingA must come first here.
     */
    public void decrypt(byte[] abyte0)
    {
        reverseBlocks(abyte0, abyte0.length, paddingA);
        reverseBlocks(abyte0, abyte0.length, paddingB);
        applyCipher(abyte0, abyte0.length, true);
    }


    /**
     * Transforms the first i bytes of abyte0 in place. The decrypt branch uses the decrypt keys
     * and swaps the two shift amounts relative to the encrypt branch.
     */
    public void applyCipher(byte[] abyte0, int i, boolean flag)
    {
        if(flag)
        {
            for(int j = 0; j < i; j++)
            {
                // Widen the signed byte to 0..255 first, so the unsigned right shift cannot pull
                // sign bits into the result.
                int raw = (int)abyte0[j] < 0 ? 256 + (int)abyte0[j] : (int)abyte0[j];
                int i1 = raw ^ decryptKeyA;
                // The (byte) cast keeps only the low 8 bits of the combined shifts.
                abyte0[j] = (byte)((raw ^ decryptKeyB) << inverseShiftCount | i1 >>> shiftCount);
            }

        } else
        {
            for(int i1 = 0; i1 < i; i1++)
            {
                int raw = (int)abyte0[i1] < 0 ? 256 + (int)abyte0[i1] : (int)abyte0[i1];
                int j1 = raw ^ encryptKeyA;
                abyte0[i1] = (byte)((raw ^ encryptKeyB) << shiftCount | j1 >>> inverseShiftCount);
            }

        }
    }


    // Swaps blocks of size j from both ends towards the middle.
    public void reverseBlocks(byte[] abyte0, int i, int j)
    {
        // Only whole blocks move; the trailing i % j bytes stay in place. j must be non-zero. If i
        // < j, no block moves. Example: i=10, j=3 swaps bytes 0..2 with 6..8, while block 3..5 and
        // byte 9 stay put.
        int k = i / j;
        int i1 = (k - 1) * j;
        byte abyte1[] = new byte[j];
        for(int j1 = 0; j1 < i1; j1 += j)
        {
            System.arraycopy(abyte0, j1, abyte1, 0, j);
            System.arraycopy(abyte0, i1, abyte0, j1, j);
            System.arraycopy(abyte1, 0, abyte0, i1, j);
            i1 -= j;
        }

    }


    /**
     * Adds i to the counter in team and levels up at most once per call. Any points above the
     * threshold are dropped because the counter restarts at 0.
     */
    void addExperience(Actor actor, int i)
    {
        actor.team += i;
        if(actor.team >= actor.baseFrame)
        {
            actor.team = 0;
            actor.owner++;
            // The next threshold is the stat times a triangular number, so the gap grows with each
            // level. Example: stat 10, new level 3 gives 10*4*3/2 = 60.
            actor.baseFrame = unitStats[actor.cooldown][1] * (1 + actor.owner) * actor.owner / 2;
            // Each level adds the growth value plus a random 0..2 to this stat and the next one.
            actor.attackPower += unitGrowth[unitStats[actor.frameIndex][0]][0] + Math.abs(random.nextInt() % 3);
            actor.range += unitGrowth[unitStats[actor.frameIndex][0]][1] + Math.abs(random.nextInt() % 3);
            // speed is set to the new threshold on level-up.
            actor.speed = actor.baseFrame;
            floatTextParams[0] = attackIconId;
            floatTextParams[1] = dialogY;
            floatText = "\u7B49\u7EA7\u4E0A\u5347!";
            soundPlayer.play(4, 1, 0);
        }
    }


    public void drawAttackRange()
    {
        frontSprite.image = overlayImage;
        // The mask is square and centred on (centerX, centerY). For a size of 5 the offsets run
        // -2..2. An odd size keeps it symmetric.
        int i = attackRange.length;
        int j = -i / 2;
        for(int k = 0; k < i; k++)
        {
            for(int l = 0; l < i; l++)
            {
                if(attackRange[k][l] > 0)
                {
                    board.addItem(frontSprite, centerX + l + j, centerY + k + j);
                }
            }

        }

    }


    void drawMoveRange()
    {
        frontSprite.image = bgImage;
        int i = distanceMap.length;
        int j = -i / 2;
        for(int k = 0; k < i; k++)
        {
            for(int l = 0; l < i; l++)
            {
                if(distanceMap[k][l] != 0)
                {
                    board.addItem(frontSprite, cursorX + l + j, cursorY + k + j);
                }
            }

        }

    }


    void resolveAttack(Actor actor, Actor actor1, int i)
    {
        switch(stageId)
        {
        case 4: // '\004'
            if(bonusTriggered && actor1.frameIndex == 12)
            {
                bonusTriggered = false;
                bonusFlag = true;
            }
            break;

        case 9: // '\t'
            if(bonusTriggered && actor1.frameIndex == 14)
            {
                bonusTriggered = false;
                bonusFlag = true;
            }
            break;
        }
        floatText = deadlyStrike ? "\u5FC5\u6740!" : "";
        colorSet = false;
        // i is a percentage of the computed damage: 100 gives full damage, 50 gives half.
        int j = computeDamage(actor, actor1) * i / 100;
        // When the gauge in lastHit is full, damage doubles and the gauge empties. frameIndex 4
        // never triggers this.
        if(actor.lastHit >= actor.baseFrame && actor.frameIndex != 4)
        {
            loaded = true;
            actor.lastHit = 0;
            j *= 2;
            floatText += "\u6124\u6012!";
        } else
        {
            loaded = false;
        }
        // Hits roughly one time in n, where n is growth column 3. n must not be 0. With n = 1 the
        // remainder is always 0, so this never fires. The two doublings can stack to four times
        // the damage.
        if(Math.abs(random.nextInt() % unitGrowth[unitStats[actor.frameIndex][0]][3]) == 1)
        {
            criticalFlag = true;
            j *= 2;
            floatText += "\u8981\u5BB3!";
        } else
        {
            criticalFlag = false;
        }
        if(actor.frameIndex < 8)
        {
            floatTextParams[0] = defenseIconId;
            floatTextParams[1] = dialogY;
        } else
        {
            floatTextParams[0] = attackIconId;
            floatTextParams[1] = dialogY;
        }
        // Selects counters[1] only when an attacker at or above maxLevel hits a defender below it;
        // every other pairing uses counters[0].
        int k = actor1.frameIndex < maxLevel && actor.frameIndex >= maxLevel ? 1 : 0;
        // The bar size is capped at 9999, so larger pools are split into several bars of 9999.
        int l = actor1.baseFrame <= 9999 ? actor1.baseFrame : 9999;
        int i1 = actor1.speed / l;
        int j1 = actor1.speed % l;
        // A killing blow is clamped to the remaining pool. Below maxLevel it also earns a kill
        // bonus of a quarter of the target's baseFrame, on top of the normal j/2.
        if(j >= actor1.speed)
        {
            switch(stageId)
            {
            case 3: // '\003'
                if(actor1.frameIndex == 13)
                {
                    bonusTriggered = true;
                }
                break;

            case 10: // '\n'
                if(actor1.frameIndex == 11)
                {
                    bonusTriggered = true;
                }
                break;

            case 14: // '\016'
                if(actor1.frameIndex == 18)
                {
                    bonusTriggered = true;
                }
                break;

            case 15: // '\017'
                if(actor1.frameIndex == 19 && actor1.owner == 30)
                {
                    bonusTriggered = true;
                }
                break;
            }
            j = actor1.speed;
            if(actor.frameIndex < maxLevel)
            {
                addExperience(actor, actor1.baseFrame / 4);
            }
        }
        actor1.speed -= j;
        if(actor.frameIndex < maxLevel)
        {
            actor.lastHit += j;
            // frameIndex 4 skips the cap, so its gauge can exceed baseFrame.
            if(actor.lastHit > actor.baseFrame && actor.frameIndex != 4)
            {
                actor.lastHit = actor.baseFrame;
            }
            addExperience(actor, j / 2);
        }
        if(actor1.frameIndex < maxLevel && actor1.frameIndex != 4)
        {
            actor1.lastHit += j;
            if(actor1.lastHit > actor1.baseFrame)
            {
                actor1.lastHit = actor1.baseFrame;
            }
        }
        int k1 = actor1.speed / l;
        int l1 = actor1.speed % l;
        // Crossing into a lower bar resets the counter to the share missing from the new bar;
        // otherwise the share lost is added. Example with l=100: 250 to 230 adds 20; 250 to 180
        // sets it to 100-80=20.
        if(i1 > k1)
        {
            counters[k] = 100 - (l1 * 100) / l;
        } else
        {
            counters[k] += ((j1 - l1) * 100) / l;
        }
    }


    int getDisplayType(int i, int j)
    {
        // j is capped at 15. For types 10 and 20 this yields an offset of 0..4. Example: j=8 gives
        // 4*8/15=2, so type 10 becomes 14.
        int k = j <= 15 ? j : 15;
        switch(i)
        {
        case 10: // '\n'
        case 20: // '\024'
            return i + 2 + (4 * k) / 15;

        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        default:
            return i;
        }
    }


    /**
     * Wraps from the last item back to 0.
     */
    public void moveCursorDown()
    {
        soundPlayer.play(1, 1, 0);
        inputCount++;
        if(inputCount < itemCount)
        {
            return;
        } else
        {
            inputCount = 0;
            return;
        }
    }


    void setMenu(int i, int j, int k, int l, String as[])
    {
        menuPosX = i;
        menuPosY = j;
        level = k;
        itemHeight = l;
        menuItems = as;
        // A null list leaves itemCount at its old value.
        if(as != null)
        {
            itemCount = as.length;
        }
    }


    /**
     * Wraps from item 0 to the last item. With itemCount 0 it lands on -1.
     */
    public void moveCursorUp()
    {
        soundPlayer.play(1, 1, 0);
        if(inputCount > 0)
        {
            inputCount--;
            return;
        } else
        {
            inputCount = itemCount - 1;
            return;
        }
    }


    void setSlot(int i, String s, int j, int k, int al[])
    {
        effectNames[i] = s;
        // Clearing a slot keeps its layer values and positions entry.
        if(s == null)
        {
            effectSlots[i] = null;
            frameLimits[i] = null;
            animFrames[i] = null;
            return;
        }
        layerCounts[i] = k;
        layerHeights[i] = j;
        // Copies only the first two entries of al, so al needs at least two.
        positions[i] = al != null ? (new int[] {
            al[0], al[1]
        }) : null;
        // On a cache miss, frameLimits and animFrames for the slot keep their previous contents.
        effectSlots[i] = (Object[])cache2.get(s);
        if(effectSlots[i] != null)
        {
            int l = effectSlots[i].length;
            frameLimits[i] = new int[l];
            animFrames[i] = new int[l];
            for(int i1 = 0; i1 < l; i1++)
            {
                // Each entry is an Object[] whose element 0 is the int[] of frames. A null frame
                // list leaves that limit at 0.
                int ai[] = (int[])((Object[])effectSlots[i][i1])[0];
                if(ai != null)
                {
                    frameLimits[i][i1] = ai.length;
                }
            }

        } else
        {
            return;
        }
    }

    void focusTile(int i, int j)
    {
        board.cursorX = i;
        board.cursorY = j;
        // board.items is indexed [row][col]. Only the first Actor on the tile is focused.
        Vector vector = board.items[j][i];
        if(vector != null)
        {
            for(int k = 0; k < vector.size(); k++)
            {
                Object obj = vector.elementAt(k);
                if(obj instanceof Actor)
                {
                    focusedUnit = (Actor)obj;
                    focusSlot = focusSlotMax;
                    return;
                }
            }

        }
        focusedUnit = null;
    }


    void scrollToTile(int i, int j, int k)
    {
        // Centres the view on the tile, then clamps it to the board. Example: width 11 and i=38 on
        // 40 columns gives 33, clamped to 29.
        cursorCol = i - cursorWidth / 2;
        cursorRow = j - cursorHeight / 2;
        if(cursorCol < 0)
        {
            cursorCol = 0;
        } else
        if(cursorCol > board.cols - cursorWidth)
        {
            cursorCol = board.cols - cursorWidth;
        }
        if(cursorRow < 0)
        {
            cursorRow = 0;
        } else
        if(cursorRow > board.rows - cursorHeight)
        {
            cursorRow = board.rows - cursorHeight;
        }
        focusTile(i, j);
        cursor = k;
        needsRedraw = true;
    }


    void applyVolume()
    {
        try
        {
            if(soundPlayer.currentPlayer != null)
            {
                // The empty catch also covers a player that offers no VolumeControl.
                VolumeControl volumecontrol = (VolumeControl)((Controllable)soundPlayer.currentPlayer).getControl("VolumeControl");
                volumecontrol.setLevel(maxLevel2);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Markers are removed at centerX/centerY, so this must run before focusOnUnit moves the
     * centre. The mask is nulled afterwards, so a second call before a new mask throws
     * NullPointerException.
     */
    public void clearAttackRange()
    {
        int i = attackRange.length;
        int j = -i / 2;
        for(int k = 0; k < i; k++)
        {
            for(int l = 0; l < i; l++)
            {
                if(attackRange[k][l] != 0)
                {
                    board.removeItem(frontSprite, centerX + l + j, centerY + k + j);
                }
            }

        }

        attackRange = null;
    }


    void processTurn(boolean flag)
    {
        activeUnits = 0;
        if(unitLists != null)
        {
            // Assumes unitLists holds at least four lists.
            for(int i = 0; i < 4; i++)
            {
                int size = unitLists[i].size();
                for(int j = 0; j < size; j++)
                {
                    Actor actor = (Actor)unitLists[i].elementAt(j);
                    if(actor.speed <= 0)
                    {
                        // With flag set, defeated units are removed, and j and size step back so
                        // the next unit is not skipped. Without it they are counted and passed to
                        // setDefeated but stay listed.
                        if(flag)
                        {
                            // The names are compared by reference. This matches only when setStage
                            // was given the same String object that unitNames holds.
                            if(selectedIndex2 == 2 && unitNames[actor.frameIndex] == stageTexts[2][1])
                            {
                                startTimer(393221);
                                return;
                            }
                            actor.stopAnimation();
                            unitLists[i].removeElementAt(j);
                            j--;
                            size--;
                        } else
                        {
                            if(actor.getKind() == 0 && actor.killCount != 5)
                            {
                                setRect(actor.killCount, actor.owner, actor.team, actor.attackPower, actor.range);
                            }
                            activeUnits++;
                            setDefeated(actor);
                        }
                    }
                }

            }

        }
        if(flag || activeUnits == 0)
        {
            switch(stageId)
            {
            case 1: // '\001'
                if(unitLists[1].size() < 1)
                {
                    startTimer(393221);
                    return;
                }
                if(bonusTriggered)
                {
                    bonusTriggered = false;
                    moveTo(3, 2, 8, true);
                    return;
                }
                break;

            case 11: // '\013'
                if(bonusTriggered)
                {
                    bonusTriggered = false;
                    moveTo(79, 3, 36, false);
                    return;
                }
                break;

            case 12: // '\f'
                if(bonusTriggered)
                {
                    bonusTriggered = false;
                    moveTo(105, 29, 19, false);
                    return;
                }
                break;
            }
            if(unitLists[0].size() < 1)
            {
                startTimer(393221);
            } else
            if(unitLists[2].size() < 1)
            {
                switch(stageId)
                {
                case 2: // '\002'
                    cameraX = 50;
                    moveToNamed(10, "\u60a0\u60a0", true);
                    break;

                case 3: // '\003'
                    cameraX = 50;
                    moveToNamed(28, "\u60a6\u513f", true);
                    break;

                case 4: // '\004'
                    cameraX = 50;
                    moveToNamed(48, "\u5229\u5203", true);
                    break;

                case 5: // '\005'
                    cameraX = 50;
                    moveToNamed(58, "\u6d77\u98ce", true);
                    break;

                case 7: // '\007'
                    cameraX = 50;
                    moveToNamed(66, "\u6d77\u98ce", true);
                    break;

                case 11: // '\013'
                    cameraX = 50;
                    moveToNamed(80, "\u56fd\u738b", true);
                    break;

                case 12: // '\f'
                    cameraX = 50;
                    moveToNamed(106, "\u56fd\u738b", true);
                    break;

                case 13: // '\r'
                    cameraX = 50;
                    moveToNamed(113, "\u5927\u9f7f", true);
                    break;

                case 14: // '\016'
                    cameraX = 50;
                    moveToNamed(120, "\u5229\u5203", true);
                    break;

                default:
                    startTimer(393222);
                    break;
                }
            } else
            {
                screenState = nextStage;
                // A hero with speed at or below 0 is passed as null.
                selectNode(hero.getKind(), hero.speed <= 0 ? null : hero);
            }
        }
    }

    /**
     * Removes the markers drawMoveRange added. computeMoveRange overwrites cursorX/cursorY, so
     * call this before computing a new range.
     */
    public void renderMoveRange()
    {
        int i = distanceMap.length;
        int j = -i / 2;
        for(int k = 0; k < i; k++)
        {
            for(int l = 0; l < i; l++)
            {
                if(distanceMap[k][l] != 0)
                {
                    board.removeItem(frontSprite, cursorX + l + j, cursorY + k + j);
                }
            }

        }

    }


    // Returns {left, top, right, bottom} of the overlap of two rectangles, or null if they do not overlap.
    static int[] intersectRect(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        int ai1[];
        if(i1 > i + k - 1)
        {
            return null;
        }
        if(i1 + k1 - 1 < i)
        {
            return null;
        }
        if(j1 > j + l - 1)
        {
            return null;
        }
        if(j1 + l1 - 1 < j)
        {
            return null;
        }
        int k2 = i + k;
        int l2 = j + l;
        int i2 = i1 + k1;
        int j2 = j1 + l1;
        int l3 = i1 >= i ? i1 : i;
        int j3 = i2 <= k2 ? i2 : k2;
        int k3 = j1 >= j ? j1 : j;
        int l4 = j2 <= l2 ? j2 : l2;
        int ai[] = {
            l3, k3, j3 - 1, l4 - 1
        };
        ai1 = ai;
        return ai1;
    }


    /**
     * Always returns 9 digits. Random digits map 0 to 1, so 1 comes up twice as often as the
     * others. owner must be at least 1, or the substring index runs past the end.
     */
    String buildPattern(Actor actor)
    {
        if(actor.owner == 1)
        {
            return "111222333";
        }
        if(actor.owner < 5)
        {
            String s = "";
            int i = actor.owner - 1;
            for(int k1 = 0; k1 < i; k1++)
            {
                int k2 = Math.abs(random.nextInt() % 10);
                if(k2 == 0)
                {
                    k2 = 1;
                }
                // owner 2..4 replaces the last owner-1 triples with random ones. Example: owner 3
                // gives "111" followed by two random triples.
                s += k2 + "" + k2 + "" + k2;
            }

            if(i < 3)
            {
                s = "111222333".substring(0, 9 - i * 3) + s;
            }
            return s;
        }
        if(actor.owner == 5)
        {
            return "112233445";
        }
        if(actor.owner < 11)
        {
            String s1 = "";
            int j = actor.owner - 5;
            for(int l1 = 0; l1 < j; l1++)
            {
                int l2 = Math.abs(random.nextInt() % 10);
                if(l2 == 0)
                {
                    l2 = 1;
                }
                // Each new pair is prepended and the first digit is single, so the random part is
                // 2j-1 long. With the 10-2j prefix the total stays 9.
                s1 = l2 + (l1 != 0 ? Integer.toString(l2) : "") + s1;
            }

            if(j < 5)
            {
                s1 = "112233445".substring(0, 10 - j * 2) + s1;
            }
            return s1;
        }
        if(actor.owner == 11)
        {
            return "123456789";
        }
        String s2 = "";
        int k = actor.owner - 11;
        // Beyond owner 20 the string is fully random.
        if(k > 9)
        {
            k = 9;
        }
        for(int i2 = 0; i2 < k; i2++)
        {
            int i3 = Math.abs(random.nextInt() % 10);
            if(i3 == 0)
            {
                i3 = 1;
            }
            s2 += i3;
        }

        if(k < 9)
        {
            s2 = "123456789".substring(0, 9 - k) + s2;
        }
        return s2;
    }


    public void focusOnUnit(Actor actor)
    {
        // The centre must be set before drawing, because drawing and clearing both use it. Clear
        // any shown range first, or its markers stay on the board.
        centerX = actor.col;
        centerY = actor.row;
        attackRange = buildShapeMask(actor.col, actor.row, actor.hitPoints);
        drawAttackRange();
    }


    void setStage(int i, String as[])
    {
        selectedIndex2 = i;
        switch(selectedIndex2)
        {
        case 0: // '\0'
        case 1: // '\001'
            pendingText = stageTexts[selectedIndex2][0];
            break;

        case 2: // '\002'
            // Stores as[0] itself, so as must be non-null with at least one element. Other indices
            // leave pendingText unchanged.
            stageTexts[2][1] = as[0];
            pendingText = stageTexts[2][0] + stageTexts[2][1] + stageTexts[2][2];
            break;
        }
    }


    // Best-first flood fill of the tiles the actor can reach; cells holding allies are stored negative.
    public void computeMoveRange(Actor actor)
    {
        cursorX = actor.col;
        cursorY = actor.row;
        // unitId is the radius, and the actor sits at [unitId][unitId]. The budget starts at
        // unitId*100, so unitId must be at least 1, or the start entry is never picked and ai
        // stays null.
        distanceMap = new int[actor.unitId * 2 + 1][actor.unitId * 2 + 1];
        distanceMap[actor.unitId][actor.unitId] = actor.unitId * 100;
        Vector vector = new Vector();
        vector.addElement(new int[] {
            actor.unitId * 100, 0, 0
        });
        while(vector.size() > 0)
        {
            int i = 0;
            int ai[] = null;
            for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
            {
                int ai2[] = (int[])enumeration.nextElement();
                // Expands the entry with the most budget left. Entries are always at least 1, so
                // one is always chosen.
                if(ai2[0] > i)
                {
                    i = ai2[0];
                    ai = ai2;
                }
            }

            vector.removeElement(ai);
            int i1 = ai[1];
            int l1 = ai[2];
            for(int i2 = 0; i2 < 4; i2++)
            {
                int j2 = 0;
                int i3 = 0;
                switch(i2)
                {
                default:
                    break;

                case 0: // '\0'
                    if(i1 + cursorX <= 0 || i1 + actor.unitId == 0)
                    {
                        continue;
                    }
                    j2 = -1;
                    break;

                case 1: // '\001'
                    if(i1 + cursorX >= board.cols - 1 || i1 == actor.unitId)
                    {
                        continue;
                    }
                    j2 = 1;
                    break;

                case 2: // '\002'
                    if(l1 + cursorY <= 0 || l1 + actor.unitId == 0)
                    {
                        continue;
                    }
                    i3 = -1;
                    break;

                case 3: // '\003'
                    if(l1 + cursorY >= board.rows - 1 || l1 == actor.unitId)
                    {
                        continue;
                    }
                    i3 = 1;
                    break;
                }
                int j3 = actor.unitId + i1 + j2;
                int k3 = actor.unitId + l1 + i3;
                // A cell keeps the value of its first visit and is never improved later.
                if(distanceMap[k3][j3] == 0)
                {
                    int l3 = cursorX + i1 + j2;
                    int i4 = cursorY + l1 + i3;
                    Vector vector1 = board.items[i4][l3];
                    byte byte0 = 0;
                    if(vector1 != null)
                    {
                        for(int j4 = 0; j4 < vector1.size(); j4++)
                        {
                            Object obj = vector1.elementAt(j4);
                            if(obj instanceof Actor)
                            {
                                // The first Actor on the tile decides. An ally tile is entered and
                                // stored negative; an enemy tile is skipped.
                                if(actor.sameKind((Actor)obj))
                                {
                                    byte0 = 1;
                                    break;
                                }
                                byte0 = -1;
                                break;
                            }
                        }

                    }
                    if(byte0 == -1)
                    {
                        continue;
                    }
                    int k4 = board.tileFlags[i4][l3] & 0xf;
                    // A stepFrames value of 0 marks the terrain as impassable. The step cost is
                    // 10000/stepFrames. Example: 100 costs 100, so a budget of 300 covers three
                    // such steps.
                    if(actor.stepFrames[k4] > 0)
                    {
                        int l4 = i - 10000 / actor.stepFrames[k4];
                        if(l4 < 0)
                        {
                            continue;
                        }
                        // Raised to 1 because 0 in the map means unvisited, and an entry of 0
                        // would never be expanded.
                        if(l4 == 0)
                        {
                            l4 = 1;
                        }
                        distanceMap[k3][j3] = byte0 != 1 ? l4 : -l4;
                        vector.addElement(new int[] {
                            l4, i1 + j2, l1 + i3
                        });
                    }
                }
            }

        }
        drawMoveRange();
    }


    public void tryUpdate()
    {
        try
        {
            // busy is cleared even if stopping the animations then throws.
            busy = false;
            updateUnits();
        }
        catch(Exception exception) { }
    }


    public void updateUnits()
    {
        try
        {
            for(int i = 0; i < 4; i++)
            {
                for(Enumeration enumeration = unitLists[i].elements(); enumeration.hasMoreElements();)
                {
                    Actor actor = (Actor)enumeration.nextElement();
                    actor.stopAnimation();
                }

            }

        }
        catch(Exception exception) { }
    }

}
