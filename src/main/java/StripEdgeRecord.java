/**
 * Mutable holder of a kind code, two vertex and face indices, two stripper references, and a
 * builder fixed at construction.
 */
class StripEdgeRecord
{

	int kind;
	int vertexA;
	int vertexB;
	int faceA;
	int faceB;

	TriangleStripper setA;
	TriangleStripper setB;

	private final MeshBuilder builder;



	StripEdgeRecord(MeshBuilder builder)
	{
		this.builder = builder;
	}
}
