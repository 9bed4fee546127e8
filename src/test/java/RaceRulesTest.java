import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * The rules a race rests on, each through the game's own code: laps and the finish at the checkpoints, the finish
 * order, pickups, weapons and the turbo, cup points and the next cup, and the hot-seat ranking by time. Race code
 * runs on the UI thread between two game frames, so the running game never moves a car in between.
 */
public class RaceRulesTest {
    private static boolean started;

    @Test
    public void lapsCountAtTheStartLineAfterEveryCheckpointInOrderAndTheLastLapFinishesTheCar() throws Exception {
        newRace();
        onUiThread(() -> {
            int laps = Campaign.currentDuration(), last = HeightMap.segmentCount - 1;
            assertEquals("a single race has 3 laps", 3, laps);
            assertTrue(last >= 2);
            for (int car : new int[] { 1, 0 }) {
                Campaign.slotRank[car] = -1;
                Campaign.slotNode[car] = -1;
                cross(car, 0);
                assertEquals("the start itself is lap 0", 0, Campaign.slotRank[car]);
                for (int lap = 1; lap <= laps; lap++) {
                    cross(car, 0);
                    cross(car, last);
                    assertEquals("no lap back over the start line nor at a checkpoint out of order", 0, Campaign.slotNode[car]);
                    for (int checkpoint = 1; checkpoint <= last; checkpoint++) {
                        cross(car, checkpoint);
                        assertEquals(checkpoint == last ? -1 : checkpoint, Campaign.slotNode[car]);
                        assertEquals(lap - 1, Campaign.slotRank[car]);
                    }
                    cross(car, 0);
                    assertEquals("a lap at the start line after every checkpoint", lap, Campaign.slotRank[car]);
                    assertEquals("racing until the last lap", lap < laps, Campaign.slotIdle[car]);
                }
                assertEquals("the rival is first, the player second", car == 1 ? 1 : 2, Campaign.slotTierLevel[car]);
                assertEquals("the race is over for the player only", car == 0, Campaign.needsRefresh);
            }
        });
    }

    @Test
    public void whenThePlayerFinishesTheOthersFinishInTheirPlacesWithGrowingTimes() throws Exception {
        newRace();
        onUiThread(() -> {
            int laps = Campaign.currentDuration(), last = HeightMap.segmentCount - 1;
            // rivals 5, 3, 1, 4, 2 in this order behind the player, who is on the last stretch of the last lap
            assertTrue(laps >= 2 && last >= 3);
            int[][] progress = { { 1, laps - 1, 0 }, { 2, laps - 2, last - 1 }, { 3, laps - 1, 1 }, { 4, laps - 2, -1 },
                    { 5, laps - 1, last - 1 } };
            for (int[] p : progress) {
                Campaign.slotRank[p[0]] = (byte) p[1];
                Campaign.slotNode[p[0]] = (byte) p[2];
                put(p[0], p[2] == -1 ? last : p[2]);
            }
            Campaign.slotRank[0] = (byte) (laps - 1);
            Campaign.slotNode[0] = -1;
            put(0, 0);
            Game.updateWorld(0, 0);
            int[] placeOf = { 1, 4, 6, 3, 5, 2 };
            int[] timeOfPlace = new int[7];
            for (int car = 0; car < 6; car++) {
                assertEquals("car " + car + "'s place", placeOf[car], Campaign.slotTierLevel[car]);
                assertFalse("car " + car + " finished", Campaign.slotIdle[car]);
                timeOfPlace[placeOf[car]] = Campaign.slotMoney[car];
            }
            for (int place = 2; place <= 6; place++) {
                int gap = timeOfPlace[place] - timeOfPlace[place - 1];
                assertTrue("place " + place + " comes up to 4 s after the place before", gap >= 0 && gap < 4000);
            }
            assertTrue(timeOfPlace[1] > 0 && timeOfPlace[6] > timeOfPlace[1]);
            assertTrue(Campaign.needsRefresh);
        });
    }

