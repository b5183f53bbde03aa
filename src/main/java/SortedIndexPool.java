class SortedIndexPool
{


	private int capacity;


	int[] keys;


	private int used;


	int [] nextLinks;


	int [] prevLinks;


	int headIndex;


	int tailIndex;


	int headLink;


	int tailLink;


	int[] firstSlots;


	int[] lastSlots;


	private GradientSpanPainter owner;


	private int minIndex;


	private int maxIndex;


	int minKey;


	int maxKey;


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

		headIndex = -1;
		tailIndex = -1;
		headLink = -1;
		tailLink = -1;

		this.owner = owner;
	}



	// when full, doubles the capacity and compacts both lists into the new arrays
	private final void grow()
	{

			boolean debug = Renderer.strictMode;
			if (used == capacity)
			{
				capacity *= 2;
				int[] newKeys = new int[capacity];
				int [] newPrev = new int[capacity];
				int [] newNext = new int[capacity];
				int i = 0;
				int index = this.headIndex;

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
								this.headIndex = 0;
								tailIndex = i - 1;
								newNext[tailIndex] = -1;
							}
							else
							{
								headIndex = tailIndex = -1;
							}

							int link = this.headLink;
							this.headLink = i;
							while (link != -1)
							{
								newKeys[i] = keys[link];
								newPrev[i] = i - 1;
								newNext[i] = i + 1;
								i++;
								link = nextLinks[link];
							}

							if (i != headLink)
							{
								tailLink = i - 1;
								newNext[tailLink] = -1;
								newPrev[headLink] = -1;
							}
							else
							{
								headLink = tailLink = -1;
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





	private final int insertAtTail(int key, int hint, boolean useHead)
	{
		boolean debug = Renderer.strictMode;
		int node = used++;
		keys[node] = key;
		int index;
		if (useHead && !debug)
		{
			index = -1;
		}
		else
		{
			index = hint;
			if (index == -1) index = headIndex;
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
					headIndex = node;
					if (!debug) return node;
				}
				// append at the tail
				prevLinks[node] = tailIndex;
				nextLinks[node] = -1;
				if (tailIndex != -1)
				{
					nextLinks[tailIndex] = node;
					if (debug) headIndex = node;
				}
				else
				{
					headIndex = node;
				}
				tailIndex = node;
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
			tailIndex = node;
			if (!debug) return node;
		}
		// insert at the head
		prevLinks[node] = -1;
		nextLinks[node] = headIndex;
		if (headIndex != -1)
		{
			prevLinks[headIndex] = node;
			if (debug) tailIndex = node;
		}
		else
		{
			tailIndex = node;
		}
		headIndex = node;

		return node;
	}



	private final int insertAtHead(int key, int hint, boolean useHead)
	{
		boolean debug = Renderer.strictMode;
		int node = used++;
		keys[node] = key;
		int index;
		if (useHead && !debug)
		{
			index = -1;
		}
		else
		{
			index = hint;
			if (index == -1) index = headLink;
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
					headLink = node;
					if (!debug) return node;
				}
				// append at the tail
				prevLinks[node] = tailLink;
				nextLinks[node] = -1;
				if (tailLink != -1)
				{
					nextLinks[tailLink] = node;
					if (debug) headLink = node;
				}
				else
				{
					headLink = node;
				}
				tailLink = node;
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
			tailLink = node;
			if (!debug) return node;
		}
		// insert at the head
		prevLinks[node] = -1;
		nextLinks[node] = headLink;
		if (headLink != -1)
		{
			prevLinks[headLink] = node;
			if (debug) tailLink = node;
		}
		else
		{
			tailLink = node;
		}
		headLink = node;
		return node;
	}

	final void addEdgeMin(EdgeScanStepper edge, Bounds bounds, boolean hint, int startY)
	{
		int key = (edge).currentX;
		if (key < bounds.xMin) key = bounds.xMin;
		if (key > bounds.xMax) key = bounds.xMax;
		this.grow();
		if (owner.windingCount == 0)
		{
			firstSlots[startY] = this.insertAtTail(key, firstSlots[startY], hint);
			owner.windingCount = 1;
			if (!Renderer.strictMode) return;
		}
		lastSlots[startY] = this.insertAtHead(key, lastSlots[startY], hint);
		owner.windingCount = 0;
	}

	final void addEdgeMax(EdgeScanStepper edge, Bounds bounds, boolean hint, int startY)
	{
		int key = (edge).currentX;
		if (key < bounds.xMin) key = bounds.xMin;
		if (key > bounds.xMax) key = bounds.xMax;
		if (owner.windingCount == 0)
		{
			this.grow();
			firstSlots[startY] = this.insertAtTail(key, firstSlots[startY], hint);
			owner.windingCount += edge.direction;
			if (!Renderer.strictMode) return;
		}
		owner.windingCount += edge.direction;
		if (owner.windingCount == 0)
		{
			this.grow();
			lastSlots[startY] = this.insertAtHead(key, lastSlots[startY], hint);
		}
	}


	final void clearAll()
	{
		headIndex = tailIndex = headLink = tailLink = -1;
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


	final int popMin(int fallback)
	{
		if (maxIndex == -1) return -1;

		maxIndex = nextLinks[maxIndex];
		if (maxIndex != -1)
		{
			minValue = keys[maxIndex] >> 2;
			minKey = keys[maxIndex] & 3;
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


	final int popMax(int fallback)
	{
		if (minIndex == -1) return -1;

		minIndex = nextLinks[minIndex];
		if (minIndex != -1)
		{
			maxValue = keys[minIndex] >> 2;
			maxKey = keys[minIndex] & 3;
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


	final int minValueOrNeg()
	{
		if (maxIndex == -1) return -1;
		return keys[maxIndex] >> 2;
	}


	final int maxValueOrNeg()
	{
		if (minIndex == -1) return -1;
		return keys[minIndex] >> 2;
	}


	final int peekMin()
	{
		maxIndex = headIndex;
		minValue = keys[headIndex] >> 2;
		minKey = keys[headIndex] & 3;
		return minValue;
	}


	final int peekMax()
	{
		minIndex = headLink;
		maxValue = keys[headLink] >> 2;
		maxKey = keys[headLink] & 3;
		return maxValue;
	}


	final int countKeys()
	{
		return (keys[tailLink] >> 2) + 1;
	}
}
