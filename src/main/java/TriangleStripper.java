import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Gathers the triangles whose model entry matches one target value, maps each model index to its
 * local position, then sorts triangle corners into groups that share a vertex across neighbouring
 * edges. readName sizes the arrays that collectMatchingIndices and applyData fill. buildGroups
 * compares the triangleSet tags set by linkTriangles, and reset drops the references. A small
 * cache also maps textures to names.
 */
public class TriangleStripper extends NamedMeshPart
{

	Document mesh;


	int triangleCount;


	int[] modelIndices;


	Hashtable indexMap;


	Triangle[] triangles;


	NamedMeshPart uvSet;


	int groupCount;


	int normalBase;


	int[] groupLinks;


	int[][] groupIndices;


	int pendingCount;


	final int cacheSize;


	char[][] cacheNames;


	MipmapTexture[] cacheTextures;


	int cacheUsed;


	Vector[] groupLists;


	Triangle currentTriangle;
	int pivotCount;


	/**
	 * Holds at most cacheSize pairs and ignores any further adds; findCacheName compares textures
	 * by identity.
	 */
	void addCacheEntry(char[] name, MipmapTexture texture)
	{
		if (cacheUsed >= cacheSize) return;
		cacheNames[cacheUsed] = name;
		cacheTextures[cacheUsed] = texture;
		cacheUsed++;
	}


	char[] findCacheName(MipmapTexture texture)
	{
		int index = 0;
		boolean found = !Renderer.strictMode && index >= cacheUsed;

		while (true)
		{
			if (found) return null;
			if (cacheTextures[index] == texture) return cacheNames[index];
			index++;
			found = index >= cacheUsed;
		}
	}




	TriangleStripper()
	{
		indexMap = new Hashtable(100, 0.5F);
		cacheSize = 16; // 0x10
		cacheNames = new char[cacheSize][];
		cacheTextures = new MipmapTexture[cacheSize];
		cacheUsed = 0;
	}


	void readName(BitStreamReader reader)
	{
		reader.resetBits();
		super.name = reader.readString();
		// The 31-bit count sizes both per-triangle arrays.
		triangleCount = reader.readBits(31);
		modelIndices = new int[triangleCount];
		triangles = new Triangle[triangleCount];
	}


	/**
	 * Returns the local position of a model index, or -1 if that index did not match.
	 */
	int lookupIndex(int index)
	{
		Object position = indexMap.get(new Integer(index));
		if (position == null) return -1;
		else return ((Integer) position).intValue();
	}


	/**
	 * Scans the first count entries, and each one equal to target takes the next local position;
	 * indices 2,5,2 with target 2 give modelIndices 0,2 and the map 0 to 0, 2 to 1.
	 */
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
				modelIndices[outIndex] = inIndex;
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
		boolean done = !Renderer.strictMode && i >= triangleCount;

		while (true)
		{
			if (done) return;
			triangles[i] = document.triangles[modelIndices[i]];
			i++;
			done = i >= triangleCount;
		}
	}


	void linkTriangles()
	{
		int i = 0;
		boolean done = !Renderer.strictMode && i >= triangleCount;

		while (true)
		{
			if (done) return;
			triangles[i].triangleSet = this;
			i++;
			done = i >= triangleCount;
		}
	}


	/**
	 * The arrays allow one group per corner and two link entries per group. base is the first
	 * output index, and each new group takes the next one.
	 */
	int buildGroups(int base)
	{
		boolean strict = Renderer.strictMode;
		normalBase = base * 3;
		groupLists = new Vector[3 * triangleCount];
		this.groupLinks = new int[3 * triangleCount * 2];

		int index = 0;
		boolean done = !strict && index >= triangleCount;
		while (true)
		{
			if (done)
			{
				groupCount = 0;
				if (!strict)
				{
					// every corner not yet grouped starts a new group around its vertex
					for (int i = 0; i < triangleCount; i++)
					{
						currentTriangle = triangles[i];

						Vertex[] corners = {
							currentTriangle.vertexA,
							currentTriangle.vertexB,
							currentTriangle.vertexC,
						};
						Edge[] edges = {
							currentTriangle.oppositeA,
							currentTriangle.oppositeB,
							currentTriangle.oppositeC,
						};

						for (int m = 0; m < 3; m++)
						{
							// Starts a group at this ungrouped corner, then walks the fan around
							// its vertex across the two edges that meet there.
							if (currentTriangle.cornerGroups[m] == -1)
							{
								int linkIndex = groupCount * 2;
								groupLists[groupCount] = new Vector();
								Vertex vertex = corners[m];
								Edge edgeA = edges[(m + 1) % 3];
								Edge edgeB = edges[(m + 2) % 3];
								groupLists[groupCount].addElement(currentTriangle);
								currentTriangle.cornerGroups[m] = groupCount;
								pivotCount = 0;
								if (!edgeA.visited) this.extendGroup(edgeA, vertex, currentTriangle);
								// If the first walk already crossed as many edges as meet at the
								// vertex, the fan closed around it and the other side is not
								// walked.
								if (pivotCount != vertex.edges.size() && !edgeB.visited) this.extendGroup(edgeB, vertex, currentTriangle);
								// Each group pairs its vertex's index times three with its own
								// output index times three.
								this.groupLinks[linkIndex] = vertex.index * 3;
								this.groupLinks[linkIndex + 1] = base * 3;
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
						// Each array starts with its own length, followed by the triangle indices.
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
				triangles[index].cornerGroups[j] = -1;
			}

			index++;
			done = index >= triangleCount;
		}
	}


	/**
	 * Crosses edge to the first triangle on it other than tri, and stops when that is the start
	 * triangle or when none is found. It then continues over that triangle's other edge at vertex.
	 * Triangles of other strippers join the list without a corner mark, and because the recursion
	 * runs before the add, the farthest triangle is listed first.
	 */
	private void extendGroup(Edge edge, Vertex vertex, Triangle tri)
	{
		boolean strict = Renderer.strictMode;
		pivotCount++;
		Triangle candidate = null;
		Edge neighbor = null;
		Enumeration enumeration = edge.items.elements();

		while (enumeration.hasMoreElements())
		{
			candidate = (Triangle) enumeration.nextElement();
			if (candidate != tri) break;
		}
		if (candidate != currentTriangle && candidate != null)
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
				if (found && candidate.triangleSet == currentTriangle.triangleSet)
				{
					candidate.cornerGroups[i] = groupCount;
				}
				if (!strict)
				{
					if (!neighbor.visited) this.extendGroup(neighbor, vertex, candidate);
					groupLists[groupCount].addElement(candidate);
					return;
				}
				found = true;
			}
		}
	}


	/**
	 * Releases the triangle references, index arrays, groups and mesh; indexMap and the texture
	 * cache are kept.
	 */
	void reset()
	{
		boolean strict = Renderer.strictMode;
		super.reset();
		mesh = null;
		int i = 0;
		boolean done = !strict && i >= triangleCount;

		while (true)
		{
			if (done)
			{
				modelIndices = null;
				uvSet = null;
				this.groupLinks = null;
				if (!strict)
				{
					for (int j = 0; j < groupCount; j++)
					{
						groupIndices[j] = null;
					}

					groupLists = null;
					currentTriangle = null;
					return;
				}
			}
			else
			{
				triangles[i] = null;
			}
			i++;
			done = i >= triangleCount;
		}
	}

}
