/**
 * Runs the race simulation: init loads the track, spawns six cars at start markers and one pickup
 * per stored spawn point, updateWorld advances every pooled actor by one step of 20 clock units,
 * and render draws tiles and HUD around a smoothed camera. Pool entry 0 and Race index 0 are
 * treated as the player throughout, by input handlers, camera and HUD. updateWorld runs fixed
 * passes in order: waypoint advance, per-kind motion, pairwise collisions, then checkpoints, laps
 * and timers, followed by clock-driven cleanup, camera, AI scheduling and player input last. The
 * static temp arrays are shared scratch reused by many methods, so none keeps a meaningful value
 * between calls. init only spawns pickups for points loadSpawnPoints has already stored.
 */
public final class Game
{

	// full turbo charge
	private static final int fullCharge = 10000;


	/**
	 * Filled by ContactList.get for each track contact in the car collision pass.
	 */
	private static final int[] tempEdgePoint = new int[2];
	private static final int[] tempEdgeNormal = new int[2];
	/**
	 * Camera centre in world units, set to car 0 at init and eased each tick toward a point ahead
	 * of the player; render derives the screen origin from it.
	 */
	public static int[] camPos = new int[3];
	/**
	 * Working copy of a heading, rotated by spin or by steering before being written back to dir.
	 */
	private static int[] tempHeading = new int[3];
	/**
	 * Centre-to-centre axis inside collide; collide also rebinds tempTangent to this same array
	 * and turns it in place into the perpendicular.
	 */
	private static int[] tempAxis = new int[3];
	/**
	 * Velocity projections of the two colliding actors onto the contact axis.
	 */
	private static int[] tempVelA = new int[3];
	private static int[] tempVelB = new int[3];
	private static int[] tempTangentDiff = new int[3];
	/**
	 * General scratch vector shared by collide, the apply* helpers, respawnAtBase and several tick
	 * passes; its contents only mean something within one step.
	 */
	private static int[] tempProj = new int[3];
	/**
	 * Second scratch vector, holding the ground normal in the car pass and a direction toward a
	 * mine in the mine push.
	 */
	private static int[] tempProjB = new int[3];
	/**
	 * Axis velocity changes for each actor, weighted by the other actor's share of the total mass.
	 */
	private static int[] tempImpA = new int[3];
	private static int[] tempImpB = new int[3];
	private static int[] tempTangent = new int[3];
	/**
	 * Per-actor velocity changes that collide adds to each actor's velocity after damping and push
	 * scaling.
	 */
	private static int[] tempPushA = new int[2];
	private static int[] tempPushB = new int[2];
	/**
	 * Look-ahead point the camera eases toward, built from the player's velocity.
	 */
	private static int[] tempCamOffset = new int[3];

	/**
	 * Advances by 20 per tick; periodic work keys off its multiples (500, 600, 1000, 2000, 3000,
	 * 5000).
	 */
	public static int raceClock;
	public static int lapCount;
	/**
	 * Set true by init and toggled by a debug key; while true and not braking, the player car
	 * thrusts forward on its own.
	 */
	private static boolean autoDrive;
	/**
	 * Built by Util.createDisplay from the current script line, its layout rect and an icon id.
	 */
	public static Object[] scriptDisplay;
	private static int[] scriptLayoutRect;
	public static String[] scriptLines;
	/**
	 * Index of the line showScriptLine displays; setScript resets it to 0.
	 */
	public static int scriptIndex;
	public static boolean lockedPicked;
	public static boolean unlockNews;
	public static boolean confirmingQuit;

	/**
	 * Number of rows of spawnPoints filled by loadSpawnPoints; also bounds the pickup spawn and
	 * respawn loops.
	 */
	public static int spawnCount;

	/**
	 * One x/y row per type-15 marker, so a track may hold at most 32 such markers.
	 */
	private static int[][] spawnPoints = new int[32][2];

	/**
	 * Pool index of each car in the order it completes its last lap, paired with its raceTime in
	 * finishTicks.
	 */
	private static byte[] finishOrder = new byte[6];
	private static int[] finishTicks = new int[6];
	/**
	 * Incremented before becoming a place, so the first finisher gets place 1.
	 */
	public static int finishCount;
	public static boolean gameOver;

	/**
	 * Builds a fresh race: loads the track and level, spawns the six cars, resets clock and laps,
	 * initialises Race, spawns pickups and starts the AI.
	 */
	public static void init() {
		SpritePool.reset();

		// Allocates fifty kind-1 actors between two pool resets before the level loads.
		for (int i = 0; i < 50; i++) {
			SpritePool.allocate(1, 0);
		}

		SpritePool.reset();

		Track.load(Race.track);

		// The area number picks which undefined objects are cleared and which level the map
		// renderer loads; Race.area is read from Race elsewhere.
		int area = Race.areaOf(Race.track);
		Track.clearUndefinedObjects(area);
		MapRenderer.loadLevel(area);

		TileRenderer.init();
		// The pool is reset just before car spawning, and the code after this reads pool entry 0
		// as the player car.
		SpritePool.reset();

		// Reused for every car; Track fills them anew on each iteration.
		int[] pos = new int[2];
		int[] dir = new int[2];

		// Spawn 6 cars at their assigned markers
		for (int i = 0; i < 6; i++) {
			// Cars 1 to 5 use the marker with their own index, car 0 uses marker 6, so marker 0 is
			// never used here.
			int mk = i;
			if (i == 0) mk = 6; // the first car uses marker 6
			Track.getStartPosition(pos, mk);
			Track.getStartDirection(dir);
			byte[] carIds = Race.carIds;
			{
				Actor actor;
				// Kind 17 is the car kind every pass of updateWorld tests for.
				actor = SpritePool.allocate(17, 0);
				actor.setState(0, 0);
				actor.position[0] = pos[0];
				actor.position[1] = pos[1];
				actor.position[2] = 0;
				actor.vel[0] = 0;
				actor.vel[1] = 0;
				actor.vel[2] = 0;
				actor.dir[0] = dir[0];
				actor.dir[1] = dir[1];
				actor.dir[2] = 0;

				// collide widens the radius by shifting left 5, so two cars touch within 158<<5 +
				// 158<<5 = 10112 units.
				actor.radius = 158; // collision radius
				actor.height = 4096; // collision height
				actor.mass = 1000; // car weight

				// Records the pool slot for race index i; respawnAtBase and isBoosting look
				// indices up through this table.
				carIds[i] = (byte)actor.slot;
			}
		}
		// The camera starts directly on car 0 so the first frames do not sweep in from the origin.
		int[] origin = SpritePool.get(0).position;
		camPos[0] = origin[0];
		camPos[1] = origin[1];
		raceClock = 0;
		lapCount = Race.lapCount();
		autoDrive = true;

		// Runs after the cars exist and before pickups are spawned into Race.pickupActors.
		Race.init();

		// Spawn a pickup at each spawn point
		for (int i = 0; i < spawnCount; i++) {
			// Keeps pickupActors[i] paired with spawnPoints[i]; the respawn loop in updateWorld
			// relies on that pairing.
			Race.pickupActors[i] = spawnPickup(spawnPoints[i][0], spawnPoints[i][1]);
		}

		UnitAi.init();
	}

	/**
	 * Shows scriptLines[scriptIndex] in a dialog and pushes state 16 unless it is already on top,
	 * so repeated calls do not stack it; a null or empty script or an index past the end does
	 * nothing.
	 */
	public static void showScriptLine(int iconId)
	{
		if (scriptLines != null && scriptLines.length > 0 && scriptIndex < scriptLines.length)
		{
			// Calculate dialog box dimensions
			scriptLayoutRect = (new int[4]);
			int w2 = Screen.getViewHeight() >> 3;
			int w1 = Screen.getViewWidth() >> 3;
			// For any non-negative view height this is just w2, so the bottom margin equals the
			// top one.
			int offset = Util.max(w2, -2);
			scriptLayoutRect[0] = w1;
			scriptLayoutRect[1] = w2;
			scriptLayoutRect[2] = Screen.getViewWidth() - (w1 << 1);
			scriptLayoutRect[3] = Screen.getViewHeight() - w2 - offset;


			scriptDisplay = Util.createDisplay(scriptLines[scriptIndex], scriptLayoutRect, iconId);
			if (StateMachine.peekState(0) != 16)
			{
				StateMachine.pushState(16);
			}
		}
	}

	/** Load spawn points from map (type 15) markers */
	public static void loadSpawnPoints() {
		// Get spawn point markers (type 15)
		int count = 0;

		// Clears z of the vector findMarker fills; only x and y are copied into spawnPoints.
		tempProj[2] = 0;
		// The found index is advanced by one before the next search so the scan resumes past the
		// last hit; a negative result ends the loop.
		for (int index = 0; (index = Track.findMarker(tempProj, 15, index)) >= 0; index++) {
			spawnPoints[count][0] = tempProj[0];
			spawnPoints[count][1] = tempProj[1];
			count++;
		}
		spawnCount = count;
	}

