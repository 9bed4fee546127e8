import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a page resource into panels and runs its actions. Frame indices are grouped: fixed
 * elements in [0, elementCount), first-kind sequences in [sequenceBase, totalBase), then
 * second-kind sequences.
 */
public final class PageLoader {

    PageOwner owner;
    private byte[] pageData;

    /**
     * Frame to switch to for each action index, -1 for none.
     */
    private short[] actionTargets;

    /**
     * Offset of each element and sequence record in {@link #pageData}.
     */
    private short[] elementOffsets;

    /**
     * Resource group of each frame, -1 for none.
     */
    byte[] frameGroups;

    /**
     * The number of fixed elements this page has, can be equal to zero.
     */
    int elementCount;

    /**
     * The frame shown now (element or sequence frame), -1 before the first.
     */
    int currentFrame = -1;

    /**
     * The frame to switch to, -1 for none.
     */
    int pendingFrame = -1;

    /**
     * Panel whose focus is saved for the current fixed element when a jump is taken.
     */
    MenuPanel currentPanel;

    /** Action -2 follows the first of these links. */
    short[] childLinks;

    short[] branchLinks;

    /** Built panels, one per fixed element. */
    MenuPanel[] loadedElements;

    /**
     * Softkey links of each element, (command, action) pairs; null if there are none.
     */
    short[][] softkeyLinks;

    short[][] sequenceA;

    short[][] sequenceB;

    /**
     * Index of the first sequence of the first kind.
     */
    int sequenceBase;

    /**
     * The number of sequences of the first kind.
     */
    int sequenceCount;

    /** Index of the first sequence of the second kind. */
    int totalBase;

    /** Whether the frame was entered by a forward jump (its panel's focus starts at 0), not by Back. */
    boolean jumpedForward;

    /**
     * Whether jumps push the current index on the action stack.
     */
    boolean stackEnabled;

    /** Values restored into pendingFrame by action -3. */
    short[] actionStack;
    int stackDepth;

    /**
     * Whether getPercent() reports progress.
     */
    boolean hasProgress;

    /**
     * Progress counters used by getPercent().
     */
    int progressTotal, progressDone, groupSteps;

    int frameSteps;

    int progressTick;

    boolean processingQueue;

    short[] elementsToLoad;

    /** Saved focus per fixed element. */
    byte[] savedFocus;

    boolean[] loadedGroups;

    /** When set, getPercent() reports 100. */
    boolean isComplete;

    long startTime;

    /** Hashtable to avoid fetching images again. */
    static Hashtable imageCache;

    /**
     * Loads the page with the given resource id.
     */
    public PageLoader(int i, PageOwner a1) {
        setup(i, a1);
    }

    /**
     * Parses the page header, element tables and sequences.
     */
    private void setup(int packageId, PageOwner parent) {
        // The layout is: action count, one ignored byte, a big-endian 16-bit target per action,
        // group count, element count, the counts of both sequence kinds, one group byte per frame,
        // a 16-bit record offset per frame, then the starting frame. For example, 3 elements with
        // 2 and 1 sequences give 6 frames: 0-2 are elements, 3-4 are first kind and 5 is second
        // kind.
        int i = 0;
        owner = parent;
        byte data[] = GameEngine.loadBytes(packageId);
        pageData = data;
        actionTargets = new short[data[i++] & 0xff];
        i++; // byte 1 is skipped

        for (int i2 = 0; i2 < actionTargets.length; i2++) {
            actionTargets[i2] = (short)(((data[i++] & 0xff) << 8) | (data[i++] & 0xff));
        }
        loadedGroups = new boolean[data[i++] & 0xff];
        elementCount = data[i++] &0xff;
        sequenceBase = elementCount;
        sequenceCount = data[i++] &0xff;
        totalBase = sequenceBase + sequenceCount;
        int Si = data[i++] &0xff;
        int si = elementCount + sequenceCount + Si;
        frameGroups = new byte[si];
        for (int i1 = 0; i1 < si; i1++) {
            frameGroups[i1] = data[i++];
        }
        elementOffsets = new short[si];
        for (int i1 = 0; i1 < si; i1++) {
            elementOffsets[i1] = (short)(((data[i++] & 0xff) << 8) | (data[i++] & 0xff));
        }
        // The starting frame is the last header byte, so i is not advanced past it.
        pendingFrame = data[i] & 0xff;
        loadedElements = new MenuPanel[elementCount];
        softkeyLinks = new short[elementCount][];
        sequenceA = new short[sequenceCount][];
        sequenceB = new short[Si][];
 
        savedFocus = new byte[elementCount];
        int si1 = elementCount;
        for (int i1 = 0; i1 < sequenceCount; i1++) {
            loadSequenceA(si1++);
        }
        for (int i1 = 0; i1 < Si; i1++) {
            loadSequenceB(si1++);
        }
        // One slot per frame, which bounds the number of pushes.
        actionStack = new short[elementCount + Si + sequenceCount];
        stackDepth = 0;
        stackEnabled = false;

    }

    final boolean isFixedElement(int i) {
        if (i >= 0 && i < elementCount)
            return true;
        return false;
    }

