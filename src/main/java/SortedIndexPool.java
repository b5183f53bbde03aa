/**
 * Keeps two sorted doubly linked lists of scanline crossing keys, a min list of span starts and a
 * max list of span ends, in one shared node pool. The addEdge methods clamp an edge's x to the
 * bounds, choose a list from the owner's winding count and insert there, using the per-slot
 * firstSlots and lastSlots as search hints. peekMin and peekMax then set cursors that popMin and
 * popMax advance. Each key holds a value in its upper bits and a 2-bit fraction in its low bits.
 * clearAll empties both lists so the pool can be reused.
 */
class SortedIndexPool
{


	private int capacity;


	/**
	 * Node pool shared by both lists: node i's key, next link and previous link all live at index
	 * i, and -1 means none.
	 */
	int[] keys;


	private int used;


	int [] nextLinks;


	int [] prevLinks;


	int minHead;


	int minTail;


	int maxHead;


	int maxTail;


	/**
	 * Per-slot node of the last insert into each list, used as the start of the next search; -1
	 * means start from the head.
	 */
	int[] firstSlots;


	int[] lastSlots;


	private GradientSpanPainter owner;


	private int maxCursor;


	private int minCursor;


	/**
	 * Low two bits of the key under each cursor; the value fields hold the key shifted right by
	 * two, so key 41 gives value 10 and fraction 1.
	 */
	int minFraction;


	int maxFraction;


	int minValue;


	int maxValue;


	SortedIndexPool(GradientSpanPainter owner, int slotCount)
	{
		capacity = 32;
		keys = new int[capacity];
		used = 0;
		nextLinks = new int[capacity];
		prevLinks = new int[capacity];
		firstSlots = new int[slotCount];
		lastSlots = new int[slotCount];

		minHead = -1;
		minTail = -1;
		maxHead = -1;
		maxTail = -1;

		this.owner = owner;
	}



	// when full, doubles the capacity and compacts both lists into the new arrays
	private final void grow()
	{

			boolean debug = Renderer.strictMode;
			// Copies the min list in order into nodes 0 to k-1 and the max list right after it, so
			// both become contiguous runs. Every old node index changes, which is why every slot
			// hint is reset to -1 at the end.
			if (used == capacity)
			{
				capacity *= 2;
				int[] newKeys = new int[capacity];
				int [] newPrev = new int[capacity];
				int [] newNext = new int[capacity];
				int i = 0;
				int index = this.minHead;

				boolean start = !debug;
				while (true)
				{
					int next;
					if (start && index == -1)
					{
						next = i;
						if (!debug)
						{
							if (i != 0)
							{
								this.minHead = 0;
								minTail = i - 1;
								newNext[minTail] = -1;
							}
							else
							{
								minHead = minTail = -1;
							}

							int link = this.maxHead;
							this.maxHead = i;
							while (link != -1)
							{
								newKeys[i] = keys[link];
								newPrev[i] = i - 1;
								newNext[i] = i + 1;
								i++;
								link = nextLinks[link];
							}

							if (i != maxHead)
							{
								maxTail = i - 1;
								newNext[maxTail] = -1;
								// Needed because i - 1 at the first max node would point at the
								// min tail.
								newPrev[maxHead] = -1;
							}
							else
							{
								maxHead = maxTail = -1;
							}
							used = i;
							keys = newKeys;
							prevLinks = newPrev;
							nextLinks = newNext;

							for (int slot = 0; slot < owner.size; slot++)
							{
								firstSlots[slot] = -1;
								lastSlots[slot] = -1;
							}
							return;
						}
					}
					else
					{
						newKeys[i] = keys[index];
						newPrev[i] = i - 1;
						newNext[i] = i + 1;
						i++;
						next = nextLinks[index];
					}
					index = next;
					start = true;
				}
			}
	}





