/**
 * Drives computer cars in six slots. chooseAction scores four actions per car: follow its
 * waypoint, head for an entity of kind 21, head for a rival of kind 17, or use turbo or a weapon.
 * updateSteering turns the car toward the chosen target and sets its throttle, and action 3 fires
 * instead. Each score is scaled by a per-car memory that decayActionScores lowers while an action
 * is held and raises for the others. updateSkills sets Race.skill from rank, engine class and
 * timing gap to the car in Race.carIds[0]. The scratch vectors are shared statics that each call
 * overwrites.
 */
public final class UnitAi {
    /**
     * Per-slot weights: column 0 scales action 1, column 2 scales action 2, and column 1 scales
     * action 3 while turbo is not charged.
     */
    private static byte[][] actionWeights = {
        {1, 2, 3}, {3, 2, 1}, {3, 4, 5}, {3, 5, 1},
        {5, 5, 1}, {2, 4, 5}, {3, 2, 1}, {3, 1, 2}
    };

    /**
     * Indexed by Race.skillRank and Race.engineClass respectively; updateSkills multiplies one
     * entry from each to get a car's base skill.
     */
    private static short[] skillByRank = {89, 112, 133, 153, 179, 204};
    private static short[] skillByEngineClass = {128, 192, 256};
    public static final short[] topSpeeds = {217, 256, 294};
    /**
     * Chosen action per car: 0 follows the waypoint, 1 and 2 head for the SpritePool index in
     * targetIndex, and 3 uses turbo or a weapon.
     */
    private static int[] currentAction = new int[6];
    private static int[] targetIndex = new int[6];
    /**
     * Memory multiplier per car and action. It starts at 1000000 and is reset to that value on a
     * switch, the abandoned action's value is halved, and decay moves each value by 20.
     */
    private static int[][] actionScores = new int[6][4];
    /**
     * These scratch vectors are shared by every method, so their contents are valid only within a
     * single call.
     */
    private static int[] moveDelta = new int[2];
    private static int[] obstacleDelta = new int[2];
    private static int[] tempVector = new int[2];
    private static int[] steerDir = new int[3];
    private static int[] offsetVector = new int[2];
    private static int[] otherOffsetVector = new int[2];
    private static int[] unitDir = new int[2];
    private static int[] actionUtility = new int[4];
    /** The utility of each car's current action, from its last chooseAction. */
    private static int[] currentUtility = new int[6];
    /**
     * Per action: [0] holds the base score and [1] holds the SpritePool index of the target, which
     * is used by actions 1 and 2.
     */
    private static int[][] actionCandidates = new int[4][2];

    /**
     * Puts every car back on waypoint following with full memory; targetIndex and currentUtility
     * keep their old values.
     */
    public static void init() {
        for (int i = 0; i < 6; i++) {
            currentAction[i] = 0;
            for (int j = 0; j < 4; j++) actionScores[i][j] = 1000000;
        }
    }