	/** Spawns a homing missile (kind 18) */
	public static int spawnMissile(int kind, int owner, int targetCar, int node, int x, int y, int z, int dirX, int dirY, int dirZ)
	{
		// Subtype 1 matters: the collision pass only lets subtype-1 missiles hit cars.
		Actor actor = SpritePool.allocate(18, 1);
		// The waypoint pass reads state[0] as the next node and the hit test compares state[1]
		// with the car index, so node and owner fill those roles and a missile never hits its
		// owner.
		actor.setState(node, owner);
		actor.setTarget(targetCar, 0);
		actor.position[0] = x;
		actor.position[1] = y;
		actor.position[2] = z;
		actor.dir[0] = dirX;
		actor.dir[1] = dirY;
		actor.dir[2] = dirZ;

		return actor.slot;
	}

	public static int spawnBall(int kind, int node,
								  int x, int y, int z,
								  int vx, int vy, int vz,
								  int dirX, int dirY, int dirZ, int tag) {

		Actor actor;

		// A ball starts at node and is released by the waypoint pass when its advanced node equals
		// target[0], so it runs until it comes back around to node.
		actor = SpritePool.allocate(19, 0);
		// 150 is a start delay: it drops by 20 per tick, so after 8 ticks (150 to -10)
		// isCountdownDone lets the ball move.
		actor.setState(node, 150);
		actor.setTarget(node, 0);

		actor.position[0] = x;
		actor.position[1] = y;
		actor.position[2] = z;
		actor.vel[0] = vx;
		actor.vel[1] = vy;
		actor.vel[2] = vz;
		actor.dir[0] = dirX;
		actor.dir[1] = dirY;
		actor.dir[2] = dirZ;

		// 204<<5 = 6528 in collide, larger than a car's 5056, and mass 3000 makes a car take most
		// of the axis change.
		actor.radius = 204; // collision radius
		actor.height = 0x4000; // collision height
		actor.mass = 3000; // ball weight

		return actor.slot;
	}

	public static int spawnMine(int node, int endNode, int x, int y, int z, int dirX, int dirY, int dirZ, int tag)
	{
		Actor actor;
		// The mine is released when its waypoint reaches endNode.
		actor = SpritePool.allocate(20, 0);
		// A 500 delay lasts 25 ticks before isPauseDone lets the mine move and push cars.
		actor.setState(node, 500);
		actor.setTarget(endNode, 0);


		actor.position[0] = x;
		actor.position[1] = y;
		actor.position[2] = z;
		actor.vel[0] = 0;
		actor.vel[1] = 0;
		actor.vel[2] = 0;
		actor.dir[0] = dirX;
		actor.dir[1] = dirY;
		actor.dir[2] = dirZ;

		actor.radius = 256; // collision radius
		actor.height = 0x2000; // collision height
		actor.mass = 0; // mine weight

		return actor.slot;
	}

	private static int spawnPickup(int x, int y)
	{
		Actor actor = SpritePool.allocate(21, 0);
		actor.position[0] = x;
		actor.position[1] = y;
		actor.position[2] = 0;
		// Height is the vertical reach: a car more than this above ground passes over the pickup.
		actor.height = 0x1000;
		return actor.slot;
	}

	public static int spawnOil(int x, int y, int z, int ang_z) {
		Actor actor = SpritePool.allocate(33, 0);

		// state[0] is a lifetime of 8000, removed after 400 ticks by the aging loop; state[1] is a
		// 400 arming delay, so the slick makes cars slip only after 20 ticks.
		actor.setState(8000, 400);
		actor.position[0] = x;
		actor.position[1] = y;
		actor.position[2] = z;
		actor.height = 0x666;

		return actor.slot;
	}

	/**
	 * Effects count elapsed time in target[0] from 0 and are released once it reaches frame count
	 * times frame time plus state[0].
	 */
	private static int spawnEffect(int subtype, int x , int y, int dirY , int velY){
		Actor actor;
		actor = SpritePool.allocate(24, subtype);
		actor.position[0] = x;
		actor.position[1] = y;
		actor.position[2] = 0;

		actor.vel[0] = 0;
		actor.vel[1] = velY;
		actor.vel[2] = 0;

		actor.dir[0] = 0;
		actor.dir[1] = dirY;
		actor.dir[2] = 0;
		actor.radius = 158;

		actor.setTarget(0, 0);
		actor.setState(0, 0);

		return actor.slot;
	}


	public static int spawnLabel(char text, int x, int y, int targetX, int targetY, int tag) {
		// The label pass pulls the label toward target like a spring, using spin as the spring
		// gain and state[0] to hold the character.
		Actor actor = SpritePool.allocate(48, 1);
		actor.setTarget(targetX, targetY);
		actor.setState(text, 0);
		actor.spin = 1638;
		actor.position[0] = x;
		actor.position[1] = y;
		return actor.slot;
	}

	public static void removeLabels() {
		// Remove all label actors (type 48)
		for (int i = SpritePool.nodeCount; --i >= 0;) {
			Actor actor = SpritePool.get(i);
			if (actor.kind == 48) {
				SpritePool.release(i);
			}
		}
	}

	/**
	 * Handles presses only (eventType 0) for the player car; debug keys toggle autoDrive, cycle
	 * weapons or force a finish.
	 */
	public static void onKey(int eventType, int keyCode)
	{
		Actor actor = SpritePool.get(0);
		if (eventType == 0)
		{
			if (Controller.isDebugMode() && keyCode == 51)
			{
				autoDrive = !autoDrive;
				return;
			}

			// Turbo needs the gauge exactly at fullCharge and canAct to pass.
			if (keyCode == 50 && Race.turboCharge[0] == fullCharge && canAct(actor))
			{
				Controller.playSound(12, true);
				Race.startTurbo(0);
				return;
			}

			if (Controller.isDebugMode() && keyCode == 55)
			{
				// Weapons cycle through 0 to 6 and wrap in both directions, so 6 goes to 0 and 0
				// goes to 6.
				Race.weapon[0]++;
				if (Race.weapon[0] > 6)
				{
					Race.weapon[0] = 0;
					return;
				}
			}
			else if (Controller.isDebugMode() && keyCode == 49)
			{
				Race.weapon[0]--;
				if (Race.weapon[0] < 0)
				{
					Race.weapon[0] = 6;
					return;
				}
			}
			else if (keyCode == 53)
			{
				// Firing has no charge condition, only the canAct checks.
				if (canAct(actor))
				{
					fireWeapon();
					return;
				}
			}
			else if (Controller.isDebugMode() && keyCode == 42 && StateMachine.peekState(0) == 4 && !Hud.countdownActive)
			{
				Race.forceFinish(true);
				Hud.showFinishMessage();
				Controller.stopSounds();
				Controller.playMusic(14);
			}
		}
	}

	/**
	 * True while the car is racing, not over surface 3, and either below 0x4000 or resting on the
	 * ground.
	 */
	private static boolean canAct(Actor actor)
	{
		int[] pos = actor.position;
		if (Race.racing[actor.slot] && Track.getSurfaceAt(pos[0], pos[1]) != 3 && (actor.position[2] < 0x4000 || !isAboveGround(actor)))
			return true;
		return false;
	}

	// Fire currently selected weapon
	private static void fireWeapon() {
		int type = Race.weapon[0];
		Race.useWeapon(SpritePool.get(0), type);
		Controller.playSound(13, true);

		// Weapon 5 shows icon 8 for fullCharge clock units, 500 ticks at 20 per tick; any other
		// weapon clears the player's status icon.
		if (type == 5) {
			showAutopilotIcon();
		} else {
			Race.statusIcon[0] = -1;
			Race.statusTimer[0] = 0;
		}
	}

	private static void showAutopilotIcon() {
		Race.statusIcon[0] = 8;
		Race.statusTimer[0] = fullCharge;
	}

	/**
	 * Maps a tap to the two HUD buttons: the turbo region lies to the right of the weapon region
	 * within the same 52-pixel-high band.
	 */
	public static void onPointer(int eventType, int px, int py)
	{
		// Touch input: tap the turbo gauge or the weapon icon
		if (eventType == 0)
		{
			// Check if tapping the turbo gauge
			if (Race.turboCharge[0] == fullCharge)
			{
				int x = px;
				int y = py;
				// The two regions share the column at the fromFixed boundary; a tap there fires a
				// weapon only when the turbo branch did not return.
				if (y >= Hud.buttonPanelPos[1] && x <= Hud.buttonPanelPos[0] + 88 && y <= Hud.buttonPanelPos[1] + 52 && x >= Hud.buttonPanelPos[0] + Util.fromFixed(288288))
				{
					if (canAct(SpritePool.get(0)))
					{
						Controller.playSound(12, true);
						Race.startTurbo(0);
						return;
					}
				}
			}

			// Check if tapping weapon display
			int y = py;
			if (px >= Hud.buttonPanelPos[0] && y >= Hud.buttonPanelPos[1] && y <= Hud.buttonPanelPos[1] + 52 && px <= Hud.buttonPanelPos[0] + Util.fromFixed(288288))
			{
				if (canAct(SpritePool.get(0)))
				{
					fireWeapon();
				}
			}
		}
	}