    @Test
    public void aBoxGivesAWeaponThatKey5FiresWithItsEffectAndKey2FiresAFullTurbo() throws Exception {
        newRace();
        onUiThread(() -> {
            int box = 0;
            while (Campaign.nodeOwner[box] == -1) {
                box++;
            }
            Actor pickup = SpritePool.get(Campaign.nodeOwner[box]);
            assertEquals(21, pickup.kind);
            Actor player = SpritePool.get(0);
            int[] home = player.position.clone(), spot = pickup.position.clone();
            Campaign.slotTarget[0] = -1;
            place(player, spot[0], spot[1]);
            Game.updateWorld(0, 0);
            int weapon = Campaign.slotTarget[0];
            assertTrue("a weapon taken: " + weapon, weapon >= 0 && weapon <= 6);
            assertTrue("the box is gone", Campaign.nodeOwner[box] == -1 && pickup.kind != 21);

            int[] spawns = { 18, -1, 20, 33, 19, -1, -1 };
            for (int w = 0; w <= 6; w++) {
                int fire = w == 0 ? weapon : w == weapon ? 0 : w;
                Campaign.slotTarget[0] = fire;
                int[] before = { count(18), count(19), count(20), count(33) };
                press(53);
                assertEquals("weapon " + fire + " used", -1, Campaign.slotTarget[0]);
                assertEquals("shield", fire == 1 ? 15000 : 0, Campaign.slotRest[0]);
                assertEquals("autopilot", fire == 5 ? 10000 : 0, Campaign.slotFrozen[0]);
                assertEquals("ram", fire == 6 ? 10000 : 0, Campaign.slotStunned[0]);
                int[] after = { count(18), count(19), count(20), count(33) };
                for (int k = 0; k < 4; k++) {
                    int kind = new int[] { 18, 19, 20, 33 }[k];
                    assertEquals("weapon " + fire + ": actors of kind " + kind, before[k] + (spawns[fire] == kind ? 1 : 0), after[k]);
                }
                for (int i = 6, mine = 0; fire == 0 && mine == 0; i++) {
                    Actor missile = SpritePool.get(i);
                    if (missile.kind == 18 && missile.state[1] == 0) {
                        int target = missile.target[0];
                        assertTrue("the player's missile homes on a car ahead", target > 0
                                && (Campaign.slotTierLevel[0] == 1 || Campaign.slotTierLevel[target] < Campaign.slotTierLevel[0]));
                        mine++;
                    }
                }
            }

            Campaign.slotWait[0] = 0;
            Campaign.slotDistance[0] = 9960;
            press(50);
            assertEquals("no turbo before the charge is full", 0, Campaign.slotWait[0]);
            assertEquals(9960, Campaign.slotDistance[0]);
            Campaign.slotDistance[0] = 10000;
            press(50);
            assertEquals("the turbo runs", 4000, Campaign.slotWait[0]);
            assertEquals("its charge is spent", 0, Campaign.slotDistance[0]);

            place(player, home[0], home[1]);
            Campaign.nodeLast[box] = 12000;
            for (int tick = 0; tick < 25 && Campaign.nodeOwner[box] == -1; tick++) {
                Game.updateWorld(0, 0);
            }
            Actor again = SpritePool.get(Campaign.nodeOwner[box]);
            assertTrue("the box comes back on its marker",
                    again.kind == 21 && again.position[0] == spot[0] && again.position[1] == spot[1]);
        });
    }

    @Test
    public void cupPointsRankTheDriversAndATopThreeTotalOpensTheNextCup() {
        int[] points = { 0, 8, 6, 4, 3, 2, 1, 0 };
        for (int place = 0; place <= 7; place++) {
            assertEquals("points for place " + place, points[place], Campaign.scoreForTier(place));
        }
        // totals: player 8+6+4+3 = 21, car 1 8+8+8+8 = 32, car 2 6+6+6+6 = 24, car 3 21, car 4 2+1 = 3, car 5 none
        int[][] history = { { 1, 2, 3, 4 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 }, { 4, 3, 2, 1 }, { 5, 6, 0, 0 }, { 0, 0, 0, 0 } };
        for (int car = 0; car < 6; car++) {
            Campaign.slotHistory[car] = history[car].clone();
        }
        Campaign.stepIndex = 4;
        assertEquals(21, Campaign.getTotalScore(0));
        assertEquals(32, Campaign.getTotalScore(1));
        int[] rank = { 3, 1, 2, 3, 5, 6 };
        for (int car = 0; car < 6; car++) {
            assertEquals("car " + car + "'s rank", rank[car], Campaign.getRank(car));
        }

        java.util.Arrays.fill(Campaign.levelUnlocked, false);
        java.util.Arrays.fill(Campaign.levelBestScore, 0);
        Game.menuOpen = false;
        Campaign.levelIndex = 0;
        Campaign.stepIndex = 3;
        Campaign.advanceLevel();
        assertFalse("nothing opens before the 4th race", Campaign.levelUnlocked[1]);
        Campaign.stepIndex = 4;
        Campaign.advanceLevel();
        assertTrue("3rd opens cup 2", Campaign.levelUnlocked[1] && Game.menuOpen);
        assertEquals(1, Campaign.levelIndex);
        assertEquals(3, Campaign.levelBestScore[0]);

        Campaign.levelIndex = 0;
        Campaign.slotHistory[0] = new int[] { 1, 1, 1, 1 };
        Campaign.advanceLevel();
        assertEquals("the best rank is kept", 1, Campaign.levelBestScore[0]);
        Campaign.levelIndex = 0;
        Campaign.slotHistory[0] = new int[] { 2, 2, 2, 2 };
        Campaign.advanceLevel();
        assertEquals("a worse rank does not replace it", 1, Campaign.levelBestScore[0]);

        Campaign.levelIndex = 1;
        Campaign.slotHistory[0] = new int[] { 6, 6, 5, 6 };
        assertEquals(4, Campaign.getRank(0));
        Campaign.advanceLevel();
        assertFalse("4th opens nothing", Campaign.levelUnlocked[2]);
        assertEquals(1, Campaign.levelIndex);
        assertEquals(0, Campaign.levelBestScore[1]);

        Campaign.levelIndex = 8;
        Campaign.slotHistory[0] = new int[] { 1, 1, 1, 1 };
        int overflow = Campaign.overflowCount;
        Campaign.advanceLevel();
        assertEquals("the last cup stays the last", 8, Campaign.levelIndex);
        assertEquals(overflow + 1, Campaign.overflowCount);
        Game.menuOpen = false;
    }

