class StripEdgeRecord
{

	int indexA;
	int indexB;
	int indexC;
	int indexD;
	int indexE;

	TriangleStripper neighborA;
	TriangleStripper neighborB;

	private final MeshBuilder builder;



	StripEdgeRecord(MeshBuilder builder)
	{
		this.builder = builder;
	}
}
