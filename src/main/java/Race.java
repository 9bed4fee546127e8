/**
 * Holds all race and cup state as static arrays indexed by car slot 0..5, where slot 0 is the car
 * whose results feed bestPlaces, playerTimes and the cup standing. init picks drivers for the
 * current mode, resets every per-car array, gives each slot a distinct skillRank and sizes the
 * pickup arrays. startRace then marks all cars racing, and computePlace ranks them by lap,
 * checkpoint and distance. forceFinish and finishRemainingCars stop the cars and write cupResults,
 * and forceFinish also advances cupRace. cupPoints, cupStanding and finishCup score a finished cup
 * and unlock the next one, and leaveCup clears it.
 */
public final class Race {
	/**
	 * Four track ids per cup, nine cups, indexed by cup and cupRace; rows 6..8 repeat rows 0..2.
	 */
	public static final byte[][] cupTracks = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 }, { 1, 3, 6, 8 },
			{ 2, 6, 7, 10 }, { 0, 4, 5, 11 }, { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 } };

	// Laps of each cup race (row: cup, column: race), returned by lapCount.
	private static byte[][] cupLaps = { { 3, 3, 3, 3 }, { 3, 3, 3, 3 }, { 3, 3, 3, 3 }, { 5, 5, 5, 5 },
			{ 4, 3, 3, 3 }, { 10, 10, 10, 10 }, { 5, 5, 5, 5 }, { 5, 5, 5, 5 }, { 5, 5, 5, 5 } };

	/**
	 * Engine class per cup race, loaded by forceFinish when cupRace moves to the next race.
	 */
	public static final byte[][] cupEngineClasses = { { 0, 0, 0, 0 }, { 0, 0, 0, 1 }, { 0, 0, 1, 1 }, { 1, 1, 1, 1 },
			{ 1, 1, 1, 2 }, { 1, 1, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 } };

	public static boolean raceOver;
	/**
	 * Branches seen here: 4 takes the cup path, 5 the hot-seat path using playerDrivers and
	 * playerTimes, and 3 records bestPlaces.
	 */
	public static int mode;
	public static int area;
	public static int track;
	public static int engineClass;
	public static boolean[] areaUnlocked = new boolean[3];

	public static boolean[] cupUnlocked = new boolean[9];
	/**
	 * -1 means no cup; init then falls back to track 0, and leaveCup restores -1.
	 */
	public static int cup = -1;
	/**
	 * Index of the next cup race; forceFinish increments it, and a value of 4 or more means all
	 * four races are done (finishCup).
	 */
	public static int cupRace;
	public static byte[] cupDrivers = new byte[6];

	/**
	 * Snapshot of cupRace taken by startRace, so results and lap counts still address the race
	 * being run after forceFinish has already incremented cupRace.
	 */
	public static int runningCupRace;
	/**
	 * Indexed by area and track % 4.
	 */
	public static int[][] bestPlaces = new int[3][4];
	public static int[][] bestTimes = new int[3][4];
	/**
	 * Finishing place 1..6 per slot and cup race; 0 means no result and scores 0 points.
	 */
	public static int[][] cupResults = new int[6][4];
	/**
	 * Best final standing per cup, 1..3 once reached, 0 if never.
	 */
	public static int[] cupBestStanding = new int[9];
	public static int currentPlayer;

	public static int playerCount;
	public static byte[] playerDrivers = new byte[6];
	public static int[] playerTimes = new int[6];
	public static int hintFlags;

	public static int overflowCount;
	public static int[] areaCursor = Util.newCursor(3);
	public static int[] cupCursor = Util.newCursor(9);
	public static int[] engineClassCursor = Util.newCursor(3);
	public static int[] trackCursor = Util.newCursor(12);
	public static int[] driverCursor = Util.newWrappingCursor(8);
	public static int[] playerDriverCursor = Util.newWrappingCursor(9);
	/**
	 * After init a permutation of 0..5 over the six slots.
	 */
	public static int[] skillRank = new int[6];
	public static byte[] carIds = new byte[6];
	public static byte[] tilt = new byte[6];
	public static int[][] groundPos = new int[6][2];
	public static int[][] groundDir = new int[6][2];
	public static byte[] bounce = new byte[6];
	public static int[] statusIcon = new int[6];
	public static int[] statusTimer = new int[6];
	public static int[][] respawnPos = new int[6][2];
	public static int[] offTrackTime = new int[6];
	public static byte[] carDrivers = new byte[6];
	public static int[] skill = new int[6];
	public static int[] weapon = new int[6];
	public static int[] shieldTimer = new int[6];
	public static int[] turboTimer = new int[6];
	public static int[] turboCharge = new int[6];
	public static byte[] throttle = new byte[6];
	/**
	 * -1 until the car passes its first checkpoint.
	 */
	public static byte[] lastCheckpoint = new byte[6];
	public static int[][] checkpointTimes = new int[6][16];
	/**
	 * -1 after init; finishing code forces 3, the value allFinished tests.
	 */
	public static byte[] lap = new byte[6];
	public static int[] raceTime = new int[6];
	public static byte[] place = new byte[6];
	public static boolean[] racing = new boolean[6];
	public static int[] slotBonus = new int[6];
	public static int[] slipTimer = new int[6];
	/**
	 * Sized by Game.spawnCount in init, one entry per spawn point.
	 */
	public static int[] pickupTimers;
	/**
	 * Car slot bound to each spawn point, -1 when unbound; onPickupTaken unbinds a slot.
	 */
	public static int[] pickupActors;
	public static int[] autopilotTimer = new int[6];
	public static int[] ramTimer = new int[6];
	public static int wrongWayTime;
	/**
	 * Shared scratch vector for useWeapon, overwritten on every call.
	 */
	private static int[] scratchVec = new int[3];

	/**
	 * Must run before startRace: it sets the track and drivers for the mode, resets per-car state
	 * and loads spawn points before the pickup arrays that depend on their count.
	 */
	public static void init() {
		areaUnlocked[0] = true;
		cupUnlocked[0] = true;

		int length;

		if (mode == 4) {
			if (cup != -1) {
				track = cupTracks[cup][cupRace];
			} else {
				track = 0;
			}

			area = areaOf(track);
			length = 6;
			while (--length >= 0) {
				carDrivers[length] = cupDrivers[length];
			}
		} else if (mode == 5) {
			carDrivers[0] = playerDrivers[currentPlayer];
			pickRivalDrivers();
		}

		length = 6;

		while (--length >= 0) {
			// Charge starts full; startTurbo empties it.
			turboCharge[length] = 10000;
			lap[length] = -1;
			lastCheckpoint[length] = -1;
			weapon[length] = -1;
			raceTime[length] = 0;
			raceOver = false;

			throttle[length] = 0;
			racing[length] = false;
			shieldTimer[length] = 0;
			autopilotTimer[length] = 0;
			ramTimer[length] = 0;
			slipTimer[length] = 0;
			turboTimer[length] = 0;
			tilt[length] = 1;
			statusIcon[length] = -1;
			statusTimer[length] = 0;
			skillRank[length] = -1;
		}

		// Marks rank values already handed out so each slot gets a distinct one.
		boolean[] tmpBits = new boolean[6];

		int next;

		// Random distinct order values for slots 1..5; slot 0 and collisions
		// are filled with the lowest free values afterwards.
		for (length = 6; --length >= 0;) {
			next = Controller.nextRandom(6);

			// Slot 0 never takes a random value, and a draw that hits a used value leaves the slot
			// at -1. Draws 3,3,0,5,1 for slots 5..1 give slot 5 = 3, slot 4 = -1, slot 3 = 0, slot
			// 2 = 5, slot 1 = 1.
			if (length == 0 || tmpBits[next]) {
				continue;
			}

			skillRank[length] = next;
			tmpBits[next] = true;
		}

		// Fills each -1 slot, from slot 5 down, with the lowest unused value; continuing the
		// example, slot 4 gets 2 and slot 0 gets 4.
		for (length = 6; --length >= 0;) {
			if (skillRank[length] == -1) {

				for (next = 0; tmpBits[next] && next <= 5; next++) {
				}

				if (next > 5) {
					break;
				}

				skillRank[length] = next;
				tmpBits[next] = true;
			}
		}

		// Spawn points must be loaded first because the arrays below are sized from
		// Game.spawnCount.
		Game.loadSpawnPoints();

		pickupTimers = new int[Game.spawnCount];
		pickupActors = new int[Game.spawnCount];

		length = Game.spawnCount;

		while (--length >= 0) {
			pickupActors[length] = -1;
		}
	}

	/**
	 * Every cursor returns to 0 except playerDriverCursor, which is set to 8.
	 */
	public static void resetCursors() {
		Util.jumpTo(areaCursor, 0);
		Util.jumpTo(driverCursor, 0);
		Util.jumpTo(engineClassCursor, 0);
		Util.jumpTo(trackCursor, 0);
		Util.jumpTo(cupCursor, 0);
		Util.jumpTo(playerDriverCursor, 8);
	}

	/**
	 * Clears only the first players entries; a time of 0 counts as no run in hotSeatRank.
	 */
	public static void startHotSeat(int players) {
		playerCount = players;
		currentPlayer = 0;

		while (--players >= 0) {
			playerTimes[players] = 0;
		}
	}

	/**
	 * Copies cupRace into runningCupRace here, so a later increment of cupRace does not move where
	 * this race's results go.
	 */
	public static void startRace() {
		int i = 6;

		while (--i >= 0) {
			racing[i] = true;
		}

		Game.finishCount = 0;
		runningCupRace = cupRace;
	}

	/**
	 * Place is 1 plus the number of kind-17 actors ahead of this slot, so equal progress gives a
	 * shared place; after a car stops racing, and with no countdown active, its stored place is
	 * returned unchanged.
	 */
	public static int computePlace(int slot) {
		if (!racing[slot] && !Hud.countdownActive) {
			return place[slot];
		}

		int currentNode = lastCheckpoint[slot];
		int ci;

		// ci is the next checkpoint to reach, wrapping from the last checkpoint to 0.
		if ((ci = currentNode + 1) == Track.checkpointCount) {
			ci = 0;
		}

		// A car that has passed no checkpoint yet is compared as if it had just crossed the last
		// one.
		if (currentNode == -1) {
			currentNode = Track.checkpointCount - 1;
		}

		int pos = checkpointDistance(slot, ci);
		byte pr = lap[slot];
		int count = 0;

		// Count other actors of kind 17 that are ahead on lap, segment or
		// distance to the next segment.
		for (int i = SpritePool.nodeCount; --i >= 0;) {
			Actor actor = SpritePool.get(i);
			int o = actor.kind;

			// The pool index i is also used as a slot index into lastCheckpoint and lap, so car
			// actors are taken to sit at pool indexes equal to their slots.
			if (o == 17 && i != slot) {
				int on = lastCheckpoint[i];
				int onx;

				if ((onx = on) == Track.checkpointCount - 1) {
					onx = 0;
				} else {
					onx = on + 1;
				}

				if (on == -1) {
					on = Track.checkpointCount - 1;
				}

				int or;

				// Ahead means a higher lap, or the same lap with a later checkpoint, or the same
				// next checkpoint and a strictly shorter distance to it. For example, two such
				// cars give a return value of 3.
				if (((or = lap[i]) > pr) || (or == pr && on > currentNode)
						|| (or == pr && onx == ci && checkpointDistance(i, onx) < pos)) {
					count++;
				}
			}
		}

		return count + 1;
	}

	/**
	 * Distance from the slot's car to the midpoint of the checkpoint segment; + binds before >>,
	 * so endpoints with x 100 and 140 give cx 120.
	 */
	private static int checkpointDistance(int slot, int node) {
		int[][] seg = Track.checkpoints[node];
		int cx = seg[0][0] + seg[1][0] >> 1;
		int cy = seg[0][1] + seg[1][1] >> 1;
		int[] pos = SpritePool.get(slot).position;

		return Geometry.distance(pos[0], pos[1], cx, cy);
	}

	/**
	 * True only when no slot is racing and every slot's lap is at least 3.
	 */
	public static boolean allFinished() {
		int i = racing.length;

		while (--i >= 0) {
			if (racing[i] || lap[i] < 3) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Maps each of the seven draws to a different weapon type 0..6, the types useWeapon handles.
	 */
	public static int randomWeapon() {
		switch (Controller.nextRandom(7)) {
		case 0:
			return 6;

		case 1:
			return 5;

		case 2:
			return 3;

		case 3:
			return 4;

		case 4:
			return 2;

		case 5:
			return 0;

		case 6:
			return 1;

		default:
			return -1;
		}
	}

	public static int randomSpin() {
		// Draws 0..4 give 1638, 1965, 2293, 2620 and 2948, since integer division truncates
		// 1638·k/5.
		return 1638 + Controller.nextRandom(5) * 1638 / 5;
	}

	/**
	 * Finds the closest and second-closest waypoints and returns the later of the two in track
	 * order. Closest 7 and second 6 give 7, and with 10 waypoints a pair 9 and 0 gives 0 because
	 * the order wraps.
	 */
	public static int nearestNode(int x, int y) {
		int bestDist = Integer.MAX_VALUE;
		int secondDist = Integer.MAX_VALUE;

		int best = 0;
		int second = 0;

		for (int i = Track.waypointCount; --i >= 0;) {
			int dist;

			if ((dist = Geometry.distance(Track.waypoints[i][0], Track.waypoints[i][1], x, y)) < bestDist) {
				bestDist = dist;
				best = i;
			}
		}

		for (int i = Track.waypointCount; --i >= 0;) {
			int dist;

			if ((dist = Geometry.distance(Track.waypoints[i][0], Track.waypoints[i][1], x, y)) < secondDist
					&& best != i) {
				secondDist = dist;
				second = i;
			}
		}

		if (best == Track.waypointCount - 1 && second == 0) {
			return 0;
		} else if (second == Track.waypointCount - 1 && best == 0) {
			return 0;
		} else {
			return Util.max(best, second);
		}
	}

	public static int nextNode(int node) {
		int next;

		if ((next = node + 1) >= Track.waypointCount) {
			return 0;
		}

		return next;
	}

	/**
	 * Uses up the whole charge to start a 4000 turbo timer.
	 */
	public static void startTurbo(int slot) {
		turboCharge[slot] = 0;
		turboTimer[slot] = 4000;
	}

	public static int avoidTurnAngle() {
		return Util.mulFixed(655, 8192);
	}

	/**
	 * Activating any weapon first cancels running ram, shield and autopilot effects, and the
	 * slot's weapon is cleared at the end.
	 */
	public static void useWeapon(Actor actor, int type) {
		int slot = actor.slot;

		int[] pos;

		ramTimer[slot] = 0;
		shieldTimer[slot] = 0;
		autopilotTimer[slot] = 0;

		pos = actor.position;

		if (type == 0) {
			int targetPlace;

			// The leader targets a random place 2..6 and any other car a random place ahead of it;
			// place 4 draws nextRandom(3) + 1, that is 1..3.
			if ((targetPlace = place[actor.slot]) == 1) {
				targetPlace = Controller.nextRandom(5) + 2;
			} else {
				targetPlace = Controller.nextRandom(targetPlace - 1) + 1;
			}

			// If no slot holds the drawn place, targetCar stays 0.
			int bestSlot = 6;
			int targetCar = 0;

			while (--bestSlot >= 0) {
				if (place[bestSlot] == targetPlace) {
					targetCar = bestSlot;
					break;
				}
			}

			int[] carDir = actor.dir;

			int node;

			if ((node = nearestNode(pos[0], pos[1])) >= Track.waypointCount) {
				node = 0;
			}

			// Cars other than slot 0 use the node stored in state[0] instead of the nearest one.
			if (actor.slot != 0) {
				node = actor.state[0];
			}

			Game.spawnMissile(1, actor.slot, targetCar, node, pos[0], pos[1], pos[2], carDir[0], carDir[1], carDir[2]);
		} else if (type == 4) {
			int[] carVel = actor.vel;
			int[] carDir = actor.dir;
			int node = nearestNode(pos[0], pos[1]);
			scratchVec[0] = actor.dir[0];
			scratchVec[1] = actor.dir[1];
			scratchVec[2] = actor.dir[2];

			// The spawn point is pushed ahead of the car along its direction, scaled to 26212.
			Util.normalizeVec3(scratchVec);
			Util.scaleVec3(scratchVec, 26212);

			if (actor.slot != 0) {
				node = actor.state[0];
			} else {
				// For slot 0 the ball starts two nodes ahead, wrapping past the last waypoint.
				node += 2;

				if (node > Track.waypointCount - 1) {
					node -= Track.waypointCount;
				}
			}

			Game.spawnBall(0, node, pos[0] + scratchVec[0], pos[1] + scratchVec[1], pos[2] + scratchVec[2], carVel[0],
					carVel[1], carVel[2], carDir[0], carDir[1], carDir[2], 3000);
		} else if (type == 1) {
			shieldTimer[slot] = 15000;
		} else if (type == 2) {
			int[] carDir = actor.dir;
			scratchVec[0] = actor.dir[0];
			scratchVec[1] = actor.dir[1];

			Util.normalizeVec(scratchVec);
			Util.scaleInPlace(scratchVec, 0);
			Util.addInPlace(scratchVec, actor.position);

			int node;

			node = nearestNode(pos[0], pos[1]);

			if (actor.slot != 0) {
				node = actor.state[0];
			}

			// Example: with 20 waypoints and node 15, floorMod(23, 19) gives 4.
			int lastWaypoint = Util.floorMod(node + 8, Track.waypointCount - 1);

			Game.spawnMine(node, lastWaypoint, scratchVec[0], scratchVec[1], actor.position[2], carDir[0], carDir[1], carDir[2],
					500);
		} else if (type == 3) {
			scratchVec[0] = actor.dir[0];
			scratchVec[1] = actor.dir[1];

			Util.normalizeVec(scratchVec);
			Util.scaleInPlace(scratchVec, 0);
			Util.addInPlace(scratchVec, actor.position);
			Game.spawnOil(scratchVec[0], scratchVec[1], actor.position[2], 400);
		} else if (type == 5) {
			autopilotTimer[slot] = 10000;
			// Seeds the autopilot with the current nearest node.
			actor.state[0] = nearestNode(pos[0], pos[1]);
		} else if (type == 6) {
			ramTimer[slot] = 10000;
		}

		weapon[slot] = -1;
	}

	/**
	 * Rank is 1 plus the number of slots with strictly more points, so ties share a rank: points
	 * 20, 20 and 14 rank 1, 1 and 3. A slot with no points is ranked by slot order instead.
	 */
	public static int cupStanding(int slot) {
		if (cupPoints(slot) == 0) {
			return slot + 1;
		}

		int score = cupPoints(slot);
		int rank = 1;
		int i = 6;

		while (--i >= 0) {
			if (i != slot && cupPoints(i) > score) {
				rank++;
			}
		}

		return rank;
	}

	/**
	 * Lower times rank higher and only positive times count, while a player without a time is
	 * ranked by slot order.
	 */
	public static int hotSeatRank(int slot) {
		int score;

		if ((score = playerTimes[slot]) == 0) {
			return slot + 1;
		}

		int rank = 1;

		for (int i = playerCount; --i >= 0;) {
			if (i != slot && (score = playerTimes[i]) > 0 && score < playerTimes[slot]) {
				rank++;
			}
		}

		return rank;
	}

	/**
	 * Sums races 0..cupRace, capped at race 3; results 1, 3 and 2 with cupRace 2 give 8 + 4 + 6 =
	 * 18, and an unplayed race scores 0.
	 */
	public static int cupPoints(int slot) {
		int total = 0;

		for (int i = 0; i <= cupRace && i < 4; i++) {
			total += pointsForPlace(cupResults[slot][i]);
		}

		return total;
	}

	/**
	 * Places 1..6 score 8, 6, 4, 3, 2 and 1; any other value scores 0.
	 */
	public static int pointsForPlace(int place) {
		if (place == 1) {
			return 8;
		} else if (place == 2) {
			return 6;
		} else if (place == 3) {
			return 4;
		} else if (place == 4) {
			return 3;
		} else if (place == 5) {
			return 2;
		} else {
			return place != 6 ? 0 : 1;
		}
	}

	public static void onPickupTaken(int slot) {
		int i = pickupActors.length;

		while (--i >= 0) {
			if (pickupActors[i] == slot) {
				pickupActors[i] = -1;
			}
		}
	}

	/**
	 * Finishes cars still racing in place order, starting just after the places already taken, and
	 * times each one as the car one place ahead plus a random delay below 4000. Working in place
	 * order means the time of the car ahead has already been set.
	 */
	public static void finishRemainingCars() {
		int nextTier = 0;
		int i = racing.length;

		while (--i >= 0) {
			if (!racing[i]) {
				nextTier++;
			}
		}

		// With two cars already stopped this starts at place 3.
		nextTier++;

		for (; nextTier <= 6; nextTier++) {
			int slot = -1;

			i = 6;

			while (--i >= 0) {
				if (place[i] == nextTier) {
					slot = i;
					break;
				}
			}

			if (slot == -1 || !racing[slot]) {
				continue;
			}

			byte tier = place[slot];

			lap[slot] = 3;
			racing[slot] = false;

			if (mode == 4) {
				cupResults[slot][runningCupRace] = tier;
			}

			int bi = -1;

			for (int j = 0; j < 6; j++) {
				if (place[j] == tier - 1) {
					bi = j;
					break;
				}
			}

			raceTime[slot] = raceTime[bi] + Controller.nextRandom(4000);
		}
	}

	/**
	 * Stops every car still racing with its lap set to 3 and its race time cleared, except in mode
	 * 5, where slot 0's time is first stored for the current player. In modes 3 and 4 slot 0 is
	 * moved to first place by swapping places with the leader. In mode 4 the cup then moves to its
	 * next race.
	 */
	public static void forceFinish(boolean ended) {
		int length = racing.length;

		while (--length >= 0) {
			if (racing[length]) {
				lap[length] = 3;
				racing[length] = false;

				if (mode == 3 && length == 0) {
					int trackId = track % 4;

					if (place[0] != 1) {
						for (int i = 1; i < 6; i++) {
							if (place[i] == 1) {
								place[i] = place[0];
								place[0] = 1;
							}
						}
					}

					bestPlaces[area][trackId] = 1;

					StateMachine.saveProgress();
				} else if (mode == 4) {
					if (length == 0) {
						if (place[0] != 1) {
							for (int i = 1; i < 6; i++) {
								if (place[i] == 1) {
									place[i] = place[0];
									place[0] = 1;
								}
							}
						}

						cupResults[length][runningCupRace] = 1;
					} else {
						// Other cars keep their current place as their cup result.
						cupResults[length][runningCupRace] = place[length];
					}
				}

				if (length == 0 && mode == 5) {
					playerTimes[currentPlayer] = raceTime[length];
				}

				raceTime[length] = 0;
			}
		}

		if (mode == 4) {
			// Only the first four races load a track and engine class, but the count still reaches
			// 4 so finishCup can detect the end of the cup.
			if (++cupRace < 4) {
				track = cupTracks[cup][cupRace];
				engineClass = cupEngineClasses[cup][cupRace];

			}

			StateMachine.saveProgress();
		}
	}

	/**
	 * Icon 8 is never replaced by a later icon until init resets it to -1.
	 */
	public static void showStatusIcon(int slot, int icon) {
		if (statusIcon[slot] != 8) {
			statusIcon[slot] = icon;
			statusTimer[slot] = 2000;
		}
	}

	// Gives cars 1..5 random distinct drivers other than car 0's, drawn from a bit mask.
	public static void pickRivalDrivers() {
		// The mask starts with eight drivers, bits 0..7; after car 0's bit is cleared, 7 remain,
		// and each pick clears its bit and lowers the count. carDrivers[0] must be 0..7.
		int remaining = 7;
		int operative = 0xff;

		operative &= ~(1 << carDrivers[0]);

		for (int i = 1; i < 6; i++) {
			carDrivers[i] = (byte) (Util.pickRandomSetBit(operative, remaining--));
			operative &= ~(1 << carDrivers[i]);
		}
	}

	/**
	 * Tracks 0..3 map to area 0, tracks 4..7 to area 1, and anything else, such as 10, to area 2.
	 */
	public static int areaOf(int track) {
		if (track >= 0 && track <= 3) {
			return 0;
		} else if (track >= 4 && track <= 7) {

			return 1;
		} else {

			return 2;
		}
	}

	/**
	 * A cup race reads its lap count from cupLaps; every other race has 3 laps.
	 */
	public static int lapCount() {
		if (mode == 4) {
			return cupLaps[cup][runningCupRace];
		} else {
			return 3;
		}
	}

	/**
	 * Clears cup progress before saveProgress so the saved state holds no running cup, then resets
	 * the state stack and pushes state 7.
	 */
	public static void leaveCup() {
		cup = -1;
		cupRace = 0;
		runningCupRace = 0;

		int i = 6;

		while (--i >= 0) {
			int j = 4;

			while (--j >= 0) {
				cupResults[i][j] = 0;
			}
		}

		StateMachine.saveProgress();
		StateMachine.clearStack();

		Game.gameOver = true;

		StateMachine.pushState(7);
	}

	/**
	 * Acts only once all four races are done, standing is for slot 0, and only a top-three finish
	 * records a best standing and unlocks the next cup. Past the last cup, cup stays at 8 and
	 * overflowCount increments.
	 */
	public static void finishCup() {
		if (cup < 9 && cupRace >= 4) {
			int standing = cupStanding(0);

			if (standing <= 3) {
				if (cupBestStanding[cup] > 0) {
					cupBestStanding[cup] = Util.min(standing, cupBestStanding[cup]);
				} else {
					cupBestStanding[cup] = standing;
				}
			}

			if (standing > 3) {
				return;
			}

			if (++cup < 9) {
				Util.jumpTo(cupCursor, cup);

				if (!cupUnlocked[cup]) {
					Game.unlockNews = true;
				}

				cupUnlocked[cup] = true;
			} else {
				overflowCount++;
				cup--;
			}
		}
	}
}