    @Test
    public void hotSeatPlayersRankByTheSmallestTimeAndThoseWithoutATimeKeepTheirSlot() {
        Campaign.startLevel(4);
        Campaign.slotScore[1] = 52000;
        Campaign.slotScore[2] = 48000;
        Campaign.slotScore[3] = 52000;
        Campaign.slotScore[4] = 1000; // no such player in a game of four
        int[] rank = { 1, 2, 1, 2 };
        for (int player = 0; player < 4; player++) {
            assertEquals("player " + player + "'s rank", rank[player], Campaign.getScoreRank(player));
        }
        Campaign.slotScore[2] = 0;
        assertEquals("no time: his slot", 3, Campaign.getScoreRank(2));
        assertEquals(1, Campaign.getScoreRank(1));
    }

    /** A fresh single race on the first track, after its countdown, with the player's car standing. */
    private static void newRace() throws Exception {
        if (!started) {
            Phone.start();
            started = true;
        } else {
            Controller.pause();
            Phone.waitFor("the pause page", () -> Phone.frame() == 3);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.waitFor("the main menu", () -> Phone.frame() == PathHelper.MAIN && Phone.panel() != null);
        }
        for (int state : new int[] { 6, 2, 3, 4 }) {
            Phone.key(Phone.FIRE);
            Phone.waitForState(state);
        }
        while (Phone.state() != 4 || Hud.finished || !Campaign.slotIdle[0]) {
            Campaign.pendingCount |= 16 | 32 | 64; // the race's hints are seen: none covers the race
            if (Phone.state() == 16) {
                Phone.key(Phone.FIRE);
            } else {
                Phone.play(500);
            }
        }
    }

    interface UiCode {
        void run() throws Exception;
    }

    /** Runs the code on the UI thread between two game frames and rethrows what it throws. */
    private static void onUiThread(UiCode code) throws Exception {
        Throwable[] thrown = new Throwable[1];
        boolean[] done = { false };
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                assertEquals("racing", 4, Phone.state());
                code.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done[0] = true;
        });
        Phone.waitFor("the race code", () -> done[0]);
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        } else if (thrown[0] != null) {
            throw (Exception) thrown[0];
        }
    }

    /** Presses and releases a key as the phone does, and lets the game frame take it without a game tick. */
    private static void press(int keyCode) throws Exception {
        GameEngine canvas = (GameEngine) Display.getDisplay(GameMidlet.instance).getCurrent();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        PageLoader page = (PageLoader) Phone.field(GameMidlet.instance, "currentPath");
        page.stepAction(page.owner.getKeyAction(PathHelper.GAME, 0));
    }

    /** Puts the car on the checkpoint's line, each car at its own point of it, and runs a game tick. */
    private static void cross(int car, int checkpoint) {
        put(car, checkpoint);
        Game.updateWorld(0, 0);
    }

    private static void put(int car, int checkpoint) {
        int[][] line = HeightMap.segments[checkpoint];
        place(SpritePool.get(car), line[0][0] + (line[1][0] - line[0][0]) * (car + 1) / 8,
                line[0][1] + (line[1][1] - line[0][1]) * (car + 1) / 8);
    }

    private static void place(Actor car, int x, int y) {
        car.position[0] = x;
        car.position[1] = y;
        car.position[2] = HeightMap.interpolateHeight(x, y);
        car.vel[0] = car.vel[1] = car.vel[2] = 0;
    }

    private static int count(int kind) {
        int n = 0;
        for (int i = 0; i < SpritePool.nodeCount; i++) {
            n += SpritePool.get(i).kind == kind ? 1 : 0;
        }
        return n;
    }
}
