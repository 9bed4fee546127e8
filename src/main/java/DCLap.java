/*
 * Runs the app's per-frame update and paint. A seven-step startup load runs one step per update
 * call while paint fills a bar to half width, then control passes to a PageLoader. The
 * PageLoader's pending frame changes are first planned, then loaded in 50 ms slices behind a
 * progress screen, and only then made current. Once no frame change is pending, key input is
 * turned into actions for the current page and its panel. Paint and the pointer handlers check the
 * startup flag and the page's hasProgress flag, so drawing and pointer input reach the owner only
 * when no load is underway.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DCLap extends GameMidlet {
    /**
     * Built in startup step 4 and handed to nextPage when startup finishes.
     */
    private PageLoader firstPage;
    /**
     * Page that update, paint and the input handlers work on; it stays null until the first update
     * after startup.
     */
    private PageLoader currentPage;
    /**
     * Requested page; update copies it into currentPage at the start of every call after startup.
     */
    private PageLoader nextPage;
    /**
     * Both flags start false, so the first update call only arms the step counters; loading stays
     * true from then until the call after the last step.
     */
    private boolean loadingDone;
    private boolean loading;
    /**
     * Fixed at 7 once loading begins; paint divides by it, so it must be nonzero whenever loading
     * is true.
     */
    private int loadSteps;
    /**
     * Number of startup steps finished; paint maps it to 0..50 percent of the bar.
     */
    private int loadStep;
    /**
     * While this is not -1, paint draws the startup bar at 50 + progress / 2 instead of the page.
     * It is refreshed from getPercent after each page update, and once it is -1 it stays -1,
     * because update only reassigns it while it differs from -1.
     */
    private int progress;

    /**
     * Each call does one startup step, one slice of page loading, or one round of input handling;
     * delta is passed on to the owner's getKeyAction and the panel's handleKey.
     */
    public final void update(int delta) {
        if (!loadingDone) {
            if (!loading) {
                // Returning here means step 0 runs on the next call, so paint can show an empty
                // bar first.
                loadSteps = 7;
                loadStep = 0;
                loading = true;
                return;
            }
            // Startup loading runs one step per update call.
            if (loadStep < loadSteps) {
                // The steps run once each, in order 0 to 6; loadStep advances after whichever case
                // ran.
                switch (loadStep) {
                    case 0:
                        ItemState.initialize();
                        break;
                    case 1:
                        Controller.init();
                        break;
                    case 2: {
                        ResourceManager.markResource(4, 6);
                        ResourceManager.markResource(4, 1);
                        // The pending count is read once before the loop, so advanceStep runs
                        // exactly as many times as there were pending items at that moment.
                        int count = ResourceManager.getPendingCount();
                        for (int index = 0; index < count; index++) {
                            ResourceManager.advanceStep();
                        }
                        BitmapFont font = Screen.getFont(6);
                        BitmapFont font1 = Screen.getFont(1);
                        // Font 6 becomes the large menu font, and font 1 is shared by the small
                        // font, the text font and the softkeys.
                        MenuPanel.largeFont = font;
                        MenuPanel.smallFont = font1;
                        MenuPanel.textFont = font1;
                        GameEngine.setSoftkeyFont(font1);
                        break;
                    }
                    case 3: {
                        short[][] primaryTables = ItemState.loadTables(new int[] { 2424839, 2424841, 2424840 });
                        short[][] secondaryTables = ItemState.loadTables(new int[] { 2424842, 2424844, 2424843 });
                        Label labelA = new Label(primaryTables);
                        Label labelB = new Label(secondaryTables);
                        MenuPanel.primaryLabel = labelA;
                        MenuPanel.secondaryLabel = labelB;
                        // Each row height is the tallest line of its label plus 2 pixels: for line
                        // heights 12 and 15 the result is 17. The height starts at 0, so a label
                        // with no lines leaves it at 0.
                        MenuPanel.itemRowHeight = 0;
                        for (int index = 0; index < labelA.getLineCount(); index++) {
                            labelA.selectLine(index, -1, true);
                            MenuPanel.itemRowHeight = Math.max(MenuPanel.itemRowHeight, labelA.getHeight() + 2);
                        }
                        MenuPanel.textRowHeight = 0;
                        for (int index = 0; index < labelB.getLineCount(); index++) {
                            labelB.selectLine(index, -1, true);
                            MenuPanel.textRowHeight = Math.max(MenuPanel.textRowHeight, labelB.getHeight() + 2);
                        }
                        break;
                    }
                    case 4:
                        firstPage = new PageLoader(65536, new PageOwner(this));
                        break;
                    case 5: {
                        byte[] bytes;
                        // The data must hold whole 11-byte records: a type byte, a 4-byte param,
                        // one ignored byte, a 4-byte image id and an extra byte. The first record
                        // spans index 0 to 10, and the next starts at 11.
                        int length = (bytes = GameEngine.loadBytes(2490375)).length;
                        int index = 0;
                        while (index < length) {
                            byte type = bytes[index++];
                            int param = PageLoader.readInt(bytes, index);
                            index += 4;
                            // Skips the byte between param and image id, which is not used here.
                            index++;
                            int imageId = PageLoader.readInt(bytes, index);
                            index += 4;
                            byte extra = bytes[index++];
                            // An image id of -1 means the record has no image to fetch ahead of
                            // time.
                            if (imageId != -1) {
                                GameEngine.getImage(imageId);
                            }
                            GameEngine.registerCommand(type, param, extra);
                        }
                        break;
                    }
                    case 6:
                        // The queue size is read once, and processNext is called that many times,
                        // counting down to 0.
                        for (int index = ItemState.getQueueSize(); --index >= 0;) {
                            ItemState.processNext();
                        }
                        break;
                    default:
                        break;
                }
                // Advancing after the step lets paint show the step's progress: after 3 of 7
                // steps, the bar is at 3 * 50 / 7 = 21 percent.
                loadStep++;
                return;
            }
            // The call after step 6 ends startup, hands firstPage over as nextPage and calls
            // resetTiming.
            loadingDone = true;
            loading = false;
            nextPage = firstPage;
            resetTiming();
            return;
        }
        if (nextPage != this.currentPage) {
            this.currentPage = nextPage;
        }
        if (this.currentPage != null) {
            PageLoader path = this.currentPage;
            PageLoader cur = path;
            // A pendingFrame other than -1 means a frame change was requested. The loop repeats
            // while one is pending, but breaks out whenever loading work is left for a later call.
            if (path.pendingFrame != -1) {
                PageLoader page = cur;
                GameMidlet.skipTick = true;
                while (page.pendingFrame != -1) {
                    // Without progress, a new transition is planned: old resources are released
                    // and the load work is counted. With progress, that work runs in slices.
                    if (!page.hasProgress) {
                        byte prev = page.currentFrame != -1 ? page.frameGroups[page.currentFrame] : (byte) -1;
                        byte next = page.frameGroups[page.pendingFrame];
                        if (page.currentFrame != -1) {
                            if (prev != -1) {
                                // Moving to a frame whose group differs, and is not treated as the
                                // same group by isSameGroup, releases every loaded group except
                                // the target group, along with the fixed elements of each released
                                // group. If the current frame has no group, only its own fixed
                                // element is released.
                                if (prev != next && !PageOwner.isSameGroup(prev, next)) {
                                    int flag = page.loadedGroups.length;
                                    while (--flag >= 0) {
                                        if (page.loadedGroups[flag] && flag != next) {
                                            page.owner.releaseGroup(flag);
                                            int index = page.frameGroups.length;
                                            while (--index >= 0) {
                                                if (page.frameGroups[index] == flag && page.isFixedElement(index)) {
                                                    page.releaseElement(index);
                                                }
                                            }
                                            page.loadedGroups[flag] = false;
                                        }
                                    }
                                }
                            } else if (page.isFixedElement(page.currentFrame)) {
                                page.releaseElement(page.currentFrame);
                            }
                            PageLoader page2 = page;
                            // Whenever a current frame existed, its panel and link arrays are
                            // dropped before the switch, and a repaint is requested.
                            page.currentPanel = null;
                            page2.childLinks = null;
                            page2.branchLinks = null;
                            GameEngine.requestRepaint();
                        }
                        page.groupSteps = 0;
                        // A change to another group plans the group's steps, plus every fixed,
                        // unloaded, preloadable element of that group. Staying in the same group,
                        // or going to a frame with no group, plans at most the target frame's own
                        // fixed element, if it is unloaded.
                        if (next != -1 && next != prev) {
                            if (!PageOwner.isSameGroup(next, prev)) {
                                page.groupSteps = PageOwner.getGroupStepCount(next);
                            }
                            Vector vector = new Vector();
                            for (int j = 0; j < page.frameGroups.length; j++) {
                                if (page.frameGroups[j] == next && page.isFixedElement(j) && page.loadedElements[j] == null && PageOwner.isPreloadable(j)) {
                                    vector.addElement(new Short((short) j));
                                }
                            }
                            int size = vector.size();
                            page.elementsToLoad = new short[size];
                            for (int j = 0; j < size; j++) {
                                page.elementsToLoad[j] = ((Short) vector.elementAt(j));
                            }
                        } else {
                            int frame = page.pendingFrame;
                            if (page.isFixedElement(frame) && page.loadedElements[frame] == null) {
                                page.elementsToLoad = new short[] { (short) frame };
                            } else {
                                page.elementsToLoad = new short[0];
                            }
                        }
                        page.frameSteps = PageOwner.getFrameStepCount(page.pendingFrame);
                        // For example, 3 group steps, 2 frame steps and 4 elements give
                        // progressTotal 9, and progressDone later counts through them in that
                        // order.
                        page.progressTotal = page.groupSteps + page.frameSteps + page.elementsToLoad.length;
                        page.progressTick = 0;
                        // With nothing to load, hasProgress stays false, and the frame switch
                        // below happens in this same call without a progress screen.
                        if (page.progressTotal > 0) {
                            PageOwner.setLoading(true);
                            page.progressDone = 0;
                            page.hasProgress = true;
                            page.processingQueue = false;
                            GameEngine.requestRepaint();
                            break;
                        }
                    } else {
                        if (page.progressDone < page.progressTotal) {
                            // Work through loading steps for at most 50 ms per call.
                            long currentTimeMillis = System.currentTimeMillis();
                            int elapsed;
                            do {
                                if (page.processingQueue) {
                                    ItemState.processNext();
                                } else {
                                    int step;
                                    // With groupSteps 3 and frameSteps 2, steps 0 to 2 load group
                                    // steps, steps 3 and 4 load frame steps 0 and 1, and step 5
                                    // and above load element index step - 5.
                                    if ((step = page.progressDone) < page.groupSteps) {
                                        byte group = page.frameGroups[page.pendingFrame];
                                        page.owner.loadGroupStep(group, step);
                                    } else {
                                        int rest;
                                        if ((rest = step - page.groupSteps) < page.frameSteps) {
                                            page.owner.loadFrameStep(page.pendingFrame, rest);
                                        } else {
                                            int elementIndex = rest - page.frameSteps;
                                            page.loadElement(page.elementsToLoad[elementIndex]);
                                        }
                                    }
                                }
                                page.progressDone++;
                                elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
                            } while (page.progressDone < page.progressTotal && elapsed < 50);
                            // The call ends after the slice even when all steps are done; the
                            // queue and finish phases start on the next call.
                            break;
                        }
                        // When the planned steps are done, any ItemState queue items become a
                        // second run that uses the same counters, with processingQueue making the
                        // slice loop call processNext. After that run, this check is skipped and
                        // finishing goes on.
                        if (!page.processingQueue) {
                            page.progressTotal = ItemState.getQueueSize();
                            if (page.progressTotal > 0) {
                                page.progressDone = 0;
                                page.processingQueue = true;
                                break;
                            }
                        }
                        byte next;
                        // The target group is marked loaded only after all of its steps and queue
                        // items have run.
                        if ((next = page.frameGroups[page.pendingFrame]) != -1) {
                            page.loadedGroups[next] = true;
                        }
                        PageLoader page2 = page;
                        long currentTimeMillis = System.currentTimeMillis();
                        // isComplete records the time when finishing was first reached. Calls
                        // within the next 150 ms break out, and the call that passes 150 ms clears
                        // isComplete again for the next transition.
                        if (!page2.isComplete) {
                            page2.isComplete = true;
                            page2.startTime = currentTimeMillis;
                        }
                        int elapsed = (int) (currentTimeMillis - page2.startTime);
                        int hold;
                        // Keep the loading screen up for at least 150 ms.
                        if (elapsed < 150) {
                            hold = 0;
                        } else {
                            page2.isComplete = false;
                            hold = 1;
                        }
                        if (hold == 0) {
                            break;
                        }
                        // Finishing clears the shared image cache and the loading state before the
                        // frame becomes current.
                        PageLoader.imageCache = null;
                        PageOwner.setLoading(false);
                        page.hasProgress = false;
                    }
                    int prevIndex = page.currentFrame;
                    page.currentFrame = page.pendingFrame;
                    page.pendingFrame = -1;
                    // If the new frame is already on the action stack, the search runs from the
                    // top and cuts the stack below its nearest entry: for stack 4, 7, 9 and frame
                    // 7, stackDepth becomes 1, leaving only 4.
                    int depth = page.stackDepth;
                    while (--depth >= 0) {
                        if (page.actionStack[depth] == page.currentFrame) {
                            page.stackDepth = depth;
                            break;
                        }
                    }
                    int nextIndex = page.currentFrame;
                    PageLoader page2 = page;
                    // Frame indices fall into three ranges: those below elementCount are panels,
                    // the next sequenceCount use sequenceA from sequenceBase on, and the rest use
                    // sequenceB from totalBase on.
                    if (nextIndex < page2.elementCount) {
                        int j = nextIndex;
                        PageLoader page3 = page2;
                        page2.currentPanel = page2.loadedElements[j];
                        // A forward jump starts at focus 0; otherwise the stored byte is masked
                        // back to 0..255, so a stored -56 restores focus 200.
                        if (page3.jumpedForward) {
                            page3.currentPanel.setFocus(0);
                        } else {
                            page3.currentPanel.setFocus(page3.savedFocus[page3.currentFrame] & 255);
                        }
                        // The owner is notified with 2 before prepare and with 3 after it.
                        page3.owner.notifyNode(j, page3.currentPanel, 2);
                        page3.currentPanel.prepare();
                        page3.owner.notifyNode(j, page3.currentPanel, 3);
                        page3.stackEnabled = PageOwner.allowsStack(j);
                    } else if (nextIndex < page2.elementCount + page2.sequenceCount) {
                        int j = nextIndex;
                        PageLoader page3 = page2;
                        if (page2.sequenceA[j - page3.sequenceBase] == null) {
                            page3.loadSequenceA(j);
                        }
                        page3.childLinks = page3.sequenceA[j - page3.sequenceBase];
                        page3.stackEnabled = PageOwner.allowsStack(j);
                    } else {
                        int j = nextIndex;
                        PageLoader page3 = page2;
                        if (page2.sequenceB[j - page3.totalBase] == null) {
                            page3.loadSequenceB(j);
                        }
                        page3.branchLinks = page3.sequenceB[j - page3.totalBase];
                        // Frames in the sequenceB range never allow the action stack.
                        page3.stackEnabled = false;
                    }
                    page.owner.onFrameChanged(prevIndex, page.currentFrame, page.currentPanel);
                    // A frame with branch links steps right away to link 0 when the owner's
                    // condition holds, or to link 1 when it does not. If that action leaves a new
                    // pending frame, the while loop handles it in the same call.
                    if (page.branchLinks != null) {
                        int idx2 = page.currentFrame;
                        PageLoader page3 = page;
                        if (page.owner.checkCondition(idx2)) {
                            page3.stepAction(page3.branchLinks[0]);
                        } else {
                            page3.stepAction(page3.branchLinks[1]);
                        }
                    }
                }
            } else {
                // With no change pending, the owner's key action for this frame runs first, then
                // the panel's own key handling.
                cur.stepAction(cur.owner.getKeyAction(cur.currentFrame, delta));
                if (cur.currentPanel != null) {
                    int[] result = cur.currentPanel.handleKey(delta);
                    // Focus is saved on every update, so a later return to this frame that is not
                    // a forward jump restores it.
                    cur.savedFocus[cur.currentFrame] = (byte) cur.currentPanel.focusIndex;
                    if (result != null) {
                        // A result of type 1 carries an action directly. Type 0 carries a key that
                        // is matched against the frame's softkey pairs of key and action, and
                        // every matching pair runs, since the scan does not stop at a match.
                        if (result[0] == 1) {
                            cur.stepAction(result[1]);
                        } else if (result[0] == 0) {
                            int handled = 0;
                            short[] links;
                            if ((links = cur.softkeyLinks[cur.currentFrame]) != null) {
                                int k = 0;
                                while (k < links.length) {
                                    short linkKey = links[k++];
                                    short linkAction = links[k++];
                                    if (linkKey == result[1]) {
                                        cur.stepAction(linkAction);
                                        handled = 1;
                                    }
                                }
                            }
                            // If no softkey pair matched and the key's command type is 2, action
                            // -3 runs instead.
                            if (handled == 0) {
                                int target = result[1];
                                PageLoader page = cur;
                                if (target != -1 && GameEngine.getCommandType(target) == 2) {
                                    page.stepAction(-3);
                                }
                            }
                        }
                    }
                }
            }
            if (progress != -1) {
                progress = this.currentPage.getPercent();
            }
        }
    }

    /**
     * Draws the first of these that applies: the startup bar, the progress-based second half of
     * the bar, the page's own progress screen, or the frame and its panel.
     */
    public final void paint(Graphics graphics) {
        if (loading) {
            // Startup covers the first half of the bar: loadStep 7 of 7 gives 50.
            drawLoadingBar(graphics, loadStep * 50 / loadSteps);
            return;
        }
        if (this.currentPage != null) {
            if (progress != -1) {
                // The second half follows the page percent: 40 percent draws the bar at 50 + 20 =
                // 70.
                drawLoadingBar(graphics, 50 + progress / 2);
                return;
            }
            PageLoader path;
            if ((path = this.currentPage).hasProgress) {
                PageOwner.drawProgress(graphics, path.getPercent());
                return;
            }
            path.owner.paintFrame(path.currentFrame, graphics);
            if (path.currentPanel != null) {
                path.owner.paintNode(path.currentFrame, graphics, path.currentPanel);
            }
        }
    }

    /**
     * Taps are ignored during startup and while the page shows a progress screen; otherwise both
     * the panel and the owner receive them.
     */
    public final void onPointerPressed(int x, int y) {
        if (loading) {
            return;
        }
        if (this.currentPage != null) {
            PageLoader path = this.currentPage;
            int px = x;
            PageLoader cur = path;
            if (!path.hasProgress) {
                if (cur.currentPanel != null) {
                    cur.currentPanel.onPointerPressed(px, y);
                }
                if (cur.owner != null) {
                    cur.owner.pointerPressed(cur.currentFrame, px, y);
                }
            }
        }
    }

    /**
     * Drags are ignored during startup and while the page shows a progress screen, then are passed
     * to the panel and the owner in the same way as taps.
     */
    public final void onPointerDragged(int x, int y, int type) {
        if (loading) {
            return;
        }
        if (this.currentPage != null) {
            PageLoader path = this.currentPage;
            int py = y;
            int px = x;
            PageLoader cur = path;
            if (!path.hasProgress) {
                if (cur.currentPanel != null) {
                    cur.currentPanel.onPointerDragged(px, py, type);
                }
                if (cur.owner != null) {
                    cur.owner.pointerDragged(cur.currentFrame, px, py, type);
                }
            }
        }
    }

    /**
     * Only states 1 and 5 are passed on, to onPause and onTimeLimit. Unlike the pointer handlers,
     * this does not check hasProgress.
     */
    public final void onStateChange(int state) {
        if (loading) {
            return;
        }
        if (currentPage != null) {
            if (state == 1) {
                currentPage.owner.onPause();
            } else if (state == 5) {
                currentPage.owner.onTimeLimit();
            }
        }
    }

    // Draws a centered progress bar on a white screen; percent is 0..100.
    private static void drawLoadingBar(Graphics graphics, int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        // The bar is half the screen width, and 8/208 of the screen height but at least 5: on a
        // 176x208 screen it is 88x8 at 44,100.
        int barWidth = GameEngine.getScreenWidth() * 88 / 176;
        int barHeight;
        if ((barHeight = (GameEngine.getScreenHeight() << 3) / 208) < 5) {
            barHeight = 5;
        }
        int barX = GameEngine.getScreenWidth() - barWidth >> 1;
        int barY = GameEngine.getScreenHeight() - barHeight >> 1;
        // The fill is inset 2 pixels inside the outline, so at 50 percent on that screen it is (88
        // - 4) * 50 / 100 = 42 pixels wide.
        int fillWidth = (barWidth - 4) * percent / 100;
        graphics.setColor(0);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }
}