	/**
	 * Main game logic update - called once per tick.
	 * @param steering turns the player's heading; its sign picks the direction
	 * @param brake when 1 (key 8), the player brakes; otherwise the car drives by itself
	 */
	public static void updateWorld(int steering, int brake)
	{

		// offset serves as a loop counter and scratch value in several passes and is reassigned
		// before each use.
		int i;
		int offset;

		// Advance waypoints of cars, missiles, balls and mines
		for (i = SpritePool.nodeCount; --i >= 0;)
		{
			Actor actor = SpritePool.get(i);
			int type = actor.kind;
			// Only cars, missiles, balls past their countdown and mines past their pause follow
			// waypoints; the player car is skipped unless autopilot is running.
			if ((type != 17 && type != 18 && (type != 19 || !isCountdownDone(actor)) && (type != 20 || !isPauseDone(actor))) || type == 17 && i == 0 && Race.autopilotTimer[i] <= 0)
				continue;
			int w = actor.state[0];
			int[] temp = actor.position;

			// w is not reset between offsets, so the three checks look at the current node, one
			// nextNode step on, and three steps on.
			for (offset = 0; offset <= 2; offset++)
			{
				for (int j = offset; --j >= 0;)
				{
					w = Race.nextNode(w);
				}

				if (Geometry.isNear(temp[0], temp[1], Track.waypoints[w][0], Track.waypoints[w][1], 0x8666))
				{
					// The node after the reached one becomes the next target, wrapping to 0 past
					// the last waypoint.
					w++;
					if (w >= Track.waypointCount)
					{
						w = 0;
					}
					actor.state[0] = w;
					// Balls and mines end their run when the newly set node equals target[0].
					if ((type == 19 || type == 20) && actor.target[0] == w)
					{
						SpritePool.release(i);
					}
					break;
				}
			}
		}

		// Process each actor
		for (i = SpritePool.nodeCount; --i >= 0;)
		{
			Actor actor;
			actor = SpritePool.get(i);

			// A slot of -1 marks an entry released earlier this tick.
			if (actor.slot == -1)
			{
				continue;
			}
			// Extract position and velocity from actor
			int type = actor.kind;
			int[] pos = actor.position;
			int[] vel = actor.vel;
			switch (type)
			{
				case 17: // Car

					Actor car = actor;
					int carIndex = actor.slot;
					// wheelPeriod shrinks as speed rises, so bounce toggles faster; a zero speed
					// or a period rounding to 0 takes MAX_VALUE and avoids a zero divisor below.
					int wheelPeriod;
					if ((wheelPeriod = Util.vectorLength(vel)) == 0)
					{
						wheelPeriod = Integer.MAX_VALUE;
					}
					else
					{
						if ((wheelPeriod = Util.fromFixed(Util.divFixed(163840, wheelPeriod))) == 0)
						{
							wheelPeriod = Integer.MAX_VALUE;
						}
					}

					int[] carPos = car.position;
					int[] carAng = car.dir;
					int[] carVel = car.vel;
					int wasOverWater = Track.getSurfaceAt(carPos[0], carPos[1]) == 3 ? 1 : 0;

					// With MAX_VALUE the shift wraps to -2, and since raceClock stays a multiple
					// of 20 the remainder is 0, so a stopped car keeps bounce at 1.
					if (raceClock % (wheelPeriod << 1) < wheelPeriod)
						Race.bounce[carIndex] = 1;
					else
						Race.bounce[carIndex] = 0;

					// Speed is measured before the position moves and is later used to decide
					// whether ground pose is stored.
					int carSpeed = Util.vec3Length(carVel);
					Util.addVec3(carPos, carVel);
					if (wasOverWater == 0 && Track.getSurfaceAt(carPos[0], carPos[1]) == 3 && carIndex != 0)
						Race.showStatusIcon(carIndex, 1);

					// offTrackTime only grows in the timer pass, so this fires on the first tick
					// off the road and stores where the car left it as its respawn point.
					if (Race.offTrackTime[carIndex] == 0 && !isOnRoad(car))
					{
						Race.respawnPos[carIndex][0] = carPos[0];
						Race.respawnPos[carIndex][1] = carPos[1];
						if (carIndex == 0)
							Controller.playSound(10, true);
					}

					int groundHeight = Track.interpolateHeight(carPos[0], carPos[1]);
					int sunk = 0;
					// Over surface 3 a car more than 2457 below ground counts as sunk, and the
					// ground clamp below is skipped so it can keep falling.
					if (wasOverWater != 0 && carPos[2] < groundHeight - 2457)
						sunk = 1;

					if (carPos[2] < groundHeight && wasOverWater == 0 && sunk == 0)
						carPos[2] = groundHeight;

					if (isAboveGround(car))
					{
						if (carIndex != 0 && !car.isAirborne())
							Race.showStatusIcon(carIndex, 0);
						// Bit 0 of flags mirrors isAboveGround; and-ing with -2 clears only that
						// bit.
						car.flags |= 1;
					}
					else
					{
						car.flags &= -2;
					}

					Track.computeNormal(tempProjB, carPos[0], carPos[1]);
					if (!car.isAirborne())
					{
						Util.normalizeVec3(tempProjB);
						Util.normalizeVec3(carAng);
						// Heading z beyond plus or minus 819 selects tilt 0 (up) or 2 (down),
						// otherwise 1 (level).
						if (carAng[2] > 819)
						{
							Race.tilt[carIndex] = 0;
						}
						else if (carAng[2] < -819)
						{
							Race.tilt[carIndex] = 2;
						}
						else
						{
							Race.tilt[carIndex] = 1;
						}

						if (carSpeed != 0 && wasOverWater == 0)
						{
							Race.groundPos[carIndex][0] = carPos[0];
							Race.groundPos[carIndex][1] = carPos[1];
							Race.groundDir[carIndex][0] = carAng[0];
							Race.groundDir[carIndex][1] = carAng[1];

							int velDot = Util.dotVec3(carVel, tempProjB);
							int angDot = Util.dotVec3(carAng, tempProjB);

							// When velocity points into the ground the normal component is removed
							// from velocity, and a matching component is taken from the heading.
							if (velDot < 0)
							{
								Util.scaleVec3To(tempProj, tempProjB, velDot);
								Util.subVec3(carVel, tempProj);
								Util.scaleVec3To(tempProj, tempProj, angDot);
								Util.subVec3(carAng, tempProj);
							}
						}
					}

					// Level value 0 is gravity; over surface 3 it always applies, elsewhere only
					// after the countdown or while racing, which keeps cars on the grid at the
					// start.
					int gravity = GameData.getLevelValue(Race.area, 0);
					if (wasOverWater != 0)
					{
						carVel[2] = carVel[2] - gravity;
						// A car that sinks below -24576 is put back at its last respawn point.
						if (carPos[2] < -24576)
						{
							Hud.stopCarBlink(carIndex);
							respawnAtBase(car);
						}
					}
					else if (!Hud.countdownActive || Race.racing[carIndex])
					{
						carVel[2] = carVel[2] - gravity;
					}

					tempHeading[0] = carAng[0];
					tempHeading[1] = carAng[1];
					tempHeading[2] = carAng[2];

					if (!car.isAirborne())
					{
						boolean slipping = Race.slipTimer[carIndex] > 0;
						// While slipping on oil a fixed friction of 1120 replaces the track's
						// grip.
						applyFriction(car, slipping ? 1120 : Track.getGrip(Race.area, carPos[0], carPos[1]));

						// Throttle 1 brakes in applyMovement, so cars that are not racing or have
						// sunk slow down.
						if (!Race.racing[carIndex] || (wasOverWater != 0 && sunk != 0))
							Race.throttle[carIndex] = 1;

						boolean boosted = Race.autopilotTimer[carIndex] > 0 || Race.turboTimer[carIndex] > 0;
						int maxSpd = boosted ? 47 : 24;

						maxSpd = Util.mulFixed(maxSpd, UnitAi.topSpeeds[Race.engineClass] << 5);
						if (Race.slipTimer[carIndex] > 0)
						{
							// Slip cuts top speed to half plus a share that returns as the timer
							// falls: with slip 600 and maxSpd 40 the result is 20 + 40*400/2000 =
							// 28.
							maxSpd = (maxSpd >> 1) + (maxSpd * (1000 - Race.slipTimer[carIndex]) / 2000);
						}

						if (carIndex != 0)
						{
							int bias = Race.skill[carIndex];
							// The factor simplifies to skill plus 2457, so a skill of 8192 gives
							// 10649 and a skill of 4096 gives 6553 in the scale where 8192 is one.
							maxSpd = Util.mulFixed(maxSpd, 10649 - (8192 - bias));
						}

						// slipTimer is set to 1000 on contact with oil, so drag and thrust are
						// skipped on that tick only; the timer falls by 8 each tick.
						if (Race.slipTimer[carIndex] < 1000)
						{
							applyDrag(car, Track.getDrag(Race.area, pos[0], pos[1]));
							applyMovement(car, Race.throttle[carIndex], maxSpd, 20);
						}

						if (!Hud.countdownActive || Race.racing[carIndex])
						{
							int[] p = car.position;
							int[] dir3 = car.dir;
							if (Track.getBoostDirection(tempProj, p[0], p[1]))
							{
								Util.normalizePoint(tempProj);
								Util.normalizePoint(dir3);
								// The boost push scales with how well the heading follows the pad
								// direction and is not applied when the car faces away from it.
								int align = Util.mulFixed(Util.dotPoint(tempProj, dir3), 49);
								if (align > 0)
								{
									Util.scalePoint(tempProj, align);
									Util.addPoint(car.vel, tempProj);
								}
								if (car.slot == 0)
									Controller.playSound(14, true);
							}
						}
					}

					if (Race.turboTimer[carIndex] > 0)
					{
						Race.turboTimer[carIndex] -= 20;
					}

					// Charge rises 40 per tick while racing, so an empty gauge fills in 250 ticks
					// and is clamped to fullCharge.
					if (Race.turboCharge[carIndex] < fullCharge && Race.racing[carIndex])
					{
						Race.turboCharge[carIndex] += 40;
						if (Race.turboCharge[carIndex] >= fullCharge)
						{
							Race.turboCharge[carIndex] = fullCharge;
							if (carIndex == 0)
							{
								Controller.playSound(9, true);
								Race.showStatusIcon(carIndex, 3);
							}
							else
							{
								UnitAi.updateActionMemory(car);
							}
						}
					}

					int turn = car.spin;
					// Spin below 245 in magnitude snaps to zero so a car stops turning instead of
					// decaying forever.
					if (isSlow(turn, 0))
					{
						car.spin = 0;
					}
					else
					{
						// Rotate the heading by the spin and let the spin decay
						Util.rotateVec(tempHeading, turn);
						Util.normalizePoint(tempHeading);
						car.dir[0] = tempHeading[0];
						car.dir[1] = tempHeading[1];
						car.dir[2] = tempHeading[2];
						// Each tick the remaining spin keeps 7840 parts in 8192 of its value.
						car.spin = Util.mulFixed(7840, car.spin);
					}

					// Autopilot overrides both player and AI steering; the player is otherwise
					// steered by the input at the end of updateWorld.
					if (Race.autopilotTimer[carIndex] > 0)
					{
						UnitAi.steerToWaypoint(car);
					}
					else if (carIndex != 0)
					{
						UnitAi.updateSteering(car);
					}
					break;
				case 18: // Missile
					// Missiles move in all three axes and chase their target with a top thrust of
					// 90.
					Util.addVec3(pos, vel);
					applyFriction(actor, 4800);
					applyDrag(actor, 1600);
					applyMovement(actor, -1, 90, 0);
					UnitAi.steerTowardTarget(actor);
					break;
				case 33:
					if (!isHoldDone(actor))
					{
						// Counts down the oil's arming delay until isHoldDone passes.
						actor.state[1] -= 20;
					}
					break;
				case 19: // Ball
					if (isCountdownDone(actor))
					{
						// Balls move in the plane and have z snapped to the ground, unlike
						// missiles.
						Util.addPoint(pos, vel);
						pos[2] = Track.interpolateHeight(pos[0], pos[1]);
						applyFriction(actor, 4800);
						applyDrag(actor, 1600);
						applyMovement(actor, -1, 65, 0);
						UnitAi.steerToWaypoint(actor);

						// Every 500 clock units (25 ticks) a ball off surface 3 drops a kind-35
						// particle with subtype 277 to 280.
						if (raceClock % 500 == 0 && Track.getSurfaceAt(pos[0], pos[1]) != 3)
						{
							offset = 277 + Controller.nextRandom(4);
							int x = pos[0];
							int y = pos[1];
							int z = pos[2];
							Actor particle = SpritePool.allocate(35, offset);
							particle.position[0] = x;
							particle.position[1] = y;
							particle.position[2] = z;
						}
					}
					else
					{
						actor.state[1] -= 20;
					}
					break;
				case 20: // Mine
					if (isPauseDone(actor))
					{
						Util.addPoint(pos, vel);
						pos[2] = Track.interpolateHeight(pos[0], pos[1]);
						applyFriction(actor, 4800);
						applyDrag(actor, 1600);
						applyMovement(actor, -1, 8, 0);
						// Mines steer during the first 2000 of every 3000 clock units and drift
						// the rest of the time.
						if (raceClock % 3000 < 2000)
							UnitAi.steerToWaypoint(actor);
					}
					else
					{
						actor.state[1] -= 20;
					}
					break;
				case 24:
					Util.addPoint(pos, vel);
					// Effects keep 7360 parts in 8192 of their velocity each tick, slowing to a
					// stop.
					Util.scalePoint(vel, 7360);
					break;
				case 26:
					Util.addPoint(pos, vel);
					Util.scalePoint(vel, 7360);
					break;
				case 48: // Label
					int targetX = actor.target[0];
					int targetY = actor.target[1];
					int smoothing = actor.spin;

					// Velocity grows with the distance to target, moves the label, then is halved
					// roughly (4000 of 8192) to damp the swing.
					vel[0] += smoothing * (targetX - pos[0]);
					vel[1] += smoothing * (targetY - pos[1]);

					pos[0] += Util.fromFixed(vel[0]);
					pos[1] += Util.fromFixed(vel[1]);

					int damping = 4000;
					vel[0] = Util.mulFixed(damping, vel[0]);
					vel[1] = Util.mulFixed(damping, vel[1]);
					break;
				default:
					break;
			}
		}

		// Update physics and collisions
		for (i = SpritePool.nodeCount; --i >= 0;)
		{
			Actor actor1;
			actor1 = SpritePool.get(i);

			if (actor1.slot == -1)
			{
				continue;
			}
			int type = actor1.kind;
			switch (type)
			{
				case 17: // Car physics
					// Each car gets its own fresh contact list from the track.
					ContactList.clear();
					Actor otherActor;
					Track.collectContacts(Race.area, actor1);

					int edgeCount = ContactList.size();
					for (; --edgeCount >= 0;)
					{
						int value = 0;
						ContactList.get(edgeCount, tempEdgePoint, tempEdgeNormal);
						value = Util.dotPoint(actor1.vel, tempEdgeNormal);
						// Only contacts the car is moving into change its velocity; impactForce is
						// half the push, compared with 491 and 163 to pick a louder or softer
						// sound for the player.
						if (value < 0)
						{
							Util.normalizePoint(tempEdgeNormal);
							int edgeScale = Util.mulFixed(value, 0x1900) * 2;
							Util.scalePoint(tempEdgeNormal, edgeScale);
							Util.subPoint(actor1.vel, tempEdgeNormal);
							int impactForce = Util.abs(edgeScale >> 1);
							if (actor1.slot == 0)
							{
								if (impactForce > 491)
								{
									Controller.playSound(6, true);
								}
								else if (impactForce > 163)
								{
									Controller.playSound(7, true);
								}
								continue;
							}
						}
					}

					int[] pos = actor1.position;
					int[] vel = actor1.vel;

					int carIndex;
					// Only actors after this car are tested, so each car pair is handled once, by
					// the car with the lower index.
					for (carIndex = i + 1; carIndex < SpritePool.nodeCount; ++carIndex)
					{
						// Collisions with the actors after this one
						otherActor = SpritePool.get(carIndex);
						if (otherActor.slot == -1)
						{
							continue;
						}

						switch (otherActor.kind)
						{
							case 17:
								offset = 8192;
								int otherPush = 8192;
								int[] pos2 = otherActor.position;
								// Cars more than one car height apart vertically pass each other.
								if (Util.abs(pos[2] - pos2[2]) >= actor1.height)
								{
									break;
								}
								boolean otherRams = false;
								boolean selfRams = false;
								// A ramming car takes less of the push (2457) and gives more
								// (0x4000); when both ram, the later check wins, and autopilot
								// then lowers a car's own push to 2457.
								if (Race.ramTimer[i] > 0)
								{
									selfRams = true;
									offset = 2457;
									otherPush = 0x4000;
								}
								if (Race.ramTimer[carIndex] > 0)
								{
									otherRams = true;
									otherPush = 2457;
									offset = 0x4000;
								}
								if (Race.autopilotTimer[i] > 0)
								{
									offset = 2457;
								}
								if (Race.autopilotTimer[carIndex] > 0)
								{
									otherPush = 2457;
								}
								// A ramming car also collides with the wide 9830 radius instead of
								// its own.
								int impact = collide(actor1, otherActor, offset, otherPush, false, false, otherRams, selfRams, 7600);
								if (impact > 491)
								{
									if (i != 0)
									{
										Race.showStatusIcon(i, 1);
									}
									if (carIndex != 0)
									{
										Race.showStatusIcon(carIndex, 1);
									}
									if (i == 0 || carIndex == 0)
									{
										Controller.playSound(6, true);
									}
								}
								else if (impact > 163)
								{
									if (i != 0)
									{
										Race.showStatusIcon(i, 1);
									}
									if (carIndex != 0)
									{
										Race.showStatusIcon(carIndex, 1);
									}
									if (i == 0 || carIndex == 0)
									{
										Controller.playSound(7, true);
									}
								}
								break;
							case 21:
								int[] pos3 = otherActor.position;
								// A car takes a pickup when within 8355 and lower above ground
								// than the pickup's height; the pickup slot is released and Race
								// is told which entry went.
								if (Geometry.isNear(pos[0], pos[1], pos3[0], pos3[1], 8355))
								{
									if (pos[2] - Track.interpolateHeight(pos[0], pos[1]) < otherActor.height)
									{
										if (i == 0)
										{
											Controller.playSound(8, true);
										}
										int[] pos4 = otherActor.position;
										spawnEffect(10, pos4[0], pos4[1] - 8192, -8192, -2867);
										Race.weapon[i] = Race.randomWeapon();
										SpritePool.release(carIndex);
										Race.onPickupTaken(carIndex);
										if (i > 0)
										{
											UnitAi.updateActionMemory(actor1);
											Race.showStatusIcon(i, 0);
										}
									}
								}
								break;
							case 18:
								// The missile must be armed (subtype 1), not owned by this car,
								// and the car must have no shield.
								if (otherActor.subtype == 1 && otherActor.state[1] != i && Race.shieldTimer[i] <= 0)
								{
									int[] pos5 = otherActor.position;
									if (Geometry.isNear(pos[0], pos[1], pos5[0], pos5[1], 11632))
									{
										if (Race.shieldTimer[i] <= 0)
										{
											Actor car;
											car = SpritePool.get(i);
											// A hit spins the car and lifts it with an upward
											// velocity of 327.
											car.spin = 1966;
											car.vel[2] = 327;
											if (i == 0)
											{
												Controller.playSound(11, true);
											}
										}
										SpritePool.release(carIndex);
									}
								}
								break;
							case 19:
								// Ball hits give the car a random spin through collide's
								// randomSpin0 flag.
								if (isCountdownDone(otherActor) && Util.abs(pos[2] - Track.interpolateHeight(pos[0], pos[1])) < otherActor.height && collide(actor1, otherActor, 0x4000, 0x2000, true, false, false, false, 7600) > 0)
								{
									if (i == 0)
									{
										Controller.playSound(11, true);
									}
								}
								break;
							case 20:
								if (isPauseDone(otherActor))
								{
									int[] pos6 = otherActor.position;
									int x = pos[0];
									int y = pos[1];
									int x1 = pos6[0];
									int y1 = pos6[1];
									int distance = Util.sqrtFixed(Geometry.distanceSquared(x, y, x1, y1));
									// Within 13271 of an active mine and close to the ground, a
									// car is swirled sideways, pulled toward the mine and kicked
									// upward.
									if (distance < 13271 && (pos[2] - Track.interpolateHeight(pos[0], pos[1]) < otherActor.height))
									{
										tempProj[0] = pos[0] - pos6[0];
										tempProj[1] = pos[1] - pos6[1];
										tempProjB[0] = -tempProj[0];
										tempProjB[1] = -tempProj[1];

										Util.normalizePoint(tempProj);
										Util.perpendicular(tempProj);
										Util.normalizePoint(tempProjB);

										if (pos[2] < 8192)
										{
											// The sideways factor is 8192 minus distance, so
											// beyond 8192 it turns negative and the sideways push
											// reverses.
											int thrust = Util.mulFixed(8192 - distance, 26);
											Util.scalePoint(tempProj, thrust);
											vel[0] += tempProj[0] + Util.mulFixed(tempProjB[0], 16);
											vel[1] += tempProj[1] + Util.mulFixed(tempProjB[1], 16);
											// The upward kick is 11468 parts in 8192 of the
											// level's gravity.
											vel[2] += Util.mulFixed(11468, GameData.getLevelValue(Race.area, 0));
											actor1.spin = 1638;
										}
									}
								}
								break;
							case 33:
								if (isHoldDone(otherActor))
								{
									int[] pos7 = otherActor.position;
									// An armed slick within 0x2a3d of a low car starts a full 1000
									// slip.
									if (Geometry.isNear(pos[0], pos[1], pos7[0], pos7[1], 0x2a3d) && pos[2] - Track.interpolateHeight(pos[0], pos[1]) < otherActor.height)
										Race.slipTimer[i] = 1000;
								}
							default:
								break;
						}
					}
					break;
			}
		}

		// Update checkpoints and vehicle states
		for (i = SpritePool.nodeCount; --i >= 0;)
		{
			Actor actor;
			actor = SpritePool.get(i);
			int type = actor.kind;
			offset = 0;
			switch (type)
			{
				case 17:
					Actor car0;
					int[] pos = SpritePool.get(i).position;

					for (offset = 0; offset < Track.checkpointCount; ++offset)
					{
						// Only the checkpoint right after the last one passed is tested, and -1
						// means checkpoint 0 is next, so gates count only in order.
						if (Race.lastCheckpoint[i] == offset - 1)
						{
							int[][] cp = Track.checkpoints[offset];
							int x0 = cp[0][0];
							int x1 = cp[1][0];
							// The box test on an axis is skipped when the gate spans 4915 or less
							// on it, as a near axis-aligned gate would have no width there.
							if (Util.abs(x1 - x0) <= 4915 || pos[0] >= Util.min(x0, x1) && pos[0] <= Util.max(x0, x1))
							{
								int y0 = cp[0][1];
								int y1 = cp[1][1];
								if (Util.abs(y1 - y0) <= 4915 || pos[1] >= Util.min(y0, y1) && pos[1] <= Util.max(y0, y1))
								{
									int distanceSquared;
									// Squared distance to the gate line: a near-vertical gate uses
									// the x difference, otherwise (y - y0 - m(x - x0))² / (m² + 1)
									// with 8192 as one.
									if (Util.abs(x1 - x0) < 1638)
									{
										int temp = Util.abs(pos[0] - x0);
										distanceSquared = Util.mulFixed(temp, temp);
									}
									else
									{
										int slope = Util.divFixed(y1 - y0, x1 - x0);
										int intercept = Util.mulFixed(slope, pos[0]);
										int temp = Util.abs(pos[1] - y0 - intercept + Util.mulFixed(slope, x0));
										distanceSquared = Util.divFixed(Util.mulFixed(temp, temp), Util.mulFixed(slope, slope) + 8192);
									}

									boolean atCheckpoint = distanceSquared < Util.mulFixed(1802, 1802);

									// Passing within 1802 of either gate end also counts, catching
									// cars that clip a gate corner.
									if (atCheckpoint || Geometry.isNear(cp[0][0], cp[0][1], pos[0], pos[1], 1802) || Geometry.isNear(cp[1][0], cp[1][1], pos[0], pos[1], 1802))
									{
										atCheckpoint = true;
									}

									if (atCheckpoint)
									{
										// Crossing checkpoint 0 completes a lap; reaching the race
										// lap count ends the car's race and records its finish.
										if (offset == 0)
										{
											Race.lap[i]++;
											if (Race.lastCheckpoint[i] == -1)
											{
												if (Race.lap[i] == Race.lapCount())
												{
													Race.racing[i] = false;
													int time = Race.raceTime[i];
													finishOrder[finishCount] = (byte) i;
													finishTicks[finishCount] = time;
													finishCount++;
													Race.place[i] = (byte) finishCount;

													if (Race.mode == 4)
													{
														// In mode 4 the player's finish also stores the
														// current places of all other cars for this cup
														// race.
														Race.cupResults[i][Race.runningCupRace] = Race.place[i];
														if (i == 0)
															for (int j = 1; j < 6; ++j)
																Race.cupResults[j][Race.runningCupRace] = Race.place[j];
													}
													else if (Race.mode == 3 && i == 0)
													{
														int trackId = Race.track % 4;
														int bestPlace = Race.bestPlaces[Race.area][trackId];
														byte place = Race.place[i];
														// A best place is stored when better than the saved
														// one or when none is saved (0).
														if (place < bestPlace || bestPlace == 0)
															if (place != 0)
																Race.bestPlaces[Race.area][trackId] = place;
													}

													if (i == 0)
													{
														if (Race.mode == 5)
														{
															Race.playerTimes[Race.currentPlayer] = Race.raceTime[0];
														}

														Hud.showFinishMessage();
														Race.raceOver = true;
														if (Race.mode == 3)
														{
															// A best time of 0 means none saved yet, so any
															// finish time replaces it.
															if (Race.raceTime[0] < Race.bestTimes[Race.area][Race.track % 4] || Race.bestTimes[Race.area][Race.track % 4] == 0)
															{
																Race.bestTimes[Race.area][Race.track % 4] = Race.raceTime[0];
															}
														}

														// In mode 4 the next cup track and engine class are
														// set up while fewer than four races have run.
														if (Race.mode == 4 && ++Race.cupRace < 4)
														{
															Race.track = Race.cupTracks[Race.cup][Race.cupRace];
															Race.engineClass = Race.cupEngineClasses[Race.cup][Race.cupRace];
														}

														Race.finishRemainingCars();
														if (Race.mode == 4)
														{
															Race.finishCup();
														}
														StateMachine.saveProgress();
														Controller.stopSounds();
														Controller.playMusic(14);
													}
												}

											}
										}

										// The reached gate and the clock are recorded, and after
										// the last gate the expected next gate returns to 0.
										Race.lastCheckpoint[i] = (byte) offset;
										Race.checkpointTimes[i][offset] = raceClock;

										if (offset == Track.checkpointCount - 1)
										{
											Race.lastCheckpoint[i] = -1;
										}
									}
								}
							}
						}
					}

					if (Race.racing[i])
					{
						Race.raceTime[i] += 20;
					}

					// Update ranks
					if (Race.racing[i])
					{
						byte prevRank = Race.place[i];
						int rank = Race.computePlace(i);
						Race.place[i] = (byte) rank;

						// A previous place of 0 means no rank yet, so no icon is shown on the
						// first ranking.
						if (prevRank > 0)
						{
							if (i != 0)
							{
								// AI cars show icon 1 when losing places and 2 when gaining; the
								// player sees icons 4, 5 or 6 on reaching first, second or third.
								if (prevRank < rank)
								{
									Race.showStatusIcon(i, 1);
								}
								else if (prevRank > rank)
								{
									Race.showStatusIcon(i, 2);
								}
							}
							else if (rank != prevRank)
							{
								if (rank == 1)
								{
									Race.showStatusIcon(i, 4);
								}
								else if (rank == 2)
								{
									Race.showStatusIcon(i, 5);
								}
								else if (rank == 3)
								{
									Race.showStatusIcon(i, 6);
								}
							}
						}
					}

					// Update invulnerability timers
					if (Race.shieldTimer[i] > 0)
					{
						Race.shieldTimer[i] -= 20;
					}

					if (Race.slipTimer[i] > 0)
					{
						car0 = actor;
						// Every 600 clock units (30 ticks) a slipping car leaves smoke at one of
						// four random corners 0x69d along and across its heading.
						if (raceClock % 600 == 0)
						{
							int[] pos1 = car0.position;
							int smokeOffset = 0;
							int bonus = Race.slipTimer[car0.slot];
							// Larger remaining slip picks a later smoke subtype: slip 1000 gives
							// 3, capped to 2, slip 500 gives 1 and slip 200 gives 0.
							smokeOffset = bonus / 333;
							smokeOffset = Util.min(smokeOffset, 2);
							int randomSide = Controller.nextRandom(4);

							tempProj[0] = car0.dir[0];
							tempProj[1] = car0.dir[1];
							Util.normalizePoint(tempProj);

							tempProjB[0] = tempProj[0];
							tempProjB[1] = tempProj[1];
							Util.scalePoint(tempProj, 0x69d);
							Util.perpendicular(tempProjB);
							Util.normalizePoint(tempProjB);
							Util.scalePoint(tempProjB, 0x69d);

							int sideX = 1;
							int sideY = 1;
							if (randomSide == 1)
							{
								sideY = -1;
							}
							else if (randomSide == 2)
							{
								sideX = -1;
							}
							else if (randomSide == 3)
							{
								sideX = -1;
								sideY = -1;
							}


							int smokeX = pos1[0] + sideX * tempProj[0] + sideY * tempProjB[0];
							int smokeY = pos1[1] + sideX * tempProj[1] + sideY * tempProjB[1];
							int smokeZ = pos1[2];

							int smokeType = 273 + smokeOffset;


							Actor smoke = SpritePool.allocate(34, smokeType);
							smoke.position[0] = smokeX;
							smoke.position[1] = smokeY;
							smoke.position[2] = smokeZ;
						}
						// Slip falls 8 per tick, so a full 1000 lasts 125 ticks.
						Race.slipTimer[i] -= 8;
					}

					if (Race.ramTimer[i] > 0)
					{
						Race.ramTimer[i] -= 20;
					}

					if (Race.autopilotTimer[i] > 0)
					{
						Race.autopilotTimer[i] -= 20;
						// In the last 2000 of autopilot the player's icon alternates between 7 and
						// 8 every 400 units.
						if (i == 0 && Race.autopilotTimer[i] < 2000)
						{
							if (Race.autopilotTimer[i] % 800 > 400)
							{
								Race.statusIcon[i] = 7;
							}
							else
							{
								Race.statusIcon[i] = 8;
							}
						}
						if (Race.autopilotTimer[i] <= 0)
						{
							Race.slotBonus[i] = 0;
						}
					}

					if (Race.allFinished())
					{
						Race.raceOver = true;
					}

					if ((Race.statusIcon[i] != -1))
					{
						Race.statusTimer[i] -= 20;
						if (Race.statusTimer[i] <= 0)
						{
							Race.statusIcon[i] = -1;
						}
					}

					car0 = actor;
					int carIndex = actor.slot;
					// A racing car off the road builds offTrackTime; back on the road it resets
					// and any blink stops.
					if (Race.racing[carIndex] && !isOnRoad(car0))
					{
						Race.offTrackTime[carIndex] += 20;
					}
					else
					{
						Race.offTrackTime[carIndex] = 0;
						if (Hud.carBlinking[carIndex])
						{
							Hud.stopCarBlink(carIndex);
							Race.offTrackTime[carIndex] = 0;
						}
					}

					// After 3000 units (150 ticks) off road the car blinks; after 5000 (250 ticks)
					// it is put back at its respawn point.
					if (Race.offTrackTime[carIndex] >= 3000 && !Hud.carBlinking[carIndex])
					{
						Hud.startCarBlink(carIndex);
					}

					if (Race.offTrackTime[carIndex] >= 5000)
					{
						Hud.stopCarBlink(carIndex);
						respawnAtBase(car0);
					}

					break;
				default:
					break;
			}
		}

		// Track how long the player drives the wrong way
		Actor player;
		int[] playerPos;
		int sectorIndex;
		int nextSectorIndex;
		player = SpritePool.get(0);
		playerPos = player.position;
		sectorIndex = Race.nearestNode(playerPos[0], playerPos[1]);
		nextSectorIndex = Race.nextNode(sectorIndex);

		tempProj[0] = Track.waypoints[nextSectorIndex][0] - Track.waypoints[sectorIndex][0];
		tempProj[1] = Track.waypoints[nextSectorIndex][1] - Track.waypoints[sectorIndex][1];

		// The player is going the wrong way when its heading points against the path from its
		// nearest waypoint to the next.
		if (Util.dotPoint(player.dir, tempProj) < 0 && Race.racing[0])
		{
			Race.wrongWayTime += 20;
		}
		else
		{
			Race.wrongWayTime = 0;
		}

		// The clock advances before the periodic checks below, so they test the new value.
		raceClock += 20;

		// Age the oil slicks and remove the old ones
		for (i = SpritePool.nodeCount; --i >= 0;)
		{
			Actor oil;
			if ((oil = SpritePool.get(i)).kind == 33)
			{
				oil.state[0] -= 20;
				if (oil.state[0] <= 0)
				{
					SpritePool.release(i);
				}
			}
		}

		// Every 5000 units at most ten smoke or particle actors (kinds 34 and 35) are released,
		// from the highest index down.
		if (raceClock % 5000 == 0)
		{
			int currentCount = 0;
			for (int j = SpritePool.nodeCount; --j >= 0;)
			{
				Actor particle;
				int particleType = (particle = SpritePool.get(j)).kind;
				if (particleType == 34 || particleType == 35)
				{
					SpritePool.release(j);
					++currentCount;
					if (currentCount >= 10)
					{
						break;
					}
				}
			}
		}

		// Update HUD timers
		if (Hud.countdownActive)
		{
			Hud.updateCountdown();
			Hud.countdownTime += 20;
		}

		if (Hud.finishMessageActive)
		{
			Hud.updateFinishMessage();
			Hud.finishMessageTime += 20;
		}


		Hud.updateCarBlinks();
		Hud.updateCarFrames();

		// Blink the full turbo gauge
		if (Race.turboCharge[0] >= fullCharge)
		{
			Hud.updateTurboFullFrame();
		}

		// Remove finished effects
		for (i = 0; i < SpritePool.nodeCount; ++i)
		{
			Actor effect;
			int type;
			if ((type = (effect = SpritePool.get(i)).kind) == 24 || type == 26)
			{
				int time = 0;
				// Kind 26 keeps time at 0 and so lasts only state[0]; kind 24 lasts frame count
				// times frame time plus state[0].
				int frame = SpriteDraw.getEffectInfo(effect.subtype, 1);
				if (type == 24)
				{
					time = SpriteDraw.getEffectInfo(effect.subtype, 2);
				}
				effect.target[0] += 20;
				if (effect.target[0] >= (frame * time + effect.state[0]))
				{
					SpritePool.release(i);
				}
			}
		}

		Actor target = SpritePool.get(0);
		// The look-ahead doubles y relative to x; when it is longer than 21299 it is normalised
		// and set to 21299 on x and twice that on y.
		tempCamOffset[0] = Util.mulFixed(target.vel[0], 262144);
		tempCamOffset[1] = Util.mulFixed(target.vel[1], 131072);
		tempCamOffset[2] = 0;

		offset = Util.vectorLength(tempCamOffset);
		if (offset > 21299)
		{
			Util.normalizeVec3(tempCamOffset);
			tempCamOffset[0] = Util.mulFixed(tempCamOffset[0], 21299);
			tempCamOffset[1] = Util.mulFixed(tempCamOffset[1], 42598);
		}
		else
		{
			tempCamOffset[1] <<= 1;
		}

		tempCamOffset[0] = target.position[0] + tempCamOffset[0];
		tempCamOffset[1] = target.position[1] + tempCamOffset[1];

		Util.moveTowards(camPos, tempCamOffset, 744, 64);

		// Skills update every tick during the first 2000 units, then every 2000.
		if (raceClock % 2000 == 0 || raceClock <= 2000)
		{
			UnitAi.updateSkills();
		}

		if (raceClock % 1000 == 0)
		{
			UnitAi.chooseAction();
		}

		if (raceClock % 500 == 0)
		{
			// Respawn object pickups when timer expires
			for (offset = spawnCount; --offset >= 0;)
			{
				// A missing pickup's timer grows 500 per check; at 11500 a warning effect appears,
				// and on the next check at 12000 the pickup returns and the timer resets.
				if (Race.pickupActors[offset] == -1)
				{
					if (Race.pickupTimers[offset] >= 12000)
					{
						// Spawn the pickup
						Race.pickupActors[offset] = spawnPickup(spawnPoints[offset][0], spawnPoints[offset][1]);
						Race.pickupTimers[offset] = 0;
					}
					else
					{
						// Show countdown warning when close
						if (Race.pickupTimers[offset] >= 11500)
						{
							int[] spawnPoint = spawnPoints[offset];
							spawnEffect(9, spawnPoint[0], spawnPoint[1], 0, 0);
						}
						Race.pickupTimers[offset] += 500;
					}
				}
			}
		}

		UnitAi.decayActionScores();

		// Player input is ignored while autopilot drives the car.
		if (Race.autopilotTimer[0] <= 0)
		{
			Actor player1 = SpritePool.get(0);

			// Turn the player's heading while keeping its speed
			if (steering != 0 && Race.racing[0])
			{
				tempHeading[0] = player1.dir[0];
				tempHeading[1] = player1.dir[1];
				tempHeading[2] = player1.dir[2];
				int saved = Util.vec3Length(player1.vel);
				// Steering turns the heading by 455 per tick on the ground and 40 in the air;
				// velocity is renormalised to its saved length so speed is kept.
				int rate = 455;
				if (player1.isAirborne())
					rate = 40;

				if (steering < 0)
					Util.rotateVec(tempHeading, rate);
				else
					Util.rotateVec(tempHeading, -rate);
				Util.normalizePoint(tempHeading);

				Util.normalizeVec3(player1.vel);
				Util.scaleVec3(player1.vel, saved);
				player1.dir[0] = tempHeading[0];
				player1.dir[1] = tempHeading[1];
				player1.dir[2] = tempHeading[2];
			}

			// Drive input
			if (autoDrive || !player1.isAirborne())
			{
				// Brake gives throttle 1; with autoDrive and little spin the car thrusts (-1);
				// otherwise it coasts (0).
				if (brake == 1)
				{
					Race.throttle[0] = 1;
				}
				else if (autoDrive && Util.abs(player1.spin) < 327)
				{
					Race.throttle[0] = -1;
				}
				else
				{
					Race.throttle[0] = 0;
				}
			}
		}
	}

