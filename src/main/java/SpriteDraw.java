/**
 * Static renderer for the world actors: cars with their status icons,
 * weapons, pickups, ground marks and animated effects.
 */
public final class SpriteDraw {

    /** Three ints per effect row: base image, frame count, frame duration in ms. */
    private static int[] spriteTable = {
                0, 0, 0,
                219, 4, 60,
                215, 4, 60,
                285, 3, 110,
                223, 4, 110,
                227, 4, 60,
                208, 7, 120,
                241, 5, 120,
                246, 5, 120,
                236, 5, 100,
                251, 5, 120
            };

    /** Reusable 2-int scratch for projected screen coords. */
    private static int[] scratchPos = new int[2];
    /**
     * Second projection result, holding the ground point under a car.
     */
    private static int[] scratchPosAlt = new int[2];
    /**
     * World point (x, y, terrain height) that is projected into scratchPosAlt. These buffers are
     * static and overwritten on every paintActor call.
     */
    private static int[] scratchVec = new int[3];

    /** Access the {@link #spriteTable} with (i, j) indexing (i*3 + j). */
    public static int getEffectInfo(int i, int j) {
        // Row i holds columns 0 to 2. For example, getEffectInfo(3, 1) reads spriteTable[10],
        // which is 3, the frame count of the row starting at image 285.
        return spriteTable[i * 3 + j];
    }

    /** Scratchpad exposing the last projected screen position as a 2-element pair. */
    public static int[] getScratchPos() {
        // Returns the shared array itself, so its contents change on the next paintActor call.
        return scratchPos;
    }

    /**
     * Draws the image only when TileRenderer.markDirty accepts it at this position.
     */
    private static void drawSprite(int image, int x, int y) {
        if(TileRenderer.markDirty(image, x, y))
            Screen.drawImage(image, x, y);
    }

    /** Isometric-ish projection: converts a world (x,y,z) vec into a screen (x,y) pos. */
    public static void projectPoint(int dst[], int src[]) {
        // Fixed-point scale with >>13 (divide by 8192). For example, world x 8192 maps to screen x
        // 48.
        dst[0] = src[0] * 48 >> 13;
        // Higher z moves the point up the screen. (8192, 8192, 0) gives y 24, while z 8192 changes
        // that to 24 - 42 = -18.
        dst[1] = (src[1] * 24 - src[2] * 42) >> 13;
    }