    /**
     * Builds the car's target from its current action, turns the heading toward it, with an extra
     * swerve near obstacles, and then sets the throttle. Action 3 fires turbo or the current
     * weapon and reruns chooseAction for all cars, without steering or setting the throttle this
     * call.
     */
    public static void updateSteering(Actor entity) {
        int slot = entity.slot;
        int[] pos = entity.position;
        int[] vel = entity.vel;
        int speed = Util.vec3Length(vel);
        int target;
        // Actions 1 and 2 both steer straight at the position of the entity stored in targetIndex.
        switch (currentAction[slot]) {
            case 0:
                target = entity.state[0];
                moveDelta[0] = Track.waypoints[target][0];
                moveDelta[1] = Track.waypoints[target][1];
                break;
            case 1:
                Actor targetEntity = SpritePool.get(targetIndex[slot]);
                moveDelta[0] = targetEntity.position[0];
                moveDelta[1] = targetEntity.position[1];
                break;
            case 2:
                Actor targetEntity2 = SpritePool.get(targetIndex[slot]);
                moveDelta[0] = targetEntity2.position[0];
                moveDelta[1] = targetEntity2.position[1];
                break;
            case 3:
                if (Race.racing[slot]) {
                    if (Race.turboCharge[slot] >= 10000) {
                        Race.startTurbo(slot);
                    } else {
                        Race.useWeapon(entity, Race.weapon[slot]);
                    }
                    chooseAction();
                }
                return;
        }

        // Turns the target position into an offset from the car.
        moveDelta[0] -= pos[0];
        moveDelta[1] -= pos[1];
        steerDir[0] = entity.dir[0];
        steerDir[1] = entity.dir[1];
        steerDir[2] = entity.dir[2];

        // Steering happens only when the car is fast, not spinning much and not on a slope;
        // otherwise the heading stays as it is, but the throttle is still set.
        if (speed > 245 && Util.abs(entity.spin) < 327 && !Game.isOnSlope(entity)) {
            tempVector[0] = moveDelta[0];
            tempVector[1] = moveDelta[1];
            Util.rotateRight(tempVector);
            int turnRate = 0;
            if (entity.isAirborne()) {
                turnRate = 40;
            } else {
                // The dot product divided by the product of the lengths is the cosine, so this is
                // the angle between the heading and the target. Turning starts only past 819.
                int angleCheck = Util.acosFixed(Util.divFixed(Util.dotProduct(steerDir, moveDelta),
                        Util.mulFixed(Util.vectorLength(steerDir), Util.vectorLength(moveDelta))));
                if (Util.abs(angleCheck) > 819) {
                    turnRate = Game.easeAngle(Race.skill[slot]);
                }
            }
            if (Util.dotProduct(tempVector, steerDir) > 0) turnRate = -turnRate;
            if (!entity.isAirborne()) {
                // 5147 marks that no obstacle was found. It qualifies rivals of kind 17 that are
                // ramming or while this car boosts, and entities of kinds 20 and 33, within 12288.
                int obstacleAngle = 5147;
                for (int j = SpritePool.nodeCount; --j >= 0;) {
                    Actor e = SpritePool.get(j);
                    if (((e.kind == 17 && (Race.ramTimer[e.slot] > 0 || Game.isBoosting(entity))) || e.kind == 20 || e.kind == 33) && Geometry.isNear(e.position[0], e.position[1], pos[0], pos[1], 12288)) {
                        obstacleDelta[0] = e.position[0] - pos[0];
                        obstacleDelta[1] = e.position[1] - pos[1];
                        int angle = Util.acosFixed(Util.divFixed(Util.dotProduct(entity.dir, obstacleDelta),
                                Util.mulFixed(Util.vectorLength(entity.dir), Util.vectorLength(obstacleDelta))));
                        if (angle < obstacleAngle) obstacleAngle = angle;
                    }
                }
                // extra swerve away from a nearby obstacle; its sign is chosen independently of the base turn
                int avoidTurn = 0;
                // obstacleDelta still holds the offset of the last qualifying entity in the loop,
                // and that offset sets the swerve direction.
                if (obstacleAngle < 5147) {
                    avoidTurn = Race.avoidTurnAngle();
                    tempVector[0] = moveDelta[0];
                    tempVector[1] = moveDelta[1];
                    Util.rotateRight(tempVector);
                    if (Util.dotProduct(tempVector, obstacleDelta) > 0) avoidTurn = -avoidTurn;
                }
                turnRate += avoidTurn;
            }

            // Only x and y are written back, so dir[2] keeps its old value.
            Util.rotateVec(steerDir, turnRate);
            Util.normalizeVec(steerDir);
            entity.dir[0] = steerDir[0];
            entity.dir[1] = steerDir[1];
        }
        // A car that is not racing gets throttle 1. A racing car gets -1 only when grounded and
        // not spinning much; otherwise its throttle stays unchanged.
        if (!Race.racing[slot]) {
            Race.throttle[slot] = 1;
            return;
        }
        if (!entity.isAirborne() && Util.abs(entity.spin) < 327) {
            Race.throttle[slot] = -1;
        }
    }

    /**
     * Aims at entity.target[0] when it shares this car's waypoint, otherwise at this car's
     * waypoint. Past 819 it turns by a fixed 819 toward that side, and the throttle is never
     * touched.
     */
    public static void steerTowardTarget(Actor entity) {
        int[] pos = entity.position;
        int[] vel = entity.vel;
        int speed = Util.vec3Length(vel);
        Actor targetEntity = SpritePool.get(entity.target[0]);
        if (targetEntity.state[0] == entity.state[0]) {
            moveDelta[0] = targetEntity.position[0] - pos[0];
            moveDelta[1] = targetEntity.position[1] - pos[1];
        } else {
            moveDelta[0] = Track.waypoints[entity.state[0]][0] - pos[0];
            moveDelta[1] = Track.waypoints[entity.state[0]][1] - pos[1];
        }
        steerDir[0] = entity.dir[0];
        steerDir[1] = entity.dir[1];
        steerDir[2] = entity.dir[2];
        if (speed > 245) {
            int angle = Util.acosFixed(Util.divFixed(Util.dotProduct(steerDir, moveDelta),
                    Util.mulFixed(Util.vectorLength(steerDir), Util.vectorLength(moveDelta))));
            if (Util.abs(angle) > 819) {
                Util.rotateRight(moveDelta);
                int turnRate = 819;
                if (Util.dotProduct(moveDelta, steerDir) > 0) turnRate = -turnRate;
                Util.rotateVec(steerDir, turnRate);
                Util.normalizeVec(steerDir);
                entity.dir[0] = steerDir[0];
                entity.dir[1] = steerDir[1];
            }
        }
    }

