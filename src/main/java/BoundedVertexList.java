/**
 * Packs up to capacity xyz points into a flat float array and widens an axis-aligned bounding box
 * with each point added.
 */
public class BoundedVertexList extends ScriptObject
{

	float[] vertices;

	int count;

	float minX;
	float minY;
	float minZ;

	float maxX;
	float maxY;
	float maxZ;


	public BoundedVertexList(int capacity)
	{
		vertices = new float[capacity*3];
		count = 0;
		// The bounds start inverted, so the first vertex added sets both the min and the max on
		// every axis.
		minX = minY = minZ = Integer.MAX_VALUE;
		maxX = maxY = maxZ = Integer.MIN_VALUE;
		super.kind = 15;
	}


	public void addVertex(float x, float y, float z)
	{
		int index = count*3;
		vertices[index] = x;
		vertices[index + 1] = y;
		vertices[index + 2] = z;
		count++;
		if (x < minX) minX = x;
		if (x > maxX) maxX = x;
		if (y < minY) minY = y;
		if (y > maxY) maxY = y;
		if (z < minZ) minZ = z;
		if (z > maxZ) maxZ = z;
	}

}
