/**
 * Drives the game's screens as a stack of short state ids. Pushing, popping or replacing the top
 * entry only records it as pending and marks the resource groups it needs; the next update() then
 * runs that state's setup, music and command buttons, and frame work resumes on the following
 * calls. Key and pointer input and painting of the current state are ignored while the stack is
 * empty or a state is still pending. enterState starts a mode by loading or resetting saved
 * progress and pushing its first screen. saveProgress and loadProgress move that progress through
 * the shared scratchBuffer in one fixed field order.
 */
public final class StateMachine
{
    // Stack of screen states; stackSize is the number of entries in use.
    private static short[] stateStack;
    private static int stackSize;
    // Time spent in the current state, advanced by 20 on every update.
    private static int stateTime;
    // State whose entry is still to be processed by update(), or -1 when none.
    private static int pendingState;
    // Whether the pending state is re-entered after a pop instead of freshly entered.
    private static boolean pendingResumed;
    /**
     * Shared by loadProgress and saveProgress, each of which empties it again when done, so it
     * holds no data between calls.
     */
    public static final Object[] scratchBuffer;
    
    public static final void enterState(final int id) {
        // Any state scheduled but not yet processed is dropped, so only what this call schedules
        // reaches the next update().
        StateMachine.pendingState = -1;
        // Ids 10 and 11 act on the screen already showing, so only they keep the stack; every
        // other id starts from an empty stack.
        if (id != 10 && id != 11) {
            StateMachine.stackSize = 0;
        }
        Util.markUsedBy(1);
        switch (id) {
            // Wipes progress and writes the defaults to storage without pushing a screen, so the
            // stack stays empty after this id.
            case 1: {
                resetProgress();
                saveProgress();
                break;
            }
            case 2: {
                pushState(18);
                break;
            }
            case 3: {
                loadProgress();
                Race.mode = 3;
                pushState(6);
                break;
            }
            case 5: {
                loadProgress();
                Race.mode = 5;
                pushState(13);
                break;
            }
            case 4: {
                loadProgress();
                Race.mode = 4;
                // A cup of -1 means no level is in progress (see saveProgress); otherwise the
                // saved cup resumes at its current race, e.g. cup 2 with cupRace 1 sets track to
                // cupTracks[2][1] and opens state 9.
                if (Race.cup == -1) {
                    pushState(7);
                    break;
                }
                Race.track = Race.cupTracks[Race.cup][Race.cupRace];
                pushState(9);
                break;
            }
            case 6: {
                pushState(19);
                break;
            }
            case 10: {
                // With an empty stack this falls through into case 11, whose branches all need a
                // non-empty stack, so nothing happens.
                if (StateMachine.stackSize > 0) {
                    LevelFlow.playStateMusic(peekState(0));
                    break;
                }
            }
            case 11: {
                // In mode 4, backing out of state 9 leaves the cup; from any other screen the HUD
                // is re-initialised before the pop.
                if (Race.mode == 4 && StateMachine.stackSize > 0) {
                    if (peekState(0) == 9) {
                        Race.leaveCup();
                        break;
                    }
                    Hud.init();
                    popState();
                    break;
                }
                else {
                    if (StateMachine.stackSize > 0) {
                        popState();
                        break;
                    }
                    break;
                }
            }
            default: {}
        }
    }
    
    /**
     * Empties the stack without touching pendingState, then releases the tile and HUD resources
     * and keeps only resource group 1 marked.
     */
    public static void reset() {
        while (StateMachine.stackSize > 0) {
            --StateMachine.stackSize;
        }
        TileRenderer.release();
        Hud.release();
        ResourceManager.clearMarks();
        ResourceManager.markGroup(1);
        ResourceManager.updatePending();
    }
    