    /** Builds the panel of fixed element i from its record. */
    final void loadElement(int i) {
        // The cache is static, shared by every loader and keyed only by image id.
        if (imageCache == null)
            imageCache = new Hashtable();
        // The record holds the item count, two layout bytes, a style byte, a 4-byte title text id,
        // one image reference and a header byte. Then come two softkey (command, link) pairs, then
        // the items.
        byte[] a1 = pageData;
        int i1 = elementOffsets[i];
        byte itemCount = a1[i1++];
        Vector links = new Vector();
        Image images[][] = new Image[1][];
        Label spec[] = new Label[1];
        byte gl = a1[i1++];
        byte gap = a1[i1++];
        MenuPanel a2 = new MenuPanel();
        owner.notifyPanel(i, a2, 0);
        PageOwner.initPanel(a2, gl, itemCount, gap);
        PageOwner.setPanelStyle(a2, a1[i1++]);
        int k = readInt(a1, i1);
        i1 += 4;
        String text = owner.getText(i, k, -1);

        // 1 image
        i1 = readImageRefs(a1, i1, 1, images, spec);
        Image image = images[0] == null ? null : images[0][0];
        Label label = spec[0];
        byte gl1 = a1[i1++];
        // The header is set only when there is text, a label or an image to show.
        if (text != null && text.length() != 0 || label != null || image != null) {
            PageOwner.setHeader(a2, text, image, gl1);
        }

        byte j = a1[i1++];
        int l;

        // A link byte of 255 means none. Only linked softkeys are kept, as (command, link) pairs.
        if ((l = a1[i1++] & 0xff) != 255) {
            links.addElement(new Integer(j));
            links.addElement(new Integer(l));
        }
        owner.setSoftkey(a2, j, 0);
        j = a1[i1++];
        if ((l = a1[i1++] & 0xff) != 255) {
            links.addElement(new Integer(j));
            links.addElement(new Integer(l));
        }
        owner.setSoftkey(a2, j, 1);
        // Each item starts with its kind byte, and the kind decides how many bytes follow.
        for (int j1 = 0; j1 < itemCount; j1++) {
            switch (j = a1[i1++]) {
                case 0:
                    k = readInt(a1, i1);
                    i1 += 4;
                    text = owner.getText(i, k, j1);
                    // 3 images
                    i1 = readImageRefs(a1, i1, 3, images, spec);
                    Image ai[] = images[0];
                    int l2 = readShortByte(a1[i1++]);
                    owner.addItem(i, a2, j1, j, text, ai, l2);
                    break;

                case 1:
                    k = readInt(a1, i1);
                    i1 += 4;
                    text = owner.getText(i, k, j1);
                    // 4 images
                    i1 = readImageRefs(a1, i1, 4, images, spec);
                    Image ai1[] = images[0];
                    int j2 = a1[i1++];
                    String as[] = new String[j2];
                    for (int i4 = 0; i4 < j2; i4++) {
                        k = readInt(a1, i1);
                        i1 += 4;
                        as[i4] = owner.getText(i, k, j1);
                    }

                    // one image per option
                    i1 = readImageRefs(a1, i1, j2, images, spec);
                    Image ai2[] = images[0];
                    short k4 = readShortByte(a1[i1++]);
                    owner.addChoiceItem(i, a2, j1, text, ai1, as, ai2, k4);
                    break;

                // Kinds 2 and 3 add no item; their 27 and 26 bytes after the kind byte are only
                // skipped.
                case 2:
                    i1 += 4;
                    i1 = readImageRefs(a1, i1, 4, images, spec);
                    i1 += 3;
                    break;

                case 3:
                    i1 += 9;
                    i1 = readImageRefs(a1, i1, 3, images, spec);
                    i1 += 2;
                    break;

                case 4:
                    k = readInt(a1, i1);
                    i1 += 4;
                    text = owner.getText(i, k, j1);
                    // 1 image
                    i1 = readImageRefs(a1, i1, 1, images, spec);
                    Image ai3[] = images[0];
                    owner.addItem(i, a2, j1, 1, text, ai3, -1);
                    break;

                default:
                    break;
            }
        }

        // Focus starts at the first item; stepAction saves it again before a jump.
        owner.notifyPanel(i, a2, 1);
        owner.finishPanel(a2);
        a2.setFocus(0);
        loadedElements[i] = a2;
        if (links.size() > 0) {
            short aword[] = new short[links.size()];
            for (int k1 = 0; k1 < aword.length; k1++) {
                aword[k1] = (short) ((Integer) links.elementAt(k1)).intValue();
            }
            softkeyLinks[i] = aword;
        }
    }