	/**
	 * Resolves one overlap between two actors as an axis-aligned mass exchange, scaled by
	 * per-actor push factors, and returns the larger push length, or 0 when they do not touch or
	 * are separating.
	 */
	private static int collide(Actor actor0, Actor actor1, int push0, int push1, boolean randomSpin0, boolean mass1, boolean bigRadius1, boolean bigRadius0, int maxSpeed) {
		int radius0 = 9830;
		int radius1 = 9830;
		if (!bigRadius1)
			radius1 = actor1.radius << 5;
		if (!bigRadius0)
			radius0 = actor0.radius << 5;
		int size = radius0 + radius1;

		int[] pos0 = actor0.position;
		int[] pos1 = actor1.position;
		if (Geometry.isNear(pos0[0], pos0[1], pos1[0], pos1[1], size))
		{
			tempAxis[0] = pos1[0] - pos0[0];
			tempAxis[1] = pos1[1] - pos0[1];

			int[] carVel = actor0.vel;
			int[] targetVel = actor1.vel;

			Util.subVec(tempProj, carVel, targetVel);
			int dot = Util.dotPoint(tempProj, tempAxis);
			// A negative dot means the actors are already moving apart, so they are left alone.
			if (dot < 0)
			{
				return 0;
			}

			if (carVel[0] != 0 || carVel[1] != 0)
			{
				Util.projectVec(tempVelA, carVel, tempAxis);
			}
			if (targetVel[0] != 0 || targetVel[1] != 0)
			{
				Util.projectVec(tempVelB, targetVel, tempAxis);
			}

			int massA = actor0.mass;
			int massB = actor1.mass;
			int massSum = massA + massB;

			Util.subVec(tempProj, tempVelB, tempVelA);
			Util.subVec(tempProjB, tempVelA, tempVelB);
			// The classic elastic change: car 1000 against ball 3000 gives the car 2*3000/4000 =
			// 1.5 times the velocity gap and the ball 0.5.
			Util.scaleVec(tempImpA, tempProj, Util.divFixed(massB, massSum) << 1);
			Util.scaleVec(tempImpB, tempProjB, Util.divFixed(massA, massSum) << 1);

			// Both changes are damped to 7600 parts in 8192, then scaled by each actor's push
			// factor.
			Util.scaleVec(tempPushA, tempImpA, 7600);
			Util.scaleVec(tempPushB, tempImpB, 7600);
			Util.scalePoint(tempPushB, push1);
			Util.scalePoint(tempPushA, push0);

			Util.perpendicular(tempTangent = tempAxis);

			Util.projectVec(tempProj, carVel, tempTangent);
			Util.projectVec(tempProjB, targetVel, tempTangent);

			Util.subVec(tempTangentDiff, tempProj, tempProjB);
			int hitForce = Util.mulFixed(Util.vectorLength(tempTangentDiff), 0);
			int hitSign = 1;

			if (Util.dotPoint(tempTangentDiff, tempTangent) > 0)
			{
				hitForce = -hitForce;
				hitSign = -1;
			}

			Util.addPoint(carVel, tempPushA);
			Util.addPoint(targetVel, tempPushB);

			if (hitForce > 9830)
			{
				hitForce = 9830;
			}
			else if (hitForce < -9830)
			{
				hitForce = -9830;
			}

			actor0.spin = hitForce;
			actor1.spin = hitForce;

			// randomSpin0 gives actor0 a random spin whose sign follows the tangent test above.
			if (randomSpin0)
			{
				actor0.spin = hitSign * Race.randomSpin();
			}

			return Util.max(Util.vectorLength(tempPushA), Util.vectorLength(tempPushB));
		}
		else
		{
			return 0;
		}
	}

