/*
 * Checks the battle arithmetic on the canvas that Phone boots once per JVM: computeDamage with its
 * buff and boost percentages, the doublings in resolveAttack, levelling in addExperience,
 * buildPattern's nine digits, and updateBattle's gauge and reel steps. Most tests add units to a
 * plain stage; the gauge and reel tests reach their state through the keys and then cancel
 * frameTimer, so each updateBattle call comes from the test. Luck is pinned by swapping the
 * canvas's random, which the @After method puts back.
 */
package game;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The rules the battle screen rests on: damage, its doublings, levels, digits, gauge and reels. */
public class BattleRulesTest {

    /** A Random whose every int is the same, to rule critical hits in or out. */
    static Random fixed(final int value) {
        // Only the no-argument nextInt is overridden; java.util.Random's nextInt(int) and its
        // other draws go through next(int) and stay random.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    @After
    public void unpaid() {
        // Every test shares one canvas, so a fixed Random or the pay switch left set would steer
        // the next test.
        Connection.paid = false;
        Phone.canvas.random = new Random();
    }

    static Actor unit(BattleCanvas c, int type, int level, int side) {
        // The size before the call is the new unit's index, as long as addUnit appends it; list 0
        // holds own units and list 2 the enemies.
        int before = c.unitLists[side].size();
        c.addUnit(0, type, 0, 0, side, level, 100, -1, c.board);
        return (Actor) c.unitLists[side].elementAt(before);
    }

    @Test
    public void damageWithAndWithoutBuffAndBoost() throws Exception {
        BattleCanvas c = StageRulesTest.plainStage();
        Actor a = unit(c, 5, 1, 0);
        Actor d = unit(c, 8, 1, 2);
        a.attackPower = 10;
        a.unitLevel = 2;
        d.defensePower = 5;
        // The expected values follow attack + attack² × level / (3 × defense): attack 10, level 2
        // and defense 5 give 10 + 200 / 15 = 23.
        assertEquals(10 + 100 * 2 / 15, c.computeDamage(a, d));
        a.setFlag((byte) 1, true);                      // 国王号召's buff, in percent
        // A 20 percent buff lifts attack to 12 (12 + 288 / 15 = 31); the 150 boost below gives 15
        // + 450 / 15 = 45; a buffed defender goes from 5 to 6, giving 10 + 200 / 18 = 21.
        a.buffPercentage = 20;
        assertEquals(12 + 144 * 2 / 15, c.computeDamage(a, d));
        a.setFlag((byte) 1, false);
        a.setFlag((byte) 2, true);                      // 魔兽变身's boost
        a.boostPercentage = 150;
        assertEquals(15 + 225 * 2 / 15, c.computeDamage(a, d));
        a.setFlag((byte) 2, false);
        d.setFlag((byte) 1, true);                      // a buffed defender
        d.buffPercentage = 20;
        assertEquals(10 + 100 * 2 / 18, c.computeDamage(a, d));
    }

    @Test
    public void resolveAttackDoublesAndClampsTheKillingBlow() throws Exception {
        BattleCanvas c = StageRulesTest.plainStage();
        Actor a = unit(c, 5, 3, 0);
        Actor d = unit(c, 8, 9, 2);
        int damage = c.computeDamage(a, d);
        c.random = fixed(0);                            // no critical hit
        int hp = d.health;
        // A share of 100 applies the damage once and 200 twice; a full rage gauge doubles it too,
        // as does the 要害 outcome that fixed(1) yields.
        c.resolveAttack(a, d, 100);
        assertEquals(hp - damage, d.health);
        hp = d.health;
        c.resolveAttack(a, d, 200);                     // the strong hit
        assertEquals(hp - 2 * damage, d.health);
        hp = d.health;
        a.rageGauge = a.maxHitPoints;                        // 愤怒
        c.resolveAttack(a, d, 100);
        assertEquals(hp - 2 * damage, d.health);
        assertEquals(Math.min(2 * damage, a.maxHitPoints), a.rageGauge);   // reset, then this hit
        assertTrue(c.floatText.indexOf("愤怒") >= 0);
        hp = d.health;
        c.random = fixed(1);                            // 要害
        c.resolveAttack(a, d, 100);
        assertEquals(hp - 2 * damage, d.health);
        assertTrue(c.floatText.indexOf("要害") >= 0);
        c.random = fixed(0);
        // The bonus is a quarter of the victim's maximum hit points, but if it crosses the
        // threshold experience restarts at 0, so either outcome passes.
        d.health = 1;
        int exp = a.experience;
        int level = a.unitLevel;
        c.resolveAttack(a, d, 100);
        assertEquals(0, d.health);                       // no lower than 0
        assertTrue(a.unitLevel > level || a.experience == exp + d.maxHitPoints / 4);   // the kill's bonus
    }

    @Test
    public void experienceLevelsUpAtTheHitPointPool() throws Exception {
        BattleCanvas c = StageRulesTest.plainStage();
        // A type-0 unit at level 1 has 14 maximum hit points, and the threshold equals that pool:
        // 13 points keep level 1, the 14th levels up to a refilled pool of 42.
        Actor a = unit(c, 0, 1, 0);
        assertEquals(14, a.maxHitPoints);
        c.addExperience(a, 13);
        assertEquals(1, a.unitLevel);
        assertEquals(13, a.experience);
        int attack = a.attackPower;
        c.addExperience(a, 1);
        assertEquals(2, a.unitLevel);
        assertEquals(0, a.experience);
        assertEquals(14 * 3 * 2 / 2, a.maxHitPoints);
        assertEquals(a.maxHitPoints, a.health);
        assertTrue(a.attackPower >= attack + 2);
        assertEquals("等级上升!", c.floatText);
    }

    @Test
    public void digitsByLevelBand() throws Exception {
        BattleCanvas c = StageRulesTest.plainStage();
        Actor a = unit(c, 0, 1, 0);
        // Level 1 repeats 1 to 3, level 5 climbs to 5, level 11 gives all of 1 to 9; the loop
        // below holds every level to nine digits without a 0.
        assertEquals("111222333", c.buildPattern(a));
        a.unitLevel = 5;
        assertEquals("112233445", c.buildPattern(a));
        a.unitLevel = 11;
        assertEquals("123456789", c.buildPattern(a));
        a.unitLevel = 3;
        assertTrue(c.buildPattern(a).startsWith("111"));
        a.unitLevel = 7;
        assertTrue(c.buildPattern(a).startsWith("112233"));
        for (a.unitLevel = 1; a.unitLevel < 30; a.unitLevel++) {
            String s = c.buildPattern(a);
            assertEquals(9, s.length());
            assertTrue(s.indexOf('0') < 0);
        }
    }

    @Test
    public void gaugeScoresEachStopAndDropsTheLowOnes() throws Exception {
        BattleCanvas c = Phone.stage(1);
        Phone.toPlayerPhase(60000);
        Actor hero = StageTest.onUnit(c, "海风");
        Actor foe = BattleTest.foeNextTo(c, 0, hero, 1, 0);
        BattleTest.attack(c, hero, Phone.RIGHT);
        c.frameTimer.cancel();                          // the test drives updateBattle itself
        c.random = fixed(0);
        foe.health = foe.maxHitPoints = 9999;
        int damage = c.computeDamage(hero, foe);
        int[][] logs = { { 90, 10 }, { 50, 10 } };     // strong, then weak at 50
        // The strong stop scores 150 percent; the weak stop at 50 works out to 20 + 3000 / 58 = 20
        // + 51 = 71 percent.
        int[] shares = { 150, 100 * (20 + (50 - 20) * 100 / (100 - 2 - 20 - 20)) / 100 };
        for (int i = 0; i < 2; i++) {
            c.screenState = 656129;
            c.gaugeStopHeights = logs[i];
            c.gaugeHitCount = 0;
            c.sweepHeight = 0;
            c.animCounter = c.duration;
            c.updateBattle();
            assertEquals(656131, c.screenState);
            assertEquals(1, c.gaugeHitCount);             // 10 is below cursorRange
            assertEquals(i == 0 ? 1 : 0, c.strongHitEarned);
            // With this counter at 6 the next updateBattle call is expected to land the hit,
            // losing damage × share / 100.
            c.slotFrameCounters[1][0] = 6;
            int hp = foe.health;
            c.updateBattle();
            assertEquals(damage * shares[i] / 100, hp - foe.health);
            // Rage from the first hit would double the second, so it is cleared before the next
            // round.
            hero.rageGauge = 0;
        }
        c.screenState = 656129;
        c.gaugeStopHeights = new int[] { 10, 5 };
        c.gaugeHitCount = 0;
        c.sweepHeight = 0;
        c.animCounter = c.duration;
        c.updateBattle();                               // nothing above cursorRange: no attack
        assertNull(c.frameTimer);
        assertEquals(4, hero.flags & 4);
    }

    @Test
    public void unequalReelsLeaveTheBeastAsItIs() throws Exception {
        BattleCanvas c = Phone.stage(9);
        Phone.toPlayerPhase(60000);
        Actor hero = BattleTest.roleMenu(c, "大齿");
        BattleTest.command(c, "变身");
        c.frameTimer.cancel();
        // The result state is forced with its pause elapsed, so one updateBattle reads reelFaces;
        // unequal faces keep frame 3 and leave flag 2 clear.
        c.screenState = 656386;
        c.counter = 2;
        c.reelFaces = new int[] { 0, 1, 2 };
        c.pauseElapsedMs = c.delayMax;
        c.updateBattle();
        assertEquals(656390, c.screenState);
        assertEquals(3, hero.frameIndex);
        assertEquals(0, hero.flags & 2);
        c.reelFaces = new int[] { 6, 6, 6 };
        c.screenState = 656386;
        c.pauseElapsedMs = c.delayMax;
        c.updateBattle();
        assertEquals(6, hero.frameIndex);               // three 国王 faces
        // For example a level-4 beast gets 22 + 16 / 15 = 23.
        assertEquals(22 + 4 * hero.unitLevel / 15, hero.rangeShape);
    }
}
