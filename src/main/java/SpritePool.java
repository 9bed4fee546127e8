/**
 * Keeps a growable pool of Actor objects indexed by slot, plus three circular doubly linked lists
 * whose heads are sentinel actors. allocate reuses the first pooled actor with a negative slot, or
 * appends a new one. It then links the actor after the head chosen by the high nibble of its kind:
 * 0x10 for sortedList, 0x20 for groundList, 0x30 for labelList. release unlinks the actor and
 * marks the slot free with -1. sortByY reorders sortedList by y position.
 */
public final class SpritePool {
	private static Actor[] nodePool = new Actor[50];
	public static int nodeCount = 0;
	public static final Actor sortedList = new Actor();
	public static final Actor labelList = new Actor();
	public static final Actor groundList = new Actor();

	public static Actor allocate(int kind, int subtype) {
		Actor actor;
		int i = 0;
		while (true) {
			if (i == nodeCount) {
				nodeCount++;
				if (i >= nodePool.length) {
					// grow the pool to twice its size
					Actor[] curPool = nodePool;
					int used = nodePool.length;
					int gapSize = nodePool.length;
					// Both sizes equal the current length, so the array doubles and every existing
					// entry is copied.
					if (gapSize >= 0) {
						if (curPool.length < used + gapSize) {
							Actor[] newPool = new Actor[used + gapSize];
							System.arraycopy(curPool, 0, newPool, 0, used);
							curPool = newPool;
						}
					}
					nodePool = curPool;
				}
				actor = new Actor(i);
				nodePool[i] = actor;
				break;
			}
			// A negative slot marks a released actor that can be reused.
			if ((actor = nodePool[i]).slot < 0) {
				actor.slot = i;
				break;
			}
			i++;
		}
		actor.kind = kind;
		actor.subtype = subtype;
		int k;
		if ((k = kind & 0xF0) == 16) {
			linkAfter(sortedList, actor);
		} else if (k == 32) {
			linkAfter(groundList, actor);
		} else if (k == 48) {
			linkAfter(labelList, actor);
		}
		return actor;
	}

	public static void release(int slot) {
		Actor actor;
		int k;
		if ((k = (actor = nodePool[slot]).kind & 0xF0) == 16 || k == 32 || k == 48)
			unlink(actor);
		actor.slot = -1;
		actor.kind = 0;
	}

	public static void reset() {
		for (int i = 0; i < nodeCount; i++) {
			if (nodePool[i].slot != -1) {
				release(i);
			}
			nodePool[i] = null;
		}
		nodeCount = 0;

		sortedList.next = sortedList;
		sortedList.prev = sortedList;
	}

	public static Actor get(int i) {
		return nodePool[i];
	}

	private static void linkAfter(Actor head, Actor actor) {
		actor.next = head.next;
		actor.prev = head;
		head.next = actor;
		actor.next.prev = actor;
	}

	private static void unlink(Actor actor) {
		Actor prev = actor.prev;
		Actor next = actor.next;
		prev.next = next;
		next.prev = prev;
	}

	public static void sortByY() {
		Actor actor = sortedList.next;
		while (actor != sortedList) {
			actor.sortY = actor.position[1];

			// Kind 17 sorts one cell (8192) later than an actor at the same y.
			if (actor.kind == 17) {
				actor.sortY += cellSize;
			}

			actor = actor.next;
		}

		// Performs an insertion sort. An actor below the largest sortY seen so far walks back to
		// the first predecessor that is not larger and is relinked after it. The walk stops only
		// at such a node, so the sentinel's sortY must not exceed any actor's.
		int maxY = sortedList.sortY;
		actor = sortedList.next;
		while (actor != sortedList) {
			int curY = actor.sortY;
			Actor nextActor = actor.next;

			if (curY < maxY) {
				Actor prevActor = actor.prev;
				while (curY < prevActor.sortY) {
					prevActor = prevActor.prev;
				}

				unlink(actor);
				linkAfter(prevActor, actor);
			} else {
				maxY = curY;
			}

			actor = nextActor;
		}
	}

	private static final int cellSize = 8192;
}