	/**
	 * Takes the next free node, so grow must run first whenever the pool may be full. With append,
	 * the node goes straight to the tail. Otherwise the search starts at the hint, or at the head.
	 * If that key is smaller, it walks forward to the first key not below the new one and inserts
	 * before it. If not, it walks back to the last key not above it and inserts after it, or at
	 * the head. For list 4,8,12 and key 10, a hint at 4 walks to 12 and lands before it, and a
	 * hint at 12 walks back to 8 and lands after it.
	 */
	private final int insertMin(int key, int hint, boolean append)
	{
		boolean debug = Renderer.strictMode;
		int node = used++;
		keys[node] = key;
		int index;
		if (append && !debug)
		{
			index = -1;
		}
		else
		{
			index = hint;
			if (index == -1) index = minHead;
		}

		boolean forward = true;
		boolean after = false;
		search:
		{
			if (index != -1)
			{
				if (keys[index] < key)
				{
					while (index != -1)
					{
						if (debug)
						{
							after = keys[index] != key;
							break search;
						}
						if (keys[index] >= key) break;
						index = nextLinks[index];
					}
				}
				else
				{
					forward = false;
					boolean check = !debug;
					while (true)
					{
						if (check)
						{
							if (index == -1) break;
							if (debug)
							{
								after = keys[index] != key;
								break search;
							}
							if (keys[index] <= key) break;
						}
						index = prevLinks[index];
						check = true;
					}
				}
			}
			if (forward)
			{
				if (index != -1)
				{
					// insert before the found node
					int prev = prevLinks[index];
					prevLinks[node] = prev;
					nextLinks[node] = index;
					prevLinks[index] = node;
					if (prev != -1)
					{
						nextLinks[prev] = node;
						if (!debug) return node;
					}
					minHead = node;
					if (!debug) return node;
				}
				// append at the tail
				prevLinks[node] = minTail;
				nextLinks[node] = -1;
				if (minTail != -1)
				{
					nextLinks[minTail] = node;
					if (debug) minHead = node;
				}
				else
				{
					minHead = node;
				}
				minTail = node;
				if (!debug) return node;
			}
			// Reached only after the backward walk: a node found means insert after it, and none
			// found means the key is below every node.
			after = index != -1;
		}
		if (after)
		{
			// insert after the found node
			int next = nextLinks[index];
			prevLinks[node] = index;
			nextLinks[node] = next;
			nextLinks[index] = node;
			if (next != -1)
			{
				prevLinks[next] = node;
				if (!debug) return node;
			}
			minTail = node;
			if (!debug) return node;
		}
		// insert at the head
		prevLinks[node] = -1;
		nextLinks[node] = minHead;
		if (minHead != -1)
		{
			prevLinks[minHead] = node;
			if (debug) minTail = node;
		}
		else
		{
			minTail = node;
		}
		minHead = node;

		return node;
	}



	/**
	 * Same search and linking as insertMin, applied to the max list.
	 */
	private final int insertMax(int key, int hint, boolean append)
	{
		boolean debug = Renderer.strictMode;
		int node = used++;
		keys[node] = key;
		int index;
		if (append && !debug)
		{
			index = -1;
		}
		else
		{
			index = hint;
			if (index == -1) index = maxHead;
		}

		boolean forward = true;
		boolean after = false;
		search:
		{
			if (index != -1)
			{
				if (keys[index] < key)
				{
					while (index != -1)
					{
						if (debug)
						{
							after = keys[index] != key;
							break search;
						}
						if (keys[index] >= key) break;
						index = nextLinks[index];
					}
				}
				else
				{
					forward = false;
					boolean check = !debug;
					while (true)
					{
						if (check)
						{
							if (index == -1) break;
							if (debug)
							{
								after = keys[index] != key;
								break search;
							}
							if (keys[index] <= key) break;
						}
						index = prevLinks[index];
						check = true;
					}
				}
			}
			if (forward)
			{
				if (index != -1)
				{
					// insert before the found node
					int prev = prevLinks[index];
					prevLinks[node] = prev;
					nextLinks[node] = index;
					prevLinks[index] = node;
					if (prev != -1)
					{
						nextLinks[prev] = node;
						if (!debug) return node;
					}
					maxHead = node;
					if (!debug) return node;
				}
				// append at the tail
				prevLinks[node] = maxTail;
				nextLinks[node] = -1;
				if (maxTail != -1)
				{
					nextLinks[maxTail] = node;
					if (debug) maxHead = node;
				}
				else
				{
					maxHead = node;
				}
				maxTail = node;
				if (!debug) return node;
			}
			after = index != -1;
		}
		if (after)
		{
			// insert after the found node
			int next = nextLinks[index];
			prevLinks[node] = index;
			nextLinks[node] = next;
			nextLinks[index] = node;
			if (next != -1)
			{
				prevLinks[next] = node;
				if (!debug) return node;
			}
			maxTail = node;
			if (!debug) return node;
		}
		// insert at the head
		prevLinks[node] = -1;
		nextLinks[node] = maxHead;
		if (maxHead != -1)
		{
			prevLinks[maxHead] = node;
			if (debug) maxTail = node;
		}
		else
		{
			maxTail = node;
		}
		maxHead = node;
		return node;
	}