    /**
     * Reads size image references (id and source byte each). a2[0] receives the
     * loaded images unless every id is -1 or any source is 2 or 3.
     * Returns the offset after the references.
     */
    private static int readImageRefs(byte[] a1, int i1, int size, Image[][] a2, Label[] aspec) {
        // Cleared first so callers never see the previous call's result.
        a2[0] = null;
        aspec[0] = null;
        int ai[] = new int[size];
        byte abyte1[] = new byte[size];
        boolean flag2 = false;
        boolean flag = false;
        for (int i4 = 0; i4 < size; i4++) {
            ai[i4] = readInt(a1, i1);
            i1 += 4;
            flag = flag || ai[i4] != -1;
            abyte1[i4] = a1[i1++];
            flag2 = flag2 || abyte1[i4] == 2 || abyte1[i4] == 3;
        }

        if (flag && !flag2) {
            a2[0] = new Image[ai.length];
            for (int j4 = 0; j4 < ai.length; j4++) {
                int k4 = ai[j4];
                Integer integer = new Integer(k4);
                Image ai1;
                // Sources 0 and 1 load the same way. Any other source leaves the slot null. A null
                // image is not cached, so it is fetched again next time.
                if ((ai1 = (Image) imageCache.get(integer)) == null) {
                    if (abyte1[j4] == 0) {
                        ai1 = GameEngine.getImage(k4);
                    } else if (abyte1[j4] == 1) {
                        ai1 = GameEngine.getImage(k4);
                    }
                    if (ai1 != null) {
                        imageCache.put(integer, ai1);
                    }
                }
                a2[0][j4] = ai1;
            }
        }
        return i1;
    }

    final void loadSequenceA(int i1) {
        byte[] a1 = pageData;
        // i1 is a frame index. Since sequenceBase equals elementCount, this reads
        // elementOffsets[i1]. The record is a length byte, then one step byte each, with 255 read
        // as -1.
        int i2 = elementOffsets[elementCount + (i1 - sequenceBase)];
        int i4;
        short aword[] = new short[i4 = a1[i2++] & 0xff];
        for (int i3 = 0; i3 < i4; i3++) {
            aword[i3] = readShortByte(a1[i2++]);
        }
        sequenceA[i1 - sequenceBase] = aword;
    }

    /**
     * Reads an unsigned byte; 255 stands for -1.
     */
    private static short readShortByte(byte byte0) {
        short word0;
        if ((word0 = (short) (byte0 & 0xff)) == 255) {
            return -1;
        }
        return word0;
    }

    public static int readInt(byte[] source, int index) {
        // Big-endian. The first byte is not masked, so its sign carries; for example, FF FF FF FE
        // gives -2.
        return source[index++] << 24 | (source[index++] & 0xff) << 16 | (source[index++] & 0xff) << 8 | source[index] & 0xff;
    }

    final void loadSequenceB(int i1) {
        byte abyte0[] = pageData;
        // Two bytes, each with 255 read as -1.
        int i4 = elementOffsets[elementCount + sequenceCount + (i1 - totalBase)];
        short aword0[] = new short[2];
        aword0[0] = readShortByte(abyte0[i4++]);
        aword0[1] = readShortByte(abyte0[i4]);
        sequenceB[i1 - totalBase] = aword0;
    }

    /**
     * Runs an action: -1 does nothing, -2 follows the first child link,
     * -3 pops the action stack, other non-negative values jump to their frame.
     */
    final void stepAction(int i1) {
        // Peeks at the stack top, giving -1 when the stack is empty. It is read before any change
        // below.
        short word0 = -1;
        if (stackDepth > 0) {
            word0 = actionStack[stackDepth - 1];
        }
        
        if (i1 == -1)
            return;
        if (i1 == -2) {
            if (childLinks != null && childLinks.length > 0) {
                this.stepAction(childLinks[0]);
            }
            return;
        }
        // -3 on an empty stack falls through to the negative check and does nothing.
        if (i1 == -3 && stackDepth > 0) {
            jumpedForward = false;
            pendingFrame = word0;
            stackDepth--;
            return;
        }
        if (i1 < 0)
            return;

        short word1;
        // i1 must be below the action count read in setup.
        if ((word1 = actionTargets[i1]) != -1) {
            jumpedForward = true;
            pendingFrame = word1;
            // currentPanel must be set whenever the current frame is a fixed element.
            if (isFixedElement(currentFrame)) {
                savedFocus[currentFrame] = (byte) currentPanel.focusIndex;
            }
            // Jumping to the frame on top of the stack counts as going back, so it pops instead of
            // pushing. word1 is never -1 here and word0 is -1 on an empty stack, so this only pops
            // a real entry.
            if (word0 == word1) {
                jumpedForward = false;
                stackDepth--;
            } else if (stackEnabled) {
                actionStack[stackDepth++] = (short) currentFrame;
            }
        }
        // Called for every non-negative action, including one whose target is -1.
        owner.onAction(i1);
    }

    final void releaseElement(int i) {
        // Nulling the slot lets loadElement build it again later.
        if (loadedElements[i] != null) {
            loadedElements[i].dispose();
            loadedElements[i] = null;
        }
    }

    /**
     * Returns the progress in percent, or -1 when there is none.
     */
    public final int getPercent() {
        int percent = -1;
        if (hasProgress) {
            if (isComplete)
                return 100;
            // Truncates; for example, 7 of 9 gives 77. progressTotal must be nonzero unless
            // isComplete.
            percent = (progressDone * 100) / progressTotal;
        }
        return percent;
    }
}