	/**
	 * The screen origin puts the camera at view centre, scaling x by 48 and y by 24; the clip is
	 * reset to the full view before labels and status are drawn.
	 */
	public static void render() {
		int originX = (Screen.getViewWidth() >> 1) - Util.fromFixed(camPos[0] * 48);
		int originY = (Screen.getViewHeight() >> 1) - Util.fromFixed(camPos[1] * 24);

		TileRenderer.drawBackground(originX, originY);
		TileRenderer.drawForeground(originX, originY);
		Hud.drawPlayerMarker(originX, originY, SpritePool.get(0));

		Screen.setClip(0, 0, Screen.getViewWidth(), Screen.getViewHeight());
		Hud.drawScreenLabels(Hud.remapFont(5));
		Hud.drawStatus();
	}

	/**
	 * Negative direction thrusts forward by amount, positive brakes by brakeForce, zero does
	 * nothing; missiles, balls and mines always pass -1.
	 */
	private static void applyMovement(Actor actor, int direction, int amount, int brakeForce)
	{
		if (direction < 0)
			applyThrust(actor, amount);
		else if (direction > 0)
			applyThrust(actor, -brakeForce);
	}

	/**
	 * Level value 1 scales all thrust; braking removes at most |value| of forward speed and never
	 * reverses it, so proj 30 with value -20 leaves 10, and proj 10 leaves 0.
	 */
	private static void applyThrust(Actor actor, int amount) {
		int scale = GameData.getLevelValue(Race.area, 1);
		int value = Util.mulFixed(amount, scale);
		int[] vel = actor.vel;

		Util.copyPoint(tempProj, actor.dir);
		Util.normalizeVec(tempProj);

		if (value > 0)
		{
			Util.scaleInPlace(tempProj, value);
			Util.addInPlace(vel, tempProj);
		}
		else
		{
			int proj = Util.dotProduct(actor.vel, tempProj);
			int sign = Util.signum(proj);
			int speed;
			if ((speed = proj) * sign > -value)
			{
				speed = -sign * value;
			}
			Util.scaleInPlace(tempProj, speed);
			Util.subInPlace(vel, tempProj);
		}
	}

