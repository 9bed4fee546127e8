/*
 * Tests race rules directly against the game's classes while a real single race runs in the
 * emulator. newRace brings the game to a running race, and onUiThread runs each check on the UI
 * thread between two frames, so that the test's writes to Race and actor fields do not overlap the
 * game loop. The tests cover lap counting, finish order and times, weapons and turbo, track data
 * and the view's marks, the computer drivers' choices, and cup and hot-seat scoring. The last two
 * tests call Race's scoring code directly, without a race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The rules a race rests on, through the game's code; race code runs on the UI thread between two game frames. */
public class RaceRulesTest {
    /**
     * The emulator is started once for the class; every later newRace first quits the running race
     * through the pause page.
     */
    private static boolean started;

    @Test
    public void lapsCountAtTheStartLineAfterEveryCheckpointInOrderAndTheLastLapFinishesTheCar() throws Exception {
        newRace();
        onUiThread(() -> {
            // Checkpoint 0 is the start line, and last is the index of the final checkpoint.
            int laps = Race.lapCount(), last = Track.checkpointCount - 1;
            assertEquals("a single race has 3 laps", 3, laps);
            // The rival is finished first, so that when the player finishes, the race is over and
            // the rival already holds place 1.
            for (int car : new int[] { 1, 0 }) { // a rival, then the player
                // Setting lap and last checkpoint to -1 puts the car before the start line, so its
                // first crossing of checkpoint 0 starts lap 0.
                Race.lap[car] = Race.lastCheckpoint[car] = -1; // on the grid
                cross(car, 0);
                assertEquals("the start is lap 0", 0, Race.lap[car]);
                for (int lap = 1; lap <= laps; lap++) {
                    // Crossing the start line again, or jumping straight to the last checkpoint,
                    // must leave the car's progress unchanged.
                    cross(car, 0);
                    cross(car, last);
                    assertEquals("nothing for the start line again nor a checkpoint out of order", 0, Race.lastCheckpoint[car]);
                    for (int checkpoint = 1; checkpoint <= last; checkpoint++) {
                        cross(car, checkpoint);
                        // The last checkpoint sets lastCheckpoint back to -1, and the next
                        // crossing of the start line counts the lap.
                        assertEquals(checkpoint == last ? -1 : checkpoint, Race.lastCheckpoint[car]);
                    }
                    cross(car, 0);
                    assertEquals("a lap at the start line after every checkpoint", lap, Race.lap[car]);
                    assertEquals("racing until the last lap", lap < laps, Race.racing[car]);
                }
                assertEquals("the rival is first, the player second", car == 1 ? 1 : 2, Race.place[car]);
                assertEquals("the race is over with the player", car == 0, Race.raceOver);
            }
        });
    }

    @Test
    public void whenThePlayerFinishesTheOthersFinishInTheirPlacesWithGrowingTimes() throws Exception {
        newRace();
        onUiThread(() -> {
            int laps = Race.lapCount(), last = Track.checkpointCount - 1; // 3 and 3
            // car, laps, last checkpoint: rivals 5, 3, 1, 4, 2 in this order behind the player, who ends his last lap
            int[][] progress = { { 1, laps - 1, 0 }, { 2, laps - 2, last - 1 }, { 3, laps - 1, 1 }, { 4, laps - 2, -1 },
                    { 5, laps - 1, last - 1 }, { 0, laps - 1, -1 } };
            // Each car gets its lap and last checkpoint and is put on that checkpoint, or on the
            // last one when it has -1. The player is put on the start line, so the next update
            // ends his last lap.
            for (int[] p : progress) {
                Race.lap[p[0]] = (byte) p[1];
                Race.lastCheckpoint[p[0]] = (byte) p[2];
                put(p[0], p[0] == 0 ? 0 : p[2] == -1 ? last : p[2]);
            }
            // One update with no time passed: the player finishes, and every rival must be placed
            // by its progress. More laps come first, then the further checkpoint, with -1 counting
            // as past the last. So car 5 is 2nd, car 3 3rd, car 1 4th, car 4 5th and car 2 6th.
            Game.updateWorld(0, 0);
            // placeOf is indexed by car and timeOfPlace by place 1 to 6, so slot 0 stays unused.
            int[] placeOf = { 1, 4, 6, 3, 5, 2 }, timeOfPlace = new int[7];
            for (int car = 0; car < 6; car++) {
                assertEquals("car " + car + "'s place", placeOf[car], Race.place[car]);
                assertFalse("car " + car + " finished", Race.racing[car]);
                timeOfPlace[placeOf[car]] = Race.raceTime[car];
            }
            for (int place = 2; place <= 6; place++) {
                int gap = timeOfPlace[place] - timeOfPlace[place - 1];
                assertTrue("place " + place + " comes in up to 4 s after the one before: " + gap, gap >= 0 && gap < 4000);
            }
            assertTrue(timeOfPlace[1] > 0 && timeOfPlace[6] > timeOfPlace[1] && Race.raceOver);
        });
    }

