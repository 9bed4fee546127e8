public final class Campaign {
	public static final byte[][] slotTable = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 }, { 1, 3, 6, 8 },
			{ 2, 6, 7, 10 }, { 0, 4, 5, 11 }, { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 } };

	// Values returned by currentDuration, per level and step.
	private static byte[][] slotDurations = { { 3, 3, 3, 3 }, { 3, 3, 3, 3 }, { 3, 3, 3, 3 }, { 5, 5, 5, 5 },
			{ 4, 3, 3, 3 }, { 10, 10, 10, 10 }, { 5, 5, 5, 5 }, { 5, 5, 5, 5 }, { 5, 5, 5, 5 } };

	public static final byte[][] slotLevels = { { 0, 0, 0, 0 }, { 0, 0, 0, 1 }, { 0, 0, 1, 1 }, { 1, 1, 1, 1 },
			{ 1, 1, 1, 2 }, { 1, 1, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 } };

	public static boolean needsRefresh;
	public static int phase;
	public static int levelBucket;
	public static int stage;
	public static int stageLevel;
	public static boolean[] slotActive = new boolean[3];

	public static boolean[] levelUnlocked = new boolean[9];
	public static int levelIndex = -1;
	public static int stepIndex;
	public static byte[] savedSlots = new byte[6];

	public static int historyIndex;
	public static int[][] completionTimes = new int[3][4];
	public static int[][] bestTimes = new int[3][4];
	public static int[][] slotHistory = new int[6][4];
	public static int[] levelBestScore = new int[9];
	public static int selectedSlot;

	public static int slotCount;
	public static byte[] slotTier = new byte[6];
	public static int[] slotScore = new int[6];
	public static int pendingCount;

	public static int overflowCount;
	public static int[] startCounts = ObfuscatedUiState.newCursor(3);
	public static int[] levelCounts = ObfuscatedUiState.newCursor(9);
	public static int[] endCounts = ObfuscatedUiState.newCursor(3);
	public static int[] roundCounts = ObfuscatedUiState.newCursor(12);
	public static int[] ticksA = ObfuscatedUiState.newWrappingCursor(8);
	public static int[] ticksB = ObfuscatedUiState.newWrappingCursor(9);
	public static int[] slotOrder = new int[6];
	public static byte[] slotGroup = new byte[6];
	public static byte[] slotSpeed = new byte[6];
	public static int[][] slotRange = new int[6][2];
	public static int[][] slotRangeB = new int[6][2];
	public static byte[] slotKind = new byte[6];
	public static int[] slotTimer = new int[6];
	public static int[] slotCooldown = new int[6];
	public static int[][] slotPath = new int[6][2];
	public static int[] slotDelay = new int[6];
	public static byte[] slotLevelIdx = new byte[6];
	public static int[] slotAnchor = new int[6];
	public static int[] slotTarget = new int[6];
	public static int[] slotRest = new int[6];
	public static int[] slotWait = new int[6];
	public static int[] slotDistance = new int[6];
	public static byte[] slotRole = new byte[6];
	public static byte[] slotNode = new byte[6];
	public static int[][] slotTrail = new int[6][16];
	public static byte[] slotRank = new byte[6];
	public static int[] slotMoney = new int[6];
	public static byte[] slotTierLevel = new byte[6];
	public static boolean[] slotIdle = new boolean[6];
	public static int[] slotBonus = new int[6];
	public static int[] slotKills = new int[6];
	public static int[] nodeLast;
	public static int[] nodeOwner;
	public static int[] slotFrozen = new int[6];
	public static int[] slotStunned = new int[6];
	public static int pathCount;
	private static int[] scratchVec = new int[3];

	public static void init() {
		slotActive[0] = true;
		levelUnlocked[0] = true;

		int length;

		if (phase == 4) {
			if (levelIndex != -1) {
				stage = slotTable[levelIndex][stepIndex];
			} else {
				stage = 0;
			}

			levelBucket = bucketOf(stage);
			length = 6;
			while (--length >= 0) {
				slotLevelIdx[length] = savedSlots[length];
			}
		} else if (phase == 5) {
			slotLevelIdx[0] = slotTier[selectedSlot];
			shuffleLevels();
		}

		length = 6;

		while (--length >= 0) {
			slotDistance[length] = 10000;
			slotRank[length] = -1;
			slotNode[length] = -1;
			slotTarget[length] = -1;
			slotMoney[length] = 0;
			needsRefresh = false;

			slotRole[length] = 0;
			slotIdle[length] = false;
			slotRest[length] = 0;
			slotFrozen[length] = 0;
			slotStunned[length] = 0;
			slotKills[length] = 0;
			slotWait[length] = 0;
			slotSpeed[length] = 1;
			slotTimer[length] = -1;
			slotCooldown[length] = 0;
			slotOrder[length] = -1;
		}

		boolean[] tmpBits = new boolean[6];

		int next;

		// Random distinct order values for slots 1..5; slot 0 and collisions
		// are filled with the lowest free values afterwards.
		for (length = 6; --length >= 0;) {
			next = Controller.nextRandom(6);

			if (length == 0 || tmpBits[(byte) (next)]) {
				continue;
			}

			slotOrder[length] = next;
			tmpBits[next] = true;
		}

		for (length = 6; --length >= 0;) {
			if (slotOrder[length] == -1) {

				for (next = 0; tmpBits[(byte) (next)] && next <= 5; next++) {
				}

				if (next > 5) {
					break;
				}

				slotOrder[length] = next;
				tmpBits[next] = true;
			}
		}

		Game.loadSpawnPoints();

		nodeLast = new int[Game.spawnCount];
		nodeOwner = new int[Game.spawnCount];

		length = Game.spawnCount;

		while (--length >= 0) {
			nodeOwner[length] = -1;
		}
	}

	public static void resetCounters() {
		ObfuscatedUiState.jumpTo(startCounts, 0);
		ObfuscatedUiState.jumpTo(ticksA, 0);
		ObfuscatedUiState.jumpTo(endCounts, 0);
		ObfuscatedUiState.jumpTo(roundCounts, 0);
		ObfuscatedUiState.jumpTo(levelCounts, 0);
		ObfuscatedUiState.jumpTo(ticksB, 8);
	}

	public static void startLevel(int slot) {
		slotCount = slot;
		selectedSlot = 0;

		while (--slot >= 0) {
			slotScore[slot] = 0;
		}
	}

	public static void beginTurn() {
		int i = 6;

		while (--i >= 0) {
			slotIdle[i] = true;
		}

		Game.finishCount = 0;
		historyIndex = stepIndex;
	}

	public static int computeRank(int slot) {
		if (!slotIdle[slot] && !Hud.finished) {
			return slotTierLevel[slot];
		}

		int currentNode = slotNode[slot];
		int ci;

		if ((ci = currentNode + 1) == Track.checkpointCount) {
			ci = 0;
		}

		if (currentNode == -1) {
			currentNode = Track.checkpointCount - 1;
		}

		int pos = nodeDistance(slot, ci);
		byte pr = slotRank[slot];
		int count = 0;

		// Count other actors of kind 17 that are ahead on lap, segment or
		// distance to the next segment.
		for (int i = SpritePool.nodeCount; --i >= 0;) {
			Actor actor = SpritePool.get(i);
			int o = actor.kind;

			if (o == 17 && i != slot) {
				int on = slotNode[i];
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

				if (((or = slotRank[i]) > pr) || (or == pr && on > currentNode)
						|| (or == pr && onx == ci && nodeDistance(i, onx) < pos)) {
					count++;
				}
			}
		}

		return count + 1;
	}

	private static int nodeDistance(int slot, int node) {
		int[][] seg = Track.checkpoints[node];
		int cx = seg[0][0] + seg[1][0] >> 1;
		int cy = seg[0][1] + seg[1][1] >> 1;
		int[] pos = SpritePool.get(slot).position;

		return Geometry.distance(pos[0], pos[1], cx, cy);
	}

	public static boolean allSettled() {
		int i = slotIdle.length;

		while (--i >= 0) {
			if (slotIdle[i] || slotRank[i] < 3) {
				return false;
			}
		}

		return true;
	}

	public static int randomSide() {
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

	public static int randomSpeed() {
		return 1638 + Controller.nextRandom(5) * 1638 / 5;
	}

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
			return ObfuscatedUiState.max(best, second);
		}
	}

	public static int nextNode(int node) {
		int next;

		if ((next = node + 1) >= Track.waypointCount) {
			return 0;
		}

		return next;
	}

	public static void resetSlot(int slot) {
		slotDistance[slot] = 0;
		slotWait[slot] = 4000;
	}

	public static int randomDelay() {
		return ObfuscatedUiState.mulFixed(655, 8192);
	}

	public static void applyEvent(Actor actor, int type) {
		int slot = actor.slot;

		int[] pos;

		slotStunned[slot] = 0;
		slotRest[slot] = 0;
		slotFrozen[slot] = 0;

		pos = actor.position;

		if (type == 0) {
			int lvl;

			if ((lvl = slotTierLevel[actor.slot]) == 1) {
				lvl = Controller.nextRandom(5) + 2;
			} else {
				lvl = Controller.nextRandom(lvl - 1) + 1;
			}

			int bestSlot = 6;
			int bestScore = 0;

			while (--bestSlot >= 0) {
				if (slotTierLevel[bestSlot] == lvl) {
					bestScore = bestSlot;
					break;
				}
			}

			int[] vel = actor.dir;

			int matchedSlot = bestScore;
			int node;

			if ((node = nearestNode(pos[0], pos[1])) >= Track.waypointCount) {
				node = 0;
			}

			if (actor.slot != 0) {
				node = actor.state[0];
			}

			Game.spawnTurret(1, actor.slot, matchedSlot, node, pos[0], pos[1], pos[2], vel[0], vel[1], vel[2]);
		} else if (type == 4) {
			int[] rot = actor.vel;
			int[] vel = actor.dir;
			int node = nearestNode(pos[0], pos[1]);
			scratchVec[0] = actor.dir[0];
			scratchVec[1] = actor.dir[1];
			scratchVec[2] = actor.dir[2];

			ObfuscatedUiState.normalizeVec3(scratchVec);
			ObfuscatedUiState.scaleVec3(scratchVec, 26212);

			if (actor.slot != 0) {
				node = actor.state[0];
			} else {
				node += 2;

				if (node > Track.waypointCount - 1) {
					node -= Track.waypointCount;
				}
			}

			Game.spawnBullet(0, node, pos[0] + scratchVec[0], pos[1] + scratchVec[1], pos[2] + scratchVec[2], rot[0],
					rot[1], rot[2], vel[0], vel[1], vel[2], 3000);
		} else if (type == 1) {
			slotRest[slot] = 15000;
		} else if (type == 2) {
			int[] vel = actor.dir;
			scratchVec[0] = actor.dir[0];
			scratchVec[1] = actor.dir[1];

			ObfuscatedUiState.normalizeVec(scratchVec);
			ObfuscatedUiState.scaleInPlace(scratchVec, 0);
			ObfuscatedUiState.addInPlace(scratchVec, actor.position);

			int node;

			node = nearestNode(pos[0], pos[1]);

			if (actor.slot != 0) {
				node = actor.state[0];
			}

			int trailColor = ObfuscatedUiState.floorMod(node + 8, Track.waypointCount - 1);

			Game.spawnTank(node, trailColor, scratchVec[0], scratchVec[1], actor.position[2], vel[0], vel[1], vel[2],
					500);
		} else if (type == 3) {
			scratchVec[0] = actor.dir[0];
			scratchVec[1] = actor.dir[1];

			ObfuscatedUiState.normalizeVec(scratchVec);
			ObfuscatedUiState.scaleInPlace(scratchVec, 0);
			ObfuscatedUiState.addInPlace(scratchVec, actor.position);
			Game.spawnSmoke(scratchVec[0], scratchVec[1], actor.position[2], 400);
		} else if (type == 5) {
			slotFrozen[slot] = 10000;
			actor.state[0] = nearestNode(pos[0], pos[1]);
		} else if (type == 6) {
			slotStunned[slot] = 10000;
		}

		slotTarget[slot] = -1;
	}

	public static int getRank(int slot) {
		if (getTotalScore(slot) == 0) {
			return slot + 1;
		}

		int score = getTotalScore(slot);
		int rank = 1;
		int i = 6;

		while (--i >= 0) {
			if (i != slot && getTotalScore(i) > score) {
				rank++;
			}
		}

		return rank;
	}

	public static int getScoreRank(int slot) {
		int score;

		if ((score = slotScore[slot]) == 0) {
			return slot + 1;
		}

		int rank = 1;

		for (int i = Campaign.slotCount; --i >= 0;) {
			if (i != slot && (score = slotScore[i]) > 0 && score < slotScore[slot]) {
				rank++;
			}
		}

		return rank;
	}

	public static int getTotalScore(int slot) {
		int total = 0;

		for (int i = 0; i <= stepIndex && i < 4; i++) {
			total += scoreForTier(slotHistory[slot][i]);
		}

		return total;
	}

	public static int scoreForTier(int tier) {
		if (tier == 1) {
			return 8;
		} else if (tier == 2) {
			return 6;
		} else if (tier == 3) {
			return 4;
		} else if (tier == 4) {
			return 3;
		} else if (tier == 5) {
			return 2;
		} else {
			return tier != 6 ? 0 : 1;
		}
	}

	public static void clearSlot(int slot) {
		int i = nodeOwner.length;

		while (--i >= 0) {
			if (nodeOwner[i] == slot) {
				nodeOwner[i] = -1;
			}
		}
	}

	public static void promoteWaiting() {
		int nextTier = 0;
		int i = slotIdle.length;

		while (--i >= 0) {
			if (!slotIdle[i]) {
				nextTier++;
			}
		}

		nextTier++;

		for (; nextTier <= 6; nextTier++) {
			int slot = -1;

			i = 6;

			while (--i >= 0) {
				if (slotTierLevel[i] == nextTier) {
					slot = i;
					break;
				}
			}

			if (slot == -1 || !slotIdle[slot]) {
				continue;
			}

			byte tier = slotTierLevel[slot];

			slotRank[slot] = 3;
			slotIdle[slot] = false;

			if (phase == 4) {
				slotHistory[slot][historyIndex] = tier;
			}

			int bi = -1;

			for (int j = 0; j < 6; j++) {
				if (slotTierLevel[j] == tier - 1) {
					bi = j;
					break;
				}
			}

			slotMoney[slot] = slotMoney[bi] + Controller.nextRandom(4000);
		}
	}

	public static void finishStep(boolean ended) {
		int length = slotIdle.length;

		while (--length >= 0) {
			if (slotIdle[length]) {
				slotRank[length] = 3;
				slotIdle[length] = false;

				if (phase == 3 && length == 0) {
					int slot = stage % 4;

					if (slotTierLevel[0] != 1) {
						for (int i = 1; i < 6; i++) {
							if (slotTierLevel[i] == 1) {
								slotTierLevel[i] = slotTierLevel[0];
								slotTierLevel[0] = (byte) (1);
							}
						}
					}

					completionTimes[levelBucket][slot] = 1;

					StateMachine.saveSaveData();
				} else if (phase == 4) {
					if (length == 0) {
						if (slotTierLevel[0] != 1) {
							for (int i = 1; i < 6; i++) {
								if (slotTierLevel[i] == 1) {
									slotTierLevel[i] = slotTierLevel[0];
									slotTierLevel[0] = (byte) (1);
								}
							}
						}

						slotHistory[length][historyIndex] = 1;
					} else {
						slotHistory[length][historyIndex] = slotTierLevel[length];
					}
				}

				if (length == 0 && phase == 5) {
					slotScore[selectedSlot] = slotMoney[length];
				}

				slotMoney[length] = 0;
			}
		}

		if (phase == 4) {
			if (++stepIndex < 4) {
				stage = slotTable[levelIndex][stepIndex];
				stageLevel = slotLevels[levelIndex][stepIndex];

			}

			StateMachine.saveSaveData();
		}
	}

	public static void setCooldown(int slot, int tankCount) {
		if (slotTimer[slot] != 8) {
			slotTimer[slot] = tankCount;
			slotCooldown[slot] = 2000;
		}
	}

	// Fills slots 1..5 with the values not yet used, drawn from a bit mask.
	public static void shuffleLevels() {
		int remaining = 7;
		int operative = 0xff;

		operative &= ~(1 << slotLevelIdx[0]);

		for (int i = 1; i < 6; i++) {
			slotLevelIdx[i] = (byte) (ObfuscatedUiState.pickSetBit(operative, remaining--));
			operative &= ~(1 << slotLevelIdx[i]);
		}
	}

	public static int bucketOf(int stage) {
		if (stage >= 0 && stage <= 3) {
			return 0;
		} else if (stage >= 4 && stage <= 7) {

			return 1;
		} else {

			return 2;
		}
	}

	public static int currentDuration() {
		if (phase == 4) {
			return slotDurations[levelIndex][historyIndex];
		} else {
			return 3;
		}
	}

	public static void resetLevel() {
		levelIndex = -1;
		stepIndex = 0;
		historyIndex = 0;

		int i = 6;

		while (--i >= 0) {
			int j = 4;

			while (--j >= 0) {
				slotHistory[i][j] = 0;
			}
		}

		StateMachine.saveSaveData();
		StateMachine.clearStack();

		Game.gameOver = true;

		StateMachine.pushState(7);
	}

	public static void advanceLevel() {
		if (levelIndex < 9 && stepIndex >= 4) {
			int score = getRank(0);

			if (score <= 3) {
				if (levelBestScore[levelIndex] > 0) {
					levelBestScore[levelIndex] = ObfuscatedUiState.min(score, levelBestScore[levelIndex]);
				} else {
					levelBestScore[levelIndex] = score;
				}
			}

			if (score > 3) {
				return;
			}

			if (++levelIndex < 9) {
				ObfuscatedUiState.jumpTo(levelCounts, levelIndex);

				if (!levelUnlocked[levelIndex]) {
					Game.menuOpen = true;
				}

				levelUnlocked[levelIndex] = true;
			} else {
				overflowCount++;
				levelIndex--;
			}
		}
	}
}