    /**
     * Uses the same fixed 819 turn as steerTowardTarget, but aims at the waypoint; only entities
     * of kind 17 also get the throttle rule that updateSteering uses.
     */
    public static void steerToWaypoint(Actor entity) {
        int[] pos = entity.position;
        int[] vel = entity.vel;
        int speed = Util.vec3Length(vel);
        int target = entity.state[0];
        moveDelta[0] = Track.waypoints[target][0] - pos[0];
        moveDelta[1] = Track.waypoints[target][1] - pos[1];
        steerDir[0] = entity.dir[0];
        steerDir[1] = entity.dir[1];
        steerDir[2] = entity.dir[2];
        if (speed > 245) {
            int angle = Util.acosFixed(Util.divFixed(Util.dotProduct(steerDir, moveDelta),
                    Util.mulFixed(Util.vectorLength(steerDir), Util.vectorLength(moveDelta))));
            if (Util.abs(angle) > 819) {
                Util.rotateRight(moveDelta);
                int turnRate = 819;
                if (Util.dotProduct(moveDelta, steerDir) > 0) turnRate = -turnRate;
                Util.rotateVec(steerDir, turnRate);
                Util.normalizeVec(steerDir);
                entity.dir[0] = steerDir[0];
                entity.dir[1] = steerDir[1];
            }
        }
        if (entity.kind == 17) {
            int slot = entity.slot;
            if (!Race.racing[slot]) {
                Race.throttle[slot] = 1;
                return;
            }
            if (!entity.isAirborne() && Util.abs(entity.spin) < 327) Race.throttle[slot] = -1;
        }
    }

    /**
     * Sets Race.skill for every car except the one in Race.carIds[0], starting from rank and
     * engine class and then adjusting for the timing gap to that reference car.
     */
    public static void updateSkills() {
        for (int s = 0; s < 6; s++) {
            int target;
            if ((target = Race.carIds[s]) == Race.carIds[0]) continue;
            int[] anchor = Race.skill;
            Actor entity = SpritePool.get(target);
            byte slot = Race.carIds[entity.slot];
            int score = Util.mulFixed(skillByRank[Race.skillRank[slot]] << 5, skillByEngineClass[Race.engineClass] << 5);
            byte lap = Race.lap[slot];
            if (lap >= 0) {
                byte group = Race.carIds[0];
                byte playerLap = Race.lap[group];

                int segment = Race.lastCheckpoint[slot];
                // A last checkpoint of -1 is treated as the final checkpoint; a stored time of 0
                // means not recorded, and then no gap is applied.
                if (segment == -1) segment = Track.checkpointCount - 1;
                int groupSegment = Race.lastCheckpoint[group];
                if (groupSegment == -1) groupSegment = Track.checkpointCount - 1;
                int thisTrail;
                int sourceTrail;
                if ((thisTrail = Race.checkpointTimes[slot][segment]) != 0 && (sourceTrail = Race.checkpointTimes[group][segment]) != 0) {
                    // When the reference car is not ahead, the skill drops by the gap at the
                    // reference car's checkpoint. Otherwise it rises by how much later this car
                    // reached its own checkpoint: 3000 later adds 819.
                    if (playerLap <= lap && (playerLap != lap || groupSegment <= segment)) {
                        int thisTrailAtGroup = Race.checkpointTimes[slot][groupSegment];
                        int sourceTrailAtGroup = Race.checkpointTimes[group][groupSegment];
                        if (thisTrailAtGroup != 0 && sourceTrailAtGroup != 0) {
                            score -= (sourceTrailAtGroup - thisTrailAtGroup) * 819 / 3000;
                        }
                    } else {
                        score += (thisTrail - sourceTrail) * 819 / 3000;
                    }
                }
                // Shift binds more loosely than minus, so this is ((94 + rank) << 13) / 100: rank
                // 0 gives 7700 and rank 5 gives 8110.
                int maxScore = (100 - (6 - Race.skillRank[slot]) << 13) / 100;
                // A gap of more than one lap skips the clamp: the maximum when the reference car
                // is further ahead, the minimum when it is further behind.
                if (playerLap > lap + 1) {
                    score = maxScore;
                } else {
                    // This is (rank << 14) / 100: rank 0 gives 0 and rank 5 gives 819. A car with
                    // a negative lap keeps the raw, unclamped score.
                    int minScore = (Race.skillRank[slot] << 13 << 1) / 100;
                    if (playerLap < lap - 1) {
                        score = minScore;
                    } else {
                        score = Util.clampInt(score, minScore, maxScore);
                    }
                }
            }
            anchor[target] = score;
        }
    }

