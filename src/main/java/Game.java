public final class Game
{

	// full shield charge
	private static final int lockoutTicks = 10000;


	private static final int[] tempA2 = new int[2];
	private static final int[] tempB2 = new int[2];
	public static int[] camPos = new int[3];
	private static int[] tempRel = new int[3];
	private static int[] tempVelSign = new int[3];
	private static int[] tempVelA = new int[3];
	private static int[] tempVelB = new int[3];
	private static int[] tempVelSum = new int[3];
	private static int[] tempProj = new int[3];
	private static int[] tempProjB = new int[3];
	private static int[] tempImpA = new int[3];
	private static int[] tempImpB = new int[3];
	private static int[] tempNormal = new int[3];
	private static int[] tempAngLimit = new int[2];
	private static int[] tempAngLimitB = new int[2];
	private static int[] tempCamOffset = new int[3];

	public static int tickCount;
	public static int seed;
	private static boolean freeCamera;
	public static Object[] scriptTextLines;
	private static int[] scriptLayoutRect;
	public static String[] scriptLines;
	public static int scriptIndex;
	public static boolean dialogOpen;
	public static boolean menuOpen;
	public static boolean hintsShown;

	public static int spawnCount;

	private static int[][] spawnPoints = new int[32][2];

	private static byte[] finishOrder = new byte[6];
	private static int[] finishTicks = new int[6];
	public static int finishCount;
	public static boolean gameOver;

	public static void init() {
		ActorPool.reset();

		for (int i = 0; i < 50; i++) {
			ActorPool.spawn(1, 0);
		}

		ActorPool.reset();

		World.load(Race.track);

		int startIds = Race.getLayout(Race.track);
		World.applyLayout(startIds);
		Scenery.load(startIds);

		Terrain.init();
		ActorPool.reset();

		int[] pos = new int[2];
		int[] dir = new int[2];

		// Spawn 6 cars at their assigned markers
		for (int i = 0; i < 6; i++) {
			int mk = i;
			if (i == 0) mk = 6; // the first car uses marker 6
			World.getMarkerPosition(pos, mk);
			World.getMarkerDirection(dir);
			byte[] carIds = Race.carSlots;
			int x0 = pos[0];
			int y0 = pos[1];
			int a = dir[0];
			int b = dir[1];

			int dirX = a;
			int carY = y0;
			int carX = x0;
			{
				Actor actor;
				actor = ActorPool.spawn(17, 0);
				int x = carX;
				int y = carY;
				int z = 0;
				actor.setAnimation(0, 0);
				actor.pos[0] = x;
				actor.pos[1] = y;
				actor.pos[2] = z;
				actor.vel[0] = 0;
				actor.vel[1] = 0;
				actor.vel[2] = 0;
				actor.dir[0] = dirX;
				actor.dir[1] = b;
				actor.dir[2] = 0;

				actor.radius = 158; // collision radius
				actor.height = 4096; // collision height
				actor.mass = 1000; // car weight

				carIds[i] = (byte)actor.id;
			}
		}
		int[] origin = ActorPool.get(0).pos;
		camPos[0] = origin[0];
		camPos[1] = origin[1];
		tickCount = 0;
		seed = Race.getLapCount();
		freeCamera = true;

		Race.init();

		// Spawn a pickup at each spawn point
		for (int i = 0; i < spawnCount; i++) {
			Race.pickupActors[i] = spawnAtPoint(spawnPoints[i][0], spawnPoints[i][1]);
		}

		Ai.init();
	}

	public static void showScriptLine(int transition)
	{
		if (scriptLines != null && scriptLines.length > 0 && scriptIndex < scriptLines.length)
		{
			// Calculate dialog box dimensions
			scriptLayoutRect = (new int[4]);
			int w2 = Screen.getHeight() >> 3;
			int w1 = Screen.getWidth() >> 3;
			int offset = ObfuscatedUiState.max(w2, -2);
			scriptLayoutRect[0] = w1;
			scriptLayoutRect[1] = w2;
			scriptLayoutRect[2] = Screen.getWidth() - (w1 << 1);
			scriptLayoutRect[3] = Screen.getHeight() - w2 - offset;


			scriptTextLines = ObfuscatedUiState.wrapText(scriptLines[scriptIndex], scriptLayoutRect, transition);
			if (Screens.getState(0) != 16)
			{
				Screens.setState(16);
			}
		}
	}

	/** Load spawn points from map (type 15) markers */
	public static void loadSpawnPoints() {
		// Get spawn point markers (type 15)
		int count = 0;

		tempProj[2] = 0;
		for (int index = 0; (index = World.findMarker(tempProj, 15, index)) >= 0; index++) {
			spawnPoints[count][0] = tempProj[0];
			spawnPoints[count][1] = tempProj[1];
			count++;
		}
		spawnCount = count;
	}

	/** Spawn a turret actor at a point */
	public static int spawnTurret(int kind, int animSpeed, int frame, int animation, int x, int y, int z, int dirX, int dirY, int dirZ)
	{
		Actor actor = ActorPool.spawn(18, 1);
		actor.setAnimation(animation, animSpeed);
		actor.setFrame(frame, 0);
		actor.pos[0] = x;
		actor.pos[1] = y;
		actor.pos[2] = z;
		actor.dir[0] = dirX;
		actor.dir[1] = dirY;
		actor.dir[2] = dirZ;

		return actor.id;
	}

	public static int spawnBullet(int kind, int frame,
								  int x, int y, int z,
								  int vx, int vy, int vz,
								  int dirX, int dirY, int dirZ, int tag) {

		Actor actor;

		actor = ActorPool.spawn(19, 0);
		actor.setAnimation(frame, 150);
		actor.setFrame(frame, 0);

		actor.pos[0] = x;
		actor.pos[1] = y;
		actor.pos[2] = z;
		actor.vel[0] = vx;
		actor.vel[1] = vy;
		actor.vel[2] = vz;
		actor.dir[0] = dirX;
		actor.dir[1] = dirY;
		actor.dir[2] = dirZ;

		actor.radius = 204; // collision radius
		actor.height = 0x4000; // collision height
		actor.mass = 3000; // bullet weight

		return actor.id;
	}

	public static int spawnTank(int animation, int frame, int x, int y, int z, int dirX, int dirY, int dirZ, int tag)
	{
		Actor actor;
		actor = ActorPool.spawn(20, 0);
		actor.setAnimation(animation, 500);
		actor.setFrame(frame, 0);


		actor.pos[0] = x;
		actor.pos[1] = y;
		actor.pos[2] = z;
		actor.vel[0] = 0;
		actor.vel[1] = 0;
		actor.vel[2] = 0;
		actor.dir[0] = dirX;
		actor.dir[1] = dirY;
		actor.dir[2] = dirZ;

		actor.radius = 256; // collision radius
		actor.height = 0x2000; // collision height
		actor.mass = 0; // tank weight

		return actor.id;
	}

	private static int spawnAtPoint(int x0, int y0)
	{
		int x = x0;
		int y = y0;
		Actor actor = ActorPool.spawn(21, 0);
		actor.pos[0] = x;
		actor.pos[1] = y;
		actor.pos[2] = 0;
		actor.height = 0x1000;
		return actor.id;
	}

	public static int spawnSmoke(int x, int y, int z, int ang_z) {
		Actor actor = ActorPool.spawn(33, 0);

		int ang_w = x; int ang_h = y;
		actor.setAnimation(8000, 400);
		actor.pos[0] = ang_w;
		actor.pos[1] = ang_h;
		actor.pos[2] = z;
		actor.height = 0x666;

		return actor.id;
	}

	private static int spawnEffect(int kind, int x , int y, int vy , int offset){
		Actor actor;
		actor = ActorPool.spawn(24, kind);
		actor.pos[0] = x;
		actor.pos[1] = y;
		actor.pos[2] = 0;

		actor.vel[0] = 0;
		actor.vel[1] = offset;
		actor.vel[2] = 0;

		actor.dir[0] = 0;
		actor.dir[1] = vy;
		actor.dir[2] = 0;
		actor.radius = 158;

		actor.setFrame(0, 0);
		actor.setAnimation(0, 0);

		return actor.id;
	}


	public static int spawnLabel(char text, int x, int y, int frame, int frameArg, int tag) {
		Actor actor = ActorPool.spawn(48, 1);
		actor.setFrame(frame, frameArg);
		actor.setAnimation(text, 0);
		actor.spin = 1638;
		actor.pos[0] = x;
		actor.pos[1] = y;
		return actor.id;
	}

	public static void removeMarkers() {
		// Remove all label actors (type 48)
		for (int i = ActorPool.count; --i >= 0;) {
			Actor actor = ActorPool.get(i);
			if (actor.type == 48) {
				ActorPool.remove(i);
			}
		}
	}

	public static void onKey(int eventType, int keyCode)
	{
		Actor actor = ActorPool.get(0);
		if (eventType == 0)
		{
			if (Device.isCheatMode() && keyCode == 51)
			{
				freeCamera = !freeCamera;
				return;
			}

			if (keyCode == 50 && Race.shieldCharge[0] == lockoutTicks && canAct(actor))
			{
				Device.playSound(12, true);
				Race.activateShield(0);
				return;
			}

			if (Device.isCheatMode() && keyCode == 55)
			{
				Race.weapon[0]++;
				if (Race.weapon[0] > 6)
				{
					Race.weapon[0] = 0;
					return;
				}
			}
			else if (Device.isCheatMode() && keyCode == 49)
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
				if (canAct(actor))
				{
					fireWeapon();
					return;
				}
			}
			else if (Device.isCheatMode() && keyCode == 42 && Screens.getState(0) == 4 && !Hud.countdownActive)
			{
				Race.endRace(true);
				Hud.onRaceEnd();
				Device.stopSounds();
				Device.playMusic(14);
			}
		}
	}

	private static boolean canAct(Actor actor)
	{
		int[] pos = actor.pos;
		if (Race.racing[actor.id] && World.getTileType(pos[0], pos[1]) != 3 && (actor.pos[2] < 0x4000 || !isAboveGround(actor)))
			return true;
		return false;
	}

	// Fire currently selected weapon
	private static void fireWeapon() {
		int type = Race.weapon[0];
		Race.fireWeapon(ActorPool.get(0), type);
		Device.playSound(13, true);

		if (type == 5) {
			h_setStatus();
		} else {
			Race.statusIcon[0] = -1;
			Race.statusTimer[0] = 0;
		}
	}

	private static void h_setStatus() {
		Race.statusIcon[0] = 8;
		Race.statusTimer[0] = lockoutTicks;
	}

	public static void onPointer(int eventType, int px, int py)
	{
		// Touch input: tap to fire
		if (eventType == 0)
		{
			// Check if tapping shield button
			if (Race.shieldCharge[0] == lockoutTicks)
			{
				int x = px;
				int y = py;
				if (y >= Hud.weaponButton[1] && x <= Hud.weaponButton[0] + 88 && y <= Hud.weaponButton[1] + 52 && x >= Hud.weaponButton[0] + ObfuscatedUiState.toInt(288288))
				{
					if (canAct(ActorPool.get(0)))
					{
						Device.playSound(12, true);
						Race.activateShield(0);
						return;
					}
				}
			}

			// Check if tapping weapon display
			int y = py;
			if (px >= Hud.weaponButton[0] && y >= Hud.weaponButton[1] && y <= Hud.weaponButton[1] + 52 && px <= Hud.weaponButton[0] + ObfuscatedUiState.toInt(288288))
			{
				if (canAct(ActorPool.get(0)))
				{
					fireWeapon();
				}
			}
		}
	}

	/**
	 * Main game logic update - called once per tick.
	 * @param steering turns the player's heading; its sign picks the direction
	 * @param accelerate when 1, sets the player's drive input to 1
	 */
	public static void updateWorld(int steering, int accelerate)
	{

		int i;
		int offset;

		// Advance waypoints of cars, turrets, bullets and tanks
		for (i = ActorPool.count; --i >= 0;)
		{
			Actor actor = ActorPool.get(i);
			int type = actor.type;
			if ((type != 17 && type != 18 && (type != 19 || !isCountdownDone(actor)) && (type != 20 || !isPauseDone(actor))) || type == 17 && i == 0 && Race.powerTimer[i] <= 0)
				continue;
			int w = actor.state[0];
			int[] temp = actor.pos;

			for (offset = 0; offset <= 2; offset++)
			{
				for (int j = offset; --j >= 0;)
				{
					w = Race.nextWaypoint(w);
				}

				if (Geometry.isNear(temp[0], temp[1], World.waypoints[w][0], World.waypoints[w][1], 0x8666))
				{
					w++;
					if (w >= World.waypointCount)
					{
						w = 0;
					}
					actor.state[0] = w;
					if ((type == 19 || type == 20) && actor.target[0] == w)
					{
						ActorPool.remove(i);
					}
					break;
				}
			}
		}

		// Process each actor
		for (i = ActorPool.count; --i >= 0;)
		{
			Actor actor;
			actor = ActorPool.get(i);

			if (actor.id == -1)
			{
				continue;
			}
			// Extract position and velocity from actor
			int type = actor.type;
			int[] pos = actor.pos;
			int[] vel = actor.vel;
			switch (type)
			{
				case 17: // Car

					Actor car = actor;
					int carIndex = actor.id;
					int maxSpeed;
					if ((maxSpeed = ObfuscatedUiState.length(vel)) == 0)
					{
						maxSpeed = Integer.MAX_VALUE;
					}
					else
					{
						if ((maxSpeed = ObfuscatedUiState.toInt(ObfuscatedUiState.div(163840, maxSpeed))) == 0)
						{
							maxSpeed = Integer.MAX_VALUE;
						}
					}

					int[] carPos = car.pos;
					int[] carAng = car.dir;
					int[] carVel = car.vel;
					int wasOnRoad = World.getTileType(carPos[0], carPos[1]) == 3 ? 1 : 0;

					if (tickCount % (maxSpeed << 1) < maxSpeed)
						Race.wheelFrame[carIndex] = 1;
					else
						Race.wheelFrame[carIndex] = 0;

					int angVel = ObfuscatedUiState.magnitude(carVel);
					ObfuscatedUiState.add3(carPos, carVel);
					if (wasOnRoad == 0 && World.getTileType(carPos[0], carPos[1]) == 3 && carIndex != 0)
						Race.onEvent(carIndex, 1);

					if (Race.offTrackTime[carIndex] == 0 && !isOnRoad(car))
					{
						Race.lastGoodPos[carIndex][0] = carPos[0];
						Race.lastGoodPos[carIndex][1] = carPos[1];
						if (carIndex == 0)
							Device.playSound(10, true);
					}

					int groundHeight = World.getGroundHeight(carPos[0], carPos[1]);
					int inAir = 0;
					if (wasOnRoad != 0 && carPos[2] < groundHeight - 2457)
						inAir = 1;

					if (carPos[2] < groundHeight && wasOnRoad == 0 && inAir == 0)
						carPos[2] = groundHeight;

					if (isAboveGround(car))
					{
						if (carIndex != 0 && !car.isAirborne())
							Race.onEvent(carIndex, 0);
						car.flags |= 1;
					}
					else
					{
						car.flags &= -2;
					}

					World.getSlope(tempProjB, carPos[0], carPos[1]);
					if (!car.isAirborne())
					{
						ObfuscatedUiState.unit(tempProjB);
						ObfuscatedUiState.unit(carAng);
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

						if (angVel != 0 && wasOnRoad == 0)
						{
							Race.skidPos[carIndex][0] = carPos[0];
							Race.skidPos[carIndex][1] = carPos[1];
							Race.skidDir[carIndex][0] = carAng[0];
							Race.skidDir[carIndex][1] = carAng[1];

							int velDot = ObfuscatedUiState.dot3(carVel, tempProjB);
							int angDot = ObfuscatedUiState.dot3(carAng, tempProjB);

							if (velDot < 0)
							{
								ObfuscatedUiState.times(tempProj, tempProjB, velDot);
								ObfuscatedUiState.subtract3(carVel, tempProj);
								ObfuscatedUiState.times(tempProj, tempProj, angDot);
								ObfuscatedUiState.subtract3(carAng, tempProj);
							}
						}
					}

					int massFactor = Physics.get(Race.carClass, 0);
					int frictionScale = 0;
					int frictionAmount = massFactor * 20 / 20;
					if (wasOnRoad != 0)
					{
						carVel[2] = carVel[2] - frictionAmount;
						if (carPos[2] < -24576)
						{
							Hud.hideWarning(carIndex);
							respawnAtBase(car);
						}
					}
					else if (!Hud.countdownActive || Race.racing[carIndex])
					{
						carVel[2] = carVel[2] - frictionAmount;
					}

					int[] angVel2 = car.dir;
					tempRel[0] = angVel2[0];
					tempRel[1] = angVel2[1];
					tempRel[2] = angVel2[2];

					if (!car.isAirborne())
					{
						Actor friendlyCar = car;
						int applyFriction = friendlyCar.pos[0];
						int car1 = friendlyCar.pos[1];
						boolean isFriendly = Race.slipTimer[friendlyCar.id] > 0;
						applyFriction(car, isFriendly ? 1120 : World.getGrip(Race.carClass, applyFriction, car1));

						if (!Race.racing[carIndex] || (wasOnRoad != 0 && inAir != 0))
							Race.throttle[carIndex] = 1;

						boolean boosted = Race.powerTimer[carIndex] > 0 || Race.boostTimer[carIndex] > 0;
						int maxSpd = boosted ? 47 : 24;

						maxSpd = ObfuscatedUiState.mul(maxSpd, Ai.topSpeeds[Race.vehicle] << 5);
						if (Race.slipTimer[carIndex] > 0)
						{
							maxSpd = (maxSpd >> 1) + (maxSpd * (1000 - Race.slipTimer[carIndex]) / 2000);
						}

						if (carIndex != 0)
						{
							int bias = Race.skill[carIndex];
							maxSpd = ObfuscatedUiState.mul(maxSpd, 10649 - (8192 - bias));
						}

						if (Race.slipTimer[carIndex] < 1000)
						{
							applyDrag(car, World.getDrag(Race.carClass, pos[0], pos[1]));
							applyMovement(car, Race.throttle[carIndex], maxSpd, 20);
						}

						if (!Hud.countdownActive || Race.racing[carIndex])
						{
							Actor car3 = car;
							int[] p = car.pos;
							int[] dir3 = car3.dir;
							if (World.getBoost(tempProj, p[0], p[1]))
							{
								ObfuscatedUiState.normalize(tempProj);
								ObfuscatedUiState.normalize(dir3);
								int align = ObfuscatedUiState.mul(ObfuscatedUiState.dot(tempProj, dir3), 49);
								if (align > 0)
								{
									ObfuscatedUiState.setLength(tempProj, align);
									ObfuscatedUiState.add(car3.vel, tempProj);
								}
								if (car3.id == 0)
									Device.playSound(14, true);
							}
						}
					}

					if (Race.boostTimer[carIndex] > 0)
					{
						Race.boostTimer[carIndex] -= 20;
					}

					if (Race.shieldCharge[carIndex] < lockoutTicks && Race.racing[carIndex])
					{
						Race.shieldCharge[carIndex] += 40;
						if (Race.shieldCharge[carIndex] >= lockoutTicks)
						{
							Race.shieldCharge[carIndex] = lockoutTicks;
							if (carIndex == 0)
							{
								Device.playSound(9, true);
								Race.onEvent(carIndex, 3);
							}
							else
							{
								Ai.useItem(car);
							}
						}
					}

					Actor car2 = car;
					int turn = car.spin;
					if (isSlow(turn, 0))
					{
						car2.spin = 0;
					}
					else
					{
						// Rotate the heading by the spin and let the spin decay
						ObfuscatedUiState.rotate(tempRel, turn);
						ObfuscatedUiState.normalize(tempRel);
						car2.dir[0] = tempRel[0];
						car2.dir[1] = tempRel[1];
						car2.dir[2] = tempRel[2];
						car2.spin = ObfuscatedUiState.mul(7840, car2.spin);
					}

					if (Race.powerTimer[carIndex] > 0)
					{
						Ai.attack(car);
					}
					else if (carIndex != 0)
					{
						Ai.drive(car);
					}
					break;
				case 18: // Turret
					ObfuscatedUiState.add3(pos, vel);
					applyFriction(actor, 4800);
					applyDrag(actor, 1600);
					applyMovement(actor, -1, 90, 0);
					tempRel[0] = actor.dir[0];
					tempRel[1] = actor.dir[1];
					tempRel[2] = actor.dir[2];
					Ai.aim(actor);
					break;
				case 33:
					if (!isHoldDone(actor))
					{
						actor.state[1] -= 20;
					}
					break;
				case 19: // Bullet
					if (isCountdownDone(actor))
					{
						ObfuscatedUiState.add(pos, vel);
						pos[2] = World.getGroundHeight(pos[0], pos[1]);
						applyFriction(actor, 4800);
						applyDrag(actor, 1600);
						applyMovement(actor, -1, 65, 0);
						tempRel[0] = actor.dir[0];
						tempRel[1] = actor.dir[1];
						tempRel[2] = actor.dir[2];
						Ai.attack(actor);

						if (tickCount % 500 == 0 && World.getTileType(pos[0], pos[1]) != 3)
						{
							offset = 277 + Device.random(4);
							int x = pos[0];
							int y = pos[1];
							int z = pos[2];
							Actor particle = ActorPool.spawn(35, offset);
							particle.pos[0] = x;
							particle.pos[1] = y;
							particle.pos[2] = z;
						}
					}
					else
					{
						actor.state[1] -= 20;
					}
					break;
				case 20: // Tank
					if (isPauseDone(actor))
					{
						ObfuscatedUiState.add(pos, vel);
						pos[2] = World.getGroundHeight(pos[0], pos[1]);
						applyFriction(actor, 4800);
						applyDrag(actor, 1600);
						applyMovement(actor, -1, 8, 0);
						tempRel[0] = actor.dir[0];
						tempRel[1] = actor.dir[1];
						tempRel[2] = actor.dir[2];
						if (tickCount % 3000 < 2000)
							Ai.attack(actor);
					}
					else
					{
						actor.state[1] -= 20;
					}
					break;
				case 24:
					ObfuscatedUiState.add(pos, vel);
					ObfuscatedUiState.setLength(vel, 7360);
					break;
				case 26:
					ObfuscatedUiState.add(pos, vel);
					ObfuscatedUiState.setLength(vel, 7360);
					break;
				case 48: // Label
					int targetY = actor.target[0];
					int targetX = actor.target[1];
					int smoothing = actor.spin;

					vel[0] += smoothing * (targetY - pos[0]);
					vel[1] += smoothing * (targetX - pos[1]);

					pos[0] += ObfuscatedUiState.toInt(vel[0]);
					pos[1] += ObfuscatedUiState.toInt(vel[1]);

					int maxStep = 4000;
					vel[0] = ObfuscatedUiState.mul(maxStep, vel[0]);
					vel[1] = ObfuscatedUiState.mul(maxStep, vel[1]);
					break;
				default:
					break;
			}
		}

		// Update physics and collisions
		for (i = ActorPool.count; --i >= 0;)
		{
			Actor actor1;
			actor1 = ActorPool.get(i);

			if (actor1.id == -1)
			{
				continue;
			}
			int type = actor1.type;
			int offset1 = 0;
			switch (type)
			{
				case 17: // Car physics
					Drawer.clear();
					Actor otherActor;
					World.collectWalls(Race.carClass, actor1);

					int edgeCount = Drawer.size();
					for (offset1 = 0; --edgeCount >= 0;)
					{
						int value = 0;
						Drawer.getEdge(edgeCount, tempA2, tempB2);
						value = ObfuscatedUiState.dot(actor1.vel, tempB2);
						if (value < 0)
						{
							Object carSpeed = null;
							ObfuscatedUiState.normalize(tempB2);
							int edgeScale = ObfuscatedUiState.mul(value, 0x1900) * 2;
							ObfuscatedUiState.setLength(tempB2, edgeScale);
							ObfuscatedUiState.subtract(actor1.vel, tempB2);
							int impactForce = ObfuscatedUiState.abs(edgeScale >> 1);
							if (actor1.id == 0)
							{
								if (impactForce > 491)
								{
									Device.playSound(6, true);
								}
								else if (impactForce > 163)
								{
									Device.playSound(7, true);
								}
								continue;
							}
						}
					}

					int[] pos = actor1.pos;
					int[] vel = actor1.vel;

					int carIndex;
					for (carIndex = i + 1; carIndex < ActorPool.count; ++carIndex)
					{
						// Other car collisions
						otherActor = ActorPool.get(carIndex);
						if (otherActor.id == -1)
						{
							continue;
						}

						switch (otherActor.type)
						{
							case 17:
								offset = 8192;
								int indexOffset = 8192;
								int[] pos2 = otherActor.pos;
								if (ObfuscatedUiState.abs(pos[2] - pos2[2]) >= actor1.height)
								{
									break;
								}
								boolean slipSpeed = false;
								boolean boostSpeed = false;
								if (Race.ramTimer[i] > 0)
								{
									boostSpeed = true;
									offset = 2457;
									indexOffset = 0x4000;
								}
								if (Race.ramTimer[carIndex] > 0)
								{
									slipSpeed = true;
									indexOffset = 2457;
									offset = 0x4000;
								}
								if (Race.powerTimer[i] > 0)
								{
									offset = 2457;
								}
								if (Race.powerTimer[carIndex] > 0)
								{
									indexOffset = 2457;
								}
								int carSpeed = collide(actor1, otherActor, offset, indexOffset, false, false, slipSpeed, boostSpeed, 7600);
								if (carSpeed > 491)
								{
									if (i != 0)
									{
										Race.onEvent(i, 1);
									}
									if (carIndex != 0)
									{
										Race.onEvent(carIndex, 1);
									}
									if (i == 0 || carIndex == 0)
									{
										Device.playSound(6, true);
									}
								}
								else if (carSpeed > 163)
								{
									if (i != 0)
									{
										Race.onEvent(i, 1);
									}
									if (carIndex != 0)
									{
										Race.onEvent(carIndex, 1);
									}
									if (i == 0 || carIndex == 0)
									{
										Device.playSound(7, true);
									}
								}
								break;
							case 21:
								int[] pos3 = otherActor.pos;
								if (Geometry.isNear(pos[0], pos[1], pos3[0], pos3[1], 8355))
								{
									if (pos[2] - World.getGroundHeight(pos[0], pos[1]) < otherActor.height)
									{
										if (i == 0)
										{
											Device.playSound(8, true);
										}
										int[] pos4 = otherActor.pos;
										spawnEffect(10, pos4[0], pos4[1] - 8192, -8192, -2867);
										Race.weapon[i] = Race.randomWeapon();
										ActorPool.remove(carIndex);
										Race.onPickupTaken(carIndex);
										if (i > 0)
										{
											Ai.useItem(actor1);
											Race.onEvent(i, 0);
										}
									}
								}
								break;
							case 18:
								if (otherActor.subtype == 1 && otherActor.state[1] != i && Race.hitCooldown[i] <= 0)
								{
									int[] pos5 = otherActor.pos;
									if (Geometry.isNear(pos[0], pos[1], pos5[0], pos5[1], 11632))
									{
										if (Race.hitCooldown[i] <= 0)
										{
											Actor car;
											car = ActorPool.get(i);
											car.spin = 1966;
											car.vel[2] = 327;
											if (i == 0)
											{
												Device.playSound(11, true);
											}
										}
										ActorPool.remove(carIndex);
									}
								}
								break;
							case 19:
								if (isCountdownDone(otherActor) && ObfuscatedUiState.abs(pos[2] - World.getGroundHeight(pos[0], pos[1])) < otherActor.height && collide(actor1, otherActor, 0x4000, 0x2000, true, false, false, false, 7600) > 0)
								{
									Object bullet = null;
									Object bullet1 = null;
									if (i == 0)
									{
										Device.playSound(11, true);
									}
								}
								break;
							case 20:
								if (isPauseDone(otherActor))
								{
									int[] pos6 = otherActor.pos;
									int x = pos[0];
									int y = pos[1];
									int x1 = pos6[0];
									int y1 = pos6[1];
									int distance = ObfuscatedUiState.sqrt(Geometry.distanceSquared(x, y, x1, y1));
									if (distance < 13271 && (pos[2] - World.getGroundHeight(pos[0], pos[1]) < otherActor.height))
									{
										tempProj[0] = pos[0] - pos6[0];
										tempProj[1] = pos[1] - pos6[1];
										tempProjB[0] = -tempProj[0];
										tempProjB[1] = -tempProj[1];

										ObfuscatedUiState.normalize(tempProj);
										ObfuscatedUiState.perpendicular(tempProj);
										ObfuscatedUiState.normalize(tempProjB);

										if (pos[2] < 8192)
										{
											int thrust = ObfuscatedUiState.mul(8192 - distance, 26);
											ObfuscatedUiState.setLength(tempProj, thrust);
											vel[0] += tempProj[0] + ObfuscatedUiState.mul(tempProjB[0], 16);
											vel[1] += tempProj[1] + ObfuscatedUiState.mul(tempProjB[1], 16);
											vel[2] += ObfuscatedUiState.mul(11468, Physics.get(Race.carClass, 0));
											actor1.spin = 1638;
										}
									}
								}
								break;
							case 33:
								if (isHoldDone(otherActor))
								{
									int[] pos7 = otherActor.pos;
									if (Geometry.isWithin(pos[0], pos[1], pos7[0], pos7[1], 0x2a3d) && pos[2] - World.getGroundHeight(pos[0], pos[1]) < otherActor.height)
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
		for (i = ActorPool.count; --i >= 0;)
		{
			Actor actor;
			actor = ActorPool.get(i);
			int type = actor.type;
			offset = 0;
			switch (type)
			{
				case 17:
					Actor car0;
					int[] pos = ActorPool.get(i).pos;

					for (offset = 0; offset < World.checkpointCount; ++offset)
					{
						if (Race.lastCheckpoint[i] == offset - 1)
						{
							int[][] cp = World.checkpoints[offset];
							int x0 = cp[0][0];
							int x1 = cp[1][0];
							if (ObfuscatedUiState.abs(x1 - x0) <= 4915 || pos[0] >= ObfuscatedUiState.min(x0, x1) && pos[0] <= ObfuscatedUiState.max(x0, x1))
							{
								int y0 = cp[0][1];
								int y1 = cp[1][1];
								if (ObfuscatedUiState.abs(y1 - y0) <= 4915 || pos[1] >= ObfuscatedUiState.min(y0, y1) && pos[1] <= ObfuscatedUiState.max(y0, y1))
								{
									int distanceSquared;
									if (ObfuscatedUiState.abs(x1 - x0) < 1638)
									{
										int temp = ObfuscatedUiState.abs(pos[0] - x0);
										distanceSquared = ObfuscatedUiState.mul(temp, temp);
									}
									else
									{
										int slope = ObfuscatedUiState.div(y1 - y0, x1 - x0);
										int intercept = ObfuscatedUiState.mul(slope, pos[0]);
										int temp = ObfuscatedUiState.abs(pos[1] - y0 - intercept + ObfuscatedUiState.mul(slope, x0));
										distanceSquared = ObfuscatedUiState.div(ObfuscatedUiState.mul(temp, temp), ObfuscatedUiState.mul(slope, slope) + 8192);
									}

									boolean atCheckpoint = distanceSquared < ObfuscatedUiState.mul(1802, 1802);

									if (atCheckpoint || Geometry.isWithin(cp[0][0], cp[0][1], pos[0], pos[1], 1802) || Geometry.isWithin(cp[1][0], cp[1][1], pos[0], pos[1], 1802))
									{
										atCheckpoint = true;
									}

									if (atCheckpoint)
									{
										if (offset == 0)
										{
											Race.lap[i]++;
											if (Race.lastCheckpoint[i] == -1)
											{
												if (Race.lap[i] == Race.getLapCount())
												{
													Race.racing[i] = false;
													int time = Race.raceTime[i];
													finishOrder[finishCount] = (byte) i;
													finishTicks[finishCount] = time;
													finishCount++;
													Race.place[i] = (byte) finishCount;

													if (Race.mode == 4)
													{
														Race.cupResults[i][Race.resultColumn] = Race.place[i];
														if (i == 0)
															for (int j = 1; j < 6; ++j)
																Race.cupResults[j][Race.resultColumn] = Race.place[j];
													}
													else if (Race.mode == 3 && i == 0)
													{
														int trackId = Race.track % 4;
														int bestTime = Race.bestPlaces[Race.carClass][trackId];
														byte place = Race.place[i];
														if (place < bestTime || bestTime == 0)
															if (place != 0)
																Race.bestPlaces[Race.carClass][trackId] = place;
													}

													if (i == 0)
													{
														if (Race.mode == 5)
														{
															Race.recordTimes[Race.recordIndex] = Race.raceTime[0];
														}

														Hud.onRaceEnd();
														Race.dirty = true;
														if (Race.mode == 3)
														{
															if (Race.raceTime[0] < Race.bestTimes[Race.carClass][Race.track % 4] || Race.bestTimes[Race.carClass][Race.track % 4] == 0)
															{
																Race.bestTimes[Race.carClass][Race.track % 4] = Race.raceTime[0];
															}
														}

														if (Race.mode == 4 && ++Race.cupRace < 4)
														{
															Race.track = Race.cupTracks[Race.cup][Race.cupRace];
															Race.vehicle = Race.cupVehicles[Race.cup][Race.cupRace];
														}

														Race.finishRace();
														if (Race.mode == 4)
														{
															Race.nextCupRace();
														}
														Screens.save();
														Device.stopSounds();
														Device.playMusic(14);
													}
												}

											}
										}

										Race.lastCheckpoint[i] = (byte) offset;
										Race.checkpointTimes[i][offset] = tickCount;

										if (offset == World.checkpointCount - 1)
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

						if (prevRank > 0)
						{
							if (i != 0)
							{
								if (prevRank < rank)
								{
									Race.onEvent(i, 1);
								}
								else if (prevRank > rank)
								{
									Race.onEvent(i, 2);
								}
							}
							else if (rank != prevRank)
							{
								if (rank == 1)
								{
									Race.onEvent(i, 4);
								}
								else if (rank == 2)
								{
									Race.onEvent(i, 5);
								}
								else if (rank == 3)
								{
									Race.onEvent(i, 6);
								}
							}
						}
					}

					// Update invulnerability timers
					if (Race.hitCooldown[i] > 0)
					{
						Race.hitCooldown[i] -= 20;
					}

					if (Race.slipTimer[i] > 0)
					{
						car0 = actor;
						if (tickCount % 600 == 0)
						{
							int[] pos1 = car0.pos;
							int smokeOffset = 0;
							int bonus = Race.slipTimer[car0.id];
							smokeOffset = bonus / 333;
							bonus = 0;
							smokeOffset = ObfuscatedUiState.min(smokeOffset, 2);
							int randomSide = Device.random(4);

							tempProj[0] = car0.dir[0];
							tempProj[1] = car0.dir[1];
							ObfuscatedUiState.normalize(tempProj);

							tempProjB[0] = tempProj[0];
							tempProjB[1] = tempProj[1];
							ObfuscatedUiState.setLength(tempProj, 0x69d);
							ObfuscatedUiState.perpendicular(tempProjB);
							ObfuscatedUiState.normalize(tempProjB);
							ObfuscatedUiState.setLength(tempProjB, 0x69d);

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


							Actor smoke = ActorPool.spawn(34, smokeType);
							smoke.pos[0] = smokeX;
							smoke.pos[1] = smokeY;
							smoke.pos[2] = smokeZ;
						}
						Race.slipTimer[i] -= 8;
					}

					if (Race.ramTimer[i] > 0)
					{
						Race.ramTimer[i] -= 20;
					}

					if (Race.powerTimer[i] > 0)
					{
						Race.powerTimer[i] -= 20;
						if (i == 0 && Race.powerTimer[i] < 2000)
						{
							if (Race.powerTimer[i] % 800 > 400)
							{
								Race.statusIcon[i] = 7;
							}
							else
							{
								Race.statusIcon[i] = 8;
							}
						}
						if (Race.powerTimer[i] <= 0)
						{
							Race.powerType[i] = 0;
						}
					}

					if (Race.hasNewRecord())
					{
						Race.dirty = true;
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
					int carIndex = actor.id;
					if (Race.racing[carIndex] && !isOnRoad(car0))
					{
						Race.offTrackTime[carIndex] += 20;
					}
					else
					{
						Race.offTrackTime[carIndex] = 0;
						if (Hud.warningShown[carIndex])
						{
							Hud.hideWarning(carIndex);
							Race.offTrackTime[carIndex] = 0;
						}
					}

					if (Race.offTrackTime[carIndex] >= 3000 && !Hud.warningShown[carIndex])
					{
						Hud.showWarning(carIndex);
					}

					if (Race.offTrackTime[carIndex] >= 5000)
					{
						Hud.hideWarning(carIndex);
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
		player = ActorPool.get(0);
		playerPos = player.pos;
		sectorIndex = Race.nearestWaypoint(playerPos[0], playerPos[1]);
		nextSectorIndex = Race.nextWaypoint(sectorIndex);

		tempProj[0] = World.waypoints[nextSectorIndex][0] - World.waypoints[sectorIndex][0];
		tempProj[1] = World.waypoints[nextSectorIndex][1] - World.waypoints[sectorIndex][1];

		if (ObfuscatedUiState.dot(player.dir, tempProj) < 0 && Race.racing[0])
		{
			Race.wrongWayTime += 20;
		}
		else
		{
			Race.wrongWayTime = 0;
		}

		tickCount += 20;

		// Update smoke particles
		for (i = ActorPool.count; --i >= 0;)
		{
			Actor smokeParticle;
			if ((smokeParticle = ActorPool.get(i)).type == 33)
			{
				smokeParticle.state[0] -= 20;
				if (smokeParticle.state[0] <= 0)
				{
					ActorPool.remove(i);
				--i;
				}
			}
		}

		if (tickCount % 5000 == 0)
		{
			int currentCount = 0;
			for (int j = ActorPool.count; --j >= 0;)
			{
				Actor particle;
				int particleType = (particle = ActorPool.get(j)).type;
				if (particleType == 34 || particleType == 35)
				{
					ActorPool.remove(j);
					--j;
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

		if (Hud.messageActive)
		{
			Hud.updateMessage();
			Hud.messageTime += 20;
		}


		Hud.updateGauges();
		Hud.updateRadar();

		// Check shield usage
		if (Race.shieldCharge[0] >= lockoutTicks)
		{
			Hud.updateShieldHint();
		}

		// Remove finished effects
		for (i = 0; i < ActorPool.count; ++i)
		{
			Actor effect;
			int type;
			if ((type = (effect = ActorPool.get(i)).type) == 24 || type == 26)
			{
				int time = 0;
				int frame = Sprites.getInfo(effect.subtype, 1);
				if (type == 24)
				{
					time = Sprites.getInfo(effect.subtype, 2);
				}
				effect.target[0] += 20;
				if (effect.target[0] >= (frame * time + effect.state[0]))
				{
					ActorPool.remove(i);
				}
			}
		}

		Actor target = ActorPool.get(0);
		tempCamOffset[0] = ObfuscatedUiState.mul(target.vel[0], 262144);
		tempCamOffset[1] = ObfuscatedUiState.mul(target.vel[1], 131072);
		tempCamOffset[2] = 0;

		offset = ObfuscatedUiState.length(tempCamOffset);
		if (offset > 21299)
		{
			ObfuscatedUiState.unit(tempCamOffset);
			tempCamOffset[0] = ObfuscatedUiState.mul(tempCamOffset[0], 21299);
			tempCamOffset[1] = ObfuscatedUiState.mul(tempCamOffset[1], 42598);
		}
		else
		{
			tempCamOffset[1] <<= 1;
		}

		tempCamOffset[0] = target.pos[0] + tempCamOffset[0];
		tempCamOffset[1] = target.pos[1] + tempCamOffset[1];

		ObfuscatedUiState.follow(camPos, tempCamOffset, 744, 64);

		if (tickCount % 2000 == 0 || tickCount <= 2000)
		{
			Ai.updateRanking();
		}

		if (tickCount % 1000 == 0)
		{
			Ai.updateTargets();
		}

		if (tickCount % 500 == 0)
		{
			// Respawn object pickups when timer expires
			for (offset = spawnCount; --offset >= 0;)
			{
				if (Race.pickupActors[offset] == -1)
				{
					if (Race.pickupTimers[offset] >= 12000)
					{
						// Spawn the pickup
						Race.pickupActors[offset] = spawnAtPoint(spawnPoints[offset][0], spawnPoints[offset][1]);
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

		Ai.update();

		if (Race.powerTimer[0] <= 0)
		{
			Actor player1 = ActorPool.get(0);

			// Turn the player's heading while keeping its speed
			if (steering != 0 && Race.racing[0])
			{
				tempRel[0] = player1.dir[0];
				tempRel[1] = player1.dir[1];
				tempRel[2] = player1.dir[2];
				int saved = ObfuscatedUiState.magnitude(player1.vel);
				int rate = 455;
				if (player1.isAirborne())
					rate = 40;
				rate = rate * 20 / 20;

				if (steering < 0)
					ObfuscatedUiState.rotate(tempRel, rate);
				else
					ObfuscatedUiState.rotate(tempRel, -rate);
				ObfuscatedUiState.normalize(tempRel);

				ObfuscatedUiState.unit(player1.vel);
				ObfuscatedUiState.setMagnitude(player1.vel, saved);
				player1.dir[0] = tempRel[0];
				player1.dir[1] = tempRel[1];
				player1.dir[2] = tempRel[2];
			}

			// Drive input
			if (freeCamera || !player1.isAirborne())
			{
				if (accelerate == 1)
				{
					Race.throttle[0] = 1;
				}
				else if (freeCamera && ObfuscatedUiState.abs(player1.spin) < 327)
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

	private static int collide(Actor actor0, Actor actor1, int ticks0, int ticks1, boolean mass0, boolean mass1, boolean angMass1, boolean angMass0, int maxSpeed) {
		int massWeight1 = 9830;
		int massWeight0 = 9830;
		if (!angMass1)
			massWeight0 = actor1.radius << 5;
		if (!angMass0)
			massWeight1 = actor0.radius << 5;
		int size = massWeight1 + massWeight0;

		int[] pos0 = actor0.pos;
		int[] pos1 = actor1.pos;
		if (Geometry.isWithin(pos0[0], pos0[1], pos1[0], pos1[1], size))
		{
			tempVelSign[0] = pos1[0] - pos0[0];
			tempVelSign[1] = pos1[1] - pos0[1];

			int[] carVel = actor0.vel;
			int[] targetVel = actor1.vel;

			ObfuscatedUiState.difference(tempProj, carVel, targetVel);
			int dot = ObfuscatedUiState.dot(tempProj, tempVelSign);
			int radius = 0;
			if (dot < 0)
			{
				return 0;
			}

			if (carVel[0] != 0 || carVel[1] != 0)
			{
				ObfuscatedUiState.project(tempVelA, carVel, tempVelSign);
			}
			if (targetVel[0] != 0 || targetVel[1] != 0)
			{
				ObfuscatedUiState.project(tempVelB, targetVel, tempVelSign);
			}

			int massA = actor0.mass;
			int massB = actor1.mass;
			int massSum = massA + massB;

			ObfuscatedUiState.difference(tempProj, tempVelB, tempVelA);
			ObfuscatedUiState.difference(tempProjB, tempVelA, tempVelB);
			ObfuscatedUiState.scaled(tempImpA, tempProj, ObfuscatedUiState.div(massB, massSum) << 1);
			ObfuscatedUiState.scaled(tempImpB, tempProjB, ObfuscatedUiState.div(massA, massSum) << 1);

			ObfuscatedUiState.scaled(tempAngLimit, tempImpA, 7600);
			ObfuscatedUiState.scaled(tempAngLimitB, tempImpB, 7600);
			ObfuscatedUiState.setLength(tempAngLimitB, ticks1);
			ObfuscatedUiState.setLength(tempAngLimit, ticks0);

			ObfuscatedUiState.perpendicular(tempNormal = tempVelSign);

			ObfuscatedUiState.project(tempProj, carVel, tempNormal);
			ObfuscatedUiState.project(tempProjB, targetVel, tempNormal);

			ObfuscatedUiState.difference(tempVelSum, tempProj, tempProjB);
			int hitForce = ObfuscatedUiState.mul(ObfuscatedUiState.length(tempVelSum), 0);
			int hitSign = 1;

			if (ObfuscatedUiState.dot(tempVelSum, tempNormal) > 0)
			{
				hitForce = -hitForce;
				hitSign = -1;
			}

			ObfuscatedUiState.add(carVel, tempAngLimit);
			ObfuscatedUiState.add(targetVel, tempAngLimitB);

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

			if (mass0)
			{
				actor0.spin = hitSign * Race.randomSpin();
			}

			return ObfuscatedUiState.max(ObfuscatedUiState.length(tempAngLimit), ObfuscatedUiState.length(tempAngLimitB));
		}
		else
		{
			return 0;
		}
	}

	public static void render() {
		int originX = (Screen.getWidth() >> 1) - ObfuscatedUiState.toInt(camPos[0] * 48);
		int originY = (Screen.getHeight() >> 1) - ObfuscatedUiState.toInt(camPos[1] * 24);

		Terrain.drawBackground(originX, originY);
		Terrain.drawForeground(originX, originY);
		Hud.draw(originX, originY, ActorPool.get(0));

		Screen.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		Hud.drawPanel(Hud.getPanel(5));
		Hud.drawOverlay();
	}

	private static void applyMovement(Actor actor, int direction, int amount, int turnLimit)
	{
		if (direction < 0)
			applyBrake(actor, amount);
		else if (direction > 0)
			applyBrake(actor, -turnLimit);
	}

	private static void applyBrake(Actor actor, int amount) {
		int scale = Physics.get(Race.carClass, 1);
		int value = ObfuscatedUiState.mul(amount, scale) * 20 / 20;
		int[] vel = actor.vel;

		ObfuscatedUiState.copy(tempProj, actor.dir);
		ObfuscatedUiState.flatten(tempProj);

		if (value > 0)
		{
			ObfuscatedUiState.scale(tempProj, value);
			ObfuscatedUiState.addInPlace(vel, tempProj);
		}
		else
		{
			int proj = ObfuscatedUiState.component(actor.vel, tempProj);
			int sign = ObfuscatedUiState.sign(proj);
			int speed;
			if ((speed = proj) * sign > -value)
			{
				speed = -sign * value;
			}
			ObfuscatedUiState.scale(tempProj, speed);
			ObfuscatedUiState.subtractInPlace(vel, tempProj);
		}
	}

	private static void applyFriction(Actor actor, int baseRate)
	{
		int[] vel = actor.vel;

		ObfuscatedUiState.copy(tempProj, actor.dir);
		ObfuscatedUiState.flatten(tempProj);
		ObfuscatedUiState.sideways(tempProj);
		int proj = ObfuscatedUiState.component(actor.vel, tempProj);
		int damping = ObfuscatedUiState.mul(baseRate, ObfuscatedUiState.mul(proj, proj));
		int sign = ObfuscatedUiState.sign(proj);
		int speed = proj;
		if (proj * sign > damping)
		{
			speed = sign * damping;
		}
		ObfuscatedUiState.scale(tempProj, speed);
		ObfuscatedUiState.subtractInPlace(vel, tempProj);
	}

	/** Removes part of the velocity along the heading */
	private static void applyDrag(Actor actor, int amount)
	{
		int[] vel = actor.vel;

		ObfuscatedUiState.copy(tempProj, actor.dir);
		ObfuscatedUiState.flatten(tempProj);

		int proj = ObfuscatedUiState.component(actor.vel, tempProj);

		int damping = ObfuscatedUiState.mul(amount, ObfuscatedUiState.mul(proj, proj));

		int sign = ObfuscatedUiState.sign(proj);
		int speed = proj;
		if (proj * sign > damping)
			speed = sign * damping;

		ObfuscatedUiState.scale(tempProj, speed);
		ObfuscatedUiState.subtractInPlace(vel, tempProj);
	}

	public static boolean isFarFromOrigin(Actor actor)
	{
		World.getSlope(tempProj, actor.pos[0], actor.pos[1]);
		if (ObfuscatedUiState.abs(tempProj[0]) <= 81 && ObfuscatedUiState.abs(tempProj[1]) <= 81)
		{
			return false;
		}
		return true;
	}

	private static boolean isSlow(int value, int unused) {
		{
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

	public static boolean isTurning(Actor actor) {
		{
			if (actor.type != 17 || isSlow(ObfuscatedUiState.magnitude(actor.vel), 0))
				return false;

			return true;
		}
	}

	public static boolean isAboveGround(Actor actor) {
		{
			int z = World.getGroundHeight(actor.pos[0], actor.pos[1]);
			if (actor.pos[2] > z + 1)
				return true;

			return false;
		}
	}

	public static int easeAngle(int ang)
	{
		return ObfuscatedUiState.mul(573, 8192 - (8192 - ang >> 2));
	}

	private static void respawnAtBase(Actor actor)
	{
		byte carIndex = Race.carSlots[actor.id];
		int[] carPos = actor.pos;

		Race.offTrackTime[carIndex] = 0;
		int nearestIndex = Race.nearestWaypoint(Race.lastGoodPos[carIndex][0], Race.lastGoodPos[carIndex][1]);
		int risingBase = 0;
		int nextIndex = Race.nextWaypoint(nearestIndex);

		int baseX = Race.lastGoodPos[carIndex][0];
		int baseY = Race.lastGoodPos[carIndex][1];
		carPos[0] = baseX;
		carPos[1] = baseY;
		carPos[2] = World.getGroundHeight(baseX, baseY) + 0xe000;

		actor.vel[0] = 0;
		actor.vel[1] = 0;
		actor.vel[2] = 0;

		tempProj[0] = World.waypoints[nextIndex][0] - baseX;
		tempProj[1] = World.waypoints[nextIndex][1] - baseY;

		ObfuscatedUiState.normalize(tempProj);
		actor.dir[0] = tempProj[0];
		actor.dir[1] = tempProj[1];

		ObfuscatedUiState.setLength(tempProj, 4096);
		while (true)
		{
			carPos[0] += tempProj[0];
			carPos[1] += tempProj[1];

			int tx = ObfuscatedUiState.toInt(carPos[0]);
			int ty = ObfuscatedUiState.toInt(carPos[1]);
			if (World.getTile(tx, ty, 0) == 1 && World.getTile(tx, ty, 1) == 1)
				break;
		}

		carPos[0] = ObfuscatedUiState.toInt(carPos[0]);
		carPos[0] = ObfuscatedUiState.tileToWorld(carPos[0]) + 4096;
		carPos[1] = ObfuscatedUiState.toInt(carPos[1]);
		carPos[1] = ObfuscatedUiState.tileToWorld(carPos[1]) + 4096;
		carPos[2] = World.getGroundHeight(carPos[0], carPos[1]) + 0xe000;

		if (carIndex == 0)
			Device.playSound(6, true);

		Hud.showWarning(carIndex);
	}

	public static boolean isCoolingDown(Actor actor)
	{
		byte slot = Race.carSlots[actor.id];
		if (Race.boostTimer[slot] > 0)
			return true;

		return false;
	}

	private static boolean tryUnlockFlag(int flag)
	{
		if ((Race.hintFlags & flag) == 0)
		{
			Race.hintFlags |= flag;
			Screens.save();
			return true;
		}
		return false;
	}

	private static void setScript(String text)
	{
		// Count lines (split by "###")
		String delimiter = "###";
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
		result[idx] = text.substring(prev, text.length());

		scriptLines = result;
		scriptIndex = 0;
	}

	public static void showHints()
	{
		if (Screens.getState(0) == 4)
		{
			if (tryUnlockFlag(16))
			{
				setScript(Texts.get(67));
			}
			else if (Race.lap[0] == 1 && tryUnlockFlag(32))
			{
				setScript(Texts.get(68));
			}
			else if (Race.weapon[0] > -1 && tryUnlockFlag(64))
			{
				setScript(Texts.get(69));
			}
		}
	}

	public static boolean isOnRoad(Actor actor) {
		{
			int tile = World.getTileType(actor.pos[0], actor.pos[1]);
			if (tile != 1 && tile != 4 && tile != 12 && tile != 13 && tile != 14 && tile != 15)
				return false;

			return true;
		}
	}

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

	public static void showScript(String text, int transition) {
		Game.setScript(text);
		Game.showScriptLine(transition);
	}
}