	/**
	 * Alternates between the lists. A crossing met with winding count 0 opens a span in the min
	 * list and sets the count to 1; the next crossing closes the span in the max list and sets it
	 * back to 0. Each node inserted is kept as that slot's hint for the next row.
	 */
	final void addEdgeEvenOdd(EdgeScanStepper edge, Bounds bounds, boolean append, int node)
	{
		int key = edge.currentX;
		if (key < bounds.xMin) key = bounds.xMin;
		if (key > bounds.xMax) key = bounds.xMax;
		this.grow();
		if (owner.windingCount == 0)
		{
			firstSlots[node] = this.insertMin(key, firstSlots[node], append);
			owner.windingCount = 1;
			if (!Renderer.strictMode) return;
		}
		lastSlots[node] = this.insertMax(key, lastSlots[node], append);
		owner.windingCount = 0;
	}

	/**
	 * Adds a start only when the winding count leaves 0 and an end only when the sum of edge
	 * directions returns to 0, so nested edges of the same direction add no keys; directions +1,
	 * +1, -1, -1 give one start and one end.
	 */
	final void addEdgeNonZero(EdgeScanStepper edge, Bounds bounds, boolean append, int node)
	{
		int key = edge.currentX;
		if (key < bounds.xMin) key = bounds.xMin;
		if (key > bounds.xMax) key = bounds.xMax;
		if (owner.windingCount == 0)
		{
			this.grow();
			firstSlots[node] = this.insertMin(key, firstSlots[node], append);
			owner.windingCount += edge.direction;
			if (!Renderer.strictMode) return;
		}
		owner.windingCount += edge.direction;
		if (owner.windingCount == 0)
		{
			this.grow();
			lastSlots[node] = this.insertMax(key, lastSlots[node], append);
		}
	}


	/**
	 * Resets only the hints of slots reachable from the owner's headIndex through its nextIndex
	 * chain.
	 */
	final void clearAll()
	{
		minHead = minTail = maxHead = maxTail = -1;
		used = 0;
		int slot = owner.headIndex;

		boolean check = !Renderer.strictMode;
		while (true)
		{
			if (check && slot == -1) return;
			firstSlots[slot] = lastSlots[slot] = -1;
			slot = owner.nextIndex[slot];
			check = true;
		}
	}


	/**
	 * Advances the min cursor and returns its value. Once the list runs out, it returns fallback
	 * and leaves the cursor at -1, so later calls return -1; minFraction is not updated in the
	 * fallback case.
	 */
	final int popMin(int fallback)
	{
		if (minCursor == -1) return -1;

		minCursor = nextLinks[minCursor];
		if (minCursor != -1)
		{
			minValue = keys[minCursor] >> 2;
			minFraction = keys[minCursor] & 3;
			if (Renderer.strictMode)
			{
				minValue = fallback;
			}

		}
		else
		{
			minValue = fallback;
		}
		return minValue;
	}


	/**
	 * Mirror of popMin over the max list.
	 */
	final int popMax(int fallback)
	{
		if (maxCursor == -1) return -1;

		maxCursor = nextLinks[maxCursor];
		if (maxCursor != -1)
		{
			maxValue = keys[maxCursor] >> 2;
			maxFraction = keys[maxCursor] & 3;
			if (Renderer.strictMode)
			{
				maxValue = fallback;
			}
		}
		else
		{
			maxValue = fallback;
		}
		return maxValue;
	}


	/**
	 * Reads the value under the cursor without moving it, or returns -1 once the list is
	 * exhausted.
	 */
	final int minValueOrNeg()
	{
		if (minCursor == -1) return -1;
		return keys[minCursor] >> 2;
	}


	final int maxValueOrNeg()
	{
		if (maxCursor == -1) return -1;
		return keys[maxCursor] >> 2;
	}


	/**
	 * Rewinds the min cursor to the head; the list must hold a node, because a minHead of -1 would
	 * index the arrays at -1.
	 */
	final int peekMin()
	{
		minCursor = minHead;
		minValue = keys[minHead] >> 2;
		minFraction = keys[minHead] & 3;
		return minValue;
	}


	final int peekMax()
	{
		maxCursor = maxHead;
		maxValue = keys[maxHead] >> 2;
		maxFraction = keys[maxHead] & 3;
		return maxValue;
	}


	/**
	 * One past the largest end value, read from the max tail; a tail key of 41 gives 11.
	 */
	final int endLimit()
	{
		return (keys[maxTail] >> 2) + 1;
	}
}