    @Test
    public void aBoxGivesAWeaponThatKey5FiresWithItsEffectAndKey2FiresAFullTurbo() throws Exception {
        newRace();
        onUiThread(() -> {
            int box = 0;
            // -1 marks an empty pickup slot, so the loop stops at the first box in place.
            while (Race.pickupActors[box] == -1) {
                box++;
            }
            Actor pickup = SpritePool.get(Race.pickupActors[box]);
            // The spot is copied so the respawned box can be compared with it after the original
            // actor has changed.
            int[] spot = pickup.position.clone();
            assertEquals(21, pickup.kind);
            // With no weapon held, the box pickup can be seen in Race.weapon.
            Race.weapon[0] = -1;
            place(SpritePool.get(0), spot[0], spot[1]);
            Game.updateWorld(0, 0);
            int taken = Race.weapon[0];
            assertTrue("a weapon taken: " + taken, taken >= 0 && taken <= 6);
            assertTrue("the box is gone", Race.pickupActors[box] == -1 && pickup.kind != 21);

            for (int car = 1; car < 6; car++) { // the player second, so that a missile homes on the leader
                if (Race.place[car] == 2) {
                    // The car in 2nd place swaps with the player.
                    Race.place[car] = Race.place[0];
                    Race.place[0] = 2;
                }
            }
            int[] shotOf = { 18, 0, 20, 33, 19, 0, 0 }; // missile, shield, tank, smoke, bullet, autopilot, ram
            for (int w = 0; w <= 6; w++) {
                // With taken 3, the weapons run 3, 1, 2, 0, 4, 5, 6: the taken one first and each
                // of the others once.
                int weapon = w == 0 ? taken : w == taken ? 0 : w; // the weapon taken first, then the others
                Race.weapon[0] = weapon;
                // shot is 1 only for weapons that put a shot actor into the world. The counts are
                // taken before the press, so the firing must add exactly that one actor, and one
                // of its own kind.
                int kind = shotOf[weapon], shot = kind > 0 ? 1 : 0, shots = count(18, 19, 20, 33), ofKind = count(kind);
                // Key 53 is FIRE, the phone's key 5.
                press(53);
                assertEquals("weapon " + weapon + " used", -1, Race.weapon[0]);
                assertEquals("weapon " + weapon + "'s shots", shots + shot, count(18, 19, 20, 33));
                assertEquals("weapon " + weapon + "'s shots of kind " + kind, ofKind + shot, count(kind));
                // press runs no game tick, so a timer that was just set still holds its full
                // value.
                assertEquals("shield", weapon == 1 ? 15000 : 0, Race.shieldTimer[0]);
                assertEquals("autopilot", weapon == 5 ? 10000 : 0, Race.autopilotTimer[0]);
                assertEquals("ram", weapon == 6 ? 10000 : 0, Race.ramTimer[0]);
                // The search starts at actor 6, past the six cars, which are actors 0 to 5.
                for (int i = 6; weapon == 0 && i < SpritePool.nodeCount; i++) {
                    Actor missile = SpritePool.get(i); // state[1]: the car that fired it
                    if (missile.kind == 18 && missile.state[1] == 0) {
                        assertEquals("the missile homes on the leader", 1, Race.place[missile.target[0]]);
                    }
                }
            }

            Race.turboTimer[0] = 0;
            // 9960 is just short of the full charge of 10000, and key 50, the phone's key 2, must
            // do nothing.
            Race.turboCharge[0] = 9960;
            press(50);
            assertTrue("no turbo before the charge is full", Race.turboTimer[0] == 0 && Race.turboCharge[0] == 9960);
            Race.turboCharge[0] = 10000;
            press(50);
            assertTrue("the turbo runs on the full charge", Race.turboTimer[0] == 4000 && Race.turboCharge[0] == 0);

            // The loop gives the box up to 25 zero-time updates to come back, and stops as soon as
            // the slot holds an actor again.
            Race.pickupTimers[box] = 12000;
            for (int tick = 0; tick < 25 && Race.pickupActors[box] == -1; tick++) {
                Game.updateWorld(0, 0);
            }
            Actor again = SpritePool.get(Race.pickupActors[box]);
            assertTrue("after 12 s the box is back", again.kind == 21 && Arrays.equals(spot, again.position));
        });
    }