	/**
	 * Removes sideways velocity by baseRate times its square, capped at the whole sideways part so
	 * it shrinks to zero but never flips.
	 */
	private static void applyFriction(Actor actor, int baseRate)
	{
		int[] vel = actor.vel;

		Util.copyPoint(tempProj, actor.dir);
		Util.normalizeVec(tempProj);
		Util.rotateRight(tempProj);
		int proj = Util.dotProduct(actor.vel, tempProj);
		int damping = Util.mulFixed(baseRate, Util.mulFixed(proj, proj));
		int sign = Util.signum(proj);
		int speed = proj;
		if (proj * sign > damping)
		{
			speed = sign * damping;
		}
		Util.scaleInPlace(tempProj, speed);
		Util.subInPlace(vel, tempProj);
	}

	/** Removes part of the velocity along the heading */
	private static void applyDrag(Actor actor, int amount)
	{
		// Same rule as applyFriction but along the heading, so fast cars lose speed quadratically.
		int[] vel = actor.vel;

		Util.copyPoint(tempProj, actor.dir);
		Util.normalizeVec(tempProj);

		int proj = Util.dotProduct(actor.vel, tempProj);

		int damping = Util.mulFixed(amount, Util.mulFixed(proj, proj));

		int sign = Util.signum(proj);
		int speed = proj;
		if (proj * sign > damping)
			speed = sign * damping;

		Util.scaleInPlace(tempProj, speed);
		Util.subInPlace(vel, tempProj);
	}