    /**
     * For every car except the reference car, it fills the four candidate scores, weights each one
     * by slot and memory, and picks the highest. On a tie the lower action number wins, because
     * the comparison is strict.
     */
    public static void chooseAction() {
        for (int i = 0; i < 6; i++) {
            int group;
            if ((group = Race.carIds[i]) == Race.carIds[0]) continue;
            Actor entity = SpritePool.get(group);

            // candidate 0: follow the waypoint
            int[] carPos = entity.position;
            int[] target = Track.waypoints[entity.state[0]];
            moveDelta[0] = target[0] - carPos[0];
            moveDelta[1] = target[1] - carPos[1];
            Util.normalizeVec(moveDelta);
            unitDir[0] = entity.dir[0];
            unitDir[1] = entity.dir[1];
            Util.normalizeVec(unitDir);
            int absDot = Util.abs(Util.dotProduct(moveDelta, unitDir));
            int dist;
            // Distances under 8192 count as 8192, which caps the waypoint score when the car is
            // right on top of it.
            if ((dist = Geometry.distance(target[0], target[1], carPos[0], carPos[1])) < 8192) dist = 8192;
            actionCandidates[0][0] = Util.divFixed((absDot + 2) * 10, dist);

            // candidate 1: best entity of kind 21 ahead
            int otherScore = 0;
            actionCandidates[1][0] = 0;
            actionCandidates[1][1] = 0;
            for (int j = SpritePool.nodeCount; --j >= 0;) {
                Actor other;
                if ((other = SpritePool.get(j)).kind == 21) {
                    int[] otherPos = other.position;
                    offsetVector[0] = otherPos[0] - carPos[0];
                    offsetVector[1] = otherPos[1] - carPos[1];
                    Util.normalizeVec(offsetVector);
                    unitDir[0] = entity.dir[0];
                    unitDir[1] = entity.dir[1];
                    Util.normalizeVec(unitDir);
                    int score;
                    // Only a score greater than 0 is kept, so with no entity of kind 21 ahead the
                    // candidate stays at score 0 and index 0.
                    if ((score = Util.mulFixed(327, Util.divFixed(Util.dotProduct(offsetVector, unitDir) + 2,
                            Geometry.distance(otherPos[0], otherPos[1], carPos[0], carPos[1])))) > otherScore) {
                        actionCandidates[1][0] = score;
                        actionCandidates[1][1] = j;
                        otherScore = score;
                    }
                }
            }

            // candidate 2: best rival of kind 17 ahead
            if (!Game.isOnRoad(entity)) {
                actionCandidates[2][0] = 0;
            } else {
                actionCandidates[2][0] = 0;
                otherScore = 0;
                for (int j = SpritePool.nodeCount; --j >= 0;) {
                    Actor other;
                    if ((other = SpritePool.get(j)).kind == 17 && other.slot != entity.slot) {
                        int[] otherPos = other.position;
                        otherOffsetVector[0] = otherPos[0] - carPos[0];
                        otherOffsetVector[1] = otherPos[1] - carPos[1];
                        Util.normalizeVec(otherOffsetVector);
                        unitDir[0] = entity.dir[0];
                        unitDir[1] = entity.dir[1];
                        Util.normalizeVec(unitDir);
                        int score;
                        // Rivals score only while this car's own ramTimer is above zero and it is
                        // on the road; otherwise this candidate stays 0.
                        if (Race.ramTimer[entity.slot] > 0 && (score = Util.mulFixed(81, Util.divFixed(Util.dotProduct(otherOffsetVector, unitDir) + 2,
                                Geometry.distance(otherPos[0], otherPos[1], carPos[0], carPos[1])))) > otherScore) {
                            actionCandidates[2][0] = score;
                            actionCandidates[2][1] = j;
                            otherScore = score;
                        }
                    }
                }
            }

            computeActionBase(actionCandidates[3], entity);
            for (int a = 0; a < 4; a++) {
                int weight = 0;
                int slot = entity.slot;
                if (a == 0) {
                    weight = 10;
                } else if (a == 1) {
                    weight = actionWeights[slot][0];
                } else if (a == 2) {
                    weight = actionWeights[slot][2];
                } else if (a == 3) {
                    if (Race.turboCharge[slot] >= 10000) {
                        weight = Util.fromFixed(Race.skill[slot] * 5);
                    } else {
                        weight = actionWeights[slot][1];
                    }
                }

                // The memory scale divides by 1000, so a fresh memory of 1000000 multiplies the
                // weighted score by 1000.
                actionUtility[a] = weight * Util.fromFixed(actionCandidates[a][0]) * actionScores[group][a] / 1000;
            }

            int bestUtility = actionUtility[0];
            int bestAction = 0;
            for (int j = 1; j < 4; j++) {
                if (actionUtility[j] > bestUtility) {
                    bestUtility = actionUtility[j];
                    bestAction = j;
                }
            }

            int previousAction = currentAction[group];
            currentAction[group] = bestAction;
            currentUtility[group] = bestUtility;
            targetIndex[group] = actionCandidates[bestAction][1];
            // On a switch the abandoned action's memory is halved and the new one is reset.
            // Returning to the waypoint from action 1 or 2 re-picks the nearest node, because the
            // old waypoint may be stale.
            if (currentAction[group] != previousAction) {
                actionScores[group][previousAction] >>= 1;
                if (bestAction == 0 && (previousAction == 2 || previousAction == 1)) {
                    int[] entityPos = entity.position;
                    entity.state[0] = Race.nearestNode(entityPos[0], entityPos[1]);
                }
                actionScores[group][bestAction] = 1000000;
            }
        }
    }