    @Test
    public void theTrackReadsWholeNumbersHalfSlopesNeedANeighbourOfTheirFlagAndSpritesOffTheViewMarkNoTiles() throws Exception {
        newRace();
        onUiThread(() -> {
            // tileCodes is indexed by row, then column, so tile {x, y} is read as codes[y][x].
            byte[][] codes = (byte[][]) Phone.field(null, MapRenderer.class, "tileCodes");
            for (int[] tile : new int[][] { { 16, 5 }, { 17, 5 }, { 18, 6 }, { 18, 7 }, { 5, 8 }, { 5, 9 }, { 6, 10 }, { 7, 10 } }) {
                assertEquals("no half slope at " + tile[0] + "," + tile[1] + ": its neighbour has the other flag", 0, codes[tile[1]][tile[0]]);
            }
            int x = (Integer) Phone.field(null, TileRenderer.class, "viewPixelX");
            int y = (Integer) Phone.field(null, TileRenderer.class, "viewPixelY");
            // The view's width in pixels: the number of tile columns times 48.
            int width = (Integer) Phone.field(null, TileRenderer.class, "tileCols") * 48;
            // The first argument stays the same in every call, so only the position decides the
            // result.
            assertTrue("a car in the view", TileRenderer.markDirty(296, x + 10, y + 10));
            // Adding width plus 48 puts the point one whole tile past the view's right edge.
            assertFalse("past the right edge", TileRenderer.markDirty(296, x + width + 48, y + 10));
            assertFalse("above the top", TileRenderer.markDirty(296, x + 10, y - 500));
        });
        // The buffer round trip needs no race: two ints, one of them negative, are written,
        // rewound and must read back in the same order.
        Object[] buffer = Util.newByteBuffer();
        Util.writeInt(buffer, 0x12345678);
        Util.writeInt(buffer, -2);
        Util.rewind(buffer);
        assertEquals(0x12345678, Util.readInt(buffer));
        assertEquals(-2, Util.readInt(buffer));
    }

    @Test
    public void eachComputerDriverChoosesAndRemembersFromItsOwnScores() throws Exception {
        newRace();
        onUiThread(() -> {
            // Reflection returns the live arrays, so reads after chooseAction see what it wrote.
            int[] currentAction = (int[]) Phone.field(null, UnitAi.class, "currentAction");
            int[][] actionScores = (int[][]) Phone.field(null, UnitAi.class, "actionScores");
            Actor rammer = SpritePool.get(4), last = SpritePool.get(5);
            assertTrue(Game.isOnRoad(rammer) && Game.isOnRoad(last));
            for (int car = 0; car < 6; car++) {
                // Only car 4 has a ram timer, and cleared charges and weapons leave no other
                // action worth a score.
                Race.ramTimer[car] = car == 4 ? 10000 : 0; // car 4 rams
                Race.turboCharge[car] = 0;
                Race.weapon[car] = -1;
            }
            aim(rammer, true);
            aim(last, true); // nothing to gain on the way: no action scores above 0
            // The player is put a short way ahead of car 4 along its direction, the direction
            // shifted right by 7.
            place(SpritePool.get(0), rammer.position[0] + (rammer.dir[0] >> 7), rammer.position[1] + (rammer.dir[1] >> 7));
            UnitAi.init();
            UnitAi.chooseAction();
            assertEquals("the rammer goes for the player just ahead", 2, currentAction[4]);
            assertEquals("the next car, not ramming, follows its way", 0, currentAction[5]);

            int[] memory = new int[2];
            // Car 5 is aimed across its way, then along it. Car 3's memory must come out the same
            // both times, so car 5's situation does not leak into it.
            for (int i = 0; i < 2; i++) { // car 5 across its way, then along it
                aim(last, i == 0);
                UnitAi.init();
                UnitAi.chooseAction();
                UnitAi.updateActionMemory(SpritePool.get(3)); // car 3's memory has no random part
                memory[i] = actionScores[3][3];
            }
            assertEquals("car 3's memory is its own", memory[0], memory[1]);
        });
    }