	public static boolean isOnSlope(Actor actor)
	{
		Track.computeNormal(tempProj, actor.position[0], actor.position[1]);
		// The ground counts as flat when both horizontal normal parts are within 81.
		if (Util.abs(tempProj[0]) <= 81 && Util.abs(tempProj[1]) <= 81)
		{
			return false;
		}
		return true;
	}

	private static boolean isSlow(int value, int unused) {
		{
			// True when the magnitude is below 245; used for spin and speed checks.
			if (value >= 0)
			{
				if (value < 245)
					return true;
			}
			else if (-value < 245)
			{
				return true;
			}

			return false;
		}
	}

	public static boolean isMoving(Actor actor) {
		{
			if (actor.kind != 17 || isSlow(Util.vec3Length(actor.vel), 0))
				return false;

			return true;
		}
	}

	public static boolean isAboveGround(Actor actor) {
		{
			// More than 1 unit above the interpolated ground counts as airborne, absorbing
			// rounding.
			int z = Track.interpolateHeight(actor.position[0], actor.position[1]);
			if (actor.position[2] > z + 1)
				return true;

			return false;
		}
	}

	public static int easeAngle(int skill)
	{
		// The shift applies to (8192 - skill), so skill 8192 gives 573 and skill 0 gives three
		// quarters of 573.
		return Util.mulFixed(573, 8192 - (8192 - skill >> 2));
	}

