import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TriangleStripper extends NamedMeshPart
{

	Document mesh;


	int stripLength;


	int[] stripIndices;


	Hashtable indexMap;


	Triangle[] strips;


	NamedMeshPart parentMesh;


	int groupCount;


	int cacheBase;


	int[] stripLinks;


	int[][] groupIndices;


	int pendingCount;


	final int cacheSize;


	char[][] cacheNames;


	MipmapTexture[] cacheStrips;


	int cacheUsed;


	Vector[] groupLists;


	Triangle currentStrip;
	int pivotCount;


	void addCacheEntry(char[] name, MipmapTexture strip)
	{
		if (cacheUsed >= cacheSize) return;
		cacheNames[cacheUsed] = name;
		cacheStrips[cacheUsed] = strip;
		cacheUsed++;
	}


	char[] findCacheName(MipmapTexture strip)
	{
		int index = 0;
		boolean found = !Renderer.strictMode && index >= cacheUsed;

		while (true)
		{
			if (found) return null;
			if (cacheStrips[index] == strip) return cacheNames[index];
			index++;
			found = index >= cacheUsed;
		}
	}




	TriangleStripper()
	{
		indexMap = new Hashtable(100, (float)0.5);
		cacheSize = 16; // 0x10
		cacheNames = new char[cacheSize][];
		cacheStrips = new MipmapTexture[cacheSize];
		cacheUsed = 0;
	}


	void readName(BitStreamReader reader)
	{
		reader.resetBits();
		super.name = reader.readString();
		stripLength = reader.readBits(31);
		stripIndices = new int[stripLength];
		strips = new Triangle[stripLength];
	}


	int lookupIndex(int index)
	{
		Object obj = indexMap.get(new Integer(index));
		if (obj == null) return -1;
		else return ((Integer) obj).intValue();
	}


	void collectMatchingIndices(int target, int[] indices, int count)
	{
		int outIndex = 0;
		int inIndex = 0;
		boolean done = !Renderer.strictMode && inIndex >= count;

		while (true)
		{
			if (done) return;
			if (indices[inIndex] == target)
			{
				stripIndices[outIndex] = inIndex;
				indexMap.put(new Integer(inIndex), new Integer(outIndex));
				outIndex++;
			}
			inIndex++;
			done = inIndex >= count;
		}
	}


	void applyData(Document document)
	{
		int i = 0;
		boolean done = !Renderer.strictMode && i >= stripLength;

		while (true)
		{
			if (done) return;
			strips[i] = document.triangles[stripIndices[i]];
			i++;
			done = i >= stripLength;
		}
	}


	void linkStrips()
	{
		int i = 0;
		boolean done = !Renderer.strictMode && i >= stripLength;

		while (true)
		{
			if (done) return;
			strips[i].triangleSet = this;
			i++;
			done = i >= stripLength;
		}
	}


	int buildStrips(int base)
	{
		boolean debug = Renderer.strictMode;
		cacheBase = base * 3;
		groupLists = new Vector[3 * stripLength];
		this.stripLinks = new int[3 * stripLength * 2];

		int index = 0;
		boolean done = !debug && index >= stripLength;
		while (true)
		{
			if (done)
			{
				groupCount = 0;
				if (!debug)
				{
					// every corner not yet grouped starts a new group around its vertex
					for (int i = 0; i < stripLength; i++)
					{
						currentStrip = strips[i];

						Vertex[] strip = {
							currentStrip.vertexA,
							currentStrip.vertexB,
							currentStrip.vertexC,
						};
						Edge[] edges = {
							currentStrip.oppositeA,
							currentStrip.oppositeB,
							currentStrip.oppositeC,
						};

						for (int m = 0; m < 3; m++)
						{
							if (currentStrip.cornerGroups[m] == -1)
							{
								int linkIndex = groupCount * 2;
								groupLists[groupCount] = new Vector();
								Vertex vertex = strip[m];
								Edge edgeA = edges[(m + 1) % 3];
								Edge edgeB = edges[(m + 2) % 3];
								groupLists[groupCount].addElement(currentStrip);
								currentStrip.cornerGroups[m] = groupCount;
								pivotCount = 0;
								if (!edgeA.visited) this.extendStrip(edgeA, vertex, currentStrip);
								if (pivotCount != vertex.edges.size() && !edgeB.visited) this.extendStrip(edgeB, vertex, currentStrip);
								this.stripLinks[linkIndex] = vertex.index * 3;
								this.stripLinks[linkIndex + 1] = base * 3;
								base++;
								groupCount++;
							}
						}
					}

					groupIndices = new int[groupCount][];
					for (int groupIndex = 0; groupIndex < groupCount; groupIndex++)
					{
						Vector group = groupLists[groupIndex];
						groupIndices[groupIndex] = new int[group.size() + 1];
						int[] array = groupIndices[groupIndex];
						array[0] = group.size() + 1;
						int k = 1;
						Enumeration enumeration = group.elements();
						while (enumeration.hasMoreElements())
						{
							array[k++] = ((Triangle) enumeration.nextElement()).index;
						}
						group.removeAllElements();
						groupLists[groupIndex] = null;
					}
					groupLists = null;
					return groupCount;
				}
			}

			// mark the three corners of this triangle as not yet grouped
			for (int j = 0; j < 3; j++)
			{
				strips[index].cornerGroups[j] = -1;
			}

			index++;
			done = index >= stripLength;
		}
	}


	private void extendStrip(Edge edge, Vertex vertex, Triangle tri)
	{
		boolean debug = Renderer.strictMode;
		pivotCount++;
		Triangle candidate = null;
		Edge neighbor = null;
		Enumeration enumeration = edge.items.elements();

		while (enumeration.hasMoreElements())
		{
			candidate = (Triangle) enumeration.nextElement();
			if (candidate != tri) break;
		}
		if (candidate != currentStrip && candidate != null)
		{
			Vertex[] corners = {
				candidate.vertexA,
				candidate.vertexB,
				candidate.vertexC,
			};
			Edge[] edges = {
				candidate.oppositeA,
				candidate.oppositeB,
				candidate.oppositeC,
			};
			int i = 0;
			boolean found = false;

			while (i < 3)
			{
				if (corners[i] == vertex)
				{
					// continue across the other edge that meets at this vertex
					if (edges[(i + 1) % 3] == edge) neighbor = edges[(i + 2) % 3];
					else neighbor = edges[(i + 1) % 3];
					found = true;
					break;
				}
				i++;
			}

			while (true)
			{
				if (found && candidate.triangleSet == currentStrip.triangleSet)
				{
					candidate.cornerGroups[i] = groupCount;
				}
				if (!debug)
				{
					if (!neighbor.visited) this.extendStrip(neighbor, vertex, candidate);
					groupLists[groupCount].addElement(candidate);
					return;
				}
				found = true;
			}
		}
	}


	void reset()
	{
		boolean debug = Renderer.strictMode;
		super.reset();
		mesh = null;
		int i = 0;
		boolean done = !debug && i >= stripLength;

		while (true)
		{
			if (done)
			{
				stripIndices = null;
				parentMesh = null;
				this.stripLinks = null;
				if (!debug)
				{
					for (int j = 0; j < groupCount; j++)
					{
						groupIndices[j] = null;
					}

					groupLists = null;
					currentStrip = null;
					return;
				}
			}
			else
			{
				strips[i] = null;
			}
			i++;
			done = i >= stripLength;
		}
	}

}