    public static final void handleInput(final int action, final int extra, final int keyCode) {
        // Input is ignored until a state is on the stack and its setup has run in update().
        if (StateMachine.stackSize <= 0 || StateMachine.pendingState >= 0) {
            return;
        }
        final short state = StateMachine.stateStack[StateMachine.stackSize - 1];
        final boolean isPress = action == 0;
        final boolean isRelease = action == 1;
        // Action 3 carries a code in keyCode; codes 1, 0 and 19 confirm just as a press of key 53
        // does, and code 14 is also accepted by state 4.
        final boolean isSelectKey = action == 3 && (keyCode == 1 || keyCode == 0 || keyCode == 19);
        final boolean isFirePress = isPress && keyCode == 53;
        final boolean isSkipKey = action == 3 && keyCode == 14;
        final boolean confirm = isFirePress || isSelectKey;
        final boolean isBackKey = action == 3 && keyCode == 5;
        // Any input, even one that the current state ignores, resets the idle counter that
        // update() raises by 20 per frame.
        LevelFlow.idleTime = 0;
        // Codes 5, 9 and 13 are handled before the per-state switch, so they act the same in every
        // state and return at once.
        if (action == 3) {
            if (keyCode == 5) {
                popState();
                return;
            }
            if (keyCode == 9) {
                Controller.pause();
                return;
            }
            if (keyCode == 13) {
                Controller.quit();
                return;
            }
        }
        // A press sets the direction input from the key, and any release sets it back to zero.
        if (isPress) {
            LevelFlow.setInput(Util.keyToDeltaX(keyCode), Util.keyToDeltaY(keyCode));
        }
        else if (isRelease) {
            LevelFlow.setInput(0, 0);
        }
        switch (state) {
            case 3: {
                if (confirm) {
                    replaceState(4);
                    break;
                }
                break;
            }
            case 10: {
                ResultsScreen.scrollMenu(action, keyCode);
                if (isBackKey) {
                    popState();
                    break;
                }
                break;
            }
            case 11: {
                ResultsScreen.scrollMenu(action, keyCode);
                if (confirm) {
                    // After a confirm, cupRace up to 3 goes to state 9 and anything higher goes to
                    // state 12; e.g. cupRace 4 opens state 12.
                    if (Race.cupRace <= 3) {
                        replaceState(9);
                    }
                    else {
                        replaceState(12);
                    }
                    Controller.playSound(2, false);
                    break;
                }
                break;
            }
            case 5: {
                ResultsScreen.scrollMenu(action, keyCode);
                if (confirm) {
                    // The next screen depends on the mode: 4 goes to 11, 5 to 15 and 3 pops back;
                    // in any other mode only the sound plays.
                    if (Race.mode == 4) {
                        replaceState(11);
                    }
                    else if (Race.mode == 5) {
                        replaceState(15);
                    }
                    else if (Race.mode == 3) {
                        popState();
                    }
                    Controller.playSound(2, false);
                    break;
                }
                break;
            }
            case 12: {
                if (confirm) {
                    Controller.playSound(2, false);
                    // Mode 5 saves and pops back; every other mode leaves the cup through
                    // Race.leaveCup().
                    if (Race.mode != 5) {
                        Race.leaveCup();
                    }
                    else {
                        saveProgress();
                        popState();
                    }
                    break;
                }
                DeckScreen.scrollList(action, keyCode);
                break;
            }
            case 15: {
                ResultsScreen.scrollMenu(action, keyCode);
                if (confirm) {
                    // Each player takes a turn until the last; e.g. with playerCount 3, players 0
                    // and 1 move to the next player and state 3, and player 2 opens state 12.
                    if (Race.currentPlayer >= Race.playerCount - 1) {
                        replaceState(12);
                    }
                    else {
                        ++Race.currentPlayer;
                        replaceState(3);
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Every key reaches the game first; a confirm or skip only moves to results once
                // player 0 has stopped racing and the race is over.
                Game.onKey(action, keyCode);
                if (confirm || isSkipKey) {
                    if (!Race.racing[0] && Race.raceOver) {
                        Hud.hideFinishMessage();
                        LevelFlow.unlockNextArea();
                        replaceState(5);
                    }
                    break;
                }
                break;
            }
            case 16: {
                if (Game.scriptDisplay != null) {
                    Util.scrollByKey(Game.scriptDisplay, action, keyCode);
                }
                if (confirm) {
                    // A confirm steps to the next script line until the last one; after that,
                    // peekState(1) checks the entry under the top to decide between leaving the
                    // cup and simply closing the script.
                    if (Game.scriptLines != null && Game.scriptIndex < Game.scriptLines.length - 1) {
                        ++Game.scriptIndex;
                        Game.showScriptLine(154);
                        break;
                    }
                    if (peekState(1) == 9 && Game.confirmingQuit) {
                        Game.confirmingQuit = false;
                        Game.scriptLines = null;
                        Race.leaveCup();
                        break;
                    }
                    Game.scriptLines = null;
                    popState();
                    break;
                }
                else if (peekState(1) == 9 && action == 3 && Game.confirmingQuit) {
                    if (keyCode == 7) {
                        Game.confirmingQuit = false;
                        Game.scriptLines = null;
                        popState();
                        break;
                    }
                    if (keyCode == 2) {
                        Game.confirmingQuit = false;
                        Game.scriptLines = null;
                        Race.leaveCup();
                        break;
                    }
                    break;
                }
                break;
            }
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 14: {
                // These menu screens share one handler, which receives the state id to tell them
                // apart.
                DisplayLayout.handleKey(state, action, keyCode);
                break;
            }
        }
    }
    
    public static final void handlePointer(final int action, final int x, final int y) {
        // Same guard as handleInput: pointer events are dropped while no state is active.
        if (StateMachine.stackSize <= 0 || StateMachine.pendingState >= 0) {
            return;
        }
        final short state = StateMachine.stateStack[StateMachine.stackSize - 1];
        LevelFlow.idleTime = 0;
        switch (state) {
            case 4: {
                // Action 1 sets touchX to -1, which stops the steering in update(); actions 0 and
                // 2 store the point that update() steers towards.
                if (action == 1) {
                    LevelFlow.touchX = -1;
                    LevelFlow.inputX = 0;
                }
                else if (action == 0 || action == 2) {
                    LevelFlow.touchX = x;
                    LevelFlow.touchY = y;
                }
                Game.onPointer(action, x, y);
                break;
            }
            case 10:
            case 11:
            case 5:
            // These four screens share the menu touch handler; state 16 and states not listed
            // ignore pointer input.
            case 15: {
                ResultsScreen.handleTouch(action, x, y);
                break;
            }
            case 12: {
                DeckScreen.handleTap(action, x, y);
                break;
            }
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 14: {
                DisplayLayout.handlePointer(state, action, x, y);
                break;
            }
        }
    }
    
    public static final void update() {
        // Grows by 20 on every call and is set back to 0 only when a pending state is processed,
        // so it measures time since the top state was last entered.
        StateMachine.stateTime += 20;
        if (StateMachine.pendingState >= 0) {
            final int state = StateMachine.pendingState;
            final boolean resumed = StateMachine.pendingResumed;
            // Clearing idle time and the touch point means a touch from the previous screen does
            // not steer in the new one.
            LevelFlow.idleTime = 0;
            LevelFlow.touchX = -1;
            // When resumed is true (set by a pop) menus, deck and countdown keep their state;
            // states 3, 6, 7 and 13 set up again in every case.
            switch (state) {
                case 2: {
                    DisplayLayout.setupScreen(state);
                    break;
                }
                case 5: {
                    if (!resumed) {
                        ResultsScreen.initMenu(true);
                        break;
                    }
                    break;
                }
                case 15:
                case 11:
                case 10: {
                    if (!resumed) {
                        ResultsScreen.initMenu(false);
                        break;
                    }
                    break;
                }
                case 12: {
                    if (!resumed) {
                        DeckScreen.init();
                        break;
                    }
                    break;
                }
                case 3: {
                    TrackIntroScreen.init();
                    Game.init();
                    break;
                }
                case 4: {
                    if (!resumed) {
                        Hud.startCountdown();
                        break;
                    }
                    break;
                }
                case 6: {
                    Race.init();
                    UnitAi.init();
                    DisplayLayout.setupScreen(state);
                    break;
                }
                case 7: {
                    Race.init();
                    UnitAi.init();
                    // On game over the layout is not set up, because the frame update below pushes
                    // state 8 instead.
                    if (!Game.gameOver) {
                        DisplayLayout.setupScreen(state);
                        break;
                    }
                    break;
                }
                case 9: {
                    if (!resumed) {
                        DisplayLayout.setupScreen(state);
                        break;
                    }
                    break;
                }
                case 13: {
                    Race.init();
                    UnitAi.init();
                    DisplayLayout.setupScreen(state);
                    break;
                }
                case 8:
                case 14: {
                    DisplayLayout.setupScreen(state);
                    break;
                }
            }
            // Music follows every processed pending state, both fresh entries and ones resumed
            // after a pop.
            LevelFlow.playStateMusic(state);
            if (StateMachine.stackSize > 0) {
                final short top = StateMachine.stateStack[StateMachine.stackSize - 1];
                // The command buttons are rebuilt from scratch for the screen at the top of the
                // stack.
                Controller.clearCommands();
                switch (top) {
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 13:
                    case 14: {
                        DisplayLayout.addCommands(top);
                        break;
                    }
                    case 3: {
                        Controller.addCommand(19);
                        break;
                    }
                    case 4: {
                        Controller.addCommand(9);
                        break;
                    }
                    case 5: {
                        ResultsScreen.addCommands();
                        break;
                    }
                    case 11:
                    case 12:
                    case 15:
                    case 16: {
                        // During a quit question, the two commands match codes 2 and 7, which the
                        // state 16 input handler treats as leave and cancel.
                        if (Game.confirmingQuit) {
                            Controller.addCommand(2);
                            Controller.addCommand(7);
                            break;
                        }
                        Controller.addCommand(1);
                        break;
                    }
                    case 10: {
                        Controller.addCommand(5);
                        break;
                    }
                }
            }
            // Clearing pendingState re-enables input and painting; zeroing stateTime here makes
            // the 400 check below count from the state's entry.
            StateMachine.pendingState = -1;
            StateMachine.stateTime = 0;
        }
        if (StateMachine.stackSize <= 0 || StateMachine.pendingState >= 0) {
            return;
        }
        final short state = StateMachine.stateStack[StateMachine.stackSize - 1];
        LevelFlow.idleTime += 20;
        switch (state) {
            case 2: {
                DisplayLayout.updateScreen();
                // Each news flag is cleared right after its script is shown, so the message
                // appears once.
                if (Game.unlockNews) {
                    Game.showScript(ResourceManager.getString(90), 1412);
                    Game.unlockNews = false;
                }
                if (Game.lockedPicked) {
                    Game.showScript(ResourceManager.getString(87), 1411);
                    Game.lockedPicked = false;
                    break;
                }
                break;
            }
            case 7: {
                // The flag is cleared right after the push, so state 8 is pushed only once per
                // game over.
                if (Game.gameOver) {
                    pushState(8);
                    Game.gameOver = false;
                }
                DisplayLayout.updateScreen();
                break;
            }
            case 8: {
                DisplayLayout.updateScreen();
                // Raising the count from 1 to 2 shows this message once; other counts skip it.
                if (Race.overflowCount == 1) {
                    Game.showScript(ResourceManager.getString(86), 1413);
                    ++Race.overflowCount;
                }
                if (Game.unlockNews) {
                    Game.showScript(ResourceManager.getString(91), 1412);
                    Game.unlockNews = false;
                }
                if (Game.lockedPicked) {
                    Game.showScript(ResourceManager.getString(89), 1411);
                    Game.lockedPicked = false;
                    break;
                }
                break;
            }
            // Falls through so that state 13 also runs the layout update shared with 6, 9 and 14.
            case 13: {
                if (Game.lockedPicked) {
                    Game.showScript(ResourceManager.getString(88), 1411);
                    Game.lockedPicked = false;
                }
            }
            case 6:
            case 9:
            case 14: {
                DisplayLayout.updateScreen();
                break;
            }
            case 12: {
                DeckScreen.updateScreen();
                break;
            }
            case 10:
            case 11:
            case 15:
            case 5: {
                ResultsScreen.updateMenu();
                break;
            }
            case 18: {
                break;
            }
            case 4: {
                if (LevelFlow.touchX != -1) {
                    // Turn the player towards the touched point, whichever way round is shorter.
                    final Actor actor = SpritePool.get(0);
                    // Both angles get the same offset of 25735, half of 51470, which the code
                    // below uses as one full turn when measuring each way round.
                    final int rotation = Util.atan2Fixed(actor.dir[1], actor.dir[0]) + 25735;
                    final int centerX = Screen.getViewWidth() >> 1;
                    final int centerY = Screen.getViewHeight() >> 1;
                    // The screen position of the world origin is the view centre minus the camera
                    // position scaled by 48 and 24 in fixed point; adding the projected actor
                    // position gives where the player is drawn.
                    final int originX = centerX - Util.fromFixed(Game.camPos[0] * 48);
                    final int originY = centerY - Util.fromFixed(Game.camPos[1] * 24);
                    final int[] scratchPos = SpriteDraw.getScratchPos();
                    SpriteDraw.projectPoint(scratchPos, actor.position);
                    final int dx = LevelFlow.touchX - (originX + scratchPos[0]);
                    final int target = Util.atan2Fixed(LevelFlow.touchY - (originY + scratchPos[1]), dx) + 25735;
                    final int targetRest = 51470 - target;
                    final int rotationRest = 51470 - rotation;
                    final int negativeTurn;
                    final int positiveTurn;
                    // Each way round is measured as a distance on the circle; e.g. rotation 1000
                    // and target 50000 give positiveTurn 49000 and negativeTurn (51470 - 50000) +
                    // 1000 = 2470, so the player turns with input -1.
                    if (target > rotation) {
                        negativeTurn = targetRest + rotation;
                        positiveTurn = target - rotation;
                    }
                    else if (target < rotation) {
                        negativeTurn = rotation - target;
                        positiveTurn = rotationRest + target;
                    }
                    else {
                        // Equal angles set both turns to the same value, which selects the zero
                        // input below.
                        positiveTurn = (negativeTurn = Integer.MAX_VALUE);
                    }
                    if (negativeTurn < positiveTurn) {
                        LevelFlow.setInput(-1, 0);
                    }
                    else if (negativeTurn > positiveTurn) {
                        LevelFlow.setInput(1, 0);
                    }
                    else {
                        LevelFlow.setInput(0, 0);
                    }
                }
                Game.updateWorld(LevelFlow.inputX, LevelFlow.inputY);
                // Results open only after the finish message has gone and player 0 has stopped
                // moving.
                if (Race.raceOver && !Hud.finishMessageActive && !Game.isMoving(SpritePool.get(0))) {
                    LevelFlow.unlockNextArea();
                    replaceState(5);
                }
                break;
            }
            case 16: {
                Util.tickDisplay(Game.scriptDisplay);
                break;
            }
        }
        // A latch of 2 clears the direction input after this frame has used it; any positive latch
        // is cleared so it acts once.
        if (LevelFlow.inputLatch > 0) {
            if (LevelFlow.inputLatch == 2) {
                LevelFlow.inputX = 0;
                LevelFlow.inputY = 0;
            }
            LevelFlow.inputLatch = 0;
        }
        // Once 400 time units (20 updates) have passed in state 4, this holds on every later frame
        // until a new state is processed.
        if (state == 4 && StateMachine.stateTime >= 400) {
            Game.showHints();
            Game.showScriptLine(154);
        }
    }
    
    private static void scheduleTopState(final boolean resumed) {
        // Reads the top entry, so the stack must not be empty.
        StateMachine.pendingState = StateMachine.stateStack[StateMachine.stackSize - 1];
        StateMachine.pendingResumed = resumed;
        // Marks the resource groups the new top state needs; states not listed here, such as 4, 5
        // and 16, leave the current marks as they are.
        switch (StateMachine.pendingState) {
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13: {
                ResourceManager.clearMarks();
                ResourceManager.markGroup(8);
                ResourceManager.markGroup(9);
                ResourceManager.markGroup(1);
                ResourceManager.markGroup(2);
                ResourceManager.markGroup(10);
                break;
            }
            case 3: {
                ResourceManager.clearMarks();
                ResourceManager.markGroup(3);
                // Area 0 uses group 4, area 1 uses group 5 and any other area uses group 6; e.g.
                // track 5 also marks resource 7 of group 0.
                if (Race.area == 0) {
                    ResourceManager.markGroup(4);
                }
                else if (Race.area == 1) {
                    ResourceManager.markGroup(5);
                }
                else {
                    ResourceManager.markGroup(6);
                }
                ResourceManager.markResource(0, 2 + Race.track);
                TrackIntroScreen.init();
                ResourceManager.markGroup(1);
                ResourceManager.markGroup(2);
                ResourceManager.markGroup(10);
                break;
            }
            case 17:
            case 18: {
                ResourceManager.clearMarks();
                ResourceManager.markGroup(7);
                ResourceManager.markGroup(8);
                ResourceManager.markGroup(1);
                ResourceManager.markGroup(10);
                break;
            }
            case 19: {
                // Unlike the other cases this adds groups without clearing the marks, so groups
                // marked earlier stay marked.
                ResourceManager.markGroup(1);
                ResourceManager.markGroup(2);
                ResourceManager.markGroup(10);
                break;
            }
        }
        // When updatePending() returns true, command set 0 replaces the current buttons.
        if (ResourceManager.updatePending()) {
            Controller.clearCommands();
            Controller.showCommands(0);
        }
    }
    
    public static final void paintCurrentState() {
        // Nothing is drawn while a state is pending, since its setup has not yet run in update().
        if (StateMachine.stackSize > 0 && StateMachine.pendingState < 0) {
            LevelFlow.paintState(StateMachine.stateStack[StateMachine.stackSize - 1]);
        }
    }
    
    public static void paintProgress(final int done, final int total) {
        // Unlike paintCurrentState, this draws while a state is still pending.
        if (StateMachine.stackSize > 0) {
            LevelFlow.paintProgress(StateMachine.stateStack[StateMachine.stackSize - 1], done, total);
        }
    }
    
    /**
     * Depth 0 is the top entry and depth 1 the one beneath; there is no bounds check, so depth
     * must be below stackSize.
     */
    public static final int peekState(final int depth) {
        return StateMachine.stateStack[StateMachine.stackSize - 1 - depth];
    }
    
    public static void pushState(final int state) {
        // The stack has room for 8 entries; a ninth push throws ArrayIndexOutOfBoundsException.
        StateMachine.stateStack[StateMachine.stackSize++] = (short)state;
        scheduleTopState(false);
    }
    
    private static void popState() {
        // Removing the last entry quits instead of scheduling a state; otherwise the new top is
        // scheduled as resumed, so screens that check the flag keep their state.
        if (--StateMachine.stackSize == 0) {
            Controller.quit();
        }
        else {
            scheduleTopState(true);
        }
    }
    
    public static void clearStack() {
        // Empties the stack without clearing pendingState or changing resource marks.
        while (StateMachine.stackSize > 0) {
            --StateMachine.stackSize;
        }
    }
    
    private static void replaceState(final int state) {
        // Overwrites the top without changing the depth and schedules it as a fresh entry, so its
        // full setup runs; the stack must not be empty.
        StateMachine.stateStack[StateMachine.stackSize - 1] = (short)state;
        scheduleTopState(false);
    }
    
    private static void resetProgress() {
        Race.resetCursors();
        // Defaults leave only area 0 and cup 0 unlocked, no cup in progress (cup -1) and every
        // player driver set to 8.
        for (int i = 0; i < 3; ++i) {
            Race.areaUnlocked[i] = false;
        }
        Race.areaUnlocked[0] = true;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 4; ++j) {
                Race.bestPlaces[i][j] = 0;
                Race.bestTimes[i][j] = 0;
            }
        }
        Race.hintFlags = 0;
        for (int i = 0; i < 9; ++i) {
            Race.cupUnlocked[i] = false;
        }
        Race.cupUnlocked[0] = true;
        Race.cup = -1;
        Race.cupRace = 0;
        Race.overflowCount = 0;
        for (int i = 0; i < 6; ++i) {
            Race.cupDrivers[i] = 0;
        }
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 4; ++j) {
                Race.cupResults[i][j] = 0;
            }
        }
        for (int i = 0; i < 9; ++i) {
            Race.cupBestStanding[i] = 0;
        }
        for (int i = 0; i < 6; ++i) {
            Race.playerDrivers[i] = 8;
        }
    }
    
    // Reads the saved record in the same field order that saveProgress() writes it.
    private static void loadProgress() {
        // When saving is blocked or storage is unavailable, progress in memory is left as it is.
        if (PageOwner.isSaveBlocked() || Controller.isStorageUnavailable()) {
            return;
        }
        // Resetting first means a missing or empty record leaves the defaults in place.
        resetProgress();
        final byte[] record;
        if ((record = Controller.loadRecord()) != null && record.length > 0) {
            Util.resetBuffer(StateMachine.scratchBuffer);
            Util.writeBytes(StateMachine.scratchBuffer, record, 0, record.length);
            Util.rewind(StateMachine.scratchBuffer);
            for (int i = 0; i < 3; ++i) {
                Race.areaUnlocked[i] = (Util.readByte(StateMachine.scratchBuffer) == 1);
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 4; ++j) {
                    Race.bestPlaces[i][j] = Util.readInt(StateMachine.scratchBuffer);
                    Race.bestTimes[i][j] = Util.readInt(StateMachine.scratchBuffer);
                }
            }
            Race.hintFlags = Util.readInt(StateMachine.scratchBuffer);
            for (int i = 0; i < 9; ++i) {
                Race.cupUnlocked[i] = (Util.readByte(StateMachine.scratchBuffer) == 1);
            }
            Race.cup = Util.readInt(StateMachine.scratchBuffer);
            Race.cupRace = Util.readInt(StateMachine.scratchBuffer);
            for (int i = 0; i < 6; ++i) {
                Race.cupDrivers[i] = Util.readByte(StateMachine.scratchBuffer);
            }
            for (int i = 0; i < 6; ++i) {
                for (int j = 0; j < 4; ++j) {
                    Race.cupResults[i][j] = Util.readInt(StateMachine.scratchBuffer);
                }
            }
            for (int i = 0; i < 9; ++i) {
                Race.cupBestStanding[i] = Util.readInt(StateMachine.scratchBuffer);
            }
            Util.resetBuffer(StateMachine.scratchBuffer);
        }
        // Picks the highest unlocked area; e.g. with areas 0 and 1 unlocked the area is 1 and the
        // track cursor moves to 1 << 2 = 4.
        Race.area = 0;
        for (int i = 0; i < 3; ++i) {
            if (Race.areaUnlocked[i]) {
                Race.area = i;
            }
        }
        Util.jumpTo(Race.areaCursor, Race.area);
        Util.jumpTo(Race.trackCursor, Race.area << 2);
        int levelIndex = -1;
        if (Race.cup < 0) {
            // No level in progress: use the highest unlocked one.
            for (int i = 0; i < 9; ++i) {
                if (Race.cupUnlocked[i]) {
                    levelIndex = i;
                }
            }
        }
        else {
            levelIndex = Race.cup;
        }
        // levelIndex stays -1 only when the record unlocks no cup, and Math.max turns that into 0.
        Util.jumpTo(Race.cupCursor, Math.max(0, levelIndex));
    }
    
    public static void saveProgress() {
        // Same guard as loadProgress, so nothing is written when saving is blocked or storage is
        // unavailable.
        if (PageOwner.isSaveBlocked() || Controller.isStorageUnavailable()) {
            return;
        }
        Util.resetBuffer(StateMachine.scratchBuffer);
        for (int i = 0; i < 3; ++i) {
            Util.writeByte(StateMachine.scratchBuffer, Race.areaUnlocked[i] ? 1 : 0);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 4; ++j) {
                Util.writeInt(StateMachine.scratchBuffer, Race.bestPlaces[i][j]);
                Util.writeInt(StateMachine.scratchBuffer, Race.bestTimes[i][j]);
            }
        }
        Util.writeInt(StateMachine.scratchBuffer, Race.hintFlags);
        for (int i = 0; i < 9; ++i) {
            Util.writeByte(StateMachine.scratchBuffer, Race.cupUnlocked[i] ? 1 : 0);
        }
        // A finished level (step 4 or later) is stored as no level in progress.
        final boolean levelFinished = Race.cupRace >= 4;
        // Writing -1 makes the next load treat the cup as not in progress, so entering mode 4 then
        // opens state 7.
        Util.writeInt(StateMachine.scratchBuffer, levelFinished ? -1 : Race.cup);
        Util.writeInt(StateMachine.scratchBuffer, levelFinished ? 0 : Race.cupRace);
        for (int i = 0; i < 6; ++i) {
            Util.writeByte(StateMachine.scratchBuffer, levelFinished ? 0 : Race.cupDrivers[i]);
        }
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 4; ++j) {
                Util.writeInt(StateMachine.scratchBuffer, levelFinished ? 0 : Race.cupResults[i][j]);
            }
        }
        for (int i = 0; i < 9; ++i) {
            // Best standings are written in every case, including a finished level.
            Util.writeInt(StateMachine.scratchBuffer, Race.cupBestStanding[i]);
        }
        // Rewinding before reading makes the array exactly as long as the bytes written above.
        Util.rewind(StateMachine.scratchBuffer);
        final byte[] array = new byte[Util.remaining(StateMachine.scratchBuffer)];
        Util.readBytes(StateMachine.scratchBuffer, array, 0, array.length);
        Controller.saveRecord(array);
        // Moving back to position 0 and resetting leaves the buffer empty for the next load or
        // save.
        Util.setPosition(StateMachine.scratchBuffer, 0);
        Util.resetBuffer(StateMachine.scratchBuffer);
    }
    
    static {
        // Fixes the stack's capacity at 8 entries.
        StateMachine.stateStack = new short[8];
        StateMachine.pendingResumed = false;
        scratchBuffer = Util.newByteBuffer();
    }
}