	/**
	 * Puts a car back at its stored respawn point, faces it toward the waypoint after the nearest
	 * one, then steps forward to the first tile whose layers 0 and 1 are both surface 1.
	 */
	private static void respawnAtBase(Actor actor)
	{
		byte carIndex = Race.carIds[actor.slot];
		int[] carPos = actor.position;

		Race.offTrackTime[carIndex] = 0;
		int nearestIndex = Race.nearestNode(Race.respawnPos[carIndex][0], Race.respawnPos[carIndex][1]);
		int nextIndex = Race.nextNode(nearestIndex);

		int baseX = Race.respawnPos[carIndex][0];
		int baseY = Race.respawnPos[carIndex][1];
		carPos[0] = baseX;
		carPos[1] = baseY;
		// The first z is provisional; z is set again after the forward search.
		carPos[2] = Track.interpolateHeight(baseX, baseY) + 0xe000;

		actor.vel[0] = 0;
		actor.vel[1] = 0;
		actor.vel[2] = 0;

		tempProj[0] = Track.waypoints[nextIndex][0] - baseX;
		tempProj[1] = Track.waypoints[nextIndex][1] - baseY;

		Util.normalizePoint(tempProj);
		actor.dir[0] = tempProj[0];
		actor.dir[1] = tempProj[1];

		Util.scalePoint(tempProj, 4096);
		// Steps 4096 units at a time along the heading; such a tile must exist ahead, as the loop
		// has no other exit.
		while (true)
		{
			carPos[0] += tempProj[0];
			carPos[1] += tempProj[1];

			int tx = Util.fromFixed(carPos[0]);
			int ty = Util.fromFixed(carPos[1]);
			if (Track.getSurfaceOrDefault(tx, ty, 0) == 1 && Track.getSurfaceOrDefault(tx, ty, 1) == 1)
				break;
		}

		// Each coordinate is cut down to a whole unit and 4096 is added before the final height is
		// taken.
		carPos[0] = Util.fromFixed(carPos[0]);
		carPos[0] = Util.toFixed(carPos[0]) + 4096;
		carPos[1] = Util.fromFixed(carPos[1]);
		carPos[1] = Util.toFixed(carPos[1]) + 4096;
		carPos[2] = Track.interpolateHeight(carPos[0], carPos[1]) + 0xe000;

		if (carIndex == 0)
			Controller.playSound(6, true);

		Hud.startCarBlink(carIndex);
	}

	public static boolean isBoosting(Actor actor)
	{
		byte slot = Race.carIds[actor.slot];
		if (Race.turboTimer[slot] > 0)
			return true;

		return false;
	}

	/**
	 * Sets a hint bit and saves progress the first time, returning true only then, so each hint
	 * shows once.
	 */
	private static boolean markHintSeen(int flag)
	{
		if ((Race.hintFlags & flag) == 0)
		{
			Race.hintFlags |= flag;
			StateMachine.saveProgress();
			return true;
		}
		return false;
	}

	private static void setScript(String text)
	{
		// Count lines (split by "###")
		String delimiter = "###";
		// Counts pieces first so the array has the right size: "A###B###C" gives three lines A, B
		// and C.
		int count = 1;
		int pos = 0;
		int prev = 0;
		do {
			if ((pos = text.indexOf(delimiter, prev)) != -1) {
				count++;
				prev = pos + delimiter.length();
			}
		} while (pos != -1);

		// Split into array
		String[] result = new String[count];
		int idx = 0;
		pos = 0;
		prev = 0;
		do {
			if ((pos = text.indexOf(delimiter, prev)) != -1) {
				result[idx] = text.substring(prev, pos);
				prev = pos + delimiter.length();
				idx++;
			}
		} while (pos != -1);
		// The text after the last delimiter, or the whole text when none is found, becomes the
		// final line.
		result[idx] = text.substring(prev, text.length());

		scriptLines = result;
		scriptIndex = 0;
	}

	public static void showHints()
	{
		// Hints show only in state 4, at most one per call, in order: flag 16, then flag 32 on lap
		// 1, then flag 64 once a weapon is held.
		if (StateMachine.peekState(0) == 4)
		{
			if (markHintSeen(16))
			{
				setScript(ResourceManager.getString(67));
			}
			else if (Race.lap[0] == 1 && markHintSeen(32))
			{
				setScript(ResourceManager.getString(68));
			}
			else if (Race.weapon[0] > -1 && markHintSeen(64))
			{
				setScript(ResourceManager.getString(69));
			}
		}
	}

	public static boolean isOnRoad(Actor actor) {
		{
			int tile = Track.getSurfaceAt(actor.position[0], actor.position[1]);
			// Surfaces 1, 4 and 12 to 15 count as road; anything else builds off-road time.
			if (tile != 1 && tile != 4 && tile != 12 && tile != 13 && tile != 14 && tile != 15)
				return false;

			return true;
		}
	}

	/**
	 * Balls, mines and oil slicks all count state[1] down by 20 per tick and are active once it
	 * reaches 0.
	 */
	public static boolean isCountdownDone(Actor actor)
	{
		if (actor.state[1] <= 0)
			return true;
		return false;
	}

	private static boolean isPauseDone(Actor actor)
	{
		if (actor.state[1] <= 0)
			return true;

		return false;
	}

	private static boolean isHoldDone(Actor actor) {
		{
			if (actor.state[1] <= 0)
				return true;

			return false;
		}
	}

	/**
	 * Splits text into script lines and shows the first with the given icon.
	 */
	public static void showScript(String text, int iconId) {
		Game.setScript(text);
		Game.showScriptLine(iconId);
	}
}