    @Test
    public void cupPointsRankTheDriversAndATopThreeTotalOpensTheNextCup() {
        // Places 0 and 7 score nothing; places 1 to 6 score 8, 6, 4, 3, 2 and 1.
        int[] points = { 0, 8, 6, 4, 3, 2, 1, 0 };
        for (int place = 0; place <= 7; place++) {
            assertEquals("points for place " + place, points[place], Race.pointsForPlace(place));
        }
        // totals: player 8+6+4+3 = 21, car 1 32, car 2 24, car 3 21, car 4 2+1 = 3, car 5 none
        int[][] history = { { 1, 2, 3, 4 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 }, { 4, 3, 2, 1 }, { 5, 6, 0, 0 }, { 0, 0, 0, 0 } };
        // The player and car 3 both have 21 points and share rank 3; car 5, with none, is 6th.
        int[] rank = { 3, 1, 2, 3, 5, 6 };
        Race.cupRace = 4;
        // The rows are copied by reference, and the later tests replace row 0 with new arrays.
        System.arraycopy(history, 0, Race.cupResults, 0, 6);
        assertEquals(21, Race.cupPoints(0));
        for (int car = 0; car < 6; car++) {
            assertEquals("car " + car + "'s rank", rank[car], Race.cupStanding(car));
        }
        // The finally block clears unlockNews even when an assertion fails.
        try {
            Arrays.fill(Race.cupUnlocked, false);
            Arrays.fill(Race.cupBestStanding, 0);
            Game.unlockNews = false;
            Race.cup = 0;
            Race.cupRace = 3;
            // With cupRace at 3, the cup is not complete and nothing opens.
            Race.finishCup();
            assertFalse("nothing opens before the 4th race", Race.cupUnlocked[1]);
            Race.cupRace = 4;
            Race.finishCup();
            assertTrue("3rd opens cup 2, with the news", Race.cupUnlocked[1] && Game.unlockNews);
            assertTrue("the 3rd place kept", Race.cup == 1 && Race.cupBestStanding[0] == 3);
            // A smaller rank is better, so after a 1st place a later 2nd leaves the best standing
            // at 1.
            for (int best : new int[] { 1, 2 }) { // cup 1 again: 1st, then 2nd
                Race.cup = 0;
                Race.cupResults[0] = new int[] { best, best, best, best };
                Race.finishCup();
                assertEquals("the best rank is kept", 1, Race.cupBestStanding[0]);
            }
            Race.cup = 1;
            // Places 6, 6, 5 and 6 give 1 + 1 + 2 + 1 = 5 points. That is ahead of car 4's 3 but
            // behind car 3's 21, so the player is 4th.
            Race.cupResults[0] = new int[] { 6, 6, 5, 6 };
            assertEquals(4, Race.cupStanding(0));
            Race.finishCup();
            assertTrue("4th opens nothing", !Race.cupUnlocked[2] && Race.cup == 1 && Race.cupBestStanding[1] == 0);
            // Cup 8 is treated as the last cup: finishing it keeps Race.cup at 8 and adds one to
            // overflowCount.
            Race.cup = 8;
            Race.cupResults[0] = new int[] { 1, 1, 1, 1 };
            int overflow = Race.overflowCount;
            Race.finishCup();
            assertTrue("the last cup stays the last", Race.cup == 8 && Race.overflowCount == overflow + 1);
        } finally {
            Game.unlockNews = false; // the news of a new cup, not to show over a later test's menus
        }
    }

    @Test
    public void hotSeatPlayersRankByTheSmallestTimeAndThoseWithoutATimeKeepTheirSlot() {
        Race.startHotSeat(4);
        Race.playerTimes[1] = 52000;
        Race.playerTimes[2] = 48000;
        Race.playerTimes[3] = 52000;
        Race.playerTimes[4] = 1000; // no such player in a game of four
        // Player 0 has no time and takes his slot, rank 1. Player 2's 48000 is the smallest, rank
        // 1, and the two players at 52000 share rank 2.
        int[] rank = { 1, 2, 1, 2 };
        for (int player = 0; player < 4; player++) {
            assertEquals("player " + player + "'s rank", rank[player], Race.hotSeatRank(player));
        }
        // Once player 2's time is cleared he takes slot 3, and player 1's 52000 becomes the
        // smallest.
        Race.playerTimes[2] = 0;
        assertEquals("no time: his slot", 3, Race.hotSeatRank(2));
        assertEquals(1, Race.hotSeatRank(1));
    }