    /**
     * Each call lowers the held action's memory by 20 and raises every other action's memory by
     * 20, with no bound, so after 50 calls a held action is 1000 lower and its rivals are 1000
     * higher.
     */
    public static void decayActionScores() {
        for (int i = 0; i < 6; i++) {
            int current = currentAction[i];
            int[] scores = actionScores[i];
            for (int a = 0; a < 4; a++) {
                if (current == a) {
                    scores[a] -= 20;
                } else {
                    scores[a] += 20;
                }
            }
        }
    }

    /**
     * Writes only out[0]. A charged turbo gives 73728 (9 × 8192). Listed weapons give 81920 (10 ×
     * 8192) while already in action 1, or 1 or 2 for weapon 1, and 8192 otherwise. Other weapons,
     * and weapon 3 off the road, give 0.
     */
    private static void computeActionBase(int[] out, Actor entity) {
        int slot = entity.slot;
        int weapon = Race.weapon[slot];
        int base = 0;
        if (Race.turboCharge[slot] >= 10000) {
            base = 73728;
        } else if (weapon == 0) {
            if (currentAction[slot] == 1) base = 81920;
            else base = 8192;
        } else if (weapon == 1) {
            if (currentAction[slot] == 1 || currentAction[slot] == 2) base = 81920;
            else base = 8192;
        } else if (weapon == 6) {
            if (currentAction[slot] == 1) base = 81920;
            else base = 8192;
        } else if (weapon == 3 && Game.isOnRoad(entity)) {
            if (currentAction[slot] == 1) base = 81920;
            else base = 8192;
        } else if (weapon == 4) {
            if (currentAction[slot] == 1) base = 81920;
            else base = 8192;
        } else if (weapon == 2) {
            if (currentAction[slot] == 1) base = 81920;
            else base = 8192;
        }
        out[0] = base;
    }

    /**
     * Overwrites the memory of action 3 from the current utility, a random term and the same
     * weight and base that chooseAction uses. Example: with currentUtility 0, baseScore 1 and base
     * 8192, trendScore is 0, so the result is 1000 × tempScore.
     */
    public static void updateActionMemory(Actor entity) {
        int slot = entity.slot;
        int baseScore;
        if (Race.turboCharge[slot] >= 10000) baseScore = Util.fromFixed(Race.skill[slot] * 5);
        else baseScore = actionWeights[slot][1];
        // A weight or base of 0 is raised to 1, because both are later used as divisors.
        if (baseScore == 0) baseScore = 1;
        computeActionBase(actionCandidates[3], entity);
        int tempScore = (5 - baseScore) * Controller.nextRandom(600);
        int relativeScale = actionCandidates[3][0];
        if (relativeScale == 0) relativeScale = 1;
        int currentScore = currentUtility[slot];
        int currentWeight = actionScores[slot][currentAction[slot]];
        int trendScore = currentScore / currentWeight;
        actionScores[slot][3] = 1000 * (currentScore + tempScore * (trendScore + baseScore * relativeScale)) / baseScore / relativeScale;
    }
}
