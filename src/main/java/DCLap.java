import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DCLap extends GameMidlet {
    private PageLoader pathBuffer;
    private PageLoader currentPath;
    private PageLoader nextPath;
    private boolean loadingDone;
    private boolean loading;
    private int loadSteps;
    private int loadStep;
    private int progress;

    public final void update(int key) {
        if (!loadingDone) {
            DCLap lap = this;
            if (!loading) {
                lap.loadSteps = 7;
                lap.loadStep = 0;
                lap.loading = true;
                return;
            }
            // Startup loading runs one step per update call.
            if (lap.loadStep < lap.loadSteps) {
                switch (lap.loadStep) {
                    case 0:
                        ItemState.initialize();
                        break;
                    case 1:
                        Controller.init();
                        break;
                    case 2: {
                        ResourceManager.setStatePair(4, 6);
                        ResourceManager.setStatePair(4, 1);
                        int count = ResourceManager.getPendingCount();
                        for (int index = 0; index < count; index++) {
                            ResourceManager.advanceStep();
                        }
                        BitmapFont font = Screen.getFont(6);
                        BitmapFont font1 = Screen.getFont(1);
                        BitmapFont font2 = font1;
                        BitmapFont font3 = font1;
                        Object ignored = null;
                        GameState.largeFont = font;
                        GameState.smallFont = font3;
                        GameState.textFont = font2;
                        GameEngine.setDefaultFont(font1);
                        break;
                    }
                    case 3: {
                        short[][] primaryTables = ItemState.loadTables(new int[] { 2424839, 2424841, 2424840 });
                        short[][] secondaryTables = ItemState.loadTables(new int[] { 2424842, 2424844, 2424843 });
                        Label labelA = new Label(primaryTables);
                        Label labelB = new Label(secondaryTables);
                        Label label = labelA;
                        GameState.primaryLabel = labelA;
                        GameState.secondaryLabel = labelB;
                        GameState.primaryLineHeight = 0;
                        for (int index = 0; index < label.getLineCount(); index++) {
                            label.selectLine(index, -1, true);
                            GameState.primaryLineHeight = Math.max(GameState.primaryLineHeight, label.getHeight() + 2);
                        }
                        GameState.secondaryLineHeight = 0;
                        for (int index = 0; index < labelB.getLineCount(); index++) {
                            labelB.selectLine(index, -1, true);
                            GameState.secondaryLineHeight = Math.max(GameState.secondaryLineHeight, labelB.getHeight() + 2);
                        }
                        break;
                    }
                    case 4:
                        lap.pathBuffer = new PageLoader(65536, new PathHelper(lap));
                        break;
                    case 5: {
                        Object ignored = null;
                        byte[] bytes;
                        int length = (bytes = GameEngine.loadBytes(2490375)).length;
                        int index = 0;
                        while (index < length) {
                            byte type = bytes[index++];
                            int param = PageLoader.readInt(bytes, index);
                            index += 4;
                            index++;
                            int imageId = PageLoader.readInt(bytes, index);
                            index += 4;
                            byte extra = bytes[index++];
                            if (imageId != -1) {
                                GameEngine.getImage(imageId);
                            }
                            GameEngine.registerResource(type, param, extra);
                        }
                        break;
                    }
                    case 6:
                        for (int index = ItemState.getQueueSize(); --index >= 0;) {
                            ItemState.processNext();
                        }
                        break;
                    default:
                        break;
                }
                lap.loadStep++;
                return;
            }
            lap.loadingDone = true;
            lap.loading = false;
            lap.nextPath = lap.pathBuffer;
            lap.resetTiming();
            return;
        }
        if (nextPath != this.currentPath) {
            this.currentPath = nextPath;
        }
        if (this.currentPath != null) {
            PageLoader path = this.currentPath;
            int keyArg = key;
            PageLoader cur = path;
            if (path.activeFrame != -1) {
                PageLoader page = cur;
                GameMidlet.skipTick = true;
                while (page.activeFrame != -1) {
                    if (!page.hasProgress) {
                        byte prev = page.currentIndex != -1 ? page.elementOps[page.currentIndex] : (byte) -1;
                        byte next = page.elementOps[page.activeFrame];
                        if (page.currentIndex != -1) {
                            if (prev != -1) {
                                if (prev != next && !PathHelper.isSameGroup(prev, next)) {
                                    int flag = page.visitedFlags.length;
                                    while (--flag >= 0) {
                                        if (page.visitedFlags[flag] && flag != next) {
                                            page.owner.releaseGroup(flag);
                                            int index = page.elementOps.length;
                                            while (--index >= 0) {
                                                if (page.elementOps[index] == flag && page.isFixedElement(index)) {
                                                    page.releaseElement(index);
                                                }
                                            }
                                            page.visitedFlags[flag] = false;
                                        }
                                    }
                                }
                            } else if (page.isFixedElement(page.currentIndex)) {
                                page.releaseElement(page.currentIndex);
                            }
                            PageLoader page2 = page;
                            page.focusNode = null;
                            page2.childLinks = null;
                            page2.siblingLinks = null;
                            GameEngine.requestRepaint();
                        }
                        page.progressExtra = 0;
                        if (next != -1 && next != prev) {
                            if (!PathHelper.isSameGroup(next, prev)) {
                                page.progressExtra = PathHelper.getGroupStepCount(next);
                            }
                            Vector vector = new Vector();
                            for (int j = 0; j < page.elementOps.length; j++) {
                                if (page.elementOps[j] == next && page.isFixedElement(j) && page.loadedElements[j] == null && PathHelper.isPreloadable(j)) {
                                    vector.addElement(new Short((short) j));
                                }
                            }
                            int size = vector.size();
                            page.timingTable = new short[size];
                            for (int j = 0; j < size; j++) {
                                page.timingTable[j] = ((Short) vector.elementAt(j));
                            }
                        } else {
                            int frame = page.activeFrame;
                            if (page.isFixedElement(frame) && page.loadedElements[frame] == null) {
                                page.timingTable = new short[] { (short) frame };
                            } else {
                                page.timingTable = new short[0];
                            }
                        }
                        page.progressFlag = PathHelper.getFrameStepCount(page.activeFrame);
                        page.progressTotal = page.progressExtra + page.progressFlag + page.timingTable.length;
                        page.progressTick = 0;
                        if (page.progressTotal > 0) {
                            PathHelper.setLoading(true);
                            page.progressDone = 0;
                            page.hasProgress = true;
                            page.isIndeterminate = false;
                            GameEngine.requestRepaint();
                            break;
                        }
                    } else {
                        if (page.progressDone < page.progressTotal) {
                            // Work through loading steps for at most 50 ms per call.
                            long currentTimeMillis = System.currentTimeMillis();
                            int elapsed;
                            do {
                                if (page.isIndeterminate) {
                                    ItemState.processNext();
                                } else {
                                    int step;
                                    if ((step = page.progressDone) < page.progressExtra) {
                                        byte group = page.elementOps[page.activeFrame];
                                        page.owner.loadGroupStep(group, step);
                                    } else {
                                        int rest;
                                        if ((rest = step - page.progressExtra) < page.progressFlag) {
                                            page.owner.loadFrameStep(page.activeFrame, rest);
                                        } else {
                                            int elementIndex = rest - page.progressFlag;
                                            page.loadElement(page.timingTable[elementIndex]);
                                        }
                                    }
                                }
                                page.progressDone++;
                                elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
                            } while (page.progressDone < page.progressTotal && elapsed < 50);
                            break;
                        }
                        if (!page.isIndeterminate) {
                            page.progressTotal = ItemState.getQueueSize();
                            if (page.progressTotal > 0) {
                                page.progressDone = 0;
                                page.isIndeterminate = true;
                                break;
                            }
                        }
                        byte next;
                        if ((next = page.elementOps[page.activeFrame]) != -1) {
                            page.visitedFlags[next] = true;
                        }
                        PageLoader page2 = page;
                        long currentTimeMillis = System.currentTimeMillis();
                        if (!page2.isComplete) {
                            page2.isComplete = true;
                            page2.startTime = currentTimeMillis;
                        }
                        int elapsed = (int) (currentTimeMillis - page2.startTime);
                        int rest = 0;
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
                        PageLoader.imageCache = null;
                        PathHelper.setLoading(false);
                        page.hasProgress = false;
                    }
                    int prevIndex = page.currentIndex;
                    page.currentIndex = page.activeFrame;
                    page.activeFrame = -1;
                    int depth = page.stackDepth;
                    while (--depth >= 0) {
                        if (page.actionStack[depth] == page.currentIndex) {
                            page.stackDepth = depth;
                            break;
                        }
                    }
                    int nextIndex = page.currentIndex;
                    PageLoader page2 = page;
                    if (nextIndex < page2.elementCount) {
                        int j = nextIndex;
                        PageLoader page3 = page2;
                        page2.focusNode = page2.loadedElements[j];
                        if (page3.isActive) {
                            page3.focusNode.setSelection(0);
                        } else {
                            page3.focusNode.setSelection(page3.nodeStates[page3.currentIndex] & 255);
                        }
                        page3.owner.notifyNode(j, page3.focusNode, 2);
                        page3.focusNode.prepare();
                        page3.owner.notifyNode(j, page3.focusNode, 3);
                        page3.stackEnabled = PathHelper.allowsStack(j);
                    } else if (nextIndex < page2.elementCount + page2.sequenceCount) {
                        int j = nextIndex;
                        PageLoader page3 = page2;
                        if (page2.sequenceA[j - page3.sequenceBase] == null) {
                            page3.loadSequenceA(j);
                        }
                        page3.childLinks = page3.sequenceA[j - page3.sequenceBase];
                        page3.stackEnabled = PathHelper.allowsStack(j);
                    } else {
                        int j = nextIndex;
                        PageLoader page3 = page2;
                        if (page2.sequenceB[j - page3.totalBase] == null) {
                            page3.loadSequenceB(j);
                        }
                        page3.siblingLinks = page3.sequenceB[j - page3.totalBase];
                        page3.stackEnabled = false;
                    }
                    page.owner.onFrameChanged(prevIndex, page.currentIndex, page.focusNode);
                    if (page.siblingLinks != null) {
                        int idx2 = page.currentIndex;
                        PageLoader page3 = page;
                        if (page.owner.checkCondition(idx2)) {
                            page3.stepAction(page3.siblingLinks[0]);
                        } else {
                            page3.stepAction(page3.siblingLinks[1]);
                        }
                    }
                }
            } else {
                cur.stepAction(cur.owner.getKeyAction(cur.currentIndex, keyArg));
                if (cur.focusNode != null) {
                    int[] result = cur.focusNode.handleKey(keyArg);
                    byte[] states = cur.nodeStates;
                    int cIndex = cur.currentIndex;
                    GameState focus = cur.focusNode;
                    Object ignored = null;
                    int selection = focus.selectedIndex;
                    states[cIndex] = ((byte) selection);
                    if (result != null) {
                        if (result[0] == 1) {
                            cur.stepAction(result[1]);
                        } else if (result[0] == 0) {
                            int handled = 0;
                            short[] links;
                            if ((links = cur.elementExtras[cur.currentIndex]) != null) {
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
                            if (handled == 0) {
                                int target = result[1];
                                PageLoader page = cur;
                                if (target != -1 && GameEngine.getResourceType(target) == 2) {
                                    page.stepAction(-3);
                                }
                            }
                        }
                    }
                }
            }
            if (progress != -1) {
                progress = this.currentPath.getPercent();
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (loading) {
            drawLoadingBar(graphics, loadStep * 50 / loadSteps);
            return;
        }
        if (this.currentPath != null) {
            if (progress != -1) {
                drawLoadingBar(graphics, 50 + progress / 2);
                return;
            }
            PageLoader path;
            if ((path = this.currentPath).hasProgress) {
                PathHelper.drawProgress(graphics, path.getPercent());
                return;
            }
            path.owner.paintFrame(path.currentIndex, graphics);
            if (path.focusNode != null) {
                path.owner.paintNode(path.currentIndex, graphics, path.focusNode);
            }
        }
    }

    public final void onPointerPressed(int x, int y) {
        if (loading) {
            return;
        }
        if (this.currentPath != null) {
            PageLoader path = this.currentPath;
            int px = x;
            PageLoader cur = path;
            if (!path.hasProgress) {
                if (cur.focusNode != null) {
                    cur.focusNode.onPointerPressed(px, y);
                }
                if (cur.owner != null) {
                    cur.owner.pointerPressed(cur.currentIndex, px, y);
                }
            }
        }
    }

    public final void onPointerDragged(int x, int y, int pointerId) {
        if (loading) {
            return;
        }
        if (this.currentPath != null) {
            PageLoader path = this.currentPath;
            int py = y;
            int px = x;
            PageLoader cur = path;
            if (!path.hasProgress) {
                if (cur.focusNode != null) {
                    cur.focusNode.onPointerDragged(px, py, pointerId);
                }
                if (cur.owner != null) {
                    cur.owner.pointerDragged(cur.currentIndex, px, py, pointerId);
                }
            }
        }
    }

    public final void setState(int state) {
        if (loading) {
            return;
        }
        if (currentPath != null) {
            if (state == 1) {
                currentPath.owner.onPause();
            } else if (state == 5) {
                currentPath.owner.onResume();
            }
        }
    }

    // Draws a centered progress bar on a white screen; percent is 0..100.
    private static void drawLoadingBar(Graphics graphics, int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        int barWidth = GameEngine.getScreenWidth() * 88 / 176;
        int barHeight;
        if ((barHeight = (GameEngine.getScreenHeight() << 3) / 208) < 5) {
            barHeight = 5;
        }
        int barX = GameEngine.getScreenWidth() - barWidth >> 1;
        int barY = GameEngine.getScreenHeight() - barHeight >> 1;
        int fillWidth = (barWidth - 4) * percent / 100;
        graphics.setColor(0);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }
}