    /** A fresh single race on the first track, its countdown over and its hints taken as seen. */
    private static void newRace() throws Exception {
        if (!started) {
            Phone.start();
            started = true;
        } else {
            // The running race is quit through the pause page, as PauseTest does, so each test
            // starts a new race from the menu.
            Controller.pause();
            Phone.waitFor("the pause page", () -> Phone.frame() == 3);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.waitFor("the main menu", () -> Phone.frame() == PageOwner.MAIN && Phone.panel() != null);
        }
        Phone.singleRace();
        // The loop runs until the race state is showing, the countdown is over and the player's
        // car is racing.
        while (Phone.state() != 4 || Hud.countdownActive || !Race.racing[0]) {
            // The hint bits are set again on every pass. A page in state 16 that shows anyway is
            // paged on with fire; otherwise the game gets half a second of time.
            Race.hintFlags |= 16 | 32 | 64;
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

    /** Runs the code in the race on the UI thread between two game frames, and rethrows what it throws. */
    private static void onUiThread(UiCode code) throws Exception {
        // thrown carries a failure out of the Runnable, which cannot throw checked exceptions and
        // whose errors would not reach JUnit.
        Throwable[] thrown = new Throwable[1];
        Phone.onUiThread(() -> {
            try {
                // Each block first checks that the game is still in the race state.
                assertEquals("racing", 4, Phone.state());
                code.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        // Errors, assertion failures among them, are rethrown unchanged, so JUnit reports the
        // original failure.
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        } else if (thrown[0] != null) {
            throw (Exception) thrown[0];
        }
    }

    /** Presses and releases a key on the phone; the game frame takes it without a game tick. */
    private static void press(int keyCode) throws Exception {
        // The key goes straight to the canvas on the calling thread, which is already the UI
        // thread when press runs inside onUiThread.
        GameEngine canvas = (GameEngine) Display.getDisplay(GameMidlet.instance).getCurrent();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        PageLoader page = (PageLoader) Phone.field(GameMidlet.instance, "currentPage");
        // A dt of 0 runs no tick, because getKeyAction always leaves gameTime below 20. Only the
        // queued key events are handled.
        page.stepAction(page.owner.getKeyAction(PageOwner.GAME, 0));
    }

    private static void cross(int car, int checkpoint) {
        put(car, checkpoint);
        // An update with no time passed handles the crossing without moving the cars.
        Game.updateWorld(0, 0);
    }

    /** Stops the car on the checkpoint's line, each car at a point of its own. */
    private static void put(int car, int checkpoint) {
        // Car n stands (n + 1)/8 of the way along the line, so car 0 is at 1/8 and car 5 at 6/8,
        // never on an end and never on another car.
        int[][] line = Track.checkpoints[checkpoint];
        place(SpritePool.get(car), line[0][0] + (line[1][0] - line[0][0]) * (car + 1) / 8,
                line[0][1] + (line[1][1] - line[0][1]) * (car + 1) / 8);
    }

    private static void place(Actor car, int x, int y) {
        car.position[0] = x;
        car.position[1] = y;
        // The height is taken from the track, and zeroed velocities keep the next update from
        // moving the car.
        car.position[2] = Track.interpolateHeight(x, y);
        car.vel[0] = car.vel[1] = car.vel[2] = 0;
    }

    /** Turns the car to its waypoint, or across the way to it. */
    private static void aim(Actor car, boolean across) {
        // state[0] is used as the index of the car's waypoint.
        int dx = Track.waypoints[car.state[0]][0] - car.position[0], dy = Track.waypoints[car.state[0]][1] - car.position[1];
        // Across turns the vector (dx, dy) a quarter turn, to (-dy, dx).
        car.dir[0] = across ? -dy : dx;
        car.dir[1] = across ? dx : dy;
        Util.normalizeVec(car.dir);
    }

    /** The actors of these kinds; 18, 19, 20 and 33 are the shots: missiles, bullets, tanks and smoke. */
    private static int count(int... kinds) {
        int n = 0;
        for (int i = 0; i < SpritePool.nodeCount; i++) {
            for (int kind : kinds) {
                // The listed kinds differ, so each actor adds at most one.
                n += SpritePool.get(i).kind == kind ? 1 : 0;
            }
        }
        return n;
    }
}