    /**
     * Paints the given actor at the given offset. Uses the actor's world
     * position, its kind (Actor.kind) and per-kind metadata to pick a sprite.
     *
     * @param a  actor record
     * @param ox pixel offset X
     * @param oy pixel offset Y
     */
    public static void paintActor(Actor a, int ox, int oy) {
        int coord[] = a.position;
        projectPoint(scratchPos, coord);
        int sx = scratchPos[0] + ox;
        int sy = scratchPos[1] + oy;
        int b;
        if((b = a.kind) == 17) {
            // On surface 3 the car is clipped at the ground line k1, so the part of it below the
            // ground does not show.
            boolean flag = Track.getSurfaceAt(coord[0], coord[1]) == 3;
            int i1 = Track.interpolateHeight(coord[0], coord[1]);
            scratchVec[0] = coord[0];
            scratchVec[1] = coord[1];
            scratchVec[2] = i1;
            // Projects the actor's x and y at terrain height, giving the ground point j1, k1 where
            // the shadow is drawn.
            projectPoint(scratchPosAlt, scratchVec);
            int j1 = scratchPosAlt[0] + ox;
            int k1 = scratchPosAlt[1] + oy;
            if(Game.isAboveGround(a)) {
                int l1;
                // The shadow image is 200 plus the 16-way direction sector masked to 0..7,
                // centered on the ground point. For example, sector 13 gives image 205.
                drawSprite(200 + (l1 = Geometry.sector(16, a.dir[0], a.dir[1]) & 7), j1 - (Screen.getImageWidth(200 + l1) >> 1), k1 - (Screen.getImageHeight(200 + l1) >> 1));
            }
            if(flag)
                Screen.setClip(0, 0, Screen.getViewWidth(), k1);
            if(Hud.carVisible[a.slot]) {
                int j2 = sy + Race.bounce[a.slot];
                int j3 = sx;
                int k2 = Geometry.sector(3, a.dir[0], a.dir[1]);
                int body;
                // The body image uses even offsets from 296, taken from the sector of the reversed
                // direction. It is centered and raised 6 pixels like every car layer.
                drawSprite(body = 296 + (Geometry.sector(16, -a.dir[0], -a.dir[1]) << 1), j3 - (Screen.getImageWidth(body) >> 1), j2 - (Screen.getImageHeight(body) >> 1) - 6);
                if(Race.ramTimer[a.slot] > 0) {
                    byte c2 = 3;
                    // The ram overlay steps through frames 0 to 3 every 60 clock ticks. For
                    // example, raceClock 250 gives 10, which is frame 0, and 200 gives frame 3.
                    // Centering always uses image 281's size.
                    if((Game.raceClock % 240) < 60)
                        c2 = 0;
                    else
                    if((Game.raceClock % 240) < 120)
                        c2 = 1;
                    else
                    if((Game.raceClock % 240) < 180)
                        c2 = 2;
                    drawSprite(281 + c2, j3 - (Screen.getImageWidth(281) >> 1), j2 - (Screen.getImageHeight(281) >> 1) - 6);
                }
                if(Race.shieldTimer[a.slot] > 0) {
                    // The shield overlay uses the same scheme with 100-tick steps over a period of
                    // 400.
                    byte c3 = 3;
                    if((Game.raceClock % 400) < 100)
                        c3 = 0;
                    else
                    if((Game.raceClock % 400) < 200)
                        c3 = 1;
                    else
                    if((Game.raceClock % 400) < 300)
                        c3 = 2;
                    drawSprite(263 + c3, j3 - (Screen.getImageWidth(263) >> 1), j2 - (Screen.getImageHeight(263) >> 1) - 6);
                }
                // Each driver owns 9 images from 36, in three groups of 3 chosen by the 3-way
                // sector. For example, driver 2, sector 1 and frame 2 give 18 + 36 + 6 + 2 = 62.
                int k4 = 9 * Race.carDrivers[a.slot] + 36;
                if(k2 == 0) {
                    k4 += 3;
                } else if(k2 == 1) {
                    k4 += 6;
                }
                k4 += Hud.carFrame[a.slot];
                drawSprite(k4, j3 - (Screen.getImageWidth(k4) >> 1), j2 - (Screen.getImageHeight(k4) >> 1) - 6);
                if(Race.statusIcon[a.slot] != -1) {
                    // The status icon is drawn 51 pixels above the car's center.
                    int l5 = 191 + Race.statusIcon[a.slot];
                    drawSprite(l5, j3 - (Screen.getImageWidth(l5) >> 1), j2 - (Screen.getImageHeight(l5) >> 1) - 51);
                }
            }
            // Restores the full-view clip that the surface-3 case narrowed.
            if(flag)
                Screen.setClip(0, 0, Screen.getViewWidth(), Screen.getViewHeight());
        } else
        if(b == 18) {
            int i2;
            // Kind 18 uses 8 directional images from 288.
            drawSprite(i2 = 288 + Geometry.sector(8, a.dir[0], a.dir[1]), sx - (Screen.getImageWidth(i2) >> 1), sy - (Screen.getImageHeight(i2) >> 1));
        } else
        if(b == 19 && Game.isCountdownDone(a)) {
            int lastWaypoint = a.target[0];
            int waypoint = a.state[0];
            // the route wraps past the end of the waypoint list
            if(lastWaypoint < waypoint)
                waypoint -= Track.waypointCount;
            // The marker is drawn steadily when it is more than 3 waypoints behind or on the same
            // waypoint; otherwise it blinks, drawn only when raceClock % 600 exceeds 300. For
            // example, target 2, state 30 and 32 waypoints give -2, a gap of 4, so it is drawn.
            if(lastWaypoint - waypoint > 3 || lastWaypoint == waypoint || Game.raceClock % 600 > 300)
                drawSprite(276, sx - (Screen.getImageWidth(276) >> 1), sy - (Screen.getImageHeight(276) >> 1));
        } else
        if(b == 20) {
            byte c = 4;
            // Five frames of 100 ticks over a period of 500 select images 267 to 271.
            if((Game.raceClock % 500) < 100)
                c = 0;
            else
            if((Game.raceClock % 500) < 200)
                c = 1;
            else
            if((Game.raceClock % 500) < 300)
                c = 2;
            else
            if((Game.raceClock % 500) < 400)
                c = 3;
            drawSprite(267 + c, sx - (Screen.getImageWidth(267 + c) >> 1), sy - (Screen.getImageHeight(267 + c) >> 1));
        } else
        if(b == 21)
            drawSprite(262, sx - (Screen.getImageWidth(262) >> 1), sy - (Screen.getImageHeight(262) >> 1));
        else
        if(b == 33)
            drawSprite(272, sx - (Screen.getImageWidth(272) >> 1), sy - (Screen.getImageHeight(272) >> 1));
        else
        if(b == 34)
            drawSprite(a.subtype, sx - (Screen.getImageWidth(a.subtype) >> 1), sy - (Screen.getImageHeight(a.subtype) >> 1));
        else
        if(b == 35)
            drawSprite(a.subtype, sx - (Screen.getImageWidth(a.subtype) >> 1), sy - (Screen.getImageHeight(a.subtype) >> 1));
        else
        if(b == 24) {
            int i3;
            // The difference target - state, divided by the row's frame duration, picks the frame.
            // For row 3 a difference of 250 gives frame 2, image 287. Negative differences draw
            // nothing.
            if((i3 = a.target[0] - a.state[0]) >= 0) {
                int frame = i3 / getEffectInfo(a.subtype, 2);
                int base;
                drawSprite((base = getEffectInfo(a.subtype, 0)) + frame, sx - (Screen.getImageWidth(base) >> 1), sy - (Screen.getImageHeight(base) >> 1));
            }
        }
    }
}
